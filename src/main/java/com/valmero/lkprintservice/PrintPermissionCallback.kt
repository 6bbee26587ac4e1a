/*
 * Permission result handler: a grant starts printing through MainActivity.onPrintNow on the UI
 * thread, passing false, while a denial only logs whether it is permanent.
 */
package com.valmero.lkprintservice

import android.util.Log
import android.webkit.WebView
import com.hjq.permissions.OnPermissionCallback

class PrintPermissionCallback(
    private val activity: MainActivity,
    private val webView: WebView
) : OnPermissionCallback {
    override fun onGranted(permissions: MutableList<String>, all: Boolean) {
        activity.runOnUiThread {
            activity.onPrintNow(webView, false)
        }
    }

    override fun onDenied(permissions: MutableList<String>, never: Boolean) {
        Log.i(activity.TAG, "onDenied: $never")
    }
}
