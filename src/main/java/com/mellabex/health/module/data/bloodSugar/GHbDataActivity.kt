/*
 * Shows one year of glycated hemoglobin statistics for the selected family member as a scatter
 * chart, a pie chart and lowest and highest values with trend markers. The shared yearCalendar
 * holds the chosen year. It starts at the current time, or at the date passed in the intent. The
 * previous and next buttons and a successful return from the input screen all change or reuse that
 * year and call refreshContent. refreshContent updates the year labels and then runs
 * fetchYearData, which requests that year's statistics and fills every chart and label. Selecting
 * a chart point replaces the shown time and value with that record's.
 */
package com.mellabex.health.module.data.bloodSugar

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.rxLifeScope
import com.github.mikephil.charting.charts.PieChart
import com.github.mikephil.charting.charts.ScatterChart
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.listener.OnChartValueSelectedListener
import com.zenlenix.jkit.TimeKit
import com.zenlenix.jkit.UIKit
import com.mellabex.health.R
import com.mellabex.health.common.CommonActivity
import com.mellabex.health.entity.GHbHisItem
import com.mellabex.health.entity.GHbStatistics
import com.mellabex.health.mmkv.UserConfigMMKV
import com.mellabex.health.network.ResultBodyDataParser
import com.mellabex.health.network.execute
import com.mellabex.health.network.getRequest
import com.mellabex.health.tools.fillGHbPieChartData
import com.mellabex.health.tools.fillGHbYearsChartData
import com.mellabex.health.tools.setGHbPieChartStyle
import com.mellabex.health.tools.setGHbYearsChartStyle
import rxhttp.toParser
import rxhttp.tryAwait
import java.util.Calendar

class GHbDataActivity : CommonActivity() {

    /** Arg1: Latest date with data in millis to display in **Yearly chart** */
    private val latestDateWithData: Long by lazy {
        // Zero when the extra is missing, which initialize treats as having no date.
        intent.getLongExtra("arg1", 0)
    }

    /**
     * Captured once at creation and used only to decide whether a later year can be selected.
     */
    private val nowCalendar = Calendar.getInstance()

    /** Date of selected year */
    private val yearCalendar = Calendar.getInstance()

    /** Status of the lowest or highest value mapped to its marker drawable. */
    private val markerMap: HashMap<Int, Int?> = hashMapOf(
        0 to R.drawable.ic_decrease,
        1 to null,
        2 to R.drawable.ic_increase,
    )

