/*
 * Pairs a title with a value, both held as strings, so any number arrives as text.
 */
package com.mellabex.health.entity

data class TemperatureStatisticVo(
    val title: String,
    val value: String
)
