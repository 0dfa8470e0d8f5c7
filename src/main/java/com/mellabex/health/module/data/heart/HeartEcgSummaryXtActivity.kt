/*
 * Shows an ECG summary screen for the family member in UserConfigMMKV.selectedFamilyId. On every
 * resume it loads per-result counts and the latest single ECG from the server. The counts flow
 * from getStatistic into three headline texts, the legend labels, RecordAdapter and the pie chart.
 * The latest ECG goes to EcgPreAdapter, which draws a short slice of its signal. Both adapters are
 * lateinit and assigned in initialize, so initialize must run before bindEvent or onResume touch
 * them.
 */
package com.mellabex.health.module.data.heart

import android.content.Context
import android.content.Intent
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.text.buildSpannedString
import androidx.core.text.inSpans
import androidx.lifecycle.rxLifeScope
import androidx.recyclerview.widget.RecyclerView
import com.github.mikephil.charting.data.PieEntry
import com.zenlenix.jkit.JsonKit
import com.zenlenix.jkit.ResKit
import com.zenlenix.jkit.TimeKit
import com.zenlenix.jkit.UIKit
import com.zenlenix.jkit.adapter.BaseRecyclerAdapter
import com.zenlenix.jkit.adapter.ListAdapter
import com.mellabex.health.R
import com.mellabex.health.common.CommonActivity
import com.mellabex.health.entity.Ecg
import com.mellabex.health.entity.HeartEcgRecordWrapper
import com.mellabex.health.entity.HeartEcgStatistic
import com.mellabex.health.entity.HeartEcgSummaryStatisticVo
import com.mellabex.health.entity.HeartGradeEnum
import com.mellabex.health.entity.PlatformSupportDevice
import com.mellabex.health.mmkv.UserConfigMMKV
import com.mellabex.health.module.h5.ShowWebActivity
import com.mellabex.health.network.ResultBodyArrayParser
import com.mellabex.health.network.ResultBodyDataParser
import com.mellabex.health.network.execute
import com.mellabex.health.network.getRequest
import com.mellabex.health.tools.addPaddingItemDecoration
import com.mellabex.health.tools.fillEcgCountData
import com.mellabex.health.tools.forString
import com.mellabex.health.tools.setEcgCountPieChartStyle
import com.mellabex.health.tools.showCenterToast
import com.mellabex.health.view.PreEcgDiagram
import rxhttp.toParser
import rxhttp.tryAwait
import rxhttp.wrapper.cahce.CacheMode

class HeartEcgSummaryXtActivity : CommonActivity() {
    /**
     * Lists one row per result category; tapping a row opens the record list for that category.
     */
    private lateinit var adapter: RecordAdapter
    /**
     * Holds at most the single latest ECG shown as a preview card.
     */
    private lateinit var ecgPreAdapter: EcgPreAdapter

    override fun setViewLayout(): Int = R.layout.activity_heart_ecg_summary_xt

    override fun initialize() {
        setAppBarTitle(R.string.ecg_summary_page_title)
        setAppBarOptionButton(R.drawable.ic_info)

        // The statistic block is made visible unconditionally on this screen.
        UIKit.visible(findViewById<LinearLayout>(R.id.statisticLayout))

        adapter = RecordAdapter(this)
        findViewById<RecyclerView>(R.id.ecgDataList).apply {
            addPaddingItemDecoration()
            adapter = this@HeartEcgSummaryXtActivity.adapter
        }

        ecgPreAdapter = EcgPreAdapter(this)
        findViewById<RecyclerView>(R.id.ecgPreRecyclerView).apply {
            adapter = ecgPreAdapter
        }

        // The start-measure section is shown only when isShowingMyInfo is true; otherwise it is
        // GONE and takes no layout space.
        findViewById<LinearLayout>(R.id.startMeasureLayout).apply {
            visibility = if (UserConfigMMKV.isShowingMyInfo) View.VISIBLE else View.GONE
        }

        // Only the chart style is set here; slices are filled later by fillEcgCountData inside
        // getStatistic.
        setEcgCountPieChartStyle(this, findViewById(R.id.ecgCountPieChart))
    }

