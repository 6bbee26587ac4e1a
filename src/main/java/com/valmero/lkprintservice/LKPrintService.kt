/*
 * Implements an Android print service that publishes printers known to printMgmt as system
 * printers and forwards queued jobs to them. A discovery session walks printMgmt's device map,
 * filters each device's printer list and starts one printerBuilder thread per printer. Each thread
 * gathers paper sizes, saved defaults and driver parameters, then hands a PrinterInfo.Builder back
 * through BuilderCallback, which adds the printer on the handler's thread. onPrintJobQueued copies
 * the job's PDF into a temp file and maps the chosen attributes to driver parameter strings. A
 * worker thread then submits the file, polls status once a second and, for USB devices, sends the
 * resulting files to usbPrinterMgmt, while jobCanceled and taskList carry cancellation between the
 * worker and onRequestCancelPrintJob.
 */
package com.valmero.lkprintservice

import android.os.Handler
import android.print.PrintAttributes
import android.print.PrintJobId
import android.print.PrinterCapabilitiesInfo
import android.print.PrinterId
import android.print.PrinterInfo
import android.printservice.PrintJob
import android.printservice.PrintService
import android.printservice.PrinterDiscoverySession
import android.util.Log

import cn.hutool.core.collection.CollectionUtil
import cn.hutool.core.util.ObjectUtil

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.valmero.lkprintservice.response.DeviceInfo
import com.valmero.lkprintservice.response.OnlineStatusEnum

import io.sentry.android.core.SentryLogcatAdapter
import io.sentry.instrumentation.file.SentryFileInputStream
import io.sentry.instrumentation.file.SentryFileOutputStream

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.math.RoundingMode
import java.text.DecimalFormat
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

class LKPrintService : PrintService() {
    var printMgmt: PrintMgmt = PrintMgmt.getInstance(this)
    var usbPrinterMgmt: UsbPrinterMgmt = UsbPrinterMgmt.getInstance(this)

    /**
     * Created on the thread that constructs the service, so posted blocks run on that thread;
     * worker and builder threads route their PrintJob and session calls through it.
     */
    var handler: Handler = Handler()
    /**
     * Maps a system job id to the task id returned by submitPrintJob. It is filled only after
     * submission, so a missing entry tells onRequestCancelPrintJob that there is nothing remote to
     * cancel yet.
     */
    var taskList: MutableMap<PrintJobId, String> = ConcurrentHashMap()
    /**
     * Per-job cancel flag: false when the job is queued, true once onRequestCancelPrintJob runs,
     * removed in the worker's finally block. The worker checks it before submitting and on each
     * polling pass.
     */
    var jobCanceled: MutableMap<PrintJobId, Boolean> = ConcurrentHashMap()

    /**
     * Threads started by printerBuilder during discovery, kept so onStopPrinterDiscovery can
     * interrupt the ones still running.
     */
    var builderThreadList: MutableList<Thread> = ArrayList()
    var lkApi: LKCloudAPI = LKCloudAPI()

    /**
     * Receives the outcome of one printerBuilder thread: a builder with capabilities set and a
     * null message on success, or a null builder and a message when paper sizes or printer
     * parameters are missing. It is called on the builder thread.
     */
    interface BuilderCallback {
        fun onComplete(builder: PrinterInfo.Builder?, errMsg: String?)
    }

    override fun onConnected() {
        super.onConnected()
        Log.d(TAG, "onConnected: ")

    }

    override fun onDisconnected() {
        super.onDisconnected()
        Log.d(TAG, "onDisconnected: ")
    }

    /**
     * Turns driver paper sizes into system media sizes, reusing each PaperSize id as the media id
     * so a chosen media id can later be passed back to printMgmt.getPaperSize. Widths and heights
     * go from tenths of a millimetre to mils.
     */
    private fun makeMediaSize(list: List<PaperSize>): MutableList<PrintAttributes.MediaSize> {
        val mediaList: MutableList<PrintAttributes.MediaSize> =
            ArrayList()
        if (CollectionUtil.isEmpty(list)) return mediaList
        for (item in list) {
            mediaList.add(
                PrintAttributes.MediaSize(
                    item.id.toString(),
                    item.name,
                    mm01ToMils(item.width01mm),
                    mm01ToMils(item.height01mm)
                )
            )
        }
        return mediaList
    }

