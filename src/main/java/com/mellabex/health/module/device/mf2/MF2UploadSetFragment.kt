/*
 * Lets the user choose the MF2 device's data upload interval and save it. The interval is stored
 * in seconds on the host activity's mf2Setting and shown in minutes in one text view. The ruler
 * dialog edits that text, and saving reads it back. Saving sends the value through
 * MF2NetworkService and, only on success, updates mf2Setting, returns RESULT_OK and pops the
 * fragment.
 */
package com.mellabex.health.module.device.mf2

import android.app.Activity.RESULT_OK
import android.view.View
import android.widget.TextView
import androidx.lifecycle.rxLifeScope
import com.zenlenix.jkit.ToastKit
import com.mellabex.health.R
import com.mellabex.health.common.CommonFragment
import com.mellabex.health.common.RulerDialogFragment
import com.mellabex.health.module.device.UserWatchInfoActivity
import com.mellabex.health.network.execute
import com.mellabex.health.tools.forString

class MF2UploadSetFragment : CommonFragment() {

    /**
     * The cast only succeeds when the host is UserWatchInfoActivity; any other host throws on
     * first use.
     */
    val aty by lazy { supportActivity as UserWatchInfoActivity }
    private val familyUserId by lazy { aty.userId }

    override fun setViewLayout() = R.layout.fragment_mf2_upload_set
    override fun initialize() {
        setAppBarTitle(R.string.data_upload_interval_setting)
        // A missing setting shows 0; integer division drops leftover seconds, so 150 shows as 2.
        val interval = aty.mf2Setting?.bldstart ?: 0
        // the device setting is kept in seconds, the screen shows minutes
        requireView().findViewById<TextView>(R.id.intervalTime).text = (interval / 60).toString()
    }
    override fun bindEvent() {
        requireView().findViewById<View>(R.id.appBarLeftButton).setOnClickListener { supportActivity.onBackPressedSupport() }
        requireView().findViewById<View>(R.id.remindIntervalLayout).setOnClickListener {
            // The shown text is parsed as a float for the dialog, so it must stay a plain number.
            RulerDialogFragment.show(
                parentFragmentManager,
                forString(R.string.choose_interval_time),
                forString(R.string.minute),
                5f,
                480f,
                requireView().findViewById<TextView>(R.id.intervalTime).text.toString().toFloat(),
                1f,
                10,
                true
            ) {
                // The picked value is truncated to whole minutes before display.
                requireView().findViewById<TextView>(R.id.intervalTime).text = it.toInt().toString()
            }
        }
        requireView().findViewById<View>(R.id.saveSetting).setOnClickListener {
            execute(
                rxLifeScope,
                {
                    // Converts minutes back to seconds, e.g. 10 becomes 600.
                    val interval = requireView().findViewById<TextView>(R.id.intervalTime).text.toString().toInt() * 60
                    // On failure nothing local changes and the screen stays open.
                    if (!MF2NetworkService.setUploadInterval(interval)) {
                        ToastKit.show(R.string.set_failed)
                        return@execute
                    }
                    aty.mf2Setting?.bldstart = interval
                    ToastKit.show(R.string.save_successful)
                    setFragmentResult(RESULT_OK, null)
                    pop()
                },
                null,
                { showProgressDialog(R.string.loading) },
                { dismissProgressDialog() }
            )
        }
    }
}
