/*
 * Pairs a normal and an abnormal count; ItemData.ecgPack parses JSON into it.
 */
package com.mellabex.health.entity

data class HrStatisticCount(val normalCount: Int, val abNormalCount: Int)
