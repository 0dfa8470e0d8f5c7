/*
 * Shows one month of heart-rate history as a paged list and reloads it whenever the user picks
 * another month. initialize fills the adapter and date labels from cal, and bindEvent wires the
 * month picker, the collapse toggle, back, load-more and item taps. doExtra runs loadHisHrInfo
 * behind a progress dialog, and the picker calls doExtra after updating cal. cal is shared state:
 * the picker writes it, loadHisHrInfo reads its month bounds, and item taps pass its year on. page
 * counts the pages fetched for the current month.
 */
package com.mellabex.health.module.data.heart

import android.content.Context
import android.view.View
import androidx.core.os.bundleOf
import androidx.lifecycle.rxLifeScope
import com.zenlenix.jkit.adapter.BaseRecyclerAdapter
import com.zenlenix.jkit.adapter.ListAdapter
import com.zenlenix.jkit.getYear
import com.zenlenix.jkit.setYear
import com.zenlenix.jkit.toPatternString
import com.mellabex.health.R
import com.mellabex.health.common.CommonFragment
import com.mellabex.health.common.MonthPickerDialogFragment
import com.mellabex.health.entity.HrHisData
import com.mellabex.health.mmkv.UserConfigMMKV
import com.mellabex.health.network.ResultBodyArrayParser
import com.mellabex.health.network.execute
import com.mellabex.health.network.getRequest
import com.mellabex.health.tools.addPaddingItemDecoration
import com.mellabex.health.tools.forString
import com.mellabex.health.tools.getMonthFirstDayTime
import com.mellabex.health.tools.getMonthLastDayTime
import java.util.Calendar
import kotlinx.android.synthetic.main.fragment_heart_his_month.*
import kotlinx.android.synthetic.main.item_rv_hr_his_month.*
import rxhttp.toParser
import rxhttp.wrapper.cahce.CacheMode

class HeartHisMonthFragment : CommonFragment() {

    private lateinit var hrHisAdapter: HrHisAdapter

    val cal: Calendar = Calendar.getInstance()
    /**
     * The picker's lower bound is five years before now; maxCal stays at the moment the fragment
     * was created.
     */
    private val minCal: Calendar = Calendar.getInstance().also {
        it.setYear(it.getYear() - 5)
    }
    private val maxCal: Calendar = Calendar.getInstance()

    /**
     * The 1-based page number sent as pageNum; a normal fetch resets it to 1.
     */
    private var page: Int = 1

    /**
     * The cast fails if the fragment is hosted by any activity other than HeartHisRecordActivity.
     */
    private val aty by lazy { supportActivity as HeartHisRecordActivity }

    override fun initialize() {
        setAppBarTitle(R.string.history_data)
        hrHisAdapter = HrHisAdapter(supportActivity)
        hrHisRecyclerView.adapter = hrHisAdapter
        hrHisRecyclerView.addPaddingItemDecoration()
        // Both labels show the same month: one uses a fixed pattern, the other a pattern taken
        // from resources.
        hrHisDate.text = cal.toPatternString("yyyy-MM")
        hrHisDate2.text = cal.toPatternString(R.string.yyyy_mm.forString())
        // Pull-to-refresh is off, so data is fetched only by doExtra or load-more.
        hrHisRefreshLayout.setEnableRefresh(false)
    }

    override fun bindEvent() {
        hrHisDate.setOnClickListener {
            MonthPickerDialogFragment.show(parentFragmentManager, cal, minCal, maxCal) {
                // cal must be updated before doExtra so that the request uses the new month's
                // bounds.
                cal.timeInMillis = it.time
                hrHisDate.text = cal.toPatternString("yyyy-MM")
                hrHisDate2.text =
                    cal.toPatternString(R.string.yyyy_mm.forString())
                doExtra()
            }
        }
        hrHisDateLayout.setOnClickListener {
            // Arrow rotation and list visibility flip together; loadHisHrInfo forces the expanded
            // pair (0f, VISIBLE).
            hrHisArrow.rotation =
                if (hrHisArrow.rotation == 0f) 180f else 0f
            hrHisRecyclerView.run {
                visibility = if (visibility == View.VISIBLE) View.GONE else View.VISIBLE
            }
        }
        view!!.findViewById<View>(R.id.appBarLeftButton).setOnClickListener {
            supportActivity.onBackPressedSupport()
        }
        hrHisRefreshLayout.setOnLoadMoreListener {
            // Load-more fetches directly, without the progress dialog that doExtra shows.
            rxLifeScope.launch { loadHisHrInfo(true) }
        }
        hrHisAdapter.setOnItemClickBlock { _, position, _ ->
            aty.selectList = hrHisAdapter.getItem(position).infoDayVos ?: emptyList()
            start(HeartHisDayFragment::class.java.newInstance().apply {
                arguments = bundleOf(
                    "arg1" to cal.getYear()
                )
            })
        }
    }

    override fun doExtra() {
        execute(rxLifeScope, {
            loadHisHrInfo()
        }, null, {
            showProgressDialog(R.string.loading)
        }, {
            dismissProgressDialog()
        })
    }

    private suspend fun loadHisHrInfo(isLoadMore: Boolean = false) {
        // A normal fetch sets page to 1; each load-more increments it first, so the next request
        // sends 2.
        page = if (isLoadMore) ++page else 1
        val params = HashMap<String, Any?>().apply {
            put("beginTimestamp", getMonthFirstDayTime(cal))
            put("endTimestamp", getMonthLastDayTime(cal))
            put("measureItemType", "heart_rate")
            put("uid", UserConfigMMKV.selectedFamilyId)
            put("pageNum", page)
            put("pageSize", 50)
        }
        // Network first; the cache is read only if the network request fails.
        val list = getRequest(
            "/heart/getHeartRateInfoList", params, false, false,
            CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE
        ).toParser(object : ResultBodyArrayParser<HrHisData>() {}).await()

        // Load-more is switched off after every fetch, whatever the size of the result.
        hrHisRefreshLayout.setEnableLoadMore(false)
        val data: MutableList<HrHisData> = list.toMutableList()
        // Load-more appends to the current list, while a month change replaces it.
        if (isLoadMore) hrHisAdapter.addData(data) else hrHisAdapter.setData(data)

        // 滚动至最底部
        if (hrHisAdapter.itemCount > 1) {
            hrHisRecyclerView.smoothScrollToPosition(
                hrHisAdapter.itemCount - 1
            )
        }

        // 右侧箭头往下转以及月历列表展开
        if (hrHisRecyclerView.visibility == View.GONE) {
            hrHisRecyclerView.visibility = View.VISIBLE
            hrHisArrow.rotation = 0f
        }
        hrHisRefreshLayout.finishLoadMore()
    }

    companion object {
        class HrHisAdapter(context: Context) : ListAdapter<HrHisData>(context, null) {
            override fun setViewLayout(type: Int): Int = R.layout.item_rv_hr_his_month

            override fun fillContent(holder: BaseRecyclerAdapter.Holder, position: Int, entity: HrHisData) {
                // Example: minHr 60 and maxHr 95 give "60-95" followed by the per-minute unit
                // string.
                holder.hrRange.text =
                    "${entity.minHr}-${entity.maxHr}${R.string.times_per_min.forString()}"
                holder.hrDate.text = entity.recordTime
            }
        }
    }

    override fun setViewLayout(): Int = R.layout.fragment_heart_his_month
}
