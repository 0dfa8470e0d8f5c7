/*
 * A dialog that adds a watch contact or edits one, depending on whether `contact` is set. When it
 * is set, the fields are filled from it, and confirm writes the new values into that same object
 * and passes it to `onContactChangedBlock`. When it is unset, confirm builds a new `WatchContact`
 * and passes it to `onContactCreatedBlock`. Confirm only goes through when the name is non-empty
 * and the phone has at least five characters. The name length cap and character filter are
 * attached only in add mode.
 */
package com.mellabex.health.module.device.mf2

import android.app.Activity
import android.text.InputFilter
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.switchmaterial.SwitchMaterial
import com.zenlenix.jkit.UIKit
import com.mellabex.health.R
import com.mellabex.health.common.CommonDialogFragment
import com.mellabex.health.entity.WatchContact
import com.mellabex.health.network.HttpKit
import com.mellabex.health.tools.showCenterToast
import java.util.regex.Pattern

class MF2AddContactDialogFragment : CommonDialogFragment() {

    /**
     * The mode is chosen in `initialize` from whether this is non-null, and confirm reads it
     * again, so it should be set before the view is built.
     */
    var contact: WatchContact? = null
    var onContactCreatedBlock: ((WatchContact) -> Unit)? = null
    var onContactChangedBlock: ((WatchContact) -> Unit)? = null

    override fun setViewLayout(): Int {
        return R.layout.dialog_fragment_mf2_add_contact
    }

    override fun initialize() {
        contact?.let {
            requireView().findViewById<TextView>(R.id.contactTitle).setText(R.string.edit_contact)
            requireView().findViewById<EditText>(R.id.name).setText(it.contactName)
            requireView().findViewById<EditText>(R.id.phone).setText(it.contactPhone)
            requireView().findViewById<SwitchMaterial>(R.id.sosFlag).isChecked = it.sosFlag
        } ?: run {
            requireView().findViewById<TextView>(R.id.contactTitle).setText(R.string.add_contact)
            setNameLimit()
            requireView().findViewById<SwitchMaterial>(R.id.sosFlag).isChecked = false
        }
    }

    override fun bindEvent() {
        requireView().findViewById<View>(R.id.cancel).setOnClickListener {
            (supportActivity as? Activity)?.let {
                UIKit.hideKeyboard(it, requireView().findViewById<View>(R.id.name))
            }
            dismiss()
        }
        requireView().findViewById<View>(R.id.confirm).setOnClickListener {
            val name = requireView().findViewById<EditText>(R.id.name).text?.toString()
            val phone = requireView().findViewById<EditText>(R.id.phone).text?.toString()
            when {
                name.isNullOrEmpty() -> showCenterToast(R.string.name_should_not_be_null)
                // Only the length is checked: "1234" is rejected and "12345" is accepted, and
                // non-digit characters pass.
                phone.isNullOrEmpty() || phone.length < 5 -> showCenterToast(R.string.fill_phone_num)
                else -> {
                    // Copying the mutable property into a local `val` lets the null check
                    // smart-cast it.
                    val contact = this.contact
                    if (contact != null) {
                        // The caller's object is changed in place, so anyone holding a reference
                        // sees the new values even if the callback is null.
                        contact.contactName = name
                        contact.contactPhone = phone
                        contact.sosFlag = requireView().findViewById<SwitchMaterial>(R.id.sosFlag).isChecked
                        onContactChangedBlock?.invoke(contact)
                    } else {
                        onContactCreatedBlock?.invoke(
                            WatchContact(
                                name,
                                phone,
                                requireView().findViewById<SwitchMaterial>(R.id.sosFlag).isChecked
                            )
                        )
                    }
                    (supportActivity as? Activity)?.let {
                        UIKit.hideKeyboard(it, requireView().findViewById<View>(R.id.name))
                    }
                    dismiss()
                }
            }
        }
    }

    override fun doExtra() {
        // Focus and the keyboard are requested after 300 ms, and the view is re-read because the
        // dialog may already be dismissed when the runnable fires.
        requireView().findViewById<EditText>(R.id.name).postDelayed({
            val root = view ?: return@postDelayed
            root.findViewById<EditText>(R.id.name).requestFocus()
            supportActivity?.let {
                UIKit.showKeyboard(it, root.findViewById<View>(R.id.name))
            }
        }, 300L)
    }

    private fun setNameLimit() {
        //名字20个英文字母
        val maxEnglishLetterCount = 20
        //8个中文字符
        val maxChineseCount = 8
        // Any language other than "EN" gets the 8-character cap.
        val maxLen = if (HttpKit.currentLanguage == "EN") maxEnglishLetterCount else
            maxChineseCount
        // If any character in the inserted chunk is outside ASCII letters, digits or the CJK
        // range, returning "" drops the whole insertion. For example, pasting "Ann!" adds nothing.
        // Returning null keeps the input unchanged.
        val emojiFilter = InputFilter { source, start, end, dest, dstart, dend ->
            // 只允许字母数字汉字
            if (Pattern.compile("[^a-zA-Z0-9\\u4E00-\\u9FA5]").matcher(source ?: "")
                    .find()
            ) {
                return@InputFilter ""
            }
            null
        }
        // The length filter counts characters whatever the script, so in English mode 20 Chinese
        // characters would also fit.
        requireView().findViewById<EditText>(R.id.name).filters =
            arrayOf(InputFilter.LengthFilter(maxLen), emojiFilter)
    }

}
