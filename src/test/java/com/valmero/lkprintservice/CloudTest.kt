/*
 * Runs the app under Robolectric against the loopback cloud stub that Cloud.start points
 * lkprint.server at. discovered() plays the page by reporting the settings and a session, then
 * clears the PrintMgmt and UsbPrinterMgmt singletons. This way the print service, driven by
 * Spooler, rebuilds its state from storage as in a new process. The tests cover the version file,
 * cloud jobs with their params and progress, failure text, the session source, the USB output-file
 * path and cancellation.
 */
package com.valmero.lkprintservice

import android.print.PrintAttributes
import android.print.PrintJobInfo
import android.print.PrinterInfo
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class, UsbPrinterDevice::class, AllowingUsbManager::class])
class CloudTest {
    /**
     * Each test instance starts its own stub on a free port, and stop() shuts it down.
     */
    private val cloud = Cloud.start()
    private val pdf = "%PDF-1.4\n1 0 obj << /Type /Catalog >> endobj\n%%EOF\n".toByteArray()

    @After
    fun stop() {
        cloud.stop()
        // The session id is a process-wide static, so it is reset to keep one test's session out
        // of the next.
        LKCloudAPI.setSessionId("")
    }

    /** The page reports the printers and sets the session; the print system then starts the service in a new process. */
    private fun discovered(sessionId: String = "s-42"): Pair<Spooler, Map<String, PrinterInfo>> {
        val page = Page(TestApp.launch().get())
        page.call("reportPrintSettings", Spooler.SETTINGS)
        page.call("setSessionId", """{"sessionId": "$sessionId"}""")
        // Cleared so that the service builds fresh singletons and must read what the page
        // persisted.
        PrintMgmt.instance = null
        UsbPrinterMgmt.instance = null
        val spooler = Spooler()
        return Pair(spooler, spooler.discover())
    }

    @Test
    fun latestVersionIsTheCloudsVersionFileAndAnErrWithoutIt() {
        val page = Page(TestApp.launch().get())
        assertEquals(File("stubs/cloud/cloudstub/version.json").readText(), page.call("getLatestVersion")["data"].asString)
        // Once the stub is down, the call must answer err rather than crash. The sleep gives
        // background work time to throw, which TestApp.uncaught would record.
        cloud.stop()
        assertTrue(page.call("getLatestVersion")["err"].asString.isNotEmpty())
        Thread.sleep(200)
        assertEquals(listOf<Throwable>(), TestApp.uncaught)
    }

    @Test
    fun cloudJobSendsThePdfWithItsParamsShowsProgressAndCompletes() {
        val (spooler, printers) = discovered()
        // Lists the .pdf names in the temp directory; comparing before and after checks that the
        // service deletes its copy of the document.
        val tempPdfs = { File(System.getProperty("java.io.tmpdir")).list { _, name -> name.endsWith(".pdf") }!!.toSet() }
        val before = tempPdfs()
        // Media size "11" is paper id 11, and turning it to landscape is expected to send
        // dmOrientation "2".
        val a5 = printers["12"]!!.capabilities!!.mediaSizes.single { it.id == "11" }
        val id = spooler.queue(printers["12"]!!, pdf, a5.asLandscape(), copies = 2,
            color = PrintAttributes.COLOR_MODE_COLOR, duplex = PrintAttributes.DUPLEX_MODE_SHORT_EDGE)
        assertEquals(PrintJobInfo.STATE_COMPLETED, spooler.awaitEnd(id))
        val job = cloud.jobs.values.single()
        assertArrayEquals(pdf, job.document)
        val expected = mapOf("sessionId" to "s-42", "deviceId" to "box-1", "deviceKey" to "key-1", "devicePort" to "1",
            "printerModel" to "DrvColor", "dmPaperSize" to "11", "dmOrientation" to "2", "dmCopies" to "2", "dmColor" to "2", "dmDuplex" to "3")
        // Only these keys are compared, so extra params the service sends do not fail the test.
        assertEquals(expected, job.params.filterKeys { it in expected })
        // "打印中" is LKCloudAPI's in-progress text for a non-USB job, so at least one unfinished
        // status was shown before completion.
        assertTrue(spooler.statuses[id]!!.contains("打印中"))
        assertEquals(0.5f, spooler.jobs[id]!!.progress)
        TestApp.await("temporary copy removed") { true.takeIf { (tempPdfs() - before).isEmpty() } }
    }

    @Test
    fun jobTheCloudFailsFailsWithItsText() {
        val (spooler, printers) = discovered()
        // The stub fails this job, and the job's last status must be the cloud's message text.
        val id = spooler.queue(printers["12"]!!, "not a pdf".toByteArray(), printers["12"]!!.capabilities!!.mediaSizes[0])
        assertEquals(PrintJobInfo.STATE_FAILED, spooler.awaitEnd(id))
        assertEquals("document is not a PDF", spooler.statuses[id]!!.last())
    }

    @Test
    fun jobWithoutSessionInMemoryCarriesTheStoredOne() {
        val (spooler, printers) = discovered("s-stored")
        // The in-memory session is cleared after the page set it, yet the uploaded job must still
        // carry "s-stored".
        LKCloudAPI.setSessionId("")
        val id = spooler.queue(printers["12"]!!, pdf, printers["12"]!!.capabilities!!.mediaSizes[0])
        assertEquals(PrintJobInfo.STATE_COMPLETED, spooler.awaitEnd(id))
        assertEquals("s-stored", cloud.jobs.values.single().params["sessionId"])
    }

    @Test
    fun usbJobSendsTheCloudsPrinterFilesToTheUsbPrinter() {
        val (spooler, printers) = discovered()
        UsbPrinterDevice.plug(TestApp.context, UsbPrinterDevice.device("/dev/bus/usb/001/002"))
        val id = spooler.queue(printers["7"]!!, pdf, printers["7"]!!.capabilities!!.mediaSizes[0])
        assertEquals(PrintJobInfo.STATE_COMPLETED, spooler.awaitEnd(id))
        val params = cloud.jobs.values.single().params
        // A USB job goes to the cloud under box "android-app" as an output_file task with status
        // reports off. The bytes the USB printer received must equal the document.
        assertEquals(listOf("android-app", "output_file", "0", "0"),
            listOf(params["deviceId"], params["protocol"], params["reportPrinterStatus"], params["reportDeviceStatus"]))
        assertArrayEquals(pdf, UsbPrinterDevice.written.toByteArray())
    }

    @Test
    fun cancelBeforeOrAfterSubmissionReachesTheCloud() {
        val (spooler, printers) = discovered()
        val early = spooler.queue(printers["12"]!!, pdf, printers["12"]!!.capabilities!!.mediaSizes[0])
        spooler.cancel(early)
        // Waits until the job's work has ended. The check below holds for every job the cloud
        // received, and also when none reached it.
        TestApp.await("end of the job's work") { true.takeIf { early !in spooler.service.jobCanceled } }
        assertTrue(cloud.jobs.values.all { it.cancelled })
        val id = spooler.queue(printers["12"]!!, pdf, printers["12"]!!.capabilities!!.mediaSizes[0])
        // taskList maps the local job id to the cloud task id once the job has been submitted.
        TestApp.await("submission") { spooler.service.taskList[id] }
        spooler.cancel(id)
        // The local job is canceled at once, while the cancel reaching the cloud is awaited
        // afterwards.
        assertEquals(PrintJobInfo.STATE_CANCELED, spooler.jobs[id]!!.state)
        TestApp.await("cancel at the cloud") { cloud.jobs[spooler.service.taskList[id]]!!.takeIf { it.cancelled } }
    }
}
