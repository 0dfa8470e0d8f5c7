/*
 * Lets the user pick a date, a time and a weight on a ruler, then uploads that one reading. The
 * Calendar satDate is the shared state: both pickers overwrite it, the date and time labels are
 * reformatted from it, and its millis become recordTime on upload. The weight label mirrors the
 * ruler, and commit posts the ruler's current value, then on success returns RESULT_OK and closes.
 */
package com.mellabex.health.module.data.weight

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
import kotlinx.android.synthetic.main.activity_input_weight.*
import rxhttp.toParser
import rxhttp.wrapper.cahce.CacheMode
import java.util.Calendar

/**
 * 手动录入体重数据
 */
class InputWeightActivity : CommonActivity() {

    /**
     * Starts at the moment the screen is created, so an untouched form records the current date
     * and time.
     */
    private val satDate: Calendar = Calendar.getInstance()

    override fun initialize() {
        setAppBarTitle(R.string.weight)
        dateValue.text = TimeKit.toPatternString(satDate.timeInMillis, R.string.yyyy_mm_dd.forString)
        timeValue.text = TimeKit.toPatternString(satDate.timeInMillis, "HH:mm")
        rulerView.setValue(30.0f, 150.0f, 60.0f, 0.1f, 10)
        // Seeds the label from the ruler so it shows a value before any change event arrives.
        weight.text = rulerView.currentValue.toString()
    }

    override fun bindEvent() {
        appBarLeftButton.setOnClickListener {
            onBackPressedSupport()
        }
        dateLayout.setOnClickListener {
            val current = Calendar.getInstance()
            current.set(2020, Calendar.JANUARY, 1, 0, 0, 0)
            // Each selection replaces all of satDate's millis with the picked date's, then
            // reformats only the date label.
            DatePickerDialogFragment.show(supportFragmentManager, satDate, current, onSelectedBlock = { date ->
                satDate.timeInMillis = date.time
                dateValue.text =
                    TimeKit.toPatternString(satDate.timeInMillis, R.string.yyyy_mm_dd.forString)
            })
        }
        timeLayout.setOnClickListener {
            TimePickerDialogFragment.show(supportFragmentManager, satDate, onSelectedBlock = { date ->
                satDate.timeInMillis = date.time
                timeValue.text = TimeKit.toPatternString(satDate.timeInMillis, "HH:mm")
            })
        }

        rulerView.setOnValueChangedListener { value -> weight.text = value.toString() }
        commit.setOnClickListener {
            // With no selected family id the tap does nothing; that id is sent as uid.
            val uid = UserConfigMMKV.selectedFamilyId ?: return@setOnClickListener
            execute(rxLifeScope, {
                // If the network request fails, this cache mode falls back to a cached response;
                // the ruler value is sent as value1 and satDate's millis as recordTime.
                postRequest(
                    "/measure/upload", hashMapOf(Pair("value1", rulerView.currentValue)
                        , Pair("measureItemType", "weight"), Pair("measureMode", 2), Pair("recordTime", satDate.timeInMillis), Pair("uid", uid)),
                    false, false, CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE
                ).toParser(object : ResultBodyParser<Any>() {}).await()
                // Runs only if await returns without throwing, so the caller sees RESULT_OK only
                // after the upload call completes.
                setResult(Activity.RESULT_OK)
                showCenterToast(R.string.commit_succeeded)
                finish()
            }, null, { showProgressDialog(R.string.operating) }, { dismissProgressDialog() })
        }
    }

    override fun setViewLayout(): Int = R.layout.activity_input_weight

}
