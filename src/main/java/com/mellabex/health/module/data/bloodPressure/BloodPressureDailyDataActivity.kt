/*
 * Shows one day's blood pressure readings. The date in "arg1", or today if it is missing, sets the
 * calendar and the title, and initialize styles the empty chart. doExtra then fetches that day's
 * data, writes the reading count, the highest average systolic and the lowest average diastolic,
 * and fills the chart. The chart fill reads cal, so it relies on cal having been set in
 * initialize.
 */
package com.mellabex.health.module.data.bloodPressure

import androidx.lifecycle.rxLifeScope
import com.zenlenix.jkit.TimeKit
import com.mellabex.health.R
import com.mellabex.health.common.CommonActivity
import com.mellabex.health.entity.ModuleData
import com.mellabex.health.mmkv.UserConfigMMKV
import com.mellabex.health.network.execute
import com.mellabex.health.network.getRequest
import com.mellabex.health.tools.changeTimeToStamp
import com.mellabex.health.tools.fillBloodPressureChartData
import com.mellabex.health.tools.forString
import com.mellabex.health.tools.getModuleData
import com.mellabex.health.tools.setBloodPressureDailyChartStyle
import kotlinx.android.synthetic.main.activity_blood_pressure_daily_data.*
import rxhttp.toParser
import rxhttp.wrapper.cahce.CacheMode
import java.util.ArrayList
import java.util.Calendar
import java.util.HashMap

class BloodPressureDailyDataActivity : CommonActivity() {

    private val cal = Calendar.getInstance()

    /**
     * The list screen puts the chosen day here, and the today fallback uses the same yyyy-MM-dd
     * pattern that initialize parses.
     */
    private val date by lazy { intent.getStringExtra("arg1") ?: TimeKit.toPatternString(System.currentTimeMillis(), "yyyy-MM-dd") }

    override fun setViewLayout(): Int {
        return R.layout.activity_blood_pressure_daily_data
    }

    override fun initialize() {
        // The same calendar is later passed to the chart fill, so the chart and the title show the
        // same day.
        cal.timeInMillis = date.changeTimeToStamp("yyyy-MM-dd")
        setAppBarTitle(TimeKit.toPatternString(cal, R.string.pattern_mm_dd.forString()) + R.string.bp_monitor_data.forString())
        setBloodPressureDailyChartStyle(this, bpChart, null)
    }

    override fun bindEvent() {
        appBarLeftButton.setOnClickListener { onBackPressedSupport() }
    }

    override fun doExtra() {
        // The progress dialog is shown by the third argument and dismissed by the fourth, around
        // the request block.
        rxLifeScope.execute({
            val params = HashMap<String, Any?>().apply {
                put("familyUserId", UserConfigMMKV.selectedFamilyId)
                put("mainUserId", UserConfigMMKV.user?.uid)
                put("cardType", "BloodPressure")
                put("dateRange", 1)
                put("dateStr", date)
            }
            // On a network failure this reads the cached response, then takes the "bp" entry,
            // which may be null.
            val data: ModuleData? =
                getRequest("/user/module/getMeasureDataBox", params, false, false, CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE)
                    .toParser(BloodPressureDailyDataParser())
                    .await()
                    .getModuleData("bp")
            val bpPack = data?.itemData?.bpPack
            val list = bpPack?.valueList ?: ArrayList()
            // A null or empty list returns here, before maxOf and minOf, which throw on an empty
            // list; the chart then stays empty.
            if (list.isEmpty()) return@execute

            // toInt truncates, so avgSbp values 128.6 and 141.2 show a maximum of 141.
            val maxSbp = list.maxOf { it.avgSbp }
            val minDbp = list.minOf { it.avgDbp }
            bpInfo.text = buildString {
                append("${R.string.total_measure_count.forString()}: ${bpPack?.valueList?.size ?: 0}${R.string.times.forString()};")
                appendLine()
                append("${R.string.max_sbp.forString()}: ${maxSbp.toInt()}${R.string.mmhg.forString()};")
                appendLine()
                append("${R.string.min_dbp.forString()}: ${minDbp.toInt()}${R.string.mmhg.forString()};")
                appendLine()
            }
            fillBloodPressureChartData(cal, bpPack?.valueList ?: ArrayList(), this@BloodPressureDailyDataActivity, bpChart, 1)
        }, null, { showProgressDialog(R.string.loading) }, { dismissProgressDialog() })
    }
}
