/*
 * Writes a picked day into entry i of the activity's calList, refreshes the selectedDate text from
 * it, then reloads the summary.
 */
package com.mellabex.health.module.data.bloodSugar

import android.widget.TextView
import com.haibin.calendarview.Calendar
import com.mellabex.health.R
import com.mellabex.health.module.data.getStrBySelect

class CalendarDateSelection(
    private val activity: BloodSugarDataSummaryXtActivity,
    private val i: Int
) : (Calendar) -> Unit {

    override fun invoke(calendar: Calendar) {
        // calendar.month counts from 1 while set takes a month counting from 0, so March (3) is
        // stored as 2.
        activity.calList[i].set(calendar.year, calendar.month - 1, calendar.day)
        activity.findViewById<TextView>(R.id.selectedDate)
            .text = getStrBySelect(activity.calList[i], i + 1)
        activity.loadSummaryInfo()
    }
}
