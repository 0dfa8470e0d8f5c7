/*
 * Shows the detail page for one PPG measurement. It reads its identifiers and heart-rate summary
 * from intent extras written by showDetail, then fetches the detail record from the server. The
 * summary card is filled from the record's grade and description, and one RecyclerView shows
 * 15-second slices. It uses one of two adapters: raw waveform samples when the record has no
 * periodPpgList, otherwise period entries grouped by sample count. initialize must create
 * loadService and both adapters before fetchDetail runs, because the request callbacks and the
 * chart branch use them.
 */
package com.mellabex.health.module.data.heart

import android.content.Context
import android.content.Intent
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.widget.TextView
import androidx.core.text.buildSpannedString
import androidx.core.text.inSpans
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.rxLifeScope
import com.github.mikephil.charting.charts.LineChart
import com.zenlenix.jkit.LogKit
import com.zenlenix.jkit.ResKit
import com.zenlenix.jkit.TimeKit
import com.zenlenix.jkit.UIKit
import com.zenlenix.jkit.adapter.BaseRecyclerAdapter
import com.zenlenix.jkit.adapter.ListAdapter
import com.zenlenix.loadinglayout.LoadService
import com.zenlenix.loadinglayout.LoadSir
import com.mellabex.health.R
import com.mellabex.health.common.CommonActivity
import com.mellabex.health.entity.EnumPPGRaging
import com.mellabex.health.entity.PPGDetail
import com.mellabex.health.entity.PeriodResultPpg
import com.mellabex.health.loadsir.ListLoadingCallback
import com.mellabex.health.mmkv.UserConfigMMKV
import com.mellabex.health.network.ResultBodyDataParser
import com.mellabex.health.network.execute
import com.mellabex.health.network.getRequest
import com.mellabex.health.tools.addPaddingItemDecoration
import com.mellabex.health.tools.fillPPGChartData
import com.mellabex.health.tools.fillPpgHrLineChartData
import com.mellabex.health.tools.forColor
import com.mellabex.health.tools.forString
import com.mellabex.health.tools.setPPGChartStyle
import com.mellabex.health.tools.setPpgHrLineChartStyle
import com.mellabex.health.tools.transparentStatusBar
import kotlinx.android.synthetic.main.activity_xt_ppg_detail.*
import rxhttp.toParser
import rxhttp.tryAwait

/****
 * HeartPpgDetailXtActivity ppg 详情
 */
class HeartPpgDetailXtActivity : CommonActivity() {


    /**
     * Sent as the groupId request parameter. A missing extra becomes an empty string, including
     * when showDetail was given a null groupId.
     */
    private val groupId: String by lazy { intent.getStringExtra("arg1") ?: "" }

    /**
     * A missing extra reads as 0.0, which setHeartRateInfo shows as "N/A" with no unit.
     */
    private val avgHr: Double by lazy {
        return@lazy intent.getDoubleExtra(
            "arg2",
            0.0
        )
    }
    private val minHr: Double by lazy {
        return@lazy intent.getDoubleExtra(
            "arg3",
            0.0
        )
    }
    private val maxHr: Double by lazy {
        return@lazy intent.getDoubleExtra(
            "arg4",
            0.0
        )
    }

    /**
     * Epoch value for the date label. Only values above 0 are formatted in fetchDetail, so 0
     * leaves the label as laid out.
     */
    private val times: Long by lazy {
        return@lazy intent.getLongExtra(
            "arg5",
            0L
        )
    }

    private val pid: Long by lazy { intent.getLongExtra("arg6", 0L) }

    /**
     * Assigned in initialize on ppgDetailLayout. fetchDetail's loading and success callbacks
     * switch its state, so they must not run before initialize.
     */
    private lateinit var loadService: LoadService<Any>

    // PPG每15秒的波形
    private lateinit var ppgSliceAdapter: PPGChartSliceAdapter

    // PPG每15秒的心率
    private lateinit var ppgHrSliceAdapter: PPGHrChartSliceAdapter


