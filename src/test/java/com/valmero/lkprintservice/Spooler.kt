/*
 * Stands in for the platform print spooler when LKPrintService is tested. It installs an
 * IPrintServiceClient through the service's binder, and that client records what the service
 * reports. It then drives discovery and job calls in the system's order. Printers, job infos and
 * status texts live in plain maps that both the client callbacks and the tests read. Each job's
 * document bytes are kept so the service can pull them through writePrintJobData. Each driving
 * call runs the main looper afterwards, so queued main-thread work finishes before the test
 * inspects state.
 */
package com.valmero.lkprintservice

import android.content.Intent
import android.content.pm.ParceledListSlice
import android.graphics.drawable.Icon
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentInfo
import android.print.PrintJobId
import android.print.PrintJobInfo
import android.print.PrinterId
import android.print.PrinterInfo
import android.printservice.IPrintService
import android.printservice.IPrintServiceClient
import android.printservice.PrintService
import android.printservice.PrinterDiscoverySession
import org.robolectric.Robolectric

/**
 * The print spooler's part: binds LKPrintService as the print system does, keeps the printers that
 * discovery reports and the state, status and progress of each queued job.
 */
class Spooler {
    /**
     * setupService creates the service and runs onCreate before it is bound.
     */
    val service: LKPrintService = Robolectric.setupService(LKPrintService::class.java)
    /**
     * onBind with the print service action returns the binder the system would receive, and
     * asInterface lets calls go through the same AIDL methods.
     */
    private val binder = IPrintService.Stub.asInterface(service.onBind(Intent(PrintService.SERVICE_INTERFACE)))
    /**
     * LinkedHashMap keeps the order in which printers were first added; a re-added id replaces its
     * info in the same position.
     */
    val printers = LinkedHashMap<PrinterId, PrinterInfo>()
    val jobs = HashMap<PrintJobId, PrintJobInfo>()
    /**
     * Status texts and state-change errors are kept per job, in arrival order.
     */
    val statuses = HashMap<PrintJobId, MutableList<String>>()
    private val documents = HashMap<PrintJobId, ByteArray>()

    private val client = object : IPrintServiceClient.Stub() {
        override fun getPrintJobInfos() = jobs.values.toList()
        override fun getPrintJobInfo(id: PrintJobId) = jobs[id]
        // A non-null error passed with a state change goes into the same list as status texts. The
        // job must already be in jobs, otherwise !! throws.
        override fun setPrintJobState(id: PrintJobId, state: Int, error: String?): Boolean {
            jobs[id]!!.state = state
            if (error != null) statuses.getOrPut(id) { mutableListOf() }.add(error)
            return true
        }
        override fun setPrintJobTag(id: PrintJobId, tag: String?) = true
        override fun writePrintJobData(fd: ParcelFileDescriptor, id: PrintJobId) {
            // The queued document is written into the pipe and the stream is closed, which ends
            // the data for the reading side.
            ParcelFileDescriptor.AutoCloseOutputStream(fd).use { it.write(documents[id]!!) }
        }
        override fun setProgress(id: PrintJobId, progress: Float) {
            jobs[id]!!.progress = progress
        }
        override fun setStatus(id: PrintJobId, status: CharSequence?) {
            statuses.getOrPut(id) { mutableListOf() }.add(status.toString())
        }
        // Resource-based statuses are dropped, so only text statuses reach statuses.
        override fun setStatusRes(id: PrintJobId, res: Int, pkg: CharSequence?) {}
        override fun onPrintersAdded(list: ParceledListSlice<*>) {
            // ParceledListSlice is untyped, hence the casts to PrinterInfo here and to PrinterId
            // on removal.
            list.list.forEach { printers[(it as PrinterInfo).id] = it }
        }
        override fun onPrintersRemoved(list: ParceledListSlice<*>) {
            list.list.forEach { printers.remove(it as PrinterId) }
        }
        override fun onCustomPrinterIconLoaded(id: PrinterId?, icon: Icon?) {}
    }

    init {
        // The client must be set before discovery or jobs, since it receives the service's
        // callbacks; idling runs any main-looper work the call scheduled.
        binder.setClient(client)
        TestApp.idle()
    }

    /** Starts discovery, lets every printer build finish and answers the printers offered. */
    fun discover(): Map<String, PrinterInfo> {
        binder.createPrinterDiscoverySession()
        // The session is created before discovery starts, as in the system's order, and discovery
        // starts with an empty priority list.
        binder.startPrinterDiscovery(ArrayList())
        TestApp.idle()
        // Each of the service's builder threads is joined for up to 15 seconds. The looper then
        // runs again so that results handed to the main thread are delivered.
        service.builderThreadList.forEach { it.join(15000) }
        TestApp.idle()
        // The map is keyed by the printer's local id so that tests can look printers up by the id
        // the service assigned.
        return printers.values.associateBy { it.id.localId }
    }

    /** The printers the service's discovery session holds. */
    fun sessionPrinters(): List<PrinterInfo> {
        // mDiscoverySession is private in PrintService, so it is read by reflection.
        val field = PrintService::class.java.getDeclaredField("mDiscoverySession").apply { isAccessible = true }
        return (field.get(service) as PrinterDiscoverySession).printers
    }

