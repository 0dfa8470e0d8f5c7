/*
 * Shows one day's blood oxygen detail screen. The day comes from the "arg1" extra and is parsed
 * into cal in initialize, which also sets the title and chart style. doExtra relies on cal having
 * been set there. doExtra then requests the measure-data box for that day and pulls the spo2
 * pack's value list out of the result. From that list it fills the time range, average, max and
 * min labels and the bar chart, or shows placeholders when there are no readings. A loading dialog
 * wraps the request.
 */
package com.mellabex.health.module.data.spo2h

import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.rxLifeScope
import com.github.mikephil.charting.charts.BarChart
import com.zenlenix.jkit.TimeKit
import com.mellabex.health.R
import com.mellabex.health.common.CommonActivity
import com.mellabex.health.mmkv.UserConfigMMKV
import com.mellabex.health.network.execute
import com.mellabex.health.network.getRequest
import com.mellabex.health.tools.changeTimeToStamp
import com.mellabex.health.tools.fillSpo2hChartData
import com.mellabex.health.tools.forString
import com.mellabex.health.tools.getModuleData
import com.mellabex.health.tools.setSpo2hDailyChartStyle
import rxhttp.toParser
import rxhttp.wrapper.cahce.CacheMode
import java.util.Calendar

/**
 * 血氧明细
 */
class Spo2hDailyDataActivity : CommonActivity() {

    /**
     * Holds the selected day; it is later passed to fillSpo2hChartData, so it must be set before
     * doExtra runs.
     */
    private val cal = Calendar.getInstance()
    /**
     * Lazy so the intent is read only when first needed; a missing extra falls back to the current
     * day formatted as yyyy-MM-dd.
     */
    private val date by lazy { intent.getStringExtra("arg1") ?: TimeKit.toPatternString(System.currentTimeMillis(), "yyyy-MM-dd") }

    override fun setViewLayout(): Int = R.layout.activity_spo2h_daily_data

    override fun initialize() {
        // Converts the date string back to millis so the title and the chart use the same day.
        cal.timeInMillis = changeTimeToStamp(date, "yyyy-MM-dd")
        setAppBarTitle(TimeKit.toPatternString(cal, "MM月dd日血氧监测数据"))
        val chart = findViewById<BarChart>(R.id.spo2hBarChart)
        setSpo2hDailyChartStyle(this, chart, null)
    }

    override fun bindEvent() {
        findViewById<ImageView>(R.id.appBarLeftButton).setOnClickListener { onBackPressedSupport() }
    }

    override fun doExtra() {
        rxLifeScope.execute({
            val params = HashMap<String, Any?>()
            params["familyUserId"] = UserConfigMMKV.selectedFamilyId
            params["mainUserId"] = UserConfigMMKV.getUser()?.uid
            params["cardType"] = "SpO2"
            params["dateRange"] = 1
            params["dateStr"] = date
            // The cache mode tries the network first and reads the cached response only if the
            // request fails.
            val result = getRequest("/user/module/getMeasureDataBox", params, false, false, CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE)
                    .toParser(ModuleDataListParser())
                    .await()
            // Each step of the chain below is null-safe, so a missing module, item or pack ends up
            // as an empty list.
            val moduleData = result.getModuleData("spo2")
            val itemData = moduleData?.itemData?.spo2hPack
            val datum = itemData?.valueList ?: mutableListOf()
            // Clears every label and the chart data so no values from an earlier load stay
            // visible; notifyDataSetChanged and invalidate force the empty chart to redraw.
            if (datum.isEmpty()) {
                findViewById<TextView>(R.id.timeRange).text = "--:-- ~ --:--"
                findViewById<TextView>(R.id.nightAvgSpo2h).text = "${forString(R.string.average_spo2h)}: --;"
                findViewById<TextView>(R.id.nightMaxSpo2h).text = "${forString(R.string.max_spo2h)}: --;"
                findViewById<TextView>(R.id.nightMinSpo2h).text = "${forString(R.string.min_spo2h)}: --;"
                findViewById<BarChart>(R.id.spo2hBarChart).data = null
                findViewById<BarChart>(R.id.spo2hBarChart).notifyDataSetChanged()
                findViewById<BarChart>(R.id.spo2hBarChart).invalidate()
                return@execute
            }

            //显示起始时间
            findViewById<TextView>(R.id.timeRange).text = "${TimeKit.toPatternString(datum.first().recordTime, "MM月dd日 HH:mm")}~${TimeKit.toPatternString(datum.last().recordTime, "MM月dd日 HH:mm")}"
            //显示平均血氧
            findViewById<TextView>(R.id.nightAvgSpo2h).text = "${forString(R.string.average_spo2h)}: ${datum.map { data -> data.avgValue }.average().toInt()}%;"
            //显示最大血氧
            findViewById<TextView>(R.id.nightMaxSpo2h).text = "${forString(R.string.max_spo2h)}: ${datum.maxOf { data -> data.avgValue }.toInt()}%;"
            //显示最小血氧
            findViewById<TextView>(R.id.nightMinSpo2h).text = "${forString(R.string.min_spo2h)}: ${datum.minOf { data -> data.avgValue }.toInt()}%;"
            // The labels above take the first and last entries as the range bounds and truncate
            // with toInt. For example, avg values 95, 96 and 98 average 96.33, which is shown as
            // 96%.
            val chart = findViewById<BarChart>(R.id.spo2hBarChart)
            // Passes a copy of the readings and the selected day in cal to the shared chart
            // filler.
            fillSpo2hChartData(cal, this@Spo2hDailyDataActivity, datum.toMutableList(), 1, chart)
        }, null, {
            // Shows the loading dialog; the next lambda dismisses it.
            showProgressDialog(R.string.loading)
        }, {
            dismissProgressDialog()
        })
    }
}
