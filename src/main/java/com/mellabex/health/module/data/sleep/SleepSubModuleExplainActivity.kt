/*
 * Shows an explanation screen for one sleep statistic, chosen by the integer type of the
 * SleepStatisticVo that showExplain puts into the launching intent under "arg1". initialize reads
 * that entity and fills the app bar title and three title/content pairs with fixed string
 * resources. It then grades one value against fixed thresholds into a level label and colour, and
 * writes a percentage and an hours-and-minutes duration. Types 1 to 4 grade sleep-time fields;
 * type 5 grades the wake count. bindEvent only wires the back button.
 */
package com.mellabex.health.module.data.sleep

import android.content.Context
import android.content.Intent
import android.widget.ImageView
import android.widget.TextView
import com.zenlenix.jkit.UIKit
import com.mellabex.health.R
import com.mellabex.health.common.CommonActivity
import com.mellabex.health.entity.SleepStatisticVo
import com.mellabex.health.tools.forColor
import com.mellabex.health.tools.forString
import kotlin.math.roundToInt

class SleepSubModuleExplainActivity : CommonActivity() {

    /**
     * Resolved on first access in initialize. The !! throws if the intent has no SleepStatisticVo
     * under "arg1", which is the same key showExplain writes.
     */
    private val entity: SleepStatisticVo by lazy {
        intent.getParcelableExtra<SleepStatisticVo>("arg1")!!
    }

    /**
     * The layout must contain every view id that initialize and bindEvent look up, or findViewById
     * returns null and the calls fail.
     */
    override fun setViewLayout(): Int = R.layout.activity_sleep_sub_module_explain

