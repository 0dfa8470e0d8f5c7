/*
 * Shows a paged list of risk assessment records for the card type passed in the "arg1" extra,
 * fetched from "/user/module/getGradeRecords". initialize builds the list, the empty view and the
 * header action, and bindEvent wires refresh, load-more and re-evaluation. onResume calls
 * refreshContent, which replaces the list with the first page of up to 30 records; loadMoreContent
 * appends later pages, using the last item's pid as the cursor. initialize sets the companion's
 * infoShowFlag before any row is bound, and the adapter reads it to pick a row layout. Tapping a
 * row whose data is non-null opens RiskHistoryDetailActivity.
 */
package com.mellabex.health.module.data

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.lifecycle.rxLifeScope
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.zenlenix.jkit.adapter.BaseRecyclerAdapter
import com.zenlenix.jkit.adapter.ListAdapter
import com.zenlenix.jkit.forAttrColor
import com.zenlenix.jkit.gone
import com.zenlenix.jkit.toPatternString
import com.zenlenix.loadinglayout.LoadService
import com.zenlenix.loadinglayout.LoadSir
import com.mellabex.health.R
import com.mellabex.health.common.CommonActivity
import com.mellabex.health.entity.HistoryRisk
import com.mellabex.health.loadsir.ListEmptyCallback
import com.mellabex.health.mmkv.UserConfigMMKV
import com.mellabex.health.module.h5.ShowWebActivity
import com.mellabex.health.network.ResultBodyArrayParser
import com.mellabex.health.network.execute
import com.mellabex.health.network.getRequest
import com.mellabex.health.tools.addPaddingItemDecoration
import com.mellabex.health.tools.forString
import com.mellabex.health.tools.loadMoreFinish
import com.mellabex.health.tools.refreshEmpty
import com.mellabex.health.tools.refreshError
import com.mellabex.health.tools.refreshFinish
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import kotlin.jvm.internal.Ref
import rxhttp.toParser
import rxhttp.wrapper.cahce.CacheMode

class RiskHistoryActivity : CommonActivity() {

    companion object {
        /**
         * Kept in the companion, so every instance of this activity shares it and the most recent
         * initialize decides how all adapters bind rows: true shows risk level and source, false
         * shows only the second source line.
         */
        private var infoShowFlag = true
        /**
         * Built once when the companion is first used, so these labels are read at that moment and
         * not again; keys are healthStatus codes.
         */
        private val infoValueMap = hashMapOf(
            "NORMAL" to forString(R.string.no_abnormal),
            "LOW" to forString(R.string.low_risk),
            "MIDDLE" to forString(R.string.middle_risk),
            "HIGH" to forString(R.string.high_risk)
        )
        /**
         * Keys are riskSource values 0 to 4; any other value gives null, and the row's source text
         * is then not written.
         */
        private val sourceMap = hashMapOf(
            0 to forString(R.string.system_classification),
            1 to forString(R.string.data_classification),
            2 to forString(R.string.report_classification),
            3 to forString(R.string.official_modification),
            4 to forString(R.string.questionnaire_classification)
        )

        /**
         * Rebuilt on each call because theme attribute colours need a Context; statuses not in the
         * map fall back to text_4 where it is used.
         */
        private fun getInfoColorMap(context: Context) = hashMapOf(
            "NORMAL" to forAttrColor(context, R.attr.label_normal),
            "LOW" to forAttrColor(context, R.attr.label_4),
            "MIDDLE" to forAttrColor(context, R.attr.label_warning),
            "HIGH" to forAttrColor(context, R.attr.label_error)
        )

        /**
         * type travels as the "arg1" extra and comes back as cardType.
         */
        fun showRiskByType(context: Context, type: String) {
            val intent = Intent(context, RiskHistoryActivity::class.java)
            intent.putExtra("arg1", type)
            context.startActivity(intent)
        }

        @SuppressLint("SetTextI18n")
        class RiskRecordHistoryAdapter(context: Context) : ListAdapter<HistoryRisk>(context, null) {
            /**
             * Visibility of both layouts is set first; when infoShowFlag is false only infoSource2
             * is filled and the method returns before touching infoValue or infoSource.
             */
            override fun fillContent(holder: BaseRecyclerAdapter.Holder, position: Int, entity: HistoryRisk) {
                // Risk names are joined with single spaces, e.g. ["A", "B"] becomes "A B"; a null
                // list sets null text.
                holder.containerView?.findViewById<TextView>(R.id.riskTitle)?.text =
                    entity.riskList?.joinToString(" ")
                holder.containerView?.findViewById<View>(R.id.riskDesc)?.isVisible =
                    !entity.riskInterpret.isNullOrEmpty()
                holder.containerView?.findViewById<TextView>(R.id.riskDesc)?.text =
                    entity.riskInterpret
                holder.containerView?.findViewById<TextView>(R.id.historyDate)?.text =
                    entity.riskAssessmentTime.toPatternString("MM/dd HH:mm")
                val sourceDesc = sourceMap[entity.riskSource]
                // extraFlag appears exactly on the rows that open a detail screen when tapped,
                // since both depend on data being non-null.
                holder.containerView?.findViewById<View>(R.id.extraFlag)?.isVisible = entity.data != null
                holder.containerView?.findViewById<View>(R.id.infoValue)?.isVisible = infoShowFlag
                holder.containerView?.findViewById<View>(R.id.infoSource)?.isVisible = infoShowFlag
                holder.containerView?.findViewById<View>(R.id.infoSource2)?.isVisible = !infoShowFlag
                if (!infoShowFlag) {
                    sourceDesc?.let {
                        holder.containerView?.findViewById<TextView>(R.id.infoSource2)?.text =
                            "${forString(R.string.source)} : $it"
                    }
                    return
                }
                // A null or unknown healthStatus shows the no_risk_level text instead.
                holder.containerView?.findViewById<TextView>(R.id.infoValue)?.text =
                    infoValueMap[entity.healthStatus] ?: forString(R.string.no_risk_level)
                holder.containerView?.findViewById<TextView>(R.id.infoValue)?.setTextColor(
                    getInfoColorMap(context)[entity.healthStatus] ?: forAttrColor(context, R.attr.text_4)
                )
                sourceDesc?.let {
                    holder.containerView?.findViewById<TextView>(R.id.infoSource)?.text =
                        "${forString(R.string.source)} : $it"
                }
            }

            override fun setViewLayout(type: Int) = R.layout.item_rv_risk_history

        }
    }


