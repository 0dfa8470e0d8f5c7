/*
 * Pairs an Alipay trade response with its nullable signature fields.
 */
package com.mellabex.health.entity

data class AliPayResult(
    val alipay_trade_app_pay_response: AlipayTradeAppPayResponse,
    val sign: String?,
    val sign_type: String?
)
