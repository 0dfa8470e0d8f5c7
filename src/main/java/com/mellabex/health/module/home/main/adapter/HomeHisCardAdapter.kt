/*
 * Binds four fixed status cards, each showing a day count as text, a circular progress ring and a
 * percentage of totalDayCount. The item position indexes two parallel resource lists for color and
 * label, so item order must follow that list order. totalDayCount must be set before data is
 * bound, because every bind reads it as the denominator.
 */
package com.mellabex.health.module.home.main.adapter

import android.content.Context
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.style.RelativeSizeSpan
import android.widget.TextView
import com.google.android.material.progressindicator.CircularProgressIndicator
import com.zenlenix.jkit.adapter.ListAdapter
import com.zenlenix.jkit.round
import com.mellabex.health.R
import com.mellabex.health.tools.forColor
import com.mellabex.health.tools.forString

class HomeHisCardAdapter(context: Context) : ListAdapter<Int>(context) {

    /**
     * Shared denominator for every card's ring maximum and percentage; 0 makes every percentage
     * read 0%.
     */
    var totalDayCount = 0

    private val colorResList = listOf(R.color.label_normal, R.color.label_warning, R.color.label_error, R.color.label_unknown)

    private val textResList = listOf(R.string.normal_data, R.string.sub_health, R.string.abnormal, R.string.unknown)

    override fun fillContent(holder: Holder, position: Int, entity: Int) {

        val color = forColor(colorResList[position])

        // 天数
        val dayBuilder = SpannableStringBuilder().apply {
            append(entity.toString())
            // `length` is read before the unit is appended, so the half-size span covers only the
            // unit; for entity 12 it starts at 2 and ends after the appended unit.
            setSpan(RelativeSizeSpan(0.5f), length, append(forString(R.string.day_unit)).length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        }
        holder.containerView?.findViewById<TextView>(R.id.hisDayCount)!!.text = SpannedString(dayBuilder)

        holder.containerView?.findViewById<CircularProgressIndicator>(R.id.hisProgress)!!.setIndicatorColor(color)
        // 先设置最大值，避免进度被旧的最大值截断
        holder.containerView?.findViewById<CircularProgressIndicator>(R.id.hisProgress)!!.max = totalDayCount
        holder.containerView?.findViewById<CircularProgressIndicator>(R.id.hisProgress)!!.progress = entity

        holder.containerView?.findViewById<TextView>(R.id.progressValue)!!.setTextColor(color)
        // Zero total, zero count and counts at or above the total are handled before dividing; for
        // example, 3 of 8 days gives 37.5, which is passed to round(1).
        holder.containerView?.findViewById<TextView>(R.id.progressValue)!!.text = when {
            // 0分母
            totalDayCount == 0 -> "0%"
            // 0分子
            entity == 0 -> "0%"
            // >= 100%
            entity >= totalDayCount -> "100%"
            // 一般情况
            else -> "${(entity.toFloat() / totalDayCount.toFloat() * 100).round(1)}%"
        }

        holder.containerView?.findViewById<TextView>(R.id.hisSubTitle)!!.setTextColor(color)
        holder.containerView?.findViewById<TextView>(R.id.hisSubTitle)!!.setText(textResList[position])
    }

    override fun getItem(position: Int): Int {
        // With no collection, each position falls back to 0, so all four cards still draw with
        // empty values.
        return collection?.get(position) ?: 0
    }

    override fun getItemCount(): Int {
        // Fixed at four to match the four entries in each resource list, whatever the collection
        // size.
        return 4
    }

    override fun setViewLayout(type: Int): Int {
        return R.layout.item_rv_his_card
    }

}
