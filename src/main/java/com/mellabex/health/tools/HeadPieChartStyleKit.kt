/*
 * Styles MPAndroidChart pie charts as a ring and fills them from per-grade abnormal counts plus a
 * normal count. fillHeadPieChartData picks a color list and a cal*Entries helper by moduleType.
 * Each helper puts normalCount at index 0, adds every RagingDetail count into a bucket chosen by
 * its gradeCode, and turns the buckets into PieEntry values. Bucket i is drawn with color i, so
 * each helper's bucket count and order must match its color list. The plain-function wrappers let
 * Java callers pass the chart as an argument.
 */
package com.mellabex.health.tools

import com.github.mikephil.charting.charts.PieChart
import com.github.mikephil.charting.data.PieData
import com.github.mikephil.charting.data.PieDataSet
import com.github.mikephil.charting.data.PieEntry
import com.mellabex.health.R
import com.mellabex.health.entity.EnumBPRaging
import com.mellabex.health.entity.EnumBSRaging
import com.mellabex.health.entity.EnumHeartRaging
import com.mellabex.health.entity.EnumSleepRaging
import com.mellabex.health.entity.EnumSpo2hRaging
import com.mellabex.health.entity.EnumTempRaging
import com.mellabex.health.entity.RagingDetail

/**
 * Draws a plain ring with no legend, description, rotation or tap highlight, a hole of 71 percent
 * of the radius and no translucent circle around the hole.
 */
fun PieChart.setHeadEvaluatePieChartStyle() {
    this.legend.isEnabled = false
    this.description.isEnabled = false
    this.holeRadius = 71f
    this.isRotationEnabled = false
    this.transparentCircleRadius = 0f
    this.isHighlightPerTapEnabled = false
    this.isDrawRoundedSlices = false
}

/**
 * This wrapper and the extension would both compile to a static method taking one PieChart, so the
 * JVM name must differ to avoid a signature clash.
 */
@JvmName("setHeadEvaluatePieChartStyleOf")
fun setHeadEvaluatePieChartStyle(pieChart: PieChart) = pieChart.setHeadEvaluatePieChartStyle()

/**
 * Renamed on the JVM for the same reason as the style wrapper, since it has the same parameters as
 * the extension below.
 */
@JvmName("fillHeadPieChartDataOf")
fun fillHeadPieChartData(
    pieChart: PieChart,
    moduleType: String = "",
    abnormalList: List<RagingDetail>? = emptyList(),
    normalCount: Int = 0
) = pieChart.fillHeadPieChartData(moduleType, abnormalList, normalCount)


// 根据异常结果集和正常数量填充数据，根据类型填充每部分颜色
fun PieChart.fillHeadPieChartData(
    moduleType: String = "",
    abnormalList: List<RagingDetail>? = emptyList(),
    normalCount: Int = 0
) {
    // True when there is nothing abnormal to draw, because the list is null, empty, or every count
    // in it is zero.
    val removePointColor = abnormalList.isNullOrEmpty() || abnormalList.all { it.count == 0 }

    // With no normal readings either, a single divider-colored slice of value 1 fills the ring so
    // the chart is not left blank.
    if (removePointColor && normalCount == 0) {
        // 没有任何数据时显示一个占位的灰色圆环
        val dataSet =
            PieDataSet(listOf(PieEntry(1f)), "")
        dataSet.setDrawValues(false)
        dataSet.colors = listOf(R.color.divider_1.forColor())
        dataSet.setDrawValues(false)
        data = PieData(dataSet)
        notifyDataSetChanged()
        invalidate()
        return
    }

    // Reached only when normalCount is non-zero; a null list then returns early and leaves the
    // chart's previous data in place.
    if (abnormalList == null) return

    var entries: List<PieEntry> = emptyList()
    var colors: List<Int> = emptyList()

    // Each branch pairs a color list with the helper whose bucket count matches it: three colors
    // for bp, bs and spo2, four for heart_rate and sleep, and two for tw.
    when (moduleType) {
        "bp" -> {
            colors = listOf(R.color.label_normal, R.color.label_warning, R.color.label_error)
            entries = calBPRagingEntries(normalCount, abnormalList)
        }

        "bs" -> {
            colors = listOf(R.color.label_normal, R.color.label_warning, R.color.label_error)
            entries = calBSRagingEntries(normalCount, abnormalList)
        }

        "heart_rate" -> {
            colors =
                listOf(R.color.label_normal, R.color.label_warning2, R.color.label_error, R.color.label_1)
            entries = calHeartRagingEntries(normalCount, abnormalList)
        }

        "sleep" -> {
            colors = listOf(
                R.color.label_normal,
                R.color.label_warning,
                R.color.label_warning2,
                R.color.label_error,
            )
            entries = calSleepRagingEntries(normalCount, abnormalList)
        }

        "spo2" -> {
            colors = listOf(R.color.label_normal, R.color.label_warning, R.color.label_error)
            entries = calSpo2hRagingEntries(normalCount, abnormalList)
        }

        "tw" -> {
            colors = listOf(
                R.color.label_normal,
                R.color.label_error,
            )
            entries = calTempRagingEntries(normalCount, abnormalList)
        }
    }
    // Colors are applied by entry index, so a bucket of zero keeps its color slot and draws no
    // visible slice.
    val dataSet = PieDataSet(entries, "")
    dataSet.setDrawValues(false)
    dataSet.colors = colors.map { it.forColor() }
    data = PieData(dataSet)
    notifyDataSetChanged()
    invalidate()
}