    override fun initialize() {
        // StatusBar
        transparentStatusBar(this, false)
        // Toolbar
        appBar.setBackgroundColor(forColor(R.color.transparent))
        appBarLeftButton.setColorFilter(forColor(R.color.text_1_rev))
        appBarTitle.setTextColor(forColor(R.color.text_1_rev))
        setAppBarTitle(R.string.ppg_result)

        // loadsir
        loadService = LoadSir.getDefault().register(ppgDetailLayout)


        // Each TextView gets a label line and the value, with "N/A" for 0.0.
        avgHeartRate.setHeartRateInfo(R.string.avg_hr, avgHr)
        minHeartRate.setHeartRateInfo(R.string.min_hr, minHr)
        maxHeartRate.setHeartRateInfo(R.string.max_hr, maxHr)



        // ui
        ppgSliceAdapter = PPGChartSliceAdapter(this)
        // Both adapters are created here, but only the one matching the fetched data is attached
        // to the RecyclerView in fetchDetail.
        ppgHrSliceAdapter = PPGHrChartSliceAdapter(this)
    }

    override fun bindEvent() {
        appBarLeftButton.setOnClickListener {
            // Routes the toolbar back button through the same handling as the system back action.
            onBackPressedSupport()
        }
    }

    override fun doExtra() {

        // Loads the record once, when doExtra is called.
        fetchDetail()

    }

    override fun setViewLayout(): Int {
        return R.layout.activity_xt_ppg_detail
    }


    private fun fetchDetail() {
        // The lambdas passed after the request block switch loadService to ListLoadingCallback and
        // back to the success state.
        rxLifeScope.execute({
            // The record is requested for the current groupId, pid and the selected family id sent
            // as uid. rxhttp's tryAwait returns null on failure instead of throwing, so every
            // later use of result must handle null.
            val result = getRequest(
                "/ppg/ppg/datail", hashMapOf(
                    "groupId" to groupId,
                    "pid" to pid,
                    "uid" to UserConfigMMKV.selectedFamilyId
                ),
            ).toParser(object : ResultBodyDataParser<PPGDetail>() {})
                .tryAwait()

            // Runs even when result is null, leaving the fallback description and the UNCERTAINTY
            // grade.
            buildSummaryInfo(result)

            if (times > 0L) {
                dateTime.text = TimeKit.toPatternString(times, "yyyy-MM-dd HH:mm")
            }

            // A null result also lands here, so a failed request shows the no-chart tip rather
            // than an empty list.
            if (result?.periodPpgList == null && result?.ppg1 == null) {
                UIKit.visible(noChartTip)
            } else {

                // The presence of periodPpgList alone chooses the mode. Raw ppg1 data is charted
                // only when periodPpgList is null.
                if (result.periodPpgList == null) {
                    // PPG每15秒的波形

                    UIKit.gone(heartRateIcon)

                    ppgSliceChartRecyclerView.adapter = ppgSliceAdapter
                    ppgSliceChartRecyclerView.addPaddingItemDecoration()

                    ppgSliceAdapter.gradeCode = result.gradeCode
                    ppgSliceAdapter.nestedScrollView = nestedScrollView

                    // Each chunk is titled as 15 seconds by the adapter. For example, 1000 samples
                    // give chunks of 375, 375 and 250, titled 0~15, 15~30 and 30~45.
                    val slices = result.ppg1Array.chunked(375)

                    ppgSliceAdapter.setData(slices.toMutableList())
                } else {
                    // PPG每15秒的心率
                    UIKit.visible(ppgHrLineChartLabelLayout)

                    // The same RecyclerView is reused, so only one of the two chart modes is ever
                    // shown.
                    ppgSliceChartRecyclerView.adapter = ppgHrSliceAdapter
                    ppgSliceChartRecyclerView.addPaddingItemDecoration()

                    ppgHrSliceAdapter.frequency = result.frequency
                    LogKit.d(javaClass.simpleName, "frequency=${result.frequency}")
                    ppgHrSliceAdapter.nestedScrollView = nestedScrollView

                    // Sample count that closes a heart-rate group. For example, frequency 25 gives
                    // 375.
                    val step = result.frequency * 15


                    val slices = mutableListOf<List<PeriodResultPpg>>()

                    var startPosition = 0

                    // Entries from startPosition up to, but not including, index are grouped until
                    // their periodValue sizes add up to at least step. That group is added and the
                    // next one starts at index. On the last index the pending group, with the last
                    // entry, is added whatever its count. For example, with frequency 25 the step
                    // is 375, so entries holding 200 and 200 values close a group once the
                    // following index is reached. An empty list yields no slices.
                    result.periodPpgList.forEachIndexed { index, _ ->
                        val slice = result.periodPpgList.subList(startPosition, index)

                        if (index == result.periodPpgList.size - 1) {
                            slices.add(result.periodPpgList.subList(startPosition, index + 1))
                        } else {
                            val count = slice.sumOf { it.periodValue.size }
                            if (count >= step) {
                                startPosition = index
                                slices.add(slice)
                            }
                        }
                    }

                    // Each element of slices becomes one adapter item, titled by its position
                    // times 15 seconds.
                    ppgHrSliceAdapter.setData(slices.toMutableList())
                }
            }

        }, null, {
            loadService.showCallback(ListLoadingCallback::class.java)
        }, {
            loadService.showSuccess()
        })
    }


