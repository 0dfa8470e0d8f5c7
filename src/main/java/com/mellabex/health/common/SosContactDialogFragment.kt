/*
 * A dialog for entering or editing an emergency contact's name and phone number. The show function
 * creates the instance and sets the prefill values and confirm callback on it before showing it;
 * initialize then copies those values into the input fields. Confirm checks both fields, passes
 * their text to the callback and closes the dialog, while cancel closes it without calling back.
 */
package com.mellabex.health.common

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

import com.mellabex.health.R
import com.mellabex.health.tools.showCenterToast
import kotlinx.android.synthetic.main.dialog_fragment_sos_contact.*

class SosContactDialogFragment :CommonDialogFragment(){

    private var name = ""
    private var phone = ""
    // When this is null, confirm only validates the input and dismisses.
    private var onConfirm: ((name:String,phone:String)->Unit)? = null

    override fun onStart() {
        super.onStart()
        // Cancelling is turned off, so only the cancel and confirm buttons close the dialog.
        isCancelable = false
    }

    override fun setViewLayout(): Int {
        return R.layout.dialog_fragment_sos_contact
    }

    override fun initialize() {
        contactName.setText(name)
        contactPhone.setText(phone)
    }

    override fun bindEvent() {
        cancel.setOnClickListener {
            dismiss()
        }
        confirm.setOnClickListener {
            // Only emptiness is checked, so whitespace-only input passes. A failed check shows a
            // toast and keeps the dialog open.
            if (contactName.text.isNullOrEmpty()){
                showCenterToast(R.string.plz_input_contact_name)
                return@setOnClickListener
            }
            if (contactPhone.text.isNullOrEmpty()){
                showCenterToast(R.string.plz_input_contact_phone)
                return@setOnClickListener
            }
            onConfirm?.invoke(contactName.text.toString(),contactPhone.text.toString())
            dismiss()
        }
    }

    companion object {

        fun show(fragmentManager: FragmentManager,name:String = "", phone:String = "",onConfirm: ((name:String,phone:String)->Unit)? = null ){
            // The prefill values and callback are assigned straight to the new instance rather
            // than passed in arguments.
            val dialog = SosContactDialogFragment::class.java.newInstance() as SosContactDialogFragment
            dialog.setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogFragmentTheme)
            dialog.phone = phone
            dialog.name = name
            dialog.onConfirm = onConfirm
            dialog.show(fragmentManager, null)
        }

    }

}
