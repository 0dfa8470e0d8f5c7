/*
 * Receives WeChat payment results: each intent reaching the activity is handed to the shared
 * WeChat API, which calls back onResp, and a pay response picks the success, cancel or failure
 * theme from the base result screen.
 */
package com.mellabex.health.wxapi

import android.content.Intent

import com.zenlenix.jkit.LogKit
import com.mellabex.health.payResult.PayResultAbsActivity
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

class WXPayEntryActivity : PayResultAbsActivity(), IWXAPIEventHandler {
    override fun initialize() {
        super.initialize()
        WXEntryActivity.iwxApi.handleIntent(intent, this)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Intents delivered to an already running instance must be dispatched here too, because
        // initialize does not run again for them.
        WXEntryActivity.iwxApi.handleIntent(intent, this)
    }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun onResp(p0: BaseResp?) {
        LogKit.i(
            this::class.java.simpleName,
            "type: ${p0?.type} code: ${p0?.errCode}"
        )
        // Null responses and non-payment types are only logged, leaving the screen's theme
        // unchanged.
        if (null == p0 || p0.type != ConstantsAPI.COMMAND_PAY_BY_WX) {
            return
        }

        when(p0.errCode) {
            BaseResp.ErrCode.ERR_OK -> {
                buildSuccessTheme()
            }
            BaseResp.ErrCode.ERR_USER_CANCEL -> {
                buildCancelTheme()
            }
            else -> {
                // Every error code other than success or user cancel shows the failure theme.
                buildFailureTheme()
            }
        }
    }

    /**
     * Incoming requests from WeChat are ignored.
     */
    @Suppress("OVERRIDE_DEPRECATION")
    override fun onReq(p0: BaseReq?) {
    }
}
