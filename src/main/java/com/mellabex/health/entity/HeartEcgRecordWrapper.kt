/*
 * Holds a nullable list of ECG records; because the record class is inner, each record can only be
 * built through a wrapper instance.
 */
package com.mellabex.health.entity

data class HeartEcgRecordWrapper(
    val records: List<HeartEcgRecord>?
) {
    inner class HeartEcgRecord(
        val duid: String?,
        val ecgResult: Int,
        val recordTime: Long,
        val result: String,
        val isUnlock:Int
    )
}
