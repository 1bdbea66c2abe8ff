package com.obdavio.qinghuan

import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.content.ComponentName
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.provider.MediaStore
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidkeystore.AndroidKeyStoreProvider
import androidx.core.content.FileProvider
import app.auth.AuthSessionStore
import app.auth.LoginMethod
import app.call2.RealtimeSyncLifecycle
import com.luck.picture.lib.utils.DoubleUtils
import com.obdavio.qinghuan.main.MainActivity
import com.obdavio.qinghuan.network.ApiResult
import com.obdavio.qinghuan.network.AuthUser
import com.obdavio.qinghuan.network.LoginRequest
import com.obdavio.qinghuan.network.QinghuanApiClient
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.StandInServer
import java.io.File
import java.time.Duration

/**
 * Plays the host for the tests and the start command: runs the stand-in server on 127.0.0.1, points
 * the app's endpoint setting at it, registers the device key store stand-in, launches activities as
 * the phone would (a screen started must be in the manifest) and follows the screens they start.
 */
object AppHost {
    /**
     * The app reaches its API over HTTPS, as in production, at the invitation host its code trusts
     * (admin.example), which this machine answers: the device's HTTPS proxy is the stand-in's CONNECT
     * proxy, which tunnels that host to the stand-in's HTTPS listener (local hosts stay direct).
     */
    val baseUrl: String by lazy {
        StandInServer.start(0)
        // The stand-in's own test certificate (its HTTPS listener serves the update package).
        System.setProperty("javax.net.ssl.trustStore", StandInServer.trustStorePath())
        System.setProperty("javax.net.ssl.trustStorePassword", StandInServer.TLS_PASSWORD)
        System.setProperty("javax.net.ssl.trustStoreType", StandInServer.TRUST_STORE_TYPE)
        "https://admin.example/"
    }

    val context: Context get() = RuntimeEnvironment.getApplication()

    /** Server up, key store registered, no client left from another test, the endpoint setting pointed at the server. */
    fun prepare() {
        AndroidKeyStoreProvider.install()
        // As on a phone, starting a screen that nothing declares fails (ActivityNotFoundException): the
        // app's screens must be in its manifest; the phone's own screens are there.
        shadowOf(context as Application).checkActivities(true)
        addSystemScreens()
        // Each test is a new app process: the client singleton of the last one (and its session) is gone.
        QinghuanApiClient::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        // The picker's double-tap guard remembers its last tap in a static, against a clock that starts again.
        DoubleUtils::class.java.getDeclaredField("lastClickTime").apply { isAccessible = true }.setLong(null, Long.MIN_VALUE / 2)
        // FileProvider keeps each authority's roots in a static map; every test has its own data
        // directory, so the roots a previous test saw must go.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        // The pending-call sync keeps the resumed screens in a static set; those of a previous test are gone.
        RealtimeSyncLifecycle.resumedActivities.clear()
        RealtimeSyncLifecycle.updateVisibleScreens()
        context.getSharedPreferences("qinghuan_endpoint", Context.MODE_PRIVATE)
            .edit().putString("base_url", baseUrl).commit()
        // The JVM's proxy setting is one for all, while each Robolectric sandbox runs its own stand-in server:
        // the proxy is this test's.
        System.setProperty("https.proxyHost", "127.0.0.1")
        System.setProperty("https.proxyPort", StandInServer.proxyPort.toString())
    }

    /**
     * The phone's own screens that the app hands on to, as the action and the data (scheme "x:" or type) of
     * their intent filters: share sheet, photo picker, the Settings pages, package installer, browser,
     * the permission screen and the camera.
     */
    private val systemScreens = listOf(
        Intent.ACTION_CHOOSER to null, MediaStore.ACTION_PICK_IMAGES to "image/*", MediaStore.ACTION_PICK_IMAGES to "video/*",
        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES to "package:", Settings.ACTION_MANAGE_OVERLAY_PERMISSION to "package:",
        Settings.ACTION_APPLICATION_DETAILS_SETTINGS to "package:", Intent.ACTION_VIEW to "application/vnd.android.package-archive",
        Intent.ACTION_VIEW to "http:", Intent.ACTION_VIEW to "https:",
        PackageManager.ACTION_REQUEST_PERMISSIONS to null, MediaStore.ACTION_IMAGE_CAPTURE to null,
    )

    private fun addSystemScreens() {
        systemScreens.forEachIndexed { i, (action, data) ->
            // A permission request names its package: the phone's permission controller.
            val owner = if (action == PackageManager.ACTION_REQUEST_PERMISSIONS) context.packageManager.permissionControllerPackageName else "com.android.system.screens"
            val screen = ComponentName(owner, "Screen$i")
            if (runCatching { context.packageManager.getActivityInfo(screen, 0) }.isSuccess) return@forEachIndexed
            shadowOf(context.packageManager).addActivityIfNotPresent(screen)
            shadowOf(context.packageManager).addIntentFilterForActivity(screen, IntentFilter(action).apply {
                addCategory(Intent.CATEGORY_DEFAULT)
                if (data?.endsWith(":") == true) addDataScheme(data.dropLast(1)) else if (data != null) addDataType(data)
            })
        }
    }

