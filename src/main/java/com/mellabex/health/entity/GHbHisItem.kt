/*
 * One GHb history record filled by Gson; status and target read from JSON keys that differ from
 * their property names, and target and feedBack may be null.
 */
package com.mellabex.health.entity

import com.google.gson.annotations.SerializedName
import com.mellabex.health.tools.changeTimeToStamp

data class GHbHisItem(
    val duid: String,
    @SerializedName("catedProteinStatus")
    val status: Int,
    @SerializedName("controlTheTarget")
    val target: Double?,
    val ghb: Double,
    val recordTime: String,
    val formatRecordTime: String,
    val feedBack: String?
) {
    /**
     * Not stored: each read parses recordTime again with the pattern yyyy-MM-dd HH:mm.
     */
    val recordTimeInMillis : Long get() = changeTimeToStamp(recordTime, "yyyy-MM-dd HH:mm")
}
