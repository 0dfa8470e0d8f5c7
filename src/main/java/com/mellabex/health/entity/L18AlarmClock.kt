/*
 * Holds one alarm's time, week, enable flag and type id, and serializes them as comma-joined text.
 */
package com.mellabex.health.entity

data class L18AlarmClock(
        var time: String,
        var week: String,
        var isEnable: Int,
        var typeId: Int
) {
    override fun toString(): String {
        return "$time,$week,$isEnable,$typeId"
    }
}