    /**
     * Converts thousandths of an inch to tenths of a millimetre, rounding to nearest by adding 0.5
     * before truncating: 8268 mils gives 0.5 + 2100.07, stored as 2100.
     */
    private fun milsToMm01(mils: Int): Int {
        return (0.5 + 0.254 * mils).toInt()
    }

    /**
     * Inverse of milsToMm01 with the same rounding: 2100 tenths of a millimetre is 8267.7 mils,
     * plus 0.5 and truncated to 8268, and converting that back returns 2100.
     */
    private fun mm01ToMils(mm01: Int): Int {
        return (0.5 + mm01 / 0.254).toInt()
    }

    /**
     * Keeps at most two decimals, rounding down and dropping trailing zeros: 210.0 becomes "210"
     * and 12.349 becomes "12.34".
     */
    fun formatFloat(number: Float): String {
        val df = DecimalFormat("0.##")
        df.roundingMode = RoundingMode.FLOOR
        return df.format(number)
    }

    /**
     * Starts and returns a thread that builds the system PrinterInfo for one printer of a device
     * in printMgmt.deviceMap. Several early exits end the thread without calling callback: an
     * unknown device, missing or offline remote device info, or an interrupt. The caller therefore
     * hears only about success or missing paper sizes or printer parameters.
     */
    fun printerBuilder(
        deviceId: String,
        printerId: PrinterId?,
        printerInfo: JsonObject,
        callback: BuilderCallback
    ): Thread {
        val bdThread = Thread {
            // The device is looked up when the thread starts; if it has left the map since
            // discovery began, nothing is built.
            var deviceInfo = printMgmt.deviceMap[deviceId]
            if (ObjectUtil.isNull(deviceInfo)) {
                return@Thread
            }

            val driverName = printerInfo["driver_name"].asString
            val localId = printerId!!.localId
            val printerName = printerInfo["printer_name"].asString
            val logFixedStr =
                "(云盒id:" + deviceId + " 打印机id:" + localId + " 打印机名称:" + printerName + " 驱动:" + driverName + ")"
            Log.d(TAG, "打印机加入系统构建开始 $logFixedStr")
            // USB devices skip the online check. Other devices must report ONLINE through lkApi; a
            // null response falls back to a fresh DeviceInfo, whose info is then checked.
            if (!deviceInfo!!.isUsbPrint) {
                val cloudDeviceInfo = lkApi.newGetDeviceInfo(deviceId, deviceInfo.deviceKey) ?: DeviceInfo()

                var isOnline = false
                if (ObjectUtil.isNull(cloudDeviceInfo.info)) {
                    Log.d(TAG, "打印机加入系统失败,获取云盒设备信息为空 $logFixedStr")
                    return@Thread
                }
                if ((OnlineStatusEnum.ONLINE.code == (cloudDeviceInfo.info.isOnline))) {
                    isOnline = true
                }
                if (!isOnline) {
                    Log.d(TAG, "打印机加入系统失败,云盒设备不在线 $logFixedStr")
                    return@Thread
                }
            }
            // isPrinter may arrive as a boolean or a number, and the result is the status argument
            // of PrinterInfo.Builder, where 1 is STATUS_IDLE and 2 is STATUS_BUSY. True or a
            // positive number gives 1; false, zero, a negative number or any other JSON type gives
            // 2.
            val isItPrinterPrimitive = printerInfo["isPrinter"].asJsonPrimitive
            var isItPrinter = 2
            if (isItPrinterPrimitive.isBoolean) {
                // 参数是boolean类型
                if (isItPrinterPrimitive.asBoolean) {
                    isItPrinter = 1
                } else {
                    isItPrinter = 2
                }
            } else if (isItPrinterPrimitive.isNumber) {
                // 参数是int数字类型
                if (isItPrinterPrimitive.asInt > 0) {
                    isItPrinter = 1
                } else {
                    isItPrinter = 2
                }
            }

            // An interrupt from onStopPrinterDiscovery is noticed here and at two later checks. A
            // thread already past the last check still reports its result.
            if (Thread.currentThread().isInterrupted) {
                Log.d(TAG, "打印机加入系统失败,异常或人为中断 $logFixedStr")
                return@Thread
            }
            val builder = PrinterInfo.Builder(printerId, printerName, isItPrinter)
            val capabilitiesBuilder = PrinterCapabilitiesInfo.Builder(printerId)
            // The fixed id "android-app" is described as USB; every other printer shows its device
            // id.
            builder.setDescription(if (deviceId == "android-app") "USB" else deviceId)
            val mediaSizeList: List<PaperSize>? = printMgmt.getPaperSizeList(driverName)

            if (Thread.currentThread().isInterrupted) {
                Log.d(TAG, "打印机加入系统失败,异常或人为中断 $logFixedStr")
                return@Thread
            }
            if (mediaSizeList == null) {
                Log.d(TAG, "打印机加入系统失败,获取纸张参数为空 $logFixedStr")
                callback.onComplete(null, "Empty MediaSize")
                return@Thread
            }
            val mediaSizes = makeMediaSize(mediaSizeList)
            if (mediaSizes.isEmpty()) {
                Log.d(TAG, "打印机加入系统失败,获取纸张参数为空 $logFixedStr")
                SentryLogcatAdapter.e(TAG, "NO MediaSize found!!: $driverName")
                callback.onComplete(null, "Empty MediaSize")
                return@Thread
            }
            //默认设备参数
            val defParams = printMgmt.getDefaultParams(deviceId, driverName)
            // Defaults are the parameters onPrintJobQueued stored with setDefaultParams for this
            // device and driver. dmPaperSize "0" is a custom size, appended as media id "0" from
            // its width and length in tenths of a millimetre, or 2100 by 2970 when null. For
            // example, 2100 by 2970 is labelled with "210" and "297" and measures 8268 by 11693
            // mils. Any other id is kept only if mediaSizes contains it.
            var defaultMediaSize: String? = null
            if (defParams != null) {
                Log.i(TAG, "printerBuilder: defaultSetting $defParams")
                val mediaId = defParams["dmPaperSize"].asString
                if (mediaId == "0") {
                    val pw =
                        if ((!defParams["dmPaperWidth"].isJsonNull)) defParams["dmPaperWidth"].asInt else 2100
                    val ph =
                        if ((!defParams["dmPaperLength"].isJsonNull)) defParams["dmPaperLength"].asInt else 2970
                    val sizeName = String.format(
                        Locale.getDefault(),
                        "%s (%smm × %smm)",
                        "自定义",
                        formatFloat(pw.toFloat() / 10.0f),
                        formatFloat(ph.toFloat() / 10.0f)
                    )
                    defaultMediaSize = "0"
                    mediaSizes.add(
                        PrintAttributes.MediaSize(
                            defaultMediaSize,
                            sizeName,
                            mm01ToMils(pw),
                            mm01ToMils(ph)
                        )
                    )
                } else {
                    defaultMediaSize = mediaSizes.find({ it.id == mediaId })?.id
                }
            }
            // One media size is marked default: the first whose id equals defaultMediaSize, or the
            // first in the list when no default was found. With ids ["9", "0"] and default "0",
            // only the appended custom size is flagged.
            var isSetDefault = false
            for (m in mediaSizes) {
                val isDefault =
                    ((!isSetDefault) && (defaultMediaSize == null || defaultMediaSize == m.id))
                if (isDefault) {
                    isSetDefault = true
                }
                capabilitiesBuilder.addMediaSize(m, isDefault)
            }
            val printerParams = printMgmt.getPrinterParams(driverName)
            if (Thread.currentThread().isInterrupted) {
                Log.d(TAG, "打印机加入系统失败,异常或人为中断 $logFixedStr")
                return@Thread
            }
            if (printerParams == null) {
                Log.d(TAG, "打印机加入系统失败,获取打印机参数为空 $logFixedStr")
                SentryLogcatAdapter.w(
                    TAG,
                    "onStartPrinterDiscovery: printerParams invalid $driverName"
                )
                callback.onComplete(null, "Empty printerParams")
                return@Thread
            }
            // The driver's horizontal DPI is used for both axes as the single, default resolution.
            var dpiX = printerParams.getAsJsonObject("DeviceContext")["LogPixelsX"].asInt
            if (ObjectUtil.isEmpty(dpiX)) {
                dpiX = 300
            }
            capabilitiesBuilder.addResolution(
                PrintAttributes.Resolution("default", "Native DPI", dpiX, dpiX), true
            )
            // Two or more entries under Capabilities.Color offer colour and monochrome; fewer
            // offer monochrome only. Monochrome is the default either way.
            if (printerParams.getAsJsonObject("Capabilities").getAsJsonObject("Color")
                    .keySet().size >= 2
            ) {
                capabilitiesBuilder.setColorModes(
                    PrintAttributes.COLOR_MODE_COLOR or PrintAttributes.COLOR_MODE_MONOCHROME,
                    PrintAttributes.COLOR_MODE_MONOCHROME
                )
            } else {
                capabilitiesBuilder.setColorModes(
                    PrintAttributes.COLOR_MODE_MONOCHROME,
                    PrintAttributes.COLOR_MODE_MONOCHROME
                )
            }

            // Three or more Duplex entries enable long-edge, short-edge and simplex; otherwise
            // only simplex is offered, and simplex is the default in both cases.
            if (printerParams.getAsJsonObject("Capabilities").getAsJsonObject("Duplex")
                    .keySet().size >= 3
            ) {
                capabilitiesBuilder.setDuplexModes(
                    PrintAttributes.DUPLEX_MODE_LONG_EDGE or PrintAttributes.DUPLEX_MODE_SHORT_EDGE or PrintAttributes.DUPLEX_MODE_NONE,
                    PrintAttributes.DUPLEX_MODE_NONE
                )
            } else {
                capabilitiesBuilder.setDuplexModes(
                    PrintAttributes.DUPLEX_MODE_NONE,
                    PrintAttributes.DUPLEX_MODE_NONE
                )
            }
            builder.setCapabilities(capabilitiesBuilder.build())
            // The builder is returned unbuilt; the discovery callback calls build() and
            // addPrinters on the handler's thread.
            callback.onComplete(builder, null)
        }
        bdThread.start()
        return bdThread
    }

