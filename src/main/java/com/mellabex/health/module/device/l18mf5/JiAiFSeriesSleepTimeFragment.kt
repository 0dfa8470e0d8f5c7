/*
 * Lets the user view and save a watch's sleep window. doExtra seeds two calendars and their labels
 * from the host activity's stored setting. Each picker updates its calendar only when the chosen
 * hour passes a range check. The save button sends the toggle state and both label texts through
 * JiAiFSeriesNetworkService, then closes with RESULT_OK.
 */
package com.mellabex.health.module.device.l18mf5

import android.app.Activity
import androidx.lifecycle.rxLifeScope
import com.zenlenix.jkit.TimeKit
import com.mellabex.health.R
import com.mellabex.health.common.CommonFragment
import com.mellabex.health.common.TimePickerDialogFragment
import com.mellabex.health.module.device.UserWatchInfoActivity
import com.mellabex.health.network.execute
import com.mellabex.health.tools.showCenterToast
import kotlinx.android.synthetic.main.fragment_jiai_series_sleep_time.*
import java.util.Calendar

class JiAiFSeriesSleepTimeFragment : CommonFragment() {

    /**
     * The cast happens on first use, so the host activity must be a UserWatchInfoActivity or a
     * ClassCastException is thrown.
     */
    private val aty by lazy { supportActivity as UserWatchInfoActivity }

    /**
     * These hold the current start and end times. They are seeded in doExtra, passed to each
     * picker as its initial value, and overwritten only when a pick is accepted.
     */
    internal val startCal: Calendar = Calendar.getInstance()
    internal val endCal : Calendar = Calendar.getInstance()

    override fun initialize() {
        setAppBarTitle(R.string.sleep_time)
    }

    /**
     * The toast, OK result and pop run only if setSleepTime returns without throwing, while the
     * progress dialog is dismissed either way.
     */
    private fun commitSleepSetting(isEnable: Int, startTime: String, endTime: String) {
        execute (scope = rxLifeScope,
            block = {
                JiAiFSeriesNetworkService.setSleepTime(isEnable, startTime, endTime, false)
                showCenterToast(R.string.save_successful)
                setFragmentResult(Activity.RESULT_OK, null)
                pop()
            },
            onStart = {
                showProgressDialog(R.string.operating)
            },
            onFinally = {
                dismissProgressDialog()
            })
    }

    override fun bindEvent() {
        appBarLeftButton.setOnClickListener { supportActivity.onBackPressed() }
        startSleepTime.setOnClickListener {
            TimePickerDialogFragment.show(parentFragmentManager,
                startCal) { time ->
                val tmpCal = Calendar.getInstance().apply { timeInMillis = time.time }
                // Sleep start must fall between 21:00 and midnight
                if(TimeKit.getHourOfDay(tmpCal) < 21 || TimeKit.getHourOfDay(tmpCal) == 0) {
                    // A rejected pick, such as 20:30 or 00:15, leaves startCal and the label at
                    // their last accepted value.
                    showCenterToast(R.string.sleep_time_period)
                } else {
                    startCal.timeInMillis = time.time
                    startSleepTime.text = TimeKit.toPatternString(time, "HH:mm")
                }
            }
        }
        endSleepTime.setOnClickListener {
            TimePickerDialogFragment.show(parentFragmentManager,
                endCal) { time ->
                val tmpCal = Calendar.getInstance().apply { timeInMillis = time.time }
                // Wake-up hour must be within 5..10
                if(TimeKit.getHourOfDay(tmpCal) < 5 || TimeKit.getHourOfDay(tmpCal) > 10) {
                    showCenterToast(R.string.sleep_up_period)
                } else {
                    endCal.timeInMillis = time.time
                    endSleepTime.text = TimeKit.toPatternString(time, "HH:mm")
                }
            }
        }

        saveSetting.setOnClickListener {
            val sleepEnable = if(sleepRecordToggle.isChecked) 1 else 0
            val start = startSleepTime.text?.toString()
            val end = endSleepTime.text?.toString()

            // Both labels must hold text, and the times sent are those label strings in HH:mm
            // form.
            if(start.isNullOrEmpty() || end.isNullOrEmpty()) {
                showCenterToast(R.string.set_sleep_start_and_end)
                return@setOnClickListener
            }

            commitSleepSetting(sleepEnable, start, end)
        }
    }

    override fun setViewLayout(): Int {
        return R.layout.fragment_jiai_series_sleep_time
    }

    override fun doExtra() {
        // Stored times use the "HHmm" format
        val sleepStart = aty.l18Setting?.sleepTimeStart ?: "2300"
        val sleepEnd   = aty.l18Setting?.sleepTimeEnd ?: "0800"
        // Only a four-character value is parsed: "2300" chunks to ["23","00"], giving 23:00, while
        // "ab30" falls back to hour 21 with minute 30. Any other length leaves startCal at the
        // current time and the label untouched.
        if(sleepStart.length == 4){
            val sArr = sleepStart.chunked(2)
            TimeKit.setHourOfDay(startCal, sArr.getOrNull(0)?.toIntOrNull() ?: 21)
            TimeKit.setMinute   (startCal, sArr.getOrNull(1)?.toIntOrNull() ?: 0)
            startSleepTime.text = TimeKit.toPatternString(startCal, "HH:mm")
        }

        // Wake-up uses the same parsing, but an unreadable hour falls back to 10.
        if(sleepEnd.length == 4){
            val sArr = sleepEnd.chunked(2)
            TimeKit.setHourOfDay(endCal, sArr.getOrNull(0)?.toIntOrNull() ?: 10)
            TimeKit.setMinute   (endCal, sArr.getOrNull(1)?.toIntOrNull() ?: 0)
            endSleepTime.text = TimeKit.toPatternString(endCal, "HH:mm")
        }

        // The toggle is on only when the stored switch equals "1", so a missing setting leaves it
        // off.
        sleepRecordToggle.isChecked = "1" == aty.l18Setting?.sleepSwitch
    }
}
