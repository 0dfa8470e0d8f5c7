/*
 * Pairs one payment order string with the id of that order.
 */
package com.mellabex.health.entity

data class AliOrder(
    val orderString: String,
    val orderId: String
)
