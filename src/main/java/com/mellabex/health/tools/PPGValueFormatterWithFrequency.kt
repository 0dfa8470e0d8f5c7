/*
 * Labels the x-axis in seconds: indexes that are multiples of frequency become seconds offset by
 * startSecond. For example, with frequency 100 and startSecond 10, value 200 gives "12S".
 */
package com.mellabex.health.tools

import com.github.mikephil.charting.formatter.IndexAxisValueFormatter

class PPGValueFormatterWithFrequency(private val frequency: Int, private val startSecond: Int) :
    IndexAxisValueFormatter() {
    override fun getFormattedValue(value: Float): String? {
        return if (value.toInt() % frequency == 0) {
            val index = value.toInt()
            "${index / frequency + startSecond}S"
        } else {
            ""
        }
    }
}
