/*
 * Pairs optional remarks with an optional phone number for SOS information.
 */
package com.mellabex.health.entity

data class MsgSosInfo(
    val remarks: String?,
    val phone: String?
)