    companion object {
        private const val TAG = "LKPrintService"
    }

    /**
     * Reloads printMgmt's persisted data before each session, so discovery reads the device map
     * and printer lists that loadFromPersistData restores.
     */
    override fun onCreatePrinterDiscoverySession(): PrinterDiscoverySession? {
        Log.i(TAG, "onCreatePrinterDiscoverySession")
        printMgmt.loadFromPersistData()
        return object : PrinterDiscoverySession() {
            override fun onStartPrinterDiscovery(list: List<PrinterId>) {
                val session = this
                val gson = Gson()
                SentryLogcatAdapter.w(TAG, "onStartPrinterDiscovery priorityList: " + gson.toJson(list))
                SentryLogcatAdapter.w(TAG, "onStartPrinterDiscovery originList: " + gson.toJson(super.getPrinters()))
                Log.i(TAG, "开始执行发现打印机")
                //清理系统已有的
                for (id in list) {
                    // Printers the system listed first are removed up front; they return only if
                    // their builder thread succeeds.
                    removePrinters(listOf(id))
                }
                val deviceMap = printMgmt.deviceMap
                if ((deviceMap == null) || deviceMap.isEmpty()) {
                    Log.d(
                        TAG,
                        "账号下无打印机"
                    )

                    Log.i(TAG, "printMgmt deviceMap.isEmpty")
                    return
                }
                // Devices are handled in turn; a device without a printer list is logged and
                // skipped, and the remaining devices are still processed.
                for (key in deviceMap.keys) {
                    val deviceInfo: deviceInfo_t? = deviceMap.get(key)
                    if (ObjectUtil.isNull(deviceInfo)) {
                        continue
                    }
                    Log.d(TAG, "发现云盒 (云盒id:$key)")
                    val printerList: JsonArray? = printMgmt.getPrinterList(key)
                    SentryLogcatAdapter.w(TAG, "printerList: " + gson.toJson(printerList))
                    if (printerList == null) {
                        Log.d(
                            TAG,
                            "云盒下无打印机 (云盒id:$key)"
                        )
                        SentryLogcatAdapter.e(TAG, "onStartPrinterDiscovery: NULL printerList $key")
                        continue
                    }
                    for (printerRef in printerList) {
                        val printer: JsonObject = printerRef.getAsJsonObject()
                        var isPrinter = false
                        val driverType = printer.get("driver_type").asInt
                        val pType = printer.get("type").asInt

                        val printerName = printer.get("id").asInt.toString()
                        val driverName = printer.get("driver_name").asString
                        val logFixedStr =
                            "(云盒id:" + key + " 打印机id:" + printerName + " 打印机名称:" + printer.get("printer_name").asString + " 驱动:" + driverName + ")"
                        Log.d(TAG, "查询到打印机,准备加入系统 $logFixedStr")
                        // Only printers with driver_type 1 and a type other than 2 are built; type
                        // 2 is logged separately as an unrecognised USB printer.
                        if (driverType != 1 || pType == 2) {
                            if (pType == 2) {
                                Log.d(TAG, "打印机加入系统失败,为usb打印机,无法识别 $logFixedStr")
                            } else {
                                Log.d(TAG, "打印机加入系统失败,无法识别 $logFixedStr")
                            }
                            continue
                        }
                        // isPrinter is read as a boolean for USB devices and as the number 1 for
                        // other devices, and a printer that fails the test is skipped.
                        // printerBuilder reads the same field again and accepts either form.
                        if (deviceInfo!!.isUsbPrint) {
                            isPrinter = printer["isPrinter"].asBoolean
                            if (!isPrinter) {
                                Log.d(TAG, "打印机加入系统失败,不是打印机 $logFixedStr")
                                continue
                            }
                        } else {
                            isPrinter = printer["isPrinter"].asInt == 1
                            if (!isPrinter) {
                                Log.d(TAG, "打印机加入系统失败,不是打印机 $logFixedStr")
                            }

                            if (!isPrinter) continue
                        }

                        //构建打印机
                        val printerId = generatePrinterId(printerName)
                        // The printer's id field becomes the local id of the PrinterId.
                        // onPrintJobQueued later uses it to find the device, port, driver and
                        // stored printer entry.
                        val bdThread = printerBuilder(
                            key,
                            printerId,
                            printer,
                            object : BuilderCallback {
                                override fun onComplete(builder: PrinterInfo.Builder?, errMsg: String?) {
                                    // Success and error are tested separately. The success path
                                    // builds and adds the printer on the handler's thread because
                                    // this callback runs on the builder thread.
                                    if (builder != null) {
                                        handler.post({
                                            val printerInfoItem = builder.build()
                                            val printers: MutableList<PrinterInfo> =
                                                ArrayList()
                                            printers.add(printerInfoItem)
                                            session.addPrinters(printers)
                                            Log.d(
                                                TAG,
                                                "打印机加入系统成功 $logFixedStr"
                                            )
                                        })
                                    }
                                    if (errMsg != null) {
                                        Log.d(
                                            TAG,
                                            "打印机加入系统失败ERR:$errMsg $logFixedStr"
                                        )
                                        SentryLogcatAdapter.e(TAG, "onStartPrinterDiscovery builder ERR:$errMsg")
                                    }
                                }
                            })
                        // Every builder thread is tracked so that stopping discovery can interrupt
                        // it.
                        builderThreadList.add(bdThread)
                    }
                }
            }

            override fun onStopPrinterDiscovery() {
                // Live builder threads are interrupted so they exit at their next check, the list
                // is cleared, and then every printer this session holds is removed.
                for (thread in builderThreadList) {
                    if (thread.isAlive) {
                        thread.interrupt()
                    }
                }
                Log.i(TAG, "onStopPrinterDiscovery() called")
                builderThreadList.clear()
                for (printer in super.getPrinters()) {
                    Log.d(TAG, "onStopPrinterDiscovery: Removing $printer")
                    removePrinters(listOf(printer.id))
                }
            }

            // Validation and state tracking only log; no printer info is updated after it is
            // built.
            override fun onValidatePrinters(list: List<PrinterId>) {
                Log.i(TAG, "onValidatePrinters(printerIds: $list) called")
            }

            override fun onStartPrinterStateTracking(printerId: PrinterId) {
                Log.i(TAG, "onStartPrinterStateTracking(printerId: $printerId) called")
            }

            override fun onStopPrinterStateTracking(printerId: PrinterId) {
                Log.i(TAG, "onStopPrinterStateTracking(printerId: $printerId) called")
            }

            override fun onDestroy() {
                Log.i(TAG, "discover#onDestroy() called")
            }
        }
    }

