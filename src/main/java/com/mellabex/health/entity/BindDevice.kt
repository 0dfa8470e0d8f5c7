/*
 * Describes a bound device; every field except deviceType may be null.
 */
package com.mellabex.health.entity

data class BindDevice(
    val deviceName: String?,
    val iconPath: String?,
    val imei: String?,
    val picturePath: String?,
    val deviceType: Int,
)
