/*
 * Keeps one shared manager per process that turns attached USB devices into UsbPrinter objects,
 * gets USB permission for them, loads firmware from app assets onto matching models and streams
 * print files fetched over HTTP(S) to them. GetPrinterList rebuilds the cached printerList on each
 * call, reusing instances whose device names it already holds, and getByDeviceName fills that
 * cache on first use. submitPrintTask stores a starting state map under a new task id and hands
 * the work to a pool thread running sendPrnToPrinter, which replaces that map as bytes are sent
 * and when the task ends. getPrintTaskResult reads the latest map for an id.
 */
package com.valmero.lkprintservice

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import android.util.Log
import androidx.annotation.RequiresApi

import io.sentry.android.core.SentryLogcatAdapter

import java.io.BufferedInputStream
import java.io.InputStream
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.locks.Condition
import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantLock

/**
 * Built only through getInstance, so every caller shares one instance with its cached list, thread
 * pool and task results.
 */
class UsbPrinterMgmt private constructor(context: Context) {

    var context: Context = context
    /**
     * Set by Register or by the first GetPrinterList call; the device-only RequestUSBPermission
     * and the permission callback dereference it with !!, so one of those must run first.
     */
    var manager: UsbManager? = null

    /**
     * Null until the first GetPrinterList call completes; afterwards it supplies reused instances
     * and the getByDeviceName lookups.
     */
    private var printerList: MutableList<UsbPrinter>? = null

    /**
     * At most ten tasks send at once; later submissions wait in the pool's queue.
     */
    private val executorService: ExecutorService = Executors.newFixedThreadPool(10)
    /**
     * A task's entry is replaced by a new map on every update, and this class never modifies a map
     * after storing it, so each map read is a whole snapshot.
     */
    private val taskResults = ConcurrentHashMap<String, MutableMap<String, Any>>()
    private val taskIdCounter = AtomicInteger(0)

    private val lock: Lock = ReentrantLock()
    private val condition: Condition = lock.newCondition()

    companion object {
        // Both RequestUSBPermission variants use this action for the PendingIntent and the
        // receiver filter, so a receiver from either variant also sees the other's reply.
        private const val ACTION_USB_PERMISSION = "lkprintservice.USB_PERMISSION"
        var TAG = "UsbPrinterMgmt"

        var instance: UsbPrinterMgmt? = null
        // Only the context given on the first call is kept; later calls return the same object
        // whatever context they pass.
        @RequiresApi(Build.VERSION_CODES.Q)
        fun getInstance(context: Context): UsbPrinterMgmt {
            if (instance === null) {
                instance = UsbPrinterMgmt(context);
            }
            return instance!!
        }

        private fun bytesToHex(bytes: ByteArray): String {
            val sb = StringBuilder()
            for (b in bytes) {
                sb.append(String.format("%02x", b))
            }
            return sb.toString()
        }

    }

    /**
     * UnRegister must later be given this same receiver object.
     */
    @RequiresApi(Build.VERSION_CODES.Q)
    fun Register(usbReceiver: BroadcastReceiver) {
        this.manager = (context.getSystemService(Context.USB_SERVICE) as UsbManager)
        val filter = IntentFilter()
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
        context.registerReceiver(usbReceiver, filter)
    }

