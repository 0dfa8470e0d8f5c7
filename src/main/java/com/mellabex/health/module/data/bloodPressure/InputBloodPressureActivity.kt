/*
 * Lets the user record one blood pressure reading by hand and upload it. Two ruler views pick the
 * systolic and diastolic values, and date and time pickers set when the reading was taken. Both
 * pickers write into the shared satDate calendar, and setDateAndTime redraws both labels from it
 * after every change. On a successful upload the screen returns RESULT_OK, closes and shows a
 * toast.
 */
package com.mellabex.health.module.data.bloodPressure

import android.app.Activity
import androidx.lifecycle.rxLifeScope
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
import kotlinx.android.synthetic.main.activity_input_blood_pressure.*
import rxhttp.toParser
import rxhttp.wrapper.cahce.CacheMode
import java.util.Calendar

class InputBloodPressureActivity : CommonActivity() {

    /**
     * The reading's timestamp. It starts at the current moment and is the only source for the date
     * label, the time label and the uploaded recordTime.
     */
    private val satDate: Calendar = Calendar.getInstance()

    override fun initialize() {
        setAppBarTitle(R.string.record_manually)
        setDateAndTime()

        commit.isEnabled = true

        systolicRulerView.setValue(80f, 200f, 120f, 1f, 10)
        diastolicRulerView.setValue(45f, 180f, 80f, 1f, 10)
        // The labels are filled directly here because after this they change only through the
        // value-changed listeners set in bindEvent.
        systolic.text = systolicRulerView.currentValue.toInt().toString()
        diastolic.text = diastolicRulerView.currentValue.toInt().toString()
    }

    override fun bindEvent() {
        appBarLeftButton.setOnClickListener { onBackPressedSupport() }

        dateLayout.setOnClickListener {
            val minCalendar = Calendar.getInstance()
            // Calendar months are zero-based, so 0 means January. Milliseconds are left as
            // getInstance set them.
            minCalendar.set(2020, 0, 1, 0, 0, 0)
            DatePickerDialogFragment.show(supportFragmentManager,
                    satDate, minCalendar) {
                // The picked instant replaces the whole timestamp, and then both labels are
                // redrawn so they match it.
                satDate.timeInMillis = it.time
                setDateAndTime()
            }
        }

        timeLayout.setOnClickListener {
            TimePickerDialogFragment.show(supportFragmentManager, satDate) {
                satDate.timeInMillis = it.time
                setDateAndTime()
            }
        }

        systolicRulerView.setOnValueChangedListener {
            systolic.text = "${it.toInt()}"
        }
        // The enclosing scroll view is locked while either ruler is being dragged and unlocked
        // when the drag ends.
        systolicRulerView.setOnViewDragListener { isViewDragging ->
            scrollView.scrollable = !isViewDragging
        }
        diastolicRulerView.setOnValueChangedListener {
            diastolic.text = "${it.toInt()}"
        }
        diastolicRulerView.setOnViewDragListener { isViewDragging ->
            scrollView.scrollable = !isViewDragging
        }

        commit.setOnClickListener { commitBloodPressure() }
    }

    private fun setDateAndTime() {
        dateValue.text = TimeKit.toPatternString(satDate.timeInMillis,
                forString(R.string.yyyy_mm_dd))
        timeValue.text = TimeKit.toPatternString(satDate.timeInMillis,
                "HH:mm")
    }

    private fun commitBloodPressure() {
        // Without a selected family id the method returns silently: nothing is sent and no message
        // is shown.
        val uid = UserConfigMMKV.selectedFamilyId ?: return
        rxLifeScope.execute({
            val params = HashMap<String, Any>()
            // Ruler values are truncated to whole numbers, the same way the labels show them.
            params["value1"] = systolicRulerView.currentValue.toInt()
            params["value2"] = diastolicRulerView.currentValue.toInt()
            params["measureItemType"] = "bp"
            params["measureMode"] = 2
            params["recordTime"] = satDate.timeInMillis
            params["uid"] = uid
            postRequest("/measure/upload", params, false, false,
                    CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE)
                    .toParser(object : ResultBodyParser<Any>() {})
                    .await()
            // These run only after await returns without throwing, so the result is set and the
            // screen closes only on success.
            setResult(Activity.RESULT_OK)
            finish()
            showCenterToast(R.string.commit_succeeded)
        }, null, {
            // A progress dialog is shown when the request starts, and the last callback dismisses
            // it.
            showProgressDialog(R.string.operating)
        }, {
            dismissProgressDialog()
        })
    }

    override fun setViewLayout(): Int = R.layout.activity_input_blood_pressure
}
