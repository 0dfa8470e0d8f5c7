/*
 * Holds a header row's deviceFunGroupName text view, which DeviceFunctionAdapter fills with the
 * group's name resource.
 */
package com.mellabex.health.module.device

import android.view.View
import android.widget.TextView
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractExpandableItemViewHolder
import com.mellabex.health.R

class MyGroupViewHolder(itemView: View) : AbstractExpandableItemViewHolder(itemView) {
    var textView: TextView = itemView.findViewById(R.id.deviceFunGroupName)
}
