/*
 * Shared pay result screen that subclasses specialize by choosing one of three theme builders.
 * initialize sets the status bar and title, then puts a loading state over the page. Each builder
 * sets the result text and icon and then calls loadOrderInfo. That call fetches the order in a
 * coroutine tied to the activity's lifecycle and clears the loading state. loadService is assigned
 * only in initialize, so initialize must run before any builder or fetch.
 */
package com.mellabex.health.payResult

import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.rxLifeScope
import com.google.android.material.button.MaterialButton
import com.zenlenix.jkit.round
import com.zenlenix.jkit.setCompoundDrawable
import com.zenlenix.loadinglayout.LoadService
import com.zenlenix.loadinglayout.LoadSir
import com.mellabex.health.R
import com.mellabex.health.common.CommonActivity
import com.mellabex.health.entity.OrderInfo
import com.mellabex.health.loadsir.ListLoadingCallback
import com.mellabex.health.module.h5.ShowRechargeActivity
import com.mellabex.health.network.ResultBodyDataParser
import com.mellabex.health.network.getRequest
import com.mellabex.health.tools.forString
import com.mellabex.health.tools.transparentStatusBar
import rxhttp.toParser
import rxhttp.tryAwait

abstract class PayResultAbsActivity : CommonActivity() {

    /**
     * A lateinit property, so reading it before initialize throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var loadService: LoadService<Any>


    override fun initialize() {
        transparentStatusBar(this, true)
        setAppBarTitle(R.string.order_detail)
        loadService = LoadSir.getDefault().register(this)
        // This loading state stays up until loadOrderInfo calls showSuccess.
        loadService.showCallback(ListLoadingCallback::class.java)
    }

    /**
     * The back icon and the confirm button both just close the screen, with no result passed back.
     */
    override fun bindEvent() {
        findViewById<ImageView>(R.id.back).setOnClickListener {
            finish()
        }
        findViewById<MaterialButton>(R.id.iKnown).setOnClickListener {
            finish()
        }
    }

    open fun buildSuccessTheme() {
        findViewById<TextView>(R.id.payResult).setText(R.string.pay_success)
        findViewById<TextView>(R.id.payResult).setCompoundDrawable(R.mipmap.img_pay_success)
        loadOrderInfo()
    }

    open fun buildFailureTheme() {
        findViewById<TextView>(R.id.payResult).setText(R.string.pay_failure)
        findViewById<TextView>(R.id.payResult).setCompoundDrawable(R.mipmap.img_pay_fail)
        loadOrderInfo()
    }

    /**
     * Cancel shares the failure icon and differs only in its text.
     */
    open fun buildCancelTheme() {
        findViewById<TextView>(R.id.payResult).setText(R.string.pay_cancel)
        findViewById<TextView>(R.id.payResult).setCompoundDrawable(R.mipmap.img_pay_fail)
        loadOrderInfo()
    }


    /**
     * The order id is read from ShowRechargeActivity.orderId at call time, not from this
     * activity's intent. If that field is stale or unset, the request is made with that value.
     */
    open fun loadOrderInfo() {
        rxLifeScope.launch {
            val result =
                getRequest(
                    "/rechargeOrder/getOrderById",
                    hashMapOf(
                        "orderId" to ShowRechargeActivity.orderId
                    )
                ).toParser(object : ResultBodyDataParser<OrderInfo>() {}).tryAwait()
            // tryAwait gives null instead of throwing on a failed request or parse. So the loading
            // state is cleared on both paths, and the detail views keep their layout defaults when
            // result is null.
            loadService.showSuccess()
            result ?: return@launch
            findViewById<TextView>(R.id.orderNo).setText(result.orderId)
            // amount is stored in cents
            findViewById<TextView>(R.id.price).setText((result.amount / 100.0f).round(2))
            findViewById<TextView>(R.id.orderTime).setText(result.createTimeStr)
            // The account row always shows the company full name, not a field from the order.
            findViewById<TextView>(R.id.orderAccount).setText(forString(com.mellabex.health.R.string.company_full_name))
            // Only paymentMethod 1 and 3 have labels; any other code shows "--".
            findViewById<TextView>(R.id.orderMethod).setText(
                when (result.paymentMethod) {
                    1 -> forString(R.string.wechat_pay)
                    3 -> forString(R.string.ali_pay)
                    else -> "--"
                }
            )
        }
    }


    override fun setViewLayout(): Int {
        return R.layout.activity_pay_result
    }

}
