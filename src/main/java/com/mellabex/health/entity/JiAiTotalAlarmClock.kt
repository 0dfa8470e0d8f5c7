/*
 * Holds the master alarm switch (0 off, 1 on) together with the list of individual alarms.
 * Equality and hashing cover both parts.
 */
package com.mellabex.health.entity

data class JiAiTotalAlarmClock(
    /**
     * 0 关闭 1 开启
     */
    var masterSwitch:Int,
    var alarmClockList: MutableList<JiAiAlarmClock>
    ) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is JiAiTotalAlarmClock) return false

        if (masterSwitch != other.masterSwitch) return false
        // List equality compares the elements pairwise in order using JiAiAlarmClock.equals. The
        // same alarms in a different order are therefore unequal, and they also hash differently.
        if (alarmClockList != other.alarmClockList) return false

        return true
    }

    override fun hashCode(): Int {
        var result = masterSwitch
        result = 31 * result + alarmClockList.hashCode()
        return result
    }

    override fun toString(): String {
        return "JiAiTotalAlarmClock(masterSwitch=$masterSwitch, alarmClockList=$alarmClockList)"
    }


}
