/*
 * Shows a heart-rate arrhythmia statistics page for one time range, split into a normal list and
 * an abnormal list. initialize registers the loading layout and attaches one
 * HeartRagingDetailAdapter to each RecyclerView. doExtra then fetches a summary for the selected
 * family member and fills both adapters. Each adapter turns raw records into display rows: a total
 * row, then one titled group per measurement type.
 */
package com.mellabex.health.module.data.heart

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
import com.mellabex.health.entity.EnumHeartRaging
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

class HeartRagingDetailActivity : CommonActivity() {
    private lateinit var loadService: LoadService<Any>
    private lateinit var normalAdapter: HeartRagingDetailAdapter
    private lateinit var abnormalAdapter: HeartRagingDetailAdapter

    /**
     * Missing extras fall back to 0, and doExtra treats 0 as "no bound", so the time range is not
     * sent.
     */
    private val startTime by lazy {
        intent.getLongExtra("arg1", 0L)
    }

    private val endTime by lazy {
        intent.getLongExtra("arg2", 0L)
    }

    override fun setViewLayout(): Int = R.layout.activity_heart_raging_detail

    override fun initialize() {
        setAppBarTitle(R.string.arrhythmia_raging_statistics_detail)
        loadService = LoadSir.getDefault().register(this)
        
        // 初始化正常状态适配器
        normalAdapter = HeartRagingDetailAdapter(this)
        findViewById<RecyclerView>(R.id.ragingNormalRecyclerView).apply {
            adapter = normalAdapter
        }
        
        // 初始化异常状态适配器
        abnormalAdapter = HeartRagingDetailAdapter(this)
        findViewById<RecyclerView>(R.id.ragingAbNormalRecyclerView).apply {
            adapter = abnormalAdapter
        }
    }

    override fun bindEvent() {
        findViewById<ImageView>(R.id.appBarLeftButton).setOnClickListener {
            onBackPressedSupport()
        }
    }

    /**
     * This uses loadService and both adapters, so it depends on initialize having assigned them
     * first.
     */
    override fun doExtra() {
        loadService.showCallback(ListLoadingCallback::class.java)
        rxLifeScope.launch {
            val params: Map<String, Any?> = HashMap<String, Any?>().apply {
                this["uid"] = UserConfigMMKV.selectedFamilyId
                this["measureItemType"] = "heart_rate"
                // Only positive timestamps are sent. With startTime 0 and endTime 1700000000000,
                // the request carries only endTimestamp.
                if (startTime > 0) this["beginTimestamp"] = startTime
                if (endTime > 0) this["endTimestamp"] = endTime
            }
            
            // tryAwait yields null when the request or parsing throws. That null then takes the
            // empty-page branch below.
            val result = getRequest("/measure/measureDataCountInfo", params)
                .toParser(object : ResultBodyDataParser<RagingSummary>() {})
                .tryAwait()
            
            // The page counts as empty only when both lists are null or empty. If just one list
            // has data, the other adapter gets an empty list and leaves its view unchanged.
            if (result == null || (result.abnormalRiskList.isNullOrEmpty() && result.normalRiskList.isNullOrEmpty())) {
                // 无数据，显示空页面
                loadService.showCallback(ListEmptyCallback::class.java)
            } else {
                // The range label uses the timestamps the server returns, not startTime and
                // endTime from the intent.
                val start = TimeKit.toPatternString(result.beginTimestamp, "yyyy-MM-dd")
                val end = TimeKit.toPatternString(result.endTimestamp, "yyyy-MM-dd")
                
                // 设置时间范围
                findViewById<TextView>(R.id.ragingDetailTimeRange).text = "$start ~ $end"
                
                // 设置正常状态数据，使用自动格式化
                normalAdapter.setDataWithAutoFormat(
                    forString(R.string.normal_rhythm),
                    result.normalRiskList?.toMutableList() ?: arrayListOf()
                )
                
                // 设置异常状态数据，使用自动格式化
                abnormalAdapter.setDataWithAutoFormat(
                    forString(R.string.abnormal_heart_rate),
                    result.abnormalRiskList?.toMutableList() ?: arrayListOf()
                )
                
                loadService.showSuccess()
            }
        }
    }
    
    companion object {
        /**
         * Adapts RagingDetail records for the shared RagingDetailAdapter, which supplies setData
         * and the row rendering.
         */
        class HeartRagingDetailAdapter(context: Context) : RagingDetailAdapter<RagingDetail>(context) {
            /**
             * A gradeCode that matches no EnumHeartRaging entry becomes UNKNOWN. So unexpected
             * codes still get a colour and a label instead of failing.
             */
            override fun RagingDetail.convertToRagingDetail(): RagingStyleEntity {
                // 使用 gradeCode 映射到正确的 EnumHeartRaging
                val ragingType = EnumHeartRaging.values().firstOrNull { it.gradeCode == gradeCode }
                    ?: EnumHeartRaging.UNKNOWN
                return RagingStyleEntity(
                    ragingType.colorRes,
                    forString(ragingType.labelRes), // 通过 labelRes 获取国际化文本
                    count,
                    source,
                    type
                )
            }

            /**
             * Builds a flat row list. A total row (viewType 1) comes first. Then, for each
             * measurement type, a group title (viewType 2) followed by that type's items.
             */
            override fun setDataWithAutoFormat(title: String, data: List<RagingDetail>) {
                val list = mutableListOf<RagingStyleEntity>()
                val entities = data.map { it.convertToRagingDetail() }
                // groupBy keeps the order in which each type first appears, so groups are shown in
                // data order, not sorted.
                val groups = entities.groupBy { it.type }
                // 汇总标题行，统计总次数
                list.add(RagingStyleEntity(title = title, count = entities.sumBy { it.count }, viewType = 1))
                // 按测量方式分组，每组前加分组标题
                for ((type, items) in groups.toList()) {
                    // For example, items of type 1 with counts 2 and 3 and one item of type 2 with
                    // count 1 give six rows. These are a total of 6, the PPG title, two items, the
                    // ECG title and one item.
                    val groupTitle = when (type) {
                        1 -> forString(R.string.ppg_measure_result)
                        2 -> forString(R.string.ecg_measure_result)
                        else -> forString(R.string.other)
                    }
                    list.add(RagingStyleEntity(title = groupTitle, viewType = 2))
                    list.addAll(items)
                }
                // Only the total row is present when data is empty. In that case setData is
                // skipped and any earlier rows stay displayed.
                if (list.size <= 1) return
                setData(list)
            }
        }
    }
}
