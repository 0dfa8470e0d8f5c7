/*
 * Exercises the heart-data screens end to end under Robolectric against the seed described below,
 * served through a DataTestKit. Most tests open the summary dashboard and follow clicks:
 * kit.nextStarted() yields the intent a click started, and kit.start launches it as the next
 * activity. Loads are asynchronous, so assertions wait through kit.idle with a condition and
 * assert its result. Some tests change the kit's server state under its lock before a screen
 * loads, so the new records reach the lists. The list and row helpers force a layout pass so that
 * RecyclerView rows exist as child views and can be clicked.
 */
package com.mellabex.health.module.data.heart

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.github.mikephil.charting.charts.CombinedChart
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.CombinedData
import com.github.mikephil.charting.data.DataSet
import com.google.android.material.tabs.TabLayout
import com.google.gson.JsonObject
import com.mellabex.health.R
import com.mellabex.health.entity.HeartGradeEnum
import com.mellabex.health.module.data.DataTestKit
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import server.str
import java.time.LocalDate
import java.time.YearMonth
import java.time.format.DateTimeFormatter

/**
 * Seed (member 10002): heart rates 72, 88, 76 today, 55, 112, 68 yesterday, 70 three days ago; PPG results today
 * (normal 09:15, AF 15:40) and yesterday; ECG records sinus (today), AF (yesterday), ventricular premature beats,
 * noise; HRV today 46.5, 0 (not valid) and 38.2, and 35.0 yesterday.
 */
@RunWith(RobolectricTestRunner::class)
class HeartTest {

    /**
     * One kit per test instance; tearDown stops it after each test.
     */
    private val kit = DataTestKit()

    @After
    fun tearDown() = kit.stop()

    /** Opened as the home card opens it (HomeFragment.toAtyWithCardType("Heart")). */
    private fun dashboard(): HeartDataSummaryActivity = kit.start<HeartDataSummaryActivity>(
        Intent(kit.app, HeartDataSummaryActivity::class.java)).also { a ->
        assertTrue(kit.idle { visible(a, R.id.validHeartRateItem) && visible(a, R.id.validHrvItem) })
    }

    /**
     * Checks only this view's own visibility flag, not its parents'; the failure test further down
     * uses isShown, which also requires every ancestor to be visible.
     */
    private fun visible(a: Activity, id: Int) = a.findViewById<View>(id).visibility == View.VISIBLE

    /**
     * Waits until the adapter reports exactly count items, naming the count in the failure
     * message. It then measures with unspecified specs and lays the list out at 1000 x 8000 px, so
     * the rows become children.
     */
    private fun list(a: Activity, id: Int, count: Int): RecyclerView = a.findViewById<RecyclerView>(id).also { rv ->
        assertTrue("$count rows", kit.idle { rv.adapter?.itemCount == count })
        rv.measure(0, 0); rv.layout(0, 0, 1000, 8000)
    }

    /**
     * Lays the list out again, because the adapter may have changed since list() ran, and returns
     * the child bound to adapter position i. Child index and adapter position need not match. The
     * error message gives the item count, the child count and the suppression flag, so a missing
     * row can be told apart from a list that never laid out.
     */
    private fun row(rv: RecyclerView, i: Int): View {
        rv.measure(0, 0); rv.layout(0, 0, 1000, 8000)
        return (0 until rv.childCount).map(rv::getChildAt).firstOrNull { rv.getChildAdapterPosition(it) == i }
            ?: throw AssertionError("row $i of ${rv.adapter?.itemCount}: ${rv.childCount} children, ${rv.isLayoutSuppressed}")
    }

    /**
     * Returns null when no toast has been shown, which the empty-year PPG test relies on.
     */
    private fun toast(): String? = ShadowToast.getTextOfLatestToast()

    /**
     * Clicks the view and launches the intent that the click started; the caller's type argument
     * chooses T.
     */
    private fun <T : Activity> follow(a: Activity, id: Int): T {
        kit.click(a, id)
        return kit.start(kit.nextStarted())
    }

    /**
     * Appends one ECG record for member 10002 while holding the state's monitor, as every state
     * change in these tests does. The record has a fixed average rate of 70 and a frequency of
     * 250; daysAgo and time place it relative to today, and code is stored as the raw ecgResult.
     */
    private fun addEcg(code: Int, daysAgo: Int, time: String = "06:00:00") = synchronized(kit.server.state) {
        kit.server.state.list("ecgRecords").add(JsonObject().apply {
            addProperty("duid", kit.server.state.newId()); addProperty("uid", "10002"); addProperty("ecgResult", code)
            addProperty("avgHeartRate", 70); addProperty("frequency", 250); addProperty("originSign", "[1,2,3]")
            addProperty("daysAgo", daysAgo); addProperty("time", time)
        })
    }

