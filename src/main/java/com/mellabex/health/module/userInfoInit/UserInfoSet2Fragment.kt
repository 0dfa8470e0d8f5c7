/*
 * Lets the user set height, weight and the m62 value with three ruler widgets, then submits them.
 * doExtra seeds each ruler from the stored UserConfigMMKV user, and each ruler's value changes are
 * shown in a matching text view. Submit sends the three current ruler values through the host
 * UserInfoSetActivity's updatePersonalInfo2. If that succeeds, a new task is started at a screen
 * chosen from the stored user's state.
 */
package com.mellabex.health.module.userInfoInit

import android.content.Intent
import android.view.ViewGroup
import androidx.lifecycle.rxLifeScope
import com.mellabex.health.R
import com.mellabex.health.common.CommonFragment
import com.mellabex.health.module.home.HomeActivity
import com.mellabex.health.module.login.LoginActivity
import com.mellabex.health.mmkv.UserConfigMMKV
import com.mellabex.health.tools.interceptParentEvent
import kotlinx.android.synthetic.main.fragment_user_info_set2.*
import kotlin.math.max
import kotlin.math.min

class UserInfoSet2Fragment : CommonFragment() {
    /**
     * The host must be UserInfoSetActivity; on first access, any other host makes the cast throw
     * ClassCastException.
     */
    private val aty by lazy { supportActivity as UserInfoSetActivity }
    override fun setViewLayout() = R.layout.fragment_user_info_set2

    override fun initialize() {
        setAppBarTitle(R.string.complete_the_info)
        // Posting waits until layout has run, so width is measured rather than 0.
        waistTipImage?.post {
            // Height follows the width at the tip image's fixed aspect ratio
            val params: ViewGroup.LayoutParams = waistTipImage.layoutParams
            params.height = (waistTipImage.width * 0.53582554).toInt()
            waistTipImage.layoutParams = params
        }
    }

    override fun bindEvent() {

        appBarLeftButton.setOnClickListener {
            supportActivity.onBackPressedSupport()
        }
        submit.setOnClickListener {
            rxLifeScope.launch {
                val isSuccess = aty.updatePersonalInfo2(
                    hashMapOf(
                        "height" to rulerHeight.getCurrentValue().toDouble(),
                        "weight" to rulerWeight.getCurrentValue().toDouble(),
                        "m62" to rulerWaist.getCurrentValue().toDouble()
                    )
                )
                if (isSuccess) {
                    // LoginActivity is the fallback when there is no stored user or its uid is
                    // empty. Otherwise the user goes to HomeActivity once the info is complete, or
                    // back to UserInfoSetActivity if it is not.
                    var clazz: Class<*> = LoginActivity::class.java
                    UserConfigMMKV.user?.apply {
                        if (uid.isNotEmpty()) {
                            clazz = if (isCompleteInfo) {
                                HomeActivity::class.java
                            } else {
                                UserInfoSetActivity::class.java
                            }
                        }
                    }
                    val intent = Intent(context, clazz)
                    // Clearing the task means Back cannot return to the setup screens.
                    intent.flags =
                        Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    startActivity(intent)
                }
            }
        }
        // Values are truncated for display, so 172.6 shows as 172.
        rulerHeight.setOnValueChangedListener {
            heightText.text = it.toInt().toString()
        }
        rulerWeight.setOnValueChangedListener {
            weightText.text = it.toInt().toString()
        }
        rulerWaist.setOnValueChangedListener {
            waistText.text = it.toInt().toString()
        }
        rulerHeight.interceptParentEvent()
        rulerWeight.interceptParentEvent()
        rulerWaist.interceptParentEvent()
    }

    override fun doExtra() {
        // With no stored user, none of the rulers are configured here.
        UserConfigMMKV.user?.apply {
            // The min-then-clamp always gives a lower bound of 100. The upper bound grows to fit a
            // larger stored height, so a height of 260 sets the max to 260. A stored height of 0
            // starts the ruler at 170.
            var rHeightMin = min(100f, this.height.toFloat())
            if (rHeightMin < 100) rHeightMin = 100f
            var rHeightMax = max(250f, this.height.toFloat())
            rulerHeight.setValue(
                rHeightMin,
                rHeightMax,
                if (this.height.toDouble() == 0.0) 170f else this.height.toFloat(),
                1f,
                10
            )
            // Same scheme as height: the lower bound is always 30, the upper bound is 200 or more,
            // and the start value defaults to 45 when the stored weight is 0.
            var rWeightMin = min(30f, this.weight.toFloat())
            if (rWeightMin < 30) rWeightMin = 30f
            var rWeightMax = max(200f, this.weight.toFloat())
            rulerWeight.setValue(
                rWeightMin,
                rWeightMax,
                if (this.weight.toDouble() == 0.0) 45f else this.weight.toFloat(),
                1f,
                10
            )
            // Same scheme again: the lower bound is always 30, the upper bound is 300 or more, and
            // the start value defaults to 80 when the stored m62 is 0.
            var rWaistMin = min(30f, this.m62.toFloat())
            if (rWaistMin < 30) rWaistMin = 30f
            var rWaistMax = max(300f, this.m62.toFloat())
            rulerWaist.setValue(
                rWaistMin,
                rWaistMax,
                if (this.m62.toDouble() == 0.0) 80f else this.m62.toFloat(),
                1f,
                10
            )
        }
    }

}
