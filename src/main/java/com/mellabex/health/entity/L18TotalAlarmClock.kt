/*
 * Holds a master alarm switch (0 off, 1 on) and a mutable alarm list.
 */
package com.mellabex.health.entity

data class L18TotalAlarmClock(
    /**是否开启 0：关闭 1：开启*/
    var masterSwitch: Int,
    var alarmClockList: MutableList<L18AlarmClock>
)