    @Test
    fun dashboardShowsTodaysCardsAndRatingsThenOtherPeriods() {
        val a = dashboard()
        // 76 is the last of today's rates 72, 88, 76, and 88 is their maximum.
        assertTrue(kit.text(a, R.id.heartRateValue).startsWith("76"))
        assertTrue(kit.text(a, R.id.maxHeartRate).startsWith("88"))
        // the HRV card reads /ppg/ppg/hrv/list with endTimestamp; the last valid measurement of the day
        assertEquals("38.2", kit.text(a, R.id.hrvValue))
        assertTrue(visible(a, R.id.validPPGItem) && visible(a, R.id.validEcgItem))
        // rated today: PPG normal and AF, ECG sinus rhythm
        assertTrue(kit.text(a, R.id.headAbnormalCount).lines()[1].startsWith("1"))
        assertTrue(kit.text(a, R.id.headNormalCount).lines()[1].startsWith("3"))
        // Tab 3 switches the dashboard to the year view: the day chart hides, and the heart-rate
        // value becomes a range containing "~".
        a.findViewById<TabLayout>(R.id.dateTabLayout).run { selectTab(getTabAt(3)) }
        kit.idle()
        assertTrue(visible(a, R.id.heartRateYearChart) && !visible(a, R.id.heartRateDayChart))
        assertTrue(kit.idle { kit.text(a, R.id.heartRateValue).contains("~") })
        // The next-period arrow is left at half alpha while the period containing today is shown.
        assertEquals(0.5f, a.findViewById<View>(R.id.nextDate).alpha)
    }

    @Test
    fun daysWithHeartDataOpenOneDaysDetail() {
        val days = follow<HeartDailyDataListActivity>(dashboard(), R.id.appBarCalendar)
        val rv = days.findViewById<RecyclerView>(R.id.dailyDataRecyclerView)
        assertTrue(kit.idle { (rv.adapter?.itemCount ?: 0) > 0 })
        // The last row opens today, as the arg1 check shows, so the day list runs oldest first.
        row(rv, rv.adapter!!.itemCount - 1).performClick()
        val intent = kit.nextStarted()
        assertEquals(LocalDate.now().toString(), intent.getStringExtra("arg1"))
        val day = kit.start<HeartDailyDataActivity>(intent)
        // Today has 3 heart rates (72, 88, 76), 2 PPG results, 1 ECG record (sinus) and 3 HRV
        // entries, the 0 entry included.
        assertTrue(kit.idle { kit.text(day, R.id.hrMeasureInfo).startsWith("3 measurements") })
        assertEquals("2 measurements", kit.text(day, R.id.ppgMeasureInfo))
        assertEquals("1 measurements", kit.text(day, R.id.ecgMeasureInfo))
        assertEquals("3 measurements", kit.text(day, R.id.hrvMeasureInfo))
    }

    @Test
    fun ppgResultsListAndOneResultsWave() {
        val ppg = follow<HeartPpgDataXtActivity>(dashboard(), R.id.validPPGItem)
        // The seed has two PPG results today.
        val rv = list(ppg, R.id.ppgDataList, 2)
        // newest first: the AF result, analysed in periods
        row(rv, 0).performClick()
        val af = kit.start<HeartPpgDetailXtActivity>(kit.nextStarted())
        // The AF result has one slice row, and its item carries the periods' rates; the seed's
        // last period reports 0 here.
        val periods = list(af, R.id.ppgSliceChartRecyclerView, 1).adapter as HeartPpgDetailXtActivity.Companion.PPGHrChartSliceAdapter
        assertEquals(listOf(95, 98, 0), periods.getItem(0).map { it.hr })
        assertEquals(kit.app.getString(R.string.af), kit.text(af, R.id.ppgTitle))
        assertTrue(visible(af, R.id.ppgHrLineChartLabelLayout))
        // the normal one has a raw wave of 400 samples: two 15 s slices of 375
        row(rv, 1).performClick()
        val normal = kit.start<HeartPpgDetailXtActivity>(kit.nextStarted())
        list(normal, R.id.ppgSliceChartRecyclerView, 2)
        // Tab 1 of the list screen shows the sub chart and statistics; dataValue differs from the
        // "--" placeholder because there are results.
        ppg.findViewById<TabLayout>(R.id.tabLayout).run { selectTab(getTabAt(1)) }
        assertTrue(kit.idle { visible(ppg, R.id.subChartLayout) && visible(ppg, R.id.statisticLayout) })
        assertTrue(kit.text(ppg, R.id.dataValue) != "--")
    }

