/*
 * Binds each HomeSubCard to a row with an icon loaded through ImageKit, a main line and a subtitle
 * line.
 */
package com.mellabex.health.module.home.main.adapter

import android.content.Context
import android.widget.ImageView
import android.widget.TextView
import com.zenlenix.jkit.adapter.ListAdapter
import com.mellabex.health.R
import com.mellabex.health.entity.HomeSubCard
import com.mellabex.health.image.ImageKit
import com.mellabex.health.tools.forString

class HomeSubCardAdapter(context: Context) : ListAdapter<HomeSubCard>(context) {

    override fun fillContent(holder: Holder, position: Int, entity: HomeSubCard) {
        ImageKit.with(context)
            .load(entity.icon)
            .into(holder.containerView?.findViewById<ImageView>(R.id.itemImg)!!)
        // desc, not title, fills the main line, falling back to the unknown string when null;
        // title goes to the subtitle line.
        holder.containerView?.findViewById<TextView>(R.id.itemTitle)!!.text = entity.desc ?: forString(R.string.unknown)
        holder.containerView?.findViewById<TextView>(R.id.itemTitle)!!.requestFocus()
        holder.containerView?.findViewById<TextView>(R.id.itemSubtitle)!!.text = entity.title
    }

    override fun setViewLayout(type: Int): Int {
        return R.layout.item_rv_round_img_text
    }

}
