/*
 * Shows a summary of blood sugar grades for the selected family member over a time range, split
 * into a normal list and an abnormal list. show() puts the range into the intent, the lazy
 * startTime and endTime read it back, and doExtra sends it with the request for the count info.
 * initialize must run before doExtra, because doExtra uses the LoadSir service and both adapters
 * that initialize creates. The loading, empty and success states are all switched through that one
 * service.
 */
package com.mellabex.health.module.data.bloodSugar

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
import com.mellabex.health.entity.EnumBSRaging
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

/**
 * 血糖评级汇总界面
 */
class BloodSugarRagingDetailActivity : CommonActivity() {

    private lateinit var loadService: LoadService<Any>

    private lateinit var normalAdapter: BSRagingDetailAdapter
    /**
     * A missing extra reads as 0, which doExtra takes to mean no bound; the keys must match the
     * ones show() writes.
     */
    private val startTime: Long by lazy {
        intent.getLongExtra("arg1", 0L)
    }
    private val endTime: Long by lazy {
        intent.getLongExtra("arg2", 0L)
    }

    private lateinit var abnormalAdapter: BSRagingDetailAdapter

    override fun setViewLayout(): Int {
        return R.layout.activity_blood_sugar_raging_detail
    }

    override fun initialize() {
        setAppBarTitle(R.string.blood_sugar_raging_statistics_detail)
        // 注册LoadSir
        loadService = LoadSir.getDefault().register(this)
        normalAdapter = BSRagingDetailAdapter(this)
        findViewById<RecyclerView>(R.id.ragingNormalRecyclerView).adapter = normalAdapter
        abnormalAdapter = BSRagingDetailAdapter(this)
        findViewById<RecyclerView>(R.id.ragingAbNormalRecyclerView).adapter = abnormalAdapter
    }

    override fun bindEvent() {
        findViewById<ImageView>(R.id.appBarLeftButton).setOnClickListener {
            onBackPressedSupport()
        }
    }

    override fun doExtra() {
        loadService.showCallback(ListLoadingCallback::class.java)
        rxLifeScope.launch {
            val summary = getRequest("/measure/measureDataCountInfo", paramMap = hashMapOf<String, Any?>().apply {
                this["uid"] = UserConfigMMKV.selectedFamilyId
                this["measureItemType"] = "bs"
                // Bounds are sent only when positive, so show(context, 0, 0) asks for the summary
                // with neither timestamp.
                if (startTime > 0) {
                    this["beginTimestamp"] = startTime
                }
                if (endTime > 0) {
                    this["endTimestamp"] = endTime
                }
            })
                .toParser(RagingSummaryParser())
                .tryAwait()
            // A null summary, or one whose lists are both null or empty, ends on the empty view;
            // if only one list has data, the other adapter is left as it was.
            if (summary == null ||
                (summary.abnormalRiskList.isNullOrEmpty() && summary.normalRiskList.isNullOrEmpty())) {
                loadService.showCallback(ListEmptyCallback::class.java)
                return@launch
            }
            // The heading uses the timestamps the server returns, not the extras; this local
            // endTime hides the property of the same name.
            val beginTime = TimeKit.toPatternString(summary.beginTimestamp, "yyyy-MM-dd")
            val endTime = TimeKit.toPatternString(summary.endTimestamp, "yyyy-MM-dd")
            findViewById<TextView>(R.id.ragingDetailTimeRange).text = "$beginTime ~ $endTime"
            summary.normalRiskList?.toMutableList()?.let {
                normalAdapter.setDataWithAutoFormat(forString(R.string.abnormal_unseen), it)
            }
            summary.abnormalRiskList?.toMutableList()?.let {
                abnormalAdapter.setDataWithAutoFormat(forString(R.string.abnormal), it)
            }

            loadService.showSuccess()
        }
    }

    companion object {

        fun show(context: Context, startTime: Long, endTime: Long) {
            val intent = Intent(context, BloodSugarRagingDetailActivity::class.java)
            intent.putExtra("arg1", startTime)
            intent.putExtra("arg2", endTime)
            context.startActivity(intent)
        }

        class BSRagingDetailAdapter(context: Context) : RagingDetailAdapter<RagingDetail>(context) {
            override fun RagingDetail.convertToRagingDetail(): RagingStyleEntity {
                // Picks the first EnumBSRaging whose gradeCode equals the detail's, falling back
                // to UNKNOWN, and copies count, source and type across unchanged.
                val bpRaging = EnumBSRaging.values().find {
                    it.gradeCode == gradeCode
                } ?: EnumBSRaging.UNKNOWN
                return RagingStyleEntity(bpRaging.colorRes, forString(bpRaging.labelRes), count, source, type)
            }
        }
    }
}
