/*
 * Hosts a web app in a full-screen WebView and connects it to push messages, analytics, biometric
 * lock and the device camera and file picker. onCreate reads push extras into startPush, stores
 * the messaging token, applies the stored tenant and status bar colour, then loads the page either
 * directly or only after the biometric prompt ends. The page URL carries a Base64 JSON header
 * describing the device, built by getSeebriteHeader. A push that reaches the running activity goes
 * through onNewIntent to a dialog whose Open button runs the JavaScript call built by pushScript.
 * A file request from the page stores uploadMessage and chooserParams, then passes through
 * checkPermissions, onRequestPermissionsResult, getImage and onActivityResult, which answers the
 * callback and clears it.
 */
package no.lanvara.seebrite.retail.mobile

import android.Manifest
import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.provider.Settings
import android.util.Base64
import android.util.Log
import android.view.View
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_WEAK
import androidx.biometric.BiometricManager.Authenticators.DEVICE_CREDENTIAL
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

import com.google.android.gms.tasks.OnCompleteListener
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.google.firebase.messaging.FirebaseMessaging
import com.jaredrummler.android.device.DeviceName

import java.io.File
import java.nio.charset.Charset
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

import kotlin.math.abs
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

import org.json.JSONObject

import no.lanvara.seebrite.retail.mobile.model.PushMessage
import no.lanvara.seebrite.retail.mobile.model.SeebriteHeader

/**
 * All persisted settings are read and written through the preferences file named by
 * R.string.preference_file_key, so reset, onCreate, setupWebView and getSeebriteHeader share one
 * key space.
 */
class SeebriteActivity : AppCompatActivity() {

    /**
     * Assigned only in setupWebView, which may run late when the app lock is on, so code that runs
     * earlier must check isInitialized.
     */
    private lateinit var webView: WebView

    // Obtain the FirebaseAnalytics instance.
    private lateinit var analytics: FirebaseAnalytics

    // A push that launched the app, carried out once the page has loaded
    var startPush: PushMessage? = null

    // The page's file input waiting for a file or photo
    var uploadMessage: ValueCallback<Array<Uri>>? = null
    /**
     * getImage reads isCaptureEnabled from this to choose between the camera and a chooser, and
     * createIntent to build the chooser.
     */
    var chooserParams: WebChromeClient.FileChooserParams? = null
    /**
     * The content Uri the camera writes into, set by getImage before capture starts and returned
     * as the upload result for request code 2.
     */
    private var picture: Uri = Uri.EMPTY