    /**
     * The user allows, on the phone's permission screen, what [activity] asked for last: the screen must
     * have been opened; the permissions are granted and the answer goes back to the activity.
     */
    fun allow(activity: Activity) {
        check(waitFor(3_000) { shadowOf(activity).peekNextStartedActivity()?.action == PackageManager.ACTION_REQUEST_PERMISSIONS }) { "no permission screen" }
        val request = shadowOf(activity).nextStartedActivity.also { shadowOf(activity).nextStartedActivityForResult }
        val names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
        shadowOf(activity.application).grantPermissions(*names)
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(names.size)))
    }

    /** Starts the launcher activity that the manifest names, through the launcher intent. */
    fun launch(): Activity {
        prepare()
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        return start(intent)
    }

    fun start(intent: Intent): Activity {
        val component = intent.component!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(component.className) as Class<Activity>
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /** The activity that [from] started last, started as the system would; null when none. */
    fun follow(from: Activity): Activity? {
        val next = shadowOf(from).nextStartedActivity ?: return null
        return start(next)
    }

    /** Follows the screens each one starts, as the system would, until one of [type] shows. */
    fun followUntil(first: Activity, type: Class<out Activity>, timeoutMs: Long = 15_000): Activity {
        var current = first
        val end = System.currentTimeMillis() + timeoutMs
        while (!type.isInstance(current) && System.currentTimeMillis() < end) {
            waitFor(end - System.currentTimeMillis()) { shadowOf(current).peekNextStartedActivity() != null }
            current = follow(current) ?: break
        }
        check(type.isInstance(current)) { "reached ${current.javaClass.name}, not ${type.name}" }
        return current
    }

    /** Runs the main looper while real I/O on other threads completes, until [done] or the timeout. */
    fun waitFor(timeoutMs: Long = 10_000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            // The main looper's clock moves with real time, so the app's timeouts keep their length
            // against real network replies.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25))
            if (done()) return true
            Thread.sleep(25)
        }
        return done()
    }

    fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Ends a test as the app's process ends: the work still running on the app's other threads (network
     * replies, image loads) finishes, and what it hands to the main thread runs in this test. Left running,
     * it reaches the main thread while Robolectric sets up the next test, before that test's app exists
     * (a text layout there fails in ActivityThread.currentApplication).
     */
    fun end() {
        val end = System.currentTimeMillis() + 5_000
        var quiet = 0
        while (quiet < 3 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            quiet = if (appThreadsBusy()) 0 else quiet + 1
            Thread.sleep(10)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** A thread of the app's (not the JVM's, the build's or the stand-in server's) that is running, not parked. */
    private fun appThreadsBusy() = Thread.getAllStackTraces().any { (thread, frames) ->
        thread !== Thread.currentThread() && thread.state == Thread.State.RUNNABLE &&
            frames.none { it.className.startsWith("standin.") } &&
            frames.any { f -> listOf("java.", "jdk.", "sun.", "org.apache.maven.").none { f.className.startsWith(it) } }
    }

    /**
     * The window in front of [activity]: its latest showing dialog, else its content. A dialog of a screen
     * that another one covers stays behind that screen, as on a phone.
     */
    fun frontView(activity: Activity): View {
        val dialog: Dialog? = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && ownerOf(it.context) === activity }
        return dialog?.window?.decorView ?: activity.window.decorView
    }

    private tailrec fun ownerOf(context: Context): Context =
        if (context is ContextWrapper && context !is Activity) ownerOf(context.baseContext) else context

    /** The shown TextView under [root] whose text is [text]; null when none. */
    fun viewWithText(root: View, text: String): View? {
        if (root.visibility != View.VISIBLE) return null
        if (root is TextView && root.text.toString() == text) return root
        if (root is ViewGroup) for (i in 0 until root.childCount) viewWithText(root.getChildAt(i), text)?.let { return it }
        return null
    }

    /** The text of every shown TextView (buttons and fields included) in the front window. */
    fun visibleText(activity: Activity): List<String> {
        val out = mutableListOf<String>()
        fun walk(v: View) {
            if (v.visibility != View.VISIBLE) return
            if (v is TextView && v.text.isNotBlank()) out += v.text.toString()
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(frontView(activity))
        return out
    }

    /**
     * A user with a complete profile on the stand-in server, signed in by password through the app's client,
     * kept in the session store, who accepted the agreements and saw today's anti-fraud notice. Returns the user's id on the server.
     */
    fun signIn(nickname: String = "阿青", gender: String = "female"): Long {
        val mobile = "137" + (10_000_000 + kotlin.random.Random.nextInt(89_999_999))
        val id = StandInServer.store.addUser(nickname, gender = gender, mobile = mobile)
        StandInServer.store.setPassword(id, "secret123")
        prepare()
        var user: AuthUser? = null
        QinghuanApiClient(context).loginPassword(LoginRequest(mobile, "secret123")) { result ->
            user = (result as? ApiResult.Success)?.value
        }
        check(waitFor { user != null }) { "password sign-in failed" }
        AuthSessionStore(context).saveSession(user!!, LoginMethod.PASSWORD)
        context.getSharedPreferences("qinghuan_privacy_consent_v1", Context.MODE_PRIVATE)
            .edit().putInt("accepted_version", 6).commit()
        // Today's anti-fraud notice counts as seen, so that it does not cover the screens under test (the anti-fraud notice's test clears this).
        context.getSharedPreferences("qinghuan_daily_anti_fraud_v1", Context.MODE_PRIVATE)
            .edit().putString("shown_$id", java.time.LocalDate.now().toString()).commit()
        return id
    }

    /** The start for a signed-in user: the launcher activity, followed to the main screen. */
    fun mainScreen(): MainActivity = followUntil(launch(), MainActivity::class.java) as MainActivity

    /** [mainScreen] with its location prompt declined, as a user who goes on to another job would. */
    fun home(): MainActivity {
        val main = mainScreen()
        waitFor(3_000) { viewWithText(frontView(main), "暂不") != null }
        viewWithText(frontView(main), "暂不")?.performClick()
        return main
    }

    fun screenshot(activity: Activity, file: File) {
        val root = frontView(activity)
        val width = if (root.width > 0) root.width else 1080
        val height = if (root.height > 0) root.height else 1920
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
