/*
 * Shows a month calendar in a dialog pinned to the bottom of the screen, where the user picks a
 * day no later than today and the chosen day is passed to a callback before the dialog closes. The
 * companion factory fills in the item type, uId, default date and callback before the dialog is
 * shown. The lifecycle hooks set the header text, wire the arrows, close button and calendar
 * listeners, then scroll to the default date or to today. Each scroll to another month fetches the
 * marked days for that month again.
 */
package com.mellabex.health.common

import android.view.Gravity
import android.view.View
import android.widget.TextView
import androidx.lifecycle.rxLifeScope
import com.haibin.calendarview.Calendar
import com.haibin.calendarview.CalendarView
import com.zenlenix.jkit.TimeKit
import com.mellabex.health.R
import com.mellabex.health.entity.CalendarScheme
import com.mellabex.health.network.ResultBodyArrayParser
import com.mellabex.health.network.execute
import com.mellabex.health.network.getRequest
import rxhttp.toParser
import rxhttp.wrapper.cahce.CacheMode

class RagingCalendarDialogFragment : CommonDialogFragment() {

    /**
     * When this stays empty, fetchHasMeasuredDate returns before any request, so no day gets a
     * mark.
     */
    var measureItemType = ""
    /**
     * Acts as the latest selectable day, and as the starting month when defaultDate is null.
     */
    private var today: java.util.Calendar = java.util.Calendar.getInstance()
    private var onSelectedDate: ((Calendar) -> Unit)? = null
    private var defaultDate: Calendar? = null
    private var uId = ""

    override fun onStart() {
        super.onStart()
        dialog?.window?.apply {
            // The width comes from screenWith, while the height keeps the window's current value.
            setLayout(GlobalVar.obtain().screenWith, attributes.height)
            setGravity(Gravity.BOTTOM)
        }
        // today is refreshed here; it already holds the creation time for the hooks run before.
        today = java.util.Calendar.getInstance()
    }

    override fun initialize() {
        defaultDate?.let {
            // The library Calendar keeps months as 1 to 12, so its month is shown as is, while
            // java.util months start at 0 and get +1 below.
            requireView().findViewById<TextView>(R.id.selectedDate).text =
                "${it.year} / ${it.month}"
        } ?: run {
            requireView().findViewById<TextView>(R.id.selectedDate).text =
                "${TimeKit.getYear(today)} / ${TimeKit.getMonth(today) + 1}"
        }
    }

    override fun bindEvent() {
        requireView().findViewById<View>(R.id.previousDate).setOnClickListener {
            moveToPreviousMonth()
        }
        requireView().findViewById<View>(R.id.nextDate).setOnClickListener {
            moveToNextMonth()
        }
        requireView().findViewById<View>(R.id.closeDialog).setOnClickListener {
            dismiss()
        }
        requireView().findViewById<CalendarView>(R.id.calendarView)
            .setOnCalendarInterceptListener(object : CalendarView.OnCalendarInterceptListener {
                // Days after today cannot be selected
                override fun onCalendarIntercept(calendar: Calendar): Boolean {
                    // This compares days as yyyyMMdd integers, so 20240306 against a today of
                    // 20240305 gives true and the day is blocked.
                    return calendar.toString().toInt() > TimeKit.toPatternString(
                        today.timeInMillis,
                        "yyyyMMdd"
                    ).toInt()
                }

                override fun onCalendarInterceptClick(calendar: Calendar, isClick: Boolean) {

                }
            })
        requireView().findViewById<CalendarView>(R.id.calendarView)
            .setOnMonthChangeListener { year, month ->
                requireView().findViewById<TextView>(R.id.selectedDate).text = "$year / $month"
                // The request uses the first day of the new month, so moving to 2024 / 3 asks for
                // "2024-03-01".
                fetchHasMeasuredDate(
                    TimeKit.toPatternString(Calendar().apply {
                        this.year = year
                        this.month = month
                        this.day = 1
                    }.timeInMillis, "yyyy-MM-dd"),
                    uId
                )
            }
        requireView().findViewById<CalendarView>(R.id.calendarView)
            .setOnCalendarSelectListener(object : CalendarView.OnCalendarSelectListener {
                override fun onCalendarOutOfRange(calendar: Calendar) {

                }

                override fun onCalendarSelect(calendar: Calendar, isClick: Boolean) {
                    // The day is reported and the dialog dismissed only when isClick is true, so a
                    // selection that arrives without a click leaves the dialog open.
                    if (isClick) {
                        onSelectedDate?.invoke(calendar)
                        dismiss()
                    }
                }

            })
    }

