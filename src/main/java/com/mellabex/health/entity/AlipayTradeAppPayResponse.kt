/*
 * Holds an Alipay app-pay trade response; all fields are nullable Strings, amounts included.
 */
package com.mellabex.health.entity

data class AlipayTradeAppPayResponse(
    val app_id: String?,
    val charset: String?,
    val code: String?,
    val msg: String?,
    val out_trade_no: String?,
    val seller_id: String?,
    val timestamp: String?,
    val total_amount: String?,
    val trade_no: String?
)
