/*
 * Shows a paged list of ECG measurement records for the selected family member, optionally
 * filtered by a grade type that arrives in the launching intent. The companion's showListByType
 * starts the screen with that type, and initialize wraps refreshLayout in a loading-state service
 * and attaches the adapter. bindEvent then wires retry, pull-to-refresh, load-more and item
 * clicks. refresh runs on every onResume and replaces the adapter's data with the first page of up
 * to 30 records, while loadMore appends the next page, using the current item count as its offset.
 * loadService and adapter are lateinit fields set in initialize, so bindEvent, refresh and
 * loadMore rely on initialize having run first.
 */
package com.mellabex.health.module.data.heart

import android.content.Context
import android.content.Intent
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.rxLifeScope
import com.zenlenix.jkit.TimeKit
import com.zenlenix.jkit.UIKit
import com.zenlenix.jkit.adapter.BaseRecyclerAdapter
import com.zenlenix.jkit.adapter.ListAdapter
import com.zenlenix.loadinglayout.LoadService
import com.zenlenix.loadinglayout.LoadSir
import com.mellabex.health.R
import com.mellabex.health.common.CommonActivity
import com.mellabex.health.entity.HeartEcgRecordWrapper.HeartEcgRecord
import com.mellabex.health.entity.HeartGradeEnum
import com.mellabex.health.loadsir.ListEmptyCallback
import com.mellabex.health.mmkv.UserConfigMMKV
import com.mellabex.health.network.ResultBodyArrayParser
import com.mellabex.health.network.execute
import com.mellabex.health.network.getRequest
import com.mellabex.health.tools.addPaddingItemDecoration
import com.mellabex.health.tools.forString
import com.mellabex.health.tools.loadMoreComplete
import com.mellabex.health.tools.refreshDone
import com.mellabex.health.tools.refreshEmpty
import com.mellabex.health.tools.refreshError
import com.mellabex.health.tools.setListRetry
import kotlin.jvm.internal.Ref
import kotlinx.android.synthetic.main.activity_heart_ecg_record_list.*
import kotlinx.android.synthetic.main.item_rv_ecg_record.*
import rxhttp.toParser
import rxhttp.wrapper.cahce.CacheMode

class HeartEcgDataRecordListActivity : CommonActivity() {

