/*
 * Shows one family member's blood-lipid readings for a chosen day: a health-status indicator, a
 * list of lipid items with values and ratings, and related articles. The selected day lives in
 * cal. The previous and next arrows and the calendar dialog change it, refresh the date label and
 * the next-arrow state, then call loadSummaryInfo. That method fetches the status into
 * statusLiveData, whose observer drives the status layout and step bar. It also stores the
 * blood_fat control target in the companion fields, feeds the day's items to BloodFatsItemAdapter,
 * and loads articles once. The adapter reads the companion fields at bind time and reports row
 * taps through two callbacks that bindEvent sets.
 */
package com.mellabex.health.module.data.bloodFats

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.rxLifeScope
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.button.MaterialButton
import com.zenlenix.jkit.TimeKit
import com.zenlenix.jkit.UIKit
import com.zenlenix.jkit.adapter.BaseRecyclerAdapter
import com.zenlenix.jkit.adapter.ListAdapter
import com.mellabex.health.R
import com.mellabex.health.common.CalendarDialogFragment
import com.mellabex.health.common.CommonActivity
import com.mellabex.health.entity.HealthBoxData
import com.mellabex.health.entity.SubModule
import com.mellabex.health.image.ImageKit
import com.mellabex.health.mmkv.UserConfigMMKV
import com.mellabex.health.module.data.ArticleAdapter
import com.mellabex.health.module.data.RiskHistoryActivity
import com.mellabex.health.module.data.checkMemberEquity
import com.mellabex.health.module.data.getControlTarget
import com.mellabex.health.module.data.getDayDiff
import com.mellabex.health.module.data.getModuleArticle
import com.mellabex.health.module.data.setStatusInfo
import com.mellabex.health.module.data.shareHealthModule
import com.mellabex.health.module.h5.ShowWebActivity
import com.mellabex.health.network.ResultBodyArrayParser
import com.mellabex.health.network.ResultBodyDataParser
import com.mellabex.health.network.execute
import com.mellabex.health.network.getRequest
import com.mellabex.health.tools.forColor
import com.mellabex.health.tools.forString
import com.mellabex.health.view.DotIndicatorBar

import java.util.Calendar

import kotlinx.coroutines.Job

import rxhttp.toParser
import rxhttp.tryAwait
import rxhttp.wrapper.cahce.CacheMode

class BloodFatsDataSummaryActivity: CommonActivity() {

