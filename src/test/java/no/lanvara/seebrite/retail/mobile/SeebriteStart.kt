package no.lanvara.seebrite.retail.mobile

import android.content.Intent
import android.net.Uri
import android.util.Base64

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBiometricPrompt

/**
 * The start: Robolectric plays Android and launches SeebriteActivity from a launch intent, whose
 * action (-Daction=reset) and push extras (-Dpush.title=..., -Dpush.body, -Dpush.action,
 * -Dpush.actionParameter1, -Dpush.actionParameter2) come from the command line; then it prints
 * what the app shows. Not one of the tests: the README's start command runs it.
 */
@RunWith(RobolectricTestRunner::class)
class SeebriteStart {

    @Test
    fun start() {
        val intent = Intent(System.getProperty("action"))
        for (name in System.getProperties().stringPropertyNames().filter { it.startsWith("push.") }) {
            intent.putExtra(name.removePrefix("push."), System.getProperty(name))
        }
        val activity = launch(intent).get()
        ShadowBiometricPrompt.getCurrentPrompt()?.let { println("Prompt: ${it.title} (${it.subtitle})") }
        val url = activity.web().lastLoadedUrl ?: return println("The web app waits for the prompt")
        println("Loads: $url")
        println("Header: " + String(Base64.decode(Uri.parse(url).getQueryParameter("sh"), Base64.NO_WRAP)))
        // The browser's part: the page has finished loading
        println("Runs on the page: " + (activity.loadPage().lastEvaluatedJavascript ?: "nothing"))
    }
}
