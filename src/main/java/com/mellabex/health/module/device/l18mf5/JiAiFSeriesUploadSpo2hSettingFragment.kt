/*
 * Lets the user pick a minimum blood-oxygen alert value on a ruler, save it to the server, or
 * trigger an immediate SpO2 measurement. The starting value and the target user id come from the
 * hosting UserWatchInfoActivity. Saving posts the ruler's current value to the user config
 * endpoint and, once that succeeds, returns RESULT_OK to the previous fragment and closes this
 * one. Both network actions run in rxLifeScope with a progress dialog shown while they run.
 */
package com.mellabex.health.module.device.l18mf5

import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.lifecycle.rxLifeScope
import com.mellabex.health.R
import com.mellabex.health.common.CommonFragment
import com.mellabex.health.mmkv.UserConfigMMKV
import com.mellabex.health.module.device.UserWatchInfoActivity
import com.mellabex.health.network.ResultBodyParser
import com.mellabex.health.network.execute
import com.mellabex.health.network.postRequest
import com.mellabex.health.tools.showCenterToast
import com.mellabex.health.view.RulerView
import rxhttp.toParser
import rxhttp.wrapper.cahce.CacheMode

class JiAiFSeriesUploadSpo2hSettingFragment : CommonFragment() {

    /**
     * The fragment must be hosted by UserWatchInfoActivity; the cast throws when it is attached to
     * any other activity.
     */
    private val aty: UserWatchInfoActivity by lazy {
        getSupportActivity() as UserWatchInfoActivity
    }

    /**
     * Falls back to 95 when alertConfig or spo2Min is null, and is read only once, so later
     * changes to the activity's alertConfig are not reflected here.
     */
    private val minSpo2Alert: Float by lazy {
        aty.alertConfig?.spo2Min?.toFloat() ?: 95f
    }

    internal val familyUserId: String? by lazy {
        aty.userId
    }

    override fun initialize() {
        setAppBarTitle(R.string.spo2h_alert_setting)

        // The ruler spans 70 to 100 in steps of 1 and starts at the stored minimum.
        view!!.findViewById<RulerView>(R.id.alertRulerView)
            .setValue(70f, 100f, minSpo2Alert, 1f, 5)
        view!!.findViewById<TextView>(R.id.alertValue).text = minSpo2Alert.toString()
    }

    override fun bindEvent() {
        view!!.findViewById<View>(R.id.appBarLeftButton).setOnClickListener {
            supportActivity.onBackPressed()
        }
        view!!.findViewById<RulerView>(R.id.alertRulerView).setOnValueChangedListener {
            // Truncates rather than rounds, so a ruler value of 96.7 shows as "96".
            view!!.findViewById<TextView>(R.id.alertValue).text = "${it.toInt()}"
        }

        view!!.findViewById<View>(R.id.reset).setOnClickListener {
            view!!.findViewById<RulerView>(R.id.alertRulerView).setValue(95f)
        }

        view!!.findViewById<View>(R.id.saveSetting).setOnClickListener {
            // With no stored user the tap does nothing and nothing is sent.
            val user = UserConfigMMKV.getUser() ?: return@setOnClickListener
            // A non-empty family user id means the device belongs to a family member
            val isFamilyDevice = !familyUserId.isNullOrEmpty()
            rxLifeScope.execute(
                {
                    val data = hashMapOf(
                        "createUserUid" to user.uid,
                        "uid" to if (isFamilyDevice) familyUserId else user.uid,
                        "spo2Min" to view!!.findViewById<RulerView>(R.id.alertRulerView).getCurrentValue()
                    )
                    postRequest(
                        "/user/config/update",
                        data,
                        false,
                        false,
                        CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE
                    )
                        .toParser(object : ResultBodyParser<Any>() {}).await()
                    // Runs only after await returns, so a failed request skips the result, the
                    // toast and pop().
                    setFragmentResult(Activity.RESULT_OK, null)
                    showCenterToast(R.string.save_successful)
                    pop()
                },
                null,
                {
                    // The third and fourth lambdas open and close the progress dialog around the
                    // request.
                    showProgressDialog(R.string.operating)
                },
                {
                    dismissProgressDialog()
                })
        }
        view!!.findViewById<View>(R.id.measureNow).setOnClickListener {
            rxLifeScope.execute(
                {
                    val isFamilyDevice = !familyUserId.isNullOrEmpty()
                    // Passes only the family flag; familyUserId itself is not sent from here.
                    JiAiFSeriesNetworkService.measureSpo2Immediately(isFamilyDevice)
                    showCenterToast(R.string.com_response_tip_measure)
                },
                null,
                {
                    showProgressDialog(R.string.operating)
                },
                {
                    dismissProgressDialog()
                })
        }
    }

    override fun setViewLayout(): Int {
        return R.layout.fragment_jiai_series_spo2h
    }
}