    /**
     * These fields live in the companion, so they are shared by every instance of the activity and
     * outlive it; loadSummaryInfo writes them and the adapter reads them whenever a row is bound.
     */
    companion object {
        //控制目标名称
        private var controlName: String = ""

        //控制目标内容
        private var controlContent: String = ""

        /**
         * Being nested in the companion, the adapter holds no activity reference; it talks back
         * only through the two nullable callbacks, so a tap before they are assigned does nothing.
         */
        class BloodFatsItemAdapter(context: Context): ListAdapter<SubModule>(context, null) {

            var onContentLayoutClick: (() -> Unit)? = null

            var onControlLayoutClick: (() -> Unit)? = null

            override fun setViewLayout(type: Int): Int = R.layout.item_rv_blood_fats_item

            /**
             * Binds one lipid item: icon, title, value, unit, range tip, rating badge and date,
             * with extra control-target rows only for the blood_fat type.
             */
            override fun fillContent(holder: BaseRecyclerAdapter.Holder, position: Int, entity: SubModule) {
                ImageKit.with(context).load(entity.itemDict.itemImg).into(holder.containerView!!.findViewById<ImageView>(R.id.bfIcon))
                    holder.containerView!!.findViewById<TextView>(R.id.bfTitle).text = entity.itemDict.itemName.toString()
                holder.containerView!!.findViewById<View>(R.id.bfContentLayout).setOnClickListener {
                    onContentLayoutClick?.invoke()
                }
                holder.containerView!!.findViewById<View>(R.id.bfControlLayout).setOnClickListener {
                    onControlLayoutClick?.invoke()
                }

                // Divider and control layout are hidden on every bind before being re-shown per
                // type, because recycled row views keep the visibility a previous item gave them.
                UIKit.gone(holder.containerView!!.findViewById<View>(R.id.bfDivider))
                UIKit.gone(holder.containerView!!.findViewById<View>(R.id.bfControlLayout))
                //判断有没有检测数据
                if (entity.itemData?.numberValue == null) {
                    //没有检测数据
                    UIKit.gone(holder.containerView!!.findViewById<View>(R.id.bfValue))
                    UIKit.gone(holder.containerView!!.findViewById<View>(R.id.bfUnit))
                    UIKit.gone(holder.containerView!!.findViewById<View>(R.id.normalBfRangeTip))
                    UIKit.gone(holder.containerView!!.findViewById<View>(R.id.bfStatus))
                } else {
                    //有检测数据
                    when (entity.itemDict.itemType) {
                        "blood_fat" -> {
                            // Only blood_fat rows show the divider and control block, filled from
                            // controlName and controlContent as they stood when this row was
                            // bound.
                            holder.containerView!!.findViewById<TextView>(R.id.normalBfRangeTip).setText(R.string.ldl_cholesterol_normal_range)
                            UIKit.visible(holder.containerView!!.findViewById<View>(R.id.bfDivider))
                            UIKit.visible(holder.containerView!!.findViewById<View>(R.id.bfControlLayout))
                            UIKit.visible(holder.containerView!!.findViewById<View>(R.id.normalBfRangeTip))
                            holder.containerView!!.findViewById<TextView>(R.id.bfControlTargetTitle).text = controlName
                            holder.containerView!!.findViewById<TextView>(R.id.bfControlInfo).text = controlContent
                        }
                        "blood_fat_t" -> {
                            UIKit.visible(holder.containerView!!.findViewById<View>(R.id.normalBfRangeTip))
                            holder.containerView!!.findViewById<TextView>(R.id.normalBfRangeTip).setText(R.string.total_cholesterol_normal_range)
                        }
                        "blood_fat_h" -> {
                            //高密度脂蛋白-胆固醇
                            UIKit.visible(holder.containerView!!.findViewById<View>(R.id.normalBfRangeTip))
                            holder.containerView!!.findViewById<TextView>(R.id.normalBfRangeTip).setText(R.string.hdl_cholesterol_normal_range)
                        }
                    }

                    UIKit.visible(holder.containerView!!.findViewById<View>(R.id.bfValue))
                    UIKit.visible(holder.containerView!!.findViewById<View>(R.id.bfUnit))
                    // The value is shown as numberValue's toString; the unit view is only made
                    // visible, its text comes from the layout.
                    holder.containerView!!.findViewById<TextView>(R.id.bfValue).text = entity.itemData?.numberValue.toString()

                    //检测数据是否有评级
                    if (entity.itemData?.analyseValue == null) {
                        //没有评级
                        UIKit.gone(holder.containerView!!.findViewById<View>(R.id.bfStatus))
                    } else {
                        //有评级
                        UIKit.visible(holder.containerView!!.findViewById<View>(R.id.bfStatus))
                        holder.containerView!!.findViewById<TextView>(R.id.bfStatus).text = entity.itemData?.analyseValue.toString()
                        // The rating is compared with the localized normal string: an equal match
                        // gets the normal colour and shape, and any other rating gets the error
                        // style.
                        if (entity.itemData?.analyseValue == forString(R.string.normal)) {
                            holder.containerView!!.findViewById<TextView>(R.id.bfStatus).setTextColor(forColor(R.color.label_normal))
                            holder.containerView!!.findViewById<TextView>(R.id.bfStatus).setBackgroundResource(R.drawable.shape_normal_label)
                        } else {
                            holder.containerView!!.findViewById<TextView>(R.id.bfStatus).setTextColor(forColor(R.color.label_error))
                            holder.containerView!!.findViewById<TextView>(R.id.bfStatus).setBackgroundResource(R.drawable.shape_error_label)
                        }
                    }
                }

                entity.itemData?.recordTime?.let { recordTime ->
                    holder.containerView!!.findViewById<TextView>(R.id.bfItemDate).text = TimeKit.toPatternString(recordTime, "MM月dd日")
                }
            }
        }
    }

