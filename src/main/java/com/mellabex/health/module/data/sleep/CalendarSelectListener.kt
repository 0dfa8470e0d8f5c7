/*
 * Handles a date picked in the calendar view: stores it in the activity's calList slot for this
 * index, refreshes the selectedDate label from that entry, then reloads the summary.
 */
package com.mellabex.health.module.data.sleep

import android.widget.TextView
import com.haibin.calendarview.Calendar
import com.mellabex.health.R
import com.mellabex.health.module.data.getStrBySelect

class CalendarSelectListener(
    private val activity: SleepDataSummaryXtActivity,
    private val index: Int
) : (Calendar) -> Unit {
    override fun invoke(c: Calendar) {
        activity.calList[index].set(c.year, c.month - 1, c.day)
        activity.findViewById<TextView>(R.id.selectedDate).text =
            activity.calList[index].getStrBySelect(index)
        activity.loadSummaryInfo()
    }
}
