/*
 * Shows normal and abnormal sleep grading counts for a time range received as the extras arg1 and
 * arg2. initialize registers the loading layout and attaches one SleepRagingDetailAdapter to each
 * list. doExtra then requests /measure/measureDataCountInfo and shows an empty state if the result
 * is missing or both lists are null or empty. Otherwise it fills the date range label and both
 * adapters, then shows success. loadService and both adapters are lateinit, so initialize must run
 * before doExtra or the first access throws.
 */
package com.mellabex.health.module.data.sleep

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
import com.mellabex.health.entity.EnumSleepRaging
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

class SleepRagingDetailActivity : CommonActivity() {
    companion object {
        class SleepRagingDetailAdapter(context: Context) :
            RagingDetailAdapter<RagingDetail>(context) {
            /**
             * Finds the EnumSleepRaging whose gradeCode matches this item's; an unknown code falls
             * back to ESS_LEVEL1, so every item gets a colour and a label.
             */
            override fun RagingDetail.convertToRagingDetail(): RagingStyleEntity {
                var sleepRaging: EnumSleepRaging? = null
                for (raging in EnumSleepRaging.values()) {
                    if (raging.gradeCode == this.gradeCode) {
                        sleepRaging = raging
                        break
                    }
                }
                if (sleepRaging == null) {
                    sleepRaging = EnumSleepRaging.ESS_LEVEL1
                }
                val title = forString(sleepRaging.labelRes)
                return RagingStyleEntity(
                    sleepRaging.colorRes,
                    title,
                    this.count,
                    this.source,
                    this.type
                )
            }
        }
    }

    private lateinit var loadService: LoadService<Any>

    /**
     * Defaults to zero when the extra is absent; doExtra then leaves beginTimestamp out of the
     * request.
     */
    private val startTime: Long by lazy {
        intent.getLongExtra("arg1", 0)
    }

    /**
     * The same zero default applies here; a zero end omits endTimestamp.
     */
    private val endTime: Long by lazy {
        intent.getLongExtra("arg2", 0)
    }

    private lateinit var normalAdapter: SleepRagingDetailAdapter
    private lateinit var abnormalAdapter: SleepRagingDetailAdapter

    override fun initialize() {
        setAppBarTitle(R.string.sleep_history_evaluate)
        loadService = LoadSir.default.register(this)
        normalAdapter = SleepRagingDetailAdapter(this)
        findViewById<RecyclerView>(R.id.ragingNormalRecyclerView).adapter = normalAdapter
        abnormalAdapter = SleepRagingDetailAdapter(this)
        findViewById<RecyclerView>(R.id.ragingAbNormalRecyclerView).adapter = abnormalAdapter
    }

    override fun bindEvent() {
        findViewById<ImageView>(R.id.appBarLeftButton).setOnClickListener { onBackPressedSupport() }
    }

    override fun doExtra() {
        rxLifeScope.launch {
            loadService.showCallback(ListLoadingCallback::class.java)
            val params = hashMapOf<String, Any?>()
            // Queries data for UserConfigMMKV.selectedFamilyId.
            params["uid"] = UserConfigMMKV.selectedFamilyId
            params["measureItemType"] = "sleep_standard"
            if (startTime > 0) {
                params["beginTimestamp"] = startTime
            }
            if (endTime > 0) {
                params["endTimestamp"] = endTime
            }
            // tryAwait yields null when the request fails, and the check below turns that into the
            // empty state.
            val ragingSummary = getRequest("/measure/measureDataCountInfo", params)
                .toParser(RagingSummaryParser()).tryAwait()
            // Because && binds tighter than ||, this reads as null OR (both lists null or empty);
            // one non-empty list is enough to continue.
            if (ragingSummary == null
                || ragingSummary.abnormalRiskList.isNullOrEmpty()
                && ragingSummary.normalRiskList.isNullOrEmpty()
            ) {
                loadService.showCallback(ListEmptyCallback::class.java)
                return@launch
            }

            // These local names shadow the extras; the label shows the range the server reports,
            // not the requested one.
            val beginTime = TimeKit.toPatternString(ragingSummary.beginTimestamp, "yyyy-MM-dd")
            val endTime = TimeKit.toPatternString(ragingSummary.endTimestamp, "yyyy-MM-dd")
            findViewById<TextView>(R.id.ragingDetailTimeRange).text = "$beginTime ~ $endTime"

            // A null list leaves its adapter untouched, while an empty list is still passed in
            // along with its heading.
            ragingSummary.normalRiskList?.let {
                normalAdapter.setDataWithAutoFormat(forString(R.string.normal_data), it.toMutableList())
            }
            ragingSummary.abnormalRiskList?.let {
                abnormalAdapter.setDataWithAutoFormat(forString(R.string.abnormal), it.toMutableList())
            }
            loadService.showSuccess()
        }
    }

    override fun setViewLayout(): Int {
        return R.layout.activity_sleep_raging_detail
    }
}
