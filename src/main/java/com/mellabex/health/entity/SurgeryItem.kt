/*
 * Maps a surgery option's duid and name, plus a caller-given date, into a Surgery record.
 */
package com.mellabex.health.entity

data class SurgeryItem(
    val duid: String,
    val code: String,
    val name: String
) {

    fun getSelectModeData(date: String): Surgery {
        return Surgery(
            operationDate = date,
            operation = name,
            operationDuid = duid
        )
    }
}
