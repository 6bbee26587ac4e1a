/*
 * Runs a WebView shell for a printing service and lets the page call native code. onCreate
 * installs a crash reporter, gets the print and USB managers, registers a USB receiver, prepares
 * the WebView and loads the web UI. RegisterExtCall exposes native functions to the page as
 * window.externalCall; some return a value at once, others keep a callback in a field until a
 * permission prompt or child activity reports back through onRequestPermissionsResult or
 * onActivityResult. Each such field is cleared after it is answered. Files shared into the app are
 * read once per activity instance in processIntent and kept in sendFileUriList. They are handed to
 * the page only after it signals readiness, through its file chooser with a special accept value.
 */
package com.valmero.lkprintservice

import android.Manifest
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import android.net.wifi.ScanResult
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.provider.MediaStore
import android.provider.Settings
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.WindowInsets
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner

import cn.hutool.core.util.ObjectUtil

import com.google.gson.JsonArray
import com.google.gson.JsonParser
import com.hjq.permissions.Permission
import com.hjq.permissions.XXPermissions
import com.huawei.hms.api.HuaweiApiAvailability
import com.huawei.hms.ml.scan.HmsScan
import com.huawei.hms.support.account.AccountAuthManager
import com.huawei.hms.support.account.request.AccountAuthParams
import com.huawei.hms.support.account.request.AccountAuthParamsHelper
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram
import com.tencent.mm.opensdk.modelbiz.WXOpenCustomerServiceChat
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import io.sentry.Sentry
import io.sentry.android.core.SentryAndroid
import io.sentry.android.core.SentryLogcatAdapter

import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import java.util.stream.Collectors

/**
 * Receives USB-attach events from its own inner UsbReceiver through the BroadcastListener callback
 * onBroadcastReceived.
 */
class MainActivity : ComponentActivity(), BroadcastListener {
    val TAG = "LKCloudPrint"
    private lateinit var printMgmt: PrintMgmt
    private lateinit var usbPrinterMgmt: UsbPrinterMgmt
    private lateinit var usbReceiver: UsbReceiver

    /**
     * Request codes tell apart the flows that end in onRequestPermissionsResult and
     * onActivityResult. REQUEST_CODE_SCAN is used twice: first as the permission request code,
     * then as the activity request code for ScanActivity once the camera is granted.
     */
    private val REQUEST_CODE_SCAN = 1
    private val REQUEST_CODE_FILE_CHOOSER = 2
    private val REQUEST_CODE_INSTALL_SETTING_UNKNOWN_APP = 3
    private val REQUEST_CODE_REQ_MEDIA_PERMISSION = 4

    /**
     * Used only with startActivityForResult for the Huawei sign-in intent; onActivityResult
     * answers hwLoginCallback when this code comes back.
     */
    private val REQUEST_CODE_HW_LOGIN = 1003

    /**
     * Passed as corpId on every WXOpenCustomerServiceChat request made by openCustomerService.
     */
    private val WX_CORP_ID = "WX_CORP_ID_PLACEHOLDER"

    private lateinit var wxApi: IWXAPI
    /**
     * Stays null until regToWx runs, so onDestroy only unregisters a receiver that was actually
     * registered.
     */
    private var wxRefreshReceiver: BroadcastReceiver? = null

    private lateinit var handler: Handler
    private lateinit var webView: WebView
    private lateinit var loadingView: LinearLayout
    /**
     * The WebView file-chooser callback. onShowFileChooser stores it, and the
     * REQUEST_CODE_FILE_CHOOSER branch of onActivityResult answers it with the picked URIs, or
     * with null on cancel, and then clears it.
     */
    private var mUploadCallBack: ValueCallback<Array<Uri>>? = null
    /**
     * The temp file the camera writes into. onActivityResult uses it when the chooser returns with
     * a null data Intent, which is how a camera capture comes back.
     */
    private var mCameraFile: File? = null
    /**
     * Doubles as a busy flag. While it is non-null, a second scanQrcode call returns without ever
     * answering its own callback.
     */
    private var scanCodeCallback: JSExternalCall.Callback? = null
    /**
     * Pending answer for requestMediaPermission or hasCameraPermission. While it is set,
     * requestMediaPermission ignores new calls and hasCameraPermission answers false.
     */
    private var requestMediaPermCallback: JSExternalCall.Callback? = null
    /**
     * Checked when the unknown-sources settings screen returns. If it is non-empty, installApk
     * runs on it and it is reset to empty.
     */
    private var downloadFilePath = ""
    /**
     * Shared-file URIs waiting for the page. onPrintNow sets it; onShowFileChooser hands it over
     * once for the special accept value and then sets it back to null.
     */
    private var sendFileUriList: Array<Uri>? = null
    /**
     * Becomes true once the page calls loadSendFileReady. Before that, onPrintNow cannot push
     * files, and the page pulls them itself when it reports ready.
     */
    private var loadSendFileReady = false
    /**
     * False until the first loadSendFileReady call. It gates the USB permission prompt and makes
     * the loading fade run only once.
     */
    private var webviewReady = false
    /**
     * Base URI the page was loaded from. isAppOrigin compares navigations against it.
     */
    private var appUri: Uri? = null
    /**
     * Makes processIntent act once per activity instance, although onResume calls it on every
     * resume.
     */
    var intentConsumed:Boolean = false

    /**
     * Static slots for login callbacks. wxLoginCallback is lateinit, so reading it before any
     * wxLogin call throws. hwLoginCallback is set by hwLogin and cleared after the
     * REQUEST_CODE_HW_LOGIN result.
     */
    companion object {
        const val APP_ID = "WX_APP_ID_PLACEHOLDER"
        lateinit var wxLoginCallback: JSExternalCall.Callback
        var hwLoginCallback: JSExternalCall.Callback? = null
    }

