package com.valmero.lkprintservice

import android.webkit.ValueCallback
import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/** The page's side of the WebView: keeps every script the app evaluates, and whether remote debugging is on. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    val scripts = mutableListOf<String>()

    companion object {
        /** Whether the app let remote tools debug its pages. */
        var debuggingEnabled = false

        @JvmStatic
        @Implementation
        fun setWebContentsDebuggingEnabled(enabled: Boolean): Boolean {
            debuggingEnabled = enabled
            return enabled
        }
    }

    @Implementation
    public override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        super.evaluateJavascript(script, callback)
        scripts.add(script)
    }
}