    /**
     * The description falls back to the no-data string when the detail or its resultDesc is null.
     * The grade is found by a linear scan in which the first enum entry with an equal gradeCode
     * wins. With no match or a null detail, UNCERTAINTY supplies the background and title.
     */
    private fun buildSummaryInfo(ppgDetail: PPGDetail?) {
        ppgContent.text = ppgDetail?.resultDesc ?: forString(R.string.no_ppg_data_to_analyze)

        var rage = EnumPPGRaging.UNCERTAINTY

        for (e in EnumPPGRaging.values()) {
            if (e.gradeCode == ppgDetail?.gradeCode) {
                rage = e
                // 找到就跳出循环
                break
            }
        }

        // The background and title both come from the chosen enum entry, so they always match each
        // other.
        ppgBackground.setBackgroundResource(rage.bgResId)
        ppgTitle.setText(rage.gradeName)
    }


    /****
     * setHeartRateInfo 设置心率的信息到控件上
     */
    private fun TextView.setHeartRateInfo(resId: Int, value: Double) {

        // Exactly 0.0 counts as missing data. Other values are truncated by toInt, so 72.9 shows
        // as "72".
        val avgStr = if (value == 0.0) {
            // 无心率信息
            "N/A"
        } else {
            value.toInt().toString()
        }

        // The label goes on its own line in the theme's text_4 color, and then the value is
        // enlarged to 1.42 times.
        text = buildSpannedString {
            inSpans(ForegroundColorSpan(ResKit.forAttrColor(this@HeartPpgDetailXtActivity, R.attr.text_4))) {
                appendLine(forString(resId))
            }
            inSpans(RelativeSizeSpan(1.42f)) {
                append(avgStr)
            }
            // The unit is added only when a number was shown, which is detected by comparing
            // against the same "N/A" literal.
            if (avgStr != "N/A") {
                // 有数据的情况下插入单位
                append(forString(R.string.beats_per_min))
            }
        }

    }


