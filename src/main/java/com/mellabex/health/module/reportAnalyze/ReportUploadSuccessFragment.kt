/*
 * Confirmation screen after a report upload, offering nothing but a way out.
 */
package com.mellabex.health.module.reportAnalyze

import android.view.View

import com.mellabex.health.R
import com.mellabex.health.common.CommonFragment

class ReportUploadSuccessFragment : CommonFragment() {

    override fun setViewLayout(): Int = R.layout.fragment_report_upload_success

    override fun initialize() {
        setAppBarTitle(R.string.upload_success)
    }

    override fun bindEvent() {
        requireView().findViewById<View>(R.id.appBarLeftButton).setOnClickListener {
            getSupportActivity().finish()
        }

        requireView().findViewById<View>(R.id.iKnow).setOnClickListener {
            getSupportActivity().finish()
        }
    }

    /**
     * Returning true consumes the back press, so the system back action also finishes the
     * activity.
     */
    override fun onBackPressedSupport(): Boolean {
        getSupportActivity().finish()
        return true
    }

}
