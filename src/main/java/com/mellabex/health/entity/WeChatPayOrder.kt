/*
 * Carries the fields of a payment order and copies them onto a WeChat SDK PayReq, while orderId
 * stays on the order and is not sent.
 */
package com.mellabex.health.entity

import com.tencent.mm.opensdk.modelpay.PayReq

data class WeChatPayOrder(
    val partnerId: String,
    val prepayId: String,
    val packageValue: String,
    val nonceStr: String,
    val timestamp: Long,
    val sign: String,
    val appid: String,
    val orderId: String
) {
    fun toPayReq(): PayReq {
        return PayReq().also {
            it.appId = appid
            it.partnerId = partnerId
            it.prepayId = prepayId
            it.packageValue = packageValue
            it.nonceStr = nonceStr
            // PayReq stores the timestamp as a String, so the Long is converted here.
            it.timeStamp = timestamp.toString()
            it.sign = sign
        }
    }
}