    override fun bindEvent() {
        findViewById<ImageView>(R.id.appBarLeftButton).setOnClickListener {
            onBackPressedSupport()
        }

        findViewById<ImageView>(R.id.appBarRightButton).setOnClickListener {
            ShowWebActivity.loadUrl(this, "https://info.vendor.example/news/index.html?articleDuid=f70b0c2be13c461bb72d4cc09cf0a73f")
        }

        findViewById<TextView>(R.id.startDetect).setOnClickListener {
            // The device check runs in the activity's lifecycle scope. The request falls back to
            // the cache when the network fails, and await throws if both fail.
            rxLifeScope.launch {
                val deviceSuccess = getRequest("/user/device/getUserMatch", paramMap = hashMapOf("uid" to UserConfigMMKV.selectedFamilyId), cacheMode = CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE).toParser(object : ResultBodyArrayParser<PlatformSupportDevice>() {}).await()
                // Picks the first device whose online flag is 1 or 0; devices with any other flag
                // value count as no device at all.
                val pds = deviceSuccess.find { d -> d.online == 1 || d.online == 0 }
                if (pds == null) {
                    showCenterToast(R.string.no_health_device)
                } else {
                    // JiAi series devices get the not-supported toast, and M3 series devices get
                    // the please_start_measure_with_watch toast.
                    if (pds.isJiAiSeries()) {
                        showCenterToast(R.string.ecg_not_supported_on_this_device)
                    } else if (pds.isM3Series()) {
                        showCenterToast(R.string.please_start_measure_with_watch)
                    }
                }
            }
        }

        // Passes the row's key, a HeartGradeEnum name, so the list screen can filter by that
        // category.
        adapter.setOnItemClickBlock { _, position, _ ->
            HeartEcgDataRecordListActivity.showListByType(this, adapter.getItem(position).key)
        }

        // Rows whose ECG has no duid do nothing. Otherwise the detail screen receives the duid
        // under the "arg1" extra.
        ecgPreAdapter.setOnItemClickBlock { _, position, _ ->
            ecgPreAdapter.getItem(position).duid?.let {
                startActivity(Intent(this, HeartEcgDetailXtActivity::class.java).putExtra("arg1", it))
            }

        }
    }

    override fun onResume() {
        super.onResume()
        // Both loads run in order in one coroutine. If getStatistic throws, getEcgPreviewInfo is
        // skipped for this resume.
        rxLifeScope.execute {
            getStatistic()
            getEcgPreviewInfo()
        }
    }

