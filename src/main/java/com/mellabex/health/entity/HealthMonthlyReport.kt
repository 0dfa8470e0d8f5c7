package com.mellabex.health.entity

/**
 * 月度报告entity
 */
data class HealthMonthlyReport(val date: String, val isUnlock: Int?)
