/*
 * Lets the user set daily step, sleep, calorie and distance goals with four sliders, then saves
 * them to the server and to the cached user in UserConfigMMKV. initialize fills the sliders from
 * the cached user when all four targets are non-zero. doExtra then fetches the basic info, copies
 * its targets into that user and calls setContent again. Releasing a slider updates its label and
 * enables confirm. Confirm converts the slider values back to stored units, and updatePersonalInfo
 * posts them, updates the cache and leaves the screen.
 */
package com.mellabex.health.module.home.mine

import android.annotation.SuppressLint
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.rxLifeScope
import com.google.android.material.button.MaterialButton
import com.google.android.material.slider.Slider
import com.zenlenix.jkit.AppKit
import com.zenlenix.jkit.isNullOrZero
import com.zenlenix.jkit.round
import com.mellabex.health.R
import com.mellabex.health.common.CommonActivity
import com.mellabex.health.entity.UserBasicInfo
import com.mellabex.health.mmkv.UserConfigMMKV
import com.mellabex.health.network.ResultBodyDataParser
import com.mellabex.health.network.ResultBodyParser
import com.mellabex.health.network.execute
import com.mellabex.health.network.getRequest
import com.mellabex.health.network.postRequest
import com.mellabex.health.tools.newAlertDialog
import com.mellabex.health.tools.showCenterToast
import rxhttp.toParser
import rxhttp.wrapper.cahce.CacheMode

class GoalSettingActivity : CommonActivity() {

    /**
     * Read lazily from the "arg1" extra; a missing intent or extra gives false, and
     * onBackPressedSupport uses it to choose its behaviour.
     */
    private val isFromGuidance: Boolean by lazy {
        intent?.getBooleanExtra("arg1", false) ?: false
    }

    override fun setViewLayout(): Int = R.layout.activity_set_goal

    override fun initialize() {
        setAppBarTitle(R.string.goal)
        val stepTarget = UserConfigMMKV.user?.stepTarget
        val sleepTarget = UserConfigMMKV.user?.sleepTarget
        val calTarget = UserConfigMMKV.user?.calorieTarget
        val distanceTarget = UserConfigMMKV.user?.distanceTarget
        // If any target is null or zero the layout's default slider values stay, and doExtra may
        // still fill them once its request returns.
        if (stepTarget.isNullOrZero() || sleepTarget.isNullOrZero()
            || calTarget.isNullOrZero() || distanceTarget.isNullOrZero()
        ) {
            return
        }
        // The check above has already ruled out null for all four targets.
        setContent(stepTarget!!, sleepTarget!!, calTarget!!, distanceTarget!!)
    }

