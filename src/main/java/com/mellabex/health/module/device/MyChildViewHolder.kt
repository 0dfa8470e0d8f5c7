/*
 * Holds a function row's root view, used for click handling and toggle lookup, and its
 * functionName text view.
 */
package com.mellabex.health.module.device

import android.view.View
import android.widget.TextView
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractExpandableItemViewHolder
import com.mellabex.health.R

class MyChildViewHolder(itemView: View) : AbstractExpandableItemViewHolder(itemView) {
    val layout: View = itemView

    var textView: TextView = itemView.findViewById(R.id.functionName)
}
