/*
 * Holds, as one process-wide instance, what the page reported and the stored print defaults.
 * storePrintSettings parses the page's JSON with Gson into the box, paper-size and driver-param
 * maps and keeps the raw text in Storage. Defaults live in one JsonObject keyed
 * "deviceId/driverName" and are rewritten whole on each change. A fresh instance is empty until
 * loadFromPersistData reads both keys back. Printer lookups scan each box's printerList by "id".
 * Job calls pass through to LKCloudAPI, and submitPrintJob needs setPrintParams for the same
 * PrinterId first.
 */
package com.valmero.lkprintservice

import android.content.Context
import android.print.PrinterId
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/**
 * Process-wide singleton holding what the page reported (boxes and their printers, the drivers'
 * paper sizes and params) and the stored defaults, persisted through Storage so the print service
 * sees them in a fresh process.
 */
class PrintMgmt private constructor(context: Context) {

    val storage = Storage(context)
    /**
     * This map is replaced whole by applySettings, not merged, so a caller holding the old map
     * keeps seeing the old boxes.
     */
    var deviceMap: MutableMap<String, deviceInfo_t> = ConcurrentHashMap()
    private var paperSizes: Map<String, List<PaperSize>> = HashMap()
    private var printerParams: Map<String, JsonObject> = HashMap()
    /**
     * Maps a key such as "box-1/DrvColor" to that driver's default params as JSON.
     */
    private var defaultParams = JsonObject()
    /**
     * Kept only in memory and not persisted; a new process has no params until setPrintParams runs
     * again.
     */
    private val printParams: MutableMap<PrinterId, Map<String, String>> = ConcurrentHashMap()
    private val cloudAPI = LKCloudAPI()

    /** The shape that reportPrintSettings sends; see the README. */
    private class PrintSettings {
        var deviceMap: Map<String, deviceInfo_t>? = null
        var paperSizes: Map<String, List<PaperSize>>? = null
        var printerParams: Map<String, JsonObject>? = null
    }

    companion object {
        private const val SETTINGS_KEY = "printSettings"
        private const val DEFAULTS_KEY = "printDefaults"

        /**
         * This is public and writable, so the tests set it to null to imitate a new process.
         */
        var instance: PrintMgmt? = null

        /**
         * Only the first caller's context is kept, and creating the instance does not load the
         * persisted data.
         */
        fun getInstance(context: Context): PrintMgmt {
            if (instance === null) {
                instance = PrintMgmt(context)
            }
            return instance!!
        }
    }

    @Synchronized
    fun loadFromPersistData() {
        val settings = storage[SETTINGS_KEY]
        // Storage answers an empty string when nothing is stored, so parsing is skipped.
        if (settings.isNotEmpty()) {
            applySettings(settings)
        }
        val defaults = storage[DEFAULTS_KEY]
        if (defaults.isNotEmpty()) {
            defaultParams = JsonParser.parseString(defaults).asJsonObject
        }
    }

    @Synchronized
    fun storePrintSettings(json: String?) {
        // Parsing happens before storing, so a null or unparseable report throws and nothing is
        // persisted.
        applySettings(json!!)
        storage.set(SETTINGS_KEY, json)
    }

    private fun applySettings(json: String) {
        val settings = Gson().fromJson(json, PrintSettings::class.java)
        deviceMap = ConcurrentHashMap(settings.deviceMap ?: emptyMap())
        paperSizes = settings.paperSizes ?: emptyMap()
        printerParams = settings.printerParams ?: emptyMap()
    }

    @Synchronized
    fun setDefaultParams(deviceId: String, driverName: String, params: JsonObject) {
        // Setting the same device and driver again replaces the earlier entry, and then the whole
        // object is saved.
        defaultParams.add("$deviceId/$driverName", params)
        storage.set(DEFAULTS_KEY, defaultParams.toString())
    }

