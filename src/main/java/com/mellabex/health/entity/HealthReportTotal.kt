/*
 * Groups monthly reports with a nullable unlock count and user name.
 */
package com.mellabex.health.entity

data class HealthReportTotal(val monthListVos: List<HealthMonthlyReport>, val unlockNumber: Int?, val userName: String)
