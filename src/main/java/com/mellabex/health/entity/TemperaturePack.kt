/*
 * Ties a uid and date to Temperature readings and a TemperatureStatistic summary, both nullable,
 * so callers must handle either missing.
 */
package com.mellabex.health.entity

data class TemperaturePack(
    val uid: String,
    val date: String,
    val valueList: List<Temperature>?,
    val summary: TemperatureStatistic?
)
