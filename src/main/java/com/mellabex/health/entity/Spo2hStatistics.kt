/*
 * Turns summary figures into display rows of title, value and percent unit. The rows are average,
 * then maximum, then minimum, with titles and unit taken from string resources.
 */
package com.mellabex.health.entity

import com.zenlenix.jkit.round
import com.mellabex.health.R
import com.mellabex.health.tools.forString

data class Spo2hStatistics(
    val avgValue: Double,
    val maxValue: Double,
    val minValue: Double
) {

    /**
     * Average goes through round(), while max and min are truncated by toInt(), so a maximum of
     * 97.8 shows as "97".
     */
    fun toListStructure(): List<Spo2hStatisticsVo> {
        return arrayListOf(
            Spo2hStatisticsVo(
                forString(R.string.avg_spo2h),
                avgValue.round(),
                forString(R.string.percent)
            ),
            Spo2hStatisticsVo(
                forString(R.string.max_value),
                maxValue.toInt().toString(),
                forString(R.string.percent)
            ),
            Spo2hStatisticsVo(
                forString(R.string.min_value),
                minValue.toInt().toString(),
                forString(R.string.percent)
            )
        )
    }
}
