/*
 * Date and time split into six integer fields, joined into one text form on demand.
 */
package com.mellabex.health.entity

data class GlucometerDate(
    val year:Int,
    val monthValue:Int,
    val dayOfMonth:Int,
    val hour:Int,
    val minute:Int,
    val second:Int,
) {
    /**
     * Built on each read; the year is zero-padded to four digits and every other part to two.
     */
    val dateStr : String
        get() = "%04d-%02d-%02d %02d:%02d:%02d".format(year, monthValue, dayOfMonth, hour, minute, second)
}
