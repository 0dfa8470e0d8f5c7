/*
 * Records one blood sugar reading by hand. The user sets a date and time into one shared Calendar,
 * picks a value on a ruler view and chooses a measurement period from a list, then the reading is
 * posted to the server. The companion's currentIndex is the only record of the chosen period. The
 * adapter reads it to mark the selected icon, and the activity reads it to pick the normal range,
 * the tip colour and the periodCode it sends. A successful upload shows a toast, sets RESULT_OK
 * and finishes the screen.
 */
package com.mellabex.health.module.data.bloodSugar

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.view.isInvisible
import androidx.lifecycle.rxLifeScope
import com.zenlenix.jkit.ResKit
import com.zenlenix.jkit.TimeKit
import com.zenlenix.jkit.adapter.BaseRecyclerAdapter
import com.zenlenix.jkit.adapter.ListAdapter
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
import kotlinx.android.synthetic.main.activity_input_blood_sugar.*
import rxhttp.toParser
import rxhttp.wrapper.cahce.CacheMode
import java.util.Calendar

class InputBloodSugarActivity : CommonActivity() {
    companion object {
        /**
         * This is a position in periodResList, not a periodCode. For example, 0 selects the random
         * entry, whose code is 4.
         */
        var currentIndex = 0

        /**
         * normalMinValue and normalMaxValue are the inclusive bounds that updateBloodSugarValueTip
         * compares the ruler value against.
         */
        data class PeriodRes(
            val periodCode: Int,    // 1空腹，2餐后，3餐前，4随机
            @DrawableRes val iconResId: Int,
            @StringRes val iconDescResId: Int,
            @StringRes val normalRangeResId: Int,
            val normalMinValue: Float,
            val normalMaxValue: Float
        )

        class PeriodAdapter(context: Context, collection: List<PeriodRes>) :
            ListAdapter<PeriodRes>(
                context,
                collection
            ) {
            /**
             * Receives the tapped position. It fires only when that position differs from
             * currentIndex, so tapping the period that is already selected does nothing.
             */
            var onIconSelected: ((Int) -> Unit)? = null

            override fun fillContent(
                holder: BaseRecyclerAdapter.Holder,
                position: Int,
                entity: PeriodRes
            ) {
                holder.containerView?.findViewById<ImageView>(R.id.periodIcon)!!
                    .apply {
                        setImageResource(entity.iconResId)
                    }
                holder.containerView?.findViewById<View>(R.id.periodIcon)!!
                    .setOnClickListener {
                        if (position != currentIndex) {
                            onIconSelected?.invoke(position)
                        }
                    }
                // Only the item at currentIndex is marked selected, and every rebind clears the
                // others. That is why the whole list must be redrawn after the selection changes.
                holder.containerView?.findViewById<ImageView>(R.id.periodIcon)!!
                    .isSelected = position == currentIndex
                holder.containerView?.findViewById<TextView>(R.id.period)!!
                    .apply {
                        setText(entity.iconDescResId)
                    }
            }

            override fun setViewLayout(type: Int) = R.layout.item_rv_blood_sugar_time_period
        }
    }


    lateinit var adapter: PeriodAdapter
    /**
     * List order defines each period's index. Index 0 is random (code 4), 1 is fasting (code 1), 2
     * is before meal (code 3) and 3 is postprandial (code 2).
     */
    private val periodResList = mutableListOf(
        PeriodRes(
            4,
            R.drawable.ic_bs_period_random,
            R.string.random,
            R.string.random_bs_normal_range,
            4.4F,
            10.0F
        ),
        PeriodRes(
            1,
            R.drawable.ic_bs_period_fasting,
            R.string.fasting,
            R.string.fasting_bs_normal_range,
            4.4F,
            6.1F
        ),
        PeriodRes(
            3,
            R.drawable.ic_bs_period_before_meal,
            R.string.before_meal,
            R.string.before_meal_bs_normal_range,
            4.4F,
            10.0F
        ),
        PeriodRes(
            2,
            R.drawable.ic_bs_period_postprandial,
            R.string.postprandial,
            R.string.postprandial_bs_normal_range,
            4.4F,
            7.8F
        )
    )

    /**
     * Holds both the chosen date and the chosen time, starting at the current moment. Both pickers
     * write into it, and its millis become recordTime on upload.
     */
    val calendar = Calendar.getInstance()

    /**
     * Compares the value with strict less-than and greater-than, so the bounds themselves count as
     * normal. With fasting (4.4 to 6.1), 6.1 is normal, 6.2 is too high and 4.3 is too low.
     */
    private fun updateBloodSugarValueTip(currentValue: Float) {
        val (contentResId, colorResId) = if (
            currentValue < adapter.getItem(currentIndex).normalMinValue
        ) {
            R.string.too_low to R.attr.label_4
        } else if (
            currentValue > adapter.getItem(currentIndex).normalMaxValue
        ) {
            R.string.too_high to R.attr.label_3
        } else {
            R.string.normal to R.attr.label_normal
        }

        // Compares the shown text with the chosen string and skips the update when they match, so
        // the text and colour are only reset when the verdict changes.
        if (bloodSugarValueTip.text == contentResId.forString()) {
            return
        }

        bloodSugarValueTip.setText(contentResId)
        bloodSugarValueTip.setTextColor(
            ResKit.forAttrColor(
                this,
                colorResId
            )
        )
    }

