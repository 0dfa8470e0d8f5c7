/*
 * Groups blood sugar items under one month heading, expanded by default.
 */
package com.mellabex.health.module.data.bloodSugar

data class MonthItem(
    val id: Long,
    val month: String,
    val children: MutableList<BloodSugarItem>,
    var expand: Boolean = true
)
