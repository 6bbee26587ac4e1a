/*
 * Dispatches calls from page JavaScript to Kotlin functions registered by name, and sends each
 * outcome back to the page as a JSON event. Functions live in one of two maps: Func returns its
 * result directly, while FuncWithCallback reports it later through a Callback. Every path,
 * including an unknown name, ends in response, which wraps data and err in one JSON object.
 * invokeJsEvent then posts a script to handler that calls window.customEventHook with the escaped
 * event name and payload.
 */
package com.valmero.lkprintservice

import android.os.Handler
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.google.gson.Gson
import io.sentry.android.core.SentryLogcatAdapter

class JSExternalCall(var webView: WebView, var handler: Handler) {

    var fnMap: MutableMap<String, Func> = HashMap()
    var fnWithCbMap: MutableMap<String, FuncWithCallback> = HashMap()

    @JavascriptInterface
    fun call(eventName: String, func: String, paramsStr: String) {
        SentryLogcatAdapter.e("TAG", "JS call: eventName: $eventName fn: $func paramsStr: $paramsStr")
        // A name registered in both maps is always served by the synchronous function.
        if (fnMap.containsKey(func)) {
            val fn = fnMap[func]
            try {
                val resp = fn!!.apply(paramsStr)
                response(eventName, resp, null)
            } catch (e: Exception) {
                response(eventName, null, e.message)
            }
            return
        }
        if (fnWithCbMap.containsKey(func)) {
            val fn = fnWithCbMap[func]
            try {
                // This catch only covers exceptions thrown while apply runs; errors that happen
                // later must be reported through the callback.
                fn!!.apply(paramsStr, object: Callback {
                    override fun onResponse(data: Any?, err: String?) {
                        response(eventName, data, err)
                    }
                })
            } catch (e: Exception) {
                response(eventName, null, e.message)
            }
            return
        }
        response(eventName, null, "unknown function: $func")
    }

    fun invokeJsEvent(eventName: String, respJson: String) {
        // JavascriptInterface calls arrive on a background thread, so the script is posted to
        // handler, whose thread must be the one evaluateJavascript is allowed on.
        handler.post {
            // Escape for use inside a JS template literal
            val eventNameEscaped = escapeTemplateLiteral(eventName)
            val respJsonWithEscaped = escapeTemplateLiteral(respJson)
            webView.evaluateJavascript("window.customEventHook(`$eventNameEscaped`, `$respJsonWithEscaped`);", null)
        }
    }

    private fun escapeTemplateLiteral(value: String): String {
        // Backslashes are escaped first so the ones added for backticks and dollar signs are not
        // doubled; for example a`${x} becomes a\`\${x}.
        return value.replace("\\", "\\\\").replace("`", "\\`").replace("\$", "\\\$")
    }

    fun response(eventName: String, data: Any?, err: String?) {
        val resp: MutableMap<String, Any?> = HashMap()
        resp["data"] = data
        resp["err"] = err
        val g = Gson()
        invokeJsEvent(eventName, g.toJson(resp))
    }

    fun interface Callback {
        fun onResponse(data: Any?, err: String?)
    }
    fun interface FuncWithCallback {
        @Throws(Exception::class)
        fun apply(paramsJson: String?, callback: Callback);
    }
    fun interface Func {
        @Throws(Exception::class)
        fun apply(paramsJson: String?): Any?
    }
    fun register(fnName: String, fn: Func) {
        fnMap[fnName] = fn
    }
    fun registerWithCallback(fnName: String, fn: FuncWithCallback) {
        fnWithCbMap[fnName] = fn
    }
}
