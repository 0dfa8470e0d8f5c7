/*
 * Applies a period pick: it stores the position on the activity, shows that entry of bsPeriodList,
 * and reloads the summary.
 */
package com.mellabex.health.module.data.bloodSugar

import android.widget.TextView
import com.mellabex.health.R

class BloodSugarPeriodSelector(
    private val activity: BloodSugarDataSummaryXtActivity
) : (Int) -> Unit {

    override fun invoke(position: Int) {
        // Picking the current period again returns early and skips a redundant reload.
        if (activity.bsPeriodType == position) return
        activity.bsPeriodType = position
        activity.findViewById<TextView>(R.id.bsPeriod)
            .setText(activity.bsPeriodList[position])
        activity.loadSummaryInfo()
    }
}
