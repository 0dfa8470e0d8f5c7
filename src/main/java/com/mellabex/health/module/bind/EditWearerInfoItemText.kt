/*
 * Handles edited text: copies the Editable's current text into the item content, then refreshes
 * that row with the content id as payload.
 */
package com.mellabex.health.module.bind

import android.text.Editable
import com.liys.view.R
import com.mellabex.health.entity.WearerInfoItem

class EditWearerInfoItemText(private val item: WearerInfoItem, private val fragment: WearerInfoSetFragment, private val position: Int): (Editable)->Unit {
    override fun invoke(edit: Editable) {
        item.content = edit.toString()
        fragment.wearerInfoAdapter.notifyItemChanged(position, R.id.content)
    }
}
