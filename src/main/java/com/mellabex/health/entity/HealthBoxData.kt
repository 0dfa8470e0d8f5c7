/*
 * Carries health status, risk assessment details and an optional MessageBoxVo; every field but the
 * ARGB healthStatusColor may be null.
 */
package com.mellabex.health.entity

import androidx.annotation.ColorInt

data class HealthBoxData(
    val data: String?,
    val healthStatus: String?,
    val lastRecordTime: String?,
    val messageBoxVo: MessageBoxVo?,
    val pid: String?,
    val riskAssessmentDate: String?,
    val riskAssessmentTime: Long?,
    val riskInterpret: String?,
    val riskList: List<String>?,
    val riskSource: Int?,
    val uid: String?,
    @ColorInt val healthStatusColor: Int,
)
