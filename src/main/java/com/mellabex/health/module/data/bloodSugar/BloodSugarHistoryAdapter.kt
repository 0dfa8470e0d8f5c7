/*
 * Binds a list of MonthItem groups, each holding blood sugar readings as children, to an
 * expandable RecyclerView built on AbstractExpandableItemAdapter. Group and child counts, IDs and
 * bound data are all read by position from dataMonthly, so that list must not change without the
 * adapter being told. A month's expand flag is the shared state: onCheckCanExpandOrCollapseGroup
 * writes it when a group toggles, and onBindGroupViewHolder reads it to turn the indicator.
 */
package com.mellabex.health.module.data.bloodSugar

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractExpandableItemAdapter
import com.zenlenix.jkit.ResKit
import com.zenlenix.jkit.TimeKit
import com.mellabex.health.R

class BloodSugarHistoryAdapter(private val dataMonthly: List<MonthItem>) : AbstractExpandableItemAdapter<MyGroupViewHolder, MyChildViewHolder>() {

    init {
        // ExpandableItemAdapter requires stable ID, and also have to implement the getGroupId()/getChildId() methods appropriately.
        setHasStableIds(true)
    }

    override fun getGroupCount(): Int {
        return dataMonthly.size
    }

    override fun getChildCount(groupPosition: Int): Int {
        return dataMonthly[groupPosition].children.size
    }

    override fun getGroupId(groupPosition: Int): Long {
        // This method need to return a stable value.
        return dataMonthly[groupPosition].id
    }

    override fun getChildId(groupPosition: Int, childPosition: Int): Long {
        // Each child's id must be unique because stable IDs are on.
        return dataMonthly[groupPosition].children[childPosition].id
    }

    override fun onCreateGroupViewHolder(parent: ViewGroup, viewType: Int): MyGroupViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_rv_bs_history_month_group, parent, false)
        return MyGroupViewHolder(v)
    }

    override fun onCreateChildViewHolder(parent: ViewGroup, viewType: Int): MyChildViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_rv_bs_history_month_child, parent, false)
        return MyChildViewHolder(v)
    }

    /**
     * Animating the rotation instead of setting it turns a reused holder from its current angle to
     * 90 degrees for an expanded month or 0 for a collapsed one.
     */
    override fun onBindGroupViewHolder(holder: MyGroupViewHolder, groupPosition: Int, viewType: Int) {
        // group item
        val monthItem = dataMonthly[groupPosition]
        // set the indicator icon
        holder.indicator.animate()
            .rotation(if(monthItem.expand) 90f else 0f)
        // set text
        holder.month.text = monthItem.month
    }

    override fun onBindChildViewHolder(holder: MyChildViewHolder, groupPosition: Int, childPosition: Int, viewType: Int) {
        // child item
        val item = dataMonthly[groupPosition].children[childPosition]

        // The type icon is chosen by dataForm: 2 gives the app icon, and every other value gives
        // the device-state icon.
        val layout = holder.layout
        // type icon
        if (item.dataForm == 2) {
            layout.findViewById<ImageView>(R.id.typeIcon).setImageResource(R.drawable.ic_bs_data_form_app)
        } else {
            layout.findViewById<ImageView>(R.id.typeIcon).setImageResource(R.drawable.ic_device_state)
        }
        // value
        layout.findViewById<TextView>(R.id.bloodSugarValue).text = item.value.toString()
        // Grade strings other than BS_LOW and BS_HIGH, including unexpected ones, fall back to the
        // normal label and colour; the colour is a theme attribute, resolved against this view's
        // context by ResKit.forAttrColor.
        val (textRes, colorRes) = when (item.grade) {
            "BS_LOW" -> {
                Pair(R.string.too_low, R.attr.label_4)
            }
            "BS_HIGH" -> {
                Pair(R.string.too_high, R.attr.label_3)
            }
            else -> {
                Pair(R.string.normal, R.attr.label_normal)
            }
        }
        // grade
        layout.findViewById<TextView>(R.id.grade).setText(textRes)
        layout.findViewById<TextView>(R.id.grade).setTextColor(ResKit.forAttrColor(layout.context, colorRes))
        // period
        val period = when (item.period) {
            1 -> R.string.fasting
            2 -> R.string.postprandial
            3 -> R.string.before_meal
            else -> R.string.random
        }
        layout.findViewById<TextView>(R.id.period).setText(period)
        // time
        layout.findViewById<TextView>(R.id.dateTime).text = TimeKit.toPatternString(item.measureTime, "MM/dd HH:mm")
    }

    /**
     * Records the requested state on the month before allowing the toggle, so that the next group
     * bind rotates the indicator to match; returning true lets every group expand and collapse.
     */
    override fun onCheckCanExpandOrCollapseGroup(holder: MyGroupViewHolder, groupPosition: Int, x: Int, y: Int, expand: Boolean): Boolean {
        dataMonthly[groupPosition].expand = expand
        return true
    }

}
