/*
 * Holds one alarm: an hh:mm time, a week string, an Int enable flag and a type id. toString joins
 * the four fields with commas, and equals and hashCode compare the same four fields, so two alarms
 * with equal values count as the same entry.
 */
package com.mellabex.health.entity

/**
 * 闹钟实体
 */
data class JiAiAlarmClock(
    /**
     * 时间 hh:mm
     */
    var time:String,
    /**
     * 0=0000000 1111111
     *   Weekends, Fridays, Thursdays, Wednesdays, Tuesdays, Mondays, and Sundays
     */
    var week:String,
    /**
     * 是否开启
     */
    @get:JvmName("getEnableFlag") @set:JvmName("setEnableFlag")
    var isEnable:Int,
    /**
     * 0-」ij  1-早上提醒 2-服药提醒 3-吃饭提醒 4-运动提醒 5-洗澡提醒 6-刷牙提醒 7-睡觉提醒
     */
    var typeId:Int
    ){
    /**
     * A Kotlin property whose name starts with "is" gets the JVM getter isEnable() and setter
     * setEnable(). The JvmName annotations rename those accessors so these two explicit functions
     * can use the names.
     */
    fun isEnable() = isEnable

    fun setEnable(enable: Int) { isEnable = enable }

    /**
     * For example, time "08:30", week "0111110", enabled 1 and type 2 give "08:30,0111110,1,2".
     */
    override fun toString(): String {
        return "${time},${week},${isEnable},${typeId}"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is JiAiAlarmClock) return false

        if (time != other.time) return false
        if (week != other.week) return false
        if (isEnable != other.isEnable) return false
        if (typeId != other.typeId) return false

        return true
    }

    /**
     * Combines the same four fields as equals with the usual 31 multiplier, so equal alarms always
     * hash alike.
     */
    override fun hashCode(): Int {
        var result = time.hashCode()
        result = 31 * result + week.hashCode()
        result = 31 * result + isEnable
        result = 31 * result + typeId
        return result
    }


}
