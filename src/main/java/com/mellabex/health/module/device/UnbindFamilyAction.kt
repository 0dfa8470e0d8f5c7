/*
 * Removes the family link between the logged-in user (mainUserId) and the user shown in the host
 * activity (familyUserId) with a POST request, while a progress dialog is shown. On success it
 * shows a toast, switches the current family back to the logged-in user if the removed user was
 * the selected one, and then finishes the activity.
 */
package com.mellabex.health.module.device

import androidx.lifecycle.rxLifeScope
import com.mellabex.health.R
import com.mellabex.health.mmkv.UserConfigMMKV
import com.mellabex.health.network.execute
import com.mellabex.health.network.postRequest
import com.mellabex.health.tools.showCenterToast
import rxhttp.toParser
import rxhttp.wrapper.cahce.CacheMode

/**用户信息页-解绑好友
 */
class UnbindFamilyAction(private val fragment: UserWatchInfoFragment) : () -> Unit {

    override fun invoke() {
        fragment.rxLifeScope.execute({
            val param = hashMapOf<String, Any?>().apply {
                put("familyUserId", fragment.aty.userId)
                put("mainUserId", UserConfigMMKV.user?.uid)
            }
            postRequest(
                "/family/unbind",
                param,
                false,
                false,
                CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE
            ).toParser(UnbindFamilyParser()).await()
            showCenterToast(R.string.delete_family_success)
            // 解绑的是当前选中的家人时，切回自己
            if (fragment.aty.userId == UserConfigMMKV.selectedFamilyId) {
                // If the logged-in user or its uid is null, currentFamilyId is left unchanged.
                UserConfigMMKV.user?.uid?.let {
                    UserConfigMMKV.currentFamilyId = it
                }
            }
            fragment.aty.finish()
        }, null, {
            fragment.showProgressDialog(R.string.operating)
        }, {
            fragment.dismissProgressDialog()
        })
    }

}
