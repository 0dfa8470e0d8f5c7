/*
 * Formats each axis value as a timestamp, turning it into a date string with the pattern held in
 * the mm_dd_date_format resource.
 */
package com.mellabex.health.tools

import com.github.mikephil.charting.formatter.IndexAxisValueFormatter
import com.zenlenix.jkit.TimeKit
import com.mellabex.health.R

class Last30DayValueFormatter : IndexAxisValueFormatter() {
    override fun getFormattedValue(value: Float): String? {
        // value 为时间戳，按 mm_dd_date_format 格式化日期
        val time = value.toLong() // 某个日期的时间戳
        val dateString = TimeKit.toPatternString(time, R.string.mm_dd_date_format.forString())
        return dateString
    }
}
