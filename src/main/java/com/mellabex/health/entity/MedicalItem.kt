/*
 * Holds one diagnosis entry; getSelectModeData copies name and duid, plus the given date, into
 * Diseases, leaving code behind.
 */
package com.mellabex.health.entity

/**
 * 诊断的常规数据
 */
data class MedicalItem(
    val duid: String,
    val code: String,
    val name: String
) {
    fun getSelectModeData(date: String): Diseases {
        return Diseases(this.name, date, this.duid)
    }
}