    override fun bindEvent() {
        findViewById<ImageView>(R.id.appBarLeftButton).apply {
            setOnClickListener {
                onBackPressedSupport()
            }
        }
        findViewById<Slider>(R.id.stepSlider).apply {
            addOnSliderTouchListener(object : Slider.OnSliderTouchListener {
                override fun onStartTrackingTouch(slider: Slider) {

                }

                // Only the label changes on release; nothing is saved until confirm, and the step
                // value is truncated with toInt.
                override fun onStopTrackingTouch(slider: Slider) {
                    this@GoalSettingActivity.findViewById<TextView>(R.id.stepGoal).text = "${slider.value.toInt()}"
                    this@GoalSettingActivity.findViewById<MaterialButton>(R.id.confirm).isEnabled = true
                }
            })
        }

        findViewById<Slider>(R.id.sleepSlider).apply {
            addOnSliderTouchListener(object : Slider.OnSliderTouchListener {
                override fun onStartTrackingTouch(slider: Slider) {

                }

                override fun onStopTrackingTouch(slider: Slider) {
                    // Sleep and distance labels go through round(), while steps and calories are
                    // truncated with toInt.
                    this@GoalSettingActivity.findViewById<TextView>(R.id.sleepLengthGoal).text =
                        "${slider.value.round()}"
                    this@GoalSettingActivity.findViewById<MaterialButton>(R.id.confirm).isEnabled = true
                }
            })
        }
        findViewById<Slider>(R.id.calSlider).apply {
            addOnSliderTouchListener(object : Slider.OnSliderTouchListener {
                override fun onStartTrackingTouch(slider: Slider) {

                }

                override fun onStopTrackingTouch(slider: Slider) {
                    this@GoalSettingActivity.findViewById<TextView>(R.id.calGoal).text = "${slider.value.toInt()}"
                    this@GoalSettingActivity.findViewById<MaterialButton>(R.id.confirm).isEnabled = true
                }
            })
        }

        findViewById<Slider>(R.id.distanceSlider).apply {
            addOnSliderTouchListener(object : Slider.OnSliderTouchListener {
                override fun onStartTrackingTouch(slider: Slider) {

                }

                override fun onStopTrackingTouch(slider: Slider) {
                    this@GoalSettingActivity.findViewById<TextView>(R.id.distanceGoal).text = "${slider.value.round()}"
                    this@GoalSettingActivity.findViewById<MaterialButton>(R.id.confirm).isEnabled = true
                }
            })
        }

        findViewById<MaterialButton>(R.id.confirm).apply {
            setOnClickListener {
                // These conversions reverse setContent: 7.5 hours becomes 450 minutes, a calorie
                // value of 1500 becomes 1500000, and a distance of 5.0 becomes 5000.
                val sleepTarget = (this@GoalSettingActivity.findViewById<Slider>(R.id.sleepSlider).value * 60).toInt()
                val stepTarget = this@GoalSettingActivity.findViewById<Slider>(R.id.stepSlider).value.toInt()
                val calTarget = (this@GoalSettingActivity.findViewById<Slider>(R.id.calSlider).value * 1000).toInt()
                val distanceTarget = (this@GoalSettingActivity.findViewById<Slider>(R.id.distanceSlider).value * 1000).toInt()
                updatePersonalInfo(sleepTarget, stepTarget, calTarget, distanceTarget)
            }
        }
    }


    /**
     * Runs only when a cached user exists, and reads the cache if the network request fails.
     */
    override fun doExtra() {
        UserConfigMMKV.user?.run {
            rxLifeScope.execute {
                getRequest(
                    "/user/info/getBasic", hashMapOf(
                        "uid" to uid
                    ), false, false, CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE
                )
                    .toParser(object : ResultBodyDataParser<UserBasicInfo>() {})
                    .await()
                    .apply {
                        // Inside apply, the unqualified names are the response's fields, so each
                        // line copies a server value onto the cached user reached through
                        // this@run.
                        this@run.sleepTarget = sleepTarget
                        this@run.stepTarget = stepTarget
                        this@run.calorieTarget = calorieTarget
                        this@run.distanceTarget = distanceTarget
                        setContent(stepTarget, sleepTarget, calorieTarget, distanceTarget)
                        // Assigning the changed user back to UserConfigMMKV.user stores the
                        // server's targets locally.
                        UserConfigMMKV.user = this@run
                    }
            }
        }
    }

    override fun onBackPressedSupport() {
        // When the screen was opened with "arg1" true, back shows a confirmation dialog whose
        // positive action quits the whole app through AppKit instead of returning.
        if (!isFromGuidance) super.onBackPressedSupport() else newAlertDialog(
            R.string.quit_when_one_step_left, {
                AppKit.obtain().quit()
            })
    }

