/*
 * Shows one family member's blood pressure readings for a chosen month as a list, fetched page by
 * page from the server. initialize wires the adapter and month labels, and doExtra loads page one
 * behind a progress dialog. Picking a month in the dialog updates the shared calendar and reloads
 * from page one. A load-more gesture fetches the next page and appends it. If a load-more fails,
 * the shared page counter is rolled back.
 */
package com.mellabex.health.module.data.bloodPressure

import android.content.Context
import android.view.View
import androidx.core.view.isVisible
import androidx.lifecycle.rxLifeScope
import com.zenlenix.jkit.adapter.BaseRecyclerAdapter
import com.zenlenix.jkit.adapter.ListAdapter
import com.zenlenix.jkit.getYear
import com.zenlenix.jkit.setYear
import com.zenlenix.jkit.toPatternString
import com.mellabex.health.R
import com.mellabex.health.common.CommonActivity
import com.mellabex.health.common.MonthPickerDialogFragment
import com.mellabex.health.entity.BPHistoryItem
import com.mellabex.health.entity.BpHistoryInfo
import com.mellabex.health.entity.EnumBPRaging
import com.mellabex.health.mmkv.UserConfigMMKV
import com.mellabex.health.network.ResultBodyDataParser
import com.mellabex.health.network.execute
import com.mellabex.health.network.getRequest
import com.mellabex.health.tools.forColor
import com.mellabex.health.tools.forString
import com.mellabex.health.tools.getMonthFirstDayTime
import com.mellabex.health.tools.getMonthLastDayTime
import kotlinx.android.synthetic.main.activity_blood_pressure_his.*
import kotlinx.android.synthetic.main.item_rv_bp_his.*
import rxhttp.toParser
import rxhttp.wrapper.cahce.CacheMode
import java.util.Calendar
import java.util.HashMap

class BloodPressureHisActivity : CommonActivity() {

    companion object {
        /**
         * Binds each history record to a row showing both readings, the time and a grade label.
         */
        class BpHisAdapter(context: Context) : ListAdapter<BPHistoryItem>(context, null) {

            override fun fillContent(holder: BaseRecyclerAdapter.Holder, position: Int, entity: BPHistoryItem) {
                // toInt truncates the readings, so a systolic value of 128.7 is shown as 128.
                holder.hisSBp.text = entity.sbp.toInt().toString()
                holder.hisDBp.text = entity.dbp.toInt().toString()
                holder.hisBpDate.text =
                    entity.recordTime.toPatternString("MM-dd HH:mm")
                var tempRaging: EnumBPRaging? = null
                // Takes the first EnumBPRaging whose gradeCode equals the record's; the labelled
                // return leaves the run block as soon as one matches.
                run tryTest@{
                    EnumBPRaging.values().forEach { raging ->
                        if (raging.gradeCode == entity.gradeCode) {
                            tempRaging = raging
                            return@tryTest
                        }
                    }
                }
                // When no grade matches, the label's text and colour are left unchanged.
                tempRaging?.run {
                    holder.hisBpLabel.setText(labelRes)
                    holder.hisBpLabel.setTextColor(colorRes.forColor())
                }
            }

            override fun setViewLayout(type: Int): Int {
                return R.layout.item_rv_bp_his
            }
        }
    }

    private lateinit var bpHisAdapter: BpHisAdapter
    private var page: Int = 1

    /**
     * Holds the selected month; the two labels and the request's time range are all read from it.
     */
    val cal: Calendar = Calendar.getInstance()

    /**
     * Together with maxCal, set to now, this limits the month picker to the last five years.
     */
    private val minCal = Calendar.getInstance().apply {
        setYear(getYear() - 5)
    }

    private val maxCal = Calendar.getInstance()

    override fun setViewLayout(): Int {
        return R.layout.activity_blood_pressure_his
    }

