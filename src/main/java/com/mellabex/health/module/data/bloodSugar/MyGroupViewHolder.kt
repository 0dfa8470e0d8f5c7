/*
 * Holds the views of one row in an expandable grouped list, a month label and an indicator image,
 * each looked up once when the holder is created.
 */
package com.mellabex.health.module.data.bloodSugar

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractExpandableItemViewHolder
import com.mellabex.health.R

class MyGroupViewHolder(itemView: View) : AbstractExpandableItemViewHolder(itemView) {

    var month: TextView
    val indicator: ImageView

    init {
        month = itemView.findViewById(R.id.month)
        indicator = itemView.findViewById(R.id.indicator)
    }

}
