/*
 * Shows a full-width calendar dialog pinned to the bottom of the screen that opens at a given date
 * or at today, blocks days after today, and marks the days of the shown month that have
 * measurements. Each time a month comes into view, the server is asked for that month's measured
 * days, and the results are added to the calendar as scheme marks keyed by "yyyyMMdd". No request
 * is made while measureItemType is empty. Instances are built through newSelectedDateDialog, which
 * sets the fields before the dialog is shown. A day tapped by the user is passed to the callback,
 * and the dialog closes.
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

class CalendarDialogFragment : CommonDialogFragment() {
    /**
     * Stays null when the dialog is built without the factory, and then a tap only closes the
     * dialog.
     */
    private var onSelectedDate: ((Calendar) -> Unit)? = null
    /**
     * This Calendar type counts months from 1, while java.util.Calendar counts them from 0. That
     * is why the today branches add 1 and the defaultDate branches do not, so March is shown as 3
     * in both.
     */
    private var defaultDate: Calendar? = null
    private var today: java.util.Calendar = java.util.Calendar.getInstance()
    /**
     * Left public and checked on every fetch, where an empty value turns off all server requests.
     */
    var measureItemType: String = ""
    private var uId: String = ""

    companion object {
        /**
         * 查看某个测量项目有测量结果的日期的日历预览
         * @param measureItemType 测量项目类型
         * @param uId 用户主键
         */
        fun newSelectedDateDialog(
            measureItemType: String,
            uId: String,
            defaultDate: Calendar,
            onSelectedBlock: (Calendar) -> Unit
        ): CommonDialogFragment {
            return CalendarDialogFragment().also {
                // The style is set before the dialog is shown, so the dialog is built with this
                // theme and has no frame.
                it.setStyle(
                    STYLE_NO_FRAME,
                    R.style.DialogFragmentTheme
                )
                it.measureItemType = measureItemType
                it.uId = uId
                it.defaultDate = defaultDate
                it.onSelectedDate = onSelectedBlock
            }
        }
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.also {
            it.setLayout(GlobalVar.obtain().screenWith, it.attributes.height)
            it.setGravity(Gravity.BOTTOM)
        }
        // today is refreshed here; it already holds the creation time for the hooks run before.
        today = java.util.Calendar.getInstance()
    }

    override fun setViewLayout() = R.layout.dialog_fragment_calendar_view

    override fun initialize() {
        if (null != defaultDate) {
            // The header shows "year / month", taken from defaultDate when it is present and from
            // today otherwise.
            requireView().findViewById<TextView>(R.id.selectedDate)
                .setText("${defaultDate!!.year} / ${defaultDate!!.month}")
        } else {
            requireView().findViewById<TextView>(R.id.selectedDate)
                .setText("${TimeKit.getYear(today)} / ${TimeKit.getMonth(today) + 1}")
        }
    }

    override fun bindEvent() {
        requireView().findViewById<View>(R.id.previousDate).setOnClickListener { moveToPreviousMonth() }
        requireView().findViewById<View>(R.id.nextDate).setOnClickListener { moveToNextMonth() }
        requireView().findViewById<View>(R.id.closeDialog).setOnClickListener { dismiss() }
        requireView().findViewById<CalendarView>(R.id.calendarView)
            .setOnCalendarInterceptListener(object : CalendarView.OnCalendarInterceptListener {
                // 今天之后的日期不可选
                override fun onCalendarIntercept(calendar: Calendar): Boolean {
                    // Both days are turned into eight-digit yyyyMMdd integers. Because each field
                    // has a fixed width and the most significant field comes first, a plain
                    // integer comparison follows the order of the calendar.
                    return calendar.toString()
                        .toInt() > TimeKit.toPatternString(today.timeInMillis, "yyyyMMdd").toInt()
                }

                // A tap on a blocked day does nothing.
                override fun onCalendarInterceptClick(calendar: Calendar, isClick: Boolean) {

                }
            })

        requireView().findViewById<CalendarView>(R.id.calendarView)
            .setOnMonthChangeListener { year, month ->
                requireView().findViewById<TextView>(R.id.selectedDate)
                    .setText("$year / $month")
                // The month reported by the listener is 1-based. Its first day is formatted and
                // sent to the server to stand for the whole month.
                val date = Calendar()
                date.year = year
                date.month = month
                date.day = 1
                fetchHasMeasuredDate(
                    TimeKit.toPatternString(date.timeInMillis, "yyyy-MM-dd"),
                    uId
                )
            }
        requireView().findViewById<CalendarView>(R.id.calendarView)
            .setOnCalendarSelectListener(object : CalendarView.OnCalendarSelectListener {
                override fun onCalendarOutOfRange(calendar: Calendar) {}
                override fun onCalendarSelect(calendar: Calendar, isClick: Boolean) {
                    // Only user taps pass the date on and close the dialog. Selections made by
                    // scrolling in code leave it open.
                    if (isClick) {
                        onSelectedDate?.invoke(calendar)
                        dismiss()
                    }
                }
            })
    }

    /**
     * Runs after the view is set up and jumps to the start date without animation. It then loads
     * the marks for that month, because jumping in code may not trigger the month listener.
     */
    override fun doExtra() {
        if (null != defaultDate) {
            requireView().findViewById<CalendarView>(R.id.calendarView)
                .scrollToCalendar(
                    defaultDate!!.year,
                    defaultDate!!.month,
                    defaultDate!!.day,
                    false
                )
            fetchHasMeasuredDate(
                TimeKit.toPatternString(
                    defaultDate!!.timeInMillis,
                    "yyyy-MM-dd"
                ), uId
            )
        } else {
            requireView().findViewById<CalendarView>(R.id.calendarView).scrollToCalendar(
                TimeKit.getYear(today),
                TimeKit.getMonth(today) + 1,
                TimeKit.getDayOfMonth(today),
                false
            )
            fetchHasMeasuredDate(
                TimeKit.toPatternString(today.timeInMillis, "yyyy-MM-dd"),
                uId
            )
        }
    }

    private fun moveToPreviousMonth() {
        // Navigation is based on the selected day, not on the visible month, and each step lands
        // on the 1st.
        val calendar = requireView().findViewById<CalendarView>(R.id.calendarView).selectedCalendar
        // January steps back to December of the year before, so month 1 of year Y leads to month
        // 12 of year Y-1.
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
        // December wraps to January of the next year, so month 12 of year Y leads to month 1 of
        // year Y+1.
        if (calendar.month == 12) {
            requireView().findViewById<CalendarView>(R.id.calendarView)
                .scrollToCalendar(calendar.year + 1, 1, 1, true, true)
        } else {
            requireView().findViewById<CalendarView>(R.id.calendarView)
                .scrollToCalendar(calendar.year, calendar.month + 1, 1, true, true)
        }
    }

    private fun fetchHasMeasuredDate(date: String, uId: String) {
        if (measureItemType.isEmpty()) {
            return
        }
        // The request runs in the fragment's lifecycle scope, and the view is updated only when
        // the response arrives.
        rxLifeScope.execute({
            val dates = getRequest(
                "/measure/hasMeasuredDate",
                hashMapOf("date" to date, "uid" to uId, "measureItemType" to measureItemType),
                cacheKey = false,
                cacheValid = false,
                cacheMode = CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE
            )
                .toParser(object : ResultBodyArrayParser<CalendarScheme>() {})
                .await()
            // Marks for days already in the view are replaced, and marks for other days are added.
            val maps = HashMap<String, Calendar>()
            dates.forEach {
                // Days are keyed by the "yyyyMMdd" of recordTime (the view's key), so duplicate
                // dates collapse into one mark whose scheme is recordDate.
                maps[TimeKit.toPatternString(it.recordTime, "yyyyMMdd")] =
                    Calendar().also { item -> item.scheme = it.recordDate }
            }
            requireView().findViewById<CalendarView>(R.id.calendarView)
                .addSchemeDate(maps)
        }, null)
    }
}
