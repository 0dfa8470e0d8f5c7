/*
 * Checks a new SOS phone number, stores it in the fragment's sosList, posts the list to the server
 * as text such as "a, b", then refreshes the SOS list view. A number that is not a valid phone, is
 * the guardian's own, or is already listed stops early, and only the last two cases show a toast.
 */
package com.mellabex.health.module.bind

import android.view.View
import com.zenlenix.jkit.StringKit
import com.mellabex.health.R
import com.mellabex.health.network.postRequest
import com.mellabex.health.tools.showCenterToast
import rxhttp.toParser
import rxhttp.wrapper.cahce.CacheMode

suspend fun WearerInfoSetFragment.saveSosContact(sosNum: String, index: Int) {
    //校验手机号
    if (!StringKit.isPhone(sosNum)) {
        return
    }
    //填充的是监护人手机号时
    if (sosNum==relateUser?.phone) {
        showCenterToast(R.string.sos_can_not_self)
        return
    }

    //校验是否重复
    if (sosList.any { it == sosNum }) {
        showCenterToast(R.string.sos_exist)
        return
    }
    // An index at or past the end appends the number, and a lower index replaces that slot.
    if (index>=sosList.size) {
        sosList.add(sosNum)
    }else {
        sosList[index] = sosNum
    }

    //同步到服务器
    postRequest("/user/config/update", hashMapOf(
            "uid" to aty.userId,
            "sos" to sosList.toString().trim('[',']')
    ), false, false, CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE)
            .toParser<Boolean>(SosContactUpdateParser())
            .await()

    showCenterToast(R.string.sos_num_add_success)
    sosNumAdapter.setData(sosList)
    view!!.findViewById<View>(R.id.sosContactRecyclerView).visibility = if (sosNumAdapter.itemCount > 0) { View.VISIBLE } else { View.GONE }

}
