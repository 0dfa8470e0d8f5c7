/*
 * Lets the user manually record a blood-fat measurement with a date, a time and three ruler
 * readings, then upload it for the selected family member. initialize fills the date and time
 * labels from satDate, sets up the three rulers and copies their starting values into their
 * labels. bindEvent wires the pickers so they rewrite satDate and its labels, and keeps each
 * ruler's label in step with its ruler. The commit button reads satDate and all three rulers at
 * click time, posts them, then returns RESULT_OK and closes the screen.
 */
package com.mellabex.health.module.data.bloodFats

import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.rxLifeScope
import com.google.android.material.button.MaterialButton
import com.zenlenix.jkit.TimeKit
import com.mellabex.health.R
import com.mellabex.health.common.CommonActivity
import com.mellabex.health.common.DatePickerDialogFragment
import com.mellabex.health.common.TimePickerDialogFragment
import com.mellabex.health.mmkv.UserConfigMMKV
import com.mellabex.health.network.ResultBodyParser
import com.mellabex.health.network.execute
import com.mellabex.health.network.postRequest
import com.mellabex.health.tools.alwaysGetGesture
import com.mellabex.health.tools.forString
import com.mellabex.health.tools.showCenterToast
import com.mellabex.health.view.RulerView
import java.util.Calendar
import java.util.Date
import rxhttp.toParser
import rxhttp.wrapper.cahce.CacheMode

/**
 * Two lifecycle overrides split the work: initialize sets starting values and bindEvent attaches
 * listeners.
 */
class InputBloodFatsActivity : CommonActivity() {

    /**
     * The single timestamp for the record: both pickers write into it and the commit sends its
     * millis as recordTime, so it starts at the moment the screen is created.
     */
    private val satDate = Calendar.getInstance()

    override fun setViewLayout(): Int {
        return R.layout.activity_input_blood_fats
    }

    override fun initialize() {
        setAppBarTitle(R.string.record_manually)

        // 默认当前日期
        findViewById<TextView>(R.id.dateValue).text =
            TimeKit.toPatternString(satDate.timeInMillis, forString(R.string.yyyy_mm_dd))

        // 默认当前时间
        findViewById<TextView>(R.id.timeValue).text =
            TimeKit.toPatternString(satDate.timeInMillis, "HH:mm")

        // 初始化三个尺子控件（0.5到7.5，步长0.1，默认值）
        findViewById<RulerView>(R.id.totalRulerView).setValue(0.5f, 7.5f, 5.1f, 0.1f, 10)
        // All three rulers share the same range and step and differ only in their default, for
        // example 3.0 here against 5.1 for the total.
        findViewById<RulerView>(R.id.ldlRulerView).setValue(0.5f, 7.5f, 3.0f, 0.1f, 10)
        findViewById<RulerView>(R.id.hdlRulerView).setValue(0.5f, 7.5f, 1.5f, 0.1f, 10)

        // 初始化显示数值
        findViewById<TextView>(R.id.totalValue).text =
            findViewById<RulerView>(R.id.totalRulerView).getCurrentValue().toString()
        // Copies each ruler's starting value into its label, so the labels are correct before any
        // value-change callback fires.
        findViewById<TextView>(R.id.ldlValue).text =
            findViewById<RulerView>(R.id.ldlRulerView).getCurrentValue().toString()
        findViewById<TextView>(R.id.hdlValue).text =
            findViewById<RulerView>(R.id.hdlRulerView).getCurrentValue().toString()

        // 尺子始终获取手势
        alwaysGetGesture(findViewById(R.id.totalRulerView))
        alwaysGetGesture(findViewById(R.id.ldlRulerView))
        alwaysGetGesture(findViewById(R.id.hdlRulerView))
    }

    override fun bindEvent() {
        findViewById<ImageView>(R.id.appBarLeftButton).setOnClickListener {
            onBackPressedSupport()
        }

        findViewById<LinearLayout>(R.id.dateLayout).setOnClickListener {
            val startCalendar = Calendar.getInstance()
            // Calendar months are zero-based, so 0 is the first month; set() leaves the
            // millisecond field untouched, so it keeps the current milliseconds.
            startCalendar.set(2020, 0, 1, 0, 0, 0)
            DatePickerDialogFragment.show(
                supportFragmentManager,
                satDate,
                startCalendar
            ) { date: Date ->
                satDate.timeInMillis = date.time
                // The label is rebuilt from satDate rather than from the picked Date, so the label
                // always shows exactly what will be uploaded.
                findViewById<TextView>(R.id.dateValue).text =
                    TimeKit.toPatternString(satDate.timeInMillis, forString(R.string.yyyy_mm_dd))
            }
        }

        findViewById<LinearLayout>(R.id.timeLayout).setOnClickListener {
            // The time picker receives the same satDate instance as the date picker, so both
            // dialogs start from the current selection.
            TimePickerDialogFragment.show(supportFragmentManager, satDate) { date: Date ->
                satDate.timeInMillis = date.time
                findViewById<TextView>(R.id.timeValue).text =
                    TimeKit.toPatternString(satDate.timeInMillis, "HH:mm")
            }
        }

        // 总胆固醇尺子
        findViewById<RulerView>(R.id.totalRulerView).setOnValueChangedListener { value ->
            findViewById<TextView>(R.id.totalValue).text = value.toString()
        }

        // 低密度脂蛋白尺子
        findViewById<RulerView>(R.id.ldlRulerView).setOnValueChangedListener { value ->
            findViewById<TextView>(R.id.ldlValue).text = value.toString()
        }

        // 高密度脂蛋白尺子
        findViewById<RulerView>(R.id.hdlRulerView).setOnValueChangedListener { value ->
            findViewById<TextView>(R.id.hdlValue).text = value.toString()
        }

        // If no family member is selected, getSelectedFamilyId gives null and the click does
        // nothing, with no message.
        findViewById<MaterialButton>(R.id.commit).setOnClickListener {
            UserConfigMMKV.getSelectedFamilyId()?.let { memberId ->
                rxLifeScope.execute({
                    val bodyMap = hashMapOf<String, Any?>()
                    bodyMap["measureItemType"] = "bf"
                    bodyMap["measureMode"] = 2
                    // Sent as epoch milliseconds.
                    bodyMap["recordTime"] = satDate.timeInMillis
                    bodyMap["uid"] = memberId
                    bodyMap["value1"] = findViewById<RulerView>(R.id.totalRulerView).getCurrentValue()
                    // value2 carries HDL and value3 carries LDL, which is not the order of the
                    // rulers on screen; keep this mapping when editing.
                    bodyMap["value2"] = findViewById<RulerView>(R.id.hdlRulerView).getCurrentValue()
                    bodyMap["value3"] = findViewById<RulerView>(R.id.ldlRulerView).getCurrentValue()
                    postRequest(
                        "/measure/upload",
                        bodyMap,
                        false,
                        false,
                        CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE
                    )
                        .toParser(object : ResultBodyParser<Any>() {})
                        .await()
                    // These steps run only after await returns, once the upload has finished.
                    setResult(RESULT_OK)
                    showCenterToast(R.string.commit_succeeded)
                    finish()
                }, null, {
                    // Shows a progress dialog with the operating text; the next block dismisses
                    // it.
                    showProgressDialog(R.string.operating)
                }, {
                    dismissProgressDialog()
                })
            }
        }
    }
}
