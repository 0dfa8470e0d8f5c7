/*
 * Shows a doctor's avatar, name, title and hospital/department line from vipInfo, and passes
 * vipInfo to cancelBindingBlock when the cancel-binding view is tapped. Callers set both
 * properties before the dialog is shown. initialize fills the views and bindEvent wires the
 * clicks, and both read through requireView, so the layout from setViewLayout must already be
 * inflated.
 */
package com.mellabex.health.module.home.mine

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.zenlenix.jkit.StringKit
import com.mellabex.health.R
import com.mellabex.health.common.CommonDialogFragment
import com.mellabex.health.entity.VipInfoEntity
import com.mellabex.health.image.ImageKit
import com.mellabex.health.image.ImageKit.loadOssUrl

class DoctorInfoDialogFragment: CommonDialogFragment() {
    var vipInfo: VipInfoEntity? = null
    var cancelBindingBlock: ((VipInfoEntity?)->Unit)? = null
    override fun initialize() {
        // With vipInfo null, every view keeps its layout defaults.
        vipInfo?.let {
            ImageKit.with(this).loadOssUrl(it.realDoctorAvatar)
                    .placeholder(R.mipmap.ic_def_doctor_large)
                    .error(R.mipmap.ic_def_doctor_large).into(requireView().findViewById<ImageView>(R.id.doctorAvatar))
            requireView().findViewById<TextView>(R.id.doctorName).text = it.doctorName ?: "--"
            requireView().findViewById<TextView>(R.id.doctorTitle).text = it.doctorTechnical ?: ""
            requireView().findViewById<TextView>(R.id.doctorDesc).text = StringKit.combineString(" / ", it.hospitalName, it.departmentName)
        }
    }

    override fun bindEvent() {
        requireView().findViewById<View>(R.id.close).setOnClickListener { dismiss() }
        requireView().findViewById<View>(R.id.cancelBinding).setOnClickListener {
            // The block runs before dismiss, and a null block still closes the dialog.
            cancelBindingBlock?.invoke(vipInfo)
            dismiss()
        }
    }

    override fun setViewLayout(): Int = R.layout.dialog_fragment_doctor_info
}
