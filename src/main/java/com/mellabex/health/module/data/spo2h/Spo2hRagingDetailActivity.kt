/*
 * Shows blood-oxygen grade counts for a time range, using data fetched from the server. The start
 * and end timestamps come from the launching intent. initialize registers the loading layout and
 * attaches two adapters, and doExtra needs both ready before it sends the request. In the parsed
 * summary, all normal entries are merged into one row, while abnormal entries are shown as
 * received. A failed request, or a summary with both lists empty, shows the empty state instead.
 */
package com.mellabex.health.module.data.spo2h

import android.content.Context
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.rxLifeScope
import androidx.recyclerview.widget.RecyclerView
import com.zenlenix.jkit.TimeKit
import com.zenlenix.loadinglayout.LoadService
import com.zenlenix.loadinglayout.LoadSir
import com.mellabex.health.R
import com.mellabex.health.common.CommonActivity
import com.mellabex.health.entity.EnumSpo2hRaging
import com.mellabex.health.entity.RagingDetail
import com.mellabex.health.entity.RagingStyleEntity
import com.mellabex.health.loadsir.ListEmptyCallback
import com.mellabex.health.loadsir.ListLoadingCallback
import com.mellabex.health.mmkv.UserConfigMMKV
import com.mellabex.health.module.data.RagingDetailAdapter
import com.mellabex.health.network.getRequest
import com.mellabex.health.tools.forString
import rxhttp.toParser
import rxhttp.tryAwait

class Spo2hRagingDetailActivity : CommonActivity() {

    /**
     * Zero when the extra is absent; doExtra then leaves the begin bound out of the request.
     */
    private val startTime: Long by lazy {
        intent.getLongExtra("arg1", 0L)
    }

    /**
     * Likewise zero when absent, which drops the end bound from the request.
     */
    private val endTime: Long by lazy {
        intent.getLongExtra("arg2", 0L)
    }

    private lateinit var loadService: LoadService<Any>

    private lateinit var normalAdapter: Spo2hRagingDetailAdapter

    private lateinit var abnormalAdapter: Spo2hRagingDetailAdapter

    override fun setViewLayout(): Int = R.layout.activity_spo2h_raging_detail

    override fun initialize() {
        setAppBarTitle(R.string.spo2h_raging_statistics_detail)
        // Registering wraps this activity's content so the loading, empty and success states can
        // replace it; doExtra needs this to have run first.
        loadService = LoadSir.getDefault().register(this)
        normalAdapter = Spo2hRagingDetailAdapter(this).also {
            findViewById<RecyclerView>(R.id.ragingNormalRecyclerView).adapter = it
        }
        abnormalAdapter = Spo2hRagingDetailAdapter(this).also {
            findViewById<RecyclerView>(R.id.ragingAbNormalRecyclerView).adapter = it
        }
    }

    override fun bindEvent() {
        findViewById<ImageView>(R.id.appBarLeftButton).setOnClickListener { onBackPressedSupport() }
    }

    override fun doExtra() {
        rxLifeScope.launch {
            // The loading state stays until the chain below either shows data or falls through to
            // the empty callback.
            loadService.showCallback(ListLoadingCallback::class.java)
            val params = HashMap<String, Any?>()
            params["uid"] = UserConfigMMKV.getSelectedFamilyId()
            params["measureItemType"] = "spo2"
            if (startTime > 0) params["beginTimestamp"] = startTime
            if (endTime > 0) params["endTimestamp"] = endTime
            // tryAwait yields null when the request fails, so a failure reaches the same empty
            // callback as a summary whose two lists are both null or empty.
            getRequest("/measure/measureDataCountInfo", params)
                .toParser(Spo2hRagingSummaryParser())
                .tryAwait()?.takeIf {
                    //normalRiskList 或 abnormalRiskList 任一不为空时才显示数据
                    !it.abnormalRiskList.isNullOrEmpty() || !it.normalRiskList.isNullOrEmpty()
                }?.let { detail ->
                    val start = TimeKit.toPatternString(detail.beginTimestamp, "yyyy-MM-dd")
                    val end = TimeKit.toPatternString(detail.endTimestamp, "yyyy-MM-dd")
                    findViewById<TextView>(R.id.ragingDetailTimeRange).text = "$start ~ $end"
                    //normal
                    detail.normalRiskList?.also {
                        // Normal entries collapse into a single row under the NORMAL grade: counts
                        // of 3, 5 and 2 give one row of 10, with source and type taken from the
                        // first entry. An empty list still passes an empty row list to the
                        // adapter.
                        val mutableList = mutableListOf<RagingDetail>()
                        if (it.isNotEmpty()) {
                            val gradeCode = EnumSpo2hRaging.NORMAL.gradeCode
                            val count = it.sumOf { detail -> detail.count }
                            mutableList.add(
                                RagingDetail(
                                    gradeCode = gradeCode,
                                    count = count,
                                    source = it.first().source,
                                    type = it.first().type
                                )
                            )
                        }
                        normalAdapter.setDataWithAutoFormat(
                            forString(R.string.spo2h_normal),
                            mutableList
                        )
                    }
                    //abNormal
                    detail.abnormalRiskList?.also {
                        // Abnormal entries keep one row each, in the order received.
                        abnormalAdapter.setDataWithAutoFormat(
                            forString(R.string.spo2h_abnormal),
                            it.toMutableList()
                        )
                    }

                    // Reached whenever at least one list is non-empty, even if the other is null
                    // and its adapter is left untouched.
                    loadService.showSuccess()
                } ?: loadService.showCallback(ListEmptyCallback::class.java)
        }
    }

    companion object {
        class Spo2hRagingDetailAdapter(context: Context) :
            RagingDetailAdapter<RagingDetail>(context) {
            override fun RagingDetail.convertToRagingDetail(): RagingStyleEntity {
                // A grade code matching no enum entry falls back to GOOD, so every entry still
                // gets a colour and label.
                val mRaging = EnumSpo2hRaging.values().find { raging ->
                    raging.gradeCode == this.gradeCode
                } ?: EnumSpo2hRaging.GOOD
                return RagingStyleEntity(
                    mRaging.colorRes,
                    forString(mRaging.labelRes),
                    count,
                    source,
                    type
                )
            }
        }
    }
}
