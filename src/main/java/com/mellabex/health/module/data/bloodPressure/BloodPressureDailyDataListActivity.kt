/*
 * Reuses the shared daily list screen for the "bp" data model, and opens the day view for the
 * tapped date in "arg1".
 */
package com.mellabex.health.module.data.bloodPressure

import android.content.Intent
import com.mellabex.health.module.data.DailyDataListActivity

class BloodPressureDailyDataListActivity : DailyDataListActivity() {

    override val dataModel: String = "bp"

    override fun onDaySelect(date: String) {
        startActivity(Intent(this, BloodPressureDailyDataActivity::class.java).apply {
            putExtra("arg1", date)
        })
    }

}