    companion object {
        /**
         * Row adapter for the record list; it starts with no data, which stays until refresh calls
         * setData.
         */
        class RecordListAdapter(context: Context) : ListAdapter<HeartEcgRecord>(context, null) {
            override fun setViewLayout(type: Int) = R.layout.item_rv_ecg_record

            /**
             * The when checks branches top to bottom, so exact codes win over the inclusive ranges
             * below them, and a code that matches none of them falls through to else with the "no
             * analyze result yet" title. NORMAL, SINUS_RHYTHM, HIGH_RATE and LOW_RATE share one
             * icon and differ only in their title.
             */
            override fun fillContent(holder: BaseRecyclerAdapter.Holder, position: Int, entity: HeartEcgRecord) {
                when (entity.ecgResult) {
                    HeartGradeEnum.NORMAL.gradeCode -> {
                        holder.ecgIcon.setImageResource(R.mipmap.img_ecg_sinus)
                        holder.ecgTypeTitle.setText(R.string.abnormal_unseen)
                    }
                    HeartGradeEnum.SINUS_RHYTHM.gradeCode -> {
                        holder.ecgIcon.setImageResource(R.mipmap.img_ecg_sinus)
                        holder.ecgTypeTitle.setText(R.string.sinus_rhythm)
                    }
                    HeartGradeEnum.HIGH_RATE.gradeCode -> {
                        holder.ecgIcon.setImageResource(R.mipmap.img_ecg_sinus)
                        holder.ecgTypeTitle.setText(R.string.high_hr)
                    }
                    HeartGradeEnum.LOW_RATE.gradeCode -> {
                        holder.ecgIcon.setImageResource(R.mipmap.img_ecg_sinus)
                        holder.ecgTypeTitle.setText(R.string.low_hr)
                    }
                    HeartGradeEnum.SUPRAVENTRICULAR_PREMATURE_BEATS.gradeCode -> {
                        holder.ecgIcon.setImageResource(R.mipmap.img_ecg_pb1)
                        holder.ecgTypeTitle.setText(R.string.supraventricular_premature_beats)
                    }
                    HeartGradeEnum.NOISE.gradeCode -> {
                        holder.ecgIcon.setImageResource(R.mipmap.img_ecg_uncertainty)
                        holder.ecgTypeTitle.setText(R.string.ecg_noise)
                    }
                    HeartGradeEnum.IRREGULAR.gradeCode -> {
                        holder.ecgIcon.setImageResource(R.mipmap.img_ecg_uncertainty)
                        holder.ecgTypeTitle.setText(R.string.irregular_heart_rate)
                    }
                    HeartGradeEnum.UNCERTAINTY.gradeCode -> {
                        holder.ecgIcon.setImageResource(R.mipmap.img_ecg_uncertainty)
                        holder.ecgTypeTitle.setText(R.string.uncertainty)
                    }
                    HeartGradeEnum.ARRHYTHMIA.gradeCode -> {
                        holder.ecgIcon.setImageResource(R.mipmap.img_ecg_uncertainty)
                        // Unlike the other branches, this title comes from the enum's gradeName
                        // instead of a string resource.
                        holder.ecgTypeTitle.setText(HeartGradeEnum.ARRHYTHMIA.gradeName)
                    }
                    // The grade codes of these ranges grow from the first named constant to the second
                    in HeartGradeEnum.PREMATURE_BEATS_HIGH.gradeCode..HeartGradeEnum.PREMATURE_BEATS_LOW.gradeCode -> {
                        holder.ecgIcon.setImageResource(R.mipmap.img_ecg_pb1)
                        holder.ecgTypeTitle.setText(R.string.pre_beat)
                    }
                    in HeartGradeEnum.ATRIAL_PREMATURE_BEATS.gradeCode..HeartGradeEnum.ATRIAL_PREMATURE_BEATS_LOW.gradeCode -> {
                        holder.ecgIcon.setImageResource(R.mipmap.img_ecg_pb1)
                        holder.ecgTypeTitle.setText(R.string.atrial_premature_beats)
                    }
                    in HeartGradeEnum.AF.gradeCode..HeartGradeEnum.AF_HIGH.gradeCode -> {
                        holder.ecgIcon.setImageResource(R.mipmap.img_ecg_af)
                        holder.ecgTypeTitle.setText(R.string.af)
                    }
                    in HeartGradeEnum.VENTRICULAR_PREMATURE_BEATS.gradeCode..HeartGradeEnum.VENTRICULAR_PREMATURE_BEATS_LOW.gradeCode -> {
                        holder.ecgIcon.setImageResource(R.mipmap.img_ecg_pb2)
                        holder.ecgTypeTitle.setText(R.string.ventricular_premature_beats)
                    }
                    else -> {
                        holder.ecgIcon.setImageResource(R.mipmap.img_ecg_uncertainty)
                        holder.ecgTypeTitle.setText(R.string.no_analyze_result_yet)
                    }
                }
                // The record time is formatted with a pattern read from a string resource, so the
                // displayed format follows the app's resources.
                holder.ecgDetectTime.text =
                    TimeKit.toPatternString(
                        entity.recordTime,
                        forString(R.string.yyyy_mm_dd_hh_mm_date_format)
                    )
            }

        }

        /**
         * The extra key "arg1" must match the key read by ecgGradeType, or the filter is lost.
         */
        fun showListByType(context: Context, ecgGradeType: String) {
            val intent = Intent(context, HeartEcgDataRecordListActivity::class.java)
            intent.putExtra("arg1", ecgGradeType)
            context.startActivity(intent)
        }
    }

    override fun setViewLayout() = R.layout.activity_heart_ecg_record_list

    /**
     * This is read lazily on the first refresh. It is null when the screen was started without the
     * extra, and refresh then sends no grade filter.
     */
    private val ecgGradeType by lazy { intent.getStringExtra("arg1") }

    private lateinit var loadService: LoadService<Any>

    private lateinit var adapter: RecordListAdapter

