package com.mellabex.health.entity

/**
 * 一天所有的睡眠分析数据
 */
class SleepDurationDailyPack(
        val uid: String,
        val date: String,
        val valueList: MutableList<BasicSleep>?,
        val summary: SleepDurationStatistics?
)
