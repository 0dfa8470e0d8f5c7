/*
 * Posts a family member's edited nickname and relation along with the signed-in user's uid and the
 * activity's userId. The success toast and the updates to the nickName and relation views run only
 * after await returns.
 */
package com.mellabex.health.module.device

import com.mellabex.health.R
import com.mellabex.health.mmkv.UserConfigMMKV
import com.mellabex.health.network.postRequest
import com.mellabex.health.tools.showCenterToast
import android.widget.TextView
import rxhttp.toParser
import rxhttp.wrapper.cahce.CacheMode

internal suspend fun UserWatchInfoFragment.updateFamilyInfo(nickNameStr: String, relationStr: String) {
    val param = HashMap<String, Any?>()
    param["nickName"] = nickNameStr
    param["relation"] = relationStr
    // With no signed-in user, mainUserId is sent as null instead of failing here.
    param["mainUserId"] = UserConfigMMKV.user?.uid
    param["familyUserId"] = aty.userId
    postRequest("/family/updateFamily", param, false, false, CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE)
        .toParser(UpdateFamilyResultParser())
        .await()
    showCenterToast(R.string.modify_success)
    view!!.findViewById<TextView>(R.id.nickName).text = nickNameStr
    view!!.findViewById<TextView>(R.id.relation).text = relationStr
}
