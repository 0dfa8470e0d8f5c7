/*
 * One alert switch, keyed by an Int name; isSupport defaults to true.
 */
package com.mellabex.health.entity

data class AlertSwitchConfig(
    val name: Int,
    var isEnable: Boolean, // 是否开启
    var isSupport: Boolean = true
)
