package com.mellabex.health.entity

import com.mellabex.health.tools.changeTimeToStamp

data class Sport(
    val recordDate: String,
    val step: Double,
    val calorie: Double,
    val distance: Double,
    val duration: Double
) {

    // Daily records carry a full date, monthly ones only year and month
    val recordTime: Long
        get() {
            // Anything longer than the 7-character "yyyy-MM" form is parsed as a full day.
            return if (recordDate.length > 7) {
                changeTimeToStamp(recordDate, "yyyy-MM-dd")
            } else {
                changeTimeToStamp(recordDate, "yyyy-MM")
            }
        }
}
