/*
 * Receives messages from the page as JSON strings, either storing key/value settings or asking the
 * activity to reset, and returns the device's push registration as JSON built from those same
 * settings. Both entry points go through the preferences getter, so they share one private
 * preferences file, the one the tests read. The reset is posted to the web view instead of being
 * run directly, because JavascriptInterface methods are called on a background thread of the
 * WebView.
 */
package no.lanvara.seebrite.retail.mobile

import android.content.Context
import android.content.SharedPreferences
import android.webkit.JavascriptInterface
import android.webkit.WebView

import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

import no.lanvara.seebrite.retail.mobile.model.ActionMessage
import no.lanvara.seebrite.retail.mobile.model.DeviceRegistration
import no.lanvara.seebrite.retail.mobile.model.Tag

/**
 * The web app's bridge, "jsBridge": the page stores settings, resets the app and gets the device's
 * push registration.
 */
class JSInterface(private val activity: SeebriteActivity, private val webView: WebView) {

    /**
     * Looked up again on every access, so each call sees what earlier calls and the activity have
     * written.
     */
    private val preferences: SharedPreferences
        get() = activity.getSharedPreferences(
            activity.getString(R.string.preference_file_key), Context.MODE_PRIVATE
        )

    @JavascriptInterface
    fun postMessage(message: String) {
        // Malformed JSON and a message missing a required field both fail here, since
        // kotlinx.serialization's exceptions extend IllegalArgumentException, and the message is
        // dropped without storing anything.
        val actionMessage = try {
            Json.decodeFromString<ActionMessage>(message)
        } catch (ex: IllegalArgumentException) {
            return
        }
        when (actionMessage.action) {
            "SetPreferences" -> with(preferences.edit()) {
                actionMessage.data?.forEach {
                    // Only the exact strings "true" and "false" become booleans, so
                    // {"key":"appLock","value":"true"} is stored as the boolean true, while "True"
                    // stays a string.
                    when (it.value) {
                        "true", "false" -> putBoolean(it.key, it.value.toBoolean())
                        else -> putString(it.key, it.value)
                    }
                }
                // Every pair from one message is written in this single edit, asynchronously; with
                // null data the edit is empty.
                apply()
            }
            "Reset" -> webView.post { activity.reset() }
        }
    }

    @JavascriptInterface
    fun getDeviceRegistration(): String {
        val registration = DeviceRegistration(
            preferences.getString("FCMToken", "")!!,
            preferences.getString("providerId", "")!!,
            preferences.getString("userPrincipalName", "")!!
        )
        // A tag is added only for keys that are stored, in this order, so a device with just
        // customerId stored sends one tag.
        for (key in listOf("customerId", "orgUniqueName", "language")) {
            preferences.getString(key, null)?.let { registration.Tags.add(Tag(key, it)) }
        }
        return Json.encodeToString(registration)
    }
}
