/*
 * GHb summary filled by Gson: the record list, read from the key catedHemogVoList, plus high, low
 * and normal counts and the highest and lowest values with their statuses.
 */
package com.mellabex.health.entity

import com.google.gson.annotations.SerializedName

data class GHbStatistics(
    @SerializedName("catedHemogVoList")
    val gHbList: MutableList<GHbHisItem>,
    val highQuantity: Int,
    val highestGhb: Double,
    val highestGhbStatus: Int,
    val lowQuantity: Int,
    val lowestGhb: Double,
    val lowestGhbStatus: Int,
    val normalQuantity: Int
)
