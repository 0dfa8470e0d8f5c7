/*
 * Lets the user record a body temperature by hand: a ruler picks the value, and date and time
 * pickers set the measurement time. `initialize` fills in the ruler and labels, and `bindEvent`
 * wires the pickers, the ruler's colour feedback and the commit button. `commitTemperature`
 * uploads the reading for the selected family member, then returns the record time to the caller.
 * `satDate` is the shared state that the pickers write and that the labels and the upload read.
 */
package com.mellabex.health.module.data.temperature

import android.content.Intent
import android.widget.ImageView
import android.widget.LinearLayout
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
import com.mellabex.health.tools.forColor
import com.mellabex.health.tools.forString
import com.mellabex.health.tools.showCenterToast
import com.mellabex.health.view.RulerView

import java.util.Calendar

import rxhttp.toParser
import rxhttp.wrapper.cahce.CacheMode

class InputTemperatureActivity : CommonActivity() {

    /**
     * Starts at the current moment and is changed in place by both pickers, so the date label, the
     * time label and the uploaded `recordTime` always agree.
     */
    private val satDate = Calendar.getInstance()

    override fun setViewLayout() = R.layout.activity_input_temperature

    override fun initialize() {
        setAppBarTitle(R.string.record_manually)
        setDateAndTime()
        findViewById<MaterialButton>(R.id.commit).isEnabled = true

        findViewById<RulerView>(R.id.rulerView).setValue(
            34F,
            45F,
            36F,
            0.1F,
            10
        )
        // Filled right after `setValue` so the label shows the ruler's starting value before any
        // change event fires.
        findViewById<TextView>(R.id.temperature).text =
            findViewById<RulerView>(R.id.rulerView).currentValue.toString()

    }

    override fun bindEvent() {
        findViewById<ImageView>(R.id.appBarLeftButton).setOnClickListener {
            onBackPressedSupport()
        }

        findViewById<LinearLayout>(R.id.dateLayout).setOnClickListener {
            val maxDate = Calendar.getInstance()
            // Calendar months are zero-based, so 0 is January; `set()` leaves the millisecond
            // field at its current value.
            maxDate.set(2020, 0, 1, 0, 0, 0)
            DatePickerDialogFragment.show(supportFragmentManager, satDate, maxDate) {
                // The picked value replaces the whole timestamp, then both labels are redrawn from
                // it.
                satDate.timeInMillis = it.time
                setDateAndTime()
            }
        }
        findViewById<LinearLayout>(R.id.timeLayout).setOnClickListener {
            TimePickerDialogFragment.show(supportFragmentManager, satDate) {
                satDate.timeInMillis = it.time
                setDateAndTime()
            }
        }

        findViewById<RulerView>(R.id.rulerView).setOnValueChangedListener {
            findViewById<TextView>(R.id.temperature).text = it.toString()
            // Values outside 36.0 - 37.2 are shown in the error color
            if (it > 37.2F || it < 36F) {
                findViewById<TextView>(R.id.temperature).setTextColor(forColor(R.color.label_error))
                findViewById<TextView>(R.id.temperatureUnit).setTextColor(forColor(R.color.label_error))
            } else {
                // The bounds are exclusive on the error side: 37.2 is not above 37.2, so it stays
                // in the normal colour, while 35.9 is below 36 and turns red.
                findViewById<TextView>(R.id.temperature).setTextColor(
                    ResKit.forAttrColor(
                        this,
                        R.attr.text_1
                    )
                )
                findViewById<TextView>(R.id.temperatureUnit).setTextColor(
                    ResKit.forAttrColor(
                        this,
                        R.attr.text_4
                    )
                )
            }
        }

        findViewById<MaterialButton>(R.id.commit).setOnClickListener {
            commitTemperature()
        }

    }

    /**
     * Both labels format the same timestamp: the date with a pattern from resources, the time as
     * 24-hour `HH:mm`.
     */
    private fun setDateAndTime() {
        findViewById<TextView>(R.id.dateValue).text =
            TimeKit.toPatternString(satDate.timeInMillis, forString(R.string.yyyy_mm_dd))
        findViewById<TextView>(R.id.timeValue).text =
            TimeKit.toPatternString(satDate.timeInMillis, "HH:mm")
    }

    private fun commitTemperature() {
        // With no selected family id, the tap does nothing and shows no message.
        val familyUid = UserConfigMMKV.getSelectedFamilyId() ?: return
        rxLifeScope.execute({
            // Sends the ruler's current value and `satDate`. This cache mode tries the network
            // first and reads the cache only if the request fails.
            postRequest(
                "/measure/upload",
                hashMapOf(
                    "value1" to findViewById<RulerView>(R.id.rulerView).currentValue,
                    "measureItemType" to "tw",
                    "measureMode" to 2,
                    "recordTime" to satDate.timeInMillis,
                    "uid" to familyUid
                ), false, false, CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE
            )
                .toParser<Any>(object : ResultBodyParser<Any>() {})
                .await()
            // The result is set before `finish()` so the caller receives the record time under
            // `arg1`.
            setResult(RESULT_OK, Intent().apply {
                putExtra("arg1", satDate.timeInMillis)
            })
            finish()
            showCenterToast(R.string.commit_succeeded)
        }, null, {
            // This callback shows the progress dialog when the request starts; the next one
            // dismisses it when the request ends.
            showProgressDialog(R.string.operating)
        }, {
            dismissProgressDialog()
        })

    }

}
