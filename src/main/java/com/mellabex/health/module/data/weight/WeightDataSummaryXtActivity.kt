/*
 * Shows a weight summary screen with three chart views (week, month and year) and keeps one
 * Calendar per tab, so each tab remembers its own selected period. Every tab change, date step,
 * calendar pick and resume calls loadSummaryInfo, which fetches status, measurements and target in
 * order and then fetches articles once. Measurement results go through weightLiveData to
 * updateWeightPack, which fills the chart, the trend list, the BMI bar and the touched-point text.
 * Chart taps call setTouchInfo, and the target range becomes limit lines on every chart. The
 * selected tab position is read each time and indexes calList, chartList and chartTypeList alike.
 */
package com.mellabex.health.module.data.weight

import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.rxLifeScope
import androidx.recyclerview.widget.RecyclerView

import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.listener.OnChartValueSelectedListener
import com.google.android.material.button.MaterialButton
import com.google.android.material.tabs.TabLayout
import com.zenlenix.jkit.adapter.BaseRecyclerAdapter
import com.zenlenix.jkit.adapter.ListAdapter
import com.zenlenix.jkit.dayOfMonth
import com.zenlenix.jkit.gone
import com.zenlenix.jkit.month
import com.zenlenix.jkit.round
import com.zenlenix.jkit.toPatternString
import com.zenlenix.jkit.visible
import com.zenlenix.jkit.year
import com.mellabex.health.R
import com.mellabex.health.common.CalendarDialogFragment
import com.mellabex.health.common.CommonActivity
import com.mellabex.health.entity.HealthBoxData
import com.mellabex.health.entity.ModuleData
import com.mellabex.health.entity.WeightItem
import com.mellabex.health.entity.WeightPack
import com.mellabex.health.mmkv.UserConfigMMKV
import com.mellabex.health.module.data.ArticleAdapter
import com.mellabex.health.module.data.getControlTarget
import com.mellabex.health.module.data.getModuleArticle
import com.mellabex.health.module.data.getStrBySelect
import com.mellabex.health.module.data.getMonthDiff
import com.mellabex.health.module.data.getWeekDiff
import com.mellabex.health.module.data.nextBySelect
import com.mellabex.health.module.data.previousBySelect
import com.mellabex.health.module.data.setStatusInfo
import com.mellabex.health.module.data.shareHealthModule
import com.mellabex.health.module.data.RiskHistoryActivity
import com.mellabex.health.module.h5.ShowWebActivity
import com.mellabex.health.network.ResultBodyArrayParser
import com.mellabex.health.network.ResultBodyDataParser
import com.mellabex.health.network.execute
import com.mellabex.health.network.getRequest
import com.mellabex.health.tools.buildWeightTargetLimitLine
import com.mellabex.health.tools.fillWeightLineChartData
import com.mellabex.health.tools.forString
import com.mellabex.health.tools.getModuleData
import com.mellabex.health.tools.setWeightLineChartStyle
import com.mellabex.health.view.DotIndicatorBar

import java.util.ArrayList
import java.util.Calendar

import kotlinx.coroutines.Job

import rxhttp.tryAwait
import rxhttp.toParser
import rxhttp.wrapper.cahce.CacheMode

/**
 * The activity listens to its own tab and chart-selection events, so tab positions 0, 1 and 2 must
 * stay in step with the three entries of each per-tab list below.
 */
class WeightDataSummaryXtActivity : CommonActivity(),TabLayout.OnTabSelectedListener,OnChartValueSelectedListener {
    /**
     * Carries the last fetched WeightPack from the network coroutine to the UI; postValue lets
     * loadWeightInfo publish without being on the main thread, and a null pack is passed on as
     * null.
     */
    private val weightLiveData = MutableLiveData<WeightPack>()
    private lateinit var trendAdapter: TrendAdapter
    private lateinit var articleAdapter: ArticleAdapter
    /**
     * Lazy because findViewById only works once the layout from setViewLayout is set; index order
     * is week, month, year to match the tab positions.
     */
    private val chartList by lazy {
        listOf(
            findViewById<LineChart>(R.id.chartWeekly),
            findViewById<LineChart>(R.id.chartMonthly),
            findViewById<LineChart>(R.id.chartYearly)
        )
    }
    /**
     * Per-tab value passed as the last argument to fillWeightLineChartData, lined up with the
     * week, month and year tabs.
     */
    private val chartTypeList = listOf(
        7, 30, 12
    )
    /**
     * One Calendar per tab, each starting at the current time; stepping or picking a date changes
     * only the calendar of the selected tab.
     */
    private val calList=List(3){
        Calendar.getInstance()
    }

