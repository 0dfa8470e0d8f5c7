/*
 * Holds one sleep record in mutable properties, so it can be created empty and filled in field by
 * field.
 */
package com.mellabex.health.entity

/**
 * Open for subclassing; a new instance has null strings and zero numbers.
 */
open class BasicSleep{
    /**
     * 用户UID
     */
    var uid: String? = null

    /**
     * 记录时间
     */
    var recordTime: Long = 0

    /**
     * 睡眠日期
     */
    var sleepDate: String? = null

    /**
     * 测量模式
     */
    var measureMode = 0

    /**
     * 总睡眠时间
     */
    var allSleepTime: Int = 0

    /**
     * 深度睡眠时间
     */
    var deepSleepTime: Int = 0

    /**
     * 浅度睡眠时间
     */
    var lowSleepTime: Int = 0

    /**
     * 标志位
     */
    var caliFlag: Int = 0

    /**
     * 睡眠质量
     */
    var sleepQuality: Int = 0

    /**
     * 睡眠清醒次数
     */
    var wakeCount: Int = 0

    /**
     * 睡眠时间线
     */
    var sleepLine: String? = null

    /**
     * A Long like recordTime, which stays 0 until assigned.
     */
    var sleepUp: Long = 0

    var sleepDown: Long = 0
}
