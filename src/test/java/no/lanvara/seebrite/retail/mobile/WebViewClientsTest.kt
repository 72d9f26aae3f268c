/*
 * Checks the two web view clients and the activity's file chooser under Robolectric. The web view
 * appears only after a page finishes, and a push that launched the app runs once, on the first
 * page finish. A page's file input leads to the camera or the chooser, or to a permission request
 * first, and each answer goes back through the page's callback. The test plays the page's part
 * with its own FileChooserParams and callback. It plays the platform's part with a proxy WebView
 * provider, which parses the chooser's result.
 */
package no.lanvara.seebrite.retail.mobile

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewFactory
import android.webkit.WebViewFactoryProvider
import android.widget.ProgressBar

import androidx.core.content.FileProvider

import java.lang.reflect.Proxy

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class WebViewClientsTest {

    @Test
    fun webViewShowsWhenThePageHasLoaded() {
        val activity = launch().get()
        val webView = activity.findViewById<WebView>(R.id.seebriteWebView)
        val progressBar = activity.findViewById<ProgressBar>(R.id.progressBar)
        // Before any page finishes, the web view is hidden and the progress bar shows.
        assertEquals(View.INVISIBLE, webView.visibility)
        assertEquals(View.VISIBLE, progressBar.visibility)
        activity.loadPage()
        assertEquals(View.VISIBLE, webView.visibility)
        assertEquals(View.GONE, progressBar.visibility)
    }

    private fun pushLaunch(title: String) = launch(push("OperationsTask", title = title)).get()

    @Test
    fun pushThatLaunchedTheAppIsCarriedOutOnce() {
        val activity = pushLaunch("New task")
        // Nothing runs before the page has finished loading.
        assertNull(activity.web().lastEvaluatedJavascript)
        assertEquals("seebrite.global.functions.openMobileActorTask(\"p1\", \"p2\");", activity.loadPage().lastEvaluatedJavascript)

        // The launch push was cleared on the first finish, so a second finish runs nothing and
        // leaves this script as the last one evaluated.
        activity.findViewById<WebView>(R.id.seebriteWebView).evaluateJavascript("page()", null)
        assertEquals("page()", activity.loadPage().lastEvaluatedJavascript)

        // A push with an empty title is not run.
        assertNull(pushLaunch("").loadPage().lastEvaluatedJavascript)
    }

    /**
     * Asks only for images, one file at a time. The capture flag decides whether the camera or the
     * chooser starts.
     */
    private class FileInput(private val capture: Boolean) : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf("image/*")
        override fun isCaptureEnabled() = capture
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
    }

    /**
     * Every value the page's callback receives is collected here, across all chooseFile calls in a
     * test; a null entry means the input was cancelled.
     */
    private val answers = mutableListOf<Array<Uri>?>()

    /** Plays the page: a file input asks for a file; returns the activity that the app then starts. */
    private fun chooseFile(capture: Boolean, grant: Boolean = true): Pair<SeebriteActivity, Intent> {
        // FileProvider keeps the roots of the first test's files folder
        ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
        val activity = launch().get()
        // The permission has to be granted before onShowFileChooser checks it, otherwise the
        // activity asks for it instead of starting the camera.
        if (grant) shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        val webView = activity.findViewById<WebView>(R.id.seebriteWebView)
        webView.webChromeClient!!.onShowFileChooser(webView, ValueCallback { answers.add(it) }, FileInput(capture))
        // The intent started for a result is the camera, the chooser or the permission request,
        // depending on capture and the grant.
        return activity to shadowOf(activity).nextStartedActivityForResult.intent
    }

    /** Plays the platform WebView's part, which Robolectric lacks: a chooser's result gives its data Uri. */
    private fun installWebViewProvider() {
        val loader = javaClass.classLoader
        // Every Statics call answers with the data Uri of its second argument, the result intent,
        // in a one-element array, so a cancel with no intent gives null.
        val statics = Proxy.newProxyInstance(loader, arrayOf(WebViewFactoryProvider.Statics::class.java)) { _, _, args ->
            (args[1] as Intent?)?.data?.let { arrayOf(it) }
        }
        val provider = Proxy.newProxyInstance(loader, arrayOf(WebViewFactoryProvider::class.java)) { _, _, _ -> statics }
        // WebViewFactory returns this provider from now on, so parsing the chooser's result
        // reaches the proxy above.
        ReflectionHelpers.setStaticField(WebViewFactory::class.java, "sProviderInstance", provider)
    }

    @Test
    fun photoFromTheCameraGoesToThePage() {
        val (activity, camera) = chooseFile(capture = true)
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        // The photo's Uri comes from the app's FileProvider, and it is the Uri the page gets even
        // though the camera returns no data intent.
        val photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        assertEquals("content://no.lanvara.fileprovider", "${photo.scheme}://${photo.authority}")
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null)
        assertArrayEquals(arrayOf(photo), answers.single())
    }

    @Test
    fun chosenFileOrCancelGoesToThePage() {
        installWebViewProvider()
        val (activity, chooser) = chooseFile(capture = false)
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.action)
        val file = Uri.parse("content://media/external/images/1")
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(file))
        assertArrayEquals(arrayOf(file), answers.single())

        // The second file input in this test adds to the same answers list, so its cancel lands at
        // index 1.
        val (other, again) = chooseFile(capture = false)
        shadowOf(other).receiveResult(again, Activity.RESULT_CANCELED, null)
        assertNull(answers[1])
    }

    @Test
    fun permissionsAreAskedBeforeTheCamera() {
        val (activity, request) = chooseFile(capture = true, grant = false)
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.action)
        val permissions = shadowOf(activity).lastRequestedPermission.requestedPermissions
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), permissions)
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        // Request code 1 is the one the activity asked with. Once the permission is granted, the
        // camera starts.
        activity.onRequestPermissionsResult(1, permissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(activity).nextStartedActivityForResult.intent.action)

        // A denial answers the file input as cancelled
        val (denied, _) = chooseFile(capture = true, grant = false)
        // The first request above never got a camera result, so this denial's null is the only
        // answer.
        denied.onRequestPermissionsResult(1, permissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(listOf(null), answers)
    }
}
