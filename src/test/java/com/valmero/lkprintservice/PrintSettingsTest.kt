/*
 * Checks what the page reports through the bridge, against the loopback cloud stub. This covers
 * the storage calls, the printers and capabilities that Spooler discovers from the reported
 * settings, how stored defaults pick the default paper and add a custom size, and the removal of
 * printers when discovery stops. It also checks that PrintMgmt restores settings and defaults only
 * through loadFromPersistData in a fresh instance.
 */
package com.valmero.lkprintservice

import android.print.PrintAttributes
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class PrintSettingsTest {
    private val cloud = Cloud.start()

    @After
    fun stopCloud() = cloud.stop()

    private fun reported(): Page {
        val page = Page(TestApp.launch().get())
        // A report that answers err would leave discovery with nothing to offer.
        assertTrue(page.call("reportPrintSettings", Spooler.SETTINGS).has("err").not())
        return page
    }

    @Test
    fun storageThroughBridgeSurvivesNewStorageAndRejectsBadCalls() {
        val page = Page(TestApp.launch().get())
        // Each value is stored as its JSON text: the string "abc" keeps its quotes, and the number
        // 1 becomes "1".
        assertEquals(null, page.call("setStorage", """{"token": "abc", "n": 1}""")["err"])
        assertEquals("\"abc\"", Storage(TestApp.context)["token"])
        assertEquals("1", page.call("getStorage", "\"n\"")["data"].asString)
        // Storage refuses an empty key, and the bridge turns that refusal into "保存失败".
        assertEquals("保存失败", page.call("setStorage", """{"": "x"}""")["err"].asString)
        assertTrue(page.call("setStorage", "")["err"].asString.isNotEmpty())
        assertTrue(page.call("getStorage", "")["err"].asString.isNotEmpty())
    }

    @Test
    fun discoveryOffersExactlyTheReportedPrintersWithTheirCapabilities() {
        reported()
        val printers = Spooler().discover()
        assertEquals(setOf("12", "7"), printers.keys)
        val color = printers["12"]!!.capabilities!!
        // Sizes are in the reported order and are converted from 0.1 mm to mils. For example, 2100
        // × 1000 / 254 = 8267.7, which rounds to 8268.
        assertEquals(listOf("9", "11"), color.mediaSizes.map { it.id })
        assertEquals(8268, color.mediaSizes[0].widthMils)
        assertEquals(11693, color.mediaSizes[0].heightMils)
        // With no stored default, the first reported size becomes the default.
        assertEquals("9", color.defaults.mediaSize!!.id)
        assertEquals(600, color.resolutions[0].horizontalDpi)
        assertEquals(PrintAttributes.COLOR_MODE_COLOR or PrintAttributes.COLOR_MODE_MONOCHROME, color.colorModes)
        assertTrue(color.duplexModes and PrintAttributes.DUPLEX_MODE_LONG_EDGE != 0)
        val usb = printers["7"]!!
        assertEquals("USB", usb.description)
        assertEquals(300, usb.capabilities!!.resolutions[0].horizontalDpi)
        assertEquals(PrintAttributes.COLOR_MODE_MONOCHROME, usb.capabilities!!.colorModes)
        assertEquals(PrintAttributes.DUPLEX_MODE_NONE, usb.capabilities!!.duplexModes)
    }

    @Test
    fun storedDefaultsMarkTheDefaultPaperAndAddTheCustomSize() {
        val page = reported()
        // This stored default for DrvColor makes size 11 the default instead of the first size.
        page.call("reportLoadDefaultSetting", """{"deviceId": "box-1", "printerModel": "DrvColor", "data": {"dmPaperSize": "11"}}""")
        page.call("reportLoadDefaultSetting", """{"deviceId": "android-app", "printerModel": "DrvMono",
            "data": {"dmPaperSize": "0", "dmPaperWidth": 1000, "dmPaperLength": 1505}}""")
        val printers = Spooler().discover()
        assertEquals("11", printers["12"]!!.capabilities!!.defaults.mediaSize!!.id)
        val custom = printers["7"]!!.capabilities!!.defaults.mediaSize!!
        assertEquals("0", custom.id)
        assertEquals("自定义 (100mm × 150.5mm)", custom.getLabel(TestApp.context.packageManager))
        // 1000 in 0.1 mm is 100 mm, and 100 / 25.4 × 1000 gives 3937 mils.
        assertEquals(3937, custom.widthMils)
    }

    @Test
    fun stopDiscoveryRemovesTheOfferedPrinters() {
        reported()
        val spooler = Spooler()
        spooler.discover()
        assertEquals(2, spooler.sessionPrinters().size)
        spooler.stopDiscovery()
        assertEquals(emptyList<Any>(), spooler.sessionPrinters())
    }

    @Test
    fun settingsAndDefaultsSurviveANewProcess() {
        val page = reported()
        page.call("reportLoadDefaultSetting", """{"deviceId": "box-1", "printerModel": "DrvColor", "data": {"dmPaperSize": "11"}}""")
        PrintMgmt.instance = null
        val fresh = PrintMgmt.getInstance(TestApp.context)
        // A new instance has nothing until it loads; this null shows that creating it reads no
        // storage.
        assertNull(fresh.getPrinterParams("DrvColor"))
        fresh.loadFromPersistData()
        assertEquals(setOf("box-1", "box-2", "android-app"), fresh.deviceMap.keys)
        assertEquals("key-1", fresh.getDeviceKey("box-1"))
        assertEquals("11", fresh.getDefaultParams("box-1", "DrvColor")!!["dmPaperSize"].asString)
        // DrvColor reported two sizes, 9 and 11.
        assertEquals(2, fresh.getPaperSizeList("DrvColor")!!.size)
    }
}
