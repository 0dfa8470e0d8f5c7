/*
 * Drives the health home screen for whichever family member is selected: a status header with
 * battery level, a row of risk chips, member tabs and an embedded web page. `bindEvent` wires
 * observers on `UserConfigMMKV` live data and the view model's risk and header live data, and
 * those observers update the views. `doExtra` reloads the summary and the web page for the
 * selected member. The risk observer fills two adapters with the same list;
 * `checkRecyclerViewMarquee` swaps in the marquee adapter and starts a scrolling coroutine only
 * when the chips overflow the screen. That coroutine is held in `marqueeJob` and is cancelled on
 * new data, hide and view destruction.
 */
package com.mellabex.health.module.home.health

import android.annotation.SuppressLint
import android.graphics.Typeface
import android.content.res.ColorStateList
import android.text.Spanned
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import android.webkit.WebSettings
import android.webkit.WebViewClient
import android.widget.TextView
import androidx.core.text.bold
import androidx.core.text.buildSpannedString
import androidx.core.text.scale
import androidx.core.view.isVisible
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.rxLifeScope
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.tabs.TabLayout
import com.zenlenix.jkit.dp2px
import com.zenlenix.jkit.invisible
import com.mellabex.health.R
import com.mellabex.health.common.CommonFragment
import com.mellabex.health.common.WearMethodDialogFragment
import com.mellabex.health.entity.HealthRisk
import com.mellabex.health.entity.RiskStatusHealthTheme
import com.mellabex.health.image.ImageKit
import com.mellabex.health.mmkv.UserConfigMMKV
import com.mellabex.health.module.h5.BaseJsInterface
import com.mellabex.health.module.h5.ShowWebActivity
import com.mellabex.health.module.home.HomeActivity
import com.mellabex.health.module.home.health.adapter.MarqueeRiskChipAdapter
import com.mellabex.health.module.home.health.adapter.RiskChipAdapter
import com.mellabex.health.tools.forColor
import com.mellabex.health.tools.forString
import com.mellabex.health.tools.safeCancel
import kotlin.math.abs
import kotlinx.android.synthetic.main.fragment_health.*
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

