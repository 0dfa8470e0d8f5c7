/*
 * Shows one day's sleep summary and night-time SpO2 figures for the date in the "arg1" extra, or
 * today if it is absent. doExtra requests the Sleep card and then the SpO2 card from the same
 * endpoint, and posts each result to its own LiveData. Observers registered in bindEvent turn each
 * pack into text and a chart. cal is set from the date in initialize and is read again by the SpO2
 * observer when it fills the chart.
 */
package com.mellabex.health.module.data.sleep

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.rxLifeScope

import com.github.mikephil.charting.charts.BarChart
import com.google.android.flexbox.FlexboxLayout
import com.zenlenix.jkit.TimeKit
import com.mellabex.health.R
import com.mellabex.health.common.CommonActivity
import com.mellabex.health.entity.SleepDurationDailyPack
import com.mellabex.health.entity.Spo2hPack
import com.mellabex.health.mmkv.UserConfigMMKV
import com.mellabex.health.network.execute
import com.mellabex.health.network.getRequest
import com.mellabex.health.tools.changeTimeToStamp
import com.mellabex.health.tools.fillSleepDurationDailyChartData
import com.mellabex.health.tools.fillSpo2hChartData
import com.mellabex.health.tools.forString
import com.mellabex.health.tools.getModuleData
import com.mellabex.health.tools.setSpo2hDailyChartStyle
import com.mellabex.health.view.SleepDiagram

import java.util.Calendar
import java.util.HashMap

import kotlin.math.roundToInt

import rxhttp.toParser
import rxhttp.wrapper.cahce.CacheMode

class SleepDailyDataActivity : CommonActivity() {

    override fun setViewLayout(): Int = R.layout.activity_sleep_daily_data

    /**
     * Holds the selected day as parsed from date; it sets the title and is passed to
     * fillSpo2hChartData.
     */
    private val cal: Calendar = Calendar.getInstance()

    /**
     * Read once from the intent; it must be in yyyy-MM-dd form because it is parsed with that
     * pattern and sent unchanged as dateStr.
     */
    private val date: String by lazy {
        intent.getStringExtra("arg1")
            ?: TimeKit.toPatternString(System.currentTimeMillis(), "yyyy-MM-dd")
    }

    override fun initialize() {
        cal.timeInMillis = date.changeTimeToStamp("yyyy-MM-dd")
        setAppBarTitle(
            TimeKit.toPatternString(
                cal,
                forString(R.string.pattern_mm_dd)
            ) + forString(R.string.sleep_monitor_data)
        )
        val spo2hChart = findViewById<BarChart>(R.id.spo2hChart)
        setSpo2hDailyChartStyle(this, spo2hChart, null)
    }