    /**
     * Synchronized on the instance, as is getByDeviceName, which calls it while already holding
     * that monitor. Builds a fresh list from the devices attached now: a device whose name matches
     * an entry of the previous list is carried over as is, a new one must pass IsValid and
     * permission (which can block up to 60 s per device), and detached devices fall out. For
     * example, previous list [/dev/bus/usb/001/002] with 002 and 003 attached: 002 is reused and
     * 003 is probed.
     */
    @RequiresApi(Build.VERSION_CODES.Q)
    @Synchronized
    fun GetPrinterList(): MutableList<UsbPrinter> {
        // 创建一个用于保存有效打印机设备的列表
        val printerList: MutableList<UsbPrinter> = mutableListOf()

        // The print service may run before any activity called Register.
        if (manager == null) {
            manager = context.getSystemService(Context.USB_SERVICE) as UsbManager
        }
        // 获取所有连接到系统的USB设备
        val deviceList = manager!!.deviceList

        // 遍历找到的所有USB设备
        for (device in deviceList.values) {
            Log.d(TAG, "device.getDeviceName(): ${device.deviceName}")

            // On the first call there is no cache, so every attached device is probed.
            if (this.printerList != null) {
                val deviceName: String = device.deviceName
                // 已枚举过的设备直接沿用原有实例
                val existsPrinter = this.printerList!!.firstOrNull { printer ->
                    val existsDeviceName: String = printer.usbDevice.deviceName
                    Log.i(TAG,"GetPrinterList:" + String.format("%s VS %s", existsDeviceName, deviceName))
                    existsDeviceName == deviceName
                }
                if (existsPrinter != null) {
                    Log.i(TAG, "GetPrinterList: SKIP existed " + deviceName)
                    // A reused instance is not checked for validity or permission again.
                    printerList.add(existsPrinter)
                    continue;
                }
            }

            // 创建打印机实例并进行验证
            val item = UsbPrinter(device)
            // 如果打印机实例有效并且请求USB权限成功
            if (item.IsValid() && RequestUSBPermission(device)) {
                // The ID read and firmware load happen only after permission is granted;
                // SendPrinterFW returns false for models outside its table and that result is not
                // used. IsValid is then checked a second time and decides whether the device is
                // kept.
                item.ReadIeee1284ID(manager)
                // 按需下发打印机固件
                SendPrinterFW(device);

                if (item.IsValid()) {
                    printerList.add(item)
                }
            }
        }
        // Replacing the cache wholesale drops printers whose devices were detached since the last
        // call.
        this.printerList = printerList;

        // 返回有效打印机设备的列表
        return printerList
    }

