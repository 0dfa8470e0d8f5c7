/*
 * Pairs an integer total count with an optional String-to-Int HashMap.
 */
package com.mellabex.health.entity

import java.util.HashMap

data class HeartEcgStatistic(
    val totalCount: Int,
    val resultMap: HashMap<String, Int>?
)
