/*
 * Gson maps JSON key "1" to watchList and key "2" to deviceList.
 */
package com.mellabex.health.entity

import com.google.gson.annotations.SerializedName

data class PlatformSupportDeviceType(
        @SerializedName("1")
        val watchList: List<PlatformSupportDevice>,
        @SerializedName("2")
        val deviceList: List<PlatformSupportDevice>
)