    /**
     * Read lazily from the intent; if the extra is absent it is null, matches none of the type
     * lists, so rows show risk level and the header action is invisible.
     */
    private val cardType by lazy { intent.getStringExtra("arg1") }
    private lateinit var adapter: RiskRecordHistoryAdapter
    private lateinit var loadService: LoadService<Any>

    override fun initialize() {
        findViewById<MaterialToolbar>(R.id.toolbar).setTitle(R.string.history_risk_record)
        // Risk level and source columns are hidden for blood lipids, blood sugar and weight
        infoShowFlag =
            cardType !in listOf("BloodLipids", "BloodSugar", "Weight")
        // The adapter is created before the click block below is registered, because lateinit
        // would throw if it were read first.
        adapter = RiskRecordHistoryAdapter(this)
        val historyRecordList = findViewById<RecyclerView>(R.id.historyRecordList)
        historyRecordList.addPaddingItemDecoration()
        historyRecordList.adapter = adapter
        loadService = LoadSir.getDefault()
            .register(findViewById<SmartRefreshLayout>(R.id.refreshLayout))
        // The empty view shows no_history_risk and hides its action button, since this screen
        // offers no action there.
        loadService.setCallBack(ListEmptyCallback::class.java) { _, view ->
            view.findViewById<TextView>(R.id.emptyText).setText(R.string.no_history_risk)
            view.findViewById<TextView>(R.id.action).gone()
        }
        // Visible only for the four types the click handler in bindEvent handles; INVISIBLE keeps
        // the header's layout space.
        findViewById<TextView>(R.id.collapseAppBarRightText).apply {
            visibility =
                if (cardType in listOf("BloodPressure", "BloodSugar", "Weight", "BloodLipids")
                ) View.VISIBLE else View.INVISIBLE
        }.setText(R.string.evaluate_again)
        // Rows with null data ignore taps; the detail screen receives the joined risk title,
        // cardType and the data value.
        adapter.setOnItemClickBlock { _, i, _ ->
            val sid = adapter.getItem(i).data
            sid?.let {
                val intent = Intent(this@RiskHistoryActivity, RiskHistoryDetailActivity::class.java)
                intent.putExtra("arg1", adapter.getItem(i).riskList?.joinToString(" "))
                intent.putExtra("arg2", cardType)
                intent.putExtra("arg3", it)
                startActivity(intent)
            }
        }
    }

