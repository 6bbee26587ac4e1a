package com.valmero.lkprintservice

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * All of the app's HTTP. The system property lkprint.server (for example http://127.0.0.1:8090)
 * replaces each request's scheme, host and port, keeping path and query; unset, URLs are used as
 * given.
 */
class NetWorker {

    /** The body of a GET; a failed request or a non-2xx status throws. */
    @Throws(IOException::class)
    fun Get(url: String): String {
        return request(url, null)
    }

    /** POSTs the file's bytes as the body and answers the response body. */
    @Throws(IOException::class)
    fun Post(url: String, body: File): String {
        return request(url, body)
    }

    private fun request(url: String, body: File?): String {
        val conn = URL(target(url)).openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = 10000
            conn.readTimeout = 30000
            if (body != null) {
                conn.requestMethod = "POST"
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/octet-stream")
                conn.setFixedLengthStreamingMode(body.length())
                conn.outputStream.use { out -> body.inputStream().use { it.copyTo(out) } }
            }
            val code = conn.responseCode
            if (code !in 200..299) {
                val err = conn.errorStream?.bufferedReader()?.use { it.readText() } ?: ""
                throw IOException("HTTP $code: $err")
            }
            return conn.inputStream.bufferedReader().use { it.readText() }
        } finally {
            conn.disconnect()
        }
    }

    private fun target(url: String): String {
        val server = System.getProperty("lkprint.server")
        if (server.isNullOrEmpty()) {
            return url
        }
        return server.trimEnd('/') + URL(url).file
    }
}