    /** The AF result with a rate in its last period: that rate is drawn with the others. */
    @Test
    fun theLastPeriodsHeartRateIsDrawn() {
        synchronized(kit.server.state) {
            // Gives the last period of result 8102, the AF result opened below, a rate of 88
            // before any screen loads it.
            kit.server.state.list("ppgResults").first { it.str("pid") == "8102" }["periodPpgList"].asJsonArray.last().asJsonObject.addProperty("hr", 88)
        }
        val ppg = follow<HeartPpgDataXtActivity>(dashboard(), R.id.validPPGItem)
        row(list(ppg, R.id.ppgDataList, 2), 0).performClick()
        val af = kit.start<HeartPpgDetailXtActivity>(kit.nextStarted())
        val chart = row(list(af, R.id.ppgSliceChartRecyclerView, 1), 0).findViewById<LineChart>(R.id.ppgSliceLineChart)
        // Only the left-axis data sets hold heart rates. Their entries are flattened in set order,
        // so the expected list is the three periods' rates, with 88 now in last place.
        val rates = chart.data.dataSets.filter { it.axisDependency == YAxis.AxisDependency.LEFT }
            .flatMap { set -> (0 until set.entryCount).map { set.getEntryForIndex(it).y } }
        assertEquals(listOf(95f, 98f, 88f), rates)
    }

    @Test
    fun ecgSummaryCountsGradesShowsTheLatestAndPromptsToMeasure() {
        val s = follow<HeartEcgSummaryXtActivity>(dashboard(), R.id.validEcgItem)
        // The second line of the right summary starts with 4, the number of seed ECG records;
        // waiting on it ensures the summary has loaded.
        assertTrue(kit.idle { kit.text(s, R.id.rightSummaryInfo).lines().getOrNull(1)?.startsWith("4") == true })
        // normal: sinus rhythm 1; abnormal: all but normal, sinus, noise and uncertain = AF + ventricular
        assertTrue(kit.text(s, R.id.leftSummaryInfo).lines()[1].startsWith("1"))
        // The abnormal count is 2, as the comment above derives it.
        assertTrue(kit.text(s, R.id.middleSummaryInfo).lines()[1].startsWith("2"))
        assertTrue(kit.text(s, R.id.label1).startsWith("No abnormality found"))
        // The recent-record list shows one row, titled sinus rhythm.
        val pre = list(s, R.id.ecgPreRecyclerView, 1)
        assertEquals(kit.app.getString(R.string.sinus_rhythm), row(pre, 0).findViewById<TextView>(R.id.title).text.toString())
        // member 10002 wears an A1000 (M3 series) watch
        kit.click(s, R.id.startDetect)
        // The detect button does not start a measurement here; it shows a toast asking the user to
        // measure with the watch.
        assertTrue(kit.idle { toast() == kit.app.getString(R.string.please_start_measure_with_watch) })
    }

    @Test
    fun ecgRecordsOfOneGradeOpenOneRecord() {
        val s = kit.start<HeartEcgSummaryXtActivity>(Intent(kit.app, HeartEcgSummaryXtActivity::class.java))
        // Opened directly, this summary's grade list has 12 rows.
        val rows = list(s, R.id.ecgDataList, 12)
        row(rows, 3).performClick()
        val intent = kit.nextStarted()
        // Row 3 is the AF grade and passes the grade's enum name as arg1.
        assertEquals(HeartGradeEnum.AF.name, intent.getStringExtra("arg1"))
        val records = kit.start<HeartEcgDataRecordListActivity>(intent)
        val rv = list(records, R.id.recyclerView, 1)
        row(rv, 0).performClick()
        // The AF list holds one record, and clicking it passes that record's duid e9102 to the
        // detail screen.
        assertEquals("e9102", kit.nextStarted().getStringExtra("arg1"))
        row(rows, 0).performClick()
        // Row 0's list holds 4 records.
        list(kit.start<HeartEcgDataRecordListActivity>(kit.nextStarted()), R.id.recyclerView, 4)
    }

