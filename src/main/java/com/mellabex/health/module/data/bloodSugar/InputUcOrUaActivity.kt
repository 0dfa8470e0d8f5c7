/*
 * Records one measurement picked on a ruler, with a date and time, and posts it to the server. The
 * launch extras choose the kind ("ua" or otherwise) and the sex. Together they set the ruler
 * scale, the labels and the normal range used to tag the value as too low, normal or too high.
 * Both pickers write into one shared Calendar, whose millis become the record time. Commit sends
 * the selected family id, the ruler value and that time, then shows a toast and closes once the
 * request succeeds.
 */
package com.mellabex.health.module.data.bloodSugar

import android.content.Context
import android.content.Intent
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.lifecycle.rxLifeScope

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
import com.mellabex.health.tools.showIconToast
import com.mellabex.health.view.RulerView

import java.util.Calendar

import rxhttp.toParser
import rxhttp.wrapper.cahce.CacheMode

class InputUcOrUaActivity : CommonActivity() {
    /**
     * Starts at the current moment. The date and time pickers both overwrite it and commit reads
     * it, so the two choices combine here.
     */
    private val calendar = Calendar.getInstance()
    /**
     * A missing extra means "ua". Any value other than "ua" gets the uc layout and the second
     * endpoint.
     */
    private val type by lazy {
        intent?.getStringExtra("arg1")
            ?: "ua"
    }
    private val sex by lazy {
        intent?.getIntExtra("arg2", 1)
            ?: 1//0女，1男
    }

    companion object {
        fun show(context: Context, type: String, sex: Int?) {
            context.startActivity(Intent(context, InputUcOrUaActivity::class.java).apply {
                putExtra("arg1", type)
                putExtra("arg2", sex)
            })
        }
    }

    override fun setViewLayout(): Int {
        return R.layout.activity_input_ua_or_uc
    }

