/*
 * Receives WeChat's answers without showing any UI. Only a SendAuth answer is used: it becomes a
 * map with is_install, is_success, model and, on success, auth_code, which goes to
 * MainActivity.wxLoginCallback.
 */
package com.valmero.lkprintservice.wxapi

import android.app.Activity
import android.os.Bundle
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.valmero.lkprintservice.MainActivity

/**
 * WeChat delivers its answers here. A SendAuth answer goes to the page through
 * MainActivity.wxLoginCallback, in the shape of hwLogin's answer; other answers are ignored.
 */
class WXEntryActivity : Activity(), IWXAPIEventHandler {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The SDK dispatches the intent to onReq or onResp, and the activity then closes.
        WXAPIFactory.createWXAPI(this, MainActivity.APP_ID, false).handleIntent(intent, this)
        finish()
    }

    override fun onReq(req: BaseReq) {
    }

    override fun onResp(resp: BaseResp) {
        if (resp !is SendAuth.Resp) {
            return
        }
        val res = mutableMapOf<String, Any?>(
            "is_install" to true,
            "is_success" to false,
            "model" to "android",
        )
        // Any code other than ERR_OK still answers, but with is_success false and no auth_code.
        if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
            res["is_success"] = true
            res["auth_code"] = resp.code
        }
        MainActivity.wxLoginCallback.onResponse(res, null)
    }
}