    override fun bindEvent() {
        val appBarLeftButton = findViewById<ImageView>(R.id.appBarLeftButton)
        appBarLeftButton.setOnClickListener { onBackPressedSupport() }

        // A null pack or an empty valueList hides the label row and returns early, so the diagram
        // and texts keep whatever they showed before.
        sleepLiveData.observe(this) { list ->
            val basicSleepList = list?.valueList.orEmpty()
            val sleepLabel = findViewById<FlexboxLayout>(R.id.sleepLabelLayout)
            sleepLabel.visibility =
                if (basicSleepList.isEmpty()) View.GONE else View.VISIBLE
            if (basicSleepList.isEmpty()) return@observe
            //绘制数据
            val isFine = list?.summary?.isPrecision == 1
            val valueList = list?.valueList ?: mutableListOf()
            val sleepDiagram = findViewById<SleepDiagram>(R.id.sleepDiagram)
            fillSleepDurationDailyChartData(isFine, valueList, sleepDiagram, false)
            //填充入睡时间和醒来时间
            val start =
                TimeKit.toPatternString(basicSleepList.first().sleepDown, "MM/dd HH:mm")
            val end = TimeKit.toPatternString(basicSleepList.last().sleepUp, "MM/dd HH:mm")
            findViewById<TextView>(R.id.sleepRange).text = "$start ~ $end"
            //填充睡眠信息
            val tvSleepInfo = findViewById<TextView>(R.id.sleepInfo)
            val sleepResult = StringBuilder()
            //总睡眠
            val allSleepTime = list?.summary?.allSleepTime ?: 0
            // Durations are in seconds; for example, 27000 gives 27000/3600 = 7 hours and
            // 27000%3600/60 = 30 minutes.
            val hour = allSleepTime / 3600
            val minutes = allSleepTime % 3600 / 60
            val totalSleepDurationText = forString(R.string.total_sleep_duration)
            val formatHhMm = forString(R.string.format_hh_mm)
            sleepResult.append(
                "$totalSleepDurationText ${
                    String.format(
                        formatHhMm,
                        hour,
                        minutes
                    )
                }"
            )
            sleepResult.append("\n")
            //深睡时长
            val deepSleepTime = list?.summary?.deepSleepTime ?: 0
            sleepResult.append(
                "${forString(R.string.sleep_deep_duration)}: ${
                    String.format(
                        forString(R.string.format_hh_mm),
                        deepSleepTime / 3600,
                        deepSleepTime % 3600 / 60
                    )
                }"
            )
            // Two spaces keep the deep, light and awake durations on one line, below the total.
            sleepResult.append("  ")
            //浅睡时长
            val lowSleepTime = list?.summary?.lowSleepTime
            sleepResult.append(
                "${forString(R.string.sleep_low_duration)}: ${
                    String.format(
                        forString(R.string.format_hh_mm),
                        (lowSleepTime ?: 0) / 3600,
                        (lowSleepTime ?: 0) % 3600 / 60
                    )
                }"
            )
            sleepResult.append("  ")
            //醒来时长
            val wakeupDuration = list?.summary?.wakeupDuration
            sleepResult.append(
                "${forString(R.string.sleep_awake_duration)}: ${
                    String.format(
                        forString(R.string.format_hh_mm),
                        (wakeupDuration ?: 0) / 3600,
                        (wakeupDuration ?: 0) % 3600 / 60
                    )
                }"
            )
            // Adds a trailing line separator after the last duration.
            sleepResult.appendLine()
            tvSleepInfo.text = sleepResult.toString()
        }

        spo2hLiveData.observe(this) { list ->
            val spo2hList = list?.valueList.orEmpty().filter {
                val hourText = TimeKit.toPatternString(it.recordTime, "HH").toInt()
                hourText in 0..6
            }
            // If no record falls in that window, neither the text nor the chart is updated.
            if (spo2hList.isEmpty()) return@observe
            //填充最小，最大和均值
            val avgValue = spo2hList.map { it.avgValue }.average()
            val minValue = spo2hList.minOf { it.avgValue }
            val maxValue = spo2hList.maxOf { it.avgValue }
            val tvNightSpO2HInfo = findViewById<TextView>(R.id.nightSpo2hInfo)
            val tvResult = StringBuilder()
            tvResult.append("${forString(R.string.night_avg_spo2h)}: ${avgValue.roundToInt()}%")
            tvResult.append("\n")
            tvResult.append(
                "${forString(R.string.title_night_max_spo2h)}: ${
                    maxValue.roundToInt()
                }%"
            )
            tvResult.append("\n")
            tvResult.append(
                "${forString(R.string.title_night_min_spo2h)}: ${
                    minValue.roundToInt()
                }%"
            )
            tvResult.appendLine()
            tvNightSpO2HInfo.text = tvResult.toString()
            //绘制图表
            val spo2hValueList = list?.valueList.orEmpty()
            val spo2hChart = findViewById<BarChart>(R.id.spo2hChart)
            fillSpo2hChartData(cal, this, spo2hValueList, 1, spo2hChart)
        }
    }

    /**
     * Both are filled with postValue from the request coroutine; a null value reaches the
     * observers, which treat it as empty.
     */
    private val sleepLiveData: MutableLiveData<SleepDurationDailyPack?> = MutableLiveData()
    private val spo2hLiveData: MutableLiveData<Spo2hPack?> = MutableLiveData()

    override fun doExtra() {
        // The two requests run one after the other. An exception from the first await ends the
        // block before the SpO2 request is made. The last two lambdas show and dismiss the loading
        // dialog.
        rxLifeScope.execute(
            {
                //睡眠数据
                val getSleepDailyDataUrl = "/user/module/getMeasureDataBox"
                // The familyUserId and mainUserId values come from the stored user config at
                // request time. dateRange is 1 and dateStr is the selected day.
                val sleepParams = HashMap<String, Any?>()
                sleepParams["familyUserId"] = UserConfigMMKV.selectedFamilyId
                sleepParams["mainUserId"] = UserConfigMMKV.user?.uid
                sleepParams["cardType"] = "Sleep"
                sleepParams["dateRange"] = 1
                sleepParams["dateStr"] = date
                // With REQUEST_NETWORK_FAILED_READ_CACHE, the network is tried first and the
                // cached response is used only if that request fails.
                val sleepDailyParser = getRequest(
                    getSleepDailyDataUrl,
                    sleepParams,
                    false,
                    false,
                    CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE
                ).toParser(SleepModuleListParser())
                // The "sleep" entry is taken from the parsed ModuleData list. A missing entry or
                // missing itemData posts null.
                val sleepDailyData = sleepDailyParser.await().getModuleData("sleep")
                sleepLiveData.postValue(sleepDailyData?.itemData?.sleepSingle)

                //血氧饱和度数据
                val getSpo2hDailyDataUrl = "/user/module/getMeasureDataBox"
                val spo2hParams = HashMap<String, Any?>()
                spo2hParams["familyUserId"] = UserConfigMMKV.selectedFamilyId
                spo2hParams["mainUserId"] = UserConfigMMKV.user?.uid
                spo2hParams["cardType"] = "SpO2"
                spo2hParams["dateRange"] = 1
                spo2hParams["dateStr"] = date
                val spo2hDailyParser = getRequest(
                    getSpo2hDailyDataUrl,
                    spo2hParams,
                    false,
                    false,
                    CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE
                ).toParser(Spo2ModuleListParser())
                // The same lookup as for sleep, but with the "spo2" key; its spo2hPack feeds the
                // SpO2 observer.
                val spo2hDailyData = spo2hDailyParser.await().getModuleData("spo2")
                spo2hLiveData.postValue(spo2hDailyData?.itemData?.spo2hPack)
            },
            null,
            { showProgressDialog(R.string.loading) },
            { dismissProgressDialog() }
        )
    }
}
