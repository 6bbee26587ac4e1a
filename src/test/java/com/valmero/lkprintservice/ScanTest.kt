/*
 * Drives the QR scanner end to end under Robolectric with native graphics. scan() makes the bridge
 * call, answers the camera permission and builds the ScanActivity that was started, and answer()
 * hands its result back to the main activity, whose reply the page reads. The codes come from a
 * 200×200 ZXing matrix drawn 30 px into a white square. They reach the scanner either as a gallery
 * PNG served through the shadow content resolver, or as an NV21 preview frame fed to the shadow
 * camera. Two shadows stand in for the platform's getBitmap and its NV21-to-JPEG encoder.
 */
package com.valmero.lkprintservice

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Rect
import android.graphics.YuvImage
import android.hardware.Camera
import android.net.Uri
import android.provider.MediaStore
import android.view.SurfaceView
import android.view.View
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow.extract
import org.robolectric.shadows.ShadowSurfaceView
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class, ScanTest.GalleryImages::class, ScanTest.PlatformYuvImage::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScanTest {
    private val main = TestApp.launch().get()
    private val page = Page(main)
    private val text = "https://print.example/box/box-1"
    /**
     * The encoded bit matrix, where a set bit is a dark module.
     */
    private val qr = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200)

    /** The page asks for a scan; the system answers the permission request; the scanner starts. */
    private fun scan(granted: Int = PackageManager.PERMISSION_GRANTED): ActivityController<ScanActivity>? {
        page.bridge.call("scan", "scanQrcode", "")
        TestApp.answerPermissions(main, granted)
        val started = shadowOf(main).nextStartedActivityForResult?.intent
        // A denied permission starts no scanner, so the helper answers null.
        if (started?.component?.className != ScanActivity::class.java.name) return null
        return Robolectric.buildActivity(ScanActivity::class.java, started).setup()
    }

    /** The scanner's result handed back to the app, as the system does when it finishes. */
    private fun answer(scanner: ScanActivity) =
        shadowOf(main).receiveResult(Intent(main, ScanActivity::class.java), shadowOf(scanner).resultCode, shadowOf(scanner).resultIntent)

    /** Luminance of a white square of the size, with the QR code 30 px in when asked for. */
    private fun luma(width: Int, height: Int, withCode: Boolean) = IntArray(width * height) { i ->
        val x = i % width - 30
        // Index i maps to x = i % width − 30 and y = i / width − 30. For example, width 260 and i
        // = 260 × 40 + 50 give x = 20 and y = 10, which is inside the code, so the pixel is 0
        // wherever that bit is set.
        val y = i / width - 30
        if (withCode && x in 0 until qr.width && y in 0 until qr.height && qr.get(x, y)) 0 else 255
    }

    /** The gallery's answer to img_btn: a photo, with the QR code or without. */
    private fun pick(scanner: ScanActivity, withCode: Boolean, stream: (ByteArray) -> InputStream = { it.inputStream() }) {
        scanner.findViewById<View>(R.id.img_btn).performClick()
        val pick = shadowOf(scanner).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_PICK, pick.action)
        // Multiplying the luma by 0x010101 copies it into red, green and blue, so 255 becomes
        // opaque white 0xffffffff.
        val pixels = luma(260, 260, withCode).map { 0xff000000.toInt() or (it * 0x010101) }.toIntArray()
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(pixels, 260, 260, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        val uri = Uri.parse("content://media/external/images/media/7")
        // The shadow resolver serves this stream when the scanner opens the URI.
        shadowOf(scanner.contentResolver).registerInputStream(uri, stream(png))
        shadowOf(scanner).receiveResult(pick, Activity.RESULT_OK, Intent().setData(uri))
    }

    /** The platform's getBitmap, which reads the picked photo and closes it; Robolectric's default answers a blank one. */
    @Implements(MediaStore.Images.Media::class)
    class GalleryImages {
        companion object {
            @JvmStatic
            @Implementation
            fun getBitmap(resolver: ContentResolver, uri: Uri): Bitmap? = resolver.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it) }
        }
    }

    /** The platform's NV21 to JPEG encoder of the whole frame, which Robolectric lacks. */
    @Implements(YuvImage::class)
    class PlatformYuvImage {
        @RealObject
        private lateinit var image: YuvImage

        @Implementation
        fun compressToJpeg(rect: Rect, quality: Int, stream: OutputStream): Boolean {
            val (w, h, yuv) = Triple(image.width, image.height, image.yuvData)
            val argb = IntArray(w * h) { i ->
                val l = yuv[i].toInt() and 0xff
                // NV21 holds w × h luma bytes, then V,U pairs shared by each 2×2 block. The pair
                // index is w × h + (row / 2) × w + the column rounded down to even. For example,
                // with w = 4 and i = 10 (row 2, column 2), this gives 16 + 4 + 2 = 22.
                val c = w * h + i / w / 2 * w + (i % w and 1.inv())
                val v = (yuv[c].toInt() and 0xff) - 128
                val u = (yuv[c + 1].toInt() and 0xff) - 128
                // When both chroma values are 128, u and v are 0, so red, green and blue all equal
                // the luma.
                val (r, g, b) = listOf(l + 1.402 * v, l - 0.344 * u - 0.714 * v, l + 1.772 * u).map { it.toInt().coerceIn(0, 255) }
                (0xff shl 24) or (r shl 16) or (g shl 8) or b
            }
            return Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, quality, stream)
        }
    }

    /**
     * Reads a private field by reflection to reach the scanner's camera.
     */
    private fun Any.field(name: String): Any = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this)

    @Test
    fun pickedPhotoOfQrCodeAnswersItsText() {
        val scanner = scan()!!.get()
        pick(scanner, withCode = true)
        answer(scanner)
        assertEquals(text, page.reply("scan")["data"].asString)
    }

    @Test
    fun livePreviewFrameWithQrCodeAnswersItsText() {
        val scanner = scan()!!.get()
        val holder = extract<ShadowSurfaceView>(scanner.findViewById<SurfaceView>(R.id.surfaceView)).fakeSurfaceHolder
        // Fires the scanner's own surface callbacks, as the system does when the surface is ready,
        // so the camera opens and the preview starts.
        holder.callbacks.toList().forEach { it.surfaceCreated(holder) }
        val camera = scanner.field("cameraOperation").field("camera") as Camera
        val size = camera.parameters.previewSize
        val y = luma(size.width, size.height, withCode = true).map { it.toByte() }
        // An NV21 frame is w × h luma bytes plus w × h / 2 chroma bytes; chroma of 128 leaves the
        // frame grey.
        shadowOf(camera).invokePreviewCallback((y + List(size.width * size.height / 2) { 128.toByte() }).toByteArray())
        // The scanner finishes itself once a frame decodes.
        TestApp.await("scanner finished") { scanner.takeIf { it.isFinishing } }
        answer(scanner)
        assertEquals(text, page.reply("scan")["data"].asString)
    }

    @Test
    fun photoWithoutCodeOrUnreadableKeepsScannerOpenAndBackCancels() {
        val scanner = scan()!!.get()
        pick(scanner, withCode = false)
        assertFalse(scanner.isFinishing)
        // This second photo holds the code but fails on close, so reading it throws and the
        // scanner stays open.
        pick(scanner, withCode = true) { object : ByteArrayInputStream(it) { override fun close() = throw IOException() } }
        assertFalse(scanner.isFinishing)
        scanner.findViewById<View>(R.id.back_img).performClick()
        answer(scanner)
        // Leaving through back answers empty data, not err.
        assertEquals("", page.reply("scan")["data"].asString)
    }

    @Test
    fun deniedCameraAnswersErr() {
        assertEquals(null, scan(PackageManager.PERMISSION_DENIED))
        // The err text is the app's fail_to_grant_camera_permission string.
        assertEquals(main.getString(R.string.fail_to_grant_camera_permission), page.reply("scan")["err"].asString)
    }
}
