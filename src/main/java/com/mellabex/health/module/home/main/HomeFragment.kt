/*
 * Shows the home screen for the family member picked in the tab bar: watch status, a health-risk
 * header, two grids of data cards and a row of history cards. All content is filled in by
 * observers of HomeViewModel and UserConfigMMKV LiveData, which setObserve registers at the end of
 * bindEvent. Every reload goes through loadHomeSummaryInfo, which cancels the previous load first.
 * Reloads are triggered by pull-to-refresh, by the fragment becoming visible after the first load,
 * by a change of the selected family id, and by the end of the modeling countdown. The running
 * loadDataJob blocks the watch and report click handlers while a load is in progress.
 */
package com.mellabex.health.module.home.main

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.SpannedString
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.rxLifeScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.zenlenix.jkit.LogKit
import com.zenlenix.jkit.ResKit
import com.zenlenix.jkit.TimeKit
import com.zenlenix.jkit.UIKit
import com.mellabex.health.R
import com.mellabex.health.common.CommonApp
import com.mellabex.health.common.CommonFragment
import com.mellabex.health.common.FirstUseGuideDialogFragment
import com.mellabex.health.common.PreWarnListPopup
import com.mellabex.health.common.UpgradeDialogFragment
import com.mellabex.health.common.WearMethodDialogFragment
import com.mellabex.health.entity.CardModuleX
import com.mellabex.health.entity.RiskStatusTheme
import com.mellabex.health.image.ImageKit
import com.mellabex.health.mmkv.AppConfigMMKV
import com.mellabex.health.mmkv.UserConfigMMKV
import com.mellabex.health.module.data.bloodFats.BloodFatsDataSummaryActivity
import com.mellabex.health.module.data.bloodPressure.BloodPressureDataSummaryXtActivity
import com.mellabex.health.module.data.bloodSugar.BloodSugarDataSummaryXtActivity
import com.mellabex.health.module.data.heart.HeartDataSummaryActivity
import com.mellabex.health.module.data.sleep.SleepDataSummaryXtActivity
import com.mellabex.health.module.data.spo2h.Spo2hDataSummaryActivity
import com.mellabex.health.module.data.sport.SportDataSummaryActivity
import com.mellabex.health.module.data.temperature.TemperatureDataSummaryXtActivity
import com.mellabex.health.module.data.weight.WeightDataSummaryXtActivity
import com.mellabex.health.module.device.UserWatchInfoActivity
import com.mellabex.health.module.family.FamilyManageActivity
import com.mellabex.health.module.h5.ShowWebActivity
import com.mellabex.health.module.home.HomeActivity
import com.mellabex.health.module.home.main.adapter.HomeCardAdapter
import com.mellabex.health.module.home.main.adapter.HomeHisCardAdapter
import com.mellabex.health.module.home.main.adapter.HomeSubCardAdapter
import com.mellabex.health.module.launch.SplashScreenActivity
import com.mellabex.health.tools.addItemDecoration
import com.mellabex.health.tools.forColor
import com.mellabex.health.tools.forString
import com.mellabex.health.tools.isRunning
import com.mellabex.health.tools.safeCancel
import com.mellabex.health.tools.showErrorToast
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import razerdp.basepopup.BasePopupWindow
import kotlin.math.roundToInt

/**
 * Registers itself as the tab listener in bindEvent, so the tab-select callbacks at the end of the
 * class also drive which family member is shown.
 */
class HomeFragment : CommonFragment(), TabLayout.OnTabSelectedListener {

    // 是否已经自动加载过数据
    private var isLoaded = false

    /**
     * The cast throws ClassCastException on first use if the fragment is hosted by any activity
     * other than HomeActivity.
     */
    private val aty: HomeActivity by lazy { supportActivity as HomeActivity }
    private val homeVM: HomeViewModel by lazy { activityScopeViewModels<HomeViewModel>().value }

    /**
     * Both adapters are lateinit and assigned in initialize, so initialize must run before
     * bindEvent and setObserve touch them.
     */
    private lateinit var subCardAdapter:HomeSubCardAdapter
    private lateinit var cardAdapter: HomeCardAdapter
    /**
     * Built on the first bell tap, not when the fragment is created.
     */
    private val preWarnListPopup: BasePopupWindow by lazy { buildPreWarListPopup() }