    /**
     * Both adapters are lateinit and created only in initialize, so bindEvent, which assigns their
     * callbacks, must run after it.
     */
    private lateinit var adapter: BloodFatsItemAdapter

    private lateinit var articleAdapter: ArticleAdapter

    override fun setViewLayout(): Int = R.layout.activity_blood_fats_summary

    /**
     * cal starts at the current time, so the date label shows today and the next arrow starts
     * disabled at half alpha.
     */
    override fun initialize() {
        setAppBarTitle(R.string.blood_fats_health_dynamic)
        setAppBarOptionButton(R.drawable.ic_share)
        adapter = BloodFatsItemAdapter(this)

        findViewById<RecyclerView>(R.id.bloodFatsModuleList).adapter = adapter

        articleAdapter = ArticleAdapter(null, this, R.layout.item_rv_article)

        findViewById<RecyclerView>(R.id.articleRecyclerView).adapter = articleAdapter

        findViewById<TextView>(R.id.selectedDate).text = TimeKit.toPatternString(System.currentTimeMillis(), forString(R.string.yyyy_mm_dd))
        // Step bar starts with -1, the same call the status observer makes when the status is
        // NONE.
        findViewById<DotIndicatorBar>(R.id.bfStepBar).setIndicatorBar(findViewById<DotIndicatorBar>(R.id.bfStepBar).bfStepList, -1)

        findViewById<ImageView>(R.id.nextDate).alpha = 0.5f
        findViewById<ImageView>(R.id.nextDate).isEnabled = false

    }

