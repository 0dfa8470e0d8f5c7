/*
 * Unbinds the family member shown in UserInfoActivity from the stored main user when invoked. It
 * posts both ids, and after success it shows a toast, moves the family selection back to the main
 * user if needed, and closes the activity. The progress dialog is shown and dismissed around the
 * request.
 */
package com.mellabex.health.module.home.mine

import androidx.lifecycle.rxLifeScope
import com.mellabex.health.R
import com.mellabex.health.mmkv.UserConfigMMKV
import com.mellabex.health.network.ResultBodyParser
import com.mellabex.health.network.execute
import com.mellabex.health.network.postRequest
import com.mellabex.health.tools.showCenterToast
import rxhttp.toParser
import rxhttp.wrapper.cahce.CacheMode

internal class UnbindFamilyClick(val activity: UserInfoActivity) : () -> Unit {
    override fun invoke() {
        activity.rxLifeScope.execute({
            val params = HashMap<String, Any?>()
            params["familyUserId"] = activity.userId
            // With no stored user, mainUserId goes into the map as null.
            params["mainUserId"] = UserConfigMMKV.user?.uid
            postRequest("/family/unbind", params, false, false, CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE)
                .toParser(object : ResultBodyParser<Any?>() {})
                .await()
            // Reached only when await returns, so an exception from the request skips the toast,
            // the selection reset and finish.
            showCenterToast(R.string.delete_family_success)
            // Fall back to the main user when the unbound family member was the selected one
            if (activity.userId == UserConfigMMKV.selectedFamilyId) {
                // When no user or uid is stored, currentFamilyId is left unchanged.
                UserConfigMMKV.user?.uid?.let {
                    UserConfigMMKV.currentFamilyId = it
                }
            }
            activity.finish()
        }, null, {
            activity.showProgressDialog(R.string.operating)
        }, {
            activity.dismissProgressDialog()
        })
    }
}
