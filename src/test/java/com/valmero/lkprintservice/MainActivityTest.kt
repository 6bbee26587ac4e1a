/*
 * Checks the main activity under Robolectric: the release page loads with remote debugging off,
 * the loading view in front and the externalCall bridge installed. It also checks that uncaught
 * exceptions still reach the recorded handler, and how bridge replies escape event names.
 */
package com.valmero.lkprintservice

import android.view.View
import androidx.lifecycle.Lifecycle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class MainActivityTest {
    @Test
    fun startLoadsReleasePageBehindLoadingViewWithBridge() {
        val activity = TestApp.launch().get()
        val page = Page(activity)
        assertFalse(RecordingWebView.debuggingEnabled)
        assertEquals(Lifecycle.State.RESUMED, activity.lifecycle.currentState)
        assertEquals("https://app.example/app/release-android/30/index.html", page.web.lastLoadedUrl)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.loadingView).visibility)
        // The WebView stays hidden while the loading view is shown.
        assertTrue(page.webView.visibility != View.VISIBLE)
        assertTrue(page.web.getJavascriptInterface("externalCall") is JSExternalCall)
    }

    @Test
    fun uncaughtExceptionStillReachesTheSystemHandler() {
        TestApp.launch()
        val boom = IllegalStateException("boom")
        // join ensures the thread has thrown before the assertion runs.
        Thread { throw boom }.apply { start(); join() }
        assertEquals(listOf(boom), TestApp.uncaught)
    }

    @Test
    fun bridgeRepliesThroughCustomEventHookWithEscapedEventName() {
        val page = Page(TestApp.launch().get())
        // The name contains a backtick, "${" and a backslash. Each must gain a backslash to stay
        // literal inside the JavaScript template string of the reply.
        val event = "a`b\${c}\\d"
        page.bridge.call(event, "getChannel", "")
        assertEquals("official", page.reply(event)["data"].asString)
        assertTrue(page.scripts().any { it.startsWith("window.customEventHook(`a\\`b\\\${c}\\\\d`,") })
        // An unknown function name answers err instead of data.
        assertEquals("unknown function: nope", page.call("nope")["err"].asString)
    }
}
