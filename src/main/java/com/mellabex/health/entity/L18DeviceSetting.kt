/*
 * Mutable record grouping one device's settings and status values, with no logic beyond data-class
 * equality, copy and toString. Only imei, phl, sos, updateTime and the three sleep fields are
 * nullable, and every other field must be given on construction.
 */
package com.mellabex.health.entity

data class L18DeviceSetting(
        var bldstart: Int,
        var hrstart: Int,
        var wdstart: Int,
        var imei: String?,
        var electric: Int,
        var lat: Double,
        var location: Int,
        var lon: Double,
        var remind2: String,
        var phl: String?,
        var sos: String?,
        var white: Int,
        var workMode: Int,
        var fallDown: Int,
        var fallSensitive: Int,
        var updateTime: String?,
        var sleepTimeStart: String?,
        var sleepTimeEnd: String?,
        var sleepSwitch: String?,
        var gpsswitch: Int,
        var calibrateSbp: Double,
        var calibrateDbp: Double,
        var rristart: Int
)