    /**
     * Order matters here: setContentView must come before setupWebView, which finds its views by
     * id, and DeviceName must be initialised before getSeebriteHeader asks it for a name.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        analytics = Firebase.analytics

        // Reset removes the stored URL and appLock before they are read below; apply updates the
        // in-memory values at once, so this launch already skips the lock and loads
        // R.string.initialUrl.
        if (intent.action == "reset") {
            reset()
        } else {
            // Get push notification info if available
            val info: Bundle? = intent?.extras
            if (info != null) {
                val message = PushMessage()
                // Only these five keys are copied and other extras are ignored; getString returns
                // null for a value that is not a String, and then the !! throws.
                for (key in info.keySet()) {
                    when (key) {
                        "title" -> message.title = info.getString(key)!!
                        "body" -> message.body = info.getString(key)!!
                        "action" -> message.action = info.getString(key)!!
                        "actionParameter1" -> message.actionParameter1 = info.getString(key)!!
                        "actionParameter2" -> message.actionParameter2 = info.getString(key)!!
                    }
                }
                message.let {
                    // A launch push is kept only when both title and body are non-empty after the
                    // copy, so extras holding just other keys leave startPush null.
                    if (it.title.isNotEmpty() && it.body.isNotEmpty()) {
                        startPush = message
                        analytics.logEvent("PushStart", null)
                    } else {
                        startPush = null
                    }
                }
            }
        }

        // DeviceName.getDeviceName is called later in getSeebriteHeader, so this must run first.
        DeviceName.init(this)

        setContentView(R.layout.seebrite)
        hideSystemUI()
        // Before Android R this listener hides the navigation bar again whenever system UI
        // visibility changes, for example after a swipe has revealed it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            with(this.window.decorView) {
                setOnSystemUiVisibilityChangeListener { hideSystemUI() }
            }
        }
        // Created on every launch; creating a channel that already exists with the same id does
        // not make a second one.
        createNotificationChannel()

        // Get FCM token
        FirebaseMessaging.getInstance().token
            .addOnCompleteListener(
                OnCompleteListener { task ->
                    if (!task.isSuccessful) {
                        // A failed fetch leaves any FCMToken stored earlier in place.
                        return@OnCompleteListener
                    }
                    // Get new FCM registration token
                    val token = task.result

                    // Store FCM token
                    val sharedPreferences: SharedPreferences =
                        getSharedPreferences(
                            getString(R.string.preference_file_key), MODE_PRIVATE
                        )
                    // The listener runs asynchronously, so the token may be stored only after the
                    // page has started loading.
                    with(sharedPreferences.edit()) {
                        putString("FCMToken", token)
                        apply()
                    }
                })

        // Get preferences set from last app settings
        val sharedPreferences: SharedPreferences =
            getSharedPreferences(
                getString(R.string.preference_file_key), MODE_PRIVATE
            )
        // Set user analytics tenant id
        val customerId = sharedPreferences.getString("customerId", "")
        // A missing customerId reads as the "" default, and then no Tenant property is set.
        if (customerId != "")
            analytics.setUserProperty("Tenant", customerId)

        // Set background color
        val backgroundColor = sharedPreferences.getString("backgroundColor", "")
        if (backgroundColor != "") {
            // The stored string must be in a form Color.parseColor accepts, such as "#RRGGBB"; any
            // other value makes it throw.
            window.statusBarColor = Color.parseColor(backgroundColor)
        }

        // Should we require local authentication for using the app
        val shouldLock = sharedPreferences.getBoolean("appLock", false)
        // With the lock on, setupWebView is called only from the biometric callbacks, so the page
        // stays unloaded until the prompt reports success or an error.
        if (shouldLock) {
            // This can open the enrollment settings screen, but the prompt below is still shown
            // either way.
            isBiometryAvailable()
            biometricLogin()
        } else {
            setupWebView()
        }
    }

    /**
     * Hides the navigation bar again each time the window regains focus, for example after a
     * dialog closes.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            hideSystemUI()
        }
    }

    /**
     * Any later intent that carries extras is treated as a push: it is logged as PushInApp and
     * shown as a dialog, and nothing opens unless the user chooses Open.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)

        if (intent?.extras != null) {
            analytics.logEvent("PushInApp", null)

            val message = PushMessage()
            message.apply {
                for (key in intent.extras!!.keySet()) {
                    when (key) {
                        "title" -> title = intent.extras!!.getString(key)!!
                        "body" -> body = intent.extras!!.getString(key)!!
                        "action" -> action = intent.extras!!.getString(key)!!
                        "actionParameter1" -> actionParameter1 = intent.extras!!.getString(key)!!
                        "actionParameter2" -> actionParameter2 = intent.extras!!.getString(key)!!
                    }
                }
            }
            val dialogBuilder = AlertDialog.Builder(this)
            dialogBuilder.setTitle(message.title)
            dialogBuilder.setMessage(message.body)
            // Not cancelable, so Back or a tap outside does not close the dialog; Close only
            // dismisses it.
            dialogBuilder.setCancelable(false)
            dialogBuilder.setNegativeButton(R.string.close, null)

            // Example: action "OperationsTask" with parameters 12 and x"y builds
            // openMobileActorTask("12", "x\"y"); matching is by prefix, and an action matching
            // neither prefix gives null, so the dialog offers only Close.
            val script = pushScript(message)
            if (script != null) {
                dialogBuilder.setPositiveButton(
                    R.string.open
                ) { _: DialogInterface, _: Int ->
                    val seebriteWebView: WebView = findViewById(R.id.seebriteWebView)
                    // post puts the script on the view's message queue, so it runs after the click
                    // handler has returned.
                    seebriteWebView.post {
                        seebriteWebView.evaluateJavascript(script, null)
                    }
                }
            }
            dialogBuilder.show()
        }
    }

    // The page's call that opens a push's action; null for an action without one
    fun pushScript(message: PushMessage): String? =
        if (message.action.startsWith("Operations")) {
            // Parameters are quoted as JavaScript string literals
            "seebrite.global.functions.openMobileActorTask(" + JSONObject.quote(message.actionParameter1) + ", " + JSONObject.quote(message.actionParameter2) + ");"
        } else if (message.action.startsWith("SeebriteMessage")) {
            "seebrite.global.functions.openSeebriteMessage(" + JSONObject.quote(message.actionParameter1) + ");"
        } else {
            null
        }

    /**
     * A cancel from any request, including biometric enrollment, answers a pending upload with
     * null so the page's file input gets a reply; uploadMessage is cleared at the end after every
     * result so it is answered at most once.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when {
            resultCode == RESULT_CANCELED -> {
                uploadMessage?.onReceiveValue(null)
            }
            // The camera writes into picture through EXTRA_OUTPUT, so data carries nothing here
            // and the saved Uri is returned instead.
            requestCode == 2 && resultCode == RESULT_OK -> {
                if (uploadMessage == null) return
                uploadMessage?.onReceiveValue(arrayOf(picture))
            }
            // parseResult turns the chooser result into an array of Uris, or null when nothing was
            // picked.
            requestCode == 3 && resultCode == RESULT_OK -> {
                if (uploadMessage == null) return
                uploadMessage?.onReceiveValue(
                    WebChromeClient.FileChooserParams.parseResult(
                        resultCode,
                        data
                    )
                )
            }
            else -> {
                super.onActivityResult(requestCode, resultCode, data)
            }
        }
        uploadMessage = null
    }

    /**
     * Request code 1 is the one checkPermissions uses; every requested permission must be granted
     * before the image flow continues, and an empty grantResults array leaves requestApproved
     * true.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        var requestApproved = true
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 1) {
            for (grantResult: Int in grantResults)
                if (grantResult == PackageManager.PERMISSION_DENIED)
                    requestApproved = false
            if (requestApproved)
                getImage()
            else {
                uploadMessage?.onReceiveValue(null)
                uploadMessage = null
            }
        }
    }

    /**
     * Returns true only when nothing is missing; otherwise it asks for the missing permissions and
     * returns false, and onRequestPermissionsResult carries on with getImage. Storage permissions
     * are checked only below API 29.
     */
    fun checkPermissions(): Boolean {
        val permissions = mutableListOf<String>()
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
            == PackageManager.PERMISSION_DENIED) {
            permissions.add(Manifest.permission.CAMERA)
        }
        if (Build.VERSION.SDK_INT < 29) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_DENIED) {
                permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE)
            }
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_DENIED) {
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            }
        }
        return if (permissions.size > 0) {
            requestPermissions(permissions.toTypedArray(), 1)
            false
        } else {
            true
        }
    }

    /**
     * A file input that asks for capture opens the camera with request code 2; any other input
     * opens the page's chooser intent with request code 3, and onActivityResult receives either
     * result.
     */
    fun getImage() {
        val isCapture = chooserParams?.isCaptureEnabled == true
        if (isCapture) {
            try {
                val imageStorageDirectory =
                    getExternalFilesDir(Environment.DIRECTORY_PICTURES)
                // Local time to the second in the name IMG_yyyyMMdd_HHmmss.jpg, so two captures
                // within the same second share a name.
                val timestamp =
                    SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ROOT).format(Date())
                val pictureFile =
                    File(imageStorageDirectory, "IMG_${timestamp}.jpg")
                // The authority must match a FileProvider declared for the app, or getUriForFile
                // throws and the catch below cancels the upload.
                picture = FileProvider.getUriForFile(
                    this,
                    "no.lanvara.fileprovider",
                    pictureFile
                )
                Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    .apply {
                        putExtra(MediaStore.EXTRA_OUTPUT, picture)
                        // Inside apply this is the capture intent, so it is the one started.
                        startActivityForResult(this, 2)
                    }
            } catch (ex: Exception) {
                uploadMessage?.onReceiveValue(null)
                uploadMessage = null
                val params = Bundle()
                params.putString("Exception", ex.localizedMessage!!)
                analytics.logEvent("ErrorCamera", params)
            }

        } else {
            try {
                // A null chooserParams makes the !! throw, which the catch handles like a failed
                // start by answering the callback with null.
                startActivityForResult(chooserParams?.createIntent()!!, 3)
            } catch (exception: Exception) {
                val params = Bundle()
                params.putString("Exception", exception.localizedMessage!!)
                analytics.logEvent("Error", params)
                uploadMessage?.onReceiveValue(null)
                uploadMessage = null
            }
        }
    }

    /**
     * Removes all cookies and the listed settings; UniqueId, FCMToken and backgroundColor are not
     * among the removed keys, so the device id and status bar colour stay.
     */
    fun reset() {
        val cookieManager = CookieManager.getInstance()
        cookieManager.removeAllCookies(null)

        // Remove stored preferences
        val preferences: SharedPreferences =
            getSharedPreferences(
                getString(R.string.preference_file_key), MODE_PRIVATE
            )
        val editor = preferences.edit()
        editor.remove("CustomerSeebriteUrl")
        editor.remove("requirePin")
        editor.remove("pinCodeTimeoutInSeconds")
        editor.remove("language")
        editor.remove("isDeveloper")
        editor.remove("orgUniqueName")
        editor.remove("providerId")
        editor.remove("seebriteUrl")
        editor.remove("customerId")
        editor.remove("updateCustomerUrl")
        editor.remove("CustomerSeebriteUrl")
        editor.remove("userPrincipalName")
        editor.remove("appLock")

        // apply updates the in-memory preferences at once and writes to disk in the background.
        editor.apply()

        analytics.logEvent("Reset", null)
    }

    /**
     * The page's scripts reach JSInterface under the name jsBridge, and the stored customer URL,
     * falling back to R.string.initialUrl, is loaded with the device header in the sh query
     * parameter.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView() {
        webView = findViewById(R.id.seebriteWebView)
        webView.run {
            webViewClient =
                SeebriteWebViewClient(
                    this@SeebriteActivity,
                    webView,
                    this@SeebriteActivity.findViewById<ProgressBar>(R.id.progressBar)
                )
            webChromeClient = SeebriteWebChromeClient(this@SeebriteActivity)

            settings.run {
                javaScriptEnabled = true
                domStorageEnabled = true
                allowFileAccess = true
                textZoom = 100
            }

            addJavascriptInterface(JSInterface(this@SeebriteActivity, webView), "jsBridge")

            CookieManager.getInstance().setAcceptCookie(true)
            val customerSeebriteUrl =
                getSharedPreferences(getString(R.string.preference_file_key), MODE_PRIVATE)
                    .getString("CustomerSeebriteUrl", getString(R.string.initialUrl))
            val seebriteHeader = getSeebriteHeader()
            val headerJson = Json.encodeToString(seebriteHeader)
            // Android's default charset is UTF-8, so the header JSON is Base64 encoded as UTF-8
            // bytes.
            val charSet: Charset = Charset.defaultCharset()
            val byteArray = headerJson.toByteArray(charSet)
            // NO_WRAP keeps the output on one line, and Uri.encode then escapes the '+', '/' and
            // '=' that Base64 can contain, so a '+' is not read back as a space.
            val base64SeebriteHeader = Base64.encode(byteArray, Base64.NO_WRAP)
            val base64Utf8String = String(base64SeebriteHeader)

            // The parameter is added with "?", so the stored URL is expected to have no query
            // string of its own.
            loadUrl("${customerSeebriteUrl!!}?sh=${Uri.encode(base64Utf8String)}")
            // The view starts invisible, and nothing in this activity makes it visible again.
            visibility = View.INVISIBLE
        }
    }

    private fun createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        try {
            // Once a channel exists, a later call can change its name and description but not its
            // importance.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channel = NotificationChannel(
                    getString(R.string.channel_id),
                    "Seebrite Notifications", NotificationManager.IMPORTANCE_HIGH
                )
                channel.description = getString(R.string.channel_description)
                channel.lightColor = -0x9ad27c
                channel.enableLights(true)

                // Register the channel with the system
                val notificationManager =
                    getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                notificationManager.createNotificationChannel(channel)
            }
        } catch (ex: Exception) {
            val params = Bundle()
            params.putString("Exception", ex.localizedMessage!!)
            analytics.logEvent("ErrorCreatingPushNotificationChannel", params)
        }
    }

    /**
     * Only the navigation bar is hidden; the status bar stays, which is why onCreate sets its
     * colour.
     */
    private fun hideSystemUI() {
        // Hide the navigation bar; a swipe shows it transiently.
        WindowInsetsControllerCompat(window, window.decorView).systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        WindowInsetsControllerCompat(window, window.decorView)
            .hide(WindowInsetsCompat.Type.navigationBars())
    }

    /**
     * UniqueId is created once and reused on later launches; since apply updates memory at once,
     * the read below already sees a value just generated.
     */
    private fun getSeebriteHeader(): SeebriteHeader {
        val sharedPreferences: SharedPreferences =
            getSharedPreferences(
                getString(R.string.preference_file_key), MODE_PRIVATE
            )
        if (!sharedPreferences.contains("UniqueId")) {
            with(sharedPreferences.edit()) {
                putString("UniqueId", UUID.randomUUID().toString())
                this.apply()
            }
        }

        // Example: an offset of -9000000 ms gives hours 2, minutes 30 and seconds 0, so
        // "-02:30:00"; a positive offset of 19800000 ms gives "05:30:00" with no sign.
        val tz: TimeZone = TimeZone.getDefault()
        val now = Date().time
        val offset: Int = tz.getOffset(now)
        val hours = abs(offset) / (1000 * 60 * 60) % 24
        val minutes = abs(offset) / (1000 * 60) % 60
        val seconds = abs(offset) / 1000 % 60
        val hoursString = (if (offset < 0) "-" else "") + String.format("%02d", hours)
        val minutesString = String.format("%02d", minutes)
        val secondsString = String.format("%02d", seconds)
        val timezoneOffsetString = "$hoursString:$minutesString:$secondsString"

        // The arguments are passed by position, so their order must match the SeebriteHeader
        // constructor.
        return SeebriteHeader(
            sharedPreferences.getString("UniqueId", "")!!,
            "2021.12.15",
            DeviceName.getDeviceName(),
            Build.BRAND,
            "Android",
            Build.VERSION.RELEASE,
            timezoneOffsetString
        )
    }

    /**
     * Only the strong-biometric-or-credential check decides anything here: success and missing
     * hardware are just logged, and no enrolled credential opens the enrollment settings with
     * request code 4.
     */
    private fun isBiometryAvailable() {
        val biometricManager = BiometricManager.from(this)
        biometricManager.canAuthenticate(BIOMETRIC_WEAK or DEVICE_CREDENTIAL)
        when (biometricManager.canAuthenticate(BIOMETRIC_STRONG or DEVICE_CREDENTIAL)) {
            BiometricManager.BIOMETRIC_SUCCESS ->
                Log.d("MY_APP_TAG", "App can authenticate using biometrics.")
            BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE ->
                Log.e("MY_APP_TAG", "No biometric features available on this device.")
            BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE ->
                Log.e("MY_APP_TAG", "Biometric features are currently unavailable.")
            BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED -> {
                val enrollIntent = Intent(Settings.ACTION_BIOMETRIC_ENROLL).apply {
                    putExtra(Settings.EXTRA_BIOMETRIC_AUTHENTICATORS_ALLOWED,
                        BIOMETRIC_STRONG or DEVICE_CREDENTIAL)
                }
                startActivityForResult(enrollIntent, 4)
            }
        }
    }

    /**
     * Callbacks run on the main executor. An error, which includes pressing Cancel, clears cookies
     * and then loads the page; success loads it with cookies kept; a single failed attempt leaves
     * the prompt open and loads nothing.
     */
    private fun biometricLogin() {
        val executor = ContextCompat.getMainExecutor(this)
        val biometricPrompt = BiometricPrompt(this, executor,
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationError(errorCode: Int,
                                                   errString: CharSequence) {
                    super.onAuthenticationError(errorCode, errString)
                    Toast.makeText(applicationContext,
                        "Authentication error: $errString", Toast.LENGTH_SHORT)
                        .show()
                    // Remove all cookies and set up cookies and webview again
                    val cookieManager = CookieManager.getInstance()
                    // setupWebView runs in the removal callback, so the first load carries none of
                    // the old cookies.
                    cookieManager.removeAllCookies {
                        setupWebView()
                    }
                }

                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    super.onAuthenticationSucceeded(result)
                    Toast.makeText(applicationContext, "Authentication succeeded!",
                        Toast.LENGTH_SHORT).show()
                    setupWebView()
                }

                override fun onAuthenticationFailed() {
                    super.onAuthenticationFailed()
                    Toast.makeText(applicationContext, "Authentication failed",
                        Toast.LENGTH_SHORT)
                        .show()
                }
            })

        // Without a required confirmation, passive biometrics such as face unlock succeed without
        // an extra tap.
        val promptInfo = BiometricPrompt.PromptInfo.Builder()
            .setTitle("Biometric login for Seebrite")
            .setSubtitle("Log in using your biometric credential")
            .setNegativeButtonText("Cancel")
            .setConfirmationRequired(false)
            .build()

        biometricPrompt.authenticate(promptInfo)
    }

    /**
     * webView is unset while the lock prompt has not finished, so saving is skipped then.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Save UI state changes to the savedInstanceState.
        // This bundle will be passed to onCreate if the process is
        // killed and restarted.
        if (this::webView.isInitialized) {
            webView.saveState(outState)
        }
    }
    /**
     * When the lock is on, webView is not yet initialised at restore time, so the saved page state
     * is not restored.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // Restore UI state from the savedInstanceState.
        // This bundle has also been passed to onCreate.
        if (this::webView.isInitialized) {
            webView.restoreState(savedInstanceState)
        }
    }
}
