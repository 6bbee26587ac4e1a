/*
 * Launches MainActivity through TestApp.launch and prints its lifecycle state, the URL the
 * recorded WebView loaded, the visibility of the loading view and the WebView, and whether the
 * externalCall bridge is registered. It asserts nothing, so it passes whenever the launch
 * succeeds.
 */
package com.valmero.lkprintservice

import android.view.View
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Starts the app in its host, Robolectric, and prints what it shows (README: start). */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class StartApp {
    @Test
    fun start() {
        val activity = TestApp.launch().get()
        val page = Page(activity)
        println("started:      ${activity.javaClass.name}, ${activity.lifecycle.currentState}")
        println("page loaded:  ${page.web.lastLoadedUrl}")
        println("loadingView:  " + if (activity.findViewById<View>(R.id.loadingView).visibility == View.VISIBLE) "visible" else "hidden")
        println("webview:      " + if (page.webView.visibility == View.VISIBLE) "visible" else "hidden")
        println("externalCall: " + if (page.web.getJavascriptInterface("externalCall") != null) "registered" else "missing")
    }
}
