/*
 * Shows one day of heart measurements for the selected family member: a heart-rate line chart, a
 * PPG pie chart with count labels, an ECG pie chart with nine labels, and an HRV line chart. The
 * day comes from the "arg1" extra, or is the current day if the extra is missing. initialize sets
 * cal to that day, and the request builders read cal. doExtra fetches four results and posts each
 * to its LiveData. A failed request posts null, or an empty list for HRV. Observers registered in
 * bindEvent turn each value into text and chart data.
 */
package com.mellabex.health.module.data.heart

import android.content.res.ColorStateList
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.rxLifeScope
import com.github.mikephil.charting.charts.PieChart
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.data.PieData
import com.github.mikephil.charting.data.PieDataSet
import com.github.mikephil.charting.data.PieEntry
import com.zenlenix.jkit.ResKit
import com.zenlenix.jkit.TimeKit
import com.zenlenix.jkit.UIKit
import com.zenlenix.jkit.setCompoundDrawable
import com.mellabex.health.R
import com.mellabex.health.common.CommonActivity
import com.mellabex.health.entity.HRVResult
import com.mellabex.health.entity.HeartEcgStatistic
import com.mellabex.health.entity.HeartGradeEnum
import com.mellabex.health.entity.HeartRatePack
import com.mellabex.health.entity.TotalPPGStatistic
import com.mellabex.health.mmkv.UserConfigMMKV
import com.mellabex.health.network.execute
import com.mellabex.health.network.getRequest
import com.mellabex.health.tools.changeTimeToStamp
import com.mellabex.health.tools.fillHeartRateDailyChartData
import com.mellabex.health.tools.forColor
import com.mellabex.health.tools.forString
import com.mellabex.health.tools.getModuleData
import com.mellabex.health.tools.setEcgCountPieChartStyle
import com.mellabex.health.tools.setHeartRateDailyChartStyle
import com.mellabex.health.tools.setLineStyle
import com.mellabex.health.tools.timeInMillisToDayPosition
import java.util.Calendar
import kotlinx.android.synthetic.main.activity_heart_daily_data.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withContext
import rxhttp.tryAwait
import rxhttp.toParser
import rxhttp.wrapper.cahce.CacheMode
import rxhttp.async

class HeartDailyDataActivity : CommonActivity() {
    /**
     * Each holds the latest result of one request. A null value is drawn as zero counts or "--".
     */
    private val heartRateLiveData = MutableLiveData<HeartRatePack>()
    private val ppgLiveData = MutableLiveData<TotalPPGStatistic>()
    private val ecgStatLiveData = MutableLiveData<HeartEcgStatistic>()
    private val hrvLiveData = MutableLiveData<List<HRVResult>>()

    /**
     * initialize sets this once to the shown day. Chart x positions and the start and end
     * timestamps sent in requests are derived from it.
     */
    private val cal = Calendar.getInstance()

    /**
     * A yyyy-MM-dd string. When the extra is absent it is the current time in the same pattern. It
     * is also sent unchanged as dateStr.
     */
    private val date by lazy {
        intent.getStringExtra("arg1") ?: TimeKit.toPatternString(System.currentTimeMillis(), "yyyy-MM-dd")
    }

    override fun initialize() {
        // Parsed with the same pattern it was written in, so the title, chart positions and
        // requests all refer to this day rather than to the current time.
        cal.timeInMillis = changeTimeToStamp(date, "yyyy-MM-dd")
        setAppBarTitle(
            "${TimeKit.toPatternString(cal, forString(R.string.pattern_mm_dd))}${forString(R.string.heart_monitor_data)}"
        )
        val ctx = this

        setHeartRateDailyChartStyle(ctx, hrChart, nestedScrollView)
        // The PPG pie uses the local style defined below. The ECG pie uses the shared tool style.
        setPieChartStyle(ppgChart)
        setEcgCountPieChartStyle(ctx, ecgCountPieChart)

        // The HRV chart reuses the daily heart-rate style. setHrvData then pins its x axis to
        // 0..144.
        setHeartRateDailyChartStyle(ctx, hrvChart, nestedScrollView)
    }

    override fun setViewLayout() = R.layout.activity_heart_daily_data

