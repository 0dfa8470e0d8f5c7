/*
 * Pairs a target and an actual intensity grade, each with a name, with a result and advice, all
 * nullable and mutable.
 */
package com.mellabex.health.entity

data class SportResult(
    var factIntensityGrade: String?,
    var sportResult: String?,
    var targetIntensityGrade: String?,
    var sportResultAdvice: String?,
    var targetIntensityGradeName: String?,
    var factIntensityGradeName: String?
)
