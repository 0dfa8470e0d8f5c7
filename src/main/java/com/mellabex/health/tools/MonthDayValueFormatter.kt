package com.mellabex.health.tools

import com.github.mikephil.charting.formatter.IndexAxisValueFormatter
import com.zenlenix.jkit.TimeKit

import java.util.Calendar

class MonthDayValueFormatter(private val calendar: Calendar) : IndexAxisValueFormatter() {
    override fun getFormattedValue(value: Float): String? {

        // 根据 value 对应的天数返回格式化的日期，例如 1/1
        val month = TimeKit.getMonth(calendar) // 月份是从0开始，所以0表示1月
        val dayIndex = value.toInt()
        // getMaximum gives the largest day any month can have, 31 in the Gregorian calendar. So
        // indices 0..30 pass whatever the month.
        val maxDay = calendar.getMaximum(Calendar.DAY_OF_MONTH) - 1
        // Example: month 0 and value 4 give "1/5". Out-of-range values get an empty label.
        return if (month in 0..11 && dayIndex in 0..maxDay) {
            "${month + 1}/${dayIndex + 1}"
        } else {
            ""
        }
    }
}
