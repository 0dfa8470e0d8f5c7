package com.mellabex.health.entity

/**
 * Alert thresholds and switches of a user (switch 1 = on). Parsed from the user config or from a
 * family member's basic info; the device screens change it in place.
 */
data class AlertConfig(
    var heartMin: Int,
    var heartMax: Int,
    var heartSwitch: Int,
    var spo2Min: Double,
    var spo2Switch: Int,
    var twMin: Double,
    var twMax: Double,
    var twSwitch: Int,
    var sbpMax: Int,
    var bpSwitch: Int,
    var fenceSwitch: Int
)
