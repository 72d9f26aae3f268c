package no.lanvara.seebrite.retail.mobile

import android.graphics.Bitmap
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar

/**
 * Shows the progress bar while a page loads and the web view once it has finished, then carries out
 * the push that launched the app, once.
 */
class SeebriteWebViewClient(
    private val activity: SeebriteActivity,
    private val webView: WebView,
    private val progressBar: ProgressBar
) : WebViewClient() {

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        progressBar.visibility = View.VISIBLE
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        progressBar.visibility = View.GONE
        webView.visibility = View.VISIBLE

        val push = activity.startPush ?: return
        activity.startPush = null
        activity.pushScript(push)?.let { webView.evaluateJavascript(it, null) }
    }
}