/**
 * Two buckets: normalCount, then the sum of every detail whose grade is not NORMAL. NORMAL details
 * are not added to index 0. Example: normalCount 4 and non-normal details with counts 2 and 3 give
 * [4, 5].
 */
fun calTempRagingEntries(normalCount: Int, abnormalList: List<RagingDetail>): List<PieEntry> {
    val data = mutableListOf(normalCount, 0)
    abnormalList.forEach { ragingDetail ->
        if (ragingDetail.gradeCode != EnumTempRaging.NORMAL.gradeCode) {
            data[1] = data[1] + ragingDetail.count
        }
    }
    return data.map { level ->
        return@map PieEntry(level.toFloat())
    }
}

/**
 * LOW_LEVEL1 goes to index 1, while LOW_LEVEL2 and LOW_LEVEL3 share index 2. Details with any
 * other grade are ignored.
 */
fun calSpo2hRagingEntries(normalCount: Int, abnormalList: List<RagingDetail>): List<PieEntry> {
    val data = mutableListOf(normalCount, 0, 0)
    abnormalList.forEach { ragingDetail ->
        when {
            ragingDetail.gradeCode == EnumSpo2hRaging.LOW_LEVEL1.gradeCode -> {
                data[1] = data[1] + ragingDetail.count
            }

            ragingDetail.gradeCode == EnumSpo2hRaging.LOW_LEVEL2.gradeCode -> {
                data[2] = data[2] + ragingDetail.count
            }

            ragingDetail.gradeCode == EnumSpo2hRaging.LOW_LEVEL3.gradeCode -> {
                data[2] = data[2] + ragingDetail.count
            }
        }
    }
    return data.map { level ->
        return@map PieEntry(level.toFloat())
    }
}

/**
 * LOW_LEVEL, MIDDLE and HIGH fill indexes 1, 2 and 3 in that order. Details with other grades are
 * ignored.
 */
private fun calSleepRagingEntries(normalCount: Int, abnormalList: List<RagingDetail>): List<PieEntry> {
    val data = mutableListOf(normalCount, 0, 0, 0)
    abnormalList.forEach { ragingDetail ->
        when {
            ragingDetail.gradeCode == EnumSleepRaging.LOW_LEVEL.gradeCode -> {
                data[1] = data[1] + ragingDetail.count
            }

            ragingDetail.gradeCode == EnumSleepRaging.MIDDLE.gradeCode -> {
                data[2] = data[2] + ragingDetail.count
            }

            ragingDetail.gradeCode == EnumSleepRaging.HIGH.gradeCode -> {
                data[3] = data[3] + ragingDetail.count
            }
        }
    }
    return data.map { PieEntry(it.toFloat()) }
}


