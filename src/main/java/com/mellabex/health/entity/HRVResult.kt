/*
 * Holds one HRV assessment result; rriList re-parses the rriValue JSON array into integers on
 * every read.
 */
package com.mellabex.health.entity

import com.google.gson.JsonParser
import com.zenlenix.jkit.JsonKit

data class HRVResult(
    val avgHeart: Double,
    val minHr: Double,
    val maxHr: Double,
    val gradeCode: Int,
    val assessTime: Long,
    val rriValue: String?,
    val avgHrv: Double,
) {
    val rriList: List<Int> get() = buildList {
        // A null rriValue yields an empty list.
        rriValue?.let { JsonParser.parseString(it).asJsonArray }?.forEach { element ->
            add(JsonKit.getInstance().fromJson(element, Int::class.javaObjectType))
        }
    }
}
