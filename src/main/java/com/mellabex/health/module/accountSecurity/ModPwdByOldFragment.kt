/*
 * Lets a signed-in user change their password by giving the old and the new one. Each preview icon
 * toggles its own field's display, and the modByAuthCode button opens ModPwdStep1Fragment instead.
 * On commit, the input is checked, then the old password, the new password and the stored user uid
 * are posted. A true result shows a success toast and signs out through the App instance; a false
 * result shows an error toast.
 */
package com.mellabex.health.module.accountSecurity

import android.view.View
import android.widget.EditText
import android.widget.ImageView
import androidx.lifecycle.rxLifeScope
import com.mellabex.health.App
import com.mellabex.health.R
import com.mellabex.health.common.CommonApp
import com.mellabex.health.common.CommonFragment
import com.mellabex.health.mmkv.UserConfigMMKV
import com.mellabex.health.network.ResultBodyDataParser
import com.mellabex.health.network.execute
import com.mellabex.health.network.postRequest
import com.mellabex.health.tools.pwdInputStyleChange
import com.mellabex.health.tools.showErrorToast
import com.mellabex.health.tools.showSuccessToast
import rxhttp.toParser
import rxhttp.wrapper.cahce.CacheMode

class ModPwdByOldFragment : CommonFragment() {
    override fun setViewLayout() = R.layout.fragment_mod_pwd_by_old

    override fun bindEvent() {
        requireView().findViewById<View>(R.id.appBarLeftButton).setOnClickListener { supportActivity.onBackPressedSupport() }

        requireView().findViewById<View>(R.id.oldPwdPreviewIcon).setOnClickListener { pwdInputStyleChange(requireView().findViewById<EditText>(R.id.oldPwdInput), requireView().findViewById<ImageView>(R.id.oldPwdPreviewIcon)) }
        requireView().findViewById<View>(R.id.newPwdPreviewIcon).setOnClickListener { pwdInputStyleChange(requireView().findViewById<EditText>(R.id.newPwdInput), requireView().findViewById<ImageView>(R.id.newPwdPreviewIcon)) }

        requireView().findViewById<View>(R.id.commit).setOnClickListener {
            // The block runs in the fragment's rxLifeScope, and the last two lambdas passed to
            // execute show and dismiss the loading dialog.
            execute(rxLifeScope, {
                // When inputCheck fails it has already shown its own toast, so no request is sent.
                if (inputCheck()) {
                    val map = HashMap<String, Any?>()
                    map["oldPassword"] = requireView().findViewById<EditText>(R.id.oldPwdInput).text?.toString()
                    map["password"] = requireView().findViewById<EditText>(R.id.newPwdInput).text?.toString()
                    // If no user is stored, uid goes into the map as null.
                    map["uid"] = UserConfigMMKV.user?.uid
                    postRequest("/user/login/restPwdWithOldPwd", map, false, false, CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE)
                        .toParser(object : ResultBodyDataParser<Boolean>() {}).await().let {
                            // The parser reads a Boolean from the response body, and only true
                            // counts as success.
                            if (it) {
                                showSuccessToast(R.string.mod_account_pwd_success)
                                (CommonApp.obtain() as App).onSignOut()
                            } else {
                                showErrorToast(R.string.mod_pwd_fail)
                            }
                        }
                }
            }, null, { showProgressDialog(R.string.loading) }, { dismissProgressDialog() })
        }
        requireView().findViewById<View>(R.id.modByAuthCode).setOnClickListener { start(ModPwdStep1Fragment()) }
    }

    /**
     * Checks run in order and stop at the first failure, showing that failure's toast. The old
     * password only has to be non-empty.
     */
    private fun inputCheck(): Boolean {

        // Despite its name, this holds the old password text, not its length.
        val oldPwdLength = requireView().findViewById<EditText>(R.id.oldPwdInput).text?.toString()
        if (oldPwdLength.isNullOrEmpty()) {
            showErrorToast(R.string.plz_input_old_pwd)
            return false
        }
        val pwd = requireView().findViewById<EditText>(R.id.newPwdInput).text?.toString()
        if (pwd.isNullOrEmpty()) {
            showErrorToast(R.string.plz_input_new_pwd)
            return false
        }
        // The bounds are inclusive: a 5-character password fails, while 6 or 16 characters pass.
        if (pwd.length !in 6..16) {
            showErrorToast(R.string.hint_pwd_format)
            return false
        }

        return true
    }
}