    /**
     * Fetches the count per result grade, with cache fallback, and fills the summary texts,
     * legends, category list and pie chart from that one response.
     */
    private suspend fun getStatistic() {
        val statisticWrapper = getRequest("/measure/ecg/getStatistic", paramMap = hashMapOf("measureItemType" to "heart_ecg", "uid" to UserConfigMMKV.selectedFamilyId), cacheMode = CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE).toParser(object : ResultBodyDataParser<HeartEcgStatistic>() {}).await()
        // A missing resultMap or a missing key counts as 0, so the sums below never see null.
        val noAbnormal = statisticWrapper.resultMap?.get(HeartGradeEnum.NORMAL.name) ?: 0
        val sinusRhythm = statisticWrapper.resultMap?.get(HeartGradeEnum.SINUS_RHYTHM.name) ?: 0
        val totalCount = statisticWrapper.totalCount
        val ecgNoise = statisticWrapper.resultMap?.get(HeartGradeEnum.NOISE.name) ?: 0
        val uncertainty = statisticWrapper.resultMap?.get(HeartGradeEnum.UNCERTAINTY.name) ?: 0

        findViewById<TextView>(R.id.leftSummaryInfo).text = buildSummaryInfo(forString(R.string.normal), noAbnormal + sinusRhythm)
        // Abnormal is the total minus everything that is normal, sinus rhythm, noise or uncertain.
        // For example, with total 20, normal 10, sinus 3, noise 2 and uncertainty 1, this shows 4.
        findViewById<TextView>(R.id.middleSummaryInfo).text = buildSummaryInfo(forString(R.string.abnormal), totalCount - noAbnormal - sinusRhythm - ecgNoise - uncertainty)
        findViewById<TextView>(R.id.rightSummaryInfo).text = buildSummaryInfo(forString(R.string.total_measure_count), totalCount)
        setLegends(statisticWrapper)

        // The list order is the display order in ecgDataList. The first row is the all-data total,
        // and its key is empty rather than a grade name.
        val list = arrayListOf(
            HeartEcgSummaryStatisticVo(forString(R.string.all_data), "", totalCount),
            HeartEcgSummaryStatisticVo(forString(R.string.abnormal_unseen), HeartGradeEnum.NORMAL.name, noAbnormal),
            HeartEcgSummaryStatisticVo(forString(R.string.sinus_rhythm), HeartGradeEnum.SINUS_RHYTHM.name, sinusRhythm),
            HeartEcgSummaryStatisticVo(forString(R.string.af), HeartGradeEnum.AF.name, statisticWrapper.resultMap?.get(HeartGradeEnum.AF.name) ?: 0),
            HeartEcgSummaryStatisticVo(forString(R.string.ventricular_premature_beats), HeartGradeEnum.VENTRICULAR_PREMATURE_BEATS.name, statisticWrapper.resultMap?.get(HeartGradeEnum.VENTRICULAR_PREMATURE_BEATS.name) ?: 0),
            HeartEcgSummaryStatisticVo(forString(R.string.atrial_premature_beats), HeartGradeEnum.ATRIAL_PREMATURE_BEATS.name, statisticWrapper.resultMap?.get(HeartGradeEnum.ATRIAL_PREMATURE_BEATS.name) ?: 0),
            HeartEcgSummaryStatisticVo(forString(R.string.supraventricular_premature_beats), HeartGradeEnum.SUPRAVENTRICULAR_PREMATURE_BEATS.name, statisticWrapper.resultMap?.get(HeartGradeEnum.SUPRAVENTRICULAR_PREMATURE_BEATS.name) ?: 0),
            HeartEcgSummaryStatisticVo(forString(R.string.low_hr), HeartGradeEnum.LOW_RATE.name, statisticWrapper.resultMap?.get(HeartGradeEnum.LOW_RATE.name) ?: 0),
            HeartEcgSummaryStatisticVo(forString(R.string.high_hr), HeartGradeEnum.HIGH_RATE.name, statisticWrapper.resultMap?.get(HeartGradeEnum.HIGH_RATE.name) ?: 0),
            HeartEcgSummaryStatisticVo(forString(R.string.ecg_noise), HeartGradeEnum.NOISE.name, ecgNoise),
            HeartEcgSummaryStatisticVo(forString(R.string.irregular_heart_rate), HeartGradeEnum.IRREGULAR.name, statisticWrapper.resultMap?.get(HeartGradeEnum.IRREGULAR.name) ?: 0),
            HeartEcgSummaryStatisticVo(forString(R.string.uncertainty), HeartGradeEnum.UNCERTAINTY.name, uncertainty)
        )
        adapter.setData(list)

        // Drops the all-data row so the pie only has per-category slices: the 12 rows become 11
        // entries.
        val pieChartList = list.map { it.toPieItem() }.toMutableList().apply {
            removeFirst()
        }
        // If every slice value matches what was last drawn, the method returns before touching the
        // chart, which avoids redrawing on each resume.
        if (comparePieEntryList(pieChartList, entryList)) return
        entryList.clear()
        entryList.addAll(pieChartList)
        // The last argument is true only when at least one measurement exists.
        fillEcgCountData(pieChartList, findViewById(R.id.ecgCountPieChart), totalCount > 0)
    }

    /**
     * Keeps the pie entries last passed to the chart. It starts empty, so the first call always
     * differs in size and always draws.
     */
    private val entryList = mutableListOf<PieEntry>()

