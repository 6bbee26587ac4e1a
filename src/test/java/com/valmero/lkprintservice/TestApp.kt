package com.valmero.lkprintservice

import android.content.Intent
import android.webkit.WebView
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import org.robolectric.RuntimeEnvironment
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow.extract
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLooper

/** The host's part for the app: a fresh process start, the launcher, and the page's bridge calls. */
object TestApp {
    val context get() = RuntimeEnvironment.getApplication()

    /** A fresh process: no singletons, the startup provider run again, no activity started. */
    fun launch(intent: Intent? = null): ActivityController<MainActivity> {
        PrintMgmt.instance = null
        UsbPrinterMgmt.instance = null
        AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        val owner = ProcessLifecycleOwner.get()
        for ((field, value) in mapOf("startedCounter" to 0, "resumedCounter" to 0, "pauseSent" to true, "stopSent" to true)) {
            ProcessLifecycleOwner::class.java.getDeclaredField(field).apply { isAccessible = true }.set(owner, value)
        }
        ShadowEnvironment.addExternalDir("sdcard")
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        val launch = intent ?: context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        return Robolectric.buildActivity(MainActivity::class.java, launch).setup()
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

    /** The scripts evaluated since the mark, such as window.loadSendFile(). */
    fun scripts(): List<String> = web.scripts.map { it.first }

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
        private val HOOK = Regex("^window\\.customEventHook\\(`((?:[^`\\\\]|\\\\.)*)`, `((?:[^`\\\\]|\\\\.)*)`\\);$", RegexOption.DOT_MATCHES_ALL)

        private fun unescape(s: String) = s.replace(Regex("\\\\(.)"), "$1")

        fun hookReply(script: String, event: String): JsonObject? {
            val m = HOOK.matchEntire(script) ?: return null
            if (unescape(m.groupValues[1]) != event) return null
            return JsonParser.parseString(unescape(m.groupValues[2])).asJsonObject
        }
    }
}
