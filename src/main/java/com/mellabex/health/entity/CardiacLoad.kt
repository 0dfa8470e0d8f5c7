/*
 * Holds one cardiac load reading: a record time and one value.
 */
package com.mellabex.health.entity

data class CardiacLoad(
    val recordTime: Long,
    val value1: Double,
)
