/*
 * Removes one SOS contact when invoked as a click handler. It posts the remaining contacts to the
 * server, then updates the activity's list, its adapter and the list's visibility. The request
 * runs in the activity's rxLifeScope, and the activity's progress dialog is shown and dismissed
 * around it.
 */
package com.mellabex.health.module.home.mine

import android.view.View
import androidx.lifecycle.rxLifeScope
import androidx.recyclerview.widget.RecyclerView
import com.mellabex.health.R
import com.mellabex.health.network.ResultBodyParser
import com.mellabex.health.network.execute
import com.mellabex.health.network.postRequest
import com.mellabex.health.tools.showCenterToast
import rxhttp.toParser
import rxhttp.wrapper.cahce.CacheMode

internal class DeleteSosClick(val activity: UserInfoActivity, val position: Int) : () -> Unit {
    override fun invoke() {
        activity.rxLifeScope.execute({
            // The entry leaves sosList only after the request succeeds, so it stays if the request
            // throws.
            val item = activity.sosAdapter.getItem(position)
            val params = HashMap<String, Any?>()
            params["uid"] = activity.userId
            // Send the remaining numbers as a comma separated list without the brackets
            params["sos"] = (activity.sosList - item).toString().trim('[', ']')
            postRequest("/user/config/update", params, false, false, CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE)
                .toParser(object : ResultBodyParser<Any?>() {})
                .await()
            activity.sosList.remove(item)
            showCenterToast(R.string.delete_sos_success)
            activity.sosAdapter.setData(activity.sosList)
            // The recycler is hidden once the last contact is removed, and shown again while any
            // remain.
            activity.findViewById<RecyclerView>(R.id.sosContactRecyclerView).visibility =
                if (activity.sosAdapter.itemCount > 0) View.VISIBLE
                else View.GONE
        }, null, {
            activity.showProgressDialog(R.string.operating)
        }, {
            activity.dismissProgressDialog()
        })
    }
}
