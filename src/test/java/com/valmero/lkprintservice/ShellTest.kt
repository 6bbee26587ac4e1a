/*
 * Robolectric tests of the main activity's shell around its web page. Each test starts a fresh app
 * through TestApp.launch and wraps the activity in Page. It then drives the externalCall bridge or
 * the web chrome client the way page script would. It checks the scripts, started intents, toasts,
 * permission requests and network bindings that result. Replies are read back from the
 * customEventHook scripts the recording WebView keeps, so asynchronous answers such as permission
 * or Wi-Fi results are awaited by event name after the system side has been simulated.
 */
package com.valmero.lkprintservice

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import com.tencent.mm.opensdk.constants.ConstantsAPI
import io.sentry.Sentry
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/**
 * RecordingWebView stands in for the platform WebView, so loaded URLs, evaluated scripts, back
 * navigation and JavaScript interfaces can be read back by the tests.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class ShellTest {
    /**
     * Two distinct content URIs let the tests tell single shares from multiple ones and check the
     * order of the answer.
     */
    private val doc1 = Uri.parse("content://docs/1.pdf")
    private val doc2 = Uri.parse("content://docs/2.pdf")

    /** The page's file input with this accept; answers what the app hands it. */
    private fun choose(page: Page, accept: String): MutableList<Array<Uri>?> {
        // The callback appends every answer. Callers use single() to check that the app answered
        // exactly once: an empty list means no answer yet, and a null element means the app
        // answered with no files.
        val got = mutableListOf<Array<Uri>?>()
        page.web.webChromeClient.onShowFileChooser(page.webView, ValueCallback { got.add(it) }, object : WebChromeClient.FileChooserParams() {
            // MODE_OPEN_MULTIPLE allows the app to answer several URIs, which the .pdf case in the
            // upload test relies on.
            override fun getMode() = MODE_OPEN_MULTIPLE
            override fun getAcceptTypes() = arrayOf(accept)
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent()
        })
        // The list may still be empty when returned; callers that open a system picker read it
        // only after delivering the activity result.
        return got
    }

    @Test
    fun pageReadyShowsTheWebViewAndLoadsSharedFiles() {
        // A single shared PDF gives the page a pending file to load.
        val main = TestApp.launch(Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, doc1)).get()
        val page = Page(main)
        // The page reports it is ready; the app is expected to reveal the WebView and evaluate
        // window.loadSendFile() straight away.
        page.call("loadSendFileReady")
        assertEquals(View.VISIBLE, page.webView.visibility)
        assertTrue(page.scripts().contains("window.loadSendFile()"))
        // The loading view is checked only after the main looper has run two seconds of virtual
        // time, allowing for delayed posts.
        ShadowLooper.shadowMainLooper().idleFor(Duration.ofSeconds(2))
        assertEquals(View.GONE, main.findViewById<View>(R.id.loadingView).visibility)
    }

    @Test
    fun sharedFilesReachTheSendPrintChooserOnce() {
        // Each pair is a share intent and the URIs the send-print chooser should receive: a single
        // SEND stream, a SEND_MULTIPLE list kept in order, and a VIEW whose data is the file.
        val shares = listOf(
            Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, doc1) to listOf(doc1),
            Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, arrayListOf(doc1, doc2)) to listOf(doc1, doc2),
            Intent(Intent.ACTION_VIEW).setDataAndType(doc2, "application/pdf") to listOf(doc2))
        for ((share, uris) in shares) {
            val page = Page(TestApp.launch(share).get())
            // The .send_print accept type asks for the shared files, and the first such request
            // gets them.
            assertEquals(uris, choose(page, ".send_print").single()!!.toList())
            assertNull(choose(page, "*/*").single())
        }
        // The plain launcher intent carries no shared files, so .send_print is answered with null.
        assertNull(choose(Page(TestApp.launch().get()), ".send_print").single())
    }

    @Test
    fun uploadChooserOffersPickerAndCameraAndAnswersTheChosenFiles() {
        val main = TestApp.launch().get()
        val page = Page(main)
        // An image accept type must start a chooser whose main intent is GET_CONTENT and whose
        // first initial intent is a camera capture.
        val photo = choose(page, "image/*")
        val chooser = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.action)
        val camera = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!![0] as Intent
        val output = camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // The camera's output URI must come from the app's own FileProvider authority.
        assertEquals("com.valmero.lkprintservice.fileProvider", output.authority)
        // An OK result with no data intent stands for a finished camera capture, and the answer is
        // then a single file-scheme URI.
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, null)
        assertEquals("file", photo.single()!!.single().scheme)

        // A non-image accept type opens GET_CONTENT directly, without a chooser around it.
        val files = choose(page, ".pdf")
        val picker = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, picker.action)
        // Multiple picks come back as ClipData items, here doc1 then doc2, and must be answered in
        // that order.
        val picks = Intent().apply { clipData = ClipData.newRawUri("", doc1).apply { addItem(ClipData.Item(doc2)) } }
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, picks)
        assertArrayEquals(arrayOf(doc1, doc2), files.single())

        val cancelled = choose(page, ".pdf")
        // A cancelled picker must still answer the callback, with null, so that the page's file
        // input is released.
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertNull(cancelled.single())
    }

    @Test
    fun connectWifiRequestsTheSetupNetworkAndBindsTheProcess() {
        val page = Page(TestApp.launch().get())
        val connectivity = TestApp.context.getSystemService(ConnectivityManager::class.java)
        // The answer arrives asynchronously, so bridge.call is used with a fixed event name that
        // is read back later.
        page.bridge.call("wifi", "connectWifi", "")
        // This waits until the app has registered exactly one network callback with the
        // connectivity manager.
        val callback = TestApp.await("network request") { shadowOf(connectivity).networkCallbacks.singleOrNull() }
        val network = ShadowNetwork.newInstance(7)
        callback.onAvailable(network)
        // Availability answers result true and binds the whole process to that network.
        assertEquals(true, page.reply("wifi")["data"].asJsonObject["result"].asBoolean)
        assertEquals(network, connectivity.boundNetworkForProcess)
        callback.onLost(network)
        // Losing the network unbinds the process again.
        assertNull(connectivity.boundNetworkForProcess)
        callback.onUnavailable()
        // Unavailable answers false. reply returns the latest wifi answer, so this reads the
        // second one.
        assertEquals(false, page.reply("wifi")["data"].asJsonObject["result"].asBoolean)
    }

    @Test
    fun termsAgreeStartsSentryAndRegistersWithWeChat() {
        val page = Page(TestApp.launch().get())
        // Agreeing to the terms is expected to start crash reporting and WeChat registration
        // together.
        page.call("termsAgree")
        assertTrue(Sentry.isEnabled())
        // Sentry is closed so that its global state does not carry into later tests in the same
        // process.
        Sentry.close()
        // The app must have registered a receiver for WeChat's refresh broadcast.
        assertTrue(shadowOf(TestApp.context).registeredReceivers.any { it.intentFilter.hasAction(ConstantsAPI.ACTION_REFRESH_WXAPP) })
    }

    @Test
    fun versionQuitLinksAndMarket() {
        val main = TestApp.launch().get()
        val page = Page(main)
        // getVersion answers synchronously; its data carries the version name and code plus device
        // fields.
        val version = page.call("getVersion")["data"].asJsonObject
        assertEquals("3.0.0", version["versionName"].asString)
        assertEquals(30, version["versionCode"].asInt)
        assertTrue(listOf("brand", "model", "osVersion", "lang").all { version.has(it) })
        page.call("openLink", """{"link": "https://help.example/print"}""")
        assertEquals(Uri.parse("https://help.example/print"), shadowOf(main).nextStartedActivity.data)
        // openLink with no link answers with a non-empty err.
        assertTrue(page.call("openLink", "{}")["err"].asString.isNotEmpty())
        page.call("openAppMarket")
        // The market link must target the app's own package id.
        assertEquals("market://details?id=com.valmero.lkprintservice", shadowOf(main).nextStartedActivity.dataString)
        page.call("quitApp")
        assertTrue(main.isFinishing)
    }

    @Test
    fun mediaAndCameraPermissions() {
        val main = TestApp.launch().get()
        val page = Page(main)
        page.bridge.call("media", "requestMediaPermission", "")
        // answerPermissions gives one result per requested permission, with the last one repeated,
        // so a single GRANTED grants everything requested.
        TestApp.answerPermissions(main, PackageManager.PERMISSION_GRANTED)
        assertEquals("ok", page.reply("media")["data"].asString)
        page.bridge.call("no media", "requestMediaPermission", "")
        // GRANTED then DENIED means one permission is refused, and the app answers with the media
        // failure string.
        TestApp.answerPermissions(main, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED)
        assertEquals(main.getString(R.string.fail_to_grant_media_permission), page.reply("no media")["err"].asString)
        page.bridge.call("interrupted", "requestMediaPermission", "")
        // No results stands for an interrupted dialog; the app then answers with the camera
        // failure string, not the media one.
        TestApp.answerPermissions(main)
        assertEquals(main.getString(R.string.fail_to_grant_camera_permission), page.reply("interrupted")["err"].asString)
        // With autoRequest false, the app answers false at once because camera permission is not
        // yet granted.
        assertEquals(false, page.call("hasCameraPermission", """{"autoRequest": false}""")["data"].asBoolean)
        page.bridge.call("cam", "hasCameraPermission", """{"autoRequest": true}""")
        TestApp.answerPermissions(main, PackageManager.PERMISSION_DENIED)
        assertEquals(main.getString(R.string.fail_to_grant_camera_permission), page.reply("cam")["err"].asString)
        shadowOf(TestApp.context).grantPermissions(Manifest.permission.CAMERA)
        // Once the camera permission is granted, autoRequest true answers true straight away.
        assertEquals(true, page.call("hasCameraPermission", """{"autoRequest": true}""")["data"].asBoolean)
    }

    @Test
    fun backGoesBackInThePageThenQuitsOnASecondPressAtItsRoot() {
        val main = TestApp.launch().get()
        val page = Page(main)
        // Each back press is expected to evaluate a script, and the test supplies its boolean
        // result through the recorded callback.
        page.web.setCanGoBack(true)
        main.onBackPressed()
        // An answer of false leads the app to go back once in the WebView.
        page.web.lastEvaluatedJavascriptCallback.onReceiveValue("false")
        assertEquals(1, page.web.goBackInvocations)
        main.onBackPressed()
        page.web.lastEvaluatedJavascriptCallback.onReceiveValue("true")
        // An answer of true makes the first press show only the quit-again toast, without
        // finishing.
        assertEquals(main.getString(R.string.quit_again), ShadowToast.getTextOfLatestToast())
        assertTrue(!main.isFinishing)
        main.onBackPressed()
        page.web.lastEvaluatedJavascriptCallback.onReceiveValue("true")
        // A second true press finishes the activity.
        assertTrue(main.isFinishing)
    }

    @Test
    fun getLogAnswersTheAppsOwnLogLines() {
        val page = Page(TestApp.launch().get())
        // getVersion writes a log line under the app's tag, and getLog must then return that line.
        page.call("getVersion")
        // Both empty params and a zero recentMilliseconds must still include the line.
        for (params in listOf("", """{"recentMilliseconds": 0}""")) {
            assertTrue(page.call("getLog", params)["data"].asString.contains("I/LKCloudPrint: getVersion: 3.0.0 30"))
        }
    }
}
