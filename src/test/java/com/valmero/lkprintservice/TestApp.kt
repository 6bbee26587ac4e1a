package com.valmero.lkprintservice

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.webkit.WebView
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow.extract
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLooper

/** The host's part for the app: a fresh process start, the launcher, and the page's bridge calls. */
object TestApp {
    val context get() = RuntimeEnvironment.getApplication()

    /** What reached the system's handler of uncaught exceptions, which on a device ends the process. */
    val uncaught = mutableListOf<Throwable>()

    /** A fresh process: no singletons, the startup provider run again, no activity started. */
    fun launch(intent: Intent? = null): ActivityController<MainActivity> {
        PrintMgmt.instance = null
        UsbPrinterMgmt.instance = null
        AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        val owner = ProcessLifecycleOwner.get()
        for ((field, value) in mapOf("startedCounter" to 0, "resumedCounter" to 0, "pauseSent" to true, "stopSent" to true)) {
            ProcessLifecycleOwner::class.java.getDeclaredField(field).apply { isAccessible = true }.set(owner, value)
        }
        // The device's shared storage, which Environment.isExternalStorageManager reads.
        ShadowEnvironment.addExternalDir("sdcard")
        synchronized(uncaught) { uncaught.clear() }
        Thread.setDefaultUncaughtExceptionHandler { _, e -> synchronized(uncaught) { uncaught.add(e) } }
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        val launch = intent ?: context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        return Robolectric.buildActivity(MainActivity::class.java, launch).setup()
    }

    /**
     * The system's answer to the activity's pending permission request, dispatched as the system does:
     * one result for each permission in turn, the last standing for the rest; none when the dialog was interrupted.
     */
    fun answerPermissions(activity: Activity, vararg results: Int) {
        val request = shadowOf(activity).lastRequestedPermission
        val answer = if (results.isEmpty()) null else Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, IntArray(request.requestedPermissions.size) { results.getOrElse(it) { results.last() } })
        Activity::class.java.getDeclaredMethod("dispatchRequestPermissionsResult", Int::class.java, Intent::class.java)
            .apply { isAccessible = true }.invoke(activity, request.requestCode, answer)
    }

    fun idle() = ShadowLooper.shadowMainLooper().idle()

    /** Waits, running the main looper, until the condition holds. */
    fun <T> await(what: String, get: () -> T?): T {
        val end = System.currentTimeMillis() + 15000
        while (System.currentTimeMillis() < end) {
            idle()
            get()?.let { return it }
            Thread.sleep(10)
        }
        throw AssertionError("timed out waiting for $what")
    }
}

/** The page: calls the externalCall bridge as page JavaScript does and reads its replies. */
class Page(activity: MainActivity) {
    val webView: WebView = activity.findViewById(R.id.webview)
    val web: RecordingWebView = extract(webView)
    private var events = 0

    val bridge get() = web.getJavascriptInterface("externalCall") as JSExternalCall

    /** Every script the app evaluated on the page, such as window.loadSendFile(). */
    fun scripts(): List<String> = web.scripts

    /** Calls fn and answers its (latest) reply {data, err}. */
    fun call(fn: String, params: String = ""): JsonObject {
        val event = "ev-" + (++events)
        bridge.call(event, fn, params)
        return reply(event)
    }

    fun reply(event: String): JsonObject = TestApp.await("reply to $event") {
        scripts().mapNotNull { hookReply(it, event) }.lastOrNull()
    }

    companion object {
        /** The event and reply of a customEventHook script, its template literals unescaped. */
        fun hookReply(script: String, event: String): JsonObject? {
            val prefix = "window.customEventHook(`"
            if (!script.startsWith(prefix) || !script.endsWith("`);")) return null
            val args = mutableListOf(StringBuilder())
            var i = prefix.length
            while (i < script.length - 3) {
                when (script[i]) {
                    '\\' -> args.last().append(script[++i])
                    '`' -> args.add(StringBuilder()).also { i += 3 }
                    else -> args.last().append(script[i])
                }
                i++
            }
            if (args.size != 2 || args[0].toString() != event) return null
            return JsonParser.parseString(args[1].toString()).asJsonObject
        }
    }
}
