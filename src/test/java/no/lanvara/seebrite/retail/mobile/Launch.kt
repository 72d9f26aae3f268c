package no.lanvara.seebrite.retail.mobile

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Looper
import android.webkit.WebView

import com.google.firebase.provider.FirebaseInitProvider

import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowWebView

/** Starts the activity as Android does: Firebase's provider first, then the activity from its intent. */
fun launch(intent: Intent = Intent()): ActivityController<SeebriteActivity> {
    Robolectric.setupContentProvider(FirebaseInitProvider::class.java)
    return Robolectric.buildActivity(SeebriteActivity::class.java, intent).setup()
}

/** A push's extras, as Firebase hands them to the activity. */
fun push(action: String, p1: String = "p1", title: String = "New task"): Intent = Intent()
    .putExtra("title", title).putExtra("body", "Count the shelf")
    .putExtra("action", action).putExtra("actionParameter1", p1).putExtra("actionParameter2", "p2")

fun preferences(): SharedPreferences = RuntimeEnvironment.getApplication().let {
    it.getSharedPreferences(it.getString(R.string.preference_file_key), Context.MODE_PRIVATE)
}

fun SeebriteActivity.web(): ShadowWebView {
    shadowOf(Looper.getMainLooper()).idle()
    return shadowOf(findViewById<WebView>(R.id.seebriteWebView))
}

/** Plays the browser: the page loads and finishes. */
fun SeebriteActivity.loadPage(): ShadowWebView {
    val webView = findViewById<WebView>(R.id.seebriteWebView)
    web().webViewClient.onPageFinished(webView, webView.url)
    return web()
}