    override fun bindEvent() {
        findViewById<ImageView>(R.id.appBarLeftButton).setOnClickListener {
            onBackPressedSupport()
        }
        findViewById<ImageView>(R.id.appBarRightButton).setOnClickListener {
            // Shares the blood-lipid module for the currently selected day, passed as cal's
            // millis.
            shareHealthModule(this, "BloodLipids", cal.timeInMillis)
        }
        // Each date change follows the same order: shift cal, redraw the label, and enable next
        // only while getDayDiff is positive, with alpha 1.0 when enabled or 0.5 when not. It then
        // reloads the data for the new day.
        findViewById<ImageView>(R.id.previousDate).setOnClickListener {
            //前一天
            cal.add(Calendar.DAY_OF_MONTH, -1)
            findViewById<TextView>(R.id.selectedDate).text = TimeKit.toPatternString(cal, forString(R.string.yyyy_mm_dd))
            findViewById<ImageView>(R.id.nextDate).isEnabled = cal.getDayDiff() > 0
            findViewById<ImageView>(R.id.nextDate).alpha = if (findViewById<ImageView>(R.id.nextDate).isEnabled) 1.0f else 0.5f
            loadSummaryInfo()
        }
        findViewById<ImageView>(R.id.nextDate).setOnClickListener {
            //后一天
            cal.add(Calendar.DAY_OF_MONTH, 1)
            findViewById<TextView>(R.id.selectedDate).text = TimeKit.toPatternString(cal, forString(R.string.yyyy_mm_dd))
            findViewById<ImageView>(R.id.nextDate).isEnabled = cal.getDayDiff() > 0
            findViewById<ImageView>(R.id.nextDate).alpha = if (findViewById<ImageView>(R.id.nextDate).isEnabled) 1.0f else 0.5f
            loadSummaryInfo()
        }

        findViewById<TextView>(R.id.selectedDate).setOnClickListener {
            // With no selected family member the calendar dialog is not opened at all.
            UserConfigMMKV.selectedFamilyId?.let { profileId ->
                CalendarDialogFragment.newSelectedDateDialog(
                    "bf",
                    profileId,
                    com.haibin.calendarview.Calendar().apply {
                        year = TimeKit.getYear(cal)
                        month = TimeKit.getMonth(cal) + 1
                        day = TimeKit.getDayOfMonth(cal)
                    }
                ) {
                    cal.set(it.year, it.month -1, it.day)
                    findViewById<TextView>(R.id.selectedDate).text = TimeKit.toPatternString(cal, forString(R.string.yyyy_mm_dd))
                    findViewById<ImageView>(R.id.nextDate).isEnabled = cal.getDayDiff() > 0
                    findViewById<ImageView>(R.id.nextDate).alpha = if (findViewById<ImageView>(R.id.nextDate).isEnabled) 1.0f else 0.5f
                    loadSummaryInfo()
                }.show(supportFragmentManager, null)
            }
        }

        findViewById<LinearLayout>(R.id.bfLatestInfoLayout).setOnClickListener {
            rxLifeScope.launch {
                // checkMemberEquity suspends inside the lifecycle scope; if it returns false the
                // risk history screen is not opened.
                if (!this@BloodFatsDataSummaryActivity.checkMemberEquity(39L)) return@launch
                RiskHistoryActivity.showRiskByType(this@BloodFatsDataSummaryActivity, "BloodLipids")
            }
        }

        findViewById<MaterialButton>(R.id.inputManually).setOnClickListener {
            startActivity(Intent(this, InputBloodFatsActivity::class.java))
        }

        findViewById<MaterialButton>(R.id.riskEvaluate).setOnClickListener {
            ShowWebActivity.showEvaluationDetail(this, 2L)
        }

        // Runs on each status posted by loadStatusInfo. NONE disables and resets the step bar,
        // while NORMAL, LOW, MIDDLE and HIGH select steps 1, 2, 3 and 4. Any other value leaves
        // the bar as it was.
        statusLiveData.observe(this) { statusInfo ->
            setStatusInfo(this, "BloodLipids", statusInfo, findViewById<ConstraintLayout>(R.id.evaluateStatusLayout))
            findViewById<DotIndicatorBar>(R.id.bfStepBar).isEnabled = statusInfo.healthStatus != "NONE"
            findViewById<DotIndicatorBar>(R.id.bfStepBar).alpha = if (findViewById<DotIndicatorBar>(R.id.bfStepBar).isEnabled) 1.0f else 0.5f
            if (!findViewById<DotIndicatorBar>(R.id.bfStepBar).isEnabled) {
                findViewById<DotIndicatorBar>(R.id.bfStepBar).setIndicatorBar(findViewById<DotIndicatorBar>(R.id.bfStepBar).bfStepList, -1)
            }
            when (statusInfo.healthStatus) {
                "MIDDLE" -> findViewById<DotIndicatorBar>(R.id.bfStepBar).setIndicatorBar(findViewById<DotIndicatorBar>(R.id.bfStepBar).bfStepList, 3)
                "NORMAL" -> findViewById<DotIndicatorBar>(R.id.bfStepBar).setIndicatorBar(findViewById<DotIndicatorBar>(R.id.bfStepBar).bfStepList, 1)
                "LOW" -> findViewById<DotIndicatorBar>(R.id.bfStepBar).setIndicatorBar(findViewById<DotIndicatorBar>(R.id.bfStepBar).bfStepList, 2)
                "HIGH" -> findViewById<DotIndicatorBar>(R.id.bfStepBar).setIndicatorBar(findViewById<DotIndicatorBar>(R.id.bfStepBar).bfStepList, 4)
                else -> {}
            }
        }

        adapter.onContentLayoutClick = {
            //内容布局点击事件
            startActivity(Intent(this@BloodFatsDataSummaryActivity, BloodFatsHistoryActivity::class.java))
        }

        // The control block opens one fixed article page in the web activity, whatever the row's
        // data.
        adapter.onControlLayoutClick = {
            ShowWebActivity.loadUrl(this@BloodFatsDataSummaryActivity, "https://news.example/news/index.html?articleDuid=280c42a02fc448618833eda1cf7622a2")
        }

        findViewById<TextView>(R.id.moreArticle).setOnClickListener {
            ShowWebActivity.showDiscoverHome(this)
        }

        articleAdapter.setOnItemClickBlock { _, i, _ ->
            val item = articleAdapter.getItem(i)
            // contentType 0 with a duid opens the article by duid, and contentType 1 with a link
            // loads that link. Any other combination does nothing.
            if (item.contentType == 0 && !item.articleDuid.isNullOrEmpty()) {
                ShowWebActivity.showArticleByDuid(this, item.articleDuid!!)
            } else {
                if (item.contentType == 1 && !item.link.isNullOrEmpty()) {
                    ShowWebActivity.loadUrl(this, item.link!!, forString(R.string.article_detail))
                }
            }
        }

    }