    override fun bindEvent() {
        findViewById<ImageView>(R.id.appBarLeftButton).setOnClickListener {
            onBackPressedSupport()
        }

        findViewById<FrameLayout>(R.id.dateLayout).setOnClickListener {
            // The third argument is a calendar set to 1 January 2020, 00:00:00, because Calendar
            // months count from 0.
            DatePickerDialogFragment.show(
                supportFragmentManager,
                calendar,
                Calendar.getInstance().apply {
                    set(2020, 0, 1, 0, 0, 0)
                }) {
                // The picker hands back a full time, so the whole calendar is replaced, and this
                // label shows only its date part.
                calendar.timeInMillis = it.time
                findViewById<TextView>(R.id.date).text =
                    TimeKit.toPatternString(
                        calendar.timeInMillis,
                        forString(R.string.yyyy_mm_dd)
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

        // The range is picked once, when events are bound. Any type and sex pair not listed falls
        // back to the male "ua" range.
        val normalRange = if (type == "ua" && sex == 0) {//女 尿酸
            getFemaleUaRange()
        } else if (type == "ua" && sex == 1) {//男 尿酸
            getMaleUaRange()
        } else if (type == "uc" && sex == 0) {//女 尿肌酐
            getFemaleUcRange()
        } else if (type == "uc" && sex == 1) {//男 尿肌酐
            getMaleUcRange()
        } else {
            getMaleUaRange()
        }

        findViewById<RulerView>(R.id.valueRulerView).setOnValueChangedListener { value ->
            findViewById<TextView>(R.id.currentValue).text = value.toString()
            // Both ends count as normal. With the male ua range of 180 to 420, 179.9 is too low,
            // 420 is normal and 420.1 is too high.
            val pair = when {
                value < normalRange[0] -> {
                    Pair(R.string.too_low, R.attr.label_4)
                }
                value > normalRange.last() -> {
                    Pair(R.string.too_high, R.attr.label_3)
                }
                else -> {
                    Pair(R.string.normal, R.attr.label_normal)
                }
            }
            // Skips when the label already shows this state, so the text and colour change only
            // when the value crosses a bound.
            if (findViewById<TextView>(R.id.valueRangeLabel).text == forString(pair.first)) return@setOnValueChangedListener
            findViewById<TextView>(R.id.valueRangeLabel).setText(pair.first)
            findViewById<TextView>(R.id.valueRangeLabel).setTextColor(
                ResKit.forAttrColor(
                    this@InputUcOrUaActivity,
                    pair.second
                )
            )
        }

        findViewById<TextView>(R.id.commit).setOnClickListener {
            rxLifeScope.execute({
                val map = hashMapOf<String, Any>()
                // Without a selected family id the block returns before posting, so nothing is
                // sent and the screen stays open.
                val childId = UserConfigMMKV.selectedFamilyId ?: return@execute
                //传入孩子的id
                map["uid"] = childId
                //尿酸或尿肌酐
                map["ghb"] = findViewById<RulerView>(R.id.valueRulerView).currentValue
                //血检测时间
                map["recordTime"] = calendar.timeInMillis

                // "ua" posts to the lithic acid path and any other type to the ketone path. The
                // cache mode falls back to cached data when the network request fails.
                postRequest(
                    if (type == "ua") "/bloodLithicAcid/add" else "/bloodKetone/add",
                    map,
                    false,
                    false,
                    CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE
                )
                    .toParser(object : ResultBodyParser<Any>() {})
                    .await()

                // Runs only after await returns, so the toast and finish follow a parsed response.
                showIconToast(R.string.commit_success, R.drawable.ic_done)

                finish()
            }, onStart = {
                showProgressDialog(R.string.operating)
            }, onFinally = {
                dismissProgressDialog()
            })
        }
    }

    override fun initialize() {
        if (type == "ua") {
            buildUaStyle()
        } else {
            buildUcStyle()
        }

        findViewById<TextView>(R.id.date).text =
            TimeKit.toPatternString(calendar.timeInMillis, forString(R.string.yyyy_mm_dd))
        findViewById<TextView>(R.id.time).text =
            TimeKit.toPatternString(calendar.timeInMillis, "HH:mm")
    }

    private fun buildUaStyle() {
        setAppBarTitle(R.string.input_ua)
        findViewById<TextView>(R.id.rulerTitle).setText(R.string.ua_value)
        findViewById<TextView>(R.id.molUnit).setText(R.string.umol)
        if (sex == 1) {//男
            findViewById<TextView>(R.id.rangeTip).setText(R.string.male_normal_ua_range)
        } else {//女
            findViewById<TextView>(R.id.rangeTip).setText(R.string.female_normal_ua_range)
        }
        // Sets a range of 50 to 500 in steps of 0.1, with normal at 200. currentValue is read
        // right after to fill the value label.
        findViewById<RulerView>(R.id.valueRulerView).setValue(
            start = 50f,
            end = 500f,
            normal = 200f,
            precision = 0.1f,
            scaleCount = 10
        )
        findViewById<TextView>(R.id.currentValue).text =
            findViewById<RulerView>(R.id.valueRulerView).currentValue.toString()
    }

    private fun buildUcStyle() {
        setAppBarTitle(R.string.input_uc)
        findViewById<TextView>(R.id.rulerTitle).setText(R.string.uc_value)
        findViewById<TextView>(R.id.molUnit).setText(R.string.mmolL)
        if (sex == 1) {//男
            findViewById<TextView>(R.id.rangeTip).setText(R.string.male_normal_uc_range)
        } else {//女
            findViewById<TextView>(R.id.rangeTip).setText(R.string.female_normal_uc_range)
        }
        // Sets a range of 0.01 to 1.5 in steps of 0.001, with normal at 0.25.
        findViewById<RulerView>(R.id.valueRulerView).setValue(
            start = 0.01f,
            end = 1.5f,
            normal = 0.25f,
            precision = 0.001f,
            scaleCount = 10
        )
        findViewById<TextView>(R.id.currentValue).text =
            findViewById<RulerView>(R.id.valueRulerView).currentValue.toString()
    }

    /**
     * Each range is {low, high}, and the ruler listener reads index 0 and the last element. The
     * female and male uc ranges are equal.
     */
    private fun getFemaleUcRange(): FloatArray {
        return floatArrayOf(0.03f, 0.5f)
    }

    private fun getFemaleUaRange(): FloatArray {
        return floatArrayOf(120f, 360f)
    }

    private fun getMaleUcRange(): FloatArray {
        return floatArrayOf(0.03f, 0.5f)
    }

    private fun getMaleUaRange(): FloatArray {
        return floatArrayOf(180f, 420f)
    }
}
