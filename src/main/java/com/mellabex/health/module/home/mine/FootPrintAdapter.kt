/*
 * Binds footprint entries into a list with two row kinds chosen by each entry's tag: tag 0 uses
 * the pass layout and any other tag the stay layout. getItemViewType returns the tag,
 * setViewLayout maps it to a layout, and fillContent writes street, time and data-source text into
 * that layout's views.
 */
package com.mellabex.health.module.home.mine

import android.content.Context
import android.widget.TextView
import com.zenlenix.jkit.adapter.BaseRecyclerAdapter
import com.zenlenix.jkit.adapter.ListAdapter
import com.mellabex.health.R
import com.mellabex.health.entity.FootPrintList
import com.mellabex.health.tools.forString

class FootPrintAdapter(context: Context): ListAdapter<FootPrintList>(context, null) {
    override fun getItemViewType(position: Int): Int {
        return getItem(position).tag
    }

    override fun fillContent(holder: BaseRecyclerAdapter.Holder, position: Int, entity: FootPrintList) {
        // Only tags 0 and 1 are filled. A row with any other tag gets the stay layout, but its
        // views are left as inflated.
        if (entity.tag == 0) {
            holder.containerView!!.findViewById<TextView>(R.id.street).text = entity.street
            // Takes characters 11 through 15, so a start time shaped like "yyyy-MM-dd HH:mm:ss"
            // shows its HH:mm part. A null start time sets empty text.
            val ret = entity.startTime?.substring(11, 16)
            holder.containerView!!.findViewById<TextView>(R.id.timePoint).text = ret
            // Without a position type, the data-source view is not written.
            if (entity.positionType != null) {
                holder.containerView!!.findViewById<TextView>(R.id.passDataFrom).text = "${R.string.location_data_from.forString()}${entity.positionType}"
            }
        } else if (entity.tag == 1) {
            holder.containerView!!.findViewById<TextView>(R.id.streetStay).text = entity.street
            val ret1 = entity.startTime?.substring(11, 16)
            holder.containerView!!.findViewById<TextView>(R.id.time).text = ret1
            holder.containerView!!.findViewById<TextView>(R.id.stayTime).setText(R.string.stay)
            if (entity.positionType != null) {
                holder.containerView!!.findViewById<TextView>(R.id.stayDataFrom).text = "${R.string.location_data_from.forString()}${entity.positionType}"
            }
        }
    }

    override fun setViewLayout(type: Int): Int {
        return if (type == 0) R.layout.item_rv_foot_print_pass else R.layout.item_rv_foot_print_stay
    }
}