    /**
     * Uses the process-wide lifecycle, so it is true whenever any activity of this process is at
     * least STARTED (visible), not only this one.
     */
    fun isAppInForeground(): Boolean {
        return ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
    }
    /**
     * Called by UsbReceiver on attach. It asks for USB permission only when the app is visible and
     * the page has reported ready; on grant the page reloads its printer list. In every other case
     * the event is logged and dropped, with no later retry.
     */
    override fun onBroadcastReceived(usbDevice: UsbDevice) {
        Log.d(TAG, ">>>>>> onBroadcastReceived:usbDevice ")
        if (isAppInForeground() && webviewReady) {
            usbPrinterMgmt.RequestUSBPermission(this, usbDevice) {
                Log.d(TAG, ">>>>>> onBroadcastReceived:  RequestUSBPermission RES " + it + " ")
                if (it) {
                    webView.evaluateJavascript("window.reloadUsbPrinter()"){}
                }
            }
        } else {
            Log.d(TAG, "onReceive: ignore background")
        }
    }
    /**
     * By the time onResume runs, onCreate has set up webView, which onPrintNow uses. The
     * intentConsumed guard makes every later resume a no-op.
     */
    override fun onResume() {
        super.onResume()
        val intent = getIntent()
        val action: String? = intent.action
        val type: String? = intent.type
        Log.i(TAG, "onResume: action: ${action} type: ${type}")
        processIntent()
    }
    /**
     * Maps the launch intent to onPrintNow. SEND and VIEW deliver one file, SEND_MULTIPLE several,
     * and each needs a non-null MIME type; for example, ACTION_VIEW with a null type does nothing.
     * The flag is set before any work, so a throw in onPrintNow is not retried on the next resume.
     */
    private fun processIntent()
    {
        if (intentConsumed) {
            return
        }
        intentConsumed = true
        val intent = getIntent()
        val action: String? = intent.action
        val type: String? = intent.type
        Log.i(TAG, "processIntent: action: ${action} type: ${type}")
        if (Intent.ACTION_SEND == action && type != null) {
            Log.i(TAG, "onCreate: ACTION_SEND ${type}")
            onPrintNow(webView, false)
        } else if (Intent.ACTION_SEND_MULTIPLE == action && type != null) {
            Log.i(TAG, "onCreate: ACTION_SEND_MULTIPLE ${type}")
            onPrintNow(webView, true)
        } else if (Intent.ACTION_VIEW == action && type != null) {
            Log.i(TAG, "onCreate: ACTION_VIEW ${type}")
            onPrintNow(webView, false)
        }
    }

    /**
     * The handler that was installed before ours, saved so crashes can still be passed on to it.
     */
    private var defaultExceptionHandler: Thread.UncaughtExceptionHandler? = null
    /**
     * Reports an uncaught exception to Sentry and then delegates to the previous handler, so the
     * normal crash handling still runs. Sentry itself is initialised only when the page calls
     * termsAgree.
     */
    private val exceptionHandler: Thread.UncaughtExceptionHandler =
        Thread.UncaughtExceptionHandler { t, e -> // 处理并上报异常
            Sentry.captureException(java.lang.Exception(e))
            defaultExceptionHandler?.uncaughtException(t, e)
        }

    /**
     * Order matters here. The crash handler goes in first. The managers exist before the USB
     * receiver is registered. setContentView precedes findViewById. handler is created before
     * initWebview, which passes it to RegisterExtCall. appUri is set before the page can navigate
     * and reach shouldOverrideUrlLoading.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler(exceptionHandler)

        printMgmt = PrintMgmt.getInstance(this)
        usbPrinterMgmt =  UsbPrinterMgmt.getInstance(this)

        usbReceiver = UsbReceiver(this)
        usbPrinterMgmt.Register(usbReceiver)

        printMgmt.loadFromPersistData()

        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT)
        setContentView(R.layout.activity_bootstrap)
        webView = findViewById(R.id.webview)
        loadingView = findViewById(R.id.loadingView)

        initViewLayout()
        handler = Handler(Looper.getMainLooper())
        initWebview()

        // Debuggable builds load the page from a development server on the local network; other
        // builds load the published web bundle.
        var url = if (isApkInDebug(this)) {
            "http://192.168.5.200/#/webview"
        } else {
            "https://app.example/app/release-android/30/index.html"
        }

        appUri = Uri.parse(url)
        webView.loadUrl(url)
    }

    /**
     * The original crash handler is restored only if ours is still the installed default, so a
     * handler installed later by other code is left in place.
     */
    override fun onDestroy() {
        super.onDestroy()
        usbPrinterMgmt.UnRegister(usbReceiver)
        wxRefreshReceiver?.let { unregisterReceiver(it) }
        if (Thread.getDefaultUncaughtExceptionHandler() === exceptionHandler) {
            Thread.setDefaultUncaughtExceptionHandler(defaultExceptionHandler)
        }
    }

