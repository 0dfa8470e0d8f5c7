/*
 * Edits or creates one memo reminder whose schedule is held as a seven-field cron-style string
 * (seconds, minutes, hours, day, month, weekday, optional year). The id, text and cron come in as
 * the "arg1", "arg2" and "arg3" arguments; initContentAndDateTime parses the cron into the hour
 * and minute wheels, the repeat label and the date or weekday checkboxes. On save the visible
 * repeat label picks one of three generators that rebuild the cron from those views, and the
 * result is posted with the text, imei and uid. When an id is present the same screen also updates
 * the existing memo and offers deletion, and both paths return RESULT_OK and pop.
 */
package com.mellabex.health.module.device.l18mf5

import android.app.Activity
import android.widget.CheckBox
import androidx.core.view.isVisible
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.rxLifeScope
import com.bigkoo.pickerview.adapter.ArrayWheelAdapter
import com.contrarywind.view.WheelView
import com.zenlenix.jkit.dayOfMonth
import com.zenlenix.jkit.forAttrColor
import com.zenlenix.jkit.gone
import com.zenlenix.jkit.month
import com.zenlenix.jkit.parseToJson
import com.zenlenix.jkit.toPatternString
import com.zenlenix.jkit.visible
import com.zenlenix.jkit.year
import com.mellabex.health.R
import com.mellabex.health.common.CommonFragment
import com.mellabex.health.common.DatePickerDialogFragment
import com.mellabex.health.common.ListDialogFragment
import com.mellabex.health.mmkv.UserConfigMMKV
import com.mellabex.health.module.device.UserWatchInfoActivity
import com.mellabex.health.network.ResultBodyParser
import com.mellabex.health.network.execute
import com.mellabex.health.network.getRequest
import com.mellabex.health.network.postRequest
import com.mellabex.health.tools.EmojiFilter
import com.mellabex.health.tools.alwaysGetGesture
import com.mellabex.health.tools.forString
import com.mellabex.health.tools.newAlertDialog
import com.mellabex.health.tools.showCenterToast
import kotlinx.android.synthetic.main.fragment_f_series_memo_detail.*
import rxhttp.toParser
import rxhttp.wrapper.cahce.CacheMode
import rxhttp.wrapper.param.RxHttp
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class FSeriesMemoDetailFragment : CommonFragment() {

    /**
     * Null or empty means a new memo: this decides the default wheel positions, whether the delete
     * button appears, and whether saving creates or updates.
     */
    private val duid by lazy { arguments?.getString("arg1") }
    private val content by lazy { arguments?.getString("arg2").orEmpty() }
    private val cron by lazy { arguments?.getString("arg3").orEmpty() }

    /**
     * Captured once when the fragment is created, then used as the default date and passed twice
     * to the date picker.
     */
    private val today = Calendar.getInstance()

    override fun initialize() {
        setAppBarTitle(R.string.memo_setting)
        initContentAndDateTime()
        // Only an existing memo gets the delete icon in the app bar.
        if (!duid.isNullOrEmpty()) {
            setAppBarOptionButton(R.drawable.ic_delete)
        }
    }

    override fun bindEvent() {
        appBarLeftButton.setOnClickListener {
            supportActivity.onBackPressedSupport()
        }

        repeatSetting.setOnClickListener {
            val repeatStyleList = mutableListOf(R.string.once, R.string.everyday, R.string.custom)
            ListDialogFragment(repeatStyleList, { pos ->
                dateLayout.isVisible = pos == 0
                cusRemindLayout.isVisible = pos == 2
                repeatStyle.text = repeatStyleList[pos].forString()
            }) { it.forString() }.apply {
                setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogFragmentTheme)
                show(
                    this@FSeriesMemoDetailFragment.parentFragmentManager,
                    this@FSeriesMemoDetailFragment.javaClass.simpleName
                )
            }
        }

        dateLayout.setOnClickListener {
            // Calendar months are zero-based, so month 11 with day 31 is the last day of December
            // of next year.
            val endDate = Calendar.getInstance().apply {
                year += 1
                month = 11
                dayOfMonth = 31
            }
            DatePickerDialogFragment.show(parentFragmentManager, today, today, endDate) {
                date.text = it.toPatternString("yyyy-MM-dd")
            }
        }

        saveSetting.setOnClickListener {
            UserConfigMMKV.getUser()?.let { createOrUpdateMemo(it.uid) }
        }

        appBarRightButton.setOnClickListener {
            newAlertDialog(R.string.confirm_delete_memo, {
                deleteMemo()
            })
        }
    }

    private fun initContentAndDateTime() {
        memoContent.setText(content)
        memoContent.apply {
            filters = arrayOf(EmojiFilter())
        }
        date.text = today.toPatternString("yyyy-MM-dd")

        val cronSplit = cron.split(" ")
        hourPicker.apply {
            initStyle(this)
            alwaysGetGesture(this)
            adapter = ArrayWheelAdapter((0..23).toMutableList())
            // The adapter holds 0..23, so the item index equals the hour; new memos default to
            // 12:30, edited ones read the hour from cron field 2 and the minute from field 1.
            currentItem = if (duid.isNullOrEmpty()) 12 else cronSplit[2].toInt()
        }
        minutePicker.apply {
            initStyle(this)
            alwaysGetGesture(this)
            adapter = ArrayWheelAdapter((0..59).toMutableList())
            currentItem = if (duid.isNullOrEmpty()) 30 else cronSplit[1].toInt()
        }

        // An empty cron keeps the default "once" layout and today's date.
        if (cron.isEmpty()) return
        when {
            // Only the everyday form "0 m h * * ?" ends in "?"; the once form ends in a year.
            cronSplit.last() == "?" -> { // 每天重复
                repeatStyle.setText(R.string.everyday)
                dateLayout.gone()
                cusRemindLayout.gone()
            }
            // The custom form "0 m h ? * 1,3,5" has "?" in the day field, so the last field lists
            // the checked weekday numbers.
            cronSplit[3] == "?" -> { // 自定义重复
                repeatStyle.setText(R.string.custom)
                dateLayout.gone()
                cusRemindLayout.visible()
                val choice = cron.split(" ").last().split(",")
                checkBoxLayout.apply {
                    val count = childCount
                    for (index in 0 until count) {
                        val childView = getChildAt(index)
                        // Child at index i matches weekday number i+1, the same numbering
                        // genRepeatCornString writes.
                        if ((index + 1).toString() in choice) {
                            childView as CheckBox
                            childView.isChecked = true
                        }
                    }
                }
            }
            else -> { // 仅一次
                repeatStyle.setText(R.string.once)
                dateLayout.visible()
                cusRemindLayout.gone()
                date.text = if (cron.isEmpty()) {
                    today.toPatternString("yyyy-MM-dd")
                } else {
                    // Once form is "0 m h dd MM ? yyyy", so fields 6, 4 and 3 rebuild the
                    // yyyy-MM-dd label.
                    val t = cron.split(" ")
                    "${t[6]}-${t[4]}-${t[3]}" // yyyy-MM-dd
                }
            }
        }
    }

    private fun createOrUpdateMemo(uid: String) {
        val check = memoContent.text
        if (check.isNullOrEmpty()) {
            R.string.content_should_not_be_empty.showCenterToast()
            return
        }

        val isToadyAtRemindTimeBeforeNow = isTimeValid()
        if (!isToadyAtRemindTimeBeforeNow) {
            R.string.memo_remind_time_invalid.showCenterToast()
            return
        }

        val repeatStyle = when (repeatStyle.text) {
            R.string.once.forString() -> { // 仅一次
                genOnceCornString()
            }
            R.string.everyday.forString() -> { // 每天
                genEveryDayCornString()
            }
            else -> { // 自定义星期
                // No checked weekday aborts the save with a toast and returns before any request.
                genRepeatCornString() ?: run {
                    R.string.please_set_cus_choice.showCenterToast()
                    return
                }
            }
        }

        execute(rxLifeScope, {
            val body = HashMap<String, String>().apply {
                this["content"] = memoContent.text.toString()
                this["imei"] = (supportActivity as UserWatchInfoActivity).imei
                this["cron"] = repeatStyle
                this["uid"] = uid
            }
            if (duid.isNullOrEmpty()) {
                postRequest(
                    "/memoria/book/", body, false, false,
                    CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE
                ).toParser(object : ResultBodyParser<Any>() {}).await()
            } else {
                // For an existing memo the update is followed by a request that sets state 1 on
                // the same id.
                postRequest(
                    "/memoria/book/$duid", body, false, false,
                    CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE
                ).toParser(object : ResultBodyParser<Any>() {}).await()
                getRequest(
                    "/memoria/book/switch/$duid",
                    hashMapOf("state" to 1), false, false,
                    CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE
                ).toParser(object : ResultBodyParser<Any>() {}).await()
            }
            R.string.save_successful.showCenterToast()
            setFragmentResult(Activity.RESULT_OK, null)
            pop()
        }, null, {
            showProgressDialog(R.string.operating)
        }, {
            dismissProgressDialog()
        })
    }

    fun deleteMemo() {
        execute(rxLifeScope, {
            // The delete endpoint takes a JSON array of ids, here holding only this memo's id.
            val idList = mutableListOf(duid)
            RxHttp.deleteJsonArray("/memoria/book/list").apply {
                addAll(idList.parseToJson())
                // The header and the disabled decoder apply to this request only.
                addHeader("decrypt", "0")
                setDecoderEnabled(false)
            }.toParser(object : ResultBodyParser<Any>() {}).await()
            setFragmentResult(Activity.RESULT_OK, null)
            pop()
        }, null, {
            showProgressDialog(R.string.operating)
        }, {
            dismissProgressDialog()
        })
    }

    /**
     * 在仅一次的时候, 判断设置的时间是否在今日的当前时间之后
     *
     * 在其他时候根本无所谓, 当前时间之前之后设置多少次都没关系
     */
    private fun isTimeValid(): Boolean {
        // Repeating memos can be saved at any time; only the "once" mode is checked against the
        // clock.
        if (repeatStyle.text != R.string.once.forString()) {
            return true
        }

        // 当前时间
        val currentTime = Calendar.getInstance()
        val dateFormatter = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
        // Hour and minute are not zero-padded, for example "9:5", which SimpleDateFormat's numeric
        // parse still reads as 09:05.
        val remindTime =
            "${date.text} ${hourPicker.currentItem}:${minutePicker.currentItem}"

        // A label that does not parse makes the time count as invalid, so the save stops.
        val remindDate = dateFormatter.parse(remindTime) ?: return false
        val remindTimeCalendar = Calendar.getInstance().apply {
            time = remindDate
        }

        // 备忘录提醒时间在今日时间后面
        return remindTimeCalendar.after(currentTime)
    }

    /**
     * 仅一次
     */
    private fun genOnceCornString(): String {
        // Splitting the yyyy-MM-dd label gives year, month and day in that order, placed into the
        // cron's day, month and year fields.
        val notSingleDateList = date.text.split("-")
        val min = minutePicker.currentItem
        val hour = hourPicker.currentItem
        return "0 $min $hour ${notSingleDateList[2]} ${notSingleDateList[1]} ? ${notSingleDateList[0]}"
    }

    /**
     * 自定义提醒周期
     */
    private fun genRepeatCornString(): String? {
        var repeatString = StringBuilder()
        checkBoxLayout.apply {
            val count = childCount
            // Each checked box appends its number and a comma, so checking 1, 3 and 5 builds
            // "1,3,5,".
            if (count > 0) {
                for (index in 0 until count) {
                    val childView = getChildAt(index) as CheckBox
                    if (childView.isChecked) {
                        repeatString.append("${index + 1},")
                    }
                }
            }
        }

        // 空就是没有设置任何天数
        if (repeatString.isEmpty()) {
            return null
        }

        // 每天
        if (repeatString.length == 14) {
            return genEveryDayCornString()
        }

        // Drops the trailing comma before the list goes into the weekday field.
        repeatString = repeatString.deleteCharAt(repeatString.lastIndex)

        val min = minutePicker.currentItem
        val hour = hourPicker.currentItem

        return "0 $min $hour ? * $repeatString"
    }

    /**
     * 每天
     */
    private fun genEveryDayCornString(): String {
        val min = minutePicker.currentItem
        val hour = hourPicker.currentItem
        return "0 $min $hour * * ?"
    }

    override fun setViewLayout(): Int {
        return R.layout.fragment_f_series_memo_detail
    }

    private fun initStyle(picker: WheelView) {
        picker.setTextSize(20f)
        picker.setTextColorCenter(supportActivity.forAttrColor(R.attr.colorPrimary))
        picker.setItemsVisibleCount(5)
        picker.setAlphaGradient(true)
        // Cyclic wheels wrap around, so scrolling past 23 returns to 0 and past 59 returns to 0.
        picker.setCyclic(true)
        picker.requestLayout()
    }
}