    /**
     * Writes eight legend labels in the form "title: count" plus the times suffix. A missing count
     * shows as 0.
     */
    private fun setLegends(statisticWrapper: HeartEcgStatistic) {
        findViewById<TextView>(R.id.label1).text = "${forString(R.string.abnormal_unseen)}: ${statisticWrapper.resultMap?.get(HeartGradeEnum.NORMAL.name) ?: 0}${forString(R.string.times)}"
        findViewById<TextView>(R.id.label2).text = "${forString(R.string.sinus_rhythm)}: ${statisticWrapper.resultMap?.get(HeartGradeEnum.SINUS_RHYTHM.name) ?: 0}${forString(R.string.times)}"
        findViewById<TextView>(R.id.label3).text = "${forString(R.string.af)}: ${statisticWrapper.resultMap?.get(HeartGradeEnum.AF.name) ?: 0}${forString(R.string.times)}"

        // The premature-beat legend sums four grades; for example, high 1, supraventricular 2,
        // ventricular 3 and atrial 0 show as 6. PREMATURE_BEATS_HIGH is used only here and not in
        // the list or pie.
        val preBeatsCount =
            (statisticWrapper.resultMap?.get(HeartGradeEnum.PREMATURE_BEATS_HIGH.name) ?: 0) +
                    (statisticWrapper.resultMap?.get(HeartGradeEnum.SUPRAVENTRICULAR_PREMATURE_BEATS.name) ?: 0) +
                    (statisticWrapper.resultMap?.get(HeartGradeEnum.VENTRICULAR_PREMATURE_BEATS.name) ?: 0) +
                    (statisticWrapper.resultMap?.get(HeartGradeEnum.ATRIAL_PREMATURE_BEATS.name) ?: 0)
        findViewById<TextView>(R.id.label4).text = "${forString(R.string.pre_beat)}: ${preBeatsCount}${forString(R.string.times)}"

        findViewById<TextView>(R.id.label5).text = "${forString(R.string.low_hr)}: ${statisticWrapper.resultMap?.get(HeartGradeEnum.LOW_RATE.name) ?: 0}${forString(R.string.times)}"
        findViewById<TextView>(R.id.label6).text = "${forString(R.string.high_hr)}: ${statisticWrapper.resultMap?.get(HeartGradeEnum.HIGH_RATE.name) ?: 0}${forString(R.string.times)}"
        findViewById<TextView>(R.id.label7).text = "${forString(R.string.irregular_heart_rate)}: ${statisticWrapper.resultMap?.get(HeartGradeEnum.IRREGULAR.name) ?: 0}${forString(R.string.times)}"
        findViewById<TextView>(R.id.label8).text = "${forString(R.string.ecg_noise)}: ${statisticWrapper.resultMap?.get(HeartGradeEnum.NOISE.name) ?: 0}${forString(R.string.times)}"
    }

    /**
     * If the latest ECG cannot be loaded, the method returns early and the preview keeps whatever
     * it showed before.
     */
    private suspend fun getEcgPreviewInfo() {
        val m = getLatestEcg() ?: return
        // The list is first set to a fresh Ecg() and then replaced by the fetched one, so the
        // adapter ends with exactly one item.
        ecgPreAdapter.setData(mutableListOf(Ecg()))
        ecgPreAdapter.setData(mutableListOf(m))
        // The full rebind is queued on the UI thread and runs after the current message, not
        // immediately.
        window.decorView.post {
            ecgPreAdapter.notifyDataSetChanged()
        }
    }

    /**
     * tryAwait yields null instead of throwing when the request or parsing fails. This request has
     * no cache fallback.
     */
    private suspend fun getLatestEcg(): Ecg? {
        return getRequest("/measure/ecg/getLatestOne", paramMap = hashMapOf("uid" to UserConfigMMKV.selectedFamilyId)).toParser(object : ResultBodyDataParser<Ecg>() {}).tryAwait()
    }

