/*
 * A dialog that explains one heart-rhythm reference image, picked by the index passed to show. The
 * companion stores that index before showing. initialize then reads the matching Triple and fills
 * the image, name and description views from its first, second and third resource ids. The close
 * button only dismisses the dialog.
 */
package com.mellabex.health.common

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.mellabex.health.R

class HrvImgExplainDialog : CommonDialogFragment() {

    /**
     * The list order defines what each index means. Index 0 is sinus rhythm, 1 supraventricular
     * premature beats, 2 ventricular premature beats, 3 persistent atrial fibrillation and 4
     * paroxysmal atrial fibrillation.
     */
    private val imgNameDescList = mutableListOf(
        Triple(R.mipmap.img_sinus_rhythm_detail, R.string.sinus_rhythm, R.string.sinus_rhythm_desc),
        Triple(R.mipmap.img_supraventricular_premature_beats_detail, R.string.sinus_rhythm_with_supraventricular_premature_beats, R.string.supraventricular_premature_beats_desc),
        Triple(R.mipmap.img_ventricular_premature_beats_detail, R.string.sinus_rhythm_with_ventricular_premature_beats, R.string.ventricular_premature_beats_desc),
        Triple(R.mipmap.img_persistent_atrial_fibrillation_detail, R.string.persistent_atrial_fibrillation_full_name, R.string.persistent_atrial_fibrillation_desc),
        Triple(R.mipmap.img_paroxysmal_atrial_fibrillation_detail, R.string.sinus_rhythm_paroxysmal_atrial_fibrillation, R.string.paroxysmal_atrial_fibrillation_desc)
    )
    /**
     * The value must be between 0 and 4. Any other value makes the list lookup in initialize throw
     * IndexOutOfBoundsException.
     */
    private var position = 0

    override fun initialize() {
        imgNameDescList[position].apply {
            requireView().findViewById<ImageView>(R.id.referImg).setImageResource(first)
            requireView().findViewById<TextView>(R.id.referName).setText(second)
            requireView().findViewById<TextView>(R.id.referDesc).setText(third)
        }
    }

    override fun bindEvent() {
        requireView().findViewById<View>(R.id.closeButton).setOnClickListener {
            dismiss()
        }
    }

    override fun setViewLayout(): Int {
        return R.layout.dialog_fragment_hrv_img_explain
    }

    companion object {
        fun show(fragmentManager: FragmentManager, position: Int) {
            val dialog = HrvImgExplainDialog::class.java.newInstance()
            dialog.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogFragmentTheme)
            // Position is set before show, so initialize sees the caller's index rather than the
            // default 0.
            dialog.position = position
            dialog.show(fragmentManager, null)
        }
    }
}