    /**
     * Created with the activity instance, so it already exists when any click handler or load
     * reads it.
     */
    val cal = Calendar.getInstance()

    /**
     * Reloading on every resume covers the first display, since initialize does not load, and
     * shows entries added in InputBloodFatsActivity after returning.
     */
    override fun onResume() {
        super.onResume()
        loadSummaryInfo()
    }

    /**
     * Steps run in sequence, and a throwing await ends the block early, so a failed status request
     * also skips the control target and the item list. The control target is read before the items
     * because setData rebinds rows that read the companion fields. The progress dialog is shown
     * and dismissed by the lambdas around the block.
     */
    fun loadSummaryInfo(): Job = rxLifeScope.execute({
        loadStatusInfo()
        val target = getControlTarget("blood_fat")
        // A missing target keeps the previous controlName but clears controlContent to an empty
        // string.
        controlName = target?.name ?: controlName
        controlContent = target?.targetData ?: ""
        loadBloodFatsInfo()
        // Articles depend only on the module, not the date, so once the adapter holds any it is
        // not refetched on later date changes or resumes.
        if (articleAdapter.itemCount > 0) return@execute
        // tryAwait yields null on failure, and a null request also gives null; both, like an empty
        // list, hide the article title and list.
        val articleList = getModuleArticle("BloodLipids")?.tryAwait()
        val layout = findViewById<FrameLayout>(R.id.articleTitleLayout)
        val recyclerView = findViewById<RecyclerView>(R.id.articleRecyclerView)
        if (articleList.isNullOrEmpty()) {
            layout?.let { UIKit.gone(it) }
            recyclerView?.let { UIKit.gone(it) }
        } else {
            layout?.let { UIKit.visible(it) }
            recyclerView?.let { UIKit.visible(it) }
            articleAdapter.setData(articleList)
        }

    }, null, {
        showProgressDialog(R.string.loading)
    }, {
        dismissProgressDialog()
    })

    /**
     * Asks for one day (dateRange 1) of blood-lipid measurements for the selected date and family
     * member. It reads from the network first and falls back to cache only when the request fails,
     * then replaces the adapter's whole list.
     */
    private suspend fun loadBloodFatsInfo() {
        getRequest("/user/module/getMeasureDataBox", hashMapOf<String, Any?>(
            "cardType" to "BloodLipids",
            "dateRange" to 1,
            "dateStr" to TimeKit.toPatternString(cal, "yyyy-MM-dd"),
            "familyUserId" to UserConfigMMKV.selectedFamilyId,
            "mainUserId" to UserConfigMMKV.user?.uid
        ), false, false, CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE)
            .toParser(object : ResultBodyArrayParser<SubModule>() {})
            .await().let { data ->
                adapter.setData(data)
            }
    }

    /**
     * postValue passes the status to the main thread, where the observer from bindEvent updates
     * the status views.
     */
    private val statusLiveData = MutableLiveData<HealthBoxData>()
    /**
     * Same query shape as loadBloodFatsInfo but for the health box, parsed as one HealthBoxData
     * object rather than a list.
     */
    private suspend fun loadStatusInfo() {
        getRequest("/user/module/getHealthDataBox", hashMapOf<String, Any?>(
            "cardType" to "BloodLipids",
            "dateRange" to 1,
            "familyUserId" to UserConfigMMKV.selectedFamilyId,
            "mainUserId" to UserConfigMMKV.user?.uid,
            "dateStr" to TimeKit.toPatternString(cal, "yyyy-MM-dd"),
        ), false, false, CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE)
            .toParser(object : ResultBodyDataParser<HealthBoxData>() {})
            .await().let { data ->
                statusLiveData.postValue(data)
            }
    }

}
