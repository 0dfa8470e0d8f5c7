/*
 * Shows the selected family member's glycated hemoglobin history as a list that can be refreshed
 * by pulling down. initialize builds the adapter and list and wraps the refresh layout in a load
 * service whose empty page hides its action button. doExtra fetches the records for the selected
 * family id, sorts them newest first, passes them to the adapter and switches between the empty
 * and success pages. Pulling to refresh calls doExtra again. The adapter shows each record's
 * value, time and status label.
 */
package com.mellabex.health.module.data.bloodSugar

import android.content.Context
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.rxLifeScope
import androidx.recyclerview.widget.RecyclerView
import com.zenlenix.jkit.ResKit
import com.zenlenix.jkit.UIKit
import com.zenlenix.jkit.adapter.BaseRecyclerAdapter
import com.zenlenix.jkit.adapter.ListAdapter
import com.zenlenix.loadinglayout.LoadService
import com.zenlenix.loadinglayout.LoadSir
import com.mellabex.health.R
import com.mellabex.health.common.CommonActivity
import com.mellabex.health.entity.GHbHisItem
import com.mellabex.health.loadsir.ListEmptyCallback
import com.mellabex.health.mmkv.UserConfigMMKV
import com.mellabex.health.network.execute
import com.mellabex.health.network.getRequest
import com.mellabex.health.tools.addPaddingItemDecoration
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import rxhttp.toParser
import rxhttp.wrapper.cahce.CacheMode
import com.mellabex.health.network.ResultBodyArrayParser

class GHbDataHistoryActivity : CommonActivity() {

    /**
     * Set in initialize and used by doExtra, so initialize must run before any load.
     */
    lateinit var loadService: LoadService<Any>

    lateinit var adapter: GHbHistoryAdapter

    override fun setViewLayout() = R.layout.activity_list_below_view_app_bar

    override fun initialize() {
        setAppBarTitle(R.string.glycated_hemoglobin_history)

        adapter = GHbHistoryAdapter(this)

        val valueHistoryRecyclerView = findViewById<RecyclerView>(R.id.valueHistoryRecyclerView).apply {
            adapter = this@GHbDataHistoryActivity.adapter
        }
        valueHistoryRecyclerView.addPaddingItemDecoration()

        // Registering the refresh layout lets the empty page and the list take turns in its place.
        loadService = LoadSir.default.register(findViewById<SmartRefreshLayout>(R.id.refreshLayout))
        // 空列表页不显示操作按钮
        loadService.setCallBack(ListEmptyCallback::class.java) { _, view ->
            UIKit.gone(view.findViewById<TextView>(R.id.action))
        }
    }

    override fun bindEvent() {
        findViewById<ImageView>(R.id.appBarLeftButton).setOnClickListener {
            onBackPressedSupport()
        }

        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnRefreshListener {
            doExtra()
        }
    }

    override fun doExtra() {
        // Without a selected family id, no request is made and the page is not changed.
        val fid = UserConfigMMKV.selectedFamilyId ?: return
        // The cache mode asks the network first and reads the cached reply only if the request
        // fails. The lambdas after the request block show the loading dialog, then hide it and end
        // the refresh.
        rxLifeScope.execute({
            // 请求数据
            val res: MutableList<GHbHisItem> = getRequest(
                "/hemog/selectHistory", hashMapOf("uid" to fid), false, false,
                CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE
            ).toParser(object : ResultBodyArrayParser<GHbHisItem>() {}).await()
            // 按时间从最新到最旧（时间倒序）
            res.sortByDescending { it.recordTimeInMillis }
            // 设置数据
            adapter.setData(res)
            // 切换页面状态
            if (res.isEmpty()) {
                // An empty reply shows the empty page instead of a blank list.
                loadService.showCallback(ListEmptyCallback::class.java)
            } else {
                loadService.showSuccess()
            }
        }, null, {
            showProgressDialog(R.string.loading)
        }, {
            dismissProgressDialog()
            // Stops the pull-to-refresh animation that a pull gesture started.
            findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
        })
    }

    companion object {

        /**
         * Fills one row per record with its value, formatted time and a coloured grade.
         */
        class GHbHistoryAdapter(context: Context) :
            ListAdapter<GHbHisItem>(context, null) {

            override fun setViewLayout(type: Int) = R.layout.item_rv_value_time_with_label

            override fun fillContent(
                holder: BaseRecyclerAdapter.Holder,
                position: Int,
                entity: GHbHisItem,
            ) {
                // 指标
                holder.containerView?.findViewById<TextView>(R.id.value)!!.text = entity.ghb.toString()
                // 日期
                holder.containerView?.findViewById<TextView>(R.id.dateTime)!!.text = entity.formatRecordTime
                // 评价
                val (gradeText, gradeColor) = when (entity.status) {
                    // Status 0 reads as too low and 2 as too high; any other value, such as 1,
                    // reads as normal.
                    0 -> {
                        R.string.too_low to R.attr.label_4
                    }
                    2 -> {
                        R.string.too_high to R.attr.label_3
                    }
                    else -> {
                        R.string.normal to R.attr.label_normal
                    }
                }
                holder.containerView?.findViewById<TextView>(R.id.grade)!!.setText(gradeText)
                // The grade colour comes from a theme attribute, resolved against the adapter's
                // context.
                holder.containerView?.findViewById<TextView>(R.id.grade)!!
                    .setTextColor(ResKit.forAttrColor(context, gradeColor))
            }
        }
    }
}