    /**
     * Maps stored targets to slider positions and labels, either clamping out-of-range values or
     * widening the slider's maximum. It relies on integer division, so steps are rounded down to
     * whole thousands.
     */
    @SuppressLint("SetTextI18n")
    internal fun setContent(
        stepTarget: Int,
        sleepTarget: Int,
        calTarget: Int,
        distanceTarget: Int
    ) {
        //步数
        (stepTarget / 1000).let {
            // The maximum is raised only above 22000 steps, so that the value set below stays
            // within the slider's range.
            if (it > 22) {
                findViewById<Slider>(R.id.stepSlider).valueTo = (it * 1000).toFloat()
            }
            findViewById<TextView>(R.id.stepGoal).text = "${(it * 1000)}"
            // For 8500 steps, it is 8, so both label and slider show 8000. For 2500 steps, it is
            // 2, so the label shows 2000 while the slider is held at 3000.
            findViewById<Slider>(R.id.stepSlider).value = if (it < 3) 3000f else (it * 1000).toFloat()
        }

        // 睡眠
        (sleepTarget / 30).let {
            // Sleep is in minutes, counted in half-hour units: 450 gives it 15, shown as 7.5.
            // Anything over 12 hours shows 12, and anything under 3 hours shows 3.
            when {
                it > 24 -> {
                    findViewById<TextView>(R.id.sleepLengthGoal).text = "${12}"
                    findViewById<Slider>(R.id.sleepSlider).value = 12f
                }
                it < 6 -> {
                    findViewById<TextView>(R.id.sleepLengthGoal).text = "${3}"
                    findViewById<Slider>(R.id.sleepSlider).value = 3f
                }
                else -> {
                    findViewById<TextView>(R.id.sleepLengthGoal).text = "${
                        (0.5f * it)
                    }"
                    findViewById<Slider>(R.id.sleepSlider).value = 0.5f * it
                }
            }
        }

        // 热量
        (calTarget / 1000 / 100).let {
            // The calorie value is divided by 1000 and then by 100. For 1500000 this gives 15,
            // shown as 1500, and values above 3000 widen the slider.
            if (it > 30) {
                findViewById<Slider>(R.id.calSlider).valueTo = (it * 100).toFloat()
            }
            findViewById<TextView>(R.id.calGoal).text = "${(it * 100)}"
            // Below 400 the slider is held at 400 while the label still shows it*100; for example,
            // 250000 shows 200.
            findViewById<Slider>(R.id.calSlider).value = if (it < 4) 400f else (it * 100).toFloat()
        }

        // 距离
        (distanceTarget / 500).let {
            // Distance is counted in units of 500: 5300 gives it 10, shown as 5.0. Values over 12
            // show 12, and values under 1 show 1.
            when {
                it > 24 -> {
                    findViewById<TextView>(R.id.distanceGoal).text = "${12}"
                    findViewById<Slider>(R.id.distanceSlider).value = 12f
                }
                it < 2 -> {
                    findViewById<TextView>(R.id.distanceGoal).text = "${1}"
                    findViewById<Slider>(R.id.distanceSlider).value = 1f
                }
                else -> {
                    findViewById<TextView>(R.id.distanceGoal).text = "${0.5f * it}"
                    findViewById<Slider>(R.id.distanceSlider).value = 0.5f * it
                }
            }

        }
    }

    /**
     * Sends all four targets to the server, and changes the cached user only after await returns.
     * The third and fourth lambdas show a progress dialog and dismiss it around the request.
     */
    private fun updatePersonalInfo(
        sleepTarget: Int,
        stepTarget: Int,
        calTarget: Int,
        distanceTarget: Int
    ) {
        UserConfigMMKV.user?.run {
            rxLifeScope.execute({
                postRequest(
                    "/user/info/updateBasic", hashMapOf(
                        "uid" to uid,
                        "sleepTarget" to sleepTarget,
                        "stepTarget" to stepTarget,
                        "calorieTarget" to calTarget,
                        "distanceTarget" to distanceTarget
                    ), false, false, CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE
                )
                    .toParser(object : ResultBodyParser<Any>() {})
                    .await()

                this@run.sleepTarget = sleepTarget
                this@run.stepTarget = stepTarget
                this@run.calorieTarget = calTarget
                this@run.distanceTarget = distanceTarget
                UserConfigMMKV.user = this@run
                // Records locally that goals have been set, after the user and targets have been
                // stored.
                UserConfigMMKV.targetFlagSet = true
                showCenterToast(R.string.modify_success)
                // Leaves the screen through the same back logic, so the "arg1" flag still decides
                // what happens.
                onBackPressedSupport()
            }, null, {
                showProgressDialog(R.string.operating)
            }, {
                dismissProgressDialog()
            })
        }
    }
}