    /**
     * Registered as a property initializer so the launcher exists before the activity starts; a
     * cancelled input leaves the current year's content untouched.
     */
    private val inputGHbResult = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode != Activity.RESULT_OK) return@registerForActivityResult

        refreshContent()
    }

    override fun initialize() {
        setAppBarTitle(R.string.glycated_hemoglobin_statistic)

        // Chart styles are applied before any data is filled in by fetchYearData.
        setGHbYearsChartStyle(this, findViewById(R.id.chartYearly), findViewById(R.id.nestedScrollView))
        setGHbPieChartStyle(this, findViewById(R.id.gHbDataPieChart))

        // With no date passed, yearCalendar keeps the current time, so the current year is shown.
        if (latestDateWithData == 0.toLong()) return

        yearCalendar.timeInMillis = latestDateWithData
    }

    override fun bindEvent() {
        findViewById<ImageView>(R.id.appBarLeftButton).setOnClickListener {
            onBackPressedSupport()
        }

        findViewById<ScatterChart>(R.id.chartYearly).setOnChartValueSelectedListener(object : OnChartValueSelectedListener {
            override fun onValueSelected(e: Entry, h: Highlight?) {
                // A point whose data is not a GHbHisItem clears the info, as if nothing were
                // selected.
                setTouchInfo(e.data as? GHbHisItem)
            }

            override fun onNothingSelected() {
                setTouchInfo(null)
            }

        })

        /** Previous year */
        findViewById<ImageView>(R.id.previousDate).setOnClickListener {
            yearCalendar.add(Calendar.YEAR, -1)
            refreshContent()
        }

        /** Next year */
        findViewById<ImageView>(R.id.nextDate).setOnClickListener {
            yearCalendar.add(Calendar.YEAR, 1)
            // refreshContent disables this button once the selected year reaches the current year.
            refreshContent()
        }

        findViewById<FrameLayout>(R.id.inputGHb).setOnClickListener {
            inputGHbResult.launch(Intent(this@GHbDataActivity, InputGHbDataActivity::class.java))
        }

        findViewById<FrameLayout>(R.id.gHbHistory).setOnClickListener {
            startActivity(Intent(this@GHbDataActivity, GHbDataHistoryActivity::class.java))
        }
    }

    override fun doExtra() {
        refreshContent()
    }

    /** Show glycated hemoglobin [gHb] touch point info to UI. */
    private fun setTouchInfo(gHb: GHbHisItem?) {
        findViewById<TextView>(R.id.dataPointTime).text =
            gHb?.recordTimeInMillis?.let { TimeKit.toPatternString(it, "MM-dd HH:mm") }
        // Shows "--" when there is no record or the record has no value.
        findViewById<TextView>(R.id.subModuleData1).text = "${gHb?.ghb ?: "--"}"
    }

    private fun fetchYearData() {
        // Without a selected family id, nothing is requested and the screen keeps its previous
        // content.
        val uid = UserConfigMMKV.getSelectedFamilyId() ?: return

        rxLifeScope.execute({
            val params = hashMapOf<String, Any>().apply {
                put("uid", uid)
                put("year", TimeKit.getYear(yearCalendar))
            }
            // tryAwait returns null instead of throwing when the request or parsing fails, so a
            // failure takes the same path as missing statistics.
            val statistics = getRequest("/hemog/year/statistics", params)
                .toParser(object : ResultBodyDataParser<GHbStatistics>() {})
                .tryAwait()

            // Null when the request yields no statistics.
            if (statistics == null) {
                // Clears the previous year's points so they are not shown for a year without data.
                findViewById<ScatterChart>(R.id.chartYearly).clear()
                findViewById<LinearLayout>(R.id.statisticLayout).visibility = View.GONE
                setTouchInfo(null)
                return@execute
            }

            findViewById<LinearLayout>(R.id.statisticLayout).visibility = View.VISIBLE
            statistics.gHbList.apply {
                // Sorts in place by record time, so the chart plots in order and lastOrNull below
                // is the newest record; lists of zero or one item need no sort.
                if (this.size > 1) {
                    sortBy { it.recordTimeInMillis }
                }
            }.also {
                fillGHbYearsChartData(this@GHbDataActivity, it, findViewById(R.id.chartYearly))
            }

            // Defaults the info to the newest record; an empty list shows the placeholders.
            setTouchInfo(statistics.gHbList.lastOrNull())

            fillGHbPieChartData(statistics, findViewById(R.id.gHbDataPieChart))

            // Statistics of this year.
            findViewById<TextView>(R.id.minGHb).text = statistics.lowestGhb.toString()
            findViewById<TextView>(R.id.maxGHb).text = statistics.highestGhb.toString()
            // Status 0 picks the decrease icon and status 2 the increase icon; status 1 or any
            // unmapped status yields null.
            UIKit.setCompoundDrawable(findViewById<TextView>(R.id.minGHb), markerMap[statistics.lowestGhbStatus])
            UIKit.setCompoundDrawable(findViewById<TextView>(R.id.maxGHb), markerMap[statistics.highestGhbStatus])
        }, null, {
            showProgressDialog(R.string.loading)
        }, {
            dismissProgressDialog()
        })
    }

    /**
     * Labels change at once, while the charts change only when the request completes.
     */
    private fun refreshContent() {
        // Next year is only available while the selected year is before the current year.
        findViewById<ImageView>(R.id.nextDate).isEnabled = TimeKit.getYear(nowCalendar) > TimeKit.getYear(yearCalendar)

        findViewById<TextView>(R.id.selectedDate).text = TimeKit.getYear(yearCalendar).toString()
        // Shows the year until fetchYearData replaces it with a record time, or with nothing when
        // there is no data.
        findViewById<TextView>(R.id.dataPointTime).text = TimeKit.getYear(yearCalendar).toString()
        fetchYearData()
    }

    override fun setViewLayout(): Int = R.layout.activity_glycated_hemoglobin_data
}
