/*
 * Shows the detail screen for one HRV reading. A caller starts it through showSingleData, which
 * packs an RR-interval array, a timestamp and min/avg/max heart rate into extras. Lazy properties
 * read those extras back, and initialize fills the date, heart-rate texts, Lorenz chart and
 * reference-image list. bindEvent relies on initialize having assigned the lateinit adapter first.
 * A scroll listener shows or hides the toEnd and toHead arrows depending on which edge of the list
 * is fully visible.
 */
package com.mellabex.health.module.data.heart

import android.content.Context
import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zenlenix.jkit.TimeKit
import com.zenlenix.jkit.adapter.BaseRecyclerAdapter
import com.zenlenix.jkit.adapter.ListAdapter
import com.mellabex.health.R
import com.mellabex.health.common.CommonActivity
import com.mellabex.health.common.HrvImgExplainDialog
import com.mellabex.health.tools.fillHrvLorenzChartData
import com.mellabex.health.tools.setHrvLorenzChartStyle
import kotlinx.android.synthetic.main.activity_hrv_single_detail.*
import kotlinx.android.synthetic.main.item_rv_hrv_reference_img.*

class HeartHrvSingleDetailActivity : CommonActivity() {

    companion object {
        /**
         * Keys "arg1" to "arg5" and their value types must match the lazy readers below; if one
         * side changes, the reader silently falls back to its default.
         */
        fun showSingleData(context: Context, rriList: IntArray, time: Long, minHr: Double, avgHr: Double, maxHr: Double) {
            context.startActivity(Intent(context, HeartHrvSingleDetailActivity::class.java).apply {
                putExtra("arg1", rriList)
                putExtra("arg2", time)
                putExtra("arg3", minHr)
                putExtra("arg4", avgHr)
                putExtra("arg5", maxHr)
            })
        }

        /**
         * Each pair holds an image resource and its description string, and a pair's index is the
         * position a tap passes to HrvImgExplainDialog.
         */
        private val hrvReferImgAndDesc = mutableListOf(
            Pair(R.mipmap.img_sinus_rhythm, R.string.sinus_rhythm),
            Pair(R.mipmap.img_supraventricular_premature_beats, R.string.supraventricular_premature_beats),
            Pair(R.mipmap.img_ventricular_premature_beats, R.string.ventricular_premature_beats),
            Pair(R.mipmap.img_persistent_atrial_fibrillation, R.string.persistent_atrial_fibrillation),
            Pair(R.mipmap.img_paroxysmal_atrial_fibrillation, R.string.paroxysmal_atrial_fibrillation)
        )

        /**
         * Sits in the companion so it can reach the private list, and every adapter instance is
         * built over that same list object.
         */
        class HrvReferImgAdapter(context: Context) : ListAdapter<Pair<Int, Int>>(context, hrvReferImgAndDesc) {
            override fun setViewLayout(type: Int): Int {
                return R.layout.item_rv_hrv_reference_img
            }

            override fun fillContent(holder: BaseRecyclerAdapter.Holder, position: Int, entity: Pair<Int, Int>) {
                holder.referImg.setImageResource(entity.first)
                holder.imgDesc.setText(entity.second)
            }
        }
    }

    private val rriList by lazy {
        // A missing extra yields an empty array, so the chart receives an empty list.
        intent.getIntArrayExtra("arg1") ?: intArrayOf()
    }

    private val time by lazy {
        intent.getLongExtra("arg2", 0)
    }

    // A missing value defaults to 0.0, which the screen shows as "0".
    private val minHr by lazy {
        intent.getDoubleExtra("arg3", 0.0)
    }

    private val avgHr by lazy {
        intent.getDoubleExtra("arg4", 0.0)
    }

    private val maxHr by lazy {
        intent.getDoubleExtra("arg5", 0.0)
    }

    private lateinit var adapter: HrvReferImgAdapter

    override fun setViewLayout(): Int {
        return R.layout.activity_hrv_single_detail
    }

    override fun initialize() {
        setAppBarTitle(R.string.data_detail)
        adapter = HrvReferImgAdapter(this)
        hrvReferImgRecyclerView.adapter = adapter
        dateTime.text = TimeKit.toPatternString(time, "yyyy/MM/dd HH:mm")
        // toInt truncates toward zero, so 72.9 is shown as "72".
        minHrValue.text = minHr.toInt().toString()
        avgHrValue.text = avgHr.toInt().toString()
        maxHrValue.text = maxHr.toInt().toString()
        setHrvLorenzChartStyle(this, hrvLorenzChart)
        // The IntArray is converted to a list because the chart helper takes a MutableList.
        fillHrvLorenzChartData(this, rriList.toMutableList(), hrvLorenzChart)
    }

    override fun bindEvent() {
        appBarLeftButton.setOnClickListener { onBackPressedSupport() }
        adapter.setOnItemClickBlock { _, pos, _ ->
            HrvImgExplainDialog.show(this@HeartHrvSingleDetailActivity.supportFragmentManager, pos)
        }
        hrvReferImgRecyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // This cast throws ClassCastException if the RecyclerView uses any other layout
                // manager.
                val layoutManager = hrvReferImgRecyclerView.layoutManager as LinearLayoutManager
                // 当不滚动时
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    //获取最后一个完全显示的ItemPosition
                    val lastVisibleItemPosition = layoutManager.findLastCompletelyVisibleItemPosition()
                    // Both lookups return -1 when no item fits completely, so both arrows then
                    // stay visible, except with an empty adapter, where itemCount - 1 is also -1
                    // and toEnd is hidden.
                    val firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition()
                    toEnd.visibility = if (lastVisibleItemPosition == adapter.itemCount - 1)
                        View.INVISIBLE
                    else View.VISIBLE
                    toHead.visibility = if (firstVisibleItem == 0)
                        View.INVISIBLE
                    else
                        View.VISIBLE
                }
            }
        })
    }

}