    override fun initialize() {
        val data = entity.data
        // Only types 1 to 5 have a branch. Any other value sets nothing, so the layout's default
        // texts stay on screen.
        when (entity.type) {
            1 -> {
                setAppBarTitle(R.string.what_is_sleep_duration)
                findViewById<TextView>(R.id.title1).setText(R.string.standard_sleep_duration)
                findViewById<TextView>(R.id.mainContent1).setText(R.string.sleep_duration_explain)
                findViewById<TextView>(R.id.title2).setText(R.string.sleep_structure)
                findViewById<TextView>(R.id.mainContent2).setText(R.string.sleep_rem_explain)
                findViewById<TextView>(R.id.title3).setText(R.string.reference)
                findViewById<TextView>(R.id.mainContent3).setText(R.string.sleep_duration_reference)
                // Thresholds are in seconds: above 36000 (10 h) is too high and uses the warning
                // colour, and below 21600 (6 h) is too low and uses the error colour. Exactly 6 h
                // or 10 h still counts as regular.
                if (data.allSleepTime > 10 * 3600) {
                    findViewById<TextView>(R.id.level).setText(R.string.too_high)
                    findViewById<TextView>(R.id.level).setTextColor(forColor(R.color.label_warning))
                } else if (data.allSleepTime < 6 * 3600) {
                    findViewById<TextView>(R.id.level).setText(R.string.too_low)
                    findViewById<TextView>(R.id.level).setTextColor(forColor(R.color.label_error))
                } else {
                    findViewById<TextView>(R.id.level).setText(R.string.regular)
                    findViewById<TextView>(R.id.level).setTextColor(forColor(R.color.label_normal))
                }
                // The percentage is hidden here because total sleep is the metric itself and is
                // shown only as a duration.
                UIKit.gone(findViewById<TextView>(R.id.percent))
                findViewById<TextView>(R.id.reference).setText(R.string.recommend_sleep_duration)
                // Division splits the seconds into whole hours and remaining minutes, and leftover
                // seconds are dropped. Example: 27000 gives hour 7 and minute 30, so the text is 7
                // plus the hour string, then 30 plus the minute string. A zero part is left out,
                // so under 60 seconds gives an empty text.
                val hour = data.allSleepTime / 3600
                val minute = data.allSleepTime % 3600 / 60
                val hourString = if (hour > 0) "$hour${forString(R.string.hour)}" else ""
                val minuteString = if (minute > 0) "$minute${forString(R.string.minute)}" else ""
                findViewById<TextView>(R.id.duration).setText("$hourString$minuteString")
            }
            2 -> {
                setAppBarTitle(R.string.deep_sleep_ratio)
                findViewById<TextView>(R.id.title1).setText(R.string.what_is_deep_sleep)
                findViewById<TextView>(R.id.mainContent1).setText(R.string.deep_sleep_explain)
                findViewById<TextView>(R.id.title2).setText(R.string.how_to_gain_more_deep_sleep)
                findViewById<TextView>(R.id.mainContent2).setText(R.string.method_to_gain_more_deep_sleep)
                findViewById<TextView>(R.id.title3).setText(R.string.reference)
                findViewById<TextView>(R.id.mainContent3).setText(R.string.deep_sleep_reference)
                // The ratio is 0 when there is no sleep time. Example: deepSleepTime 5400 of 27000
                // gives 20, which is regular because 20 is not below 20.
                val percent = if (data.allSleepTime > 0) (data.deepSleepTime.toDouble() / data.allSleepTime.toDouble() * 100.0).roundToInt() else 0
                // Deep-sleep share above 60 is too high and below 20 is too low. The boundary
                // values 60 and 20 themselves count as regular.
                if (percent > 60) {
                    findViewById<TextView>(R.id.level).setText(R.string.too_high)
                    findViewById<TextView>(R.id.level).setTextColor(forColor(R.color.label_warning))
                } else if (percent < 20) {
                    findViewById<TextView>(R.id.level).setText(R.string.too_low)
                    findViewById<TextView>(R.id.level).setTextColor(forColor(R.color.label_error))
                } else {
                    findViewById<TextView>(R.id.level).setText(R.string.regular)
                    findViewById<TextView>(R.id.level).setTextColor(forColor(R.color.label_normal))
                }
                // A share of 0, including the no-sleep case, shows an empty text rather than "0%".
                findViewById<TextView>(R.id.percent).setText(if (percent > 0) "${percent}%" else "")
                findViewById<TextView>(R.id.reference).setText(R.string.recommend_deep_sleep)
                val hour = data.deepSleepTime / 3600
                val minute = data.deepSleepTime % 3600 / 60
                val hourString = if (hour > 0) "$hour${forString(R.string.hour)}" else ""
                val minuteString = if (minute > 0) "$minute${forString(R.string.minute)}" else ""
                findViewById<TextView>(R.id.duration).setText("$hourString$minuteString")
            }
            3 -> {
                setAppBarTitle(R.string.low_sleep_ratio)
                findViewById<TextView>(R.id.title1).setText(R.string.what_is_low_sleep)
                findViewById<TextView>(R.id.mainContent1).setText(R.string.low_sleep_explain)
                findViewById<TextView>(R.id.title2).setText(R.string.how_to_adjust_low_sleep)
                findViewById<TextView>(R.id.mainContent2).setText(R.string.help_low_sleep_method)
                findViewById<TextView>(R.id.title3).setText(R.string.reference)
                findViewById<TextView>(R.id.mainContent3).setText(R.string.low_sleep_reference)
                // Low-sleep share is rounded the same way as deep sleep, and only a too-high grade
                // exists. Example: 15000 of 27000 seconds is 55.56, which rounds to 56 and passes
                // the 55 threshold, so it is too high.
                val percent = if (data.allSleepTime > 0) (data.lowSleepTime.toDouble() / data.allSleepTime.toDouble() * 100.0).roundToInt() else 0
                // The threshold is inclusive, so exactly 55 is too high, unlike the strict
                // comparisons in the other branches.
                if (percent >= 55) {
                    findViewById<TextView>(R.id.level).setText(R.string.too_high)
                    findViewById<TextView>(R.id.level).setTextColor(forColor(R.color.label_warning))
                } else {
                    findViewById<TextView>(R.id.level).setText(R.string.regular)
                    findViewById<TextView>(R.id.level).setTextColor(forColor(R.color.label_normal))
                }
                findViewById<TextView>(R.id.percent).setText(if (percent > 0) "${percent}%" else "")
                findViewById<TextView>(R.id.reference).setText(R.string.recommend_low_sleep)
                val hour = data.lowSleepTime / 3600
                val minute = data.lowSleepTime % 3600 / 60
                val hourString = if (hour > 0) "$hour${forString(R.string.hour)}" else ""
                val minuteString = if (minute > 0) "$minute${forString(R.string.minute)}" else ""
                findViewById<TextView>(R.id.duration).setText("$hourString$minuteString")
            }
            4 -> {
                setAppBarTitle(R.string.rem_ratio)
                findViewById<TextView>(R.id.title1).setText(R.string.what_is_rem)
                findViewById<TextView>(R.id.mainContent1).setText(R.string.rem_explain)
                findViewById<TextView>(R.id.title2).setText(R.string.how_to_gain_normal_rem)
                findViewById<TextView>(R.id.mainContent2).setText(R.string.method_to_get_normal_rem)
                findViewById<TextView>(R.id.title3).setText(R.string.reference)
                findViewById<TextView>(R.id.mainContent3).setText(R.string.rem_reference)
                // REM share above 30 is too high and below 10 is too low. Example: 5400 of 27000
                // seconds gives 20, which is regular.
                val percent = if (data.allSleepTime > 0) (data.remSleepTime.toDouble() / data.allSleepTime.toDouble() * 100.0).roundToInt() else 0
                if (percent > 30) {
                    findViewById<TextView>(R.id.level).setText(R.string.too_high)
                    findViewById<TextView>(R.id.level).setTextColor(forColor(R.color.label_warning))
                } else if (percent < 10) {
                    findViewById<TextView>(R.id.level).setText(R.string.too_low)
                    findViewById<TextView>(R.id.level).setTextColor(forColor(R.color.label_error))
                } else {
                    findViewById<TextView>(R.id.level).setText(R.string.regular)
                    findViewById<TextView>(R.id.level).setTextColor(forColor(R.color.label_normal))
                }
                findViewById<TextView>(R.id.percent).setText(if (percent > 0) "${percent}%" else "")
                findViewById<TextView>(R.id.reference).setText(R.string.recommend_rem)
                val hour = data.remSleepTime / 3600
                val minute = data.remSleepTime % 3600 / 60
                val hourString = if (hour > 0) "$hour${forString(R.string.hour)}" else ""
                val minuteString = if (minute > 0) "$minute${forString(R.string.minute)}" else ""
                findViewById<TextView>(R.id.duration).setText("$hourString$minuteString")
            }
            5 -> {
                setAppBarTitle(R.string.wake_up_time)
                findViewById<TextView>(R.id.title1).setText(R.string.wake_up_in_night)
                findViewById<TextView>(R.id.mainContent1).setText(R.string.wake_up_explain)
                findViewById<TextView>(R.id.title2).setText(R.string.how_to_adjust_wake_up)
                findViewById<TextView>(R.id.mainContent2).setText(R.string.help_improve_wake_up_method)
                findViewById<TextView>(R.id.title3).setText(R.string.reference)
                findViewById<TextView>(R.id.mainContent3).setText(R.string.wake_up_reference)
                // The count is shown as a whole number followed by the times string. The grading
                // below compares the unconverted wakeCount.
                val wake = "${data.wakeCount.toInt()} ${forString(R.string.times)}"
                // More than 2 wake-ups is too high, so 3 is flagged while 2 is still regular. This
                // branch has no too-low grade.
                if (data.wakeCount > 2) {
                    findViewById<TextView>(R.id.level).setText(R.string.too_high)
                    findViewById<TextView>(R.id.level).setTextColor(forColor(R.color.label_warning))
                } else {
                    findViewById<TextView>(R.id.level).setText(R.string.regular)
                    findViewById<TextView>(R.id.level).setTextColor(forColor(R.color.label_normal))
                }
                // The wake-count text goes into the percent view, and the duration view is hidden
                // because no time span applies here.
                findViewById<TextView>(R.id.percent).setText(wake)
                UIKit.gone(findViewById<TextView>(R.id.duration))
                findViewById<TextView>(R.id.reference).setText(R.string.recommend_wake_up)
            }
        }
    }

    override fun bindEvent() {
        // The app bar's left button behaves like the system back action.
        findViewById<ImageView>(R.id.collapseAppBarLeftButton).setOnClickListener { onBackPressedSupport() }
    }

    companion object {
        /**
         * Builds an explicit intent for this screen and passes vo under "arg1", the key the lazy
         * entity reads back. No task flags are added, so the usual Android rules for starting an
         * activity from the given context apply.
         */
        fun showExplain(context: Context, vo: SleepStatisticVo) {
            val intent = Intent(context, SleepSubModuleExplainActivity::class.java)
            intent.putExtra("arg1", vo)
            context.startActivity(intent)
        }
    }
}
