/*
 * Connects a recharge web page to native WeChat and Alipay payment. The page calls startPay with a
 * JSON string, and the chosen path posts the shop and family user ids to the server to get an
 * order. It stores the order id in ShowRechargeActivity.orderId and hands the order to the payment
 * SDK. WeChat refreshes the page right away and sends its request through WXEntryActivity. Alipay
 * runs the blocking PayTask on the IO dispatcher and posts the result to AliPayHandler, which
 * refreshes the page and opens the result screen.
 */
package com.mellabex.health.module.h5

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.webkit.JavascriptInterface
import android.webkit.WebView

import androidx.core.os.bundleOf
import androidx.lifecycle.rxLifeScope

import com.alipay.sdk.app.PayTask
import com.zenlenix.jkit.LogKit
import com.mellabex.health.R
import com.mellabex.health.entity.AliOrder
import com.mellabex.health.entity.AliPay
import com.mellabex.health.entity.WeChatPayOrder
import com.mellabex.health.mmkv.UserConfigMMKV
import com.mellabex.health.network.ResultBodyDataParser
import com.mellabex.health.network.execute
import com.mellabex.health.network.postRequest
import com.mellabex.health.payResult.CusAliPayResultActivity
import com.mellabex.health.tools.doSomethingOnTopActivity
import com.mellabex.health.tools.showErrorToast
import com.mellabex.health.wxapi.WXEntryActivity

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

import rxhttp.toParser
import rxhttp.wrapper.cahce.CacheMode

class VipJsInterface(val aty: ShowRechargeActivity, refresh: () -> Unit) : BaseJsInterface(aty, refresh) {
    /**
     * Message code that tags Alipay results; AliPayHandler ignores any message with a different
     * what.
     */
    private val aliPayFlag = 1129

    @JavascriptInterface
    fun startPay(jsonParams: String) {
        // Cleared first, so a request that fails leaves no id from an earlier order.
        ShowRechargeActivity.orderId = ""
        val json = JSONObject(jsonParams)
        // get throws if a key is absent, and the casts throw if payMethod is not an Int or the ids
        // are not Strings. Both happen on the calling thread, before any coroutine starts.
        val payMethod = json.get("payMethod") as Int
        val familyUserId = json.get("familyUserId") as String
        val shopId = json.get("shopId") as String
        val clsName = javaClass.simpleName
        LogKit.d(clsName, "json=${jsonParams}")
        doSomethingOnTopActivity {
            rxLifeScope.execute({
                // 0 selects WeChat and 1 selects Alipay; any other value starts no payment.
                when (payMethod) {
                    0 -> startWeChatPay(familyUserId = familyUserId, shopId = shopId)
                    1 -> startAliPay(familyUserId = familyUserId, shopId = shopId)
                }
            }, null, {
                showProgressDialog(R.string.load_pay_service)
            }, {
                dismissProgressDialog()
            })
        }
    }

    //开始微信支付
    private suspend fun startWeChatPay(familyUserId: String, shopId: String) {
        // Returns before any request is sent when WeChat is not installed.
        if (!WXEntryActivity.iwxApi.isWXAppInstalled) {
            showErrorToast(R.string.plze_install_we_chat_first)
            return
        }
        val params = hashMapOf<String, Any?>(
            "memberDuid" to shopId,
            "paymentUid" to UserConfigMMKV.user?.uid,
            "uid" to familyUserId
        )
        val order = postRequest(
            "/wxpay/appPay",
            params,
            false,
            false,
            CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE
        ).toParser(object : ResultBodyDataParser<WeChatPayOrder>() {}).await()
        (context as? ShowRechargeActivity)?.familyUserId = familyUserId
        // Calls back into the page as soon as the order exists, before the user has paid.
        refreshVipCenter(familyUserId)
        ShowRechargeActivity.orderId = order.orderId
        WXEntryActivity.sendPayRep(order.toPayReq())
    }

    //开始支付宝支付
    private suspend fun startAliPay(familyUserId: String, shopId: String) {
        val params = hashMapOf<String, Any?>(
            "memberDuid" to shopId,
            "paymentUid" to UserConfigMMKV.user?.uid,
            "uid" to familyUserId
        )
        val aliOrderReq = postRequest(
            "/alipay/appPay",
            params,
            false,
            false,
            CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE
        ).toParser(object : ResultBodyDataParser<AliOrder>() {}).await()
        val orderString = aliOrderReq.orderString
        ShowRechargeActivity.orderId = aliOrderReq.orderId

        // Binding the handler to the main looper makes handleMessage run on the main thread, where
        // the WebView and startActivity calls are made.
        val looper = aty.mainLooper
        val handler = AliPayHandler(looper)

        withContext(Dispatchers.IO) {
            val result = PayTask(aty).payV2(orderString, false)
            val msg = Message()
            msg.what = aliPayFlag
            msg.obj = result
            // The family id travels under "arg1" and is read back by the same key in
            // handleMessage.
            msg.data = bundleOf("arg1" to familyUserId)
            handler.sendMessage(msg)
        }
    }

    private fun refreshVipCenter(familyUserId: String?) {
        // JSONObject.quote turns the id into a quoted JS string, so ab"c becomes
        // callback("ab\"c"). A null id becomes the text "null".
        aty.findViewById<WebView>(R.id.baseWebView).evaluateJavascript("javascript:callback(${JSONObject.quote(familyUserId.toString())})") {
        }
    }

    @Suppress("UNCHECKED_CAST")
    inner class AliPayHandler(looper: Looper) : Handler(looper) {
        override fun handleMessage(msg: Message) {
            if (msg.what != aliPayFlag) return
            // The map comes from payV2. Each cast throws if its key is missing, because a null
            // value cannot be cast to String.
            val resultMap = msg.obj as Map<String, String>
            val memo = resultMap["memo"] as String
            val result = resultMap["result"] as String
            val resultStatus = resultMap["resultStatus"] as String
            val aliPay = AliPay(memo, result, resultStatus)
            val familyUserId = msg.data.getString("arg1")
            val clsName = javaClass.simpleName
            LogKit.i(clsName, "aliPay=$aliPay uid=$familyUserId")

            refreshVipCenter(familyUserId)
            aty.startActivity(Intent(context, CusAliPayResultActivity::class.java).apply {
                // Only resultStatus reaches the result screen; memo and result are only logged.
                putExtra("arg1", aliPay.resultStatus)
            })
        }
    }
}
