/*
 * Shows the selected family member's weight records in a paged list where each row can be swiped
 * open and deleted. onResume calls refreshContent, which loads page one (30 records), replaces the
 * adapter data and picks the empty, content or error view through the LoadService wrapped around
 * refreshLayout. loadMoreData then asks for the page after pageNum and appends it. The adapter
 * reports delete taps through onDelClickBlock, which bindEvent wires to a confirmation dialog and
 * a remove request. pageNum is the state the two loaders share.
 */
package com.mellabex.health.module.data.weight

import android.content.Context
import android.widget.TextView

import androidx.lifecycle.rxLifeScope

import com.zenlenix.jkit.UIKit
import com.zenlenix.jkit.round
import com.zenlenix.jkit.TimeKit
import com.zenlenix.jkit.adapter.BaseRecyclerAdapter
import com.zenlenix.jkit.adapter.ListAdapter
import com.zenlenix.loadinglayout.LoadService
import com.zenlenix.loadinglayout.LoadSir
import com.mellabex.health.R
import com.mellabex.health.common.CommonActivity
import com.mellabex.health.entity.WeightHistory
import com.mellabex.health.entity.WeightHistorySummary
import com.mellabex.health.loadsir.ListEmptyCallback
import com.mellabex.health.loadsir.ListErrorCallback
import com.mellabex.health.loadsir.ListLoadingCallback
import com.mellabex.health.mmkv.UserConfigMMKV
import com.mellabex.health.network.ResultBodyDataParser
import com.mellabex.health.network.execute
import com.mellabex.health.network.getErrorMsg
import com.mellabex.health.network.getRequest
import com.mellabex.health.network.postRequest
import com.mellabex.health.tools.forString
import com.mellabex.health.tools.addPaddingItemDecoration
import com.mellabex.health.tools.newAlertDialog
import com.mellabex.health.tools.showCenterToast
import com.mellabex.health.view.SwipeMenuLayout

import kotlinx.android.synthetic.main.activity_all_weight_data.*
import kotlinx.android.synthetic.main.item_rv_weight_item_with_delete.*

import rxhttp.toParser
import rxhttp.wrapper.cahce.CacheMode

class AllWeightDataActivity : CommonActivity() {

    /**
     * Last page loaded. refreshContent resets it to 1 and loadMoreData sets it from the server's
     * reported page, so the next request asks for pageNum + 1.
     */
    private var pageNum = 1

    companion object {

        class WeightAdapter(context: Context) : ListAdapter<WeightHistory>(context, null) {

            /**
             * Assigned by the activity in bindEvent. It receives the row's swipe layout, so the
             * menu can be closed, and the row's adapter position at the moment of the click.
             */
            var onDelClickBlock: ((SwipeMenuLayout, Int) -> Unit)? = null
            override fun setViewLayout(type: Int): Int {
                return R.layout.item_rv_weight_item_with_delete
            }

            override fun fillContent(
                holder: BaseRecyclerAdapter.Holder,
                position: Int,
                entity: WeightHistory
            ) {
                holder.weight.text = "${entity.weight.round(1)} kg"
                holder.dateTime.text = TimeKit.toPatternString(entity.recordTime, R.string.yyyy_mm_dd_hh_mmm.forString())
                holder.delDevice.setOnClickListener {
                    // bindingAdapterPosition is read when the click happens rather than captured
                    // at bind time, so the index stays right after rows above it have been
                    // removed.
                    onDelClickBlock?.invoke(holder.swipeMenuLayout, holder.bindingAdapterPosition)
                }
            }
        }
    }

    private lateinit var adapter: WeightAdapter
    private lateinit var loadService: LoadService<Any>

    override fun setViewLayout() = R.layout.activity_all_weight_data

    override fun initialize() {
        setAppBarTitle(R.string.all_data)
        adapter = WeightAdapter(this)
        weightRecycler.adapter = adapter
        weightRecycler.addPaddingItemDecoration()
        // register wraps refreshLayout so the loading, empty and error callbacks take its place.
        // The empty view is changed to show the no-data text and hide its action button.
        loadService = LoadSir.getDefault().register(refreshLayout).apply {
            setCallBack(ListEmptyCallback::class.java) { _, view ->
                view.findViewById<TextView>(R.id.emptyText).setText(R.string.no_data_yet)
                UIKit.gone(view.findViewById<TextView>(R.id.action))
            }
        }
    }