    override fun initialize() {
        setAppBarTitle(R.string.blood_pressure_measure_history)
        bpHisAdapter = BpHisAdapter(this)
        bpHisRecyclerView.adapter = bpHisAdapter
        bpHisDate.text = cal.toPatternString("yyyy-MM")
        bpHisDate2.text = cal.toPatternString(forString(R.string.yyyy_mm))
        // Pull-to-refresh is disabled, so only load-more can fetch beyond the first page.
        bpHisRefreshLayout.setEnableRefresh(false)
    }

    override fun bindEvent() {

        bpHisDate.setOnClickListener {
            MonthPickerDialogFragment.show(supportFragmentManager, cal, minCal, maxCal) {
                cal.timeInMillis = it.time
                bpHisDate.text = cal.toPatternString("yyyy-MM")
                bpHisDate2.text = cal.toPatternString(forString(R.string.yyyy_mm))
                doExtra()
            }
        }
        bpHisDateLayout.setOnClickListener {
            // The arrow rotation flips between 0 and 180 in step with the list being shown or
            // hidden.
            bpHisArrow.rotation = if (bpHisArrow.rotation == 0F) 180F else 0F
            bpHisRecyclerView.visibility = if (bpHisRecyclerView.isVisible) View.GONE else View.VISIBLE
        }
        appBarLeftButton.setOnClickListener {
            onBackPressedSupport()
        }
        bpHisRefreshLayout.setOnLoadMoreListener {
            rxLifeScope.launch {
                try {
                    loadHisBpInfo(true)
                } catch (e: Exception) {
                    // Undoes the increment made inside loadHisBpInfo, so the next attempt asks for
                    // the same page again; the exception is then rethrown.
                    page--
                    bpHisRefreshLayout.finishLoadMore(false)
                    throw e
                }
            }
        }
    }

    override fun doExtra() {
        // The last two blocks show the progress dialog before the load and dismiss it afterwards.
        rxLifeScope.execute(
            {
                loadHisBpInfo()
            },
            null,
            {
                showProgressDialog(R.string.loading)
            },
            {
                dismissProgressDialog()
            }
        )
    }

    private suspend fun loadHisBpInfo(isLoadMore: Boolean = false) {
        // A load-more from page 3 requests page 4, while any other call restarts at page 1.
        page = if (isLoadMore) page + 1 else 1
        // Requests one page of up to 50 readings between the first and last day of cal's month,
        // for the selected family member.
        val map: HashMap<String, Any?> =
            hashMapOf(
                "beginTimestamp" to cal.getMonthFirstDayTime(),
                "endTimestamp" to cal.getMonthLastDayTime(),
                "measureItemType" to "bp",
                "uid" to UserConfigMMKV.selectedFamilyId,
                "pageNum" to page,
                "pageSize" to 50
            )
        // With this cache mode, the request goes to the network and falls back to the cached
        // response if that request fails.
        val historyInfo = getRequest(
            "/measure/getDataHistoryList", map, false, false,
            CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE
        )
            .toParser(object : ResultBodyDataParser<BpHistoryInfo>() {})
            .await()
        // Load-more stays on only if this page had records and more pages remain, so with pages =
        // 3 it is turned off once page 3 arrives.
        bpHisRefreshLayout.setEnableLoadMore(!historyInfo.records.isNullOrEmpty() && historyInfo.pages > page)
        val histories: MutableList<BPHistoryItem> = historyInfo.records?.toMutableList() ?: mutableListOf()
        if (isLoadMore) bpHisAdapter.addData(histories) else bpHisAdapter.setData(histories)
        if (bpHisAdapter.itemCount > 1) bpHisRecyclerView.smoothScrollToPosition(bpHisAdapter.itemCount - 1)
        // Expands a collapsed list so the new data is visible, and resets the arrow to match.
        if (bpHisRecyclerView.visibility == View.GONE) {
            bpHisRecyclerView.visibility = View.VISIBLE
            bpHisArrow.rotation = 0F
        }
        // Ends the load-more indicator as successful; the failure path ends it with false instead.
        bpHisRefreshLayout.finishLoadMore()
    }
}