/**
 * LOW counts go to index 1, and all three HIGH levels are merged at index 2. Example: normalCount
 * 5, LOW 2, HIGH_LEVEL1 1 and HIGH_LEVEL3 3 give [5, 2, 4].
 */
private fun calBPRagingEntries(normalCount: Int, abnormalList: List<RagingDetail>): List<PieEntry> {
    val data = mutableListOf(normalCount, 0, 0)
    abnormalList.forEach { ragingDetail ->
        when {
            ragingDetail.gradeCode == EnumBPRaging.LOW.gradeCode -> {
                data[1] = data[1] + ragingDetail.count
            }

            ragingDetail.gradeCode == EnumBPRaging.HIGH_LEVEL1.gradeCode -> {
                data[2] = data[2] + ragingDetail.count
            }

            ragingDetail.gradeCode == EnumBPRaging.HIGH_LEVEL2.gradeCode -> {
                data[2] = data[2] + ragingDetail.count
            }

            ragingDetail.gradeCode == EnumBPRaging.HIGH_LEVEL3.gradeCode -> {
                data[2] = data[2] + ragingDetail.count
            }
        }
    }
    return data.map { PieEntry(it.toFloat()) }
}

/**
 * LOW, HIGH_LITTLE and HIGH_MIDDLE all go to index 1, and HIGH_HIGH and HIGH_EXTREME go to index
 * 2. Details with other grades are ignored.
 */
private fun calBSRagingEntries(normalCount: Int, abnormalList: List<RagingDetail>): List<PieEntry> {
    val data = mutableListOf(normalCount, 0, 0)
    abnormalList.forEach { ragingDetail ->
        when {
            ragingDetail.gradeCode == EnumBSRaging.LOW.gradeCode ||
                    ragingDetail.gradeCode == EnumBSRaging.HIGH_LITTLE.gradeCode -> {
                data[1] = data[1] + ragingDetail.count
            }

            ragingDetail.gradeCode == EnumBSRaging.HIGH_MIDDLE.gradeCode -> {
                data[1] = data[1] + ragingDetail.count
            }

            ragingDetail.gradeCode == EnumBSRaging.HIGH_HIGH.gradeCode -> {
                data[2] = data[2] + ragingDetail.count
            }

            ragingDetail.gradeCode == EnumBSRaging.HIGH_EXTREME.gradeCode -> {
                data[2] = data[2] + ragingDetail.count
            }
        }
    }
    return data.map { PieEntry(it.toFloat()) }
}

/**
 * Buckets are chosen by inclusive gradeCode ranges bounded by enum codes, so any code lying
 * between two bounds is counted, not only the named grades. Only the first matching branch is
 * taken. IRREGULAR joins index 3 together with the TOO_FAST to TOO_LOW range.
 */
private fun calHeartRagingEntries(normalCount: Int, abnormalList: List<RagingDetail>): List<PieEntry> {
    val data = mutableListOf(normalCount, 0, 0, 0)
    abnormalList.forEach { ragingDetail ->
        when {
            ragingDetail.gradeCode <= EnumHeartRaging.VENTRICULAR_PREMATURE_BEATS.gradeCode
                    && EnumHeartRaging.SUPRAVENTRICULAR_PREMATURE_BEATS.gradeCode <= ragingDetail.gradeCode -> {
                data[1] = data[1] + ragingDetail.count
            }

            ragingDetail.gradeCode <= EnumHeartRaging.SUSPECTED_AF.gradeCode
                    && EnumHeartRaging.AF.gradeCode <= ragingDetail.gradeCode -> {
                data[2] = data[2] + ragingDetail.count
            }

            ragingDetail.gradeCode <= EnumHeartRaging.TOO_LOW.gradeCode
                    && EnumHeartRaging.TOO_FAST.gradeCode <= ragingDetail.gradeCode -> {
                data[3] = data[3] + ragingDetail.count
            }

            ragingDetail.gradeCode == EnumHeartRaging.IRREGULAR.gradeCode -> {
                data[3] = data[3] + ragingDetail.count
            }
        }
    }
    return data.map { PieEntry(it.toFloat()) }
}
