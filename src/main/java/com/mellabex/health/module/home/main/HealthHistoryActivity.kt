/*
 * Shows one month of health reports on a calendar and as a list, and opens a day's report page
 * when that day is tapped. The month picker, calendar taps and each load all share `cal`. Picking
 * a month or selecting a marked day overwrites `cal`, and `loadHealthHisInfo` sends `cal` as the
 * request date. Each returned day whose status is 0..3 becomes a calendar mark and a list row. A
 * load runs on every `onResume` and after each month pick. Tapping a marked day or a row opens the
 * health portrait page for `familyUserId` with that day's date.
 */
package com.mellabex.health.module.home.main

import android.content.Context
import android.widget.ImageView
import android.widget.TextView

import androidx.lifecycle.rxLifeScope
import androidx.recyclerview.widget.RecyclerView

import com.haibin.calendarview.CalendarView
import com.zenlenix.jkit.TimeKit
import com.zenlenix.jkit.adapter.BaseRecyclerAdapter
import com.zenlenix.jkit.adapter.ListAdapter
import com.mellabex.health.R
import com.mellabex.health.common.CommonActivity
import com.mellabex.health.common.MonthPickerDialogFragment
import com.mellabex.health.mmkv.UserConfigMMKV
import com.mellabex.health.module.h5.ShowWebActivity
import com.mellabex.health.network.execute
import com.mellabex.health.network.getRequest
import com.mellabex.health.tools.addPaddingItemDecoration
import com.mellabex.health.tools.changeTimeToStamp
import com.mellabex.health.tools.forString

import java.util.Calendar
import java.util.HashMap

import kotlinx.coroutines.Job

import rxhttp.async
import rxhttp.toParser
import rxhttp.tryAwait
import rxhttp.wrapper.cahce.CacheMode

class HealthHistoryActivity : CommonActivity() {

    override fun setViewLayout(): Int {
        return R.layout.activity_health_history
    }

    override fun initialize() {
        setAppBarTitle(R.string.history_health_analyze)

        findViewById<TextView>(R.id.date).let {
            it.text =
                TimeKit.toPatternString(cal, R.string.yyyy_mm.forString())
        }
        healthHisAdapter = HealthHisAdapter(this)
        findViewById<RecyclerView>(R.id.healthHisRecyclerView).adapter = healthHisAdapter
        findViewById<RecyclerView>(R.id.healthHisRecyclerView).addPaddingItemDecoration()

        // Swiping between months is turned off, so the shown month changes only through
        // `scrollToCalendar` after a load.
        findViewById<CalendarView>(R.id.calendarView).setMonthViewScrollable(false)
    }