@SuppressLint("SetTextI18n")
class HealthFragment : CommonFragment(), TabLayout.OnTabSelectedListener {
    private val healthVM by activityScopeViewModels<HealthViewModel>()
    /**
     * Shown first with the padded risk list; replaced by the marquee adapter only when the chips
     * overflow.
     */
    private lateinit var riskChipAdapter: RiskChipAdapter
    private lateinit var marqueeRiskChipAdapter: MarqueeRiskChipAdapter
    /**
     * Set after the first `doExtra` finishes, so `onSupportVisible` reloads only once an initial
     * load has run.
     */
    private var isLoaded = false
    override fun setViewLayout() = R.layout.fragment_health
    /**
     * The adapters are assigned here; the risk observer in `bindEvent` reads these lateinit
     * fields, so it would throw if it fired before this ran.
     */
    override fun initialize() {
        marqueeRiskChipAdapter = MarqueeRiskChipAdapter(supportActivity)
        riskChipAdapter = RiskChipAdapter(supportActivity)
        riskRecyclerView.run {
            adapter = riskChipAdapter
            layoutManager = FixedSmoothGridLayoutManager()
        }
        healthWebView.settings.run {
            allowFileAccess = true
            javaScriptEnabled = true
            domStorageEnabled = true
            javaScriptCanOpenWindowsAutomatically = true
            cacheMode = WebSettings.LOAD_DEFAULT
            layoutAlgorithm = WebSettings.LayoutAlgorithm.NORMAL
            useWideViewPort = true
            loadWithOverviewMode = true
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            setGeolocationEnabled(true)
            setSupportZoom(false)
        }
        // The page reaches this interface as "basic", and its callback runs `doExtra`, which
        // reloads both the summary and the page.
        healthWebView.addJavascriptInterface(BaseJsInterface(supportActivity) {
            doExtra()
        }, "basic")
        evaluateStatusTip.text = buildSpannedString {
            if (UserConfigMMKV.isShowingMyInfo) {
                append(forString(R.string.tip_no_bind_watch_prefix_for_me))
            } else {
                append(forString(R.string.tip_no_bind_watch_prefix_for_other))
            }
            val underline = UnderlineSpan()
            // Both starts are taken before the label is appended, so the bold and underline spans
            // cover exactly the label, and the trailing " >" stays unstyled because the span end
            // is exclusive.
            val underlineTextStart = length
            val boldTextStart = length
            append(forString(R.string.bind_immediately))
            setSpan(StyleSpan(Typeface.BOLD), boldTextStart, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            setSpan(underline, underlineTextStart, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            append(" >")
        }
    }

    override fun bindEvent() {
        // `verticalOffset` runs from 0 to minus the scroll range; with a range of 300, an offset
        // of -300 gives square corners and anything less gives 10dp corners. A null layout gives a
        // range of 0, so the corners are always square.
        healthAppBar.addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { appBarLayout, verticalOffset ->
            val range = appBarLayout?.totalScrollRange ?: 0
            cardView.radius =
                if (abs(verticalOffset) >= range) 0F else supportActivity.dp2px(10).toFloat()
        })
        healthProgressLayout.setOnClickListener {
            (supportActivity as? HomeActivity)?.launchScanActivity()
        }
        healthService.setOnClickListener {
            ShowWebActivity.showOnlineService(supportActivity)
        }
        healthUserTabLayout.addOnTabSelectedListener(this)
        healthWebView.webViewClient = object : WebViewClient() {}
        // Returning true consumes the long press, so the web view's default long-press handling
        // never runs.
        healthWebView.setOnLongClickListener { true }
        imgWatchStatus.setOnClickListener {
            (supportActivity as? HomeActivity)?.launchScanActivity()
        }
        checkWearMethod.setOnClickListener {
            WearMethodDialogFragment::class.java.newInstance().apply {
                setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogFragmentTheme)
                show(this@HealthFragment.parentFragmentManager, null)
            }
        }
        // Applies only while showing the user's own info; otherwise the selected-family observer
        // below fills these views.
        UserConfigMMKV.liveUser.observe(this) {
            if (!UserConfigMMKV.isShowingMyInfo) {
                return@observe
            }
            ImageKit.with(this).load(it?.requireAvatar).centerCrop().avatar()
                .into(avatar)
            ImageKit.with(this).load(it?.requireAvatar).centerCrop().avatar()
                .into(healthHeadAvatar)
            userName.text = forString(R.string.me)
            healthHeadUserName.text = forString(R.string.me)
        }
        // `doExtra` runs before the lookup, so the data reloads even when the selected id is
        // missing from the family list and the method returns early.
        UserConfigMMKV.liveSelectedFamilyId.observe(this) { selectedFamilyId ->
            doExtra()
            val relativeUser =
                UserConfigMMKV.liveFamilyList.value?.firstOrNull { it.familyUserId == selectedFamilyId }
                    ?: return@observe
            ImageKit.with(this).load(relativeUser.requireAvatar).centerCrop().avatar()
                .into(avatar)
            ImageKit.with(this).load(relativeUser.requireAvatar).centerCrop().avatar()
                .into(healthHeadAvatar)
            // Shows the "me" label when the selected id is the user's own uid; otherwise the
            // nickname, falling back to the relation.
            val nickName =
                if (selectedFamilyId == UserConfigMMKV.user?.uid) forString(R.string.me)
                else relativeUser.nickName ?: relativeUser.relation
            userName.text = nickName
            healthHeadUserName.text = nickName
            val index = UserConfigMMKV.liveFamilyList.value?.indexOf(relativeUser) ?: return@observe
            healthUserTabLayout.selectTab(healthUserTabLayout.getTabAt(index))
        }
        // Rebuilds every tab from scratch; `addTab` with `isSelected` true selects the matching
        // tab, which also fires `onTabSelected` on this fragment.
        UserConfigMMKV.liveFamilyList.observe(this) {
            healthUserTabLayout.removeAllTabs()
            it.forEach { relativeUser ->
                val tab = healthUserTabLayout.newTab()
                tab.setCustomView(R.layout.view_tab_text_select)
                val isSelected = relativeUser.familyUserId == UserConfigMMKV.selectedFamilyId
                val textView = tab.customView?.findViewById<TextView>(R.id.text1)
                textView?.text =
                    if (relativeUser.familyUserId == UserConfigMMKV.user?.uid) forString(
                        R.string.me
                    ) else relativeUser.nickName ?: relativeUser.relation
                textView?.textSize = if (isSelected) 22F else 18F
                textView?.typeface = if (isSelected) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
                healthUserTabLayout.addTab(tab, isSelected)
            }
        }
        healthVM.riskListLiveData.observe(this) {
            // Both adapters are cleared and any running marquee is stopped before the new list is
            // applied, so an empty list leaves no stale chips scrolling.
            listOf(riskChipAdapter, marqueeRiskChipAdapter).forEach { it.clearData() }
            marqueeJob.safeCancel()
            riskRecyclerView.isVisible = it.isNotEmpty()
            // The spacer appears only for two or more risks.
            space2.isVisible = it.size > 1
            if (it.isEmpty()) {
                return@observe
            }
            // two empty leading items as padding before the real risks
            val padded = List(2) { HealthRisk("") } + it
            listOf(riskChipAdapter, marqueeRiskChipAdapter).forEach { adapter ->
                adapter.setData(padded)
            }
            // Resets to the static adapter on every update; only `checkRecyclerViewMarquee`
            // switches back to the marquee one.
            riskRecyclerView.adapter = riskChipAdapter
            if (this.isVisible) {
                checkRecyclerViewMarquee()
            }
        }
        // A null header or an unmatched status falls back to `UNKNOWN`.
        healthVM.headLiveData.observe(this) { healthHead ->
            val theme = RiskStatusHealthTheme.values()
                .firstOrNull { healthHead?.riskStatus == it.status }
                ?: RiskStatusHealthTheme.UNKNOWN
            userStatus.text = buildSpannedString {
                append("${forString(R.string.current_state)}:  ")
                // The status label is drawn bold at 9/7, about 1.29 times, the size of its prefix.
                scale(9f / 7f) { bold { append(forString(theme.labelResId)) } }
            }
            // `DISCONNECT` is treated as having no watch, which swaps the header for the empty
            // layout.
            val hasWatch = theme != RiskStatusHealthTheme.DISCONNECT
            healthBgView.setBackgroundResource(theme.bgResId)
            healthHeaderLayout.isVisible = hasWatch
            healthHeadEmptyLayout.isVisible = !hasWatch
            val hasBattery = healthHead?.electric != null
            watchBattery.isVisible = hasBattery
            // A null level shows progress 0; a level of 20 or below gets the error tint, so 20 is
            // red-labelled and 21 is normal.
            watchBattery.progress = healthHead?.electric ?: 0
            watchBattery.progressTintList = ColorStateList.valueOf(
                forColor(
                    if (watchBattery.progress <= 20) R.color.label_error else R.color.label_normal
                )
            )
            batteryValue.isVisible = hasBattery
            batteryValue.text = "${healthHead?.electric}%"
        }
    }

