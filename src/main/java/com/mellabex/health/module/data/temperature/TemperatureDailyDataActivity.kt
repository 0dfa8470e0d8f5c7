/*
 * Shows one day's temperature readings. The day comes from the "arg1" extra, or today if it is
 * absent; it sets the app bar title and is sent to the measure-data endpoint. The response is
 * parsed as ModuleData entries, and the "tw" module's temperature pack fills the time range, the
 * max and min labels and the line chart. The request runs in rxLifeScope, with a progress dialog
 * shown before it and dismissed after. When no readings arrive, placeholders fill the labels and
 * the chart is cleared.
 */
package com.mellabex.health.module.data.temperature

import androidx.lifecycle.rxLifeScope
import com.zenlenix.jkit.TimeKit
import com.zenlenix.jkit.round
import com.mellabex.health.R
import com.mellabex.health.common.CommonActivity
import com.mellabex.health.mmkv.UserConfigMMKV
import com.mellabex.health.network.execute
import com.mellabex.health.network.getRequest
import com.mellabex.health.tools.changeTimeToStamp
import com.mellabex.health.tools.fillXtTemperatureDailyChartData
import com.mellabex.health.tools.forString
import com.mellabex.health.tools.getModuleData
import com.mellabex.health.tools.setXtTemperatureDailyChartStyle
import kotlinx.android.synthetic.main.activity_temperature_daily_data.*
import rxhttp.toParser
import rxhttp.wrapper.cahce.CacheMode
import java.util.Calendar
import java.util.HashMap

class TemperatureDailyDataActivity : CommonActivity() {

    /**
     * Expected as "yyyy-MM-dd", since both changeTimeToStamp calls parse it with that pattern.
     */
    private val date by lazy {
        intent.getStringExtra("arg1") ?: TimeKit.toPatternString(System.currentTimeMillis(), "yyyy-MM-dd")
    }

    override fun setViewLayout(): Int = R.layout.activity_temperature_daily_data

    override fun initialize() {
        cal.timeInMillis = changeTimeToStamp(date, "yyyy-MM-dd")
        setAppBarTitle(TimeKit.toPatternString(cal, forString(R.string.pattern_date_temp_monitor_data)))
        setXtTemperatureDailyChartStyle(this, tempLineChart, null)
    }

    override fun bindEvent() {
        appBarLeftButton.setOnClickListener { onBackPressedSupport() }
    }

    override fun doExtra() {
        rxLifeScope.execute({
            val params = HashMap<String, Any?>()
            params["familyUserId"] = UserConfigMMKV.selectedFamilyId
            params["mainUserId"] = UserConfigMMKV.user?.uid
            params["cardType"] = "Temperature"
            // dateRange is fixed at 1, and dateStr carries the chosen day.
            params["dateRange"] = 1
            params["dateStr"] = date
            // Network first, falling back to the cache if the request fails. A box without the
            // "tw" module gives null.
            val temperaturePack = getRequest(
                "/user/module/getMeasureDataBox", params, false, false,
                CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE
            )
                .toParser(TemperatureDailyDataParser())
                .await()
                .getModuleData("tw")
                ?.itemData?.temperaturePack
            // A missing pack and an empty value list both lead to the placeholder branch below.
            val list = temperaturePack?.valueList ?: ArrayList()
            if (list.isEmpty()) {
                timeRange.text = "--:-- ~ --:--"
                maxTemp.text = "${forString(R.string.current_max_temp)}: --"
                minTemp.text = "${forString(R.string.current_min_temp)}: --"
                tempLineChart.data = null
                tempLineChart.notifyDataSetChanged()
                tempLineChart.invalidate()
            } else {
                // The range uses the first and last entries in the order the list holds them, not
                // a computed earliest and latest recordTime.
                timeRange.text =
                    "${TimeKit.toPatternString(list.first().recordTime, "MM月dd日 HH:mm")}~" +
                            TimeKit.toPatternString(list.last().recordTime, "MM月dd日 HH:mm")
                maxTemp.text =
                    "${forString(R.string.current_max_temp)}: ${temperaturePack?.summary?.maxValue?.round(1)}°C"
                minTemp.text =
                    "${forString(R.string.current_min_temp)}: ${temperaturePack?.summary?.minValue?.round(1)}°C"
                // A separate calendar set from date goes to the chart filler, so cal keeps the
                // value set in initialize.
                val dayCal = Calendar.getInstance()
                dayCal.timeInMillis = changeTimeToStamp(date, "yyyy-MM-dd")
                fillXtTemperatureDailyChartData(dayCal, list, this@TemperatureDailyDataActivity, tempLineChart)
            }
        }, null, { showProgressDialog(R.string.loading) }, { dismissProgressDialog() })
    }

    /**
     * Holds the selected day; it is set in initialize and read only for the app bar title.
     */
    private val cal: Calendar = Calendar.getInstance()
}
