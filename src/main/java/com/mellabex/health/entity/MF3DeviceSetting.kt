/*
 * Holds one record of integer flags, optional text values and two double coordinates as a Kotlin
 * data class, so records compare by value and copy() can change single fields.
 */
package com.mellabex.health.entity

import com.google.gson.annotations.SerializedName

/**
 * Gson matches JSON keys to property names, except the five annotated properties, which read
 * capitalised keys such as "UT" into lastLocateTime. Only functionList is read-only, so every
 * other property can be changed after parsing.
 */
data class MF3DeviceSetting(
    val functionList: Int,
    var bldstart: Int,
    var bootoff: String?,
    var center: String?,
    var electric: Int,
    var fallDown: Int,
    var hrtstart: Int,
    var imei: String?,
    var lat: Double,
    var location: Int,
    var lon: Double,
    var lowbat: Int,
    var oxstart: Int,
    var pedo: Int,
    var profile: Int,
    var remind: String?,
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
    var sedentary: String, //久坐参数
    var wifiName: String?,
    var wifiPassword: String?,
    var phl: String?,

    var updateTime: String?,
    @SerializedName("City")
    var city: String?,
    @SerializedName("GuarderA")
    var guarderA: String?,
    @SerializedName("Name")
    var name: String?,
    @SerializedName("Str")
    var street: String?,
    @SerializedName("UT")
    var lastLocateTime: String?
)