    override fun setViewLayout() = R.layout.activity_input_blood_sugar

    override fun initialize() {
        setAppBarTitle(R.string.record_manually)

        date.text = TimeKit.toPatternString(calendar.timeInMillis, R.string.yyyy_mm_dd.forString())

        time.text = TimeKit.toPatternString(calendar.timeInMillis, "HH:mm")

        adapter = PeriodAdapter(
            this,
            periodResList
        )

        periodRecyclerView.adapter = adapter
        // currentIndex outlives the screen, so the tip and the note follow the preselected period.
        bloodSugarRangeTip.setText(periodResList[currentIndex].normalRangeResId)
        // The postprandial note shows only for code 2. isInvisible keeps its space in the layout,
        // so the surrounding views do not shift.
        postprandialPeriodDesc.isInvisible = periodResList[currentIndex].periodCode != 2
    }

    override fun bindEvent() {
        appBarLeftButton.setOnClickListener {
            onBackPressedSupport()
        }

        dateLayout.setOnClickListener {
            val minCalendar: Calendar = Calendar.getInstance().also {
                // The earliest selectable date is built with Calendar's zero-based month, so 0 is
                // the first month.
                it.set(2020, 0, 1, 0, 0, 0)
            }

            DatePickerDialogFragment.show(
                supportFragmentManager,
                calendar,
                minCalendar
            ) {
                // The picker's value replaces the whole timestamp, and only the date label is
                // refreshed.
                calendar.timeInMillis = it.time

                date.text = TimeKit.toPatternString(calendar.timeInMillis, R.string.yyyy_mm_dd.forString())
            }
        }

        timeLayout.setOnClickListener {
            TimePickerDialogFragment.show(
                supportFragmentManager,
                calendar
            ) { calendar ->
                this.calendar.timeInMillis = calendar.time

                time.text = TimeKit.toPatternString(this.calendar.timeInMillis, "HH:mm")
            }
        }

        // Each ruler change refreshes both the number shown and the range verdict.
        bloodSugarRulerView.setOnValueChangedListener {
            bloodSugar.text = it.toString()
            updateBloodSugarValueTip(it)
        }

        // currentIndex is set before notifyDataSetChanged so the rebind marks the new item. The
        // tip is then rechecked against the current ruler value because the bounds have changed.
        adapter.onIconSelected = {
            currentIndex = it
            adapter.notifyDataSetChanged()

            val item = adapter.getItem(it)
            bloodSugarRangeTip.setText(item.normalRangeResId)
            postprandialPeriodDesc.isInvisible = item.periodCode != 2

            updateBloodSugarValueTip(bloodSugarRulerView.currentValue)
        }

        commit.setOnClickListener {
            // The upload runs only when a family id is selected; otherwise the tap has no effect.
            // That id is sent as uid.
            UserConfigMMKV.selectedFamilyId?.also { familyRelation ->
                rxLifeScope.execute({
                    // timePeriod is read through currentIndex at send time. recordTime is the
                    // user's chosen moment, while uploadTime is taken when the body is built.
                    val jsonBody = hashMapOf<String, Any>(
                        "uid" to familyRelation,
                        "ghb" to bloodSugarRulerView.currentValue,
                        "measureMode" to 2,
                        "timePeriod" to adapter.getItem(currentIndex).periodCode, //取adapter 选中的 item bean里的periodCode
                        "recordTime" to calendar.timeInMillis,
                        "uploadTime" to Calendar.getInstance().timeInMillis
                    )
                    // REQUEST_NETWORK_FAILED_READ_CACHE asks the network first and falls back to a
                    // cached response if the request fails.
                    postRequest(
                        "/bs/upload",
                        jsonBody,
                        false,
                        false,
                        CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE
                    )
                        .toParser(object : ResultBodyParser<Any>() {})
                        .await()

                    // These steps follow the awaited parse, so they run only after the response
                    // has been parsed without an exception.
                    R.string.commit_succeeded.showCenterToast()

                    setResult(RESULT_OK)

                    finish()
                }, null, {
                    // This lambda shows the uploading dialog, and the next one dismisses it.
                    showProgressDialog(R.string.uploading)
                }, {
                    dismissProgressDialog()
                })
            }
        }
    }

    override fun doExtra() {
        bloodSugarRulerView.setValue(2F, 15F, 5F, 0.1F, 10)
    }
}
