package com.mellabex.health.tools

import com.github.mikephil.charting.formatter.IndexAxisValueFormatter
import com.mellabex.health.R

/**
 * X labels of a week chart: position 0..6 is Monday..Sunday, as given by timeInMillisInWeekPosition.
 */
class WeekDayValueFormatter : IndexAxisValueFormatter(
    listOf(
        R.string.mon, R.string.tue, R.string.wed, R.string.thu, R.string.fri, R.string.sat, R.string.sun
    ).map { forString(it) }
)
