/*
 * Shows a paged history of blood fat readings for the selected family member, with pull to
 * refresh, load more and swipe to delete. refreshContent runs on every resume or pull and fetches
 * page 1 of 30 records. It replaces the adapter's data and switches the loading layout between the
 * empty, success, error and loading screens. loadMoreData appends the next page and moves the
 * shared pageNum to the page the server reports. The delete button opens a confirmation dialog,
 * and the row is removed only after the server confirms. bindEvent relies on initialize having
 * created the adapter.
 */
package com.mellabex.health.module.data.bloodFats

import android.content.Context
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.rxLifeScope
import androidx.recyclerview.widget.RecyclerView
import com.zenlenix.jkit.TimeKit
import com.zenlenix.jkit.UIKit
import com.zenlenix.jkit.adapter.BaseRecyclerAdapter
import com.zenlenix.jkit.adapter.ListAdapter
import com.zenlenix.loadinglayout.LoadService
import com.zenlenix.loadinglayout.LoadSir
import com.mellabex.health.R
import com.mellabex.health.common.CommonActivity
import com.mellabex.health.entity.BloodFatsItem
import com.mellabex.health.entity.BloodFatsSummary
import com.mellabex.health.loadsir.ListEmptyCallback
import com.mellabex.health.loadsir.ListErrorCallback
import com.mellabex.health.loadsir.ListLoadingCallback
import com.mellabex.health.mmkv.UserConfigMMKV
import com.mellabex.health.network.ResultBodyDataParser
import com.mellabex.health.network.execute
import com.mellabex.health.network.getErrorMsg
import com.mellabex.health.network.getRequest
import com.mellabex.health.network.postRequest
import com.mellabex.health.tools.addPaddingItemDecoration
import com.mellabex.health.tools.forString
import com.mellabex.health.tools.newAlertDialog
import com.mellabex.health.tools.showCenterToast
import com.mellabex.health.view.SwipeMenuLayout
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import kotlinx.android.synthetic.main.item_rv_blood_fats_history.*
import rxhttp.toParser
import rxhttp.wrapper.cahce.CacheMode

class BloodFatsHistoryActivity : CommonActivity() {

    companion object {
        /**
         * Binds each record to the history row layout, and every row uses the same layout whatever
         * the view type.
         */
        class BloodFatsAdapter(context: Context) :
            ListAdapter<BloodFatsItem>(context, null) {

            /**
             * Set by the activity; it receives the row's swipe layout, so the menu can be closed,
             * and the tapped row's adapter position.
             */
            var onDelClickBlock: ((SwipeMenuLayout, Int) -> Unit)? = null

            override fun setViewLayout(type: Int): Int {
                return R.layout.item_rv_blood_fats_history
            }

            override fun fillContent(
                holder: BaseRecyclerAdapter.Holder,
                position: Int,
                entity: BloodFatsItem
            ) {
                // The pattern is the localized month/day format with " HH:mm" added, so each
                // record shows its date and its time in 24-hour form.
                holder.dateTime.text = TimeKit.toPatternString(
                    entity.recordTime,
                    R.string.mm_dd_date_format.forString() + " HH:mm"
                )
                // Each value is shown as the raw number followed by the unit string, with no
                // rounding here.
                holder.totalValue.text =
                    "${entity.totalValue} ${R.string.mmolL.forString()}"
                holder.ldlValue.text =
                    "${entity.ldlValue} ${R.string.mmolL.forString()}"
                holder.hdlValue.text =
                    "${entity.hdlValue} ${R.string.mmolL.forString()}"

                holder.delDevice.setOnClickListener {
                    // The position is read when the button is tapped, not when the row is bound,
                    // so rows shifted by earlier removals still report their current index.
                    onDelClickBlock?.invoke(holder.swipeMenuLayout, holder.bindingAdapterPosition)
                }

            }

        }
    }

    private lateinit var adapter: BloodFatsAdapter

    private lateinit var loadService: LoadService<Any>

    /**
     * The last page loaded; refreshContent resets it to 1 and loadMoreData sets it from the
     * server's current page.
     */
    private var pageNum = 1

    override fun setViewLayout(): Int {
        return R.layout.activity_blood_fats_history
    }

    override fun initialize() {
        setAppBarTitle(R.string.history_record)
        adapter = BloodFatsAdapter(this)
        findViewById<RecyclerView>(R.id.bloodFatsRecycler).adapter = adapter
        findViewById<RecyclerView>(R.id.bloodFatsRecycler).addPaddingItemDecoration()

        // Wraps the refresh layout so the empty, error and loading screens replace the list in
        // place.
        loadService = LoadSir.getDefault().register(findViewById<SmartRefreshLayout>(R.id.refreshLayout))

        // The empty screen hides its action button and shows only the no-data text.
        loadService.setCallBack(ListEmptyCallback::class.java) { _, view ->
            view.findViewById<TextView>(R.id.emptyText).setText(R.string.no_data_yet)
            val action = view.findViewById<TextView>(R.id.action)
            UIKit.gone(action)
        }


    }

