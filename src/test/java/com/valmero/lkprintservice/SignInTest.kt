/*
 * Robolectric tests of the sign-in bridge calls and of the all-files-access gate for shared files.
 * Huawei sign-in is tested by registering the HMS package in the shadow package manager and
 * answering the activity the app starts. WeChat sign-in without the WeChat app is tested through
 * the bridge and then through WXEntryActivity.onResp, whose answer must reach the pending wxLogin
 * event. The last test denies the MANAGE_EXTERNAL_STORAGE app op and shares a file path. It checks
 * that the file reaches the page only after access is granted and the activity resumes.
 */
package com.valmero.lkprintservice

import android.app.Activity
import android.app.AppOpsManager
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.provider.Settings
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.valmero.lkprintservice.wxapi.WXEntryActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingWebView::class])
class SignInTest {
    /**
     * This registers a package named com.huawei.hwid, which is what the app's installed check
     * looks for.
     */
    private fun installHms() = shadowOf(TestApp.context.packageManager).installPackage(PackageInfo().apply { packageName = "com.huawei.hwid" })

    @Test
    fun checkHuaweiHmsFollowsTheInstalledApp() {
        val page = Page(TestApp.launch().get())
        // The JSON text is compared whole, so both the values and the field order are fixed.
        assertEquals("""{"is_install":false,"error_code":1}""", page.call("checkHuaweiHms")["data"].toString())
        installHms()
        assertEquals("""{"is_install":true,"error_code":0}""", page.call("checkHuaweiHms")["data"].toString())
    }

    @Test
    fun hwLoginSignsInThroughTheHmsApp() {
        val main = TestApp.launch().get()
        val page = Page(main)
        assertEquals(false, page.call("hwLogin")["data"].asJsonObject["is_install"].asBoolean)
        installHms()
        // An OK result with an authorizationCode extra must answer success and the code. A cancel
        // with no data must answer failure and no auth_code.
        for ((result, code) in listOf(Activity.RESULT_OK to "auth-123", Activity.RESULT_CANCELED to null)) {
            page.bridge.call("hw", "hwLogin", "")
            val signIn = shadowOf(main).nextStartedActivityForResult.intent
            assertEquals("com.huawei.hwid", signIn.`package`)
            shadowOf(main).receiveResult(signIn, result, code?.let { Intent().putExtra("authorizationCode", it) })
            val answer = page.reply("hw")["data"].asJsonObject
            assertEquals(code != null, answer["is_success"].asBoolean)
            // A missing auth_code gives null through the safe call, which matches the null
            // expected in the cancelled case.
            assertEquals(code, answer["auth_code"]?.asString)
        }
    }

    @Test
    fun weChatWithoutTheAppAndItsSendAuthAnswer() {
        val page = Page(TestApp.launch().get())
        // termsAgree comes first, because the app registers with WeChat there.
        page.call("termsAgree")
        assertEquals(false, page.call("checkWeChat")["data"].asJsonObject["is_install"].asBoolean)
        // Without WeChat installed, launching a mini program and opening customer service still
        // answer without err.
        assertNull(page.call("launchMiniProgram", """{"userName": "gh_1", "path": "/p"}""")["err"])
        assertNull(page.call("openCustomerService", """{"url": "https://work.example/kf"}""")["err"])
        page.bridge.call("wx", "wxLogin", """{"state": "s1"}""")
        // wxLogin answers at once under wx that WeChat is not installed.
        assertEquals("""{"is_install":false,"is_success":false}""", page.reply("wx")["data"].toString())
        val entry = Robolectric.buildActivity(WXEntryActivity::class.java).setup().get()
        // WXEntryActivity is expected to finish itself straight after setup.
        assertTrue(entry.isFinishing)
        entry.onResp(SendAuth.Resp().apply { errCode = 0; code = "wx-code" })
        // The errCode 0 response with a code is forwarded as a later wx reply, and reply reads the
        // latest one.
        assertEquals("wx-code", page.reply("wx")["data"].asJsonObject["auth_code"].asString)
    }

    @Test
    fun sharedFileNeedsAllFilesAccessBeforeItIsPrinted() {
        // A file-scheme path under shared storage is the case the app gates on all-files access.
        val share = Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///sdcard/Download/a.pdf"))
        val allFiles = { mode: Int -> shadowOf(TestApp.context.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, TestApp.context.applicationInfo.uid, TestApp.context.packageName, mode) }
        // MODE_IGNORED means all-files access is not granted when the app starts.
        allFiles(AppOpsManager.MODE_IGNORED)
        val controller = TestApp.launch(share)
        val page = Page(controller.get())
        // With the share pending and no access, the app must show the page dialog named
        // showManageExtStoragePermission.
        assertTrue(page.scripts().any { it.startsWith("window.showDialog(") && it.endsWith("`showManageExtStoragePermission`)") })
        page.call("loadSendFileReady")
        val printed = { page.scripts().count { it == "window.loadSendFile()" } }
        // This is a baseline count of loadSendFile evaluations, so that only the evaluations
        // caused by the resumes below are counted.
        val before = printed()
        // In the first round settings open but access stays denied, so resuming loads nothing. The
        // second round grants access, and the resume must load the shared file exactly once.
        for (granted in listOf(false, true)) {
            page.call("showManageExtStoragePermission")
            assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, shadowOf(controller.get()).nextStartedActivity.action)
            if (granted) allFiles(AppOpsManager.MODE_ALLOWED)
            // Pause then resume stands for the user coming back from the settings screen.
            controller.pause().resume()
            TestApp.idle()
            assertEquals(before + (if (granted) 1 else 0), printed())
        }
        assertFalse(controller.get().isFinishing)
    }
}
