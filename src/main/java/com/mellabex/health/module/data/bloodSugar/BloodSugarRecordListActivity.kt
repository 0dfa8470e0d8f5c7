/*
 * Reads the cached blood sugar list once in initialize, sorts it newest first and turns each
 * reading into a BloodSugarItem. The items are then grouped by their month text and shown in an
 * expandable list. Item ids are positions in the sorted list, and month ids are positions among
 * the groups.
 */
package com.mellabex.health.module.data.bloodSugar

import android.content.Context
import android.content.Intent
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.h6ah4i.android.widget.advrecyclerview.expandable.RecyclerViewExpandableItemManager
import com.zenlenix.jkit.TimeKit
import com.mellabex.health.R
import com.mellabex.health.common.CommonActivity
import com.mellabex.health.entity.BloodSugar
import com.mellabex.health.entity.EnumBSRaging
import com.mellabex.health.mmkv.UserConfigMMKV
import com.mellabex.health.tools.forString

/**
 * 血糖记录列表：the readings the dashboard loaded last (UserConfigMMKV.moduleData1Bs), grouped by
 * month, newest first.
 */
class BloodSugarRecordListActivity : CommonActivity() {

    companion object {
        fun show(context: Context) {
            // Starts the screen with no extras, because the data comes from the cache.
            context.startActivity(Intent(context, BloodSugarRecordListActivity::class.java))
        }

        /** LOW is too low, every HIGH_* grade too high, anything else normal. */
        private fun toItem(id: Long, bs: BloodSugar) = BloodSugarItem(
            id, bs.measureMode, bs.recordTime, bs.ghb, bs.timePeriod,
            when (EnumBSRaging.values().find { it.gradeCode == bs.gradeCode }) {
                EnumBSRaging.LOW -> "BS_LOW"
                // A gradeCode that matches no grade makes find give null, and that reading shows
                // as normal.
                EnumBSRaging.NORMAL, EnumBSRaging.UNKNOWN, null -> "BS_NORMAL"
                else -> "BS_HIGH"
            }
        )

        private fun groupByMonth(list: List<BloodSugar>): List<MonthItem> {
            // The month pattern comes from a string resource, so the month label follows the app's
            // language.
            val pattern = forString(R.string.yyyy_mm)
            // Sorting before grouping keeps the months newest first, because groupBy keeps the
            // order in which keys are first seen. Items inside a month also stay newest first. For
            // example, readings from two months give two groups, with the latest month having id
            // 0.
            return list.sortedByDescending { it.recordTime }
                .mapIndexed { i, bs -> toItem(i.toLong(), bs) }
                .groupBy { TimeKit.toPatternString(it.measureTime, pattern) }
                .entries.mapIndexed { i, (month, items) -> MonthItem(i.toLong(), month, items.toMutableList()) }
        }
    }

    override fun setViewLayout() = R.layout.activity_blood_sugar_record_list

    override fun initialize() {
        setAppBarTitle(R.string.bs_record_list)
        // With nothing cached the list is empty, and the screen shows no groups.
        val list = UserConfigMMKV.moduleData1Bs.value?.moduleData?.bloodSugarList ?: emptyList()
        // null means no saved expansion state is restored.
        val manager = RecyclerViewExpandableItemManager(null)
        val recyclerView = findViewById<RecyclerView>(R.id.bsHistoryRecyclerView)
        // The adapter must be wrapped by the manager before it is set. attachRecyclerView follows,
        // so the manager works on that wrapped adapter.
        recyclerView.adapter = manager.createWrappedAdapter(BloodSugarHistoryAdapter(groupByMonth(list)))
        manager.attachRecyclerView(recyclerView)
        // MonthItem starts expanded, so the list opens with every month expanded.
        manager.expandAll()
    }

    override fun bindEvent() {
        // The back button goes through onBackPressedSupport.
        findViewById<ImageView>(R.id.appBarLeftButton).setOnClickListener { onBackPressedSupport() }
    }
}