    companion object {

        /****
         * showDetail 打开 ppg 详情页
         */
        fun showDetail(
            context: Context,
            groupId: String?,
            heartRateAvg: Double,
            heartRateMin: Double,
            heartRateMax: Double,
            times: Long,
            pid: Long
        ) {
            // The extra keys arg1 to arg6 must match the keys read by the lazy properties above. A
            // mismatch silently yields the defaults.
            val intent = Intent(context, HeartPpgDetailXtActivity::class.java)

            intent.putExtra("arg1", groupId)
            intent.putExtra("arg2", heartRateAvg)
            intent.putExtra("arg3", heartRateMin)
            intent.putExtra("arg4", heartRateMax)
            intent.putExtra("arg5", times)
            intent.putExtra("arg6", pid)

            context.startActivity(intent)
        }


        /**
         * Each item is one chunk of raw waveform samples from ppg1Array.
         */
        class PPGChartSliceAdapter(context: Context) :
            ListAdapter<List<Int>>(context, null) {

            /**
             * Tag value marking a chart whose style was already applied, so recycled chart views
             * are styled only once.
             */
            private val flagStyleSet = "setStyle"

            override fun setViewLayout(type: Int): Int {
                return R.layout.item_rv_ppg_line_chart_slice
            }

            /**
             * Passed to the chart style function when a chart is first styled. Setting it after a
             * view was styled has no effect on that view.
             */
            var nestedScrollView: NestedScrollView? = null
            /**
             * Passed to fillPPGChartData for every slice. fetchDetail sets it from the record
             * before setData.
             */
            var gradeCode: Int = 0

            /**
             * Title seconds come from the position. For example, position 2 gives "30 ~ 45".
             */
            override fun fillContent(holder: BaseRecyclerAdapter.Holder, position: Int, entity: List<Int>) {
                holder.containerView?.findViewById<TextView>(R.id.ppgChartSliceTitle)!!.text =
                    "${position * 15} ~ ${position * 15 + 15} ${forString(R.string.second)}"

                // style
                if (holder.containerView?.findViewById<LineChart>(R.id.ppgSliceLineChart)!!.tag != flagStyleSet) {
                    setPPGChartStyle(
                        context,
                        holder.containerView?.findViewById<LineChart>(R.id.ppgSliceLineChart)!!,
                        nestedScrollView
                    )
                    holder.containerView?.findViewById<LineChart>(R.id.ppgSliceLineChart)!!.tag = flagStyleSet
                }

                // The chart receives the slice's starting second, position times 15, and a mutable
                // copy of the samples.
                fillPPGChartData(
                    gradeCode,
                    position * 15,
                    entity.toMutableList(),
                    context,
                    holder.containerView?.findViewById<LineChart>(R.id.ppgSliceLineChart)!!,
                )
            }
        }

        /**
         * Each item is a group of period entries built by the grouping loop in fetchDetail.
         */
        class PPGHrChartSliceAdapter(context: Context) :
            ListAdapter<List<PeriodResultPpg>>(context, null) {

            private val flagStyleSet = "setStyle"

            override fun setViewLayout(type: Int): Int {
                return R.layout.item_rv_ppg_line_chart_slice
            }

            var nestedScrollView: NestedScrollView? = null
            /**
             * Set from the record before setData and passed to every chart fill. The default is 0.
             */
            var frequency: Int = 0

            override fun fillContent(holder: BaseRecyclerAdapter.Holder, position: Int, entity: List<PeriodResultPpg>) {
                holder.containerView?.findViewById<TextView>(R.id.ppgChartSliceTitle)!!.text =
                    "${position * 15} ~ ${position * 15 + 15} ${forString(R.string.second)}"

                // style
                if (holder.containerView?.findViewById<LineChart>(R.id.ppgSliceLineChart)!!.tag != flagStyleSet) {
                    setPpgHrLineChartStyle(
                        context,
                        holder.containerView?.findViewById<LineChart>(R.id.ppgSliceLineChart)!!,
                        nestedScrollView
                    )
                    holder.containerView?.findViewById<LineChart>(R.id.ppgSliceLineChart)!!.tag = flagStyleSet
                }

                // Receives the slice's starting second, the frequency and a mutable copy of the
                // period entries.
                fillPpgHrLineChartData(
                    context,
                    position * 15,
                    frequency,
                    entity.toMutableList(),
                    holder.containerView?.findViewById<LineChart>(R.id.ppgSliceLineChart)!!,
                )

            }
        }
    }


}
