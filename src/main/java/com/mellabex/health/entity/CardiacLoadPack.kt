/*
 * Groups CardiacLoad values under a uid and date; valueList is nullable.
 */
package com.mellabex.health.entity

data class CardiacLoadPack(
    val uid:String,
    val date:String,
    val valueList:List<CardiacLoad>?
)