    /**
     * Lays the content out edge to edge. On R and above, the status bar is hidden and the
     * navigation bar kept; older versions use the legacy layout flags, plus a light navigation bar
     * from O. In each case the decor view is padded only at the bottom by the system-bar inset;
     * for example, a 48px navigation bar gives bottom padding 48 and top padding 0.
     */
    fun initViewLayout() {
        enableEdgeToEdge()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false) // 可选：启用沉浸式全屏
            val controller = window.insetsController
            if (controller != null) {
                controller.show(WindowInsets.Type.navigationBars()) // 显示导航栏
                controller.hide(WindowInsets.Type.statusBars()) // 可选：隐藏状态栏
            }
            ViewCompat.setOnApplyWindowInsetsListener(window.decorView) { view, insets ->
                val systemBarsInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars())
                view.setPadding(0, 0, 0, systemBarsInsets.bottom) // 底部留出导航栏高度
                insets
            }

        } else {
            // Android 10 及以下：使用传统方式
            window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION)

            // 导航栏使用浅色样式
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                window.decorView.systemUiVisibility =
                    window.decorView.systemUiVisibility or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
            }

            ViewCompat.setOnApplyWindowInsetsListener(window.decorView) { view, insets ->
                val systemBarsInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars())
                view.setPadding(0, 0, 0, systemBarsInsets.bottom) // 底部留出导航栏高度
                insets
            }
        }
        // Returns the insets unconsumed, so child views still receive them after the decor view
        // has applied its bottom padding.
        ViewCompat.setOnApplyWindowInsetsListener(window.decorView) { view, insets ->
            val systemBarsInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            view.setPadding(0, 0, 0, systemBarsInsets.bottom) // 底部留出导航栏高度
            insets
        }
    }

    /**
     * Turns on JavaScript and DOM storage for the web UI. It allows file and content access, and
     * enables remote debugging only for debuggable builds. RegisterExtCall runs here, before
     * loadUrl in onCreate, because an interface added with addJavascriptInterface is seen only by
     * pages loaded after it.
     */
    fun initWebview() {
        webView.settings.javaScriptEnabled = true
        WebView.setWebContentsDebuggingEnabled(isApkInDebug(this))
        webView.settings.domStorageEnabled = true
        webView.settings.allowContentAccess = true
        webView.settings.allowFileAccess = true
        webView.settings.cacheMode = WebSettings.LOAD_DEFAULT
        webView.webViewClient = object : WebViewClient() {
            // Navigations with the same scheme, host and port as appUri are loaded in this
            // WebView. Any other URI, such as a mailto: or market: link, goes to an external app
            // through ACTION_VIEW. When no app can handle it the failure is only logged, and the
            // navigation is still cancelled because true is returned.
            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest
            ): Boolean {
                if (isAppOrigin(request.url)) {
                    view.loadUrl(request.url.toString())
                    return true
                }
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, request.url))
                } catch (e: Exception) {
                    Log.w(TAG, "shouldOverrideUrlLoading: cannot open ${request.url}", e)
                }
                return true
            }

            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest,
                error: WebResourceError
            ) {
                super.onReceivedError(view, request, error)
                SentryLogcatAdapter.e(TAG, "webview onReceivedError: $error")
            }
        }

        webView.webChromeClient =  object : WebChromeClient() {
            override fun onShowFileChooser(
                webview: WebView,
                filePathCallback: ValueCallback<Array<Uri>>,
                fileChooserParams: FileChooserParams
            ): Boolean {
                mUploadCallBack = filePathCallback
                val acceptTypes = fileChooserParams.acceptTypes
                Log.i(TAG, "onShowFileChooser: 发送打印 " + acceptTypes[0])
                // 特殊的 accept 值, 拉起发送打印功能
                if (acceptTypes.size == 1 && (acceptTypes[0] == ".send_print" || acceptTypes[0] == "*/*")) {
                    if (sendFileUriList.isNullOrEmpty()) {
                        filePathCallback.onReceiveValue(null);
                        return true
                    } else {
                        val fileList = sendFileUriList as Array<Uri>
                        filePathCallback.onReceiveValue(fileList)
                        sendFileUriList = null
                        return true
                    }
                } else if (acceptTypes.size == 1 && acceptTypes[0] == "image/*") {
                    // 特殊的 accept 值, 拉起 image 选择
                    showFileChooser("image")
                } else {
                    showFileChooser("file")
                }
                return true
            }
        }
        RegisterExtCall(webView, handler)
    }

    /**
     * Compares only scheme, host and port; the path and fragment are ignored. Uri.getPort gives -1
     * when the port is not written, so against a base with no explicit port, a URL that writes
     * ":80" does not match. Before appUri is set, the answer is always false.
     */
    private fun isAppOrigin(uri: Uri): Boolean {
        val base = appUri ?: return false
        return uri.scheme == base.scheme && uri.host == base.host && uri.port == base.port
    }

    /**
     * Opens this app's unknown-sources setting on O and later, and the general security settings
     * before that. The result returns through onActivityResult under
     * REQUEST_CODE_INSTALL_SETTING_UNKNOWN_APP. A null context returns without doing anything; any
     * other context must be an Activity, because of the cast.
     */
    fun startInstallPermissionSettingActivity(
        context: Context?,
    ) {
        if (context == null) {
            return
        }
        val packageURI = Uri.parse("package:" + context.packageName);
        val intent = Intent();

        intent.setData(packageURI);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            intent.setAction(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);

        } else {
            intent.setAction(Settings.ACTION_SECURITY_SETTINGS);

        }
        (context as Activity).startActivityForResult(intent, REQUEST_CODE_INSTALL_SETTING_UNKNOWN_APP);
    }

    /**
     * Returns silently when the file does not exist. The APK is exposed through a FileProvider
     * content URI whose authority is packageName + ".fileprovider", and
     * FLAG_GRANT_READ_URI_PERMISSION lets the installer read it.
     */
    fun installApk(context: Context, filepath: String) {
        val apk = File(filepath)
        if (!apk.exists()) {
            return
        }
        val intent = Intent(Intent.ACTION_VIEW)
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.setDataAndType(FileProvider.getUriForFile(
            context,
            context.packageName + ".fileprovider",
            apk
        ), "application/vnd.android.package-archive")
        context.startActivity(intent)
    }

    /**
     * A single Toast reused by showToast, so a new message replaces the one on screen.
     */
    private lateinit var toast: Toast

    /**
     * Cross-fades from the loading view to the page over 1500 ms. The WebView's alpha is set to 0
     * before it becomes visible so it does not flash in. The loading view is set to GONE when its
     * fade ends, so it no longer takes space or touches.
     */
    private fun fadeLoading() {
        webView.alpha = 0f
        webView.visibility = View.VISIBLE
        webView.animate().alpha(1f).setDuration(1500).setListener(null)
        loadingView.animate()
            .alpha(0f)
            .setDuration(1500)
            .setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animator: Animator) {
                    loadingView.visibility = View.GONE
                }
            })
    }

    /**
     * Reads FLAG_DEBUGGABLE from the application flags; any exception counts as not debuggable.
     */
    fun isApkInDebug(context: Context): Boolean {
        return try {
            val info: ApplicationInfo = context.applicationInfo
            (info.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Time of the last back press that showed the quit hint. A second press within 1000 ms of it
     * closes the activity.
     */
    var exitTouchTime: Long = 0

    /**
     * Builds one JSExternalCall and registers every native function on it. Functions registered
     * with register return their result directly. Those registered with registerWithCallback
     * answer later through callback.onResponse(result, error), where exactly one of the two is
     * normally non-null.
     */
    fun RegisterExtCall(webView: WebView, handler: Handler) {
        val extCall = JSExternalCall(webView, handler)
        val storage = Storage(this)
        // The page calls this when it can accept shared files. If files arrived earlier,
        // window.loadSendFile() is triggered now; together with onPrintNow this covers both orders
        // of share and page load. The first call also fades the page in. View and WebView work is
        // posted with runOnUiThread, since views must be touched on the main thread.
        extCall.register("loadSendFileReady", object : JSExternalCall.Func {
            override fun apply(paramsJson: String?): Any? {
                loadSendFileReady = true
                if (sendFileUriList != null) {
                    runOnUiThread {
                        this@MainActivity.webView.evaluateJavascript("window.loadSendFile()",null)
                    }
                }
                if (!webviewReady) {
                    webviewReady = true
                    runOnUiThread { fadeLoading() }
                }
                return null;
            }
        })
        // Runs on its own thread. On Q and later it requests the fixed setup SSID as a Wi-Fi
        // network without the internet capability, and WifiNetworkCallback gets the callback.
        // Older versions add and enable a WifiConfiguration and answer directly. Any exception is
        // sent as the error and reported to Sentry.
        extCall.registerWithCallback("connectWifi", object: JSExternalCall.FuncWithCallback {
            override fun apply(paramsJson: String?, callback: JSExternalCall.Callback) {
                Thread {
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            val specifier = WifiNetworkSpecifier.Builder()
                                .setSsid("USBServer_Setup")
                                .build()
                            val request = NetworkRequest.Builder()
                                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
                                .addCapability(NetworkCapabilities.NET_CAPABILITY_TRUSTED)
                                .setNetworkSpecifier(specifier)
                                .build()
                            val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                            connectivityManager.requestNetwork(
                                request,
                                WifiNetworkCallback(connectivityManager, this@MainActivity, callback)
                            )
                        } else {
                            Log.d(TAG, "onCreate: USING wifiManager")
                            val wifiManager: WifiManager = getSystemService(Context.WIFI_SERVICE) as WifiManager
                            val scanResults: List<ScanResult> = wifiManager.scanResults
                            val wifiConfiguration = WifiConfiguration()
                            // WifiConfiguration expects the SSID wrapped in double quotes.
                            wifiConfiguration.SSID = "\"USBServer_Setup\""
                            wifiManager.isWifiEnabled = true
                            val hotspotNetworkId = wifiManager.addNetwork(wifiConfiguration)
                            val saveConfiguration = wifiManager.saveConfiguration()
                            val enableNetwork = wifiManager.enableNetwork(hotspotNetworkId, true)
                            // The result is true only when addNetwork returned an id other than -1
                            // and both saveConfiguration and enableNetwork succeeded. For example,
                            // addNetwork returning -1 gives false even if the later calls succeed.
                            val res = mapOf(
                                "result" to !(hotspotNetworkId == -1 || !saveConfiguration || !enableNetwork)
                            )
                            callback.onResponse(res, null)
                        }

                    } catch (e: Exception) {
                        e.printStackTrace()
                        callback.onResponse(null, e.message)
                        Sentry.captureException(e)
                    }
                }.start()
            }
        })

        // Sentry and the WeChat API start only after the page reports that the terms were
        // accepted. wxApi is lateinit, so checkWeChat, wxLogin, launchMiniProgram and
        // openCustomerService all need termsAgree to have run first.
        extCall.register("termsAgree", object : JSExternalCall.Func {
            override fun apply(paramsJson: String?): Any? {
                initSentry()
                regToWx()
                return null
            }
        })

        // The raw params JSON is passed unchanged to printMgmt.
        extCall.register("reportPrintSettings", object : JSExternalCall.Func {
            override fun apply(paramsJson: String?): Any? {
                printMgmt.storePrintSettings(paramsJson);
                return null
            }
        })

        // Returns this process's logcat output for a recent window. recentMilliseconds defaults to
        // 3600000 (one hour), and a value of 0 keeps that default. For example, 600000 gives a
        // start time ten minutes before now. The start time is formatted in the local time zone
        // and passed to logcat -t; --pid limits the output to this app.
        extCall.registerWithCallback("getLog", object :JSExternalCall.FuncWithCallback {
            override fun apply(paramsJson: String?, callback: JSExternalCall.Callback) {
                Thread {
                    var process: Process? = null
                    var bufferedReader: BufferedReader? = null
                    var bufferedErrorReader: BufferedReader? = null
                    try {
                        // sample paramsJson {"recentMilliseconds": 123456}
                        // 最近多少毫秒
                        var recentMilliseconds = 3600000;
                        if (paramsJson != null && paramsJson != "") {
                            val json = JsonParser.parseString(paramsJson).asJsonObject
                            val tmp = json.get("recentMilliseconds").asInt
                            if (tmp != 0) {
                                recentMilliseconds = tmp;
                            }
                        }

                        val pid = android.os.Process.myPid().toString()
                        val timeToQuery = Date(Date().time - recentMilliseconds)
                        val tz = TimeZone.getDefault();
                        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS")
                        simpleDateFormat.timeZone = tz
                        val timeStrToQuery =  simpleDateFormat.format(timeToQuery)
                        process = ProcessBuilder(
                            "logcat",
                            "--pid=$pid",
                            "-t",
                            timeStrToQuery
                        ).start()

                        // Reading ends at end of stream or at the first empty line, whichever
                        // comes first. Standard output is read before waitFor, because a child
                        // process blocked on a full output pipe would never exit.
                        var line: String?
                        bufferedReader = BufferedReader(
                            InputStreamReader(process.inputStream), 6144
                        )
                        val logContent = StringBuffer()
                        while (true) {
                            line = bufferedReader.readLine()
                            if (ObjectUtil.isEmpty(line)) {
                                break
                            }
                            logContent.append(line).append("\n")
                        }

                        // A non-zero exit code answers with the error stream's lines joined by ",
                        // " instead of the log content.
                        if (process.waitFor() != 0) {
                            bufferedErrorReader = BufferedReader(InputStreamReader(process.errorStream))
                            val errorContent = bufferedErrorReader.readLines().stream().collect(Collectors.joining(", "))
                            SentryLogcatAdapter.e(TAG, "logCatCmd error $errorContent")
                            callback.onResponse(null, errorContent)
                            return@Thread
                        }
                        callback.onResponse(logContent, null)
                    } catch (e: java.lang.Exception) {
                        SentryLogcatAdapter.e(TAG, "logCatCmd error " + e.message)
                        callback.onResponse(null, e.message)
                    } finally {
                        if (process != null) {
                            try {
                                process.destroy()
                            } catch (e: java.lang.Exception) {
                                SentryLogcatAdapter.e(TAG, "logCatCmdProcess destroy error " + e.message)
                            }
                        }
                        if (bufferedErrorReader != null) {
                            try {
                                bufferedErrorReader.close()
                            } catch (e: java.lang.Exception) {
                                SentryLogcatAdapter.e(TAG, "readBufferedReaderError close error " + e.message)
                            }
                        }
                        if (bufferedReader != null) {
                            try {
                                bufferedReader.close()
                            } catch (e: java.lang.Exception) {
                                SentryLogcatAdapter.e(TAG, "readBufferedReader close error " + e.message)
                            }
                        }
                    }
                }.start()
            }
        })

        // Needs deviceId and printerModel as strings and data as a JSON object. A missing or
        // mistyped field throws from Gson into JSExternalCall, and setDefaultParams is not called.
        extCall.register("reportLoadDefaultSetting", object : JSExternalCall.Func {
            override fun apply(paramsJson: String?): Any? {
                val json = JsonParser.parseString(paramsJson).asJsonObject
                printMgmt.setDefaultParams(
                    json.get("deviceId").asString,
                    json.get("printerModel").asString,
                    json.get("data").asJsonObject,
                );
                return null
            }
        })

        // Returns the app's version name and code together with the device brand, model, OS
        // release and the default locale's language code, for example "zh".
        extCall.register("getVersion", object : JSExternalCall.Func {
            override fun apply(paramsJson: String?): Any {
                val packageInfo: PackageInfo = packageManager.getPackageInfo(packageName, 0)
                val versionName: String = packageInfo.versionName
                val versionCode: Int = packageInfo.versionCode
                Log.i(TAG, "getVersion: $versionName $versionCode")

                val packageInfoParam = mutableMapOf<String, Any>()
                packageInfoParam["versionName"] = versionName
                packageInfoParam["versionCode"] = versionCode

                val brand = android.os.Build.BRAND
                val model = android.os.Build.MODEL
                val osVersion = android.os.Build.VERSION.RELEASE
                val lang: String = java.util.Locale.getDefault().getLanguage();
                packageInfoParam["brand"] = brand
                packageInfoParam["model"] = model
                packageInfoParam["osVersion"] = osVersion
                packageInfoParam["lang"] = lang

                return packageInfoParam
            }
        })

        extCall.registerWithCallback("getLatestVersion", CheckVersionFunc)

        extCall.register("getStorage", GetStorageFunc(storage, this))

        // Closes only this activity through finish.
        extCall.register("quitApp", object : JSExternalCall.Func {
            override fun apply(paramsJson: String?): Any? {
                finish()
                return null
            }
        })

        extCall.register("getChannel", object : JSExternalCall.Func {
            override fun apply(paramsJson: String?): Any? {
                return getChannel()
            }
        })

        // Stores each top-level entry under its key, using the JSON text of the value. So
        // {"a":"x"} stores the string "x" with its quotes, and {"n":1} stores 1. The first failed
        // save throws, and keys stored before it stay stored.
        extCall.register("setStorage", object : JSExternalCall.Func {
            override fun apply(paramsJson: String?): Any? {
                val paramsObj = JsonParser.parseString(paramsJson).asJsonObject
                for ((key, value) in paramsObj.entrySet()) {
                    val value = value.toString()
                    Log.i(TAG, "setStorage: $key > $value")
                    if (!storage.set(key, value)) {
                        throw Exception("保存失败")
                    }
                }
                return null
            }
        })

        // Needs userName and path as strings; both are passed straight to launchMiniProgram.
        extCall.register("launchMiniProgram", object : JSExternalCall.Func {
            override fun apply(paramsJson: String?): Any? {
                val json = JsonParser.parseString(paramsJson).asJsonObject
                val userName = json.get("userName").asString
                val path = json.get("path").asString
                launchMiniProgram(userName, path)
                return null
            }
        })

        // Keeps the callback in the companion slot and sends a SendAuth request carrying the
        // page's state value.
        extCall.registerWithCallback("wxLogin", object : JSExternalCall.FuncWithCallback {
            override fun apply(paramsJson: String?, callback: JSExternalCall.Callback) {
                val params = JsonParser.parseString(paramsJson).asJsonObject
                val state = params.get("state").asString

                if (!wxApi.isWXAppInstalled) {
                    val res = mapOf(
                        "is_install" to false,
                        "is_success" to false,
                    )
                    callback.onResponse(res, null);
                }
                wxLoginCallback = callback
                wxLogin(state)
            }
        })

        // Reports only whether the WeChat app is installed, using the wxApi created in regToWx.
        extCall.register("checkWeChat", object : JSExternalCall.Func {
            override fun apply(paramsJson: String?): Any? {
                val res = mapOf("is_install" to wxApi.isWXAppInstalled)
                return res;
            }
        })

        // A result code of 0 means Huawei Mobile Services is available; is_install is true only
        // then, and error_code repeats the raw code.
        extCall.register("checkHuaweiHms", object : JSExternalCall.Func {
            override fun apply(paramsJson: String?): Any? {
                val resultCode = HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(this@MainActivity)
                val res = mapOf(
                    "is_install" to (resultCode == 0),
                    "error_code" to resultCode,
                )
                return res;
            }
        })

        // When Huawei Mobile Services is unavailable, it answers at once with is_install false and
        // the error code. Otherwise it starts sign-in asking for profile and authorization code,
        // and onActivityResult answers hwLoginCallback under REQUEST_CODE_HW_LOGIN.
        extCall.registerWithCallback("hwLogin", object : JSExternalCall.FuncWithCallback {
            override fun apply(
                paramsJson: String?,
                callback: JSExternalCall.Callback
            ) {
                val isHuaweiHmsInstalledResultCode =
                    HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(this@MainActivity)
                if (isHuaweiHmsInstalledResultCode != 0) {
                    val res = mutableMapOf(
                        "is_install" to false,
                        "error_code" to isHuaweiHmsInstalledResultCode
                    )
                    callback.onResponse(res, null);
                    return
                }
                val authParam = AccountAuthParamsHelper(AccountAuthParams.DEFAULT_AUTH_REQUEST_PARAM)
                    .setProfile()
                    .setAuthorizationCode()
                    .createParams();
                val authService = AccountAuthManager.getService(this@MainActivity, authParam);
                hwLoginCallback = callback
                startActivityForResult(authService.getSignInIntent(), REQUEST_CODE_HW_LOGIN);
            }
        })

        // openLink does not catch a missing handler app, so that exception goes back through
        // JSExternalCall, unlike openAppMarket.
        extCall.register("openLink", object : JSExternalCall.Func {
            override fun apply(paramsJson: String?): Any? {
                val json = JsonParser.parseString(paramsJson).asJsonObject
                val link = json.get("link").asString
                openLink(link)
                return null
            }
        })

        extCall.register("openAppMarket", object : JSExternalCall.Func {
            override fun apply(paramsJson: String?): Any? {
                openAppMarket(packageName)
                return null
            }
        })

        extCall.register("openCustomerService", object : JSExternalCall.Func {
            override fun apply(paramsJson: String?): Any? {
                val params = JsonParser.parseString(paramsJson).asJsonObject
                val url = params.get("url").asString
                openCustomerService(url)
                return null;
            }
        })

        // Asks for permissions under REQUEST_CODE_SCAN. onRequestPermissionsResult then starts
        // ScanActivity if the camera is granted, and onActivityResult delivers the scanned text.
        extCall.registerWithCallback("scanQrcode", object : JSExternalCall.FuncWithCallback {
            override fun apply(paramsJson: String?, callback: JSExternalCall.Callback) {
                if (scanCodeCallback != null) {
                    return;
                }
                scanCodeCallback = callback;
                onCheckPermission(REQUEST_CODE_SCAN)
            }
        })

        // Ignores calls while an earlier request is pending. The answer, "ok" or an error string,
        // comes from onRequestPermissionsResult.
        extCall.registerWithCallback("requestMediaPermission",
            object : JSExternalCall.FuncWithCallback {
                override fun apply(paramsJson: String?, callback: JSExternalCall.Callback) {
                    if (requestMediaPermCallback != null) {
                        return
                    }
                    requestMediaPermCallback = callback;
                    onCheckPermission(REQUEST_CODE_REQ_MEDIA_PERMISSION)
                }
            })

        // Answers true at once if the camera is granted, whatever the media permission is. It
        // answers false without prompting when autoRequest is false or another media request is
        // pending. Otherwise it prompts and answers later through requestMediaPermCallback, with
        // "ok" or an error string rather than a boolean.
        extCall.registerWithCallback("hasCameraPermission",
            object : JSExternalCall.FuncWithCallback {
                override fun apply(paramsJson: String?, callback: JSExternalCall.Callback) {
                    val json = JsonParser.parseString(paramsJson).asJsonObject
                    val autoRequest = json.get("autoRequest").asBoolean
                    val hasCamera = ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                    val readMediaPermission = (
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                Manifest.permission.READ_MEDIA_IMAGES
                            } else {
                                Manifest.permission.READ_EXTERNAL_STORAGE
                            });
                    val hasMediaPermission = ContextCompat.checkSelfPermission(this@MainActivity, readMediaPermission) == PackageManager.PERMISSION_GRANTED

                    if (hasCamera) {
                        callback.onResponse(true, null);
                        return
                    }

                    if (!autoRequest)   {
                        callback.onResponse(false, null)
                        return
                    }

                    if (requestMediaPermCallback != null) {
                        callback.onResponse(false, null)
                        return
                    }
                    onCheckPermission(REQUEST_CODE_REQ_MEDIA_PERMISSION)
                    requestMediaPermCallback = callback
                }
            })

        // Starts the all-files access request and returns null at once; the outcome goes to
        // PrintPermissionCallback with the WebView.
        extCall.register("showManageExtStoragePermission", object : JSExternalCall.Func {
            override fun apply(paramsJson: String?): Any? {
                XXPermissions.with(this@MainActivity)
                    .permission(Permission.MANAGE_EXTERNAL_STORAGE)
                    .request( PrintPermissionCallback(this@MainActivity, webView))
                return null
            }
        })

        // Runs on its own thread and returns one map per printer, with the device name, IEEE 1284
        // id, product and vendor ids, and manufacturer and product names. Any exception becomes
        // the error message.
        extCall.registerWithCallback("getUsbDeviceList",
            object : JSExternalCall.FuncWithCallback {
                override fun apply(paramsJson: String?, callback: JSExternalCall.Callback) {
                    Thread {
                        try {
                            val printerSet = usbPrinterMgmt.GetPrinterList();
                            val res = mutableListOf<Any?>()
                            printerSet.forEach {
                                Log.i(TAG, "printerList: " + it)
                                val printer = hashMapOf<String, Any?>()
                                val usbDevice = it.usbDevice
                                printer["usbDeviceName"] = usbDevice.deviceName
                                printer["ieee1284id"] = it.ieee1284id
                                printer["pid"] = usbDevice.productId
                                printer["vid"] = usbDevice.vendorId
                                printer["manufacturer"] = it.manufacturerName
                                printer["product"] = it.productName
                                res.add(printer)
                            }
                            callback.onResponse(res, null);
                        } catch (e: Exception) {
                            callback.onResponse(null, e.message);
                        }
                    }.start()
                }
            }
        )

        // Needs deviceName and prnList, a JSON array of path strings. An unknown device throws
        // before any task is submitted; otherwise it returns whatever submitPrintTask returns.
        extCall.register("sendToUsbPrinter", object : JSExternalCall.Func {
            override fun apply(paramsJson: String?): Any? {
                val data  =  JsonParser.parseString(paramsJson).asJsonObject
                val deviceName = data.get("deviceName").asString
                val prnList : JsonArray = data.get("prnList").asJsonArray
                val fileList = mutableListOf<String>()
                prnList.forEach {
                    val path = it.asString
                    fileList.add(path)
                }

                val printer = usbPrinterMgmt.getByDeviceName(deviceName)
                if (printer == null) {
                    throw Exception("printer not exist")
                }
                return usbPrinterMgmt.submitPrintTask(deviceName, fileList);
            }
        })

        // Looks up a print task by the taskId string the page sends.
        extCall.register("getUsbTaskResult", object : JSExternalCall.Func {
            override fun apply(paramsJson: String?): Any? {
                val data  =  JsonParser.parseString(paramsJson).asJsonObject
                val taskId = data.get("taskId").asString
                return usbPrinterMgmt.getPrintTaskResult(taskId);
            }
        })

        extCall.register("setSessionId", SetSessionIdFunc(storage))

        // The page reaches every function registered above through window.externalCall.
        webView.addJavascriptInterface(extCall, "externalCall")
    }

    /**
     * Sample rates of 1.0 send every error event and every tracing transaction.
     */
    private fun initSentry() {
        SentryAndroid.init(this) { options ->
            options.dsn = "https://SENTRY_PUBLIC_KEY@sentry.example/38"
            // Set tracesSampleRate to 1.0 to capture 100% of transactions for tracing.
            options.sampleRate = 1.0
            options.tracesSampleRate = 1.0
        }
    }

    /**
     * Creates the WeChat API and registers APP_ID with it. It also listens for WeChat's refresh
     * broadcast and registers again when that arrives. Any earlier receiver is unregistered first,
     * so calling termsAgree twice does not stack receivers. The receiver is exported because the
     * broadcast comes from another app.
     */
    private fun regToWx() {
        // 通过WXAPIFactory工厂，获取IWXAPI的实例
        wxApi = WXAPIFactory.createWXAPI(this, APP_ID, true)
        // 将应用的appId注册到微信
        val registerApp = wxApi.registerApp(APP_ID)
        Log.i(TAG, "regToWx: registerApp " + registerApp)
        // 动态监听微信启动广播进行注册到微信
        wxRefreshReceiver?.let { unregisterReceiver(it) }
        wxRefreshReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                Log.i(TAG, "api.registerApp(APP_ID); 注册微信")
                // 将该app注册到微信
                wxApi.registerApp(APP_ID)
            }
        }
        ContextCompat.registerReceiver(this, wxRefreshReceiver, IntentFilter(ConstantsAPI.ACTION_REFRESH_WXAPP), ContextCompat.RECEIVER_EXPORTED)
    }

    /**
     * Opens the release build of the mini program named by userName, at the given path.
     */
    private fun launchMiniProgram(
        userName: String,
        path: String,
    ) {
        val req = WXLaunchMiniProgram.Req()
        req.userName = userName // 小程序原始id
        req.path = path // 拉起小程序页面的可带参路径 不填默认拉起小程序首页
        req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE
        wxApi.sendReq(req)

        Log.i(TAG, "launchMiniProgram: " + userName + " " + path)
    }

    /**
     * Asks for the snsapi_userinfo scope and returns the result of sendReq.
     */
    private fun wxLogin(state: String): Boolean {
        val req = SendAuth.Req()
        req.scope = "snsapi_userinfo" // 获取用户基本信息
        req.state = state // 用于验证请求是否有效
        val ok = wxApi.sendReq(req)
        Log.i(TAG, "wxLogin: " + state + " ok: " + ok)
        return ok
    }

    private fun openLink(link: String) {
        val uri = Uri.parse(link)
        val intent = Intent(Intent.ACTION_VIEW, uri)
        startActivity(intent)
    }

    /**
     * Opens this package's store page through a market: URI. If no store app handles it, the
     * exception is caught and reported to Sentry.
     */
    private fun openAppMarket(pkgName: String) {
        try {
            val uri = "market://details?id=${pkgName}";
            val viewIntent = Intent(Intent.ACTION_VIEW)
            viewIntent.data = Uri.parse(uri)
            startActivity(viewIntent)
        } catch (e: Exception) {
            e.printStackTrace()
            Sentry.captureException(e)
        }
    }

    /**
     * Opens a WeChat customer-service chat at the given URL under WX_CORP_ID.
     */
    private fun openCustomerService(url: String) {
        val req = WXOpenCustomerServiceChat.Req()
        req.corpId = WX_CORP_ID
        req.url = url;
        wxApi.sendReq(req)
    }

    /**
     * Reads the CHANNEL meta-data entry; it gives null if the entry is absent, and "common" if the
     * package lookup fails.
     */
    private fun getChannel(): String? {
        return try {
            val applicationInfo: ApplicationInfo = packageManager.getApplicationInfo(
                packageName,
                PackageManager.GET_META_DATA
            )
            applicationInfo.metaData.getString("CHANNEL")
        } catch (e: PackageManager.NameNotFoundException) {
            "common"
        }
    }

    /**
     * Always requests the camera and the media-read permission together, in that order.
     * onRequestPermissionsResult relies on index 0 being the camera and index 1 the media
     * permission. Media reads use READ_MEDIA_IMAGES on Tiramisu and later, and
     * READ_EXTERNAL_STORAGE before.
     */
    fun onCheckPermission(code: Int) {
        val readMediaPermission = (
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                Manifest.permission.READ_MEDIA_IMAGES
            } else {
                Manifest.permission.READ_EXTERNAL_STORAGE
            });

        Log.d(TAG, "onCheckPermission: $readMediaPermission")
        ActivityCompat.requestPermissions(
            this,
            arrayOf(
                Manifest.permission.CAMERA,
                readMediaPermission
            ),
            code
        )
    }

    /**
     * Opens this app's system details page, where the user can grant permissions by hand.
     */
    fun OpenAppSettings() {
        val intent = Intent()
        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        val uri: Uri = Uri.fromParts("package", packageName, null)
        intent.data = uri
        startActivity(intent)
    }

    fun onPrintNow(v: View, isMulti: Boolean) {
        val intent = getIntent();
        val uriList = getIntentUriList(intent, isMulti)
        sendFileUriList = uriList.toTypedArray()

        if (uriList.isEmpty()) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                (!XXPermissions.isGranted(this, Permission.MANAGE_EXTERNAL_STORAGE)) &&
                sendFileUriList!![0].scheme == ContentResolver.SCHEME_FILE) {

            webView.evaluateJavascript("window.showDialog(`受限于系统权限，需要获取所有文件权限才能打开钉钉分享文件`, `showManageExtStoragePermission`)", null)
            return;
        }

        if (loadSendFileReady) {
            Log.i(TAG, "onPrintNow: ");
            webView.evaluateJavascript("window.loadSendFile()",null);
        }
    }

    /**
     * SEND_MULTIPLE reads the EXTRA_STREAM list, and the !! throws when it is absent. A single
     * share uses EXTRA_STREAM, falling back to the intent data that ACTION_VIEW carries. Each URI
     * is then opened and its first line logged; a URI that cannot be read is reported to Sentry
     * but stays in the list.
     */
    private fun getIntentUriList(intent: Intent, isMulti: Boolean): ArrayList<Uri> {
        var uriList = arrayListOf<Uri>()

        if (isMulti) {
            uriList = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM)!!
        } else {
            var uri = intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
            if (uri == null) {
                uri = intent.getData()
            }
            if (uri != null) {
                uriList.add(uri)
            }
        }

        Log.i(TAG, "getIntentFile: uriList $uriList")

        uriList.forEach {
            try {
                val inputStream = getContentResolver().openInputStream(it);
                val buffReader = BufferedReader(InputStreamReader(inputStream));
                val first = buffReader.use { it.readLine() };
                Log.d(TAG, "getIntentUriList: $first")
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
                Sentry.captureException(e)
            }
        }

        return uriList
    }

    /**
     * Cancels the shown toast before setting new text, so rapid calls do not queue messages.
     */
    private fun showToast(text: String) {
        toast.cancel()
        toast.setText(text)
        toast.show()
    }

    /**
     * Asks the page whether it is at its root. evaluateJavascript returns JSON text, so only the
     * string "false" goes back in history; "true", "null" and anything else go to the exit logic.
     * For example, a press at 5000 ms shows the hint, one at 5800 ms (800 < 1000) closes the
     * activity, and one at 6200 ms shows the hint again.
     */
    override fun onBackPressed() {
        Log.i(TAG, "onBackPressed: ")
        val time = System.currentTimeMillis()
        webView.evaluateJavascript("window.isWebviewRoot()") {
            if ("false" == it) {
                webView.goBack()
            } else if (time - exitTouchTime < 1000) {
                finish()
            } else {
                Toast.makeText(
                    applicationContext,
                    getString(R.string.quit_again),
                    1000
                ).show()
                exitTouchTime = time
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // getOrNull treats a missing entry as denied, which covers the empty arrays returned when
        // the request is interrupted.
        val hasCamera = grantResults.getOrNull(0) == PackageManager.PERMISSION_GRANTED
        val hasMediaPermission = grantResults.getOrNull(1) == PackageManager.PERMISSION_GRANTED

        // Camera denied, whatever the request code. If the system would show no rationale, the app
        // settings page opens. Both pending callbacks get the camera failure message and are
        // cleared, so later requests are accepted again.
        if (!hasCamera) {
            val permissionReadExternal = (
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    Permission.READ_MEDIA_IMAGES
                } else {
                    Permission.READ_EXTERNAL_STORAGE
                }
             );
            val shouldShowCameraRequestPermission =
                ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.CAMERA
                )
            val shouldShowMediaRequestPermission =
                ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    permissionReadExternal
                )
            if (!shouldShowCameraRequestPermission) {
                OpenAppSettings()
            }

            // 提示用户开启权限
            if (scanCodeCallback != null) {
                scanCodeCallback!!.onResponse(
                    null, getString(R.string.fail_to_grant_camera_permission)
                )
                scanCodeCallback = null
            }
            if (requestMediaPermCallback != null) {
                requestMediaPermCallback!!.onResponse(
                    null, getString(R.string.fail_to_grant_camera_permission)
                )
                requestMediaPermCallback = null
            }
            return
        }

        // With the camera granted, a pending media request is answered from the media result
        // alone.
        if (requestMediaPermCallback != null) {
            if (hasMediaPermission) {
                requestMediaPermCallback!!.onResponse("ok", null)
            } else {
                requestMediaPermCallback!!.onResponse(null, getString(R.string.fail_to_grant_media_permission))
            }
            requestMediaPermCallback = null
        }

        // Only the scan flow goes on to the scanner; REQUEST_CODE_REQ_MEDIA_PERMISSION stops after
        // answering above.
        if (requestCode == REQUEST_CODE_SCAN) {
            val intent = Intent(this, ScanActivity::class.java);
            startActivityForResult(intent, REQUEST_CODE_SCAN)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Log.i(TAG, "onActivityResult: requestCode:$requestCode resultCode:$resultCode")
        if (data != null) {
            val dataUri = data.data
            val clipData = data.clipData
            Log.i(TAG, "onActivityResult: dataUri " + dataUri)
            Log.i(TAG, "onActivityResult: clipData " + clipData)
        }

        // Installs the remembered APK after the user returns from the unknown-sources setting,
        // then clears the path. The branch returns only when a path was set.
        if (requestCode == REQUEST_CODE_INSTALL_SETTING_UNKNOWN_APP) {
            Log.i(TAG, "onActivityResult: downloadFile " + downloadFilePath)

            if (downloadFilePath.isNotEmpty()) {
                installApk(this, downloadFilePath)
                downloadFilePath = ""
                return
            }
        }

        // Cancel or missing data answers with an empty string as a success, not an error. No
        // results gives bad_scan_result. A first HmsScan with non-empty originalValue gives that
        // text. Any other outcome gives no_valid_qrcode_found.
        if (requestCode == REQUEST_CODE_SCAN) {
            if (resultCode != Activity.RESULT_OK || data == null) {
                scanCodeCallback!!.onResponse("", null)
                scanCodeCallback = null
                return
            }
            // The scan result is an array of HmsScan stored under the key "scanResult".
            val scanResults = data.getParcelableArrayExtra("scanResult")
            if (scanResults == null || scanResults.size == 0) {
                scanCodeCallback!!.onResponse(null, getString(R.string.bad_scan_result))
                scanCodeCallback = null
                return
            }
            if (scanResults.isNotEmpty() && scanResults[0] != null) {
                if (!TextUtils.isEmpty((scanResults[0] as HmsScan).originalValue)) {
                    val scanResult = (scanResults[0] as HmsScan).originalValue
                    Log.i(TAG, "onActivityResult: SCAN_CODE " + scanResult)
                    scanCodeCallback!!.onResponse(scanResult, null)
                    scanCodeCallback = null
                    return
                }
            }
            scanCodeCallback!!.onResponse(null, getString(R.string.no_valid_qrcode_found))
            scanCodeCallback = null
            return
        }

        if (requestCode == REQUEST_CODE_FILE_CHOOSER) {
            if (mUploadCallBack == null) {
                return
            }
            if (resultCode != RESULT_OK) {
                mUploadCallBack!!.onReceiveValue(null)
                mUploadCallBack = null;
                return
            }

            // 从上传文件改成使用拍照的, 返回的 data 是 null
            val uriList = mutableListOf<Uri>()
            if (data == null && mCameraFile != null && mCameraFile!!.exists()) {
                val uri = Uri.fromFile(mCameraFile)
                if (uri != null) {
                    uriList.add(uri);
                }
                mUploadCallBack!!.onReceiveValue(uriList.toTypedArray())
                mUploadCallBack = null;
                return
            }

            if (data!!.data != null)  {
                val p = data.data;
                if (p != null) {
                    uriList.add(p)
                }
            } else {
                val clip = data.clipData
                if (clip != null) {
                    for (i in 0 until clip.itemCount) {
                        uriList.add(clip.getItemAt(i).getUri())
                    }
                }
            }

            mUploadCallBack!!.onReceiveValue(uriList.toTypedArray())
            mUploadCallBack = null;
        }

        // Starts from a failed result. On success, is_success is set to true and auth_code is
        // added from the signed-in account. The callback is then answered and cleared.
        if (requestCode == REQUEST_CODE_HW_LOGIN) {
            val res = mutableMapOf(
                "is_install" to true,
                "is_success" to false,
                "model" to "android",
            )

            val task = AccountAuthManager.parseAuthResultFromIntent(data)

            if (task.isSuccessful) {
                val authAccount = task.result
                val authCode = authAccount.getAuthorizationCode();
                res["is_install"] = true
                res["is_success"] = true
                res["auth_code"] = authCode
            }

            hwLoginCallback!!.onResponse(res, null)
            hwLoginCallback = null
        }
    }

    /**
     * "file" starts a plain multi-select picker for any type. "image" wraps an image picker in a
     * chooser that also offers the camera, which writes to a new temp file exposed through a
     * FileProvider URI. mCameraFile is remembered so onActivityResult can use it. Both flows
     * return under REQUEST_CODE_FILE_CHOOSER.
     */
    private fun showFileChooser(type: String) {
        // 打开选择文件的 Intent
        val intentFile = Intent(Intent.ACTION_GET_CONTENT)
        intentFile.addCategory(Intent.CATEGORY_OPENABLE)
        intentFile.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)

        if (type == "image") {
            intentFile.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*")
        } else {
            intentFile.setType("*/*")
        }
        if (type == "file") {
            startActivityForResult(intentFile, REQUEST_CODE_FILE_CHOOSER)
            return
        }

        // 打开拍照的 Intent
        val intentCamera = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        var photoFile: File? = null;
        try {
            photoFile = createImageFile()
        } catch (ex: Exception) {
            ex.printStackTrace()
            throw ex
        }
        mCameraFile = photoFile;
        intentCamera.putExtra(
            MediaStore.EXTRA_OUTPUT,
            FileProvider.getUriForFile(
                this,
                BuildConfig.APPLICATION_ID + ".fileProvider",
                photoFile!!
            )
        )

        //系统弹框逻辑
        val intentChoice = Intent(Intent.ACTION_CHOOSER)
        intentChoice.putExtra(Intent.EXTRA_TITLE, "拍照或选择照片")
        intentChoice.putExtra(Intent.EXTRA_INTENT, intentFile)
        intentChoice.putExtra(
            Intent.EXTRA_INITIAL_INTENTS,
            arrayOf<Parcelable>(intentCamera)
        )
        startActivityForResult(intentChoice, REQUEST_CODE_FILE_CHOOSER)
    }

    /**
     * The name is "JPEG_" plus a yyyyMMdd_HHmmss stamp, then a unique suffix added by
     * createTempFile, then ".jpg", in the app-specific pictures directory. If getExternalFilesDir
     * returns null, createTempFile falls back to the default temporary directory.
     */
    private fun createImageFile(): File {
        // 生成一个唯一的文件名
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val imageFileName = "JPEG_${timeStamp}_"

        // 获取存储拍摄照片的目录
        val storageDir: File? = getExternalFilesDir(Environment.DIRECTORY_PICTURES)

        // 创建临时文件
        return File.createTempFile(imageFileName, ".jpg", storageDir)
    }

    /**
     * An inner class so it can reach webView. Attach events go to the listener, which may prompt
     * for USB permission. Detach events make the page reload its printer list while the app is
     * visible, with no permission step. A missing device extra is only logged.
     */
    inner class UsbReceiver(private val listener: BroadcastListener) : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Log.d(TAG, "onReceive: " + intent.getAction())
            val action = intent.action
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED == action) {
                val device = intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
                if (device != null) {
                    Log.d(TAG, "USB plug-in " + device.getDeviceName())
                    listener.onBroadcastReceived(device)
                } else {
                    Log.d(TAG, "USB plug-in, NULL device")
                }
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED == action) {
                val device = intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
                if (device != null) {
                    Log.d(TAG, "USB plug-out " + device.getDeviceName())
                    if (isAppInForeground()) {
                        webView.evaluateJavascript("window.reloadUsbPrinter()") {}
                    }
                } else {
                    Log.d(TAG, "USB plug-out, NULL device")
                }
            }
        }
    }
}
