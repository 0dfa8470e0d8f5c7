/*
 * Lists phone numbers as strings. Each row shows the number and a delete button that reports the
 * row's position through onDelete.
 */
package com.mellabex.health.module.device

import android.content.Context
import com.zenlenix.jkit.adapter.BaseRecyclerAdapter
import com.zenlenix.jkit.adapter.ListAdapter
import com.mellabex.health.R
import kotlinx.android.synthetic.main.item_rv_sos_num.view.*

class SosNumAdapter(context: Context): ListAdapter<String>(context) {

    var onDelete: ((position: Int) -> Unit)? = null

    override fun setViewLayout(type: Int) = R.layout.item_rv_sos_num

    override fun fillContent(holder: BaseRecyclerAdapter.Holder, position: Int, entity: String) {
        holder.containerView.sosNum.text = entity
        // Only the position is reported; removing the entry from the data is left to the onDelete
        // handler.
        holder.containerView.sosDelete.setOnClickListener {
            onDelete?.invoke(position)
        }
    }
}
