/*
 * Holds a history name and date, both defaulting to null when omitted.
 */
package com.mellabex.health.entity

data class ItemOtherHis(
    val hisName: String? = null,
    val date: String? = null
)
