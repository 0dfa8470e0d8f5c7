/*
 * Checks the membership page's payment path. The page is opened for member 10002, startPay is
 * called on its JavaScript bridge, and the outcome is read from toasts, the orders in server state
 * and the result screens. WeChat Pay stops at the missing app. Alipay creates an unpaid order
 * whose number, price and method appear on CusAliPayResultActivity. Once the order is marked paid
 * on the server, the WeChat result screen shows success for the same order.
 */
package com.mellabex.health.module.h5

import android.content.Intent
import android.webkit.WebView
import com.mellabex.health.R
import com.mellabex.health.module.data.DataTestKit
import com.mellabex.health.module.launch.awaitStarted
import com.mellabex.health.module.MainActivity
import com.mellabex.health.module.launch.open
import com.mellabex.health.module.launch.settle
import com.mellabex.health.module.launch.toast
import com.mellabex.health.payResult.CusAliPayResultActivity
import com.mellabex.health.wxapi.WXPayEntryActivity
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelpay.PayResp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import server.str
import java.time.Duration

/** J33: the membership page's startPay, the two payment results, and payment kept in force. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class MembershipPayTest {

    private val kit = DataTestKit()
    /**
     * A copy taken under the state's lock, so it can be read while the server keeps changing the
     * list.
     */
    private val orders get() = synchronized(kit.server.state) { kit.server.state.list("orders").toList() }

    @After
    fun tearDown() = kit.stop()

    /**
     * Starts the page from the main screen, opens the started intent, and checks that it loads the
     * VIP center for 10002.
     */
    private fun vipCenter(): ShowRechargeActivity {
        ShowRechargeActivity.showVipCenter(kit.open(MainActivity::class.java), "10002")
        val activity = open<ShowRechargeActivity>(kit.nextStarted())
        assertTrue(shadowOf(activity.findViewById<WebView>(R.id.baseWebView)).lastLoadedUrl.endsWith("vip/center?familyUserId=10002"))
        return activity
    }

    /**
     * Calls the bridge as the page would, with payMethod 0 for WeChat Pay or 1 for Alipay, member
     * 10002 and shop item vip-month.
     */
    private fun startPay(activity: ShowRechargeActivity, method: Int) =
        VipJsInterface(activity) {}.startPay("{\"payMethod\":$method,\"familyUserId\":\"10002\",\"shopId\":\"vip-month\"}")

    /** WeChat Pay: with no WeChat app the page says so and no order is made. */
    @Test
    fun weChatPayNeedsWeChat() {
        val activity = vipCenter()
        startPay(activity, 0)
        assertTrue(kit.settle { toast() == activity.getString(R.string.plze_install_we_chat_first) })
        assertTrue(orders.isEmpty())
    }

    /** Alipay: an order is made, Alipay (no payment here) answers not paid, the result screen shows the unpaid order; a test-paid order shows paid. */
    @Test
    fun alipayOrderUnpaidThenTestPaid() {
        val activity = vipCenter()
        // Advances the main looper four seconds after the page opens, before paying.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        startPay(activity, 1)
        val result = kit.awaitStarted()!!
        assertEquals(CusAliPayResultActivity::class.java.name, result.component?.className)
        val order = orders.single()
        assertEquals(0, order["state"].asInt)
        // The new order's id is kept on ShowRechargeActivity, and the page is then called back
        // with the member id.
        assertEquals(order.str("orderId"), ShowRechargeActivity.orderId)
        assertEquals("javascript:callback(\"10002\")", shadowOf(activity.findViewById<WebView>(R.id.baseWebView)).lastEvaluatedJavascript)

        val unpaid = open<CusAliPayResultActivity>(result)
        // The Alipay result passed in arg1 is not 9000, and the screen must report failure.
        assertTrue(result.getStringExtra("arg1") != "9000")
        assertTrue(kit.settle { unpaid.findViewById<android.widget.TextView>(R.id.orderNo).text.toString() == order.str("orderId") })
        assertEquals(unpaid.getString(R.string.pay_failure), unpaid.findViewById<android.widget.TextView>(R.id.payResult).text.toString())
        // Trailing zeros are trimmed, so both 19.90 and 19.9 match.
        assertEquals("19.9", unpaid.findViewById<android.widget.TextView>(R.id.price).text.toString().trimEnd('0'))
        assertEquals(unpaid.getString(R.string.ali_pay), unpaid.findViewById<android.widget.TextView>(R.id.orderMethod).text.toString())

        // Marks the order paid under the state's lock before the WeChat result screen looks it up.
        synchronized(kit.server.state) { order.addProperty("state", 1) }
        val paid = open<WXPayEntryActivity>(Intent(kit.app, WXPayEntryActivity::class.java))
        paid.onResp(PayResp().apply { errCode = BaseResp.ErrCode.ERR_OK })
        // The paid screen must show the same order number that the Alipay step created.
        assertTrue(kit.settle { paid.findViewById<android.widget.TextView>(R.id.orderNo).text.toString() == order.str("orderId") })
        assertEquals(paid.getString(R.string.pay_success), paid.findViewById<android.widget.TextView>(R.id.payResult).text.toString())
    }
}
