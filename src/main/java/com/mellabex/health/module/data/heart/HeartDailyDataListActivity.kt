/*
 * Heart rate variant of DailyDataListActivity: it queries the heart_rate model, and picking a day
 * opens HeartDailyDataActivity with the date as arg1.
 */
package com.mellabex.health.module.data.heart

import android.content.Intent
import com.mellabex.health.module.data.DailyDataListActivity

// Heart rate daily list
class HeartDailyDataListActivity : DailyDataListActivity() {

    override val dataModel: String = "heart_rate"

    override fun onDaySelect(date: String) {
        val intent = Intent(this, HeartDailyDataActivity::class.java)
        intent.putExtra("arg1", date)
        startActivity(intent)
    }
}