    @Test
    fun ecgDetailAnalysisIsForMembersWithFullImageAndPdfLink() {
        // A lambda, so that the same detail screen can be started again after the grant and show
        // member content.
        val open = { kit.start<HeartEcgDetailXtActivity>(Intent(kit.app, HeartEcgDetailXtActivity::class.java).putExtra("arg1", "e9102")) }
        val d = open()
        assertTrue(kit.idle { kit.text(d, R.id.subModuleData1) == HeartGradeEnum.AF.gradeName })
        // For a non-member the analysis is covered by the blur view, and the text is the member
        // prompt; clicking the blur view leads to the VIP prompt.
        assertTrue(kit.idle { visible(d, R.id.memberBlurView) })
        assertEquals(kit.app.getString(R.string.evaluate_content_when_no_member), kit.text(d, R.id.analyseContent))
        kit.click(d, R.id.memberBlurView)
        kit.assertVipPrompt(d)
        // After kit.grant for member 10002, the second opening shows the analysis text without the
        // blur.
        kit.grant("10002", 59)
        val member = open()
        assertTrue(kit.idle { kit.text(member, R.id.analyseContent).startsWith("Irregular RR intervals") })
        assertTrue(!visible(member, R.id.memberBlurView))
        val full = follow<HeartEcgCompleteImageActivity>(member, R.id.checkFull)
        // The full image screen reports the record's 250 Hz frequency in its heart-rate info.
        assertTrue(kit.idle { kit.text(full, R.id.heartRateInfo).contains("250Hz") })
        assertEquals(HeartGradeEnum.AF.gradeName, kit.text(full, R.id.resultTitle))
        kit.click(member, R.id.download)
        // The PDF link is started asynchronously, so this waits until an activity start is queued.
        assertTrue(kit.idle { shadowOf(kit.app).peekNextStartedActivity() != null })
        val pdf = kit.nextStarted()
        assertEquals(Intent.ACTION_VIEW, pdf.action)
        // The viewer URL carries the record's duid followed by a sessionId query parameter.
        assertTrue(pdf.dataString!!.contains("duid=e9102&sessionId="))
    }

    @Test
    fun hrvOfTheDayAndOneMeasurementsLorenzPlot() {
        val hrv = follow<HeartHrvDataActivity>(dashboard(), R.id.validHrvItem)
        // Two rows, not three: today's 0 entry is not a valid measurement.
        val rv = list(hrv, R.id.todayMeasureRecyclerView, 2)
        assertEquals("38.2", kit.text(hrv, R.id.subModuleData1))
        row(rv, 0).performClick()
        val intent = kit.nextStarted()
        // The row passes the measurement's RR intervals in ms as an int array.
        assertEquals(listOf(840, 820, 860, 830, 850, 845), intent.getIntArrayExtra("arg1")!!.toList())
        val detail = kit.start<HeartHrvSingleDetailActivity>(intent)
        // Lorenz plot: each RR interval against the next one, ordered by x
        val points = ((detail.findViewById<CombinedChart>(R.id.hrvLorenzChart).data as CombinedData)
            .scatterData.getDataSetByIndex(0) as DataSet<*>).values.map { it.x.toInt() to it.y.toInt() }
        // Six intervals give five consecutive pairs: 840→820, 820→860, 860→830, 830→850 and
        // 850→845, sorted here by their x value.
        assertEquals(listOf(820 to 860, 830 to 850, 840 to 820, 850 to 845, 860 to 830), points)
        // 71 agrees with 60000 ms divided by the mean interval of 5045 / 6 ≈ 840.8 ms, which is ≈
        // 71.4.
        assertEquals("71", kit.text(detail, R.id.avgHrValue))
        hrv.findViewById<TabLayout>(R.id.tabLayout).run { selectTab(getTabAt(1)) }
        // Tab 1 shows another period, so the value changes from today's 38.2 and the about-HRV
        // section appears.
        assertTrue(kit.idle { kit.text(hrv, R.id.subModuleData1) != "38.2" && visible(hrv, R.id.aboutHrv) })
    }

    @Test
    fun heartRateHistoryByMonthThenByDay() {
        val his = follow<HeartHisRecordActivity>(dashboard(), R.id.hrHisRecord)
        val month = YearMonth.now()
        // History is listed by the current month. Early in a month, yesterday or three days ago
        // may fall in the previous month, so the expected row count is derived from the date.
        val days = listOf(0L, 1L, 3L).map { LocalDate.now().minusDays(it) }.filter { YearMonth.from(it) == month }
        val rv = list(his, R.id.hrHisRecyclerView, days.size)
        // oldest first: today is the last row, with 72, 88 and 76
        assertTrue(row(rv, days.size - 1).findViewById<TextView>(R.id.hrRange).text.startsWith("72-88"))
        row(rv, days.size - 1).performClick()
        kit.idle()
        // Clicking the day opens its 3 readings under an ISO date title.
        list(his, R.id.hrHisDayRecyclerView, 3)
        assertEquals(LocalDate.now().format(DateTimeFormatter.ISO_LOCAL_DATE), kit.text(his, R.id.hrDateTitle))
    }

