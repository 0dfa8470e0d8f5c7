package com.mellabex.health.module.home.health.adapter

import android.content.Context
import com.mellabex.health.R
import com.mellabex.health.entity.HealthRisk

class MarqueeRiskChipAdapter(context: Context) : RiskChipAdapter(context) {

    /**
     * Read from the current collection each time. The blank fallback keeps the modulo below from
     * dividing by zero.
     */
    private val validRiskList: MutableList<HealthRisk>
        get() = collection?.filter { !it.name.isNullOrEmpty() }?.ifEmpty { null }?.toMutableList() ?: mutableListOf(
            HealthRisk()
        )

    // Past the real items, the named risks repeat so the list scrolls endlessly.
    override fun getItem(position: Int): HealthRisk {
        if (collection.isNullOrEmpty().not()) {
            return if (position < collection!!.size) {
                collection!![position]
            } else {
                // For example, with 3 items of which 2 are named, position 5 maps to (5 - 3) % 2 =
                // 0.
                validRiskList[(position - collection!!.size) % validRiskList.size]
            }
        }
        return HealthRisk()
    }

    override fun getItemCount(): Int {
        return Int.MAX_VALUE
    }

    override fun setViewLayout(type: Int): Int {
        return R.layout.item_rv_no_action_chip
    }
}
