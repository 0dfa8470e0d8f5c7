/*
 * Lets the user view and edit up to three SOS phone numbers for a watch. The numbers come from the
 * host activity's l18Setting.sos as one comma-separated string and fill three fields. On save,
 * each non-empty field is length-checked, then all three are sent through
 * JiAiFSeriesNetworkService.setSOSPhoneNumber while a progress dialog shows, and the fragment pops
 * once the call returns.
 */
package com.mellabex.health.module.device.l18mf5

import android.view.View
import android.widget.EditText
import androidx.lifecycle.rxLifeScope
import com.mellabex.health.R
import com.mellabex.health.common.CommonFragment
import com.mellabex.health.module.device.UserWatchInfoActivity
import com.mellabex.health.network.execute
import com.mellabex.health.tools.isValidTelephoneLength
import com.mellabex.health.tools.showCenterToast
import com.mellabex.health.tools.showErrorToast

class JiAiFSeriesSOSFragment : CommonFragment() {
    /**
     * The cast throws if the fragment is hosted by any activity other than UserWatchInfoActivity;
     * lazy defers it until first use, after attachment.
     */
    private val aty: UserWatchInfoActivity by lazy { supportActivity as UserWatchInfoActivity }
    /**
     * Whether this is null or empty decides the first argument passed to setSOSPhoneNumber.
     */
    private val familyUserId: String? by lazy { aty.userId }

    override fun setViewLayout(): Int = R.layout.fragment_jiai_series_sos_contact

    override fun initialize() {
        setAppBarTitle(R.string.sos_help)

        // For example, "110,120" fills "110", "120" and "". A null sos leaves all fields
        // untouched.
        aty.l18Setting?.sos?.split(",")?.let {
            requireView().findViewById<EditText>(R.id.firstPhoneNum).setText(if (it.lastIndex >= 0) it[0] else "")
            requireView().findViewById<EditText>(R.id.secondPhoneNum).setText(if (1 <= it.lastIndex) it[1] else "")
            requireView().findViewById<EditText>(R.id.thirdPhoneNum).setText(if (2 <= it.lastIndex) it[2] else "")
        }
    }

    override fun bindEvent() {
        requireView().findViewById<View>(R.id.appBarLeftButton).setOnClickListener { supportActivity.onBackPressedSupport() }
        requireView().findViewById<View>(R.id.saveSetting).setOnClickListener {
            // onStart shows the dialog and onFinally dismisses it, whether the block returns
            // early, completes or throws; no error handler is passed here.
            rxLifeScope.execute(
                block = {
                    //读取号码
                    val first = requireView().findViewById<EditText>(R.id.firstPhoneNum).text.toString()
                    val second = requireView().findViewById<EditText>(R.id.secondPhoneNum).text.toString()
                    val third = requireView().findViewById<EditText>(R.id.thirdPhoneNum).text.toString()

                    //验证
                    if (first.isNotEmpty() && !first.isValidTelephoneLength()) {
                        // An empty field skips the check, so a number can be cleared; the first
                        // invalid field shows its error and returns before any request.
                        showErrorToast(R.string.first_num_incorrect)
                        return@execute
                    }
                    if (second.isNotEmpty() && !second.isValidTelephoneLength()) {
                        showErrorToast(R.string.second_num_incorrect)
                        return@execute
                    }
                    if (third.isNotEmpty() && !third.isValidTelephoneLength()) {
                        showErrorToast(R.string.third_num_incorrect)
                        return@execute
                    }

                    //保存
                    JiAiFSeriesNetworkService.setSOSPhoneNumber(familyUserId.isNullOrEmpty().not(), first, second, third)
                    //成功
                    showCenterToast(R.string.save_successful)
                    pop()
                },
                onError = null,
                onStart = { showProgressDialog(R.string.operating) },
                onFinally = { dismissProgressDialog() }
            )
        }
    }
}
