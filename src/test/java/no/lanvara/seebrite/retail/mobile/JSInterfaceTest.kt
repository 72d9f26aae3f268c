/*
 * Gets the bridge that the activity registered as "jsBridge" and calls it the way the page would,
 * then checks the shared preferences that it writes and reads. The tests cover settings that shape
 * the next launch, messages that are ignored, the registration built from stored settings, and a
 * reset. The bridge posts the reset, so that test has to run the main looper before it checks
 * anything.
 */
package no.lanvara.seebrite.retail.mobile

import android.os.Looper

import kotlinx.serialization.json.Json

import no.lanvara.seebrite.retail.mobile.model.DeviceRegistration
import no.lanvara.seebrite.retail.mobile.model.Tag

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

@RunWith(RobolectricTestRunner::class)
class JSInterfaceTest {

    /** The bridge as the page sees it, "jsBridge" on the activity's web view. */
    private fun bridge() = launch().get().web().getJavascriptInterface("jsBridge") as JSInterface

    @Test
    fun settingsFromThePageRuleTheNextStart() {
        // The URL and the colour have other values and are stored as strings, while appLock's
        // "true" is stored as a boolean.
        bridge().postMessage(
            """{"action":"SetPreferences","data":[{"key":"CustomerSeebriteUrl","value":"https://shop.test/app"},""" +
                """{"key":"backgroundColor","value":"#0A0B0C"},{"key":"appLock","value":"true"}]}"""
        )
        assertEquals("#0A0B0C", preferences().getString("backgroundColor", null))
        assertTrue(preferences().getBoolean("appLock", false))

        // With appLock set, a new launch loads nothing until the biometric prompt succeeds, and
        // then it loads the stored URL with the header attached.
        val locked = launch().get()
        assertNull(locked.web().lastLoadedUrl)
        assertNotNull(ShadowBiometricPrompt.getCurrentPrompt())
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        assertTrue(locked.web().lastLoadedUrl.startsWith("https://shop.test/app?sh="))
    }

    @Test
    fun messagesThatDoNotDecodeOrAreUnknownStoreNothing() {
        val bridge = bridge()
        // This snapshot is taken after launching, so keys that the launch itself writes are part
        // of the baseline.
        val stored = preferences().all.keys
        bridge.postMessage("""{"action":"SetPreferences"}""")
        // This has no value, so it fails to decode. The message after it decodes but has an action
        // the bridge does not handle.
        bridge.postMessage("""{"action":"SetPreferences","data":[{"key":"customerId"}]}""")
        bridge.postMessage("""{"action":"Other","data":[{"key":"customerId","value":"c1"}]}""")
        bridge.postMessage("not json")
        assertEquals(stored, preferences().all.keys)
    }

    @Test
    fun deviceRegistrationComesFromTheStoredSettings() {
        // commit writes synchronously, so the bridge's preferences getter sees these values at
        // once.
        preferences().edit().putString("FCMToken", "token-1").putString("providerId", "azure")
            .putString("userPrincipalName", "ann@shop.test").putString("customerId", "c1").commit()
        val json = bridge().getDeviceRegistration()
        assertEquals(
            DeviceRegistration("token-1", "azure", "ann@shop.test", mutableListOf(Tag("customerId", "c1"))),
            Json.decodeFromString<DeviceRegistration>(json)
        )
        // orgUniqueName and language are not stored, so they add no tags.
        assertEquals(1, JSONObject(json).getJSONArray("Tags").length())
    }

    @Test
    fun resetFromThePageRemovesTheNamedSettings() {
        preferences().edit().putString("CustomerSeebriteUrl", "https://shop.test/app")
            .putString("userPrincipalName", "ann@shop.test").putString("FCMToken", "token-1").commit()
        bridge().postMessage("""{"action":"Reset"}""")
        // Reset is posted to the web view, so nothing changes until the main looper runs.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(preferences().contains("CustomerSeebriteUrl"))
        assertFalse(preferences().contains("userPrincipalName"))
        // The push token survives a reset.
        assertTrue(preferences().contains("FCMToken"))
    }
}