    override fun bindEvent() {
        this.appBarLeftButton.setOnClickListener { this.onBackPressedSupport() }

        // A null pack gives a count of 0 and "--" for max, min and average. Values are truncated
        // by toInt, so 72.9 shows as 72.
        heartRateLiveData.observe(this) { heartRatePack ->
            val countHeartRate = heartRatePack?.valueList?.size ?: 0
            val maxHeartRate = heartRatePack?.summary?.maxHr?.toInt()?.toString() ?: "--"
            val minHeartRate = heartRatePack?.summary?.minHr?.toInt()?.toString() ?: "--"
            val averageHeartRate = heartRatePack?.summary?.avgHr?.toInt()?.toString() ?: "--"

            this.hrMeasureInfo.text = String.format(
                forString(R.string.format_hr_daily_measure_info),
                countHeartRate,
                maxHeartRate,
                minHeartRate,
                averageHeartRate
            )

            // A missing list is passed as an empty one, so the chart fill still runs.
            fillHeartRateDailyChartData(cal, heartRatePack?.valueList ?: arrayListOf(), this, hrChart)
        }

        // The total is the sum of all eight PPG counters, or 0 for null. For example, normal 5,
        // irregular 2 and af 1 give 8.
        ppgLiveData.observe(this) { ppgData ->
            val countPpg = if (ppgData == null) 0 else ppgData.af
                .plus(ppgData.irregular)
                .plus(ppgData.normal)
                .plus(ppgData.highRate)
                .plus(ppgData.lowRate)
                .plus(ppgData.highPrematureBeats)
                .plus(ppgData.middlePrematureBeats)
                .plus(ppgData.prematureBeats)

            this.ppgMeasureInfo.text = String.format(
                forString(R.string.format_measure_total_count),
                countPpg
            )

            // Groups irregular, high-rate and low-rate counts into one label. setPPgData gives
            // these same three slices one shared colour.
            val countVariantPulseRate = (ppgData?.irregular ?: 0)
                .plus(ppgData?.highRate ?: 0)
                .plus(ppgData?.lowRate ?: 0)

            // The three premature-beat counters form one label and one pie slice.
            val countPrematureBeat = (ppgData?.prematureBeats ?: 0)
                .plus(ppgData?.highPrematureBeats ?: 0)
                .plus(ppgData?.middlePrematureBeats ?: 0)

            // Labels are cleared before rebuilding so that each emission does not append a second
            // set. Their order and tints match the slice colours in setPPgData.
            this.ppgLabelLayout.removeAllViews()
            this.ppgLabelLayout.addView(
                buildEntryLabel(
                    R.color.label_normal,
                    R.string.normal_data,
                    ppgData?.normal ?: 0
                )
            )
            this.ppgLabelLayout.addView(
                buildEntryLabel(
                    R.color.label_1,
                    R.string.irregular_heart_rate,
                    countVariantPulseRate
                )
            )
            this.ppgLabelLayout.addView(
                buildEntryLabel(
                    R.color.label_warning,
                    R.string.suspected_premature_beat,
                    countPrematureBeat
                )
            )
            this.ppgLabelLayout.addView(
                buildEntryLabel(
                    R.color.label_error,
                    R.string.suspected_atrial_fibrillation,
                    ppgData?.af ?: 0
                )
            )

            // The pie is only refilled when data exists. With null it keeps whatever it last
            // showed.
            ppgData?.let { setPPgData(it) }
        }

        ecgStatLiveData.observe(this) { stat ->
            this.ecgMeasureInfo.text = String.format(
                forString(R.string.format_measure_total_count),
                stat?.totalCount
            )
            // Nine categories are looked up by enum name in resultMap, and a missing key counts 0.
            // Index 3 adds atrial and supraventricular premature beats together. setEcgData
            // depends on these index positions.
            val countList = MutableList(9) { 0 }
            countList[0] = stat?.resultMap?.get(HeartGradeEnum.NORMAL.name) ?: 0
            countList[1] = stat?.resultMap?.get(HeartGradeEnum.SINUS_RHYTHM.name) ?: 0
            countList[2] = stat?.resultMap?.get(HeartGradeEnum.AF.name) ?: 0
            countList[3] = (stat?.resultMap?.get(HeartGradeEnum.ATRIAL_PREMATURE_BEATS.name) ?: 0) +
                    (stat?.resultMap?.get(HeartGradeEnum.SUPRAVENTRICULAR_PREMATURE_BEATS.name) ?: 0)
            countList[4] = stat?.resultMap?.get(HeartGradeEnum.LOW_RATE.name) ?: 0
            countList[5] = stat?.resultMap?.get(HeartGradeEnum.HIGH_RATE.name) ?: 0
            countList[6] = stat?.resultMap?.get(HeartGradeEnum.UNCERTAINTY.name) ?: 0
            countList[7] = stat?.resultMap?.get(HeartGradeEnum.NOISE.name) ?: 0
            countList[8] = stat?.resultMap?.get(HeartGradeEnum.IRREGULAR.name) ?: 0
            // Each label reads "title: N" followed by the times suffix, for example a normal count
            // of 4 shown after the no_abnormal text.
            this.label1.text = "${forString(R.string.no_abnormal)}: ${countList[0]}${forString(R.string.times)}"
            this.label2.text = "${forString(R.string.sinus_rhythm)}: ${countList[1]}${forString(R.string.times)}"
            this.label3.text = "${forString(R.string.af)}: ${countList[2]}${forString(R.string.times)}"
            this.label4.text = "${forString(R.string.pre_beat)}: ${countList[3]}${forString(R.string.times)}"
            this.label5.text = "${forString(R.string.low_hr)}: ${countList[4]}${forString(R.string.times)}"
            this.label6.text = "${forString(R.string.high_hr)}: ${countList[5]}${forString(R.string.times)}"
            this.label7.text = "${forString(R.string.uncertainty)}: ${countList[6]}${forString(R.string.times)}"
            this.label8.text = "${forString(R.string.ecg_noise)}: ${countList[7]}${forString(R.string.times)}"
            this.label9.text = "${forString(R.string.irregular_heart_rate)}: ${countList[8]}${forString(R.string.times)}"

            // Receives all nine counts but merges them into five slices.
            setEcgData(countList)
        }

        // doExtra never posts null here, so size is 0 when the request fails.
        hrvLiveData.observe(this) { hrvList ->
            this.hrvMeasureInfo.text = String.format(
                forString(R.string.format_measure_total_count),
                hrvList.size
            )

            setHrvData(hrvList)
        }
    }

