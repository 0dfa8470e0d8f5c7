/*
 * Only value is mutable, while icon, title and unit stay fixed Ints.
 */
package com.mellabex.health.entity

data class SportSummary(
    val icon: Int,
    val title: Int,
    var value: String,
    val unit: Int
)
