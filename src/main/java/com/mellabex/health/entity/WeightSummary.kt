/*
 * Weight range, difference and BMI figures summarising a set of readings.
 */
package com.mellabex.health.entity

data class WeightSummary(val maximumWeight: Double,
                         val minimumWeight: Double,
                         val difference: Double,
                         val bmi: Double)
