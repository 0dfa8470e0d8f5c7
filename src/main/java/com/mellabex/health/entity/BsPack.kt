/*
 * Groups BloodSugar readings under one uid and date string, with an optional BsSummary.
 */
package com.mellabex.health.entity

data class BsPack(
    val uid:String,
    val date:String,
    val valueList:List<BloodSugar>?,
    val summary:BsSummary?
)
