/*
 * Lists the days in one month on which the selected family member has measurements of a given
 * type, shown as tappable rows. Subclasses supply the measurement type through dataModel and
 * receive the tapped day, as a yyyy-MM-dd string, through onDaySelect. The adapter and load
 * service are created in initialize, which must run before bindEvent and doExtra use them. Picking
 * a month rewrites the shared calendar cal and reruns doExtra, which refetches schemeList and
 * rebuilds the rows from it, so row positions match schemeList indices.
 */
package com.mellabex.health.module.data

import android.view.View

import androidx.lifecycle.rxLifeScope

import com.zenlenix.jkit.TimeKit
import com.zenlenix.loadinglayout.LoadService
import com.zenlenix.loadinglayout.LoadSir
import com.mellabex.health.R
import com.mellabex.health.common.CommonActivity
import com.mellabex.health.common.FunctionItemAdapter
import com.mellabex.health.common.MonthPickerDialogFragment
import com.mellabex.health.entity.CalendarScheme
import com.mellabex.health.entity.FunctionItem
import com.mellabex.health.loadsir.ListEmptyCallback
import com.mellabex.health.mmkv.UserConfigMMKV
import com.mellabex.health.network.ResultBodyArrayParser
import com.mellabex.health.network.execute
import com.mellabex.health.network.getRequest
import com.mellabex.health.tools.addPaddingItemDecoration
import com.mellabex.health.tools.forString

import java.util.ArrayList
import java.util.Calendar

import kotlinx.android.synthetic.main.activity_daily_data.*

import rxhttp.async
import rxhttp.toParser
import rxhttp.tryAwait
import rxhttp.wrapper.cahce.CacheMode

abstract class DailyDataListActivity : CommonActivity() {
    private lateinit var loadService: LoadService<Any>
    abstract val dataModel: String
    private val cal = Calendar.getInstance()
    /**
     * Sets the picker's lower bound to the current date moved back five years.
     */
    private val minCal = Calendar.getInstance().apply { TimeKit.setYear(this, TimeKit.getYear(this) - 5) }
    private val maxCal = Calendar.getInstance()
    private val schemeList = mutableListOf<CalendarScheme>()//有数据的记录
    private lateinit var functionItemAdapter: FunctionItemAdapter

    abstract fun onDaySelect(date: String)

    override fun setViewLayout(): Int {
        return R.layout.activity_daily_data
    }

    override fun initialize() {
        setAppBarTitle(R.string.daily_data)
        loadService = LoadSir.getDefault().register(recyclerViewLayout)
        functionItemAdapter = FunctionItemAdapter(this)
        dailyDataRecyclerView.adapter = functionItemAdapter
        dailyDataRecyclerView.addPaddingItemDecoration()
        dailyMonth.text = TimeKit.toPatternString(cal, forString(R.string.yyyy_mm))
    }

    override fun bindEvent() {
        appBarLeftButton.setOnClickListener { onBackPressedSupport() }
        dailyMonth.setOnClickListener {
            MonthPickerDialogFragment.show(
                supportFragmentManager, cal, minCal, maxCal
            ) {
                // The picker result is copied into the shared cal, so the header text and the next
                // request both use the picked month.
                cal.timeInMillis = it.time
                dailyMonth.text = TimeKit.toPatternString(cal, forString(R.string.yyyy_mm))
                doExtra()
            }
        }

        functionItemAdapter.setOnItemClickBlock { _: View, position: Int, _ ->
            val day = schemeList.getOrNull(position)?.recordTime ?: System.currentTimeMillis()
            onDaySelect(TimeKit.toPatternString(day, "yyyy-MM-dd"))
        }

    }

    override fun doExtra() {
        rxLifeScope.execute({
            val params = hashMapOf<String, Any?>(
                "date" to TimeKit.toPatternString(cal, "yyyy-MM-dd"),
                "uid" to UserConfigMMKV.selectedFamilyId,
                "measureItemType" to dataModel
            )
            // The list is cleared before the request, so when tryAwait yields null on failure, the
            // empty fallback leaves no days from the previous month.
            schemeList.clear()
            schemeList.addAll(
                getRequest(
                    "/measure/hasMeasuredDate", params, false, false,
                    CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE
                ).toParser(object : ResultBodyArrayParser<CalendarScheme>() {})
                    .async(this)
                    .tryAwait() ?: ArrayList()
            )
            val functionList = schemeList.map {
                // The two-digit fields are parsed to plain numbers, so a month of "03" becomes 3
                // before it is formatted into the row title.
                val month = TimeKit.toPatternString(it.recordTime, "MM").toInt()
                val day = TimeKit.toPatternString(it.recordTime, "dd").toInt()
                val date = String.format(forString(R.string.format_mm_dd_monitor_data), month, day)
                FunctionItem(0, date, showExtraInfo = true)
            }.toMutableList()
            functionItemAdapter.setData(functionList)
            // A month with no measured days shows the empty-list callback instead of the list.
            if (functionItemAdapter.itemCount > 0) {
                loadService.showSuccess()
            } else {
                loadService.showCallback(ListEmptyCallback::class.java)
            }
        }, null, {
            // The progress dialog is shown when the request starts and dismissed by the final
            // block once it ends.
            showProgressDialog(R.string.loading)
        }, {
            dismissProgressDialog()
        })
    }
}
