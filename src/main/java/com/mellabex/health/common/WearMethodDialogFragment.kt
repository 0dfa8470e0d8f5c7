/*
 * Dialog that explains how to wear the device. Tapping the video cover opens the instruction
 * article in the in-app web page, and the confirm button closes the dialog.
 */
package com.mellabex.health.common

import android.view.View
import com.mellabex.health.R
import com.mellabex.health.module.h5.ShowWebActivity

class WearMethodDialogFragment : CommonDialogFragment() {

    /**
     * 佩戴方式说明书
     */
    private val instructionUrl = "https://info.health-app.example/news/index.html?articleDuid=4152336c2c614b388b095dc58eb81fc0"

    override fun setViewLayout(): Int {
        return R.layout.dialog_fragment_wear_method
    }

    override fun bindEvent() {
        requireView().findViewById<View>(R.id.videoCover).setOnClickListener {
            // The !! throws if getSupportActivity() returns null, so this needs an attached
            // activity.
            ShowWebActivity.loadUrl(getSupportActivity()!!,instructionUrl)
        }
        requireView().findViewById<View>(R.id.gotIt).setOnClickListener {
            dismiss()
        }
    }

}
