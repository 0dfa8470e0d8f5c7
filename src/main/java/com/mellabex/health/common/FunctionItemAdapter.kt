/*
 * Binds each FunctionItem to a single row layout that holds an icon, a name, an extra-info text
 * and an extra image.
 */
package com.mellabex.health.common

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.zenlenix.jkit.adapter.BaseRecyclerAdapter
import com.zenlenix.jkit.adapter.ListAdapter
import com.mellabex.health.R
import com.mellabex.health.entity.FunctionItem

class FunctionItemAdapter(context: Context) :
    ListAdapter<FunctionItem>(context, null) {
    override fun setViewLayout(type: Int): Int {
        return R.layout.item_rv_fun_style1
    }

    override fun fillContent(holder: BaseRecyclerAdapter.Holder, position: Int, entity: FunctionItem) {
        holder.containerView!!.apply {
            findViewById<ImageView>(R.id.funIcon).setImageResource(entity.iconRes)
            // setImageResource runs first, but the icon is hidden whenever iconRes is zero or
            // negative.
            findViewById<View>(R.id.funIcon).visibility = if (entity.iconRes > 0) View.VISIBLE else View.GONE
            findViewById<TextView>(R.id.funName).text = entity.nameStr
            findViewById<TextView>(R.id.funExtra).text = entity.extraInfo
            // The extra text is always filled, while the extra image's visibility alone follows
            // showExtraInfo.
            findViewById<View>(R.id.extraImg).visibility = if (entity.showExtraInfo) View.VISIBLE else View.GONE
        }
    }

}