    override fun setViewLayout(): Int {
        return R.layout.activity_weight_data_summary
    }

    override fun initialize() {
        setAppBarTitle(R.string.weight_manage)
        setAppBarOptionButton(R.drawable.ic_share)

        // Styles all three charts up front, so switching tabs only changes visibility and data,
        // not appearance.
        chartList.forEach {
            setWeightLineChartStyle(this, it, findViewById(R.id.nestedScrollView))
        }
        trendAdapter = TrendAdapter(this)
        findViewById<RecyclerView>(R.id.trendRecyclerView).adapter = trendAdapter
        articleAdapter= ArticleAdapter(null, this, R.layout.item_rv_article)
        findViewById<RecyclerView>(R.id.articleRecyclerView).adapter = articleAdapter
        // getStrBySelect takes the tab position plus one (1 week, 2 month, 3 year) to format the
        // period label for that tab's calendar.
        val select= findViewById<TabLayout>(R.id.dateTabLayout).selectedTabPosition
        findViewById<TextView>(R.id.selectedDate).text=getStrBySelect(calList[select],select+1)
    }

    override fun bindEvent() {
        findViewById<ImageView>(R.id.appBarLeftButton).setOnClickListener { onBackPressedSupport() }

        //分享
        findViewById<ImageView>(R.id.appBarRightButton).setOnClickListener {
            val select= findViewById<TabLayout>(R.id.dateTabLayout).selectedTabPosition
            // Shares the period of the currently selected tab by passing that tab's calendar time.
            shareHealthModule(this,"Weight", calList[select].timeInMillis)
        }

        //指数科普
        findViewById<ImageView>(R.id.healthDesc).setOnClickListener {
            ShowWebActivity.loadUrl(this,"https://info.health-app.example/news/index.html?articleDuid=bf39adbc57f94680b43d5b0444d2e54b")
        }

        //日期筛选
        findViewById<TabLayout>(R.id.dateTabLayout).addOnTabSelectedListener(this)

        // Observed with this activity's lifecycle, so updateWeightPack runs on the main thread and
        // only while the screen is active.
        weightLiveData.observe(this) {
            updateWeightPack(it)
        }
        findViewById<ConstraintLayout>(R.id.weightLatestInfoLayout).setOnClickListener {
            startActivity(Intent(this, RiskHistoryActivity::class.java).apply {
                putExtra("arg1", "Weight")
            })
        }

        //手动录入数据
        findViewById<MaterialButton>(R.id.inputManually).setOnClickListener {
            startActivity(Intent(this, InputWeightActivity::class.java))
        }

        //查看历史数据
        findViewById<MaterialButton>(R.id.hisData).setOnClickListener {
            startActivity(Intent(this, AllWeightDataActivity::class.java))
        }
        chartList.forEach {
            it.setOnChartValueSelectedListener(this)
        }

        //上一日期
        findViewById<ImageView>(R.id.previousDate).setOnClickListener {
            val select= findViewById<TabLayout>(R.id.dateTabLayout).selectedTabPosition
            // Moves only the selected tab's calendar back by one unit of that tab's period, then
            // updates the label and reloads everything.
            calList[select].previousBySelect(select+1)
            findViewById<TextView>(R.id.selectedDate).text=getStrBySelect(calList[select],select+1)
            loadSummaryInfo()

        }

        //下一日期
        findViewById<ImageView>(R.id.nextDate).setOnClickListener {
            val select= findViewById<TabLayout>(R.id.dateTabLayout).selectedTabPosition
            // Same as the previous step in the other direction; the button is disabled in
            // loadWeightInfo once the current period is reached.
            calList[select].nextBySelect(select+1)
            findViewById<TextView>(R.id.selectedDate).text=getStrBySelect(calList[select],select+1)
            loadSummaryInfo()
        }

        findViewById<TextView>(R.id.selectedDate).setOnClickListener {
            val select= findViewById<TabLayout>(R.id.dateTabLayout).selectedTabPosition
            if (select<2)//仅周、月视图可选择具体日期
            {
                // Without a selected family member no dialog opens.
                val familyUserId = UserConfigMMKV.selectedFamilyId ?: return@setOnClickListener
                val calendar = com.haibin.calendarview.Calendar()
                val cal = calList[select]
                calendar.year=cal.year
                // Calendar months count from 0 while the dialog's calendar counts from 1, so
                // January goes in as 1 and comes back through it.month-1 as 0.
                calendar.month=cal.month+1
                calendar.day=cal.dayOfMonth
                CalendarDialogFragment.newSelectedDateDialog(
                    "weight",
                    familyUserId,
                    calendar
                ) {
                    // The picked day replaces the date on the selected tab's calendar only,
                    // keeping its time of day.
                    calList[select].set(it.year,it.month-1,it.day)
                    findViewById<TextView>(R.id.selectedDate).text=getStrBySelect(calList[select],select+1)
                    loadSummaryInfo()
                }.show(supportFragmentManager, null)
            }
        }

        //科学知识-更多
        findViewById<TextView>(R.id.moreArticle).setOnClickListener {
            ShowWebActivity.showDiscoverHome(this)
        }
        // Type 0 opens by article id and stops; type 1 opens its link with the article-detail
        // title; any other type, or a missing id or link, does nothing.
        articleAdapter.setOnItemClickBlock { _, position, _ ->
            val article = articleAdapter.getItem(position)
            if (article.contentType == 0) {
                val articleDuid = article.articleDuid
                if (!articleDuid.isNullOrEmpty()) {
                    ShowWebActivity.showArticleByDuid(this, articleDuid)
                    return@setOnItemClickBlock
                }
            }

            if (article.contentType==1) {
                val url = article.link
                if (!url.isNullOrEmpty()) {
                    ShowWebActivity.loadUrl(
                        this,
                        url,
                        forString(R.string.article_detail)
                    )
                }
            }
        }
    }

