/*
 * Shows a breakdown of blood pressure risk grades, split into a normal list and an abnormal list,
 * for an optional time range. show() puts the range bounds into the Intent, and startTime/endTime
 * read them back lazily. initialize sets up the load-state holder and both adapters, and bindEvent
 * wires the back button. doExtra then fetches the summary and fills the views. doExtra uses the
 * lateinit loadService and adapters, so it must run after initialize; otherwise those fields throw
 * on access.
 */
package com.mellabex.health.module.data.bloodPressure

import android.content.Context
import android.content.Intent
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.rxLifeScope
import androidx.recyclerview.widget.RecyclerView
import com.zenlenix.jkit.TimeKit
import com.zenlenix.loadinglayout.LoadService
import com.zenlenix.loadinglayout.LoadSir
import com.mellabex.health.R
import com.mellabex.health.common.CommonActivity
import com.mellabex.health.entity.EnumBPRaging
import com.mellabex.health.entity.RagingDetail
import com.mellabex.health.entity.RagingStyleEntity
import com.mellabex.health.entity.RagingSummary
import com.mellabex.health.loadsir.ListEmptyCallback
import com.mellabex.health.loadsir.ListLoadingCallback
import com.mellabex.health.mmkv.UserConfigMMKV
import com.mellabex.health.module.data.RagingDetailAdapter
import com.mellabex.health.network.ResultBodyDataParser
import com.mellabex.health.network.getRequest
import com.mellabex.health.tools.forString
import rxhttp.toParser
import rxhttp.tryAwait

/**
 * 血压风险分级详情
 */
class BloodPressureRagingDetailActivity : CommonActivity() {

    /**
     * Switched between the loading, empty and success states in doExtra.
     */
    private lateinit var loadService: LoadService<Any>

    companion object {
        private const val ARG1 = "arg1"
        private const val ARG2 = "arg2"

        // A bound of 0 or less is treated as absent when the request is built, so a caller can
        // leave either end of the range open.
        fun show(context: Context, ragingStartTime: Long, ragingEndTime: Long) {
            val intent = Intent(context, BloodPressureRagingDetailActivity::class.java)
            intent.putExtra(ARG1, ragingStartTime)
            intent.putExtra(ARG2, ragingEndTime)
            context.startActivity(intent)
        }

        /**
         * 血压风险分级详情-列表的适配器
         */
        class BPRagingDetailAdapter(context: Context) :
            RagingDetailAdapter<RagingDetail>(context) {
            /**
             * Finds the EnumBPRaging whose gradeCode matches this detail, using UNKNOWN for codes
             * that match nothing. It takes the colour and localised label from that grade and
             * keeps count, source and type from the detail.
             */
            override fun RagingDetail.convertToRagingDetail(): RagingStyleEntity {
                val raging =
                    EnumBPRaging.values().firstOrNull { it.gradeCode == this.gradeCode }
                        ?: EnumBPRaging.UNKNOWN
                val label = raging.labelRes.forString()
                return RagingStyleEntity(
                    raging.colorRes,
                    label,
                    count,
                    source,
                    type
                )
            }
        }
    }

    /**
     * Both default to 0 when the extra is missing, which doExtra reads as no bound.
     */
    private val startTime by lazy { intent.getLongExtra(ARG1, 0) }
    private val endTime by lazy { intent.getLongExtra(ARG2, 0) }

    /**
     * 血压正常列表数据适配器
     */
    private lateinit var normalAdapter: BPRagingDetailAdapter

    /**
     * 血压异常列表数据适配器
     */
    private lateinit var abnormalAdapter: BPRagingDetailAdapter

    override fun initialize() {
        setAppBarTitle(R.string.bp_raging_statistics_detail)

        loadService = LoadSir.getDefault().register(this)

        val context = this
        normalAdapter = BPRagingDetailAdapter(context)
        findViewById<RecyclerView>(R.id.ragingNormalRecyclerView).adapter = normalAdapter
        abnormalAdapter = BPRagingDetailAdapter(context)
        findViewById<RecyclerView>(R.id.ragingAbNormalRecyclerView).adapter = abnormalAdapter
    }

    override fun bindEvent() {
        findViewById<ImageView>(R.id.appBarLeftButton).setOnClickListener {
            onBackPressedSupport()
        }
    }

    override fun doExtra() {
        // Loading is shown first; each branch below then replaces it with either the empty view or
        // success.
        loadService.showCallback(ListLoadingCallback::class.java)

        rxLifeScope.launch {
            val params = hashMapOf<String, Any?>(
                "uid" to UserConfigMMKV.selectedFamilyId,
                "measureItemType" to "bp"
            )
            // For example, with startTime 0 and endTime 1000, only endTimestamp is added to uid
            // and measureItemType.
            if (startTime > 0) {
                params["beginTimestamp"] = startTime
            }
            if (endTime > 0) {
                params["endTimestamp"] = endTime
            }

            val detailSummary = getRequest(
                "/measure/measureDataCountInfo",
                params
            ).toParser(object : ResultBodyDataParser<RagingSummary>() {}).tryAwait()

            // The empty view appears only when there is no result or both lists are null or empty.
            // One non-empty list is enough to show the page.
            if (detailSummary == null ||
                (detailSummary.abnormalRiskList.isNullOrEmpty() && detailSummary.normalRiskList.isNullOrEmpty())
            ) {
                loadService.showCallback(ListEmptyCallback::class.java)
                return@launch
            }

            // The range text uses the response's timestamps, not the Intent's, so it still shows a
            // range when no bounds were sent.
            val timeRangeText = "${
                TimeKit.toPatternString(detailSummary.beginTimestamp, "yyyy-MM-dd")
            } ~ ${TimeKit.toPatternString(detailSummary.endTimestamp, "yyyy-MM-dd")}"
            findViewById<TextView>(R.id.ragingDetailTimeRange).text = timeRangeText

            // 正常的各风险等级合并为一条数据显示
            detailSummary.normalRiskList?.let {
                // The normal grades are folded into one NORMAL row. For example, counts 2, 5 and 1
                // become a single row with count 8, using the first entry's source and type. A
                // non-null but empty list gives the adapter an empty list under the label.
                val showList = arrayListOf<RagingDetail>()
                if (it.isNotEmpty()) {
                    val newRaging = RagingDetail(
                        EnumBPRaging.NORMAL.gradeCode,
                        it.sumOf { detail -> detail.count },
                        it.first().source,
                        it.first().type
                    )
                    showList.add(newRaging)
                }
                normalAdapter.setDataWithAutoFormat(R.string.raging_bp_normal.forString(), showList)
            }
            // Abnormal grades keep one row per grade. A null list leaves this adapter untouched.
            detailSummary.abnormalRiskList?.let {
                abnormalAdapter.setDataWithAutoFormat(
                    R.string.raging_bp_abnormal.forString(),
                    it.toMutableList()
                )
            }

            // Success is shown only after both adapters have their data.
            loadService.showSuccess()
        }
    }

    override fun setViewLayout(): Int {
        return R.layout.activity_blood_pressure_raging_detail
    }
}