    override fun bindEvent() {

        collapseAppBarLeftButton.setOnClickListener {
            onBackPressedSupport()
        }

        /**
         * 下拉刷新
         */
        refreshLayout.setOnRefreshListener {
            refreshContent()
        }

        /**
         * 上拉加载
         */
        refreshLayout.setOnLoadMoreListener {
            loadMoreData()
        }

        // Both dialog buttons close the swipe menu, but only the confirm button sends the delete.
        adapter.onDelClickBlock = { swipeMenuLayout, position ->
            newAlertDialog(
                R.string.confirm_delete_data,
                {
                    swipeMenuLayout.quickClose()
                    deleteWeightItem(position)
                },
                {
                    swipeMenuLayout.quickClose()
                }
            )
        }
    }

    /**
     * Reloads each time the screen resumes. This is also the first load, because initialize
     * fetches nothing.
     */
    override fun onResume() {
        super.onResume()
        refreshContent()
    }

    /**
     * 删除这条重量体脂记录
     */
    fun deleteWeightItem(position: Int) {
        // As the other calls show, the lambdas after the request block are an error handler (none
        // here), a start step and an end step, so the progress dialog is shown and dismissed
        // around the request.
        rxLifeScope.execute({
            val removed = postRequest(
                "/weight/removeWeight/" + adapter.getItem(position).duid,
                HashMap(), false, false, CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE
            ).toParser(object : ResultBodyDataParser<Boolean>() {}).await()
            // The row is dropped only when the server returns true. A false result leaves the list
            // unchanged and shows no message.
            if (removed) adapter.removeData(position)
        }, null, {
            showProgressDialog(R.string.operating)
        }, {
            dismissProgressDialog()
        })
    }

    private fun refreshContent() {
        rxLifeScope.execute({
            val params = HashMap<String, Any>().apply {
                // With no selected family id the block returns before any request, so nothing
                // loads.
                put("uid", UserConfigMMKV.selectedFamilyId ?: return@execute)
                put("pageNum", 1)
                put("pageSize", 30)
            }
            val summary = getRequest(
                "/weight/queryWeightData", params, false, false, CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE
            ).toParser(object : ResultBodyDataParser<WeightHistorySummary>() {}).await()
            pageNum = 1
            // Replaces every row, discarding pages appended by earlier load-more calls.
            adapter.setData(summary.records.toMutableList())
            if (adapter.itemCount == 0) {
                loadService.showCallback(ListEmptyCallback::class.java)
            } else {
                loadService.showSuccess()
            }
            // Only a single-page result turns off load-more here.
            if (summary.pages == 1) {
                refreshLayout.setNoMoreData(true)
            }
        }, { throwable ->
            showCenterToast(throwable.getErrorMsg())
            loadService.showCallback(ListErrorCallback::class.java)
        }, {
            // The loading view appears only while the list is empty, so a refresh over existing
            // rows keeps them visible.
            if (adapter.collection.isNullOrEmpty()) {
                loadService.showCallback(ListLoadingCallback::class.java)
            }
        }, {
            // Runs in both outcomes to stop the pull-to-refresh indicator.
            refreshLayout.finishRefresh()
        })
    }

    private fun loadMoreData() {
        rxLifeScope.execute({
            val params = HashMap<String, Any>().apply {
                put("uid", UserConfigMMKV.selectedFamilyId ?: return@execute)
                put("pageNum", pageNum + 1)
                put("pageSize", 30)
            }
            val summary = getRequest(
                "/weight/queryWeightData", params, false, false, CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE
            ).toParser(object : ResultBodyDataParser<WeightHistorySummary>() {}).await()
            // Takes the page number the server reports instead of counting up locally. For
            // example, requesting page 3 and getting current 3 makes the next request ask for page
            // 4.
            pageNum = summary.current
            adapter.addData(summary.records)
            // Reaching the last page, for example current 4 of 4 pages, disables further
            // load-more.
            if (summary.current == summary.pages) {
                refreshLayout.setNoMoreData(true)
            }
        }, null, null, {
            refreshLayout.finishLoadMore()
        })
    }
}
