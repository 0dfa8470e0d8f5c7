/*
 * Per-night sleep statistics that can be passed through a Parcel, with durations as Int, wake
 * count as Double and recordTime as Long. toListStructure turns one record into display rows that
 * all share it.
 */
package com.mellabex.health.entity

import android.os.Parcelable
import com.mellabex.health.R
import com.mellabex.health.tools.forString
import kotlinx.parcelize.Parcelize

/**
 * 睡眠时长汇总
 * [allSleepTime] 全天总睡眠时长
 * [lowSleepTime] 淺睡总时长
 * [deepSleepTime] 深睡总时长
 * [remSleepTime] REM总时长
 * [pieceSleepTime] 碎片睡眠总时长
 * [wakeupDuration] 清醒时长
 * [wakeupDeepAvg] 深睡平均时长
 * [fallSleepTime] 入睡时長
 * [firstDeepDuration] 首次深睡始時長
 * [sleepQuality] 睡眠质量
 * [wakeCount] 起夜次数
 * [recordTime] recordTime 记录时间
 *
 * [isPrecision] 是否是精准数据
 */
@Parcelize
data class SleepDurationStatistics(
    val sleepDate: String? = null,
    val allSleepTime: Int,
    val lowSleepTime: Int,
    val deepSleepTime: Int,
    val remSleepTime: Int,
    val pieceSleepTime: Int,
    val wakeupDuration: Int,
    val wakeupDeepAvg: Int,
    val fallSleepTime: Int,
    val firstDeepDuration: Int,
    val sleepQuality: Int,
    val wakeCount: Double,
    val recordTime: Long,
    val isPrecision: Int
) : Parcelable {

    /**
     * Returns a new five-element list on each call, keyed 1 to 5 in the order total, deep, low,
     * REM, awake; pieceSleepTime and the other fields get no row of their own.
     */
    fun toListStructure(): List<SleepStatisticVo> {
        val structure = arrayListOf<SleepStatisticVo>()
        // Each row holds this whole record rather than one value, so rows differ only in their key
        // and label.
        structure.add(SleepStatisticVo(1, forString(R.string.sleep_total_duration), this))
        structure.add(SleepStatisticVo(2, forString(R.string.sleep_deep_duration), this))
        structure.add(SleepStatisticVo(3, forString(R.string.sleep_low_duration), this))
        structure.add(SleepStatisticVo(4, forString(R.string.sleep_rem_duration), this))
        structure.add(SleepStatisticVo(5, forString(R.string.sleep_awake_duration), this))

        return structure
    }

}
