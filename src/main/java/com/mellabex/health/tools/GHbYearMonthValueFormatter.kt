package com.mellabex.health.tools

import com.github.mikephil.charting.formatter.IndexAxisValueFormatter
import com.zenlenix.jkit.TimeKit

/**
 * Simple formatter for showing month and day
 *
 * MM/dd
 */
class GHbYearMonthValueFormatter(private val times: List<Long>) : IndexAxisValueFormatter() {

    override fun getFormattedValue(index: Float): String {
        val max = times.size - 1
        val dex = index.toInt()
        // Axis values are truncated to an index, so 2.7 reads times[2]. Positions outside the list
        // get an empty label.
        return if (dex < 0 || dex > max) {
            ""// show nothing when the index was wrong
        } else {
            TimeKit.toPatternString(times[dex], "MM/dd")
        }
    }
}
