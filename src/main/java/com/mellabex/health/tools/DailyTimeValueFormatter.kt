/*
 * Turns an index of fixed time slots into an "HH:mm" label.
 */
package com.mellabex.health.tools

import com.github.mikephil.charting.formatter.IndexAxisValueFormatter

/**
 * 根据一天中的数据位置，以及间隔时间，计算实际时间。
 * 例如：时间间隔为10分钟的时候，index=56 时间 9:20
 */
class DailyTimeValueFormatter(private val timeInterval: Int = 10) : IndexAxisValueFormatter() {
    override fun getFormattedValue(index: Float): String {
        val dex = index.toInt()
        // Fractions of the index are dropped, and the slot's start minute is index times interval:
        // with an interval of 15, index 5 gives 75 minutes, shown as "01:15".
        val hour = (dex *timeInterval) / 60
        val minute = (dex * timeInterval) % 60

        val indexText = if ( hour < 10) "0$hour" else "$hour"
        val extraText = if (minute<10) "0$minute" else "$minute"
        return "$indexText:$extraText"
    }
}
