/*
 * Date-picker callback: it writes the picked day into activity.calList[i], shows it in
 * selectedDate, then reloads the summary.
 */
package com.mellabex.health.module.data.heart

import android.widget.TextView
import com.haibin.calendarview.Calendar
import com.mellabex.health.R
import com.mellabex.health.module.data.getStrBySelect

/**
 * 日期选择器点选后的处理方法
 */
class CalendarSelectHandler(
	private val activity: HeartDataSummaryActivity,
	private val i: Int
) : (Calendar) -> Unit {
	
	override fun invoke(it: Calendar) {
		// Picker months start one higher, so picked month 3 is stored as 2.
		activity.calList[i].set(it.year, it.month - 1, it.day)
		activity.findViewById<TextView>(R.id.selectedDate).text = activity.calList[i].getStrBySelect(i)
		activity.loadSummaryInfo()
	}
}