    /**
     * Asynchronous variant: callback gets manager.hasPermission, not a value from the intent. It
     * registers and unregisters through the context passed in, not the field, and the receiver
     * removes itself after its first matching broadcast.
     */
    fun RequestUSBPermission(context: Context, device: UsbDevice, callback: (Boolean) -> Unit) {
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        // Request code 0 and the same intent in both variants give one shared PendingIntent, which
        // FLAG_UPDATE_CURRENT updates instead of creating another.
        val permissionIntent = PendingIntent.getBroadcast(context, 0, Intent(ACTION_USB_PERMISSION), flags)

        val usbReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (ACTION_USB_PERMISSION == intent.action) {
                    synchronized(this) {
                        val hasPermission = manager!!.hasPermission(device)
                        callback(hasPermission)
                    }
                    context.unregisterReceiver(this)
                }
            }
        }

        context.registerReceiver(usbReceiver, IntentFilter(ACTION_USB_PERMISSION), Context.RECEIVER_EXPORTED)

        // With a null manager no request is sent, so callback is never called and the receiver
        // stays registered.
        manager?.requestPermission(device, permissionIntent)
    }

    /**
     * With wait=true this blocks the calling thread until a permission broadcast arrives, 60 s at
     * most. The result is then read back from UsbManager rather than from the intent.
     */
    @RequiresApi(Build.VERSION_CODES.Q)
    fun RequestUSBPermission(device: UsbDevice, wait: Boolean = true): Boolean {
        // 如果设备已经有权限，无需重复请求
        if (manager!!.hasPermission(device)) {
            // Already granted: returns true without any request, receiver or wait.
            return true
        }

        // 设置用于请求权限的 PendingIntent
        val permissionIntent = PendingIntent.getBroadcast(context, 0, Intent(ACTION_USB_PERMISSION), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        // 如果不等待结果，发出请求后立即返回
        if (!wait) {
            // Here false only means a request was sent; the caller must check again later to learn
            // the answer.
            manager!!.requestPermission(device, permissionIntent)
            return false
        } else {
        // 用于等待权限结果的锁
            val waitLock = Object()
            // Captured by the receiver and only read or written while holding waitLock.
            var answered = false

        // USB权限广播接收器
        val receiver = object : BroadcastReceiver() {
            // Any broadcast with this action ends the wait, granted or denied, and whichever
            // device it concerns.
            override fun onReceive(context: Context, intent: Intent) {
                Log.d(TAG, "USB onReceive: " + intent + ".action")
                if (ACTION_USB_PERMISSION == intent.action) {
                    // 当收到权限广播时，通知等待的线程
                    synchronized(waitLock) {
                        answered = true
                        waitLock.notify()
                    }
                }
            }
        }

        // 注册接收权限响应的广播接收器
        context.registerReceiver(receiver, IntentFilter(ACTION_USB_PERMISSION), Context.RECEIVER_EXPORTED)

        // 请求USB权限
        manager!!.requestPermission(device, permissionIntent)

        // 等待权限响应
        synchronized(waitLock) {
            // A broadcast that came before this point is not waited for. The wait ends after 60 s
            // at most, as the broadcast cannot arrive while the main thread itself waits here.
            try {
                // wait can also return without a notify; the outcome is read from hasPermission in
                // every case, so a denied, timed-out or interrupted request returns false unless
                // permission was in fact granted.
                if (!answered) waitLock.wait(60000)
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
        }
        // 取消注册接收广播
        context.unregisterReceiver(receiver)

        // 返回设备是否已获得权限
        return manager!!.hasPermission(device)
        }
    }

    /**
     * Fills the cache on first use, then scans it for an exact device-name match; returns null
     * when no cached printer has that name, without refreshing the list.
     */
    @Synchronized
    fun getByDeviceName(deviceName: String): UsbPrinter? {
        if (printerList === null) {
            GetPrinterList()
        }
        for (item in printerList!!)
            if (item.usbDevice.deviceName == deviceName)
                return item;
        return null
    }

    /**
     * Returns the new task id at once; sending happens later on a pool thread, and progress is
     * read through getPrintTaskResult.
     */
    @Throws(Exception::class)
    fun submitPrintTask(usbDeviceName: String, prnList: List<String>): String {
        try {
            lock.tryLock(3, TimeUnit.SECONDS)
            // Results are capped by evicting one entry per submission once more than 5 are stored.
            // Entries in the SENDING state have no task_done_timestamp key and queued ones hold 0,
            // so only finished tasks are evicted, and none while no task has finished.
            if (this.taskResults.size > 5) {
                // 任务量控制：移除最早完成的任务结果
                var earliestTime: Long = 0
                // Example: six stored results, two finished at times 100 and 50, one SENDING and
                // three queued at 0; the loop picks the one at 50 and removes it, leaving five
                // before the new task makes six again.
                var earliestKey: String? = null
                for (taskId in taskResults.keys) {
                    val taskData = taskResults[taskId]!!
                    val doneTimestamp = taskData["task_done_timestamp"] ?: continue
                    if (doneTimestamp == 0L) continue
                    if (earliestTime == 0L || (doneTimestamp as Long) < earliestTime) {
                        earliestKey = taskId
                        earliestTime = doneTimestamp as Long
                    }
                }
                Log.i(TAG, "submitPrintTask: Remove old task result: " + earliestKey + " ts: " + earliestTime)
                // When no task has finished, earliestKey stays null and nothing is removed, so the
                // map can grow past six entries.
                earliestKey?.let { this.taskResults.remove(it) }
            }
        } catch (ex: Exception) {
            Log.i(TAG, "submitPrintTask error: " + ex.message)
            throw ex
        } finally {
            lock.unlock()
        }
        // The id is made after eviction, so the new task cannot be the one removed.
        val taskId = "task-" + taskIdCounter.incrementAndGet()
        // 初始化任务结果为处理中状态
        val initTaskResult = mutableMapOf<String, Any>(
            "task_state" to "PARSING", // PARSING, SENDING, SUCCESS, FAILURE
            "task_done_timestamp" to 0L
        )
        // Stored before the pool gets the task, so a lookup with the returned id finds a PARSING
        // entry until the worker first writes.
        taskResults[taskId] = initTaskResult;
        executorService.submit {
            sendPrnToPrinter(taskId, usbDeviceName, prnList)
        }
        return taskId
    }

    /**
     * Handles the URLs in order on one pool thread: each needs a looked-up, opened printer, then
     * its body is copied to the printer chunk by chunk until end of stream. After the last URL the
     * entry becomes SUCCESS; any exception skips the remaining URLs and records FAILURE with code
     * 500 and the exception message.
     */
    private fun sendPrnToPrinter(taskId: String, usbDeviceName: String, prnUrlList: List<String>) {
        Log.i(TAG, "usbDevice.OpenPrinter(manager), prnList: " + prnUrlList.size)
        var printer: UsbPrinter?=null;
        var fileTotal = 0
        var sendTotal = 0
        var input: InputStream? = null
        try {
            for (prnUrl in prnUrlList) {
            // The printer is looked up again for each URL, so a name missing from the cached list
            // ends the task.
            printer = getByDeviceName(usbDeviceName) ?: throw Exception("printer lost connection")

            // One recovery attempt: refresh the device list, look the name up again and open once
            // more; a second failure ends the task.
            if (printer.OpenPrinter(this.manager) == false) {
                this.GetPrinterList()
                printer = getByDeviceName(usbDeviceName)
                if (printer === null) {
                    throw Exception("printer lost connection")
                }
                if (printer.OpenPrinter(this.manager) == false) {
                    throw Exception("fail to open printer")
                }
            }

                val myUrl = URL(prnUrl)
                // Lowercased so that, for example, HTTPS passes; any other scheme fails before a
                // connection is made.
                val scheme = myUrl.protocol.lowercase()
                if (scheme != "http" && scheme != "https") {
                    throw Exception("unsupported url scheme: " + myUrl.protocol)
                }
                val urlConn = myUrl.openConnection()
                urlConn.connect()
                // contentLength is -1 when the server gives no length, so file_total then falls
                // short; files of 1000 bytes and of unknown length give 999.
                val contentLength = urlConn.contentLength;
                fileTotal += contentLength
                Log.d(TAG, "sendPrnToPrinter: contentLength: " + contentLength)

                // openStream opens a new connection, so the body comes from a second request, not
                // from urlConn.
                input = BufferedInputStream(myUrl.openStream())

                val localBufSize = 64*1024
                val buff = ByteArray(localBufSize)
                do {
                    // read can return fewer bytes than the buffer holds; only bytesRead of them
                    // are written.
                    val bytesRead = input.read(buff, 0, buff.size)
                    // End of this URL's data: printer and stream are closed and the outer loop
                    // moves on, opening the printer again for the next URL.
                    if (bytesRead < 0) {
                        SentryLogcatAdapter.e(TAG, "sendPrnToPrinter: Net read end: " + bytesRead)
                        printer.ClosePrinter()
                        input.close()
                        Log.i(TAG, "sendPrnToPrinter: send prn finished: " + sendTotal)
                        break;
                    }
                    val writtenBytes = printer.WriteData(buff, bytesRead)
                    // A negative count from WriteData ends the task as FAILURE; other counts add
                    // to send_total as reported.
                    if (writtenBytes < 0) {
                        throw Exception("write printer error")
                    }
                    sendTotal += writtenBytes
                    // Three full chunks that each write completely give send_total 3 × 65536 =
                    // 196608.
                    val lastResult = mutableMapOf(
                        "task_state" to "SENDING", // PARSING, SENDING, SUCCESS, FAILURE
                        "task_result" to mutableMapOf(
                            "code" to 200,
                            "msg" to "ok",
                            // 任务执行信息
                            "data" to mutableMapOf(
                                "file_total" to fileTotal,
                                "send_total" to sendTotal,
                            )
                        )

                    )
                    Log.d(TAG, "sendPrnToPrinter: wrote: " + sendTotal);

                    this.taskResults[taskId] = lastResult
                } while (true)
            }
            // With an empty URL list the loop never runs, so the task goes straight to SUCCESS
            // with both totals 0 and no printer is looked up.
            val succRet = mutableMapOf<String, Any>(
                "task_state" to "SUCCESS", // PARSING, SENDING, SUCCESS, FAILURE
                "task_result" to mutableMapOf(
                    "code" to 200,
                    "msg" to "ok",
                    // 任务执行信息
                    "data" to mutableMapOf(
                        "file_total" to fileTotal,
                        "send_total" to sendTotal,
                    )
                ),
                "task_done_timestamp" to System.currentTimeMillis()
            )
            this.taskResults[taskId] = succRet
        } catch (ex: Exception) {
            ex.printStackTrace()
            SentryLogcatAdapter.e(TAG, "sendPrnToPrinter: ERR")
            val errRet = mutableMapOf<String, Any>(
                "task_state" to "FAILURE", // PARSING, SENDING, SUCCESS, FAILURE
                "task_result" to mutableMapOf(
                    "code" to 500,
                    "msg" to ex.message,
                    // 任务执行信息
                    "data" to mutableMapOf(
                        "file_total" to fileTotal,
                        "send_total" to sendTotal,
                    )
                ),
                "task_done_timestamp" to System.currentTimeMillis()
            )
            this.taskResults[taskId] = errRet
            if(printer != null) {
                printer.ClosePrinter();
            }
        } finally {
            // input holds only the last stream opened; streams of earlier URLs were closed when
            // they reached their end.
            Log.d(TAG, "sendPrnToPrinter: finally closing printer")
            input?.close()
            if(printer != null) {
                printer.ClosePrinter();
            }
        }
    }

    /**
     * The !! throws NullPointerException for an id never issued or already evicted.
     */
    fun getPrintTaskResult(taskId: String): MutableMap<String, Any> {
        return this.taskResults[taskId]!!
    }

    /**
     * Builds a key from the vendor and product ids as four lowercase hex digits each plus a fixed
     * 0100 part and maps it to a firmware asset; vendor 0x03f0 with product 0x0517 gives
     * 03f0/0517/0100 and sihp1000.dl. Unknown keys return false before the device is touched. The
     * upload uses its own UsbPrinter instance, opened here and closed in finally.
     */
    @RequiresApi(Build.VERSION_CODES.Q)
    fun SendPrinterFW(device: UsbDevice): Boolean {
        val fwMatcher = String.format("%04x/%04x/%04x", device.vendorId, device.productId,
            0x0100);
        Log.i(TAG, "SendPrinterFW: fwMatcher: " + fwMatcher)
        var filePath: String;
        when (fwMatcher) {
            "03f0/0517/0100" -> filePath = "sihp1000.dl"
            "03f0/2b17/0100" -> filePath = "sihp1020.dl"
            "03f0/1317/0100" -> filePath = "sihp1005.dl"
            "03f0/3e17/0100" -> filePath = "sihpP1006.dl"
            "03f0/3d17/0100" -> filePath = "sihpP1005.dl"
            "03f0/3f17/0100" -> filePath = "sihpP1505.dl"
            "03f0/4817/0100" -> filePath = "sihpP1007.dl"
            "03f0/4917/0100" -> filePath = "sihpP1008.dl"
            "03f0/4117/0100" -> filePath = "sihp1018.dl"
            else -> // 如果fwMatcher不匹配任何已知的设备
                return false
        }
        Log.i(TAG, "UsbPrinter: " + "loading firmware for HP 1000 series printer: " + fwMatcher + " " + filePath)
        val item = UsbPrinter(device)
        item.OpenPrinter(this.manager);
        var inputStream: InputStream? = null
        try {
            inputStream = context.assets.open("printer_fw/$filePath")
            // Chunks are sized to the write endpoint's maximum packet size; a missing endpoint
            // throws here and the method returns false.
            val data = ByteArray(item.writeEP!!.maxPacketSize)
            var bytesRead: Int = 0
            // The last chunk may be shorter, so bytesRead bounds each write; true depends only on
            // no exception being thrown.
            while ((inputStream.read(data).also { bytesRead = it }) != -1) {
                item.WriteData(data, bytesRead)
            }
            inputStream.close()
        } catch (e: Exception) {
            SentryLogcatAdapter.e(TAG, "SendPrinterFW: " + e)
            e.printStackTrace()
            // 如果发生异常，则返回false
            return false
        } finally {
                inputStream?.close()
                item.ClosePrinter()
        }
        // 如果没有异常发生，返回true
        return true;
    }

    /**
     * Unregistering a receiver that is not registered makes Context throw
     * IllegalArgumentException.
     */
    fun UnRegister(usbReceiver: MainActivity.UsbReceiver) {
        context.unregisterReceiver(usbReceiver)
    }
}
