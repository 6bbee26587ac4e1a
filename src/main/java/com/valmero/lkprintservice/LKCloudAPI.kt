package com.valmero.lkprintservice

import android.util.Log
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.google.gson.JsonParser
import com.valmero.lkprintservice.response.DeviceInfo
import java.io.File
import java.net.URLEncoder

/** A cloud task's state: finished and success, the text shown on the job, progress 0..1. */
class PrintJobStatus(val finished: Boolean, val success: Boolean, val status: String, val percent: Float)

/**
 * Client of the cloud print server: box details and print jobs. Job calls carry the session id
 * that the page set through setSessionId.
 */
class LKCloudAPI {
    private val netWorker = NetWorker()

    companion object {
        private const val TAG = "LKCloudAPI"
        private const val BASE_URL = "https://cloud.vendor.example/api"

        @Volatile
        private var currentSessionId = ""

        fun setSessionId(sessionId: String) {
            currentSessionId = sessionId
        }

        fun getSessionId(): String? {
            return currentSessionId
        }
    }

    private fun url(path: String, params: Map<String, String>): String {
        val query = params.entries.joinToString("&") {
            URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value, "UTF-8")
        }
        return "$BASE_URL/$path?$query"
    }

    /** The box's details, or null when the cloud has no such box or cannot be reached. */
    fun newGetDeviceInfo(deviceId: String, deviceKey: String?): DeviceInfo? {
        return try {
            val body = netWorker.Get(url("device/info", mapOf("deviceId" to deviceId, "deviceKey" to (deviceKey ?: ""))))
            val info = ObjectMapper()
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                .readValue(body, DeviceInfo::class.java)
            if (info.info == null) null else info
        } catch (e: Exception) {
            Log.w(TAG, "newGetDeviceInfo $deviceId: ${e.message}")
            null
        }
    }

    /** Uploads the document with its print params; answers the cloud's task id. */
    fun submitPrintJob(params: Map<String, String>, file: File): String {
        val body = netWorker.Post(url("print/submit", params + ("sessionId" to currentSessionId)), file)
        return JsonParser.parseString(body).asJsonObject["taskId"].asString
    }

    fun getJobStatus(deviceId: String, taskId: String, isUsb: Boolean): PrintJobStatus {
        val json = JsonParser.parseString(netWorker.Get(url("print/status", taskParams(deviceId, taskId)))).asJsonObject
        val state = json["state"].asString
        val percent = json["progress"]?.asFloat ?: 0f
        return when (state) {
            "done" -> PrintJobStatus(true, true, "打印完成", 1f)
            "failed" -> PrintJobStatus(true, false, json["message"]?.asString ?: "打印失败", percent)
            "cancelled" -> PrintJobStatus(true, false, "打印已取消", percent)
            else -> PrintJobStatus(false, false, if (isUsb) "正在生成打印文件" else "打印中", percent)
        }
    }

    /** The URLs of the printer-ready files of an output_file task. */
    fun getJobPrnList(deviceId: String, taskId: String): List<String> {
        val json = JsonParser.parseString(netWorker.Get(url("print/prnlist", taskParams(deviceId, taskId)))).asJsonObject
        return json["files"].asJsonArray.map { it.asString }
    }

    fun cancelPrintJob(deviceId: String, taskId: String) {
        netWorker.Get(url("print/cancel", taskParams(deviceId, taskId)))
    }

    private fun taskParams(deviceId: String, taskId: String): Map<String, String> {
        return mapOf("sessionId" to currentSessionId, "deviceId" to deviceId, "taskId" to taskId)
    }
}
