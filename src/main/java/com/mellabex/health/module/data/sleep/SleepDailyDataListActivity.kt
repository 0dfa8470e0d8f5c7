/*
 * Lists days for the "sleep_standard" data model. Picking a day opens SleepDailyDataActivity with
 * that date string as the "arg1" extra.
 */
package com.mellabex.health.module.data.sleep

import android.content.Intent

import com.mellabex.health.module.data.DailyDataListActivity

class SleepDailyDataListActivity : DailyDataListActivity() {
    override val dataModel: String = "sleep_standard"

    override fun onDaySelect(date: String) {
        val sleepDailyIntent = Intent(
            this, SleepDailyDataActivity::class.java
        )
        sleepDailyIntent.putExtra("arg1", date)
        startActivity(sleepDailyIntent)
    }
}
