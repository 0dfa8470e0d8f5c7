/*
 * Holds one uc reading with its record time, measure mode and grade code.
 */
package com.mellabex.health.entity

import com.google.gson.annotations.SerializedName

/**
 * Gson reads uc from the JSON key "ghb", not "uc".
 */
data class UcData(
    @SerializedName(value = "ghb") val uc: Double,
    val recordTime: Long,
    val measureMode: Int,
    val gradeCode: Int
)
