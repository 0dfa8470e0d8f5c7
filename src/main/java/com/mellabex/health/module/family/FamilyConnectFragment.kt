/*
 * Links a family member's account by phone number. One tap sends an SMS code and starts a
 * 60-second countdown on the button. The other tap checks the entered code and, if it matches,
 * opens the basic edit screen carrying the phone and code. Both requests run through execute, with
 * lambdas that show and dismiss a progress dialog. authCodeGetJob holds the countdown, and while
 * it runs, taps on the get-code button are ignored.
 */
package com.mellabex.health.module.family

import androidx.core.os.bundleOf
import androidx.lifecycle.rxLifeScope
import com.mellabex.health.R
import com.mellabex.health.common.CommonFragment
import com.mellabex.health.mmkv.UserConfigMMKV
import com.mellabex.health.network.ResultBodyDataParser
import com.mellabex.health.network.ResultBodyParser
import com.mellabex.health.network.execute
import com.mellabex.health.network.postRequest
import com.mellabex.health.tools.forString
import com.mellabex.health.tools.isRunning
import com.mellabex.health.tools.safeCancel
import com.mellabex.health.tools.showCenterToast
import com.mellabex.health.tools.showErrorToast
import com.mellabex.health.tools.showSuccessToast
import kotlinx.android.synthetic.main.fragment_family_connect.*
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import rxhttp.toParser
import rxhttp.wrapper.cahce.CacheMode

class FamilyConnectFragment : CommonFragment() {

    /**
     * Countdown coroutine; it is assigned only after a code was sent successfully, and is null
     * before the first send.
     */
    private var authCodeGetJob: Job? = null

    override fun initialize() {
        setAppBarTitle(R.string.connect_account)
    }

    override fun bindEvent() {

        appBarLeftButton.setOnClickListener {
            supportActivity.onBackPressedSupport()
        }
        getAuthCode.setOnClickListener {
            // A new code may be requested only when no countdown exists or the previous one has
            // finished or been cancelled.
            if (authCodeGetJob == null || !authCodeGetJob!!.isRunning()) {
                if (familyPhone.text.isNullOrEmpty()) {
                    showCenterToast(R.string.plz_input_phone_num)
                } else {
                    execute(rxLifeScope, {
                        val param = postRequest(
                            "/family/sendSmsCode", hashMapOf(
                                "uid" to UserConfigMMKV.user?.uid,
                                "phone" to familyPhone.text.toString()
                            ), false, false, CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE
                        ).toParser(object : ResultBodyParser<Any>() {})

                        // If await throws, the success toast and countdown below are skipped, so a
                        // failed send leaves the button free for another try.
                        param.await()

                        showSuccessToast(R.string.tip_auth_code_send_success)
                        startGetAuthCodeCountDownJob()
                    }, null, {
                        showProgressDialog(R.string.operating)
                    }, {
                        dismissProgressDialog()
                    })
                }
            }
        }

        commit.setOnClickListener {
            if (familyPhone.text.isNullOrEmpty()) {
                showCenterToast(R.string.plz_input_phone_num)
            } else {
                if (familyAuthCode.text.isNullOrEmpty()) {
                    showCenterToast(R.string.plz_input_auth_code)
                } else {
                    execute(rxLifeScope, {
                        val param = postRequest(
                            "/family/checkSMSCode", hashMapOf(
                                "phone" to familyPhone.text.toString(),
                                "code" to familyAuthCode.text.toString(),
                                "mainUserId" to UserConfigMMKV.user?.uid
                            ), false, false, CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE
                        ).toParser(object : ResultBodyDataParser<Boolean>() {})

                        // The server answers with a Boolean telling whether the code matches this
                        // phone.
                        val authSuccess = param.await()

                        if (!authSuccess) {
                            showErrorToast(R.string.auth_code_error)
                        } else {
                            // Inside apply, this is the new fragment, so the phone and code are
                            // read through this@FamilyConnectFragment; arg1 marks the
                            // add-by-account mode.
                            startWithPop(FamilyBasicEditFragment().apply {
                                arguments = bundleOf(
                                    "arg1" to "add_by_account",
                                    "arg2" to this@FamilyConnectFragment.familyPhone.text.toString(),
                                    "arg3" to this@FamilyConnectFragment.familyAuthCode.text.toString(),
                                )
                            })
                        }
                    }, null, {
                        showProgressDialog(R.string.auth_ing)
                    }, {
                        dismissProgressDialog()
                    })
                }
            }
        }
    }

    private fun startGetAuthCodeCountDownJob() {
        // Cancel any earlier countdown so two loops never write to the button label at once.
        if (authCodeGetJob != null) {
            authCodeGetJob!!.safeCancel()
        }

        // 60 second countdown shown on the button before a new code can be requested
        authCodeGetJob = rxLifeScope.launch {
            // With i from 0 to 59 the label reads "60s…" down to "1s…", one step per second, about
            // 60 s in total.
            for (i in 0 until 60) {
                getAuthCode.text =
                    "${60 - i}s${forString(R.string.auth_code_get_count_down)}"
                delay(1000)
            }

            // Restores the normal label once the loop ends; the job then completes, so isRunning
            // no longer blocks new requests.
            getAuthCode.setText(R.string.get_auth_code)
        }
    }

    override fun setViewLayout(): Int {
        return R.layout.fragment_family_connect
    }
}
