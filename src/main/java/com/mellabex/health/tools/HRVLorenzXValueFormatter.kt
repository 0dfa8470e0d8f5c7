package com.mellabex.health.tools

import com.github.mikephil.charting.formatter.IndexAxisValueFormatter
import com.mellabex.health.R

/**
 * The simple x axis formatter for show the lorenz scatter data,
 * where the value 1000f stands for the mean point.
 */
class HRVLorenzXValueFormatter : IndexAxisValueFormatter() {
    /**
     * This is an exact float comparison. Only 1000 gets the mean label; every other value shows
     * its truncated integer.
     */
    override fun getFormattedValue(value: Float): String = if (value == 1000f) {
        forString(R.string.hrv_lorenz_x_axis_mean)
    } else {
        value.toInt().toString()
    }
}
