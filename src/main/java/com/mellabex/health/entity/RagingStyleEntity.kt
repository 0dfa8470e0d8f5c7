/*
 * Row model for a grade detail list.
 */
package com.mellabex.health.entity

import androidx.annotation.ColorRes

/**
 * One row of a grade detail list. titleLevel 1 = total header, 2 = group subtitle, else an entry.
 */
data class RagingStyleEntity(
    @ColorRes val labelColorRes: Int = 0,
    val label: String = "",
    val count: Int = 0,
    val source: Int? = null,
    val type: Int? = null,
    val titleLevel: Int = 0
) {
    /**
     * Builds a title row: title becomes label and viewType becomes titleLevel, while colour,
     * source and type keep their defaults. For example, ("Total", 12, 1) gives a total header with
     * count 12.
     */
    constructor(title: String, count: Int = 0, viewType: Int) : this(label = title, count = count, titleLevel = viewType)
}
