/*
 * Holds the home screen header data for a bound device. Its derived properties turn date strings
 * into millisecond values through changeTimeToStamp, and they are recomputed on every read.
 */
package com.mellabex.health.entity

import com.mellabex.health.tools.changeTimeToStamp

data class HomeHead(
    val avatar: String? = null,
    val deviceImage: String? = null,
    val electric: Int? = null,
    val remainingModelingTime: Long? = null,
    val reportDailyDate: String? = null,
    val riskStatus: Int? = null,
    val userName: String? = null,
    val bindTime: String? = null,
    val riskList: List<String>? = null,
    val online: Int?,
) {
    val reportDailyTime: Long?
        get() = reportDailyDate?.let { changeTimeToStamp(it, "yyyy-MM-dd") }

    //是否在建模中
    val reModelTime: Long
        get() {
            // Returns the milliseconds left in the 72-hour window after bindTime, and never less
            // than 0. For example, binding 70 hours ago gives 2 hours, which is 7,200,000 ms.
            val s = 1000L * 3600 * 72
            return if (bindTime == null) 0
            else {
                val start = changeTimeToStamp(bindTime, "yyyy-MM-dd HH:mm:ss") + s
                val now = System.currentTimeMillis()
                val more = start - now
                if (more < 0) 0
                else more
            }
        }
}