    /**
     * Gathers everything that needs the PrintJob's info up front, copies the document to a temp
     * file and marks the job started. Submission and polling are left to a worker thread.
     */
    override fun onPrintJobQueued(printJob: PrintJob) {
        // An empty session id is restored from printMgmt.storage before any cloud call is made.
        val sessionId = LKCloudAPI.getSessionId()!!
        if (sessionId.isEmpty()) {
            LKCloudAPI.setSessionId(printMgmt.storage["sessionId"])
        }

        Log.i(TAG, "onPrintJobQueued: " + printJob.id)

        // Set before any work so the worker can read the flag without a null entry; the finally
        // block removes it.
        jobCanceled[printJob.id] = false

        val pdfDocument =
            printJob.document!!
        val pdfFd = pdfDocument.data!!.fileDescriptor
        val printInfo = printJob.info!!

        //打印参数 start
        val printerId = printInfo.printerId!!
        val mediaSize: PrintAttributes.MediaSize? =
            printInfo.attributes.mediaSize
        val jobId = printJob.id
        // The printer's local id is the key for looking up its device, USB port, driver name and
        // stored printer entry.
        val deviceId = printMgmt.getDeviceIdByPrinterId(printerId.localId)
        SentryLogcatAdapter.e(TAG, "getDeviceIdByPrinterId: $deviceId")
        val port = printMgmt.getUsbPortByPrinterId(printerId.localId)

        val printerDriverName = printMgmt.getPrinterDriverName(deviceId, printerId.localId)
        // paperSize is the system media id, which makeMediaSize took from the driver's PaperSize
        // id, so toInt() below recovers that id. The custom size uses "0".
        var paperSize = mediaSize!!.id
        val printer = printMgmt.getPrinter(deviceId, printerId.localId)
        val deviceInfo: deviceInfo_t? = printMgmt.deviceMap[deviceId]

        // 纸张方向
        val h = mediaSize.heightMils
        val w = mediaSize.widthMils
        val driverPaperSize = printMgmt.getPaperSize(printerDriverName, paperSize.toInt())!!
        // Compares the system media's shape with the driver paper's. Both landscape or both
        // portrait gives "1"; anything else, including a square page, gives "2". For example, 8268
        // by 11693 mils against 2100 by 2970 gives "1", while choosing landscape swaps the media's
        // width and height under the same id and gives "2".
        var dmOrientation = "1"
        if (((w > h) && (driverPaperSize.width01mm > driverPaperSize.height01mm)) ||
            ((w < h) && (driverPaperSize.width01mm < driverPaperSize.height01mm))
        ) {
            // 纸张方向正确
            dmOrientation = "1"
        } else {
            // 纸张方向错误
            dmOrientation = "2"
        }

        //彩打
        val dmColor = if ((printJob.info.attributes.colorMode == PrintAttributes.COLOR_MODE_COLOR)
        ) "2" else "1"

        //打印份数
        val dmCopies = printJob.info.copies

        //双面
        val duplexMode = printJob.info.attributes.duplexMode
        // Long edge maps to "2", short edge to "3", and anything else, including simplex, to "1".
        var dmDuplex = "2"
        if (duplexMode != PrintAttributes.DUPLEX_MODE_LONG_EDGE) {
            dmDuplex = "1"
        }
        if (duplexMode == PrintAttributes.DUPLEX_MODE_SHORT_EDGE) {
            dmDuplex = "3"
        }

        //页范围
        val pages = printJob.info!!
            .getPages()!!
        // Only the first page range is logged.
        Log.i(
            TAG,
            "pageRange: " + (if ((pages.size > 0)) pages.get(0).getStart()
                .toString() + "," + pages.get(0).getEnd().toString() else "")
        )

        // The document is copied to a temp file before the worker starts, so the worker never
        // reads the job's file descriptor. If the file cannot be created or filled, the job fails
        // and the method returns before printJob.start().
        val tempFile: File = try {
            File.createTempFile("tmp", ".pdf")
        } catch (e: IOException) {
            SentryLogcatAdapter.e(TAG, "createTempFile fail", e)
            printJob.fail(e.message)
            return
        }
        Log.i(TAG, "this.tempFile: " + tempFile.absolutePath)
        Log.i(
            TAG,
            "Writing document to temporary file: " + printJob.document!!
                .info
        )
        try {
            val input: FileInputStream = SentryFileInputStream.Factory.create(
                FileInputStream(pdfFd),
                pdfFd
            )
            val output: FileOutputStream = SentryFileOutputStream.Factory.create(
                FileOutputStream(tempFile),
                tempFile
            )
            // Copies in 4096-byte chunks until read returns -1; use closes both streams even when
            // a write throws.
            val bytes = ByteArray(4096)
            var bytesRead: Int
            input.use { output.use {
                while ((input.read(bytes).also { bytesRead = it }) != -1) {
                    output.write(bytes, 0, bytesRead)
                }
            } }
        } catch (e: Exception) {
            SentryLogcatAdapter.e(TAG, "Writing fail", e)
            printJob.fail(e.message)
            tempFile.delete()
            return
        }
        printJob.start()
        //拼合参数
        Thread {
            // params carries the driver settings as strings. The same map is stored with
            // setPrintParams for this printer and as defaults for the device and driver, where
            // printerBuilder reads dmPaperSize, dmPaperWidth and dmPaperLength on the next
            // discovery.
            val params: HashMap<String, String> =
                HashMap<String, String>()
            val fileList: MutableList<File> =
                ArrayList<File>()

            params["deviceId"] = deviceId!!
            val deviceKey = printMgmt.getDeviceKey(deviceId)!!
            params["deviceKey"] = deviceKey
            params["devicePort"] = port.toString()
            params["printerModel"] = printerDriverName
            params["dmPaperSize"] = paperSize
            // A custom size sends its dimensions in tenths of a millimetre; for example, 8268 by
            // 11693 mils becomes 2100 by 2970.
            if (paperSize == "0") {
                params["dmPaperWidth"] = milsToMm01(mediaSize.widthMils).toString()
                params["dmPaperLength"] = milsToMm01(mediaSize.heightMils).toString()
            }
            params["dmOrientation"] = dmOrientation
            params["dmCopies"] = dmCopies.toString()
            params["dmColor"] = dmColor
            params["jpAutoScale"] = "4"
            params["jpAutoAlign"] = "z1"
            params["dmDuplex"] = dmDuplex
            // USB devices set protocol output_file and turn status reporting off; after the task
            // finishes, the worker fetches its files with getJobPrnList.
            if (deviceInfo!!.isUsbPrint) {
                params["reportPrinterStatus"] = "0"
                params["reportDeviceStatus"] = "0"
                params["protocol"] = "output_file"
            }
            fileList.add(tempFile)
            printMgmt.setPrintParams(printerId, params)
            printMgmt.setDefaultParams(
                deviceId,
                printerDriverName,
                Gson().toJsonTree(params).getAsJsonObject()
            )
            try {
                // A job canceled before submission is not submitted.
                if (jobCanceled[jobId]!!) return@Thread
                val taskId = printMgmt.submitPrintJob(
                    printerId,
                    fileList
                )
                // The task id is recorded so onRequestCancelPrintJob can cancel it remotely; a
                // cancel that came before it was recorded is sent to the cloud here.
                taskList[jobId] = taskId
                if (jobCanceled[jobId]!!) {
                    printMgmt.cancelPrintJob(deviceId, taskId)
                    return@Thread
                }
                /** submit  */
                SentryLogcatAdapter.w(TAG, "taskId: $taskId")

                //打印进度
                while (true) {
                    // Status is polled once per second until finished or canceled. For USB jobs,
                    // finishing here only means the print files are ready, so the job is not
                    // completed at this stage.
                    if (jobCanceled[jobId]!!) return@Thread
                    // The posted block captures this pass's status. For non-USB devices a finished
                    // status completes or fails the job; an unfinished one updates the status text
                    // and progress.
                    val status =
                        printMgmt.getJobStatus(deviceId, taskId, deviceInfo.isUsbPrint)!!
                    handler.post({
                        if (status.finished) {
                            if (!deviceInfo.isUsbPrint) {
                                if (status.success) {
                                    printJob.complete()
                                } else {
                                    printJob.fail(status.status)
                                }
                            }
                        } else {
                            printJob.setStatus(status.status)
                            printJob.setProgress(status.percent)
                        }
                    })
                    if (status.finished) {
                        break
                    }
                    Thread.sleep(1000)
                }
                // For USB devices, the files from the finished task are sent to the printer named
                // by usbDeviceName. That task is polled each second until it has a done timestamp
                // or the job is canceled.
                if (deviceInfo.isUsbPrint) {
                    val prnList = printMgmt.getJobPrnList(deviceId, taskId)
                    // 提交usb打印任务
                    val usbDeviceName = printer["usbDeviceName"].asString
                    val usbTaskId = usbPrinterMgmt.submitPrintTask(usbDeviceName, prnList)
                    Log.d(TAG, "onPrintJobQueued: taskId: $usbTaskId")
                    while (true) {
                        if (jobCanceled[jobId]!!) break
                        val status = usbPrinterMgmt.getPrintTaskResult(usbTaskId)!!
                        // FAILURE fails the job with the task_result message, REVOKED fails it as
                        // canceled, SUCCESS completes it, and any other state shows a sending
                        // status at 90%.
                        val taskState = status["task_state"].toString()
                        Log.d(TAG, "onPrintJobQueued: taskState: $taskState")
                        handler.post({
                            if (taskState.contentEquals("FAILURE")) {
                                printJob.fail("打印失败：" + (status["task_result"] as Map<*, *>)["msg"])
                            } else if (taskState.contentEquals("REVOKED")) {
                                printJob.fail("打印已取消")
                            }  else if (taskState.contentEquals("SUCCESS")) {
                                printJob.complete()
                            } else {
                                printJob.setStatus("发送中，请勿触碰USB线")
                                printJob.setProgress(0.9f)
                            }
                        })
                        val taskDoneTimestamp: Long? = status["task_done_timestamp"] as Long?
                        if (taskDoneTimestamp != null && taskDoneTimestamp > 0) {
                            Log.d(TAG, "onPrintJobQueued: END $taskDoneTimestamp")
                            break
                        }
                        Thread.sleep(1000)
                    }
                    Log.d(TAG, "onPrintJobQueued: LOOP END")
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // Any exception, including an interrupted sleep, fails the job on the handler's
                // thread. The finally block then drops the cancel flag and deletes the temp file
                // on every exit path.
                handler.post({ printJob.fail(e.message) })
            } finally {
                jobCanceled.remove(jobId)
                tempFile.delete()
            }
        }.start()
    }

    /**
     * Cancels the system job at once, then sets the flag the worker polls. A remote cancel is sent
     * here only when a task id already exists.
     */
    override fun onRequestCancelPrintJob(printJob: PrintJob) {
        Log.i(TAG, "printJob canceled: " + printJob.id)
        printJob.cancel()
        // Without a task id nothing was submitted yet: the worker reads the cancel flag and
        // cancels the task itself once it has one.
        jobCanceled[printJob.id] = true
        val taskId = taskList[printJob.id] ?: return
        // The remote cancel runs off the main thread, and any failure is only printed; the job's
        // info can only be read on the main thread.
        val printerId = printJob.info.printerId!!
        Thread {
            try {
                var deviceId = printMgmt.getDeviceIdByPrinterId(printerId.localId)
                printMgmt.cancelPrintJob(deviceId, taskId)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }.start()
    }
}
