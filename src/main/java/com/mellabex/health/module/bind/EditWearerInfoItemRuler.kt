/*
 * Handles a ruler value: stores it, passed through round(1), as the item content, then refreshes
 * the whole row with no payload.
 */
package com.mellabex.health.module.bind

import com.zenlenix.jkit.round
import com.mellabex.health.entity.WearerInfoItem

class EditWearerInfoItemRuler(private val item: WearerInfoItem, private val fragment: WearerInfoSetFragment, private val position: Int): (Float)->Unit {
    override fun invoke(value: Float) {
        item.content = value.round(1)
        fragment.wearerInfoAdapter.notifyItemChanged(position)
    }
}