    @Test
    fun ratingStatisticsNeedTheMemberBenefitThenGroupPpgAndEcg() {
        val detail = kit.openBehindBenefit<HeartRagingDetailActivity>(dashboard(), R.id.heartLatestInfoLayout, 29)
        // normal: header, PPG + normal, ECG + sinus rhythm; abnormal: header, PPG + AF
        list(detail, R.id.ragingNormalRecyclerView, 5)
        val abnormal = list(detail, R.id.ragingAbNormalRecyclerView, 3)
        // In the abnormal list, row 0 is the header, row 1 the PPG subtitle and row 2 the AF
        // label.
        assertEquals(kit.app.getString(R.string.ppg_measure_result), row(abnormal, 1).findViewById<TextView>(R.id.ragingSubTitle).text.toString())
        assertEquals(kit.app.getString(R.string.af), row(abnormal, 2).findViewById<TextView>(R.id.ragingLabel).text.toString())
    }

    @Test
    fun ecgRecordsTitleEachGradeByItsFamilyAndLoadMoreByRowCount() {
        // Adds three records five days ago at consecutive minutes, then 30 more six days ago. Only
        // the first 30 rows load at first.
        addEcg(69003, 5, "06:00:00"); addEcg(68102, 5, "06:01:00"); addEcg(68002, 5, "06:02:00")
        repeat(30) { addEcg(60000, 6) }
        val records = kit.start<HeartEcgDataRecordListActivity>(Intent(kit.app, HeartEcgDataRecordListActivity::class.java))
        val rv = list(records, R.id.recyclerView, 30)
        // The titles expected for rows 4 to 6 follow from the ecgResult codes just added, each
        // titled by the family its code belongs to.
        val titles = (4..6).map { row(rv, it).findViewById<TextView>(R.id.ecgTypeTitle).text.toString() }
        assertEquals(listOf(R.string.pre_beat, R.string.atrial_premature_beats, R.string.af).map { kit.app.getString(it) }, titles)
        // the footer's pull animation does not run here, so the list's own load-more listener is called as the footer calls it
        val srl = records.findViewById<SmartRefreshLayout>(R.id.refreshLayout)
        (SmartRefreshLayout::class.java.getDeclaredField("mLoadMoreListener").apply { isAccessible = true }.get(srl) as OnLoadMoreListener).onLoadMore(srl)
        // 37 rows = the 4 seed records + the 3 and 30 added ones, all present after one more page.
        assertTrue(kit.idle { rv.adapter?.itemCount == 37 })
    }

    @Test
    fun ppgYearWithoutResultsShowsPlaceholders() {
        // Opens the PPG list on a period that starts 400 days back (arg2), with flags arg1 true
        // and arg3 3, where there are no results.
        val ppg = kit.start<HeartPpgDataXtActivity>(Intent(kit.app, HeartPpgDataXtActivity::class.java)
            .putExtra("arg1", true).putExtra("arg2", System.currentTimeMillis() - 400L * 86_400_000).putExtra("arg3", 3))
        assertTrue(kit.idle { kit.text(ppg, R.id.dataValue) == "--" })
        assertTrue(visible(ppg, R.id.statisticLayout))
        assertEquals(0, ppg.findViewById<RecyclerView>(R.id.ppgDataList).adapter!!.itemCount)
        // An empty period shows placeholders, and no error toast.
        assertNull(toast())
    }

    @Test
    fun unknownEcgRecordAndPpgResultReportTheFailure() {
        val ecg = kit.start<HeartEcgDetailXtActivity>(Intent(kit.app, HeartEcgDetailXtActivity::class.java).putExtra("arg1", "none"))
        // An unknown duid is reported through a toast with the server's message.
        assertTrue(kit.idle { toast() == "no such ECG record" })
        // isShown is false if the view or any ancestor is hidden, so neither the download nor the
        // full-screen control can be reached.
        assertTrue(!ecg.findViewById<View>(R.id.download).isShown && !ecg.findViewById<View>(R.id.fullScreenCheck).isShown)
        // A PPG detail opened with arg6 1L finds no data and shows the no-chart tip and the
        // no-data text.
        val ppg = kit.start<HeartPpgDetailXtActivity>(Intent(kit.app, HeartPpgDetailXtActivity::class.java).putExtra("arg6", 1L))
        assertTrue(kit.idle { visible(ppg, R.id.noChartTip) })
        assertEquals(kit.app.getString(R.string.no_ppg_data_to_analyze), kit.text(ppg, R.id.ppgContent))
    }
}