    override fun doExtra() {
        // The factory always passes a default date, so the today branch only runs for instances
        // made some other way.
        defaultDate?.let {
            //checked
            requireView().findViewById<CalendarView>(R.id.calendarView)
                .scrollToCalendar(it.year, it.month, it.day, false)
            fetchHasMeasuredDate(TimeKit.toPatternString(it.timeInMillis, "yyyy-MM-dd"), uId)
        } ?: run {
            //today
            requireView().findViewById<CalendarView>(R.id.calendarView)
                .scrollToCalendar(
                    TimeKit.getYear(today), TimeKit.getMonth(today) + 1,
                    TimeKit.getDayOfMonth(today), false
                )
            fetchHasMeasuredDate(
                TimeKit.toPatternString(today.timeInMillis, "yyyy-MM-dd"),
                uId
            )
        }
    }

    private fun moveToPreviousMonth() {
        // The step is taken from the selected day, not from whatever month is visible.
        val calendar = requireView().findViewById<CalendarView>(R.id.calendarView).selectedCalendar
        // This wraps the year, so 2024 / 1 scrolls to 2023 / 12 / 1.
        if (calendar.month == 1) {
            requireView().findViewById<CalendarView>(R.id.calendarView)
                .scrollToCalendar(calendar.year - 1, 12, 1, true, true)
        } else {
            requireView().findViewById<CalendarView>(R.id.calendarView)
                .scrollToCalendar(calendar.year, calendar.month - 1, 1, true, true)
        }
    }

    private fun moveToNextMonth() {
        val calendar = requireView().findViewById<CalendarView>(R.id.calendarView).selectedCalendar
        // This wraps forward, so 2024 / 12 scrolls to 2025 / 1 / 1.
        if (calendar.month == 12) {
            requireView().findViewById<CalendarView>(R.id.calendarView)
                .scrollToCalendar(calendar.year + 1, 1, 1, true, true)
        } else {
            requireView().findViewById<CalendarView>(R.id.calendarView)
                .scrollToCalendar(calendar.year, calendar.month + 1, 1, true, true)
        }
    }

    // Marks the days that have measurement records in the month of the given date
    private fun fetchHasMeasuredDate(date: String, uId: String) {
        if (measureItemType.isEmpty()) return
        rxLifeScope.execute {
            // The request goes to the network first and falls back to the cached response only
            // when that fails.
            val timeArray = getRequest(
                "/measure/hasRiskDate",
                hashMapOf(
                    "date" to date,
                    "uid" to uId,
                    "measureItemType" to measureItemType
                ),
                false,
                false,
                CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE
            ).toParser(object : ResultBodyArrayParser<CalendarScheme>() {}).await()
            // Entries are keyed by the "yyyyMMdd" of recordTime (the view's key), so repeated
            // dates collapse into one mark.
            val map = hashMapOf<String, Calendar>()
            timeArray.forEach {
                val calendar = Calendar()
                // The label drawn on the day is the record's recordDate text.
                calendar.setScheme(it.recordDate)
                map[TimeKit.toPatternString(it.recordTime, "yyyyMMdd")] = calendar
            }
            // The whole map is passed to addSchemeDate in a single call, after every record has
            // been turned into a mark.
            requireView().findViewById<CalendarView>(R.id.calendarView).addSchemeDate(map)
        }
    }

    override fun setViewLayout(): Int = R.layout.dialog_fragment_calendar_view

    companion object {

        @Throws(IllegalAccessException::class, InstantiationException::class)
        fun newSelectedDateDialog(
            measureItemType: String,
            uId: String,
            defaultDate: Calendar,
            onSelectedBlock: (Calendar) -> Unit
        ): CommonDialogFragment {
            // Creating the fragment by reflection is why the factory declares
            // IllegalAccessException and InstantiationException.
            val fragment = RagingCalendarDialogFragment::class.java.newInstance()
            fragment.setStyle(STYLE_NO_FRAME, R.style.DialogFragmentTheme)
            fragment.measureItemType = measureItemType
            fragment.uId = uId
            fragment.defaultDate = defaultDate
            // The callback is held only in this field, so it is not stored in the fragment's
            // arguments.
            fragment.onSelectedDate = onSelectedBlock
            return fragment
        }
    }
}