    override fun initialize() {
        setAppBarTitle(R.string.ecg_data_record)

        // Registering refreshLayout lets showCallback and showSuccess swap its content between the
        // empty state and the list.
        loadService = LoadSir.getDefault().register(refreshLayout)

        // Customizes the shared empty view for this screen: ECG-specific image and text, and its
        // action button is hidden.
        loadService.setCallBack(ListEmptyCallback::class.java) { _, view ->
            view.findViewById<ImageView>(R.id.emptyImage).setImageResource(R.mipmap.img_no_data)
            view.findViewById<TextView>(R.id.emptyText).setText(R.string.have_no_ecg_data)
            UIKit.invisible(view.findViewById<TextView>(R.id.action))
        }

        adapter = RecordListAdapter(this)
        recyclerView.addPaddingItemDecoration()
        recyclerView.adapter = adapter
    }

    override fun bindEvent() {
        collapseAppBarLeftButton.setOnClickListener { onBackPressedSupport() }
        // Retry from the error or empty state and pull-to-refresh both reload from the first page.
        loadService.setListRetry { refresh() }
        refreshLayout.setOnRefreshListener { refresh() }
        refreshLayout.setOnLoadMoreListener { loadMore() }
        // Opens the detail screen for the tapped record, passing its duid under "arg1".
        adapter.setOnItemClickBlock { _, position, _ ->
            val intent = Intent(this, HeartEcgDetailXtActivity::class.java)
            intent.putExtra("arg1", adapter.getItem(position).duid)
            startActivity(intent)
        }
    }

    private fun refresh() {
        val paramMap = hashMapOf<String, Any?>()
        paramMap["measureItemType"] = "heart_ecg"
        paramMap["uid"] = UserConfigMMKV.selectedFamilyId
        // The filter is added only when non-empty, so a null or empty type lists every grade.
        if (!ecgGradeType.isNullOrEmpty()) {
            paramMap["heartGradeEnum"] = ecgGradeType
        }
        // Read when the request finishes, so it is shared as a reference
        val hasLoadSuccess = Ref.BooleanRef()
        rxLifeScope.execute({
            paramMap["pageSize"] = 30
            // Uses network first and falls back to cached data if the request fails; the two true
            // flags differ from the false ones loadMore passes.
            val result = getRequest(
                "/measure/ecg/list", paramMap, true, true,
                CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE
            ).toParser(object : ResultBodyArrayParser<HeartEcgRecord>() {}).await()
            // Set right after await returns, so a failed request or parse leaves it false.
            hasLoadSuccess.element = true
            adapter.setData(result)
            if (result.isNullOrEmpty()) {
                loadService.showCallback(ListEmptyCallback::class.java)
            } else {
                loadService.showSuccess()
            }
            // A page of exactly 30 means more may exist. For example, 30 results enable load-more,
            // while 12 results mark the list as having no more data.
            refreshLayout.setEnableLoadMore(result.size == 30)
            refreshLayout.setNoMoreData(result.size != 30)
        }, refreshError(loadService), refreshEmpty(adapter, loadService), refreshDone(refreshLayout, hasLoadSuccess))
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so returning from the detail screen reloads page one and resets
        // paging.
        refresh()
    }

    private fun loadMore() {
        // The offset is the number of records already loaded, so after one full page fieldIndex is
        // 30. If the adapter has no collection yet, no request is made.
        val fieldIndexes = adapter.collection?.size ?: return
        val paramMap = hashMapOf<String, Any?>()
        paramMap["measureItemType"] = "heart_ecg"
        paramMap["uid"] = UserConfigMMKV.selectedFamilyId
        if (!ecgGradeType.isNullOrEmpty()) {
            paramMap["heartGradeEnum"] = ecgGradeType
        }
        // Only a completion handler is passed here; the error and empty handlers are null, so
        // failures leave the current list and state untouched.
        rxLifeScope.execute({
            paramMap["pageSize"] = 30
            paramMap["fieldIndex"] = fieldIndexes.toLong()
            val result = getRequest(
                "/measure/ecg/list", paramMap, false, false,
                CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE
            ).toParser(object : ResultBodyArrayParser<HeartEcgRecord>() {}).await()
            // Both an empty page and a short page stop further loading; only a full page of 30
            // keeps load-more enabled.
            if (result.isNullOrEmpty()) {
                refreshLayout.setNoMoreData(true)
            } else {
                if (result.size == 30) {
                    refreshLayout.setEnableLoadMore(true)
                } else {
                    refreshLayout.setNoMoreData(true)
                }
                // Records are appended, not replaced, and only when the page is non-empty.
                adapter.addData(result)
            }
        }, null, null, loadMoreComplete(refreshLayout))
    }

}
