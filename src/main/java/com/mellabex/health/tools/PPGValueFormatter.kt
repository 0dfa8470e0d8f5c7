/*
 * Labels every 25th sample index in seconds and leaves the rest blank. For example, 50 gives "2S"
 * and 30 gives "".
 */
package com.mellabex.health.tools

import com.github.mikephil.charting.formatter.IndexAxisValueFormatter

class PPGValueFormatter : IndexAxisValueFormatter() {
    override fun getFormattedValue(value: Float): String? {
        return if (value.toInt() % 25 == 0) {
            val index = value.toInt()
            "${index / 25}S"
        } else {
            ""
        }
    }
}