    override fun doExtra() {
        // The block after the request body is passed null, and the last two lambdas show and
        // dismiss a loading dialog.
        execute(this.rxLifeScope, {
            val asyncHeartRate = getHrDataAsync()
            val asyncPpg = getPPGDataAsync()
            val asyncEcg = getEcgStatisticAsync()
            val asyncHrv = getHrvDataAsync()

            // tryAwait yields null instead of throwing when a request fails, so one failing source
            // does not stop the others being posted.
            val result = asyncHeartRate.tryAwait()
            // The response is a module list. Only the "heart_rate" module's hrPack is used.
            val heartRateList = result?.run { getModuleData(this, "heart_rate") }
            val heartRateData = heartRateList?.itemData?.hrPack

            // postValue is used so the values reach the observers on the main thread wherever this
            // block runs.
            heartRateLiveData.postValue(heartRateData)
            ppgLiveData.postValue(asyncPpg.tryAwait())
            ecgStatLiveData.postValue(asyncEcg.tryAwait())
            // A failed HRV request becomes an empty list, so the observer shows 0 and setHrvData
            // returns early.
            hrvLiveData.postValue(asyncHrv.tryAwait() ?: arrayListOf())
        }, null, {
            this.showProgressDialog(R.string.loading)
        }, {
            this.dismissProgressDialog()
        })
    }

    /**
     * 获取心率数据
     */
    private suspend fun getHrDataAsync() = withContext(Dispatchers.IO) { supervisorScope {
        // Unlike the other three requests, this one identifies the day by the date string, not by
        // start and end timestamps. It sends both the family and the main user id.
        val map = HashMap<String, Any?>()
        map["familyUserId"] = UserConfigMMKV.selectedFamilyId
        map["mainUserId"] = UserConfigMMKV.user?.uid
        map["cardType"] = "Heart"
        map["dateRange"] = 1
        map["dateStr"] = date
        // With this cache mode, rxhttp tries the network first and falls back to a cached response
        // on failure. The parsed result is started as a Deferred in the supervisorScope.
        getRequest(
            "/user/module/getMeasureDataBox",
            map,
            false,
            false,
            CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE
        ).toParser(HeartModuleListParser()).async(this)
    } }

    /**
     * The PPG daily count request bounds the day with minTime and maxTime taken from cal. It sends
     * the selected family id as uid.
     */
    private suspend fun getPPGDataAsync() = withContext(Dispatchers.IO) { supervisorScope {
        val map = HashMap<String, Any?>()
        map["dateType"] = "DAY"
        map["maxTime"] = TimeKit.endTimeInMillisOfToday(cal)
        map["minTime"] = TimeKit.startTimeInMillisOfToday(cal)
        map["uid"] = UserConfigMMKV.selectedFamilyId
        getRequest(
            "/heart/ppg/result/countV2",
            map,
            false,
            false,
            CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE
        ).toParser(HeartPpgStatisticParser()).async(this)
    } }

