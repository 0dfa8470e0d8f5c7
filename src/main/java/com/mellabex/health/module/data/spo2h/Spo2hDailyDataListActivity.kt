/*
 * Lists blood oxygen days by supplying the "spo2" data model to DailyDataListActivity, and opens
 * the daily detail screen for a chosen day.
 */
package com.mellabex.health.module.data.spo2h

import android.content.Intent
import com.mellabex.health.module.data.DailyDataListActivity

/**
 * 血氧数据
 */
class Spo2hDailyDataListActivity : DailyDataListActivity() {
    override val dataModel: String = "spo2"
    override fun onDaySelect(date: String) {
        val intent = Intent(this@Spo2hDailyDataListActivity, Spo2hDailyDataActivity::class.java)
        // The detail screen reads this extra and uses today when it is missing.
        intent.putExtra("arg1", date)
        startActivity(intent)
    }
}