    @Synchronized
    fun getDefaultParams(deviceId: String, driverName: String): JsonObject? {
        return defaultParams.getAsJsonObject("$deviceId/$driverName")
    }

    fun getPrinterList(deviceId: String): JsonArray? {
        return deviceMap[deviceId]?.printerList
    }

    fun getPaperSizeList(driverName: String): List<PaperSize>? {
        return paperSizes[driverName]
    }

    /**
     * Id 0 is the custom size that printerBuilder offers from a stored default: its width and
     * length come from that default (2100 × 2970 when absent).
     */
    @Synchronized
    fun getPaperSize(driverName: String, id: Int): PaperSize? {
        // The device part of the key is ignored, and the first matching key wins. For example,
        // {"dmPaperSize":"0","dmPaperWidth":1000,"dmPaperLength":1505} gives a custom size of 100
        // mm × 150.5 mm.
        if (id == 0) {
            for (key in defaultParams.keySet()) {
                val params = defaultParams.getAsJsonObject(key)
                if (key.endsWith("/$driverName") && params["dmPaperSize"]?.asString == "0") {
                    val width = params["dmPaperWidth"]?.asInt ?: 2100
                    val height = params["dmPaperLength"]?.asInt ?: 2970
                    return PaperSize(0, "自定义", width, height)
                }
            }
            // With no such default, it falls back to 210 mm × 297 mm.
            return PaperSize(0, "自定义", 2100, 2970)
        }
        return paperSizes[driverName]?.find { it.id == id }
    }

    fun getPrinterParams(driverName: String): JsonObject? {
        return printerParams[driverName]
    }

    private fun findPrinter(deviceId: String?, localId: String): Pair<String, JsonObject>? {
        for ((id, device) in deviceMap) {
            // A null deviceId searches every box, and the first match in map order wins.
            if (deviceId != null && deviceId != id) {
                continue
            }
            val printer = device.printerList?.map { it.asJsonObject }?.find { it["id"].asString == localId }
            if (printer != null) {
                return Pair(id, printer)
            }
        }
        return null
    }

    fun getDeviceIdByPrinterId(localId: String): String? {
        return findPrinter(null, localId)?.first
    }

    fun getUsbPortByPrinterId(localId: String): Int? {
        val port = findPrinter(null, localId)?.second?.get("port")
        // A missing "port" and a JSON null both mean the printer has no USB port.
        return if (port == null || port.isJsonNull) null else port.asInt
    }

    fun getPrinter(deviceId: String?, localId: String): JsonObject {
        // The !! throws when no printer matches, so callers must pass a known id.
        return findPrinter(deviceId, localId)!!.second
    }

    fun getPrinterDriverName(deviceId: String?, localId: String): String {
        return getPrinter(deviceId, localId)["driver_name"].asString
    }

    fun getDeviceKey(deviceId: String): String? {
        return deviceMap[deviceId]?.deviceKey
    }

    fun setPrintParams(printerId: PrinterId, params: Map<String, String>) {
        printParams[printerId] = params
    }

    /** Uploads the job's document with the params last set for this printer. */
    fun submitPrintJob(printerId: PrinterId, files: List<File>): String {
        // Only the first file is uploaded. The !! throws when setPrintParams was not called for
        // this printer.
        return cloudAPI.submitPrintJob(printParams[printerId]!!, files.first())
    }

    fun getJobStatus(deviceId: String, taskId: String, isUsb: Boolean): PrintJobStatus? {
        // isUsb only changes the in-progress text that LKCloudAPI reports.
        return cloudAPI.getJobStatus(deviceId, taskId, isUsb)
    }

    fun getJobPrnList(deviceId: String, taskId: String): List<String> {
        return cloudAPI.getJobPrnList(deviceId, taskId)
    }

    fun cancelPrintJob(deviceId: String?, taskId: String) {
        // The !! throws when deviceId is null.
        cloudAPI.cancelPrintJob(deviceId!!, taskId)
    }
}
