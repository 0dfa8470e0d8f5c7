/*
 * Shows a breakdown of temperature readings over a time range, split into a normal list and an
 * abnormal list. initialize attaches a separate adapter to each RecyclerView. doExtra then
 * requests counts for the selected family member, parses the summary and fills both adapters. The
 * loading layout shows a spinner while the request runs. It shows an empty state when nothing
 * usable comes back.
 */
package com.mellabex.health.module.data.temperature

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
import com.mellabex.health.entity.EnumTempRaging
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

class TemperatureRagingDetailActivity : CommonActivity() {

    private lateinit var loadService: LoadService<Any>
    private lateinit var normalAdapter: TempRagingDetailAdapter
    private lateinit var abnormalAdapter: TempRagingDetailAdapter

    /**
     * A missing "arg1" or "arg2" extra gives 0, which leaves that bound out of the request.
     */
    private val startTime by lazy { intent.getLongExtra("arg1", 0L) }
    private val endTime by lazy { intent.getLongExtra("arg2", 0L) }

    override fun setViewLayout() = R.layout.activity_temperature_raging_detail

    override fun initialize() {
        setAppBarTitle(R.string.temperature_raging_statistics_detail)
        // loadService and both adapters are lateinit, so they must be assigned here before doExtra
        // touches them.
        loadService = LoadSir.getDefault().register(this)
        normalAdapter = TempRagingDetailAdapter(this)
        findViewById<RecyclerView>(R.id.ragingNormalRecyclerView).adapter = normalAdapter
        abnormalAdapter = TempRagingDetailAdapter(this)
        findViewById<RecyclerView>(R.id.ragingAbNormalRecyclerView).adapter = abnormalAdapter
    }

    override fun bindEvent() {
        findViewById<ImageView>(R.id.appBarLeftButton).setOnClickListener {
            onBackPressedSupport()
        }
    }

    override fun doExtra() {
        rxLifeScope.launch {
            loadService.showCallback(ListLoadingCallback::class.java)
            val params = HashMap<String, Any?>().also {
                it["uid"] = UserConfigMMKV.selectedFamilyId
                it["measureItemType"] = "tw"
                // Only positive bounds are sent. For example, startTime 0 omits beginTimestamp, so
                // the server picks the range start.
                if (startTime > 0) {
                    it["beginTimestamp"] = startTime
                }
                if (endTime > 0) {
                    it["endTimestamp"] = endTime
                }
            }
            // tryAwait returns null instead of throwing on failure, so a failed request ends in
            // the empty state below.
            val result = getRequest("/measure/measureDataCountInfo", params).toParser(
                TemperatureRagingSummaryParser()
            ).tryAwait()
            // A single non-empty list is enough for success. The empty state appears when the
            // result is null or both lists are null or empty.
            if (null != result && (!result.abnormalRiskList.isNullOrEmpty() || !result.normalRiskList.isNullOrEmpty())) {
                // The label uses the range the server returned, not the intent extras.
                val beginTime = TimeKit.toPatternString(result.beginTimestamp, "yyyy-MM-dd")
                val finishedTime = TimeKit.toPatternString(result.endTimestamp, "yyyy-MM-dd")
                findViewById<TextView>(R.id.ragingDetailTimeRange).text = "$beginTime ~ $finishedTime"
                // A null list leaves that adapter unchanged.
                result.normalRiskList?.let { list ->
                    normalAdapter.setDataWithAutoFormat(forString(R.string.temp_normal), list.toMutableList())
                }
                result.abnormalRiskList?.let { list ->
                    abnormalAdapter.setDataWithAutoFormat(forString(R.string.temp_abnormal), list.toMutableList())
                }
                loadService.showSuccess()
            } else {
                loadService.showCallback(ListEmptyCallback::class.java)
            }
        }
    }

    companion object {
        class TempRagingDetailAdapter(context: Context) : RagingDetailAdapter<RagingDetail>(context) {
            override fun RagingDetail.convertToRagingDetail(): RagingStyleEntity {
                // A grade code that matches no EnumTempRaging entry falls back to the NORMAL
                // colour and label.
                val ragingType = EnumTempRaging.values().firstOrNull { it.gradeCode == gradeCode } ?: EnumTempRaging.NORMAL
                return RagingStyleEntity(ragingType.colorRes, forString(ragingType.labelRes), count, source, type)
            }
        }
    }

}
