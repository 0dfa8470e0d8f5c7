/*
 * Shows a paired device's serial number on a detail screen and lets the user remove that pairing
 * after confirming. The serial and user id are read lazily from fragment arguments. A confirmed
 * disconnect sends a delete request with both values, wrapped by lambdas that show and dismiss a
 * progress dialog. On success it shows a toast and finishes the hosting activity.
 */
package com.mellabex.health.module.data.bloodPressure.bioDevice

import android.view.View
import android.widget.TextView
import androidx.lifecycle.rxLifeScope
import com.mellabex.health.R
import com.mellabex.health.common.CommonFragment
import com.mellabex.health.mmkv.UserConfigMMKV
import com.mellabex.health.network.ResultBodyParser
import com.mellabex.health.network.deleteRequest
import com.mellabex.health.network.execute
import com.mellabex.health.tools.newAlertDialog
import com.mellabex.health.tools.showIconToast
import rxhttp.toParser

class Bio4GDeviceInfoFragment : CommonFragment() {

    /**
     * Falls back to an empty string when arg1 is absent, so the request may carry an empty imei.
     */
    val sn: String by lazy {
        arguments?.getString("arg1") ?: ""
    }

    val userId: String by lazy {
        // Without arg2, uses the selected family id, or an empty string if that is null.
        arguments?.getString("arg2") ?: UserConfigMMKV.selectedFamilyId.orEmpty()
    }

    override fun initialize() {
        setAppBarTitle(R.string.device_detail)
        // The `!!` throws if the view is not created yet or lacks bioBpDeviceSN.
        view?.findViewById<TextView>(R.id.bioBpDeviceSN)!!.text = sn
    }

    override fun bindEvent() {
        view?.findViewById<View>(R.id.appBarLeftButton)!!.setOnClickListener {
            supportActivity.onBackPressedSupport()
        }
        view?.findViewById<View>(R.id.disconnect)!!.setOnClickListener {
            newAlertDialog(R.string.confirm_disconnect, {
                rxLifeScope.execute({
                    val params = HashMap<String, Any>().apply {
                        put("uid", userId)
                        put("imei", sn)
                    }
                    deleteRequest("/user/device/removeMatch", params, false)
                        .toParser(object : ResultBodyParser<Any>() {})
                        .await()
                    // Reached only if await returns without throwing.
                    showIconToast(R.string.disconnect_succcess, R.drawable.ic_done)
                    supportActivity.finish()
                }, null, {
                    showProgressDialog(R.string.operating)
                }, {
                    dismissProgressDialog()
                })
            })
        }
    }

    override fun setViewLayout(): Int {
        return R.layout.fragment_bio_4g_device_info
    }

}
