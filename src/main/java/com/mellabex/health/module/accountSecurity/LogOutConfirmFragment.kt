/*
 * Confirms closing the user's account. The back and cancel buttons pop the fragment, and the
 * close-account button opens a confirmation dialog. Confirming posts the close request with the
 * stored user id. When that succeeds, a toast appears and sign-out is handed to the App, with a
 * progress dialog shown while the request runs.
 */
package com.mellabex.health.module.accountSecurity

import android.view.View

import androidx.lifecycle.rxLifeScope

import com.mellabex.health.App
import com.mellabex.health.R
import com.mellabex.health.common.CommonApp
import com.mellabex.health.common.CommonFragment
import com.mellabex.health.mmkv.UserConfigMMKV
import com.mellabex.health.network.execute
import com.mellabex.health.network.postRequest
import com.mellabex.health.tools.newAlertDialog
import com.mellabex.health.tools.showSuccessToast

import rxhttp.toParser
import rxhttp.wrapper.cahce.CacheMode

class LogOutConfirmFragment:CommonFragment() {
    override fun setViewLayout() = R.layout.fragment_logout_confirm

    override fun initialize() {
        setAppBarTitle(R.string.logout)
    }

    override fun bindEvent() {
        requireView().findViewById<View>(R.id.appBarLeftButton).setOnClickListener{
            pop()
        }
        requireView().findViewById<View>(R.id.cancel).setOnClickListener {
            pop()
        }
        requireView().findViewById<View>(R.id.cancelAccount).setOnClickListener {
            showConfirmDialog()
        }
    }

    private fun showConfirmDialog(){
        // The network call starts only from the dialog's callback, never directly from the button.
        newAlertDialog(R.string.sure_to_logout,{
            rxLifeScope.execute({
                postRequest(
                    "/user/login/closeAccount",
                    hashMapOf<String, Any?>("userId" to UserConfigMMKV.user?.uid),
                    false,
                    false,
                    CacheMode.ONLY_NETWORK
                )
                    .toParser(LogOutResultParser())
                    .await()
                // Runs only after the parsed response returns without throwing, so sign-out
                // follows a completed request.
                showSuccessToast(R.string.account_close_success)
                (CommonApp.obtain() as App).onSignOut()
            }, null, {
                showProgressDialog(R.string.logout_account_ing)
            }, {
                dismissProgressDialog()
            })
        })
    }
}