    fun stopDiscovery() {
        binder.stopPrinterDiscovery()
        TestApp.idle()
    }

    /** Queues a document on the printer as the spooler does after the user pressed print. */
    fun queue(
        printer: PrinterInfo, document: ByteArray, media: PrintAttributes.MediaSize, copies: Int = 1,
        color: Int = PrintAttributes.COLOR_MODE_MONOCHROME, duplex: Int = PrintAttributes.DUPLEX_MODE_NONE,
    ): PrintJobId {
        // The job starts in STATE_QUEUED with a fresh id, as the spooler hands it over after the
        // user presses print.
        val id = PrintJobId()
        val info = PrintJobInfo()
        info.id = id
        info.label = "doc"
        info.printerId = printer.id
        info.state = PrintJobInfo.STATE_QUEUED
        info.copies = copies
        info.pages = arrayOf(PageRange.ALL_PAGES)
        // The job prints all pages at 600 by 600 dpi with no margins; color and duplex default to
        // mono and none.
        info.attributes = PrintAttributes.Builder().setMediaSize(media).setColorMode(color).setDuplexMode(duplex)
            .setResolution(PrintAttributes.Resolution("default", "Native DPI", 600, 600))
            .setMinMargins(PrintAttributes.Margins.NO_MARGINS).build()
        info.documentInfo = PrintDocumentInfo.Builder("doc.pdf").setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build()
        // The info and document are stored before the service hears of the job, so client calls
        // for state or data find them.
        jobs[id] = info
        documents[id] = document
        // The service gets a copy, as a parcelled binder call would deliver it, so only client
        // callbacks change the stored entry.
        binder.onPrintJobQueued(PrintJobInfo(info))
        TestApp.idle()
        return id
    }

    fun cancel(id: PrintJobId) {
        // Cancel is requested with a copy of the job's current info.
        binder.requestCancelPrintJob(PrintJobInfo(jobs[id]!!))
        TestApp.idle()
    }

    /** Waits until the job reaches a final state and answers it. */
    fun awaitEnd(id: PrintJobId): Int = TestApp.await("end of job") {
        // States at or above STATE_COMPLETED are completed, failed and canceled, so a blocked job
        // keeps the wait going.
        jobs[id]!!.state.takeIf { it >= PrintJobInfo.STATE_COMPLETED }
    }

    /**
     * box-1 mixes a printer that matches on driver type, type and isPrinter with printers that
     * differ in each of these; box-2 has no remark or overview. android-app lists USB printers by
     * device name, with isPrinter as a boolean rather than a number.
     */
    companion object {
        /** What the page reports: a box online, one offline, and the app's USB printers. */
        val SETTINGS = """{"deviceMap": {
            "box-1": {"deviceKey": "key-1", "remark": "office", "isUsbPrint": false, "overview": {}, "printerList": [
                {"id": 12, "printer_name": "Color Laser", "driver_name": "DrvColor", "driver_type": 1, "type": 1, "isPrinter": 1, "port": 1},
                {"id": 13, "printer_name": "Other driver", "driver_name": "DrvColor", "driver_type": 2, "type": 1, "isPrinter": 1, "port": 2},
                {"id": 14, "printer_name": "Box USB", "driver_name": "DrvColor", "driver_type": 1, "type": 2, "isPrinter": 1, "port": 3},
                {"id": 15, "printer_name": "Scanner", "driver_name": "DrvColor", "driver_type": 1, "type": 1, "isPrinter": 0, "port": 4}]},
            "box-2": {"deviceKey": "key-2", "isUsbPrint": false, "printerList": [
                {"id": 21, "printer_name": "Away", "driver_name": "DrvColor", "driver_type": 1, "type": 1, "isPrinter": 1, "port": 1}]},
            "android-app": {"deviceKey": "key-app", "isUsbPrint": true, "printerList": [
                {"id": 7, "printer_name": "LK-100", "driver_name": "DrvMono", "driver_type": 1, "type": 1, "isPrinter": true, "usbDeviceName": "/dev/bus/usb/001/002"},
                {"id": 8, "printer_name": "Hub", "driver_name": "DrvMono", "driver_type": 1, "type": 1, "isPrinter": false, "usbDeviceName": "/dev/bus/usb/001/003"}]}},
          "paperSizes": {
            "DrvColor": [{"id": 9, "name": "A4", "width01mm": 2100, "height01mm": 2970}, {"id": 11, "name": "A5", "width01mm": 1480, "height01mm": 2100}],
            "DrvMono": [{"id": 9, "name": "A4", "width01mm": 2100, "height01mm": 2970}]},
          "printerParams": {
            "DrvColor": {"DeviceContext": {"LogPixelsX": 600}, "Capabilities": {"Color": {"1": "mono", "2": "color"}, "Duplex": {"1": "none", "2": "long", "3": "short"}}},
            "DrvMono": {"DeviceContext": {"LogPixelsX": 300}, "Capabilities": {"Color": {"1": "mono"}, "Duplex": {"1": "none"}}}}}"""
    }
}
