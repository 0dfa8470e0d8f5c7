/*
 * Only color must be given, while label and lengthRatio have defaults, lengthRatio being 1.
 */
package com.mellabex.health.entity

data class StepBar(
    val color: Int,
    var label: String = "",
    val lengthRatio: Int = 1
)
