/*
 * Holds one user's weight entries and summary for a date.
 */
package com.mellabex.health.entity

data class WeightPack(val uid: String,
                      val date: String,
                      val valueList: List<WeightItem>?,
                      val summary: WeightSummary?)
