/*
 * Shows a blood-sugar dashboard for the selected family member over a week, month or year. It
 * covers a scatter chart per period, a risk pie chart, min/max and period pie summaries, HbA1c,
 * blood ketone, uric acid, control goals, glucometer binding and related articles. Each tab
 * position has its own Calendar in calList and its own chart in chartList, so all per-tab lookups
 * index both lists by the selected tab. loadSummaryInfo runs on resume, on tab selection and after
 * date changes, and calls every loader in turn inside one coroutine. Most loaders write views
 * directly, while the status box and the reading list pass through LiveData observers registered
 * in bindEvent.
 */
package com.mellabex.health.module.data.bloodSugar

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.text.Spanned
import android.text.SpannableStringBuilder
import android.text.SpannedString
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.rxLifeScope
import androidx.recyclerview.widget.RecyclerView

import com.github.mikephil.charting.charts.PieChart
import com.github.mikephil.charting.charts.ScatterChart
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.listener.OnChartValueSelectedListener
import com.google.android.material.tabs.TabLayout
import com.zenlenix.jkit.ResKit
import com.zenlenix.jkit.TimeKit
import com.zenlenix.jkit.UIKit
import com.zenlenix.jkit.round
import com.mellabex.health.R
import com.mellabex.health.common.CalendarDialogFragment
import com.mellabex.health.common.CommonActivity
import com.mellabex.health.common.ListDialogFragment
import com.mellabex.health.entity.BloodSugar
import com.mellabex.health.entity.BloodSugarSummary
import com.mellabex.health.entity.BsSummary
import com.mellabex.health.entity.EnumUaUcRaging
import com.mellabex.health.entity.GlucometerBind
import com.mellabex.health.entity.HealthBoxData
import com.mellabex.health.entity.ModuleData
import com.mellabex.health.entity.UaDataRecords
import com.mellabex.health.entity.UcDataRecords
import com.mellabex.health.mmkv.BsModuleCache
import com.mellabex.health.mmkv.BsModuleData
import com.mellabex.health.mmkv.UserConfigMMKV
import com.mellabex.health.module.data.ArticleAdapter
import com.mellabex.health.module.data.getModuleArticle
import com.mellabex.health.module.data.getRagingSummaryAsync
import com.mellabex.health.module.data.getStrBySelect
import com.mellabex.health.module.data.nextBySelect
import com.mellabex.health.module.data.previousBySelect
import com.mellabex.health.module.data.setStatusInfo
import com.mellabex.health.module.data.shareHealthModule
import com.mellabex.health.module.data.bloodSugar.glucometer.BindGlucometerActivity
import com.mellabex.health.module.data.bloodSugar.glucometer.GlucometerInfoActivity
import com.mellabex.health.module.h5.ShowWebActivity
import com.mellabex.health.network.ResponseParser
import com.mellabex.health.network.execute
import com.mellabex.health.network.getRequest
import com.mellabex.health.tools.fillBloodSugarMultiDaysChartData
import com.mellabex.health.tools.changeTimeToStamp
import com.mellabex.health.tools.fillBloodSugarPieChartData
import com.mellabex.health.tools.fillHeadPieChartData
import com.mellabex.health.tools.forColor
import com.mellabex.health.tools.forString
import com.mellabex.health.tools.getModuleData
import com.mellabex.health.tools.getMonthFirstDayTime
import com.mellabex.health.tools.getMonthLastDayTime
import com.mellabex.health.tools.getWeekFirstDayTime
import com.mellabex.health.tools.getWeekLastDayTime
import com.mellabex.health.tools.getYearFirstDayTime
import com.mellabex.health.tools.getYearLastDayTime
import com.mellabex.health.tools.setBloodSugarMultiDaysChartStyle
import com.mellabex.health.tools.setBloodSugarPieChartStyle
import com.mellabex.health.tools.setHeadEvaluatePieChartStyle

import java.util.Calendar

import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope

import rxhttp.async
import rxhttp.toParser
import rxhttp.tryAwait
import rxhttp.wrapper.cahce.CacheMode

