/*
 * Robolectric tests that drive the app's page calls (getUsbDeviceList, sendToUsbPrinter,
 * getUsbTaskResult, loadSendFileReady) against the shadowed USB printer and a loopback HTTP server
 * that serves the print files. Each test plugs its devices through UsbPrinterDevice.plug, which
 * also clears the captured printer bytes and the SET_INTERFACE failure flag, so tests do not see
 * each other's output. The b.prn handler sends its headers and then waits on the release latch,
 * which lets a test see a task stop partway through sending. The @After method opens that latch
 * before stopping the server.
 */
package com.valmero.lkprintservice

import android.content.Intent
import android.hardware.usb.UsbManager
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class, UsbPrinterDevice::class, AllowingUsbManager::class])
class UsbTest {
    /**
     * Holds the b.prn response after its headers, so a task stays SENDING until a test or stop()
     * counts this down.
     */
    private val release = CountDownLatch(1)
    /**
     * Port 0 takes a free port on loopback; base reads the port that was actually bound.
     */
    private val files = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        // a.prn is exactly 5 bytes, which is where the send_total of 5 asserted below comes from.
        createContext("/a.prn") { it.sendResponseHeaders(200, 5); it.responseBody.use { out -> out.write("AAAAA".toByteArray()) } }
        createContext("/b.prn") {
            it.sendResponseHeaders(200, 3)
            release.await()
            it.responseBody.use { out -> out.write("BBB".toByteArray()) }
        }
        start()
    }
    private val base = "http://127.0.0.1:${files.address.port}"

    @After
    fun stop() {
        // Opens the latch first, so a b.prn handler that is still waiting finishes instead of
        // staying blocked after the server stops.
        release.countDown()
        files.stop(0)
    }

    @Test
    fun deviceListHasPrintersOnlyWithTheirIeee1284IdAskingForPermission() {
        val page = Page(TestApp.launch().get())
        // Unplugged-permission printer: it must still be listed, because asking for permission
        // goes through AllowingUsbManager, which grants it.
        UsbPrinterDevice.plug(TestApp.context, UsbPrinterDevice.device("/dev/bus/usb/001/002"), granted = false)
        // Interface class 8 is not the printer class 7, so this device must be left out of the
        // list.
        UsbPrinterDevice.plug(TestApp.context, UsbPrinterDevice.device("/dev/bus/usb/001/003", interfaceClass = 8))
        // No manufacturer or product strings, yet the IEEE 1284 ID is still read through the
        // printer's control transfer.
        UsbPrinterDevice.plug(TestApp.context, UsbPrinterDevice.device("/dev/bus/usb/001/004", named = false))
        val list = page.call("getUsbDeviceList")["data"].asJsonArray.map { it.asJsonObject }.associateBy { it["usbDeviceName"].asString }
        assertEquals(setOf("/dev/bus/usb/001/002", "/dev/bus/usb/001/004"), list.keys)
        assertEquals(UsbPrinterDevice.IEEE1284_ID, list["/dev/bus/usb/001/004"]!!["ieee1284id"].asString)
        val printer = list["/dev/bus/usb/001/002"]!!
        assertEquals("/dev/bus/usb/001/002", printer["usbDeviceName"].asString)
        // The shadow answers GET_DEVICE_ID with a two-byte big-endian length that counts those two
        // bytes, followed by the ID; the app must strip that header to get this exact string.
        assertEquals(UsbPrinterDevice.IEEE1284_ID, printer["ieee1284id"].asString)
        assertEquals(0x7584, printer["pid"].asInt)
        assertEquals(0x1a86, printer["vid"].asInt)
        // The device reports "Valmero " and " LK-100 " with spaces, so these two asserts show the
        // names are trimmed.
        assertEquals("Valmero", printer["manufacturer"].asString)
        assertEquals("LK-100", printer["product"].asString)
    }

    @Test
    fun sendToUsbPrinterWritesEveryFileInOrderAndReportsProgress() {
        val page = Page(TestApp.launch().get())
        UsbPrinterDevice.plug(TestApp.context, UsbPrinterDevice.device("/dev/bus/usb/001/002"))
        val taskId = page.call("sendToUsbPrinter", """{"deviceName": "/dev/bus/usb/001/002", "prnList": ["$base/a.prn", "$base/b.prn"]}""")["data"].asString
        // By the time the task is SENDING, all of a.prn has been written and b.prn is held at the
        // latch, so exactly 5 bytes have been sent.
        val sending = TestApp.await("SENDING") {
            page.call("getUsbTaskResult", """{"taskId": "$taskId"}""")["data"].asJsonObject.takeIf { it["task_state"].asString == "SENDING" }
        }
        assertEquals(5, sending["task_result"].asJsonObject["data"].asJsonObject["send_total"].asInt)
        // Lets b.prn's 3 bytes arrive, so the task can finish.
        release.countDown()
        val done = TestApp.await("SUCCESS") {
            page.call("getUsbTaskResult", """{"taskId": "$taskId"}""")["data"].asJsonObject.takeIf { it["task_state"].asString != "SENDING" }
        }
        assertEquals("SUCCESS", done["task_state"].asString)
        // 8 is 5 + 3; the captured bytes "AAAAABBB" show that the files were written in list
        // order.
        assertEquals(8, done["task_result"].asJsonObject["data"].asJsonObject["file_total"].asInt)
        assertEquals(8, done["task_result"].asJsonObject["data"].asJsonObject["send_total"].asInt)
        assertEquals("AAAAABBB", String(UsbPrinterDevice.written.toByteArray()))
    }

    @Test
    fun sendToUsbPrinterRejectsUnknownPrintersAndOtherSchemes() {
        val page = Page(TestApp.launch().get())
        UsbPrinterDevice.plug(TestApp.context, UsbPrinterDevice.device("/dev/bus/usb/001/002"))
        // An unknown device is refused at once in "err", even with an empty file list, and no task
        // is created.
        assertEquals("printer not exist", page.call("sendToUsbPrinter", """{"deviceName": "/dev/bus/usb/009/009", "prnList": []}""")["err"].asString)
        // An ftp URL still gets a task id; the scheme only fails later, in the task's result
        // message.
        val taskId = page.call("sendToUsbPrinter", """{"deviceName": "/dev/bus/usb/001/002", "prnList": ["ftp://127.0.0.1/a.prn"]}""")["data"].asString
        val failed = TestApp.await("FAILURE") {
            page.call("getUsbTaskResult", """{"taskId": "$taskId"}""")["data"].asJsonObject.takeIf { it["task_state"].asString == "FAILURE" }
        }
        assertEquals("unsupported url scheme: ftp", failed["task_result"].asJsonObject["msg"].asString)
    }

    @Test
    fun printerThatFailedToOpenOpensForTheNextTask() {
        val page = Page(TestApp.launch().get())
        UsbPrinterDevice.plug(TestApp.context, UsbPrinterDevice.device("/dev/bus/usb/001/002"))
        // Set after plug, because plug resets the flag to false; while it is set, SET_INTERFACE
        // (request 0x0b) returns -1.
        UsbPrinterDevice.setInterfaceFails = true
        for (expected in listOf("fail to open printer", "ok")) {
            val taskId = page.call("sendToUsbPrinter", """{"deviceName": "/dev/bus/usb/001/002", "prnList": ["$base/a.prn"]}""")["data"].asString
            val done = TestApp.await("end of task") {
                // Waits until the state is past both PARSING and SENDING, whatever the outcome.
                page.call("getUsbTaskResult", """{"taskId": "$taskId"}""")["data"].asJsonObject.takeIf { it["task_state"].asString != "SENDING" && it["task_state"].asString != "PARSING" }
            }
            assertEquals(expected, done["task_result"].asJsonObject["msg"].asString)
            // Cleared after the first task, so the second task opens the same device and gives
            // "ok".
            UsbPrinterDevice.setInterfaceFails = false
        }
        // Only one copy of a.prn: the task that failed to open wrote nothing.
        assertEquals("AAAAA", String(UsbPrinterDevice.written.toByteArray()))
    }

    @Test
    fun attachAndDetachReloadThePageOnlyInTheForeground() {
        val controller = TestApp.launch()
        val page = Page(controller.get())
        val device = UsbPrinterDevice.device("/dev/bus/usb/001/002")
        page.call("loadSendFileReady")
        // Plugged without permission; the assert after the attach shows that handling the attach
        // asked for permission and got it.
        UsbPrinterDevice.plug(TestApp.context, device, granted = false)
        TestApp.context.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device))
        // singleOrNull stays null until exactly one reload script has run, so the await passes
        // only on a single reload.
        TestApp.await("reload after attach") { page.scripts().singleOrNull { it == "window.reloadUsbPrinter()" } }
        assertTrue(UsbPrinterDevice.manager(TestApp.context).hasPermission(device))
        TestApp.context.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device))
        TestApp.idle()
        assertEquals(2, page.scripts().count { it == "window.reloadUsbPrinter()" })

        // After pause and stop, the main looper is advanced by one second before the app reports
        // that it is no longer in the foreground.
        controller.pause().stop()
        ShadowLooper.shadowMainLooper().idleFor(Duration.ofSeconds(1))
        assertFalse(controller.get().isAppInForeground())
        TestApp.context.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device))
        TestApp.context.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device))
        TestApp.idle()
        // The count is unchanged from before, so neither broadcast reloaded the page while the app
        // was in the background.
        assertEquals(2, page.scripts().count { it == "window.reloadUsbPrinter()" })
    }
}
