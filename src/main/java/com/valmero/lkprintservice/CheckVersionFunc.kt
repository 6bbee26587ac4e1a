package com.valmero.lkprintservice

object CheckVersionFunc : JSExternalCall.FuncWithCallback {
    override fun apply(paramsJson: String?, callback: JSExternalCall.Callback) {
        // Network I/O runs on its own thread, off the bridge thread, and answers through callback.
        Thread {
            val netWorker = NetWorker()
            try {
                val url =
                    "https://tools.vendor.example/auto-update/android/print-service/version.json"
                val respJson: String = netWorker.Get(url)
                callback.onResponse(respJson, null)
            } catch (e: Exception) {
                e.printStackTrace()
                callback.onResponse(null, e.message)
            }

        }.start()
    }
}
