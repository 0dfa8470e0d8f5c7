/*
 * An immutable ECG index entry: a title, an integer value and its unit text.
 */
package com.mellabex.health.entity

data class HeartEcgIndex(
    val title: String,
    val value: Int,
    val unitText: String
)
