package com.mellabex.health.tools

import com.github.mikephil.charting.formatter.IndexAxisValueFormatter
import com.mellabex.health.R

/**
 * X labels of a year chart: position 0..11 is January..December, as given by timeInMillisInYearPosition.
 */
class YearMonthValueFormatter : IndexAxisValueFormatter(
    listOf(
        R.string.month_jan, R.string.month_feb, R.string.month_mar, R.string.month_apr,
        R.string.month_may, R.string.month_jun, R.string.month_jul, R.string.month_aug,
        R.string.month_sep, R.string.month_oct, R.string.month_nov, R.string.month_dec
    ).map { forString(it) }
)