    /**
     * Requests the first page of ECG records with a page size of three, with cache fallback. await
     * throws if both network and cache fail.
     */
    private suspend fun getEcgPreList(): List<HeartEcgRecordWrapper.HeartEcgRecord> {
        return getRequest(
            "/measure/ecg/list",
            paramMap = hashMapOf<String, Any?>(
                "measureItemType" to "heart_ecg",
                "uid" to UserConfigMMKV.selectedFamilyId,
                "pageNum" to 1,
                "pageSize" to 3
            ),
            cacheMode = CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE
        ).toParser(object : ResultBodyArrayParser<HeartEcgRecordWrapper.HeartEcgRecord>() {}).await()
    }

    /**
     * Loads one ECG by its duid for the selected member, with cache fallback.
     */
    private suspend fun getEcgDetail(duid: String): Ecg {
        return getRequest(
            "/measure/ecg/getOne",
            paramMap = hashMapOf("duid" to duid, "uid" to UserConfigMMKV.selectedFamilyId),
            cacheMode = CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE
        ).toParser(object : ResultBodyDataParser<Ecg>() {}).await()
    }

    /**
     * Builds a two-line label: the title in the text_4 theme color, then the count at 1.5 times
     * the size followed by the times suffix. For example, ("Normal", 13) gives "Normal" on one
     * line and "13" plus the suffix on the next.
     */
    private fun buildSummaryInfo(title: String, count: Int) =
        buildSpannedString {
            inSpans(ForegroundColorSpan(ResKit.forAttrColor(this@HeartEcgSummaryXtActivity, R.attr.text_4))) {
                appendLine(title)
            }
            inSpans(RelativeSizeSpan(1.5f)) {
                append(count.toString())
            }
            append(forString(R.string.times))
        }

    /**
     * 比较两个列表中各项的值是否相等
     */
    private fun comparePieEntryList(list1: List<PieEntry>, list2: List<PieEntry>): Boolean {
        // Only entry values are compared, by position; labels are ignored, so the same numbers in
        // the same order count as equal.
        if (list1.size != list2.size) {
            return false
        }

        for (i in list1.indices) {
            if (list1[i].value != list2[i].value) {
                return false
            }
        }

        return true
    }

    /**
     * Turns a category row into a pie slice, using its count as the value and a label chosen by
     * key. Both ventricular keys share one label. Any other key, such as the all-data row's, gets
     * no_analyze_result_yet.
     */
    private fun HeartEcgSummaryStatisticVo.toPieItem() = PieEntry(
        value.toFloat(),
        forString(
            when (key) {
                // The pie labels NORMAL with no_abnormal, while the list row uses abnormal_unseen.
                HeartGradeEnum.NORMAL.name -> R.string.no_abnormal
                HeartGradeEnum.SINUS_RHYTHM.name -> R.string.sinus_rhythm
                HeartGradeEnum.HIGH_RATE.name -> R.string.high_hr
                HeartGradeEnum.LOW_RATE.name -> R.string.low_hr
                HeartGradeEnum.IRREGULAR.name -> R.string.irregular_heart_rate
                HeartGradeEnum.AF.name -> R.string.af
                HeartGradeEnum.ATRIAL_PREMATURE_BEATS.name -> R.string.atrial_premature_beats
                HeartGradeEnum.VENTRICULAR_PREMATURE_BEATS.name,
                HeartGradeEnum.VENTRICULAR_PREMATURE_BEATS_HIGH.name -> R.string.ventricular_premature_beats

                HeartGradeEnum.SUPRAVENTRICULAR_PREMATURE_BEATS.name -> R.string.supraventricular_premature_beats
                HeartGradeEnum.NOISE.name -> R.string.ecg_noise
                HeartGradeEnum.UNCERTAINTY.name -> R.string.uncertainty
                else -> R.string.no_analyze_result_yet
            }
        )
    )

