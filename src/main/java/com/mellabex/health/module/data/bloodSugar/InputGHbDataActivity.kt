/*
 * Lets the user record a glycated hemoglobin reading, with a measurement date and time, and post
 * it for the selected family member. One shared Calendar holds the chosen moment. The date and
 * time pickers write into it, the labels are drawn from it, and the commit handler formats it into
 * the request. A ruler widget supplies the value, and each change updates the shown number and a
 * low/normal/high tip. When the post succeeds, the screen shows a toast, returns RESULT_OK and
 * closes.
 */
package com.mellabex.health.module.data.bloodSugar

import android.app.Activity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.rxLifeScope
import com.google.android.material.button.MaterialButton
import com.zenlenix.jkit.ResKit
import com.zenlenix.jkit.TimeKit
import com.mellabex.health.R
import com.mellabex.health.common.CommonActivity
import com.mellabex.health.common.DatePickerDialogFragment
import com.mellabex.health.common.TimePickerDialogFragment
import com.mellabex.health.mmkv.UserConfigMMKV
import com.mellabex.health.network.ResultBodyParser
import com.mellabex.health.network.execute
import com.mellabex.health.network.postRequest
import com.mellabex.health.tools.forString
import com.mellabex.health.tools.showCenterToast
import com.mellabex.health.view.RulerView
import rxhttp.toParser
import rxhttp.wrapper.cahce.CacheMode
import java.util.Calendar

class InputGHbDataActivity : CommonActivity() {

    /**
     * Inclusive bounds of the normal band: values strictly below the first are low and values
     * strictly above the last are high, so 4.0 and 6.0 both count as normal.
     */
    private val normalRange = floatArrayOf(4f, 6f)

    /**
     * Starts at the current moment and is the only source for both labels and the submitted
     * recordTime.
     */
    val calendar: Calendar = Calendar.getInstance()

    override fun initialize() {
        setAppBarTitle(R.string.input_glycated_hemoglobin)
        findViewById<TextView>(R.id.date).text = TimeKit.toPatternString(
            calendar.timeInMillis, forString(R.string.yyyy_mm_dd)
        )

        findViewById<TextView>(R.id.time).text =
            TimeKit.toPatternString(calendar.timeInMillis, "HH:mm")
    }

    override fun bindEvent() {
        findViewById<ImageView>(R.id.appBarLeftButton).setOnClickListener {
            onBackPressedSupport()
        }

        findViewById<FrameLayout>(R.id.dateLayout).setOnClickListener {
            // Earliest date the picker offers: midnight on 1 January 2020, since Calendar month
            // index 0 is January.
            val minCalendar = Calendar.getInstance().apply {
                set(2020, 0, 1, 0, 0, 0)
            }
            DatePickerDialogFragment.show(
                supportFragmentManager, calendar, minCalendar
            ) {
                // The picker's result replaces the whole timestamp, so the date and time fields
                // keep living in one Calendar.
                calendar.timeInMillis = it.time
                findViewById<TextView>(R.id.date).text = TimeKit.toPatternString(
                    calendar.timeInMillis, forString(R.string.yyyy_mm_dd)
                )
            }
        }

        findViewById<FrameLayout>(R.id.timeLayout).setOnClickListener {
            TimePickerDialogFragment.show(supportFragmentManager, calendar) {
                calendar.timeInMillis = it.time
                findViewById<TextView>(R.id.time).text =
                    TimeKit.toPatternString(calendar.timeInMillis, "HH:mm")
            }
        }

        findViewById<RulerView>(R.id.gHbRulerView).setOnValueChangedListener { value ->
            findViewById<TextView>(R.id.gHbValue).text = "$value"
            // Picks the tip text and colour attribute. For example, 6.5 exceeds 6 and gives the
            // too-high text with label_3, while 5.0 falls to the normal branch.
            val pair = when {
                value < normalRange.first() -> {
                    R.string.too_low to R.attr.label_4
                }
                value > normalRange.last() -> {
                    R.string.too_high to R.attr.label_3
                }
                else -> {
                    R.string.normal to R.attr.label_normal
                }
            }
            // Nothing to update when the tip already shows this state
            if (findViewById<TextView>(R.id.gHbValueTip).text == forString(pair.first)) return@setOnValueChangedListener
            findViewById<TextView>(R.id.gHbValueTip).setText(pair.first)
            findViewById<TextView>(R.id.gHbValueTip).setTextColor(
                ResKit.forAttrColor(this, pair.second)
            )
        }

        findViewById<MaterialButton>(R.id.commit).setOnClickListener {
            // With no selected family id the tap does nothing and no request is sent.
            val selectedFamilyId = UserConfigMMKV.selectedFamilyId ?: return@setOnClickListener
            rxLifeScope.execute({
                val requestBody = hashMapOf<String, Any>()
                // Reads the ruler's value at the moment of the tap, not the value last seen by the
                // change listener.
                requestBody["ghb"] = findViewById<RulerView>(R.id.gHbRulerView).currentValue
                requestBody["measureMode"] = 2
                // Minutes are the finest unit sent, so any seconds in the Calendar are dropped.
                requestBody["recordTime"] =
                    TimeKit.toPatternString(calendar.timeInMillis, "yyyy/MM/dd HH:mm")
                requestBody["uid"] = selectedFamilyId

                postRequest(
                    "/hemog/add", requestBody, false, false,
                    CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE
                )
                    .toParser(object : ResultBodyParser<Any>() {})
                    .await()

                // Reached only after await returns without throwing; a failed request skips the
                // toast, the result and finish.
                showCenterToast(R.string.commit_succeeded)
                setResult(Activity.RESULT_OK)
                finish()
            }, null, {
                showProgressDialog(R.string.uploading)
            }, {
                dismissProgressDialog()
            })
        }
    }

    override fun doExtra() {
        findViewById<RulerView>(R.id.gHbRulerView).setValue(2f, 15f, 5f, 0.1f, 10)
    }

    override fun setViewLayout(): Int {
        return R.layout.activity_input_glycated_hemoglobin
    }

}
