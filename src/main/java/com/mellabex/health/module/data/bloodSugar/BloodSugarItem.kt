/*
 * Holds one blood sugar reading: its source form, measure time, value, period code and grade.
 */
package com.mellabex.health.module.data.bloodSugar

data class BloodSugarItem(
    val id: Long,
    val dataForm: Int,
    val measureTime: Long,
    val value: Double,
    val period: Int,
    val grade: String
)