    companion object {
        // Shows a category title and its count, one row per HeartEcgSummaryStatisticVo.
        class RecordAdapter(context: Context) : ListAdapter<HeartEcgSummaryStatisticVo>(context, null) {
            override fun setViewLayout(type: Int): Int {
                return R.layout.item_rv_ecg_summary_data
            }

            override fun fillContent(holder: BaseRecyclerAdapter.Holder, position: Int, entity: HeartEcgSummaryStatisticVo) {
                holder.containerView!!.run {
                    findViewById<TextView>(R.id.itemTitle).text = entity.title
                    // A zero count is shown as blank text instead of "0".
                    findViewById<TextView>(R.id.itemData).text = if (entity.value == 0) "" else entity.value.toString()
                }
            }

        }

        // Renders each Ecg as a preview card with a waveform slice, start time and result label.
        class EcgPreAdapter(context: Context) : ListAdapter<Ecg>(context, null) {
            override fun setViewLayout(type: Int): Int {
                return R.layout.item_rv_ecg_preview
            }

            override fun fillContent(holder: BaseRecyclerAdapter.Holder, position: Int, entity: Ecg) {
                holder.containerView!!.run {
                    // An ECG with startTime 0 shows the loading view and placeholder dashes. It
                    // skips parsing and drawing entirely.
                    if (entity.startTime == 0L) {
                        UIKit.gone(findViewById<View>(R.id.ecgDiagramPre))
                        UIKit.visible(findViewById<View>(R.id.loadingView))

                        findViewById<TextView>(R.id.dateTime).text = "--:--"
                        findViewById<TextView>(R.id.title).text = "--"
                        return@run
                    }
                    UIKit.visible(findViewById<View>(R.id.ecgDiagramPre))
                    UIKit.gone(findViewById<View>(R.id.loadingView))

                    // originSign is parsed as a JSON array of samples. Both an empty value and a
                    // parse failure fall back to a single 0 sample, so the diagram always gets a
                    // non-empty list.
                    val originSignList = try {
                        if (entity.originSign.isNullOrEmpty()) {
                            arrayListOf(0)
                        } else {
                            JsonKit.getInstance().fromJson<MutableList<Int>>(
                                entity.originSign!!,
                                ArrayList::class.java
                            )
                        }
                    } catch (_: Exception) {
                        arrayListOf(0)
                    }

                    // only the first five seconds of the signal are drawn
                    val previewData = if (originSignList.size <= entity.frequency * 5) originSignList else originSignList.subList(0, entity.frequency * 5)
                    // For example, at frequency 250, a 3000-sample list is cut to its first 1250
                    // samples, while a 900-sample list is drawn whole.
                    findViewById<PreEcgDiagram>(R.id.ecgDiagramPre).setData(entity.frequency, previewData)

                    // startTime is formatted as month/day and 24-hour time, for example "03/07
                    // 14:05".
                    findViewById<TextView>(R.id.dateTime).text = TimeKit.toPatternString(entity.startTime, "MM/dd HH:mm")

                    // Maps the numeric ecgResult to a label by gradeCode; any unlisted code shows
                    // no_analyze_result_yet.
                    findViewById<TextView>(R.id.title).setText(
                        when (entity.ecgResult) {
                            HeartGradeEnum.NORMAL.gradeCode -> R.string.no_abnormal
                            HeartGradeEnum.SINUS_RHYTHM.gradeCode -> R.string.sinus_rhythm
                            HeartGradeEnum.HIGH_RATE.gradeCode -> R.string.high_hr
                            HeartGradeEnum.LOW_RATE.gradeCode -> R.string.low_hr
                            HeartGradeEnum.AF.gradeCode -> R.string.af
                            HeartGradeEnum.ATRIAL_PREMATURE_BEATS.gradeCode -> R.string.atrial_premature_beats
                            HeartGradeEnum.VENTRICULAR_PREMATURE_BEATS.gradeCode,
                            HeartGradeEnum.VENTRICULAR_PREMATURE_BEATS_HIGH.gradeCode -> R.string.ventricular_premature_beats

                            HeartGradeEnum.SUPRAVENTRICULAR_PREMATURE_BEATS.gradeCode -> R.string.supraventricular_premature_beats
                            HeartGradeEnum.IRREGULAR.gradeCode -> R.string.irregular_heart_rate
                            HeartGradeEnum.NOISE.gradeCode -> R.string.ecg_noise
                            HeartGradeEnum.UNCERTAINTY.gradeCode -> R.string.uncertainty
                            else -> R.string.no_analyze_result_yet
                        }
                    )
                }
            }
        }
    }
}