    override fun bindEvent() {
        findViewById<ImageView>(R.id.appBarLeftButton).setOnClickListener {
            onBackPressedSupport()
        }

        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnRefreshListener {
            refreshContent()
        }
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnLoadMoreListener {
            loadMoreData()
        }
        // Both dialog choices close the swipe menu first, and only confirming sends the delete.
        adapter.onDelClickBlock = { swipeMenuLayout, index ->
            newAlertDialog(R.string.confirm_delete_data, {
                swipeMenuLayout.quickClose()
                deleteBloodFatsItem(index)
            }, {
                swipeMenuLayout.quickClose()
            })
        }
    }

    override fun onResume() {
        super.onResume()
        // Reloading on every resume brings the list back to page one and drops any pages added by
        // load more.
        refreshContent()
    }

    fun deleteBloodFatsItem(position: Int) {
        rxLifeScope.execute({
            // The record's duid goes into the path, and the body is an empty map.
            val result = postRequest(
                "/bf/removeBFByDuid/${adapter.getItem(position).duid}",
                HashMap<String, Any>(),
                false,
                false,
                CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE
            ).toParser<Boolean>(object : ResultBodyDataParser<Boolean>() {}).await()
            // The row stays in the list when the server answers false, and no error handler is
            // passed for a failed request.
            if (result) {
                adapter.removeData(position)
            }
        }, null, {
            showProgressDialog(R.string.operating)
        }, {
            dismissProgressDialog()
        })
    }

    private fun refreshContent() {
        rxLifeScope.execute({
            val params = HashMap<String, Any>()
            // With no selected family member the block returns before any request, so the list and
            // pageNum stay as they were.
            val selectedFamilyId = UserConfigMMKV.selectedFamilyId ?: return@execute
            // a refresh always starts again from the first page
            pageNum = 1
            params["uid"] = selectedFamilyId
            params["pageNum"] = pageNum
            params["pageSize"] = 30
            val data = getRequest(
                "/bf/selectPage",
                params,
                false,
                false,
                CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE
            ).toParser<BloodFatsSummary>(object : ResultBodyDataParser<BloodFatsSummary>() {}).await()
            adapter.setData(data.records.toMutableList())
            // The screen is chosen from the adapter count after the data is replaced, so a first
            // page with zero records shows the empty screen.
            if (adapter.itemCount == 0) {
                loadService.showCallback(ListEmptyCallback::class.java)
            } else {
                loadService.showSuccess()
            }
            // A single-page result turns load more off, and with more pages it stays on.
            if (data.pages == 1) {
                findViewById<SmartRefreshLayout>(R.id.refreshLayout).setNoMoreData(true)
            }

        }, {
            showCenterToast(it.getErrorMsg())
            loadService.showCallback(ListErrorCallback::class.java)
        }, {
            // The loading screen appears only when the list has nothing to show, so pulling on a
            // filled list keeps the rows visible.
            if (adapter.collection.isNullOrEmpty()) {
                loadService.showCallback(ListLoadingCallback::class.java)
            }
        }, {
            // Ends the pull animation whether the request succeeded or failed.
            findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishRefresh()
        })
    }

    private fun loadMoreData() {
        rxLifeScope.execute({
            val params = HashMap<String, Any>()
            val selectedFamilyId = UserConfigMMKV.selectedFamilyId ?: return@execute
            params["uid"] = selectedFamilyId
            // Asks for the page after the last one loaded; for example, page 2 when pageNum is 1.
            params["pageNum"] = pageNum + 1
            params["pageSize"] = 30
            val data = getRequest(
                "/bf/selectPage",
                params,
                false,
                false,
                CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE
            ).toParser<BloodFatsSummary>(object : ResultBodyDataParser<BloodFatsSummary>() {}).await()
            // Taking the page number from the server keeps pageNum in step; with pages 2 and
            // current 2, the next check turns load more off.
            pageNum = data.current
            adapter.addData(data.records)
            if (data.current == data.pages) {
                findViewById<SmartRefreshLayout>(R.id.refreshLayout).setNoMoreData(true)
            }

        }, null, null, {
            // Errors are not reported here, but the load-more footer still stops.
            findViewById<SmartRefreshLayout>(R.id.refreshLayout).finishLoadMore()
        })
    }


}