    /**
     * Lays the chips out in two horizontal rows; smooth scrolling is overridden to use a plain
     * `LinearSmoothScroller` aimed at the requested position.
     */
    inner class FixedSmoothGridLayoutManager : StaggeredGridLayoutManager(2, HORIZONTAL) {
        override fun smoothScrollToPosition(
            recyclerView: RecyclerView,
            state: RecyclerView.State?,
            position: Int,
        ) {
            val smoothScroll = object : LinearSmoothScroller(supportActivity) {}
            smoothScroll.targetPosition = position
            startSmoothScroll(smoothScroll)
        }
    }

    override fun doExtra() {
        // Runs in order: hide the chips, load the summary, then load the page for the currently
        // selected family id, and finally mark the screen as loaded.
        rxLifeScope.launch {
            riskRecyclerView.invisible()
            healthVM.loadHealthSummaryInfo()
            healthWebView.loadUrl("https://m.health-app.example/#/pages/health/index?familyUserId=${UserConfigMMKV.selectedFamilyId}")
            isLoaded = true
        }
    }

    override fun onTabReselected(tab: TabLayout.Tab?) {

    }


    /**
     * Holds the single running marquee loop; it is cancelled on new risk data, hide and view
     * destruction.
     */
    private var marqueeJob: Job? = null
    override fun onTabSelected(tab: TabLayout.Tab?) {
        val textView = tab?.customView?.findViewById<TextView>(R.id.text1) ?: return
        textView.textSize = 22F
        textView.setTypeface(Typeface.DEFAULT_BOLD)
        // The tab position indexes the family list; if the list is null or the position is out of
        // range, the method returns without changing the current id.
        UserConfigMMKV.currentFamilyId =
            UserConfigMMKV.liveFamilyList.value?.getOrNull(tab.position)?.familyUserId ?: return
    }


    private fun startRecyclerViewMarquee() {
        // Cancelling first keeps at most one scrolling loop alive.
        marqueeJob?.safeCancel()
        marqueeJob = rxLifeScope.launch {
            delay(500)
            // keep scrolling towards the far end so the chips move continuously
            while (true) {
                // Re-aims at a far position every 200ms after a 500ms start delay, so the scroll
                // keeps restarting and never settles.
                riskRecyclerView.smoothScrollToPosition(Int.MAX_VALUE - 1)
                delay(200)
            }
        }
    }

    /**
     * Posted so the check runs after layout, when the visible positions reflect the chips actually
     * drawn.
     */
    private fun checkRecyclerViewMarquee() = post {
        val layoutManager =
            (riskRecyclerView.layoutManager as FixedSmoothGridLayoutManager)
        // Returns the last fully visible position for each of the two rows, or a negative value
        // for a row with none.
        val visibleItems = layoutManager.findLastCompletelyVisibleItemPositions(intArrayOf(0, 0))
        // only start the marquee when the chips don't all fit on screen
        if (visibleItems.all { it < 0 } || visibleItems.maxOrNull()
                ?: 0 >= riskChipAdapter.itemCount - 1
        ) {
            return@post
        }
        riskRecyclerView.adapter = marqueeRiskChipAdapter
        startRecyclerViewMarquee()
    }

    override fun onTabUnselected(tab: TabLayout.Tab?) {
        val textView = tab?.customView?.findViewById<TextView>(R.id.text1) ?: return
        textView.textSize = 18F
        textView.typeface = Typeface.DEFAULT
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops the loop so it cannot touch the destroyed recycler view.
        marqueeJob.safeCancel()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        marqueeJob.safeCancel()
    }

    override fun onSupportVisible() {
        super.onSupportVisible()
        // On becoming visible, the overflow check runs again, data reloads only after a first
        // load, and the activity refreshes its message badge.
        checkRecyclerViewMarquee()
        if (isLoaded) {
            doExtra()
        }
        (supportActivity as HomeActivity).refreshMsgNotify()
    }
}
