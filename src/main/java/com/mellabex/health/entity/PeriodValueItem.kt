package com.mellabex.health.entity

/**
 * @Description: 数值信息
 */
data class PeriodValueItem(val result: Int, val sqi: Int, val value: Double)