class BloodSugarDataSummaryXtActivity : CommonActivity(), TabLayout.OnTabSelectedListener,
    OnChartValueSelectedListener {

    /**
     * Three separate Calendar instances, one per tab (0 week, 1 month, 2 year), so moving the date
     * on one tab leaves the others where they were; all start at the current time.
     */
    val calList = List(3) { Calendar.getInstance() }
    /**
     * Lazy because findViewById needs the content view, which is only set before initialize first
     * reads this list; chart index matches tab index.
     */
    private val chartList by lazy {
        listOf<ScatterChart>(
            findViewById(R.id.bsWeekChart),
            findViewById(R.id.bsMonthChart),
            findViewById(R.id.bsYearChart),
        )
    }
    /**
     * Per-tab span handed to fillBloodSugarMultiDaysChartData: 7 for the week tab, 30 for the
     * month tab and 12 for the year tab.
     */
    private val calTypeList = listOf(7, 30, 12)
    /**
     * Posted by loadStatusInfo and observed in bindEvent, which forwards each value to
     * updateStatusInfo.
     */
    private val statusLiveData = MutableLiveData<HealthBoxData>()
    /**
     * Posted by loadBsSummaryInfo with the period-filtered readings; the observer in bindEvent
     * redraws the current tab's chart through updateBsList.
     */
    private val bsListLiveData = MutableLiveData<List<BloodSugar>>()
    /**
     * Index into bsPeriodList and bsRangeTipList; 0 means all periods and hides the range tip, and
     * the date arrows reset it to 0.
     */
    var bsPeriodType = 0
    val bsPeriodList = listOf(
        R.string.all_time_bs,
        R.string.before_meal_bs,
        R.string.postprandial_bs,
        R.string.fasting_bs,
        R.string.random_bs,
    )
    /**
     * Index 0 is a placeholder that is never looked up, because loadBsSummaryInfo uses an empty
     * string when bsPeriodType is 0.
     */
    private val bsRangeTipList = listOf(
        0,
        R.string.before_meal_bs_normal_range,
        R.string.postprandial_bs_normal_range,
        R.string.fasting_bs_normal_range,
        R.string.random_bs_normal_range,
    )
    /**
     * Filled by loadGlucometerInfo and read by the glucometerBindInfo click handler to pass the
     * device's imei and update time on.
     */
    private var glucometerInfo: GlucometerBind? = null
    private lateinit var articleAdapter: ArticleAdapter

    override fun setViewLayout(): Int {
        return R.layout.activity_blood_sugar_data_summary_xt
    }

    /**
     * Sets up the app bar, article list, date label and chart styles; no data is loaded here,
     * since onResume triggers the first loadSummaryInfo.
     */
    override fun initialize() {
        setAppBarTitle(R.string.blood_sugar_health_dynamic)
        setAppBarOptionButton(R.drawable.ic_share)

        // bindEvent and loadSummaryInfo both read this lateinit adapter, so it has to be assigned
        // before either runs; reading it earlier throws.
        articleAdapter = ArticleAdapter(null, this, R.layout.item_rv_article)
        findViewById<RecyclerView>(R.id.articleRecyclerView).adapter = articleAdapter

        // Type 1 is the week form, matching tab 0; handlers elsewhere pass tab index plus one in
        // the same way.
        findViewById<TextView>(R.id.selectedDate).text =
            getStrBySelect(calList[0], 1)

        findViewById<PieChart>(R.id.headPieChart).setHeadEvaluatePieChartStyle()
        findViewById<PieChart>(R.id.headPieChart).fillHeadPieChartData()

        // Each chart is styled with the scroll view so the chart can cooperate with the page's
        // vertical scrolling.
        chartList.forEach { scatterChart ->
            setBloodSugarMultiDaysChartStyle(
                this,
                scatterChart,
                findViewById<NestedScrollView>(R.id.nestedScrollView)
            )
        }
        setBloodSugarPieChartStyle(this, findViewById<PieChart>(R.id.bsPieChart))
    }

    override fun bindEvent() {
        findViewById<ImageView>(R.id.appBarLeftButton).setOnClickListener {
            onBackPressedSupport()
        }
        // Shares the module for the date held by the currently selected tab's calendar.
        findViewById<ImageView>(R.id.appBarRightButton).setOnClickListener {
            val checkedIndex = findViewById<TabLayout>(R.id.dateTabLayout).selectedTabPosition
            shareHealthModule(
                this,
                "BloodSugar",
                calList[checkedIndex].timeInMillis
            )
        }

        (findViewById(R.id.dateTabLayout) as TabLayout).addOnTabSelectedListener(this)
        // Opens a fixed article page in the in-app web view.
        findViewById<ImageView>(R.id.healthDesc).setOnClickListener {
            ShowWebActivity.loadUrl(
                this,
                "https://info.vendor.example/news/index.html?articleDuid=8f8d87686db1429884be0b4623020ae7"
            )
        }

        //switch date
        findViewById<ImageView>(R.id.previousDate).setOnClickListener {
            // Moves the current tab's calendar back one week, month or year (type is tab index
            // plus one), refreshes the label, and drops any period filter before reloading.
            val checkedIndex = findViewById<TabLayout>(R.id.dateTabLayout).selectedTabPosition
            previousBySelect(calList[checkedIndex], checkedIndex + 1)
            findViewById<TextView>(R.id.selectedDate).text =
                getStrBySelect(calList[checkedIndex], checkedIndex + 1)
            bsPeriodType = 0
            findViewById<TextView>(R.id.bsPeriod).setText(R.string.all_time_bs)
            loadSummaryInfo()
        }
        findViewById<ImageView>(R.id.nextDate).setOnClickListener {
            // Mirror of the previous-date handler, stepping the current tab's calendar forward.
            val checkedIndex = findViewById<TabLayout>(R.id.dateTabLayout).selectedTabPosition
            nextBySelect(calList[checkedIndex], checkedIndex + 1)
            findViewById<TextView>(R.id.selectedDate).text =
                getStrBySelect(calList[checkedIndex], checkedIndex + 1)
            bsPeriodType = 0
            findViewById<TextView>(R.id.bsPeriod).setText(R.string.all_time_bs)
            loadSummaryInfo()
        }
        findViewById<TextView>(R.id.selectedDate).setOnClickListener {
            val checkedIndex = findViewById<TabLayout>(R.id.dateTabLayout).selectedTabPosition
            // Only the week and month tabs open the day picker; on the year tab a tap does
            // nothing, and with no selected family id the handler returns before showing the
            // dialog.
            if (checkedIndex < 2) {
                CalendarDialogFragment.newSelectedDateDialog("bs",
                    UserConfigMMKV.selectedFamilyId ?: return@setOnClickListener,
                    com.haibin.calendarview.Calendar().apply {
                        year = TimeKit.getYear(calList[checkedIndex])
                        // The picker's month is 1-based and java.util.Calendar's is 0-based, so
                        // March is 2 in calList and 3 here; the callback subtracts the 1 again.
                        month = TimeKit.getMonth(calList[checkedIndex]) + 1
                        day = TimeKit.getDayOfMonth(calList[checkedIndex])
                    },
                    { selected ->
                        calList[checkedIndex].let {
                            it[Calendar.YEAR] = selected.year
                            it[Calendar.MONTH] = selected.month - 1
                            it[Calendar.DAY_OF_MONTH] = selected.day
                            // The time of day is cleared to midnight so the yyyy-MM-dd date sent
                            // by the loaders and the week/month bounds start from the picked day.
                            // Unlike the arrows, this path keeps the current bsPeriodType.
                            it[Calendar.HOUR_OF_DAY] = 0
                            it[Calendar.MINUTE] = 0
                            it[Calendar.SECOND] = 0
                            it[Calendar.MILLISECOND] = 0
                            findViewById<TextView>(R.id.selectedDate).text =
                                getStrBySelect(it, checkedIndex + 1)
                            loadSummaryInfo()
                        }
                    }).show(supportFragmentManager, null)
            }
        }

        findViewById<ConstraintLayout>(R.id.bsLatestInfoLayout).setOnClickListener {
            rxLifeScope.launch {
                // Reads the cached readings that loadBsSummaryInfo posts, so the record list only
                // opens once that load has produced at least one reading.
                val detailList = UserConfigMMKV.moduleData1Bs.value?.moduleData?.bloodSugarList
                    ?: arrayListOf()
                if (detailList.isNotEmpty()) {
                    BloodSugarRecordListActivity.show(this@BloodSugarDataSummaryXtActivity)
                }
            }
        }

        findViewById<PieChart>(R.id.headPieChart).setOnClickListener {
            rxLifeScope.launch { openRagingDetail(this@BloodSugarDataSummaryXtActivity) }
        }

        findViewById<TextView>(R.id.headChartCenterButton).setOnClickListener {
            startActivity(Intent(this, InputBloodSugarActivity::class.java))
        }

        findViewById<TextView>(R.id.glucometerBindInfo).setOnClickListener {
            // The choice is made by comparing the label text that loadGlucometerInfo set: the
            // bound label opens the device info screen, any other text opens binding.
            if (findViewById<TextView>(R.id.glucometerBindInfo).text.toString()
                == forString(R.string.binded_glucometer)
            ) {
                val intent = Intent(this, GlucometerInfoActivity::class.java)
                intent.putExtra("arg1", glucometerInfo?.imei)
                // The update time string is parsed with the given pattern into a timestamp; with
                // no bound device both extras are null.
                intent.putExtra("arg2", glucometerInfo?.updateTime?.dateStr?.let { changeTimeToStamp(it, "yyyy-MM-dd HH:mm:ss") })
                startActivity(intent)
            } else {
                val intent = Intent(this, BindGlucometerActivity::class.java)
                startActivity(intent)
            }
        }

        findViewById<TextView>(R.id.bsPeriod).setOnClickListener {
            // Offers the five bsPeriodList labels; BloodSugarPeriodSelector receives this activity
            // as the target of the choice.
            val dialog = ListDialogFragment(
                bsPeriodList.toMutableList(),
                BloodSugarPeriodSelector(this),
                BloodSugarPeriodLabel
            )
            dialog.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogFragmentTheme)
            dialog.show(supportFragmentManager, this::class.java.simpleName)
        }
        findViewById<TextView>(R.id.emptyHBA1CItem).setOnClickListener {
            startActivity(Intent(this, GHbDataActivity::class.java))
        }
        findViewById<ConstraintLayout>(R.id.validHBA1CDataLayout).setOnClickListener {
            startActivity(Intent(this, GHbDataActivity::class.java))
        }

        findViewById<TextView>(R.id.emptyBkItem).setOnClickListener {
            UcOrUaHistoryActivity.showUCHistory(this)
        }
        findViewById<ConstraintLayout>(R.id.validBkDataLayout).setOnClickListener {
            UcOrUaHistoryActivity.showUCHistory(this)
        }

        findViewById<TextView>(R.id.emptyUaItem).setOnClickListener {
            UcOrUaHistoryActivity.showUAHistory(this)
        }
        findViewById<ConstraintLayout>(R.id.validUaDataLayout).setOnClickListener {
            UcOrUaHistoryActivity.showUAHistory(this)
        }

        // All three charts report point taps here so the latest-reading box shows the tapped
        // reading.
        chartList.forEach { scatterChart -> scatterChart.setOnChartValueSelectedListener(this) }
        statusLiveData.observe(this) {
            updateStatusInfo(it)
        }
        bsListLiveData.observe(this) {
            updateBsList(it)
        }
        findViewById<View>(R.id.bsControlLayout).setOnClickListener {
            ShowWebActivity.loadUrl(
                this,
                "https://info.vendor.example/news/index.html?articleDuid=a0ce59d6fe82479f87b33b1102e42ff9",
            )
        }

        findViewById<TextView>(R.id.moreArticle).setOnClickListener {
            ShowWebActivity.showDiscoverHome(this)
        }

        // Type 0 items open by article id and type 1 items open their link; any other type, or a
        // missing id or link, leaves the click without effect.
        articleAdapter.setOnItemClickBlock { _, position, _ ->
            val item = articleAdapter.getItem(position)
            if (item.contentType == 0 && item.articleDuid.isNullOrEmpty().not()) {
                ShowWebActivity.showArticleByDuid(this, item.articleDuid!!)
            } else if (item.contentType == 1 && item.link.isNullOrEmpty().not()) {
                ShowWebActivity.loadUrl(this, item.link!!, forString(R.string.article_detail))
            }
        }
    }

    /**
     * Delegates to the shared setStatusInfo, tagged with the "BloodSugar" card type, to fill the
     * evaluation status layout.
     */
    private fun updateStatusInfo(data: HealthBoxData) {
        setStatusInfo(
            this,
            "BloodSugar",
            data,
            findViewById<ConstraintLayout>(R.id.evaluateStatusLayout)
        )
    }

    /**
     * The empty placeholder appears only when no filter is set and the list is empty; with a
     * period filter the data layout stays visible even when empty, so the filter selector remains
     * reachable.
     */
    private fun updateBsList(list: List<BloodSugar>) {
        val checkedIndex = findViewById<TabLayout>(R.id.dateTabLayout).selectedTabPosition
        findViewById<TextView>(R.id.emptyBsItem).visibility =
            if (bsPeriodType == 0 && list.isEmpty()) View.VISIBLE else View.GONE
        findViewById<ConstraintLayout>(R.id.validBsDataLayout).visibility =
            if (bsPeriodType == 0 && list.isEmpty()) View.GONE else View.VISIBLE

        // Only the chart of the selected tab is refilled, using that tab's calendar and span from
        // calTypeList.
        fillBloodSugarMultiDaysChartData(
            this, calList[checkedIndex],
            calTypeList[checkedIndex], list.toMutableList(), chartList[checkedIndex]
        )
        // Shows the newest reading by default (the list's last element); an empty list shows
        // placeholders.
        onTouchInfo(list.lastOrNull())
    }

    /**
     * Reloads on every resume, so returning from input, binding or history screens shows fresh
     * data.
     */
    override fun onResume() {
        super.onResume()
        loadSummaryInfo()
    }

    /**
     * Runs all loaders one after another in one coroutine tied to the activity lifecycle. The last
     * two lambdas show and dismiss the loading dialog. Loaders using await() throw on a failed
     * request, which ends the block before the later loaders run; those using tryAwait() get null
     * instead and fall back to empty views.
     */
    fun loadSummaryInfo(): Job = rxLifeScope.execute(
        {
            loadStatusInfo()
            loadRagingInfo()
            loadBsSummaryInfo()
            loadBloodKetone()
            loadUA()
            loadBsControlInfo()
            loadGlucometerInfo()
            // articles are loaded only once
            if (articleAdapter.itemCount <= 0) {
                // A null deferred or a failed request both give a null list, which is handled like
                // an empty one by hiding the article header and list.
                val articleDeferred = getModuleArticle("BloodSugar")
                val articleHeader = findViewById<FrameLayout>(R.id.articleTitleLayout)
                val articleRecyclerView =
                    findViewById<RecyclerView>(R.id.articleRecyclerView)
                val articleList = articleDeferred?.tryAwait()
                if (articleList.isNullOrEmpty()) {
                    articleHeader?.let { UIKit.gone(it) }
                    articleRecyclerView?.let { UIKit.gone(it) }
                } else {
                    articleHeader?.let { UIKit.visible(it) }
                    articleRecyclerView?.let { UIKit.visible(it) }
                    articleAdapter.setData(articleList)
                }
            }
        },
        null,
        {
            showProgressDialog(R.string.loading)
        },
        {
            dismissProgressDialog()
        }
    )

    /**
     * Fetches blood-ketone records for the selected family member and shows only the first record
     * with its grade label. The cache mode tries the network first and reads the cache when the
     * request fails; tryAwait turns a failure into null, which shows the empty item.
     */
    private suspend fun loadBloodKetone() {
        coroutineScope {
            val bkList =
                getRequest(
                    "/bloodKetone/selectPage",
                    hashMapOf<String, Any?>(Pair("uid", UserConfigMMKV.selectedFamilyId)),
                    false,
                    false,
                    CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE
                ).toParser(object : ResponseParser<UcDataRecords>() {}).async(this).tryAwait()

            val bkData = bkList?.records?.firstOrNull()

            findViewById<TextView>(R.id.emptyBkItem).visibility =
                if (bkData != null) View.GONE else View.VISIBLE
            findViewById<ConstraintLayout>(R.id.validBkDataLayout).visibility =
                if (bkData != null) View.VISIBLE else View.GONE

            // Visibility is already settled above, so with no record the remaining text and flag
            // updates are skipped.
            if (bkData == null) return@coroutineScope
            findViewById<TextView>(R.id.bkValue).text = SpannableStringBuilder().also { builder ->
                builder.append(bkData.uc.toString())
                // Arguments are evaluated left to right, so the start is the length before "
                // mmol/L" is appended and the end is the length after. For example "1.2" gives
                // start 3 and end 10, making only the unit half size.
                builder.setSpan(
                    RelativeSizeSpan(0.5f),
                    builder.length,
                    builder.append(" mmol/L").length,
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE,
                )
            }.let { SpannedString(it) }

            // A grade code with no matching enum entry falls back to UNKNOWN, so the label and
            // colors always resolve.
            val gradeEnum =
                EnumUaUcRaging.values().find { it.gradeCode == bkData.gradeCode }
                    ?: EnumUaUcRaging.UNKNOWN
            findViewById<TextView>(R.id.bkFlag).setText(gradeEnum.labelRes)
            findViewById<TextView>(R.id.bkFlag).setTextColor(gradeEnum.colorRes.forColor())
            // The background is the grade color at alpha 28 of 255, a faint tint behind text drawn
            // in the full color.
            findViewById<TextView>(R.id.bkFlag).backgroundTintList = ColorStateList.valueOf(
                gradeEnum.colorRes.forColor()
            ).withAlpha(28)
        }
    }

    /**
     * Same flow as loadBloodKetone for uric acid: first record only, empty item when there is
     * none, value with a half-size μmol/L unit and a grade-colored flag.
     */
    private suspend fun loadUA() {
        coroutineScope {
            val uaList =
                getRequest(
                    "/bloodLithicAcid/selectPage",
                    hashMapOf<String, Any?>(Pair("uid", UserConfigMMKV.selectedFamilyId)),
                    false,
                    false,
                    CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE
                ).toParser(object : ResponseParser<UaDataRecords>() {}).async(this).tryAwait()

            val uaData = uaList?.records?.firstOrNull()
            findViewById<TextView>(R.id.emptyUaItem).visibility =
                if (uaData != null) View.GONE else View.VISIBLE
            findViewById<ConstraintLayout>(R.id.validUaDataLayout).visibility =
                if (uaData != null) View.VISIBLE else View.GONE

            if (uaData == null) return@coroutineScope
            findViewById<TextView>(R.id.uaValue).text = SpannableStringBuilder().also { builder ->
                builder.append(uaData.ua.toString())
                builder.setSpan(
                    RelativeSizeSpan(0.5f),
                    builder.length,
                    builder.append(" μmol/L").length,
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE,
                )
            }.let { SpannedString(it) }

            val gradeEnum =
                EnumUaUcRaging.values().find { it.gradeCode == uaData.gradeCode }
                    ?: EnumUaUcRaging.UNKNOWN
            findViewById<TextView>(R.id.uaFlag).setText(gradeEnum.labelRes)
            findViewById<TextView>(R.id.uaFlag).setTextColor(gradeEnum.colorRes.forColor())
            findViewById<TextView>(R.id.uaFlag).backgroundTintList = ColorStateList.valueOf(
                gradeEnum.colorRes.forColor()
            ).withAlpha(28)
        }
    }

    /**
     * Loads the measure box for the selected tab's range and fills the reading list, cache, range
     * tip, HbA1c card, period pie chart and min/max texts. It uses await(), so a failed request
     * throws and ends loadSummaryInfo here.
     */
    private suspend fun loadBsSummaryInfo() {
        coroutineScope {
            val checkedIndex = findViewById<TabLayout>(R.id.dateTabLayout).selectedTabPosition
            // dateRange is tab index plus two: 2 for week, 3 for month, 4 for year; dateStr is the
            // tab calendar's day.
            val moduleDataList =
                getRequest(
                    "/user/module/getMeasureDataBox",
                    hashMapOf<String, Any?>(
                        Pair("familyUserId", UserConfigMMKV.selectedFamilyId),
                        Pair(
                            "mainUserId",
                            UserConfigMMKV.user?.uid
                        ),
                        Pair("cardType", "BloodSugar"),
                        Pair("dateRange", checkedIndex + 2),
                        Pair(
                            "dateStr",
                            TimeKit.toPatternString(calList[checkedIndex], "yyyy-MM-dd")
                        ),
                    ).also {
                        // "flag" is sent only when a period filter is chosen. Index 0, all
                        // periods, leaves the key out. The flag is the timePeriod code of the
                        // label at bsPeriodType (1 fasting, 2 after meal, 3 before meal, 4 random).
                        if (bsPeriodType != 0) {
                            it["flag"] = listOf(0, 3, 2, 1, 4)[bsPeriodType]
                        }
                    },
                    false,
                    false,
                    CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE
                ).toParser(object : ResponseParser<List<ModuleData>>() {}).await()

            // One response carries several modules; "bs" holds the readings and summary, and
            // "hba1c" is read below.
            val bsPack = moduleDataList.getModuleData("bs")?.itemData?.bsPack
            bsListLiveData.postValue(bsPack?.valueList ?: arrayListOf())
            // Stores the same readings in the shared cache that the latest-reading click handler
            // checks.
            UserConfigMMKV.moduleData1Bs.postValue(BsModuleCache(BsModuleData(bsPack?.valueList)))

            findViewById<TextView>(R.id.bsNormalRangeTip).visibility =
                if (bsPeriodType == 0) View.GONE else View.VISIBLE
            // Shows the normal range text for the chosen meal period; e.g. bsPeriodType 3 looks up
            // the fasting range tip.
            findViewById<TextView>(R.id.bsNormalRangeTip).text =
                if (bsPeriodType == 0) "" else forString(bsRangeTipList[bsPeriodType])

            val resultData =
                moduleDataList.getModuleData("hba1c")?.itemData
            findViewById<View>(R.id.emptyHBA1CItem).visibility =
                if (resultData?.hba1c == null) View.VISIBLE else View.GONE
            findViewById<View>(R.id.validHBA1CDataLayout).visibility =
                if (resultData?.hba1c != null) View.VISIBLE else View.GONE

            if (resultData?.hba1c != null) {
                val flagValue = resultData.hba1c!!
                findViewById<TextView>(R.id.hba1cValue).text =
                    SpannableStringBuilder().also { builder ->
                        builder.append(flagValue.round(1)).setSpan(
                            StyleSpan(Typeface.BOLD),
                            0,
                            builder.length,
                            Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                        )
                        builder.setSpan(
                            RelativeSizeSpan(0.5f),
                            builder.length,
                            builder.append("%").length,
                            Spanned.SPAN_INCLUSIVE_EXCLUSIVE, //后面为%
                        )
                    }.let { SpannedString(it) }
                findViewById<TextView>(R.id.hbDate).text =
                    resultData.recordTime?.let { TimeKit.toPatternString(it, "MM月dd日") }
                // The flag text comes from the server, while its color below comes from local
                // thresholds on the raw value.
                findViewById<TextView>(R.id.hba1cFlag).text = resultData.analyseValue
                // Below 4 is level 0 (warning), above 6 is level 2 (error), else level 1 (normal).
                // 6.0 is normal; 6.04 shows as "6.0" after rounding but is classed as an error.
                when {
                    flagValue < 4f -> 0
                    flagValue > 6f -> 2
                    else -> 1
                }.let {
                    val color = when (it) {
                        0 -> R.color.label_warning
                        1 -> R.color.label_normal
                        else -> R.color.label_error
                    }
                    val colorBg = when (it) {
                        0 -> R.color.label_warning_bg
                        1 -> R.color.label_normal_bg
                        else -> R.color.label_error_bg
                    }
                    findViewById<TextView>(R.id.hba1cFlag).setTextColor(color.forColor())
                    findViewById<TextView>(R.id.hba1cFlag).backgroundTintList = ColorStateList.valueOf(
                        colorBg.forColor()
                    )
                }
            }

            // With no bs pack the pie chart is filled from an empty BsSummary instead of being
            // left with stale data.
            val summary = bsPack?.summary ?: BsSummary()
            fillBloodSugarPieChartData(summary, findViewById<PieChart>(R.id.bsPieChart))

            // Builds "value unit\nlabel": the value is bold or "--" when missing, the unit and
            // newline are half size, and the label is half size in the text_4 color.
            findViewById<TextView>(R.id.minBs).text =
                SpannableStringBuilder().also { builder ->
                    builder.append(
                        bsPack?.summary?.minBs?.round(1) ?: "--"
                    ).setSpan(
                        StyleSpan(Typeface.BOLD),
                        0,
                        builder.length,
                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                    )
                    builder.setSpan(
                        RelativeSizeSpan(0.5f),
                        builder.length,
                        builder.append(forString(R.string.mmolL)).append('\n').length,
                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE,
                    )
                    // Taken after the newline so the color span covers only the label line.
                    val colorStart = builder.length
                    builder.setSpan(
                        RelativeSizeSpan(0.5f),
                        builder.length,
                        builder.append(
                            forString(R.string.min_blood_sugar)
                        ).length,
                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                    )
                    builder.setSpan(
                        ForegroundColorSpan(ResKit.forAttrColor(this@BloodSugarDataSummaryXtActivity, R.attr.text_4)),
                        colorStart,
                        builder.length,
                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                    )
                }.let { SpannedString(it) }

            // Same layout as the minimum text, using maxBs and the maximum label.
            findViewById<TextView>(R.id.maxBs).text =
                SpannableStringBuilder().also { builder ->
                    builder.append(
                        bsPack?.summary?.maxBs?.round(1)
                            ?: "--"
                    ).setSpan(
                        StyleSpan(Typeface.BOLD),
                        0,
                        builder.length,
                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                    )
                    builder.setSpan(
                        RelativeSizeSpan(0.5f),
                        builder.length,
                        builder.append(forString(R.string.mmolL)).append('\n').length,
                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE,
                    )
                    val colorStart = builder.length
                    builder.setSpan(
                        RelativeSizeSpan(0.5f),
                        builder.length,
                        builder.append(
                            forString(R.string.max_blood_sugar)
                        ).length,
                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                    )
                    builder.setSpan(
                        ForegroundColorSpan(ResKit.forAttrColor(this@BloodSugarDataSummaryXtActivity, R.attr.text_4)),
                        colorStart,
                        builder.length,
                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                    )
                }.let { SpannedString(it) }
        }
    }

    /**
     * Loads the fasting and after-meal control goals; tryAwait gives null on failure.
     */
    private suspend fun loadBsControlInfo() {
        coroutineScope {
            val bsControl =
                getRequest(
                    "/bs/monitor",
                    hashMapOf<String, Any?>(Pair("uid", UserConfigMMKV.selectedFamilyId)),
                    false,
                    false,
                    CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE
                ).toParser(object : ResponseParser<BloodSugarSummary>() {}).async(this).tryAwait()

            // The card shows only when both goals are present; a null response hides it and stops
            // before any text is set.
            findViewById<View>(R.id.bsControlLayout).visibility =
                if (bsControl?.afterGoal == null || bsControl.fastGoal == null) View.GONE else View.VISIBLE
            if (bsControl == null) return@coroutineScope

            findViewById<TextView>(R.id.bsControlUpdateTime).text =
                "${forString(R.string.goal_update_time)}: ${
                    TimeKit.toPatternString(bsControl.lastTime, forString(R.string.yyyy_mm_dd_hh_mmm))
                }"

            // Label on the first line, then the goal at 1.5 size in the text_1 color from
            // colorStart to the end.
            findViewById<TextView>(R.id.bsControlTarget1).text =
                SpannableStringBuilder().also { builder ->
                    builder.append(forString(R.string.fasting_goal)).append('\n')
                    val colorStart = builder.length
                    builder.setSpan(
                        RelativeSizeSpan(1.5f),
                        builder.length,
                        builder.append(
                            bsControl.fastGoal.toString()
                        ).length,
                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                    )
                    builder.setSpan(
                        ForegroundColorSpan(ResKit.forAttrColor(this@BloodSugarDataSummaryXtActivity, R.attr.text_1)),
                        colorStart,
                        builder.length,
                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                    )
                }.let { SpannedString(it) }

            findViewById<TextView>(R.id.bsControlTarget2).text =
                SpannableStringBuilder().also { builder ->
                    builder.append(forString(R.string.postprandial_bs_target)).append('\n')
                    val colorStart = builder.length
                    builder.setSpan(
                        RelativeSizeSpan(1.5f),
                        builder.length,
                        builder.append(bsControl.afterGoal.toString()).length,
                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                    )
                    builder.setSpan(
                        ForegroundColorSpan(ResKit.forAttrColor(this@BloodSugarDataSummaryXtActivity, R.attr.text_1)),
                        colorStart,
                        builder.length,
                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                    )
                }.let { SpannedString(it) }
        }
    }

    /**
     * Uses the first matching device entry; with await() a failed request throws, while an empty
     * list gives null and the unbound label.
     */
    private suspend fun loadGlucometerInfo() {
        val info =
            getRequest(
                "/user/device/getMatch",
                hashMapOf<String, Any?>(
                    Pair("uid", UserConfigMMKV.selectedFamilyId),
                    Pair("type", "bs")
                ),
                false,
                false,
                CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE
            ).toParser(object : ResponseParser<List<GlucometerBind>>() {}).await().firstOrNull()
        // Stored even when null, so a device that is no longer matched stops feeding stale extras
        // to the info screen.
        glucometerInfo = info
        findViewById<TextView>(R.id.glucometerBindInfo).text =
            if (info?.state == 1) forString(R.string.binded_glucometer) else forString(R.string.bind_glucometer)
    }

    /**
     * Requests the health box for the current tab's range (same dateRange and dateStr rules as
     * loadBsSummaryInfo) and posts it for the status observer.
     */
    private suspend fun loadStatusInfo() {
        val checkedIndex = findViewById<TabLayout>(R.id.dateTabLayout).selectedTabPosition
        val healthBoxData =
            getRequest(
                "/user/module/getHealthDataBox",
                hashMapOf<String, Any?>(
                    Pair("cardType", "BloodSugar"),
                    Pair("dateRange", checkedIndex + 2),
                    Pair("familyUserId", UserConfigMMKV.selectedFamilyId),
                    Pair("mainUserId", UserConfigMMKV.user?.uid),
                    Pair(
                        "dateStr",
                        TimeKit.toPatternString(calList[checkedIndex], "yyyy-MM-dd")
                    )
                ),
                false,
                false,
                CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE
            ).toParser(object : ResponseParser<HealthBoxData>() {}).await()
        // postValue hands the value to the main thread, where the observer registered in bindEvent
        // calls updateStatusInfo.
        statusLiveData.postValue(healthBoxData)
    }

    private suspend fun loadRagingInfo() {
        // Start and end bounds of the current tab's week, month or year, from getCurrentStartEnd.
        val (start, end) = getCurrentStartEnd()

        val ragingSummary = getRagingSummaryAsync("bs", start, end)?.tryAwait()

        // Counts are summed across risk entries; e.g. abnormal counts 2 and 3 with normal 10 give
        // 5 abnormal and 15 total. A null summary gives zeros.
        val bsCount = ragingSummary?.abnormalRiskList?.sumOf { it.count } ?: 0
        val normalCount = ragingSummary?.normalRiskList?.sumOf { it.count } ?: 0
        val total = bsCount + normalCount

        findViewById<TextView>(R.id.headAbnormalCount).text =
            SpannableStringBuilder().also { builder ->
                builder.append(forString(R.string.abnormal)).append('\n')
                val flag = R.color.label_error.forColor()
                val colorStart = builder.length
                builder.setSpan(
                    RelativeSizeSpan(1.5f),
                    builder.length,
                    builder.append(
                        bsCount.toString()
                    ).length,
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                )
                builder.setSpan(
                    ForegroundColorSpan(flag),
                    colorStart,
                    builder.length,
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                )
                // The spans are inclusive-exclusive, so text appended at their end is not covered,
                // leaving the "times" suffix at normal size and color.
                builder.append(forString(R.string.times))
            }.let { SpannedString(it) }

        findViewById<TextView>(R.id.headNormalCount).text =
            SpannableStringBuilder().also { builder ->
                builder.append(forString(R.string.measurement_evaluation)).append('\n')
                builder.setSpan(
                    RelativeSizeSpan(1.5f),
                    builder.length,
                    builder.append(total.toString()).length,
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                )
                builder.append(forString(R.string.times))
            }.let { SpannedString(it) }

        // The abnormal entries and the normal count feed the head pie chart; null abnormal data is
        // passed through as is.
        findViewById<PieChart>(R.id.headPieChart).fillHeadPieChartData(
            "bs",
            ragingSummary?.abnormalRiskList,
            normalCount
        )
    }

    /**
     * Maps the selected tab to the first and last time of its calendar's week (0), month (1) or
     * year (any other position).
     */
    fun getCurrentStartEnd(): Pair<Long, Long> {
        val checkedIndex = findViewById<TabLayout>(R.id.dateTabLayout).selectedTabPosition
        return when {
            checkedIndex == 0 -> getWeekFirstDayTime(calList[checkedIndex]) to getWeekLastDayTime(
                calList[checkedIndex]
            )
            checkedIndex == 1 -> getMonthFirstDayTime(calList[checkedIndex]) to getMonthLastDayTime(
                calList[checkedIndex]
            )
            else -> getYearFirstDayTime(calList[checkedIndex]) to getYearLastDayTime(
                calList[checkedIndex]
            )
        }
    }

    /**
     * With no reading the value and date show placeholders; the no-argument call is used when a
     * chart selection is cleared.
     */
    private fun onTouchInfo(value: BloodSugar? = null) {
        if (value == null) {
            findViewById<TextView>(R.id.bsValue).text = "--"
            findViewById<TextView>(R.id.bsDate).text = "--:--"
        } else {
            findViewById<TextView>(R.id.bsValue).text = value.ghb.round(1)
            findViewById<TextView>(R.id.bsDate).text =
                when (findViewById<TabLayout>(R.id.dateTabLayout).selectedTabPosition) {
                    // Week and month tabs show a full date, and the year tab shows year and month
                    // only.
                    0, 1 -> TimeKit.toPatternString(value.recordTime, forString(R.string.yyyy_mm_dd))
                    else -> TimeKit.toPatternString(value.recordTime, forString(R.string.yyyy_mm))
                }
        }
    }

    /**
     * Required by TabLayout.OnTabSelectedListener; reselecting a tab does nothing.
     */
    override fun onTabReselected(tab: TabLayout.Tab?) {
    }

    override fun onTabUnselected(tab: TabLayout.Tab?) {
    }

    /**
     * Switches the date label and visible chart to the new tab's own calendar and reloads. The
     * period filter is kept, unlike with the date arrows.
     */
    override fun onTabSelected(tab: TabLayout.Tab?) {
        val position = tab?.position ?: return
        findViewById<TextView>(R.id.selectedDate).text =
            getStrBySelect(calList[position], position + 1)
        chartList.forEachIndexed { index, scatterChart ->
            scatterChart.visibility = if (index == position) {
                View.VISIBLE
            } else {
                View.GONE
            }
        }
        loadSummaryInfo()
    }

    override fun onValueSelected(e: Entry?, h: Highlight?) {
        // Entries whose data is not a BloodSugar, or a null entry, reset the box to placeholders.
        onTouchInfo(e?.data as? BloodSugar)
    }

    /**
     * Clears the box to placeholders when a chart highlight is removed.
     */
    override fun onNothingSelected() {
        onTouchInfo()
    }
}