    override fun bindEvent() {
        findViewById<ImageView>(R.id.collapseAppBarLeftButton).setOnClickListener {
            onBackPressedSupport()
        }
        findViewById<SmartRefreshLayout>(R.id.refreshLayout).apply {
            setOnRefreshListener { refreshContent() }
            setOnLoadMoreListener { loadMoreContent() }
        }
        findViewById<TextView>(R.id.collapseAppBarRightText).setOnClickListener {
            // Each supported card type maps to a fixed evaluation id; any other type does nothing,
            // matching the visibility rule set in initialize.
            when (cardType) {
                "BloodPressure" -> ShowWebActivity.showEvaluationDetail(
                    this,
                    5L
                )
                "BloodSugar" -> ShowWebActivity.showEvaluationDetail(
                    this,
                    3L
                )
                "BloodLipids" -> ShowWebActivity.showEvaluationDetail(
                    this,
                    2L
                )
                "Weight" -> ShowWebActivity.showEvaluationDetail(
                    this,
                    4L
                )
                else -> {}
            }
        }
    }

    /**
     * Reloads the first page on every resume, including the first show and returning from detail
     * or evaluation, so new assessments appear.
     */
    override fun onResume() {
        super.onResume()
        refreshContent()
    }

    /**
     * Without a logged-in user uid it returns before any request or loading state.
     */
    private fun refreshContent() {
        val params = HashMap<String, Any?>()
        params["cardType"] = cardType
        params["familyUserId"] = UserConfigMMKV.selectedFamilyId
        val mainUserId = UserConfigMMKV.user?.uid ?: return
        params["mainUserId"] = mainUserId
        val refreshLayout = findViewById<SmartRefreshLayout>(R.id.refreshLayout)
        // Set to true only after a response is parsed, so refreshFinish is told whether this load
        // succeeded.
        val hasLoadSuccess = Ref.BooleanRef()

        // onStart, onError and onFinally hand loading, error and completion handling to the shared
        // refresh helpers.
        execute(rxLifeScope, {
            // 30 is both the page size and the test for more pages: 30 results enable load-more,
            // while 12 results mark the list as having no more data.
            params["pageSize"] = 30
            val result: List<HistoryRisk> =
                getRequest(
                    "/user/module/getGradeRecords",
                    params,
                    true,
                    true,
                    CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE
                )
                    .toParser(object : ResultBodyArrayParser<HistoryRisk>() {})
                    .await()
            hasLoadSuccess.element = true
            adapter.setData(result)
            if (result.isEmpty()) {
                loadService.showCallback(ListEmptyCallback::class.java)
            } else {
                loadService.showSuccess()
            }
            // A page of exactly 30 may still be the last one; the next load-more then gets an
            // empty result and ends paging.
            refreshLayout.setEnableLoadMore(result.size == 30)
            refreshLayout.setNoMoreData(result.size != 30)
        }, onError = refreshError(loadService),
            onStart = refreshEmpty(adapter, loadService),
            onFinally = refreshFinish(refreshLayout, hasLoadSuccess)
        )
    }

    /**
     * Cursor paging: without a last item there is no pid to send, so nothing is requested.
     */
    private fun loadMoreContent() {
        val lastId = adapter.collection?.lastOrNull()?.pid ?: return
        val params = HashMap<String, Any?>()
        params["cardType"] = cardType
        params["familyUserId"] = UserConfigMMKV.selectedFamilyId
        val mainUserId = UserConfigMMKV.user?.uid ?: return
        params["mainUserId"] = mainUserId
        val refreshLayout = findViewById<SmartRefreshLayout>(R.id.refreshLayout)

        // There is no onStart or onError here; the adapter is changed only inside the success
        // block, so a failed page leaves the existing rows in place.
        execute(rxLifeScope, {
            params["pageSize"] = 30
            params["fieldIndex"] = lastId
            val result: List<HistoryRisk> =
                getRequest(
                    "/user/module/getGradeRecords",
                    params,
                    false,
                    false,
                    CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE
                )
                    .toParser(object : ResultBodyArrayParser<HistoryRisk>() {})
                    .await()
            // An empty page ends paging; a short page such as 17 items is appended and also ends
            // paging, while a full page keeps load-more on.
            if (result.isEmpty()) {
                refreshLayout.setNoMoreData(true)
            } else {
                if (result.size == 30) refreshLayout.setEnableLoadMore(true) else
                    refreshLayout.setNoMoreData(true)
                adapter.addData(result)
            }
        }, onFinally = loadMoreFinish(refreshLayout))
    }

    /**
     * Layout must contain the toolbar, list, refresh layout and header views looked up above.
     */
    override fun setViewLayout() = R.layout.activity_risk_history
}
