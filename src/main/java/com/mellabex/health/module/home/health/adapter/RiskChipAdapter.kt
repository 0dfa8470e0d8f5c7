/*
 * Binds each HealthRisk's name into the riskChip text view of the chip layout. A risk whose name
 * is exactly empty still takes a slot, but it is hidden and loses its side padding, so it acts as
 * a blank spacer.
 */
package com.mellabex.health.module.home.health.adapter

import android.content.Context
import android.view.View
import android.widget.TextView
import com.zenlenix.jkit.UIKit
import com.zenlenix.jkit.adapter.BaseRecyclerAdapter
import com.zenlenix.jkit.adapter.ListAdapter
import com.mellabex.health.R
import com.mellabex.health.entity.HealthRisk

open class RiskChipAdapter(context: Context) : ListAdapter<HealthRisk>(context, null) {

    /**
     * Both paddings are converted from dp to pixels once, when the adapter is built.
     */
    private val vPadding = UIKit.dp2px(context, 5)
    private val hPadding = UIKit.dp2px(context, 20)

    override fun fillContent(holder: BaseRecyclerAdapter.Holder, position: Int, entity: HealthRisk) {
        holder.containerView?.findViewById<TextView>(R.id.riskChip)!!.text = entity.name
        // INVISIBLE keeps the chip's height in the row. A null name does not equal "", so it stays
        // visible.
        holder.containerView?.findViewById<View>(R.id.riskChip)!!.visibility =
            if (entity.name == "") View.INVISIBLE else View.VISIBLE
        if (entity.name == "") {
            holder.containerView?.findViewById<TextView>(R.id.riskChip)!!
                .setPadding(0, vPadding, 0, vPadding)
        } else {
            holder.containerView?.findViewById<TextView>(R.id.riskChip)!!
                .setPadding(hPadding, vPadding, hPadding, vPadding)
        }
    }

    override fun setViewLayout(type: Int): Int {
        return R.layout.item_rv_no_action_chip
    }
}