    override fun bindEvent() {
        findViewById<ImageView>(R.id.appBarLeftButton).setOnClickListener {
            onBackPressedSupport()
        }
        findViewById<TextView>(R.id.date).setOnClickListener {
            // The picker is bounded by `minCal` and `maxCal`. A pick replaces `cal`, refreshes the
            // label and reloads.
            MonthPickerDialogFragment.show(supportFragmentManager, cal, minCal, maxCal) {
                cal.timeInMillis = it.time
                findViewById<TextView>(R.id.date).let {
                    it.text =
                        TimeKit.toPatternString(cal, R.string.yyyy_mm.forString())
                }
                loadHealthHisInfo()
            }
        }
        findViewById<CalendarView>(R.id.calendarView).setOnCalendarSelectListener(object :
            CalendarView.OnCalendarSelectListener {
            override fun onCalendarOutOfRange(calendar: com.haibin.calendarview.Calendar?) {}

            override fun onCalendarSelect(calendar: com.haibin.calendarview.Calendar?, isClick: Boolean) {
                // Only real taps on days that carry a scheme do anything. Schemes are set only by
                // `loadHealthHisInfo`, so days without a report are ignored, and so are selections
                // with `isClick` false.
                if (calendar?.scheme?.isNotEmpty() == true && isClick) {
                    calendar?.let {
                        // Overwriting `cal` here means the next `onResume` load is centred on the
                        // tapped day.
                        cal.timeInMillis = it.timeInMillis
                    }
                    val date = TimeKit.toPatternString(cal, "yyyy-MM-dd")
                    // When `familyUserId` is null, no page is opened.
                    familyUserId?.also {
                        ShowWebActivity.showHealthPortrait(
                            this@HealthHistoryActivity, 2, date, it
                        )
                    }
                }
            }
        })
        // Each list item is the epoch millis of a report day, formatted to the same yyyy-MM-dd as
        // a calendar tap.
        healthHisAdapter.setOnItemClickBlock { v, position, item ->
            val date =
                TimeKit.toPatternString(healthHisAdapter.getItem(position), "yyyy-MM-dd")
            familyUserId?.also {
                ShowWebActivity.showHealthPortrait(this, 2, date, it)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        loadHealthHisInfo()
    }


    /**
     * Taken from the "arg1" extra, falling back to the logged-in user's uid; both can be absent,
     * giving null.
     */
    private val familyUserId: String? by lazy { intent.getStringExtra("arg1") ?: UserConfigMMKV.user?.uid }
    private val maxCal: Calendar = Calendar.getInstance()
    /**
     * This is the lower picker bound, five years before creation time; `maxCal` is the creation
     * time itself.
     */
    private val minCal = Calendar.getInstance().apply {
        TimeKit.setYear(this, TimeKit.getYear(this) - 5)
    }
    private val cal: Calendar = Calendar.getInstance()
    private lateinit var healthHisAdapter: HealthHisAdapter
    /**
     * The last two lambdas show and dismiss a loading dialog for this request.
     */
    private fun loadHealthHisInfo(): Job = rxLifeScope.execute({
        val parms = HashMap<String, Any?>().apply {
            put("date", TimeKit.toPatternString(cal, "yyyy-MM-dd"))
            put("dateStr", TimeKit.toPatternString(cal, "yyyy-MM-dd"))
            put("dateRange", 3)
            put("familyUserId", familyUserId)
            put("mainUserId", UserConfigMMKV.user?.uid)
        }

        // The network is tried first and the cache is read only if that fails. `tryAwait` yields
        // null on error, so nothing is marked and the list is emptied.
        val healthAnalyzeInfo = getRequest(
            "/health/report/dailyReportDate", parms, false, false,
            CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE
        ).toParser(HisHealthAnalyzeParser()).async(this).tryAwait()

        // One `Calendar` is reused to split each report timestamp into year, month and day.
        val calendar = Calendar.getInstance()
        val data = arrayListOf<Long>()
        val hashMap = HashMap<String, com.haibin.calendarview.Calendar>()
        healthAnalyzeInfo?.forEach {
            // Only days with a report status of 0..3 get marked on the calendar
            if (!it.date.isNullOrEmpty() && it.status in 0..3) {
                val time = changeTimeToStamp(it.date, "yyyy-MM-dd")
                calendar.timeInMillis = time
                data.add(time)
                com.haibin.calendarview.Calendar().apply {
                    year = TimeKit.getYear(calendar)
                    // `java.util.Calendar` months are 0-based but the calendar view's are 1-based,
                    // so a March report reads 2 here and is stored as 3.
                    month = TimeKit.getMonth(calendar) + 1
                    day = TimeKit.getDayOfMonth(calendar)
                    scheme = "${it.status}"
                }.also {
                    // Marks are keyed by the day's `toString`. A repeated date replaces the
                    // earlier mark, keeping the last status, but still adds another list row.
                    hashMap[it.toString()] = it
                }
            }
        }
        // Scrolling to `cal`'s month keeps the newly added marks in view.
        findViewById<CalendarView>(R.id.calendarView).scrollToCalendar(
            TimeKit.getYear(cal),
            (TimeKit.getMonth(cal) + 1),
            TimeKit.getDayOfMonth(cal)
        )
        findViewById<CalendarView>(R.id.calendarView).addSchemeDate(hashMap)
        // Rows keep the order of the response.
        healthHisAdapter.setData(data)
    }, null, {
        showProgressDialog(R.string.loading)
    }, {
        dismissProgressDialog()
    })

    companion object {
        // Each row shows an epoch-millis day as month-day followed by the health_analyze text.
        class HealthHisAdapter(context: Context) : ListAdapter<Long>(context) {
            override fun setViewLayout(viewType: Int): Int {
                return R.layout.item_rv_health_his_day
            }

            override fun fillContent(holder: BaseRecyclerAdapter.Holder, position: Int, item: Long) {
                val monthDay =
                    TimeKit.toPatternString(item , R.string.pattern_mm_dd.forString())
                holder.containerView?.apply {
                    findViewById<TextView>(R.id.healthHisItemTitle).setText("${monthDay}${R.string.health_analyze.forString()}")
                }
            }
        }
    }

}