    /**
     * Creates each adapter and attaches it to its RecyclerView inside apply. hisCardAdapter is
     * declared lower in the class but is set here, before its click block is registered in
     * bindEvent.
     */
    override fun initialize() {
        subCardAdapter = HomeSubCardAdapter(supportActivity).apply {
            requireView().findViewById<RecyclerView>(R.id.healthSubCardRecyclerView).setAdapter(this)
        }
        cardAdapter = HomeCardAdapter(supportActivity).apply {
            requireView().findViewById<RecyclerView>(R.id.healthCardRecyclerView).setAdapter(this)
        }
        LogKit.d(javaClass.simpleName,"🔧 healthCardRecyclerView 初始化完成")

        // 体检历史记录-卡片
        hisCardAdapter = HomeHisCardAdapter(supportActivity).apply {
            requireView().findViewById<RecyclerView>(R.id.hisCardRecyclerView).setAdapter(this)
            requireView().findViewById<RecyclerView>(R.id.hisCardRecyclerView).addItemDecoration(0)
        }
    }

    /**
     * Wires all click handlers and then calls setObserve last, once every adapter it feeds has
     * been assigned.
     */
    override fun bindEvent() {
        // 预警消息
        requireView().findViewById<View>(R.id.bellBtn).setOnClickListener {
            preWarnListPopup.showPopupWindow()
        }
        // 家庭管理
        requireView().findViewById<View>(R.id.familyBtn).setOnClickListener {
            startActivity(Intent(supportActivity,FamilyManageActivity::class.java))
        }

        requireView().findViewById<TabLayout>(R.id.userTabLayout).addOnTabSelectedListener(this)

        // 检查手表状态
        requireView().findViewById<View>(R.id.imgWatchStatus).setOnClickListener {
            // The branch below reads watchStatusLayout visibility, which the head observer sets
            // from the last loaded data. A tap during a load is therefore rejected with a toast
            // rather than acting on the previous member's state.
            if (isRunning(loadDataJob)) {
                showErrorToast(R.string.tip_data_loading)
                return@setOnClickListener
            }
            // watchStatusLayout is visible only when the head data has a non-null online value. A
            // visible layout opens the watch details for the selected member; a hidden one goes to
            // scanning to bind a watch.
            if (requireView().findViewById<LinearLayout>(R.id.watchStatusLayout).visibility == View.VISIBLE) {
                startActivity(Intent(supportActivity,UserWatchInfoActivity::class.java).apply {
                    putExtra("arg1", UserConfigMMKV.selectedFamilyId)
                })
            } else {
                aty.launchScanActivity()
            }
        }
        requireView().findViewById<View>(R.id.healthStatusLayout).setOnClickListener {
            // Forwards to the progress layout's handler, so both areas share the same loading and
            // status checks.
            requireView().findViewById<FrameLayout>(R.id.healthProgressLayout).performClick()
        }
        // 查看评估报告
        requireView().findViewById<View>(R.id.healthProgressLayout).setOnClickListener {
            if (isRunning(loadDataJob)) {
                showErrorToast(R.string.tip_data_loading)
                return@setOnClickListener
            }
            // A null battery level is taken as "no watch bound", so the user is sent to scan
            // instead of to a report.
            if (homeVM.headLiveData.value?.electric == null) {
                aty.launchScanActivity()
            } else {
                // Status 4 means modeling is in progress, and 1 to 3 open the health portrait. For
                // example, riskStatus 2 with a non-empty reportDailyDate opens the portrait for
                // that date; any other status shows the no-data toast.
                when(homeVM.headLiveData.value?.riskStatus) {
                    4 -> {
                        showErrorToast(R.string.tip_user_modeling)
                        return@setOnClickListener
                    }
                    in 1..3 -> {
                        val date = homeVM.headLiveData.value?.reportDailyDate
                        if (date.isNullOrEmpty()) {
                            showErrorToast(R.string.tip_no_health_portrait_data)
                            return@setOnClickListener
                        }
                        ShowWebActivity.showHealthPortrait(supportActivity,1,date,UserConfigMMKV.selectedFamilyId!!)
                        return@setOnClickListener
                    }
                    else -> {
                        showErrorToast(R.string.tip_no_health_portrait_data)
                        return@setOnClickListener
                    }
                }
            }
        }

        // 检查穿戴方式
        requireView().findViewById<View>(R.id.checkWearMethod).setOnClickListener {
            // checkWearMethod and questionMark open the same dialog. The head observer shows
            // exactly one of them depending on whether the theme is DISCONNECT.
            WearMethodDialogFragment::class.java.newInstance().apply {
                setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogFragmentTheme)
            }.show(parentFragmentManager,null)
        }
        requireView().findViewById<View>(R.id.questionMark).setOnClickListener {
            WearMethodDialogFragment::class.java.newInstance().apply {
                setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogFragmentTheme)
            }.show(parentFragmentManager,null)
        }

        // 下拉刷新
        requireView().findViewById<SmartRefreshLayout>(R.id.homeRefreshLayout).setOnRefreshListener { loadHomeSummaryInfo() }
        // 报告样例
        requireView().findViewById<View>(R.id.reportSample).setOnClickListener {
            ShowWebActivity.showReportSample(supportActivity)
        }
        // 健康数据卡片
        subCardAdapter.setOnItemClickBlock { _, position, _ ->
            with(subCardAdapter.getItem(position)) {
                // Copying link into a local val lets the null check below smart-cast it; a
                // property read could not be smart-cast.
                val link = link
                LogKit.d(this@HomeFragment.javaClass.simpleName,"🟢 点击健康数据卡片: $title")
                LogKit.d(this@HomeFragment.javaClass.simpleName,"🟢 cardType: $cardType")
                if (!link.isNullOrEmpty()) {
                    val familyUserId = UserConfigMMKV.selectedFamilyId
                    // Adds the family id as a query parameter, joined with "?" or "&" depending on
                    // whether the link already has a query. For example, "page" becomes
                    // "page?familyUserId=7" and "page?t=1" becomes "page?t=1&familyUserId=7".
                    val jointHref = buildString {
                        append(link)
                        if (link.contains("?")) {
                            append("&")
                        } else {
                            append("?")
                        }
                        append("familyUserId=$familyUserId")
                    }
                    ShowWebActivity.loadUrl(supportActivity,jointHref)
                } else {
                    // Cards without a link open a native summary screen chosen by cardType.
                    toAtyWithCardType(cardType)
                }
            }
        }

        // Same link-or-native routing as the sub cards; this adapter's items expose cardName
        // instead of title.
        cardAdapter.setOnItemClickBlock { _, position, _ ->
            with(cardAdapter.getItem(position)) {
                val link = link
                LogKit.d(this@HomeFragment.javaClass.simpleName,"🟢 点击健康数据卡片: $cardName")
                LogKit.d(this@HomeFragment.javaClass.simpleName,"🟢 cardType: $cardType")
                if (!link.isNullOrEmpty()) {
                    val familyUserId = UserConfigMMKV.selectedFamilyId
                    val jointHref = buildString {
                        append(link)
                        if (link.contains("?")) {
                            append("&")
                        } else {
                            append("?")
                        }
                        append("familyUserId=$familyUserId")
                    }
                    ShowWebActivity.loadUrl(supportActivity,jointHref)
                } else {
                    toAtyWithCardType(cardType)
                }
            }
        }

        // 编辑数据卡片展示(显示 - 隐藏)
        requireView().findViewById<View>(R.id.editCardShow).setOnClickListener {
            startActivity(Intent(supportActivity,CardEditActivity::class.java))
        }

        // 去综合分析
        requireView().findViewById<View>(R.id.checkHisAnalyze).setOnClickListener {
            startActivity(Intent(supportActivity,HealthHistoryActivity::class.java).apply {
                putExtra("arg1",UserConfigMMKV.selectedFamilyId)
            })
        }

        // 去综合分析
        hisCardAdapter.setOnItemClickBlock { _, _, _ ->
            requireView().findViewById<TextView>(R.id.checkHisAnalyze).performClick()
        }

        setObserve()
    }

    /**
     * Starts the first load and marks it done. On the very first use it shows the guide and
     * returns early, so the upgrade dialog is not shown on that run. The flag is saved right after
     * show is called, not when the guide is dismissed.
     */
    override fun doExtra() {
        loadHomeSummaryInfo()
        isLoaded = true

        if (!AppConfigMMKV.hasShowFirstUseGuide) {
            // The two callbacks scroll the home page fully down or fully up, so the guide can
            // point at content at either end.
            FirstUseGuideDialogFragment.show(
                parentFragmentManager,
                {
                    requireView().findViewById<NestedScrollView>(R.id.homeNestedScrollView).fullScroll(View.FOCUS_DOWN)
                },
                {
                    requireView().findViewById<NestedScrollView>(R.id.homeNestedScrollView).fullScroll(View.FOCUS_UP)
                }
            )
            AppConfigMMKV.hasShowFirstUseGuide = true
            return
        }

        // 是否需要显示更新弹窗
        if (!SplashScreenActivity.isPreviewingVersion
            && SplashScreenActivity.latestVersionInfo != null
            && SplashScreenActivity.hasNewVersion) {

            // Waits 2 s inside the lifecycle scope before showing the upgrade dialog. It only runs
            // when the splash screen found a newer version and was not in preview mode.
            rxLifeScope.launch {
                delay(2000)

                UpgradeDialogFragment::class.java.newInstance().apply {
                    setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogFragmentTheme)
                }.show(parentFragmentManager,null)
            }
        }
    }

    /**
     * 主页数据加载
     */
    private var loadDataJob: Job? = null
    /**
     * Only the newest load is kept: the old job is cancelled and a new one runs the two
     * loadHomePageInfo calls one after the other (true, then false). finishRefresh is reached only
     * after both return, so a cancelled job never ends the pull-to-refresh animation; the
     * replacing job does.
     */
    fun loadHomeSummaryInfo() {
        loadDataJob.safeCancel()
        loadDataJob = rxLifeScope.launch {
            homeVM.loadHomePageInfo(true)
            homeVM.loadHomePageInfo(false)

            // 刷新结束
            requireView().findViewById<SmartRefreshLayout>(R.id.homeRefreshLayout).finishRefresh()
        }
    }

    /**
     * Refreshes the message badge every time the fragment becomes visible, but reloads data only
     * after doExtra has done the first load.
     */
    override fun onSupportVisible() {
        super.onSupportVisible()

        aty.refreshMsgNotify()

        if (!isLoaded) return
        loadHomeSummaryInfo()
    }

    override fun setViewLayout() = R.layout.fragment_home

    /**
     * Holds the one running modeling countdown. Both the head observer and startCountDownJob
     * cancel it before anything new starts.
     */
    private var countDownJob: Job? = null
    // 体检历史记录-卡片
    private lateinit var hisCardAdapter: HomeHisCardAdapter

    /**
     * Each observer is bound to this fragment's lifecycle and writes straight into views found
     * through requireView.
     */
    private fun setObserve() {
        UserConfigMMKV.liveUser.observe(this) {
            // The logged-in user's avatar and name are shown only while isShowingMyInfo is set;
            // otherwise the family-id observer below owns the header.
            if (!UserConfigMMKV.isShowingMyInfo) return@observe
            ImageKit.with(this)
                .load(it?.requireAvatar)
                .centerCrop()
                .avatar()
                .into(requireView().findViewById<ImageView>(R.id.currentUserAvatar))
            requireView().findViewById<TextView>(R.id.currentUserName).text = it?.nickName
        }
        // Reloads first, so data follows the new id even when the id is not found in the current
        // family list and the header update below is skipped.
        UserConfigMMKV.liveSelectedFamilyId.observe(this) {
            loadHomeSummaryInfo()

            val family = UserConfigMMKV.liveFamilyList.value?.firstOrNull { item -> item.familyUserId == it } ?: return@observe
            ImageKit.with(this)
                .load(family.requireAvatar)
                .centerCrop()
                .avatar()
                .into(requireView().findViewById<ImageView>(R.id.currentUserAvatar))
            // Shows the "me" label for the logged-in user; otherwise the nickname, falling back to
            // the relation when the nickname is null.
            requireView().findViewById<TextView>(R.id.currentUserName).text = if (it == UserConfigMMKV.user?.uid) forString(R.string.me) else family.nickName ?: family.relation

            // Tabs are built in the same order as the family list, so the list index is also the
            // tab index.
            val index = UserConfigMMKV.liveFamilyList.value?.indexOf(family) ?: return@observe
            requireView().findViewById<TabLayout>(R.id.userTabLayout).apply {
                selectTab(getTabAt(index))
            }
        }
        // Rebuilds every tab from scratch. Adding a tab with selected set to true selects it, and
        // its 22f bold versus 18f plain styling matches what onTabSelected and onTabUnselected
        // apply.
        UserConfigMMKV.liveFamilyList.observe(this) {
            requireView().findViewById<TabLayout>(R.id.userTabLayout).removeAllTabs()
            it.forEach { item ->
                requireView().findViewById<TabLayout>(R.id.userTabLayout).newTab().apply {
                    setCustomView(R.layout.view_tab_text_select)
                    val selected = item.familyUserId == UserConfigMMKV.selectedFamilyId
                    customView?.findViewById<TextView>(R.id.text1)?.apply {
                        text = if (item.familyUserId == UserConfigMMKV.user?.uid) forString(R.string.me) else item.nickName ?: item.relation
                        textSize = if (selected) 22f else 18f
                        typeface = if (selected) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
                    }
                    requireView().findViewById<TabLayout>(R.id.userTabLayout).addTab(this, selected)
                }
            }
        }
        // Redraws the whole header from the latest summary. A null value is handled as if no watch
        // were bound and the status were unknown.
        homeVM.headLiveData.observe(this) { data ->
            val imgUrl = data?.deviceImage
            // Falls back to the bundled unknown-watch image when deviceImage is null or empty.
            ImageKit.with(this)
                .load(if(imgUrl.isNullOrEmpty()) R.mipmap.img_unknown_watch else data?.deviceImage)
                .into(requireView().findViewById<ImageView>(R.id.imgWatchStatus))

            // 结束倒计时
            countDownJob?.safeCancel()

            // null hides the watch status row; 0 reads as not worn, 1 as wearing, and any other
            // non-null value as powered off.
            val online = data?.online

            requireView().findViewById<View>(R.id.watchStatusLayout).visibility = if (online != null) View.VISIBLE else View.GONE
            requireView().findViewById<TextView>(R.id.watchStatus).text = when(online) {
                0 -> forString(R.string.un_wear)
                1 -> forString(R.string.wearing)
                else -> forString(R.string.powered_off)
            }
            // A null battery level shows as 0. At or below 20 the bar uses the error color, so a
            // level of 15 turns it label_error while 21 keeps label_normal.
            requireView().findViewById<ProgressBar>(R.id.watchBattery).run {
                progress = data?.electric ?: 0
                progressTintList = ColorStateList.valueOf(if (progress <= 20) forColor(R.color.label_error) else forColor(R.color.label_normal))
            }
            requireView().findViewById<TextView>(R.id.textWatchStatus).text = "${data?.electric ?: 0}%"

            // The report sample link is shown only when no online status came back, which is the
            // inverse of watchStatusLayout.
            requireView().findViewById<View>(R.id.reportSample).visibility = if (online != null) View.GONE else View.VISIBLE

            // Maps riskStatus to a theme. A null summary or an unmatched status falls back to
            // UNKNOWN, which sets the background, label, color and progress drawables below.
            val theme = RiskStatusTheme.values().firstOrNull { data != null && it.status == data.riskStatus } ?: RiskStatusTheme.UNKNOWN
            requireView().findViewById<View>(R.id.checkWearMethod).visibility = if (theme == RiskStatusTheme.DISCONNECT) View.VISIBLE else View.GONE
            requireView().findViewById<View>(R.id.questionMark).visibility = if (theme != RiskStatusTheme.DISCONNECT) View.VISIBLE else View.GONE

            requireView().findViewById<View>(R.id.homeBgView).setBackgroundResource(theme.bgResId)
            requireView().findViewById<TextView>(R.id.healthStatus).setText(theme.progressLabelResId)
            requireView().findViewById<TextView>(R.id.healthStatus).setTextColor(forColor(theme.colorResId))
            requireView().findViewById<ProgressBar>(R.id.dynamicProgress).indeterminateDrawable = ResKit.drawable(supportActivity,theme.progressBgResId)
            requireView().findViewById<ProgressBar>(R.id.dynamicProgress).progressDrawable = ResKit.drawable(supportActivity,theme.progressBgResId)

            // For DISCONNECT and UNKNOWN the explanatory tip replaces the title and description;
            // every other theme shows the title and description instead.
            requireView().findViewById<View>(R.id.evaluateStatusTip).visibility = if (theme == RiskStatusTheme.DISCONNECT || theme == RiskStatusTheme.UNKNOWN) View.VISIBLE else View.GONE
            requireView().findViewById<View>(R.id.titleStatus).visibility = if (theme == RiskStatusTheme.DISCONNECT || theme == RiskStatusTheme.UNKNOWN) View.GONE else View.VISIBLE
            requireView().findViewById<View>(R.id.descStatus).visibility = if (theme == RiskStatusTheme.DISCONNECT || theme == RiskStatusTheme.UNKNOWN) View.GONE else View.VISIBLE

            // DISCONNECT builds a styled call to bind a watch, with a prefix that depends on
            // whether the user is viewing their own data. Other themes get a plain string or an
            // empty one, which stays hidden anyway.
            requireView().findViewById<TextView>(R.id.evaluateStatusTip).text = when(theme.status) {
                RiskStatusTheme.DISCONNECT.status -> {
                    SpannableStringBuilder().run {
                        // 设置下划线样式
                        val underlineSpan = UnderlineSpan()
                        // 设置加粗样式
                        val boldSpan = StyleSpan(Typeface.BOLD)

                        if (UserConfigMMKV.isShowingMyInfo) {
                            append(forString(R.string.tip_no_bind_watch_prefix_for_me))
                        } else {
                            append(forString(R.string.tip_no_bind_watch_prefix_for_other))
                        }

                        // 下划线起始位置
                        val underlineIndex = length
                        // 加粗起始位置
                        val boldIndex = length
                        // Both spans start where this text begins and end at the current length.
                        // Because their end is exclusive, the " >" appended afterwards stays
                        // plain.
                        append(forString(R.string.bind_immediately))
                        // 设置加粗样式
                        setSpan(boldSpan, boldIndex, length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                        // 添加下划线效果
                        setSpan(underlineSpan, underlineIndex, length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                        // 添加后缀
                        append(" >")
                        // Returns an immutable copy of the built text for the TextView.
                        SpannedString(this)
                    }
                }
                RiskStatusTheme.UNKNOWN.status -> forString(R.string.desc_home_data_no_enough)
                else -> ""
            }

            // While modeling, the title shows the modeling text and the description becomes a
            // countdown. reModelTime is in milliseconds, so 90061000 starts a countdown of 90061
            // s.
            val isModeling = theme.status == RiskStatusTheme.MODELING.status

            requireView().findViewById<TextView>(R.id.titleStatus).setTextColor(forColor(theme.colorResId))
            requireView().findViewById<TextView>(R.id.descStatus).setTextColor(forColor(theme.colorResId))
            // Otherwise the title is the report time formatted as yyyy-MM-dd, or null when no
            // report time was returned.
            requireView().findViewById<TextView>(R.id.titleStatus).text = if (isModeling) forString(R.string.desc_modeling) else data?.reportDailyTime?.let { TimeKit.toPatternString(it, "yyyy-MM-dd") }
            if (isModeling) {
                requireView().findViewById<TextView>(R.id.descStatus).text = null
                val total = if (data != null) (data.reModelTime / 1000).toInt() else 0
                startCountDownJob(total)
            } else {
                // Risk names are joined with the Chinese enumeration comma; a null list clears the
                // description.
                requireView().findViewById<TextView>(R.id.descStatus).text = data?.riskList?.joinToString("、")
            }
        }
        // The column count is the item count halved with integer division, plus 0.4, then rounded.
        // For example, 5 or 4 items give 2 columns and 6 or 7 give 3. With 0 or 1 items the result
        // is 0, which GridLayoutManager rejects. runCatching swallows that failure or a failed
        // cast, so setData still runs.
        homeVM.subCardsLiveData.observe(this) { datas ->
            runCatching {
                val layoutManager = requireView().findViewById<RecyclerView>(R.id.healthSubCardRecyclerView).layoutManager
                (layoutManager as GridLayoutManager).spanCount = (datas.size/2 + 0.4).roundToInt()
            }
            subCardAdapter.setData(datas)
        }
        homeVM.cardsLiveData.observe(this) { datas: List<CardModuleX> ->
            LogKit.d(javaClass.simpleName,"📊 [健康数据卡片] 数据更新")
            cardAdapter.setData(datas)
        }
        // totalDayCount is set before setData so the rebound items see the new total.
        homeVM.hisItemLiveData.observe(this) {
            hisCardAdapter.totalDayCount = it.totalCount
            hisCardAdapter.setData(it.countList)
        }
        // The bell dot is visible only while the flag is true.
        homeVM.preWarnLiveData.observe(this) {
            requireView().findViewById<View>(R.id.bellTip).visibility = if (it) View.VISIBLE else View.GONE
        }
    }

    /**
     * Unknown or null card types open nothing. "Exercise" and "SportRecord" both lead to the sport
     * summary.
     */
    private fun toAtyWithCardType(cardType: String?) = rxLifeScope.launch {
        val clazz = when(cardType) {
            "Exercise" -> SportDataSummaryActivity::class.java
            "SportRecord" -> SportDataSummaryActivity::class.java// 运动
            "Heart" -> HeartDataSummaryActivity::class.java// 心率
            "SpO2" -> Spo2hDataSummaryActivity::class.java// 血氧
            "BloodLipids" -> BloodFatsDataSummaryActivity::class.java// 血脂
            "Sleep" -> SleepDataSummaryXtActivity::class.java// 睡眠
            "BloodSugar" -> BloodSugarDataSummaryXtActivity::class.java// 血糖
            "BloodPressure" -> BloodPressureDataSummaryXtActivity::class.java// 血压
            "Weight" -> WeightDataSummaryXtActivity::class.java// 体重
            "Temperature" -> TemperatureDataSummaryXtActivity::class.java// 体温
            else -> null
        }
        clazz?.let { startActivity(Intent(supportActivity, it)) }
    }

    /**
     * 开始倒计时
     */
    private fun startCountDownJob(second: Int) {
        countDownJob?.safeCancel()

        // A total of zero or less starts nothing, so the description stays cleared.
        if (second <= 0) return

        countDownJob = rxLifeScope.launch {
            for (i in 0 until second) {
                // rest counts down from second to 1. For example, 90061 gives 1 day, (90061 -
                // 86400) / 3600 = 1 hour, 61 / 60 = 1 minute and 1 second.
                val rest = second - i
                val remainingDays = rest / 86400
                val remainingHours = (rest - remainingDays * 24 * 3600) / 3600
                val remainingMinutes = rest % 3600 / 60
                val remainingSeconds = rest % 60

                requireView().findViewById<TextView>(R.id.descStatus).text =
                    String.format(forString(R.string.format_count_down), remainingDays, remainingHours, remainingMinutes, remainingSeconds)

                delay(1000)
            }

            // Runs one second after the last value is shown and fetches the status that follows
            // modeling. The head update it triggers cancels this job.
            loadHomeSummaryInfo()
        }
    }

    /**
     * Styles the tab as selected, then maps its position to the family list and stores that
     * member's id. It returns without storing anything if the tab has no text view or the position
     * is past the end of the list.
     */
    override fun onTabSelected(tab: TabLayout.Tab?) {
        tab?.customView?.run {
            findViewById<TextView>(R.id.text1)?.apply {
                textSize = 22f
                typeface = Typeface.DEFAULT_BOLD
            } ?: return
            val familyUserId = tab.position.let {
                UserConfigMMKV.liveFamilyList.value?.getOrNull(it)?.familyUserId
            } ?: return
            UserConfigMMKV.currentFamilyId = familyUserId
        }
    }

    /**
     * Restores the unselected style, matching the 18f plain text used when the tabs are built.
     */
    override fun onTabUnselected(tab: TabLayout.Tab?) {
        tab?.customView?.findViewById<TextView>(R.id.text1)?.apply {
            textSize = 18f
            typeface = Typeface.DEFAULT
        }
    }

    /**
     * Reselecting the current tab changes nothing.
     */
    override fun onTabReselected(tab: TabLayout.Tab?) {
    }

    /**
     * The popup opens from the start edge at 82% of the screen width; for example, 1080 px gives
     * 885.6, which rounds to 886. Tapping an item opens its detail screen with the item passed as
     * arg1.
     */
    private fun buildPreWarListPopup() = PreWarnListPopup(supportActivity).apply {
        setPopupGravity(Gravity.START)
        setWidth((UIKit.getScreenWidth(CommonApp.obtain()) * 0.82).roundToInt())

        setOnItemClick {
            startActivity(Intent(supportActivity,PreMsgDetailActivity::class.java).apply {
                putExtra("arg1",it)
            })
        }
    }

}
