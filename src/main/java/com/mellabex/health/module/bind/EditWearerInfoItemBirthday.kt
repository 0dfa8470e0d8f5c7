/*
 * Handles a picked birthday date: sets the item's content to an age in years and the fragment's
 * birthday string, then refreshes that row.
 */
package com.mellabex.health.module.bind

import com.zenlenix.jkit.TimeKit
import com.liys.view.R
import com.mellabex.health.entity.WearerInfoItem
import java.util.Date
import kotlin.math.roundToInt

class EditWearerInfoItemBirthday(private val item: WearerInfoItem, private val fragment: WearerInfoSetFragment, private val position: Int): (Date)->Unit {
    override fun invoke(time: Date) {
        // Uses 365-day years, rounded to the nearest, so 29.6 elapsed years shows as 30.
        item.content = ((System.currentTimeMillis() - time.time) / 1000f / (365*24*3600)).roundToInt().toString()
        fragment.birthday = TimeKit.toPatternString(time.time, "yyyy-MM-dd")
        fragment.wearerInfoAdapter.notifyItemChanged(position, R.id.content)
    }
}
