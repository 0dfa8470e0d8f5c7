/*
 * Holds one device's settings and last-known location details as a single value object for JSON
 * handling with Gson. SerializedName maps the capitalized keys City, GuarderA, Name, Str and UT
 * onto the last five properties, and the other properties keep their own names as keys.
 */
package com.mellabex.health.entity

import com.google.gson.annotations.SerializedName

/**
 * Only functionList is read-only, so every other setting can be changed in place. sedentary is the
 * one String declared non-nullable, while every other String property accepts null. As a data
 * class, equality, hashCode and copy cover every listed property.
 */
data class MF2DeviceSetting(
    val functionList: Int,
    var bldstart: Int,
    var bootoff: String?,
    var center: String?,
    var electric: Int,
    var fallDown: Int,
    var fallSensitive: Int,
    var hrtstart: Int,
    var imei: String?,
    var lat: Double,
    var location: Int,
    var lon: Double,
    var lowbat: Int,
    var oxstart: Int,
    var pedo: Int,
    var profile: Int,
    var remind2: String?,
    var remind3: String?,
    var remindChHome: String?,
    var remindChMedicine: String?,
    var remindChRest: String?,
    var remindTag: String?,
    var remove: Int,
    var removeSms: Int,
    var shake: Int,
    var sos: String?,
    var sosSms: Int,
    var wdstart: Int,
    var sedentary: String,
    var wifiName: String?,
    var wifiPassword: String?,
    var phl: String?,
    var phlList: String?,
    var updateTime: String?,
    var ppgstart: Int,
    var hrvstart: Int,
    var reportInterval: Int,
    var sleepTimeStart: String?,
    var sleepTimeEnd: String?,
    var sleepSwitch: String?,
    @SerializedName(value = "City")
    var city: String?,
    @SerializedName(value = "GuarderA")
    var guarderA: String?,
    @SerializedName(value = "Name")
    var name: String?,
    @SerializedName(value = "Str")
    var street: String?,
    @SerializedName(value = "UT")
    var lastLocateTime: String?,
)