    /**
     * Requests statistics for ECG measurements only, within cal's start and end of day.
     */
    private suspend fun getEcgStatisticAsync() = withContext(Dispatchers.IO) { supervisorScope {
        val postData = hashMapOf<String, Any?>()
        postData["measureItemType"] = "heart_ecg"
        postData["uid"] = UserConfigMMKV.selectedFamilyId
        postData["beginTimestamp"] = TimeKit.startTimeInMillisOfToday(cal)
        postData["endTimestamp"] = TimeKit.endTimeInMillisOfToday(cal)
        getRequest(
            "/measure/ecg/getStatistic",
            postData,
            false,
            false,
            CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE
        ).toParser(HeartEcgStatisticParser()).async(this)
    } }

    /**
     * 获取该日期内的所有的HRV数据
     */
    private suspend fun getHrvDataAsync() = withContext(Dispatchers.IO) { supervisorScope {
        // Requests the HRV results recorded between cal's start and end of day.
        val map = HashMap<String, Any?>()
        map["uid"] = UserConfigMMKV.selectedFamilyId
        map["startTimestamp"] = TimeKit.startTimeInMillisOfToday(cal)
        map["endTimestamp"] = TimeKit.endTimeInMillisOfToday(cal)
        getRequest(
            "/ppg/ppg/hrv/list",
            map,
            false,
            false,
            CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE
        ).toParser(HeartHrvListParser()).async(this)
    } }

    private fun setHrvData(hrvList: List<HRVResult>) {
        // With no results the chart is left untouched, so it keeps its no-data text or its
        // previous data.
        if (hrvList.isEmpty()) {
            return
        }
        // A fixed range keeps each point at its time-of-day position whatever times are present.
        this.hrvChart.xAxis.axisMinimum = 0F
        this.hrvChart.xAxis.axisMaximum = 144F

        val startTimeOfDay = TimeKit.startTimeInMillisOfToday(cal)
        val entries = arrayListOf<Entry>()
        hrvList.onEach {
            // assessTime is converted to an x position relative to the start of the day. The y
            // value is the average HRV.
            val position = it.assessTime.timeInMillisToDayPosition(startTimeOfDay)
            entries.add(Entry(position.toFloat(), it.avgHrv.toFloat()))
        }
        val lineDataSet = LineDataSet(entries, "")
        setLineStyle(this, lineDataSet)
        // The line style may enable fill, so it is turned off here after the style is applied.
        lineDataSet.setDrawFilled(false)
        this.hrvChart.data = LineData(lineDataSet)
        // notifyDataSetChanged recomputes the chart from the new data, and invalidate then redraws
        // it.
        this.hrvChart.notifyDataSetChanged()
        this.hrvChart.invalidate()
    }

    private fun setEcgData(countList: List<Int>) {
        // If all counts are zero no pie is built, so the chart shows its no-data state instead of
        // an empty ring.
        if (countList.all { it == 0 }) {
            return
        }

        val pieEntryList = arrayListOf<PieEntry>()
        val colorList = arrayListOf<Int>()

        // No abnormality and sinus rhythm form one normal slice. For example, 3 and 2 give a slice
        // of 5.
        val countN = countList[0] + countList[1]
        pieEntryList.add(PieEntry(countN.toFloat()))
        colorList.add(forColor(R.color.label_normal))

        pieEntryList.add(PieEntry(countList[2].toFloat()))
        colorList.add(forColor(R.color.label_4))

        pieEntryList.add(PieEntry(countList[3].toFloat()))
        colorList.add(forColor(R.color.label_error))

        // Low rate, high rate, uncertainty and irregular merge into one slice. Noise at index 7
        // gets its own neutral-coloured slice.
        val countI = countList[4] + countList[5] + countList[6] + countList[8]
        pieEntryList.add(PieEntry(countI.toFloat()))
        colorList.add(forColor(R.color.label_1))

        pieEntryList.add(PieEntry(countList[7].toFloat()))
        colorList.add(forColor(R.color.divider_1))

        val ecgDataSet = PieDataSet(pieEntryList, "")
        // Slice values are not drawn because the nine text labels already show the counts.
        ecgDataSet.setDrawValues(false)
        // Colours are matched to entries by position, so both lists must be appended in the same
        // order.
        ecgDataSet.setColors(colorList)
        this.ecgCountPieChart.data = PieData(ecgDataSet)
        this.ecgCountPieChart.notifyDataSetChanged()
        this.ecgCountPieChart.invalidate()
    }

