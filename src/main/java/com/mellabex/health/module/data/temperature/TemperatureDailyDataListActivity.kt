/*
 * Opens the temperature day view for a chosen date, passing it in the "arg1" extra that
 * TemperatureDailyDataActivity reads.
 */
package com.mellabex.health.module.data.temperature

import android.content.Intent
import com.mellabex.health.module.data.DailyDataListActivity

class TemperatureDailyDataListActivity : DailyDataListActivity() {

    override fun onDaySelect(date: String) {
        Intent(this, TemperatureDailyDataActivity::class.java).apply {
            putExtra("arg1", date)
            startActivity(this)
        }
    }

    override val dataModel: String
        get() = "tw"
}
