package com.mellabex.health.entity

/**
 * valueList is mutable because the chart sorts it in place.
 */
data class BloodPressurePack(
    val valueList: MutableList<BloodPressure>?
)
