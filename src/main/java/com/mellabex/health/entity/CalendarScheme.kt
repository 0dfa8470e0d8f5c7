/*
 * Holds a record's millisecond timestamp alongside its date string.
 */
package com.mellabex.health.entity

data class CalendarScheme(
    // 毫秒时间戳
    val recordTime: Long,

    // 日期字符串
    val recordDate: String,

    ) {
}
