/*
 * Formats a seconds-of-day axis value as zero-padded hours and minutes.
 */
package com.mellabex.health.tools

import com.github.mikephil.charting.formatter.IndexAxisValueFormatter

/**
 * 根据一天的秒数，显示为 9:30格式的时间
 */
class DailyTimeBySecondValueFormatter : IndexAxisValueFormatter() {
    /**
     * Fractions are truncated, and hours do not wrap at 24: 34200 seconds gives 9 hours and 30
     * minutes, shown as "09:30".
     */
    override fun getFormattedValue(seconds: Float): String {
        val index = seconds.toInt() / (60*60)
        val extra = seconds.toInt() / 60 % 60
        val indexText = if ( index < 10) "0$index" else "$index"
        val extraText = if (extra<10) "0$extra" else "$extra"
        return "$indexText:$extraText"
    }
}
