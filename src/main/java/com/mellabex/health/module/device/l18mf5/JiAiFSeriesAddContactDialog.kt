/*
 * Shows a dialog for adding a new contact or editing an existing one, with name and phone fields.
 * Set contact before the view is built: if it is non-null, initialize shows the edit title and
 * fills in the fields, and otherwise it puts limits on the name input. On confirm, the name and
 * phone are checked, the contact is changed in place or a new one is built, and one of the two
 * callbacks gets the result. After that the keyboard is hidden and the dialog is dismissed.
 * doExtra focuses the name field and opens the keyboard after a short delay.
 */
package com.mellabex.health.module.device.l18mf5

import android.app.Activity
import android.text.InputFilter
import android.text.InputFilter.LengthFilter
import android.text.Spanned
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.zenlenix.jkit.UIKit
import com.mellabex.health.R
import com.mellabex.health.common.CommonDialogFragment
import com.mellabex.health.entity.JiAiSeriesContact
import com.mellabex.health.network.HttpKit
import com.mellabex.health.tools.showCenterToast
import java.util.regex.Matcher
import java.util.regex.Pattern

class JiAiFSeriesAddContactDialog : CommonDialogFragment() {
    /**
     * This is called with the same object that was passed in as contact, after its name and phone
     * have been overwritten in place.
     */
    var onContactChangedBlock : ((contact : JiAiSeriesContact)->Unit)? = null
    /**
     * This is called with a new JiAiSeriesContact, only when no contact was supplied.
     */
    var onContactCreatedBlock : ((contact : JiAiSeriesContact)->Unit)? = null

    var contact: JiAiSeriesContact? = null

    override fun setViewLayout(): Int {
        return R.layout.dialog_fragment_f_series_add_contact
    }

    override fun initialize() {
        // Edit mode never calls setNameLimit, so a prefilled name keeps any length and characters,
        // and later edits to it are not limited.
        if (contact != null) {
            requireView().findViewById<TextView>(R.id.contactTitle).setText(R.string.edit_contact)
            requireView().findViewById<EditText>(R.id.name).setText(contact?.name)
            requireView().findViewById<EditText>(R.id.phone).setText(contact?.phone)
        } else {
            requireView().findViewById<TextView>(R.id.contactTitle).setText(R.string.add_contact)
            setNameLimit()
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
            // The checks run in this order, so an empty name is reported before any phone problem.
            // A phone of "1234" is rejected and "12345" passes.
            if (name.isNullOrEmpty()) {
                showCenterToast(R.string.name_should_not_be_null)
            } else if (phone.isNullOrEmpty() || phone.length < 5) {
                showCenterToast(R.string.fill_phone_num)
            } else {
                val c = contact
                if (c != null) {
                    // The caller's object is changed directly, so anyone else holding a reference
                    // to it sees the new values even if no callback is set.
                    c.name = name
                    c.phone = phone

                    onContactChangedBlock?.invoke(c)

                } else {
                    val newContact = JiAiSeriesContact(name, phone)
                    onContactCreatedBlock?.invoke(newContact)
                }
                (supportActivity as? Activity)?.let {
                    UIKit.hideKeyboard(it, requireView().findViewById<View>(R.id.name))
                }
                dismiss()
            }
        }
    }

    override fun doExtra() {
        // The 300 ms delay gives the dialog time to show before focus and the keyboard are
        // requested. The view is looked up again because the dialog may have been dismissed in the
        // meantime.
        requireView().findViewById<EditText>(R.id.name).postDelayed({
            val root = view ?: return@postDelayed
            root.findViewById<EditText>(R.id.name).requestFocus()
            supportActivity?.let {
                UIKit.showKeyboard(it, root.findViewById<View>(R.id.name))
            }
        }, 300)
    }

    private fun setNameLimit() {
        // Only "EN" gets 20 characters; "CN" and any other language get 8.
        val maxLength = when (HttpKit.currentLanguage) {
            "CN" -> 8
            "EN" -> 20
            else -> 8
        }
        // Android applies the filters in array order, so the length cap runs first and then the
        // character check runs on what is left.
        requireView().findViewById<EditText>(R.id.name).filters = arrayOf<InputFilter>(LengthFilter(maxLength)
            , object : InputFilter {
                // Rejects input containing anything other than letters, digits and CJK ideographs
                override fun filter(
                    source: CharSequence?,
                    start: Int,
                    end: Int,
                    dest: Spanned?,
                    dstart: Int,
                    dend: Int
                ): CharSequence? {
                    val emoji =
                        Pattern.compile("""[^a-zA-Z0-9\u4E00-\u9FA5]""")
                    val emojiMatcher: Matcher = emoji.matcher(source)
                    // Returning "" drops the whole inserted chunk, and null accepts it as typed.
                    // So pasting "ab!" inserts nothing, not "ab".
                    return if (emojiMatcher.find()) "" else null
                }
            })
    }
}
