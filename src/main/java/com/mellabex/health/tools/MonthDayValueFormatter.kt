package com.mellabex.health.tools

import com.github.mikephil.charting.formatter.IndexAxisValueFormatter
import com.zenlenix.jkit.TimeKit

import java.util.Calendar

class MonthDayValueFormatter(private val calendar: Calendar) : IndexAxisValueFormatter() {
    override fun getFormattedValue(value: Float): String? {

        // 根据 value 对应的天数返回格式化的日期，例如 1/1
        val month = TimeKit.getMonth(calendar) // 月份是从0开始，所以0表示1月
        val dayIndex = value.toInt()
        // The last day of this calendar's month, so February stops at 28 or 29.
        val maxDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH) - 1
        // Example: month 0 and value 4 give "1/5". Out-of-range values get an empty label.
        return if (month in 0..11 && dayIndex in 0..maxDay) {
            "${month + 1}/${dayIndex + 1}"
        } else {
            ""
        }
    }
}
