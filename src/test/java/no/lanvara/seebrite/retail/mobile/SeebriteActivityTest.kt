/*
 * Launches SeebriteActivity under Robolectric and checks what it loads, stores and shows. The web
 * app URL carries a Base64 JSON header in the "sh" query parameter, and the tests decode it. Other
 * tests cover the Firebase token request, the reset intent, web view history across recreation,
 * the dialog shown for a push that arrives while the app is open, and the app lock's biometric
 * prompt. Preferences and cookies are set before launching because the activity reads them at
 * start.
 */
package no.lanvara.seebrite.retail.mobile

import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.util.Base64
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.google.firebase.messaging.FirebaseMessaging

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SeebriteActivityTest {

    // Decoded as the server reads the query string
    private fun header(url: String): JSONObject =
        JSONObject(String(Base64.decode(Uri.parse(url).getQueryParameter("sh"), Base64.NO_WRAP)))

    @Test
    fun startLoadsTheWebAppWithTheHeader() {
        // A brand whose header has a plus sign in its Base64
        ShadowBuild.setBrand("小米")
        val first = launch().get().web().lastLoadedUrl
        assertTrue(first, first.startsWith("http://localhost:8080/?sh="))
        assertEquals("Android", header(first).getString("platform"))
        // Uri.getQueryParameter turns a raw plus sign into a space, so this check passes only if
        // the app percent-encodes the header in the URL.
        assertEquals("小米", header(first).getString("manufacturer"))

        // A stored URL replaces the localhost default, and the stored colour tints the status bar.
        preferences().edit().putString("CustomerSeebriteUrl", "https://shop.test/app")
            .putString("backgroundColor", "#123456").commit()
        val activity = launch().get()
        val second = activity.web().lastLoadedUrl
        assertTrue(second, second.startsWith("https://shop.test/app?sh="))
        // The device id stays the same across launches.
        assertEquals(header(first).getString("deviceId"), header(second).getString("deviceId"))
        assertEquals(Color.parseColor("#123456"), activity.window.statusBarColor)
        // Without appLock no prompt is shown, and the notification channel exists after start.
        assertNull(ShadowBiometricPrompt.getCurrentPrompt())
        val notifications = activity.getSystemService(NotificationManager::class.java)
        assertNotNull(notifications.getNotificationChannel(activity.getString(R.string.channel_id)))
    }

    @Test
    fun failedTokenRequestStoresNoToken() {
        launch()
        val task = FirebaseMessaging.getInstance().token
        // Waits up to 500 × 10 ms for the token task and runs the main looper each round, so that
        // listeners posted to it can run.
        for (i in 1..500) {
            if (task.isComplete) break
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // One more idle runs a listener that was posted after the task had already completed.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(task.isComplete)
        assertFalse(task.isSuccessful)
        assertFalse(preferences().contains("FCMToken"))
    }

    @Test
    fun resetRemovesTheNamedSettings() {
        CookieManager.getInstance().setCookie("https://shop.test", "session=1")
        preferences().edit().putString("CustomerSeebriteUrl", "https://shop.test/app")
            .putString("providerId", "p").putBoolean("appLock", true)
            .putString("backgroundColor", "#123456").commit()
        // The "reset" intent action clears the URL, provider and lock settings and the cookies,
        // but the background colour stays.
        launch(Intent("reset"))
        assertFalse(preferences().contains("CustomerSeebriteUrl"))
        assertFalse(preferences().contains("providerId"))
        assertFalse(preferences().contains("appLock"))
        assertEquals("#123456", preferences().getString("backgroundColor", null))
        assertFalse(CookieManager.getInstance().hasCookies())
    }

    @Test
    fun recreationKeepsTheWebViewState() {
        val controller = launch()
        controller.get().web().pushEntryToHistory("https://shop.test/app/orders")
        // After recreation the activity restores the web view's saved history, so the current
        // entry is the page that was pushed before.
        controller.recreate()
        val webView = controller.get().findViewById<WebView>(R.id.seebriteWebView)
        assertEquals("https://shop.test/app/orders", webView.copyBackForwardList().currentItem!!.url)
    }

    /**
     * Delivers the push as a new intent to an activity that is already running, then idles so the
     * dialog is shown before it is fetched.
     */
    private fun showPush(intent: Intent): Pair<SeebriteActivity, AlertDialog> {
        val controller = launch()
        controller.newIntent(intent)
        shadowOf(Looper.getMainLooper()).idle()
        return controller.get() to ShadowDialog.getLatestDialog() as AlertDialog
    }

    @Test
    fun pushInAppOpensItsAction() {
        // Quotes in a parameter must come out escaped inside the JavaScript string literal: say
        // "hi" becomes "say \"hi\"".
        val (activity, dialog) = showPush(push("OperationsTask", "say \"hi\""))
        assertEquals("New task", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        assertEquals("Count the shelf", dialog.findViewById<TextView>(android.R.id.message)!!.text)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals("seebrite.global.functions.openMobileActorTask(\"say \\\"hi\\\"\", \"p2\");",
            activity.web().lastEvaluatedJavascript)

        // A SeebriteMessage push passes only its first parameter.
        val (other, message) = showPush(push("SeebriteMessage"))
        message.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals("seebrite.global.functions.openSeebriteMessage(\"p1\");", other.web().lastEvaluatedJavascript)

        // An unknown action gets only a Close button, with no button to open anything.
        val (_, closeAlone) = showPush(push("Other"))
        assertEquals("Close", closeAlone.getButton(DialogInterface.BUTTON_NEGATIVE).text)
        assertTrue(closeAlone.getButton(DialogInterface.BUTTON_POSITIVE).text.isNullOrEmpty())
    }

    @Test
    fun appLockOpensTheWebAppAfterThePrompt() {
        preferences().edit().putBoolean("appLock", true).commit()
        val activity = launch().get()
        assertNull(activity.web().lastLoadedUrl)
        // A single failure shows a toast and loads nothing, and the prompt stays open for another
        // try.
        ShadowBiometricPrompt.failCurrentSessionOnce()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Authentication failed", ShadowToast.getTextOfLatestToast())
        assertNull(activity.web().lastLoadedUrl)
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        assertNotNull(activity.web().lastLoadedUrl)
    }

    @Test
    fun appLockErrorClearsTheCookiesAndOpensTheWebApp() {
        CookieManager.getInstance().setCookie("https://shop.test", "session=1")
        preferences().edit().putBoolean("appLock", true).commit()
        val activity = launch().get()
        // An error ends the prompt. The app then clears the cookies and still loads the web app.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(7, "Locked out")
        assertNotNull(activity.web().lastLoadedUrl)
        assertFalse(CookieManager.getInstance().hasCookies())
    }
}
