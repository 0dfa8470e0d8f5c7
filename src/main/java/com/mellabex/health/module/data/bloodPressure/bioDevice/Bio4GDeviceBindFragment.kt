/*
 * Lets the user type or scan a device serial and bind it to a user through a POST request, then
 * swaps this screen for the info screen. The field is prefilled from the "arg1" argument. Its end
 * icon launches the scanner, and the scan result overwrites the field. The bind button reads the
 * field at click time, so edits and scans take priority over the argument.
 */
package com.mellabex.health.module.data.bloodPressure.bioDevice

import android.app.Activity
import android.content.Intent
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.os.bundleOf
import androidx.lifecycle.rxLifeScope
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.mellabex.health.R
import com.mellabex.health.common.CommonFragment
import com.mellabex.health.mmkv.UserConfigMMKV
import com.mellabex.health.module.scan.ScanBioQrCodeActivity
import com.mellabex.health.network.ResultBodyParser
import com.mellabex.health.network.execute
import com.mellabex.health.network.getErrorMsg
import com.mellabex.health.network.postRequest
import com.mellabex.health.tools.showErrorToast
import com.mellabex.health.tools.showIconToast
import rxhttp.toParser
import rxhttp.wrapper.cahce.CacheMode

class Bio4GDeviceBindFragment : CommonFragment() {
    private val sn by lazy { arguments?.getString("arg1") ?: "" }
    /**
     * Falls back to selectedFamilyId when the fragment gets no "arg2".
     */
    private val userId by lazy { arguments?.getString("arg2") ?: UserConfigMMKV.selectedFamilyId }

    override fun initialize() {
        setAppBarTitle(R.string.input_sn_code_to_add)
        view?.findViewById<TextInputEditText>(R.id.bioDeviceSn)!!.setText(sn)
    }

    override fun bindEvent() {
        requireView().findViewById<View>(R.id.collapseAppBarLeftButton).setOnClickListener {
            supportActivity.onBackPressedSupport()
        }

        requireView().findViewById<TextInputLayout>(R.id.inputLayout).setEndIconOnClickListener {
            val intent = Intent(supportActivity, ScanBioQrCodeActivity::class.java)
            scanSnCodeResult.launch(intent)
        }

        requireView().findViewById<View>(R.id.bind).setOnClickListener {
            // This local sn shadows the property, so the request uses whatever the field holds
            // now, not the prefilled value.
            val sn = view?.findViewById<TextInputEditText>(R.id.bioDeviceSn)?.text?.toString()
                ?: ""
            // Only an empty string is rejected, so whitespace-only input is still sent.
            if (sn.isEmpty()) {
                showErrorToast(R.string.plz_input_device_sn)
            } else {
                // The other three lambdas show the error message as a toast, open a progress
                // dialog while the request runs, and dismiss it afterwards.
                rxLifeScope.execute({
                    // The request sends the serial as "imei" and the user as "uid". With this
                    // rxhttp cache mode, a cached response is read if the network request fails.
                    postRequest("/user/device/match", hashMapOf("imei" to sn, "uid" to userId), false, false, CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE)
                        .toParser(object : ResultBodyParser<Any>() {})
                        .await()
                    showIconToast(R.string.connect_success, R.drawable.ic_done)
                    // Opens the info screen in place of this one, using the same argument keys the
                    // activity uses.
                    startWithPop(Bio4GDeviceInfoFragment().apply {
                        arguments = bundleOf("arg1" to sn, "arg2" to userId)
                    })
                }, {
                    showErrorToast(it.getErrorMsg())
                }, {
                    showProgressDialog(R.string.loading)
                }, {
                    dismissProgressDialog()
                })
            }
        }
    }

    /**
     * The launcher is created as a property initializer, so it is registered before the fragment
     * starts, as registerForActivityResult requires.
     */
    private val scanSnCodeResult = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // A cancelled scan leaves the field unchanged and shows nothing.
        if (it.resultCode != Activity.RESULT_OK) return@registerForActivityResult
        val result = it.data?.getStringExtra("arg1")
        // A successful result without an "arg1" extra counts as an unsupported code.
        if (result == null) {
            showErrorToast(R.string.qr_code_not_supported)
            return@registerForActivityResult
        }
        view?.findViewById<TextInputEditText>(R.id.bioDeviceSn)!!.setText(result)
    }

    override fun setViewLayout(): Int = R.layout.fragment_bio_4g_device_bind
}
