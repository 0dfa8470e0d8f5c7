/*
 * Binding state for one device IMEI, with its last update time as a GlucometerDate.
 */
package com.mellabex.health.entity

data class GlucometerBind(
    val imei: String,
    val state: Int,
    val updateTime: GlucometerDate,
)