    /**
     * Null pack or null list becomes an empty list, which hides the chart area and shows the empty
     * hint instead of failing.
     */
    private fun updateWeightPack(it: WeightPack?) {
        val valueList=ArrayList<WeightItem>().apply {
            it?.valueList?.let {
                addAll(it)
            }
        }
        val select= findViewById<TabLayout>(R.id.dateTabLayout).selectedTabPosition
        findViewById<TextView>(R.id.emptyWeightItem)
            .visibility = if (valueList.isEmpty()) View.VISIBLE else View.GONE
        findViewById<ConstraintLayout>(R.id.chartAndDataLayout).visibility = if (valueList.isNotEmpty()) View.VISIBLE else View.GONE
        // The chart for the selected tab is filled from that tab's calendar and per-tab value.
        fillWeightLineChartData(calList[select],valueList, this, chartList[select],chartTypeList[select])
        // Shows the newest point by default until the user touches the chart.
        setTouchInfo(valueList.lastOrNull())
        // Fills three slots in the order TrendAdapter expects (max, min, difference); -1.0 stands
        // in for missing values so they show as "--".
        trendAdapter.setData(ArrayList<Double>().apply {
            add(it?.summary?.maximumWeight ?: -1.0)
            add(it?.summary?.minimumWeight ?: -1.0)
            add(it?.summary?.difference ?: -1.0)
        })
        it?.summary?.let { ws ->
            val currentWeight = valueList.lastOrNull()

            findViewById<TextView>(R.id.evaluateDate).text =
                "${forString(R.string.evaluate_time)}: ${
                    currentWeight?.recordTime?.toPatternString(forString(R.string.yyyy_mm_dd)) ?: "--"
                }"

            // A non-positive BMI or an empty list shows "--" and passes -1 to the BMI bar instead
            // of an index.
            val noData = ws.bmi <= 0 || it.valueList.isNullOrEmpty()

            findViewById<TextView>(R.id.currentBmi).text =
                if (noData) "--" else ws.bmi.round(1)
            findViewById<DotIndicatorBar>(R.id.bmiStepBar).setIndicatorBar(
                findViewById<DotIndicatorBar>(R.id.bmiStepBar).bmiStepList,
                if (noData) -1 else getBmiIndicatorIndex(ws.bmi)
            )
        }
    }

    override fun onResume() {
        super.onResume()
        loadSummaryInfo()
    }

    /**
     * Runs the three loads one after another inside the activity's lifecycle scope, with lambdas
     * passed to show and dismiss the loading dialog around the work.
     */
    private fun loadSummaryInfo(): Job = rxLifeScope.execute({
        loadStatusInfo()
        loadWeightInfo()
        loadTargetInfo() // 目标
        // Articles are fetched only while the adapter is empty, so later refreshes reuse the first
        // list.
        if (articleAdapter.itemCount > 0) return@execute
        val sourceAsync = getModuleArticle("Weight")
        val emptyPlaceholder: FrameLayout? = findViewById<FrameLayout?>(R.id.articleTitleLayout)
        val recyclerView: RecyclerView? = findViewById<RecyclerView?>(R.id.articleRecyclerView)
        val adapter = articleAdapter
        val dataList = sourceAsync?.tryAwait()
        // A null or empty article result hides both the article title and the list.
        if (dataList.isNullOrEmpty()) {
            emptyPlaceholder?.gone()
            recyclerView?.gone()
        } else {
            emptyPlaceholder?.visible()
            recyclerView?.visible()
            adapter.setData(dataList)
        }
    }, null, { showProgressDialog(R.string.loading) }, {
        dismissProgressDialog()
    })

    private suspend fun loadStatusInfo(){
        val select= findViewById<TabLayout>(R.id.dateTabLayout).selectedTabPosition
        val result = getRequest(
            "/user/module/getHealthDataBox",
            paramMap = HashMap<String, Any?>().apply {
                put("cardType", "Weight")
                // dateRange is position plus two, so week sends 2, month 3 and year 4; dateStr is
                // the selected tab's calendar as yyyy-MM-dd.
                put("dateRange", select+2)
                put("familyUserId", UserConfigMMKV.selectedFamilyId)
                put("mainUserId", UserConfigMMKV.user?.uid)
                put("dateStr",calList[select].toPatternString("yyyy-MM-dd"))
            },
            cacheValid = true, // 不禁用，所以有缓存
            cacheMode = CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE // 先获取最新数据，若请求失败，则获取缓存数据
        ).toParser(object : ResultBodyDataParser<HealthBoxData>() {}).await()
        // The parsed box data is handed to setStatusInfo to fill the status layout.
        setStatusInfo("Weight", result,findViewById<ViewGroup>(R.id.evaluateStatusLayout))
    }

    // 请求当前数据并填充折线图
    private suspend fun loadWeightInfo(){
        // 0周 1月 2年
        val select= findViewById<TabLayout>(R.id.dateTabLayout).selectedTabPosition
        val result = getRequest(
            "/user/module/getMeasureDataBox",
            paramMap = HashMap<String, Any?>().apply {
                put("familyUserId", UserConfigMMKV.selectedFamilyId)
                put("mainUserId", UserConfigMMKV.user?.uid)
                put("cardType", "Weight")
                put("dateRange", select+2)
                put("dateStr",calList[select].toPatternString("yyyy-MM-dd"))
            },
            cacheValid = true, // 不禁用，所以有缓存
            cacheMode = CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE // 先获取最新数据，若请求失败，则获取缓存数据
        ).toParser(object : ResultBodyArrayParser<ModuleData>() {}).await()
        // Picks the "weight" entry from the returned list; if it or its pack is missing, null is
        // posted and the screen shows its empty state.
        val moduleData = result.getModuleData("weight")
        val weightPack = moduleData?.itemData?.weightPack
        weightLiveData.postValue(weightPack)
        findViewById<ImageView>(R.id.nextDate)
            .alpha =when(select){
            0->{
                // 本周下一周按钮不可点击
                if (calList[select].getWeekDiff() > 0) 1f else 0.5f
            }
            1->{
                // 本月下一月按钮不可点击
                if (calList[select].getMonthDiff() >0) 1f else 0.5f
            }
            else->{
                // 今年下一年按钮不可点击
                val currentYear = Calendar.getInstance().year
                val selectYear = calList[select].year
                // Example: if the selected calendar is already in the current year, alpha becomes
                // 0.5 and stepping forward stops.
                if (selectYear>=currentYear) 0.5f else 1f
            }
        }
        // Alpha 1f enables the button and 0.5f disables it, so alpha and the enabled state always
        // change together.
        findViewById<ImageView>(R.id.nextDate).isEnabled =findViewById<ImageView>(R.id.nextDate).alpha >0.5f
    }

    private suspend fun loadTargetInfo(){
        // Only a target with non-null targetData updates the label and the chart limit lines;
        // otherwise both are left as they were.
        getControlTarget("bmi")?.let {target ->
            target.targetData?.let {
                findViewById<TextView>(R.id.controlTarget).text = "$it kg"
                addLimitLine(it)
            }
        }
    }

    override fun onValueSelected(e: Entry, h: Highlight?) {
        // Points whose data is not a WeightItem clear the readout, the same as touching nothing.
        setTouchInfo(e.data as? WeightItem)
    }

    override fun onNothingSelected() {
        setTouchInfo(null)
    }

    /**
     * Null resets both texts to placeholders; otherwise the weight goes to one decimal place and
     * the time uses a month-only pattern on the year tab and a month-day pattern on the week and
     * month tabs.
     */
    fun setTouchInfo(weightItem: WeightItem? = null) {
        if (weightItem == null) {
            findViewById<TextView>(R.id.subModuleData1).text = "--"
            findViewById<TextView>(R.id.dataPointTime).text = "--:--"
            return
        }

        findViewById<TextView>(R.id.subModuleData1).text = weightItem.weight.round(1)
        val select= findViewById<TabLayout>(R.id.dateTabLayout).selectedTabPosition
        val pattern = if (select>=2) forString(R.string.mm_date_format) else forString(R.string.mm_dd_date_format)
        val timeString = weightItem.recordTime.toPatternString(pattern)
        findViewById<TextView>(R.id.dataPointTime).text = timeString
    }

    /**
     * targetData is expected as "lower~upper", and both parts must parse as floats; for "18.5~24"
     * the lower line is at 18.5 and the upper at 24, and fewer than two parts adds no lines.
     */
    private fun addLimitLine(targetData: String?) {
        val target = targetData?.split("~") ?: return
        if (target.size < 2) return
        chartList.forEach {
            val upperLabel = "${forString(R.string.target)} < ${target[1].toFloat().round(1)}"
            val lowerLabel = "${forString(R.string.target)} > ${target[0].toFloat().round(1)}"
            // Clearing first stops lines from stacking up, since every refresh calls this again.
            it.axisRight.removeAllLimitLines()
            it.axisRight.addLimitLine(buildWeightTargetLimitLine(target[1].toFloat(), upperLabel, this))
            it.axisRight.addLimitLine(buildWeightTargetLimitLine(target[0].toFloat(), lowerLabel, this))
            // postInvalidate redraws each chart with the new limit lines.
            it.postInvalidate()
        }
    }

    override fun onTabReselected(tab: TabLayout.Tab?) {}

    override fun onTabUnselected(tab: TabLayout.Tab?) {}

    /**
     * Shows only the chart at the new position, restores that tab's own date label, and reloads
     * with the new date range.
     */
    override fun onTabSelected(tab: TabLayout.Tab?) {
        tab?.position?.let {
            findViewById<TextView>(R.id.selectedDate).text=getStrBySelect(calList[it],it+1)
            for (index in chartList.indices) {
                chartList[index].visibility = if (index == it) View.VISIBLE else View.GONE
            }
            loadSummaryInfo()
        }
    }

    companion object {
        /**
         * Shows three rows whose titles come from their position: 0 maximum, 1 minimum, and any
         * later row the difference.
         */
        class TrendAdapter(context: Context) :
            ListAdapter<Double>(context, diffCallback = null) {

            /**
             * Any value of zero or below shows "--", so the -1.0 placeholder and a zero or
             * negative difference look the same.
             */
            override fun fillContent(holder: BaseRecyclerAdapter.Holder, position: Int, entity: Double) {
                val id = when (position) {
                    0 -> R.string.max_weight
                    1 -> R.string.min_weight
                    else -> R.string.dif_weight
                }
                holder.containerView?.findViewById<TextView>(R.id.title)!!.setText(id)
                holder.containerView?.findViewById<TextView>(R.id.weight)!!.text =
                    if (entity <= 0) "--" else entity.round(1)
            }

            override fun setViewLayout(type: Int): Int {
                return R.layout.item_rv_weight_trend
            }
        }
    }

    /**
     * Ranges are checked in order, so a shared boundary goes to the lower index: 18.5 gives 0, 25
     * gives 1, 30 gives 2, 35 gives 3 and 40 gives 4. Anything above 40 gives 5, and so would a
     * negative value, but updateWeightPack does not call this when BMI is zero or below.
     */
    private fun getBmiIndicatorIndex(bmi: Double): Int {
        return if (0 <= bmi && bmi <= 18.5) {
            0 // 消瘦
        } else if (18.5 <= bmi && bmi <= 25) {
            1 // 理想
        } else if (25 <= bmi && bmi <= 30) {
            2 // 超重
        } else if (30 <= bmi && bmi <= 35) {
            3 // 肥胖
        } else if (35 <= bmi && bmi <= 40) {
            4 // 重度肥胖
        } else {
            5 // 极重度肥胖
        }
    }
}
