/*
 * Collects gender and birthday as one onboarding step, then sends both to the host activity.
 * Gender starts as 2, meaning nothing is chosen yet. Tapping male or female sets it to 1 or 0 and
 * restyles both images. A date wheel is built once in bindEvent and embedded inline in
 * datePickerLayout. The next button calls returnData, which fires the wheel's callback; that
 * callback saves through aty.updatePersonalInfo1 and moves on to UserInfoSet2Fragment only on
 * true.
 */
package com.mellabex.health.module.userInfoInit

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.forEach
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.rxLifeScope
import com.bigkoo.pickerview.builder.TimePickerBuilder
import com.bigkoo.pickerview.view.TimePickerView
import com.contrarywind.view.WheelView
import com.zenlenix.jkit.TimeKit
import com.mellabex.health.App
import com.mellabex.health.R
import com.mellabex.health.common.CommonApp
import com.mellabex.health.common.CommonFragment
import com.mellabex.health.tools.forColor
import com.mellabex.health.tools.interceptParentEvent
import com.mellabex.health.tools.showCenterToast
import java.util.Calendar
import java.util.Date

class UserInfoSet1Fragment : CommonFragment() {

    /**
     * Resolved on first use; the cast fails if this fragment is hosted by any other activity.
     */
    val aty by lazy { supportActivity as UserInfoSetActivity }

    /**
     * 1 is male, 0 is female; the next button accepts only those two values, so the initial 2
     * forces a choice first.
     */
    var gender = 2

    /**
     * Assigned in initCalendarWheel, which bindEvent runs before any click listener can use it.
     */
    private lateinit var mTpv: TimePickerView

    override fun initialize() {
        setAppBarTitle(R.string.complete_information)
    }

    override fun bindEvent() {
        requireView().findViewById<View>(R.id.appBarLeftButton).setOnClickListener {
            (CommonApp.obtain() as App).onSignOut()
        }
        // Invoked with the wheel's current date each time returnData is called.
        initCalendarWheel {
            rxLifeScope.launch {
                // The gender is read when the coroutine starts; a picked 5 March 1990 becomes
                // "1990-03-05".
                val map = hashMapOf<String, Any>("sex" to gender, "birthday" to TimeKit.toPatternString(it, "yyyy-MM-dd"))
                // Navigation happens only when the update returns true.
                aty.updatePersonalInfo1(map).takeIf { it }?.let {
                    start(UserInfoSet2Fragment())
                }
            }
        }
        requireView().findViewById<View>(R.id.oneStepLeft).setOnClickListener {
            if (gender == 1 || gender == 0) mTpv.returnData()
            else R.string.please_choose_your_gender.showCenterToast()
        }
        requireView().findViewById<View>(R.id.maleLayout).setOnClickListener {
            changeGender(true)
        }
        requireView().findViewById<View>(R.id.femaleLayout).setOnClickListener {
            changeGender(false)
        }
    }

    /**
     * Highlights the picked image at full alpha, dims the other to half, then reveals the next
     * button if the page can still scroll.
     */
    private fun changeGender(isMan: Boolean) {
        if (isMan) {
            gender = 1
            requireView().findViewById<ImageView>(R.id.maleImage).setBackgroundResource(R.drawable.theme_active_r20_w2)
            requireView().findViewById<ImageView>(R.id.maleImage).alpha = 1f
            requireView().findViewById<ImageView>(R.id.femaleImage).setBackgroundResource(R.drawable.no_focus_disable_r20_w2)
            requireView().findViewById<ImageView>(R.id.femaleImage).alpha = .5f
        } else {
            gender = 0
            requireView().findViewById<ImageView>(R.id.femaleImage).setBackgroundResource(R.drawable.theme_active_r20_w2)
            requireView().findViewById<ImageView>(R.id.femaleImage).alpha = 1f
            requireView().findViewById<ImageView>(R.id.maleImage).setBackgroundResource(R.drawable.no_focus_disable_r20_w2)
            requireView().findViewById<ImageView>(R.id.maleImage).alpha = .5f
        }
        // A false result means the view is already at its bottom, so no scroll is needed.
        if (!requireView().findViewById<NestedScrollView>(R.id.nestedScrollView).canScrollVertically(1))
            return
        requireView().findViewById<NestedScrollView>(R.id.nestedScrollView).smoothScrollTo(0, requireView().findViewById<TextView>(R.id.oneStepLeft).bottom)
    }

    private fun initCalendarWheel(onSelectedDate: (Date) -> Unit) {
        val selectedDate: Calendar = Calendar.getInstance()
        val startDate: Calendar = Calendar.getInstance()
        // Calendar months are zero-based, so 1 - 1 is January; with the current date, this bounds
        // the wheel from 1900-01-01 to today.
        startDate.set(1900, 1 - 1, 1)
        // Shows only year, month and day wheels with empty labels; interceptParentEvent is applied
        // to every child of the timepicker row.
        val pvTime = TimePickerBuilder(context) { date, _ -> onSelectedDate(date) }
            .setLayoutRes(R.layout.view_picker_view_2) { view ->
                view.findViewById<LinearLayout>(R.id.timepicker).forEach { it.interceptParentEvent() }
            }
            .setType(booleanArrayOf(true, true, true, false, false, false))
            .setLabel("", "", "", "", "", "")
            .setContentTextSize(20)
            .setTitleSize(15)
            .setSubCalSize(15)
            .isCenterLabel(false) //设置是否显示为对齐样式
            .setDate(selectedDate)
            .isDialog(false)
            .setRangDate(startDate, selectedDate)
            .setOutSideCancelable(false)
        // The decor view places the picker inside the fragment's own layout rather than over the
        // window.
        mTpv = pvTime.setDecorView(requireView().findViewById<ViewGroup>(R.id.datePickerLayout))
            .setOutSideColor(R.color.transparent.forColor())
            .setBgColor(R.color.transparent.forColor())
            .setDividerType(WheelView.DividerType.FILL)
            .build()
        // Shown immediately, so the wheels appear as part of the page.
        mTpv.show(false)
        mTpv.setKeyBackCancelable(false)
        // The empty listener consumes taps on the container so they do not reach views behind it.
        mTpv.dialogContainerLayout.setOnClickListener {}
    }

    override fun setViewLayout(): Int {
        return R.layout.fragment_user_info_set1
    }
}
