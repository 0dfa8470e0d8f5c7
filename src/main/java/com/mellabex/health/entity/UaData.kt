/*
 * Holds one ua reading with its record time, measure mode and grade code.
 */
package com.mellabex.health.entity

import com.google.gson.annotations.SerializedName

/**
 * Gson reads ua from the JSON key "ghb", not "ua".
 */
data class UaData(
    @SerializedName(value = "ghb") val ua: Double,
    val recordTime: Long,
    val measureMode: Int,
    val gradeCode: Int
)
