package no.lanvara.seebrite.retail.mobile

import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView

/**
 * Hands a file input on the page to the activity, which opens the camera or the chooser once the
 * permissions are there.
 */
class SeebriteWebChromeClient(private val activity: SeebriteActivity) : WebChromeClient() {

    override fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: FileChooserParams?
    ): Boolean {
        activity.uploadMessage = filePathCallback
        activity.chooserParams = fileChooserParams
        if (activity.checkPermissions()) {
            activity.getImage()
        }
        return true
    }
}
