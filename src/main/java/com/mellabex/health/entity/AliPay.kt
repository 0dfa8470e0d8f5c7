/*
 * Holds a payment response and can parse its result string into an AliPayResult using JsonKit.
 */
package com.mellabex.health.entity

import com.zenlenix.jkit.JsonKit

data class AliPay(
    val memo: String?,
    val result: String?,
    val resultStatus: String?
) {
    /**
     * Returns null when result is null; otherwise parses result as JSON.
     */
    fun getResultDC(): AliPayResult? {
        return result?.let {
            JsonKit.getInstance()
                .fromJson(it, AliPayResult::class.java)
        }
    }
}
