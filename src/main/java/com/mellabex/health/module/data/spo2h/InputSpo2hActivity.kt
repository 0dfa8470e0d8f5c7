/*
 * Screen for manually entering one blood-oxygen reading, with a timestamp and a value picked on a
 * ruler, and uploading it for the selected family member. The satDate calendar starts at the
 * current moment. The date and time pickers both overwrite it, and it is sent as the record time.
 * The ruler drives the on-screen value label, and its current value is read again at submit time.
 * A successful upload sets RESULT_OK and closes the screen.
 */
package com.mellabex.health.module.data.spo2h

import android.app.Activity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import com.zenlenix.jkit.TimeKit
import com.mellabex.health.R
import com.mellabex.health.common.CommonActivity
import com.mellabex.health.common.DatePickerDialogFragment
import com.mellabex.health.common.TimePickerDialogFragment
import com.mellabex.health.mmkv.UserConfigMMKV
import com.mellabex.health.network.execute
import com.mellabex.health.network.postRequest
import com.mellabex.health.network.ResultBodyParser
import com.mellabex.health.tools.forString
import com.mellabex.health.tools.showCenterToast
import com.mellabex.health.view.RulerView
import java.util.Calendar
import androidx.lifecycle.rxLifeScope
import rxhttp.toParser
import rxhttp.wrapper.cahce.CacheMode

/**
 * 血氧手动录入界面
 */
class InputSpo2hActivity : CommonActivity() {

    /**
     * Single mutable timestamp shared by both pickers, so choosing a date keeps the chosen time of
     * day and vice versa.
     */
    private val satDate = Calendar.getInstance()

    override fun setViewLayout()= R.layout.activity_input_spo2h

    override fun initialize() {
        setAppBarTitle(R.string.record_manually)
        findViewById<TextView>(R.id.dateValue).text = TimeKit.toPatternString(satDate.timeInMillis, R.string.yyyy_mm_dd.forString())
        findViewById<TextView>(R.id.timeValue).text = TimeKit.toPatternString(satDate.timeInMillis, "HH:mm")
        findViewById<RulerView>(R.id.rulerView).setValue(90f, 100f, 95f, 0.1f, 10)
        // Seeds the label from the ruler so it matches before the first drag fires the change
        // listener.
        findViewById<TextView>(R.id.spo2h).text = findViewById<RulerView>(R.id.rulerView).getCurrentValue().toString()
    }

    override fun bindEvent() {
        findViewById<ImageView>(R.id.appBarLeftButton).setOnClickListener {
            onBackPressedSupport()
        }

        findViewById<LinearLayout>(R.id.dateLayout).setOnClickListener {
            val endDate = Calendar.getInstance()
            // Calendar months are zero-based, so 0 is January; set() leaves the millisecond field
            // from getInstance() untouched.
            endDate.set(2020, 0, 1, 0, 0, 0)
            DatePickerDialogFragment.show(supportFragmentManager, satDate, endDate) {
                satDate.timeInMillis = it.time
                findViewById<TextView>(R.id.dateValue).text = TimeKit.toPatternString(satDate.timeInMillis, R.string.yyyy_mm_dd.forString())
            }
        }

        findViewById<LinearLayout>(R.id.timeLayout).setOnClickListener {
            TimePickerDialogFragment.show(supportFragmentManager, satDate) {
                satDate.timeInMillis = it.time
                findViewById<TextView>(R.id.timeValue).text = TimeKit.toPatternString(satDate.timeInMillis, "HH:mm")
            }
        }

        // Only updates the label; the upload reads the ruler directly, so the label is
        // display-only.
        findViewById<RulerView>(R.id.rulerView).setOnValueChangedListener {
            findViewById<TextView>(R.id.spo2h).text = it.toString()
        }

        findViewById<MaterialButton>(R.id.commit).setOnClickListener {
            val uid = UserConfigMMKV.getSelectedFamilyId()
            // With no selected family id the tap does nothing and gives no feedback.
            if (uid != null) {
                // The progress dialog is shown in onStart and dismissed in onFinally, so it closes
                // whether the upload succeeds or throws.
                rxLifeScope.execute({
                    val requestMap = hashMapOf<String, Any>()
                    requestMap["value1"] = findViewById<RulerView>(R.id.rulerView).getCurrentValue()
                    requestMap["measureItemType"] = "spo2"
                    requestMap["measureMode"] = 2
                    requestMap["recordTime"] = satDate.timeInMillis
                    requestMap["uid"] = uid
                    postRequest("/measure/upload", requestMap, false, false, CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE)
                        .toParser(object : ResultBodyParser<Any>() {}).await()
                    // Reached only if the await returns normally, so callers see RESULT_OK only
                    // after a parsed successful response.
                    setResult(Activity.RESULT_OK)
                    R.string.commit_succeeded.showCenterToast()
                    finish()
                }, null, onStart = {
                    showProgressDialog(R.string.operating)
                }, onFinally = {
                    dismissProgressDialog()
                })
            }
        }
    }
}