    private fun setPPgData(ppgData: TotalPPGStatistic) {
        // The list is sized to six placeholders, and each one is replaced below in slice order.
        val entryList = MutableList(6) { PieEntry(0F) }
        entryList[0] = PieEntry(
            ppgData.normal.toFloat(),
            "${forString(R.string.normal_data)}: ${ppgData.normal}${forString(R.string.times)}"
        )
        entryList[1] = PieEntry(
            ppgData.irregular.toFloat(),
            "${forString(R.string.irregular_heart_rate)}: ${ppgData.irregular}${forString(R.string.times)}"
        )
        entryList[2] = PieEntry(
            ppgData.highRate.toFloat(),
            "${forString(R.string.hr_too_high)}: ${ppgData.highRate}${forString(R.string.times)}"
        )
        entryList[3] = PieEntry(
            ppgData.lowRate.toFloat(),
            "${forString(R.string.hr_too_low)}: ${ppgData.lowRate}${forString(R.string.times)}"
        )
        // Combines the three premature-beat levels, matching countPrematureBeat in the observer.
        val countPrematureBeat = ppgData.prematureBeats + ppgData.middlePrematureBeats + ppgData.highPrematureBeats
        entryList[4] = PieEntry(
            countPrematureBeat.toFloat(),
            "${forString(R.string.suspected_premature_beat)}: $countPrematureBeat${forString(R.string.times)}"
        )
        entryList[5] = PieEntry(
            ppgData.af.toFloat(),
            "${forString(R.string.suspected_atrial_fibrillation)}: ${ppgData.af}${forString(R.string.times)}"
        )

        val ppgDataSet = PieDataSet(entryList, "")
        // Values and entry labels are both hidden on this chart, and the counts appear in
        // ppgLabelLayout instead.
        ppgDataSet.setDrawValues(false)
        // Entries 1 to 3 share label_1, so irregular, high and low rate read as one colour group,
        // like the grouped label above. Six colours match the six entries in order.
        val colorList = arrayListOf(
            forColor(R.color.label_normal),
            forColor(R.color.label_1),
            forColor(R.color.label_1),
            forColor(R.color.label_1),

            forColor(R.color.label_warning),
            forColor(R.color.label_error)
        )
        ppgDataSet.setColors(colorList)
        this.ppgChart.data = PieData(ppgDataSet)
        this.ppgChart.notifyDataSetChanged()
        this.ppgChart.invalidate()
    }

    /**
     * Builds one PPG legend row reading "title: count" with the times suffix.
     */
    private fun buildEntryLabel(@ColorRes tintResId: Int, @StringRes titleResId: Int, count: Int): TextView {
        val ctx = this

        val label = TextView(ctx)
        // A tint id of 0 omits the dot marker and its padding.
        if (tintResId != 0) {
            label.setCompoundDrawable(R.drawable.ic_normal_dot_marker)
            label.compoundDrawableTintList = ColorStateList.valueOf(forColor(tintResId))
            label.compoundDrawablePadding = UIKit.dp2px(ctx, 5)
        }
        // Uses 10dp padding on all sides, text colour from the theme's text_1 attribute, and 14sp
        // text.
        val spacing = UIKit.dp2px(ctx, 10)
        label.setPadding(spacing, spacing, spacing, spacing)
        label.setTextColor(ResKit.forAttrColor(ctx, R.attr.text_1))
        label.textSize = 14F
        label.text = "${forString(titleResId)}: $count${forString(R.string.times)}"
        return label
    }

    /**
     * Touch, rotation, legend and description are all off because the counts appear in separate
     * labels. The no-data text shows until setPPgData supplies data. The hole covers 60 percent of
     * the radius and the translucent ring reaches 70 percent.
     */
    private fun setPieChartStyle(pieChart: PieChart) {
        pieChart.setNoDataTextColor(ResKit.forAttrColor(this, R.attr.colorPrimary))
        pieChart.setNoDataText(forString(R.string.no_data))
        pieChart.setDrawCenterText(true)
        pieChart.setCenterText(forString(R.string.measured_data_ratio))
        pieChart.setDrawEntryLabels(false)
        pieChart.minOffset = 0f
        pieChart.description.isEnabled = false
        pieChart.setTouchEnabled(false)
        pieChart.setRotationEnabled(false)
        pieChart.holeRadius = 60f
        pieChart.transparentCircleRadius = 70f
        pieChart.legend.isEnabled = false
    }
}
