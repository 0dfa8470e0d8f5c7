/*
 * Handles a gender pick: value 0 sets the item content to the female string and any other value to
 * male, then refreshes that row's content.
 */
package com.mellabex.health.module.bind

import com.mellabex.health.R
import com.mellabex.health.entity.WearerInfoItem
import com.mellabex.health.tools.forString

class EditWearerInfoItemGender(private val item: WearerInfoItem, private val fragment: WearerInfoSetFragment, private val position: Int): (Int)->Unit {
    override fun invoke(value: Int) {
        item.content = forString(if (value == 0) { R.string.female } else {R.string.male})
        fragment.wearerInfoAdapter.notifyItemChanged(position, com.liys.view.R.id.content)
    }
}
