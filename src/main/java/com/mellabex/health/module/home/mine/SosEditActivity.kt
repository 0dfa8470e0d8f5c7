/*
 * Lets the user add a new SOS contact number or change an existing one, then saves the whole
 * contact list to the server. The intent extras supply the number being edited (empty when
 * adding), the user's own phone, the current list and the user id. Saving checks the typed
 * number's format, rejects the user's own phone and rejects numbers already in the list. It then
 * posts the updated list and, once the request succeeds, returns that list to the caller and
 * closes.
 */
package com.mellabex.health.module.home.mine

import android.app.Activity
import android.content.Intent
import android.widget.EditText
import android.widget.ImageView

import androidx.lifecycle.rxLifeScope

import com.google.android.material.button.MaterialButton
import com.zenlenix.jkit.StringKit
import com.zenlenix.jkit.UIKit
import com.mellabex.health.R
import com.mellabex.health.common.CommonActivity
import com.mellabex.health.network.ResultBodyParser
import com.mellabex.health.network.execute
import com.mellabex.health.network.postRequest
import com.mellabex.health.tools.showCenterToast
import com.mellabex.health.tools.showErrorToast

import rxhttp.toParser
import rxhttp.wrapper.cahce.CacheMode

class SosEditActivity : CommonActivity() {

    /**
     * An empty value means the screen adds a number; otherwise this is the entry the typed number
     * replaces.
     */
    private val sosNum: String by lazy { intent.getStringExtra("arg1") ?: "" }
    private val userPhone: String by lazy { intent.getStringExtra("arg2") ?: "" }
    private val sosList: Array<String> by lazy { intent.getStringArrayExtra("arg3") ?: emptyArray() }
    private val userId: String by lazy { intent.getStringExtra("arg4") ?: "" }

    override fun setViewLayout(): Int {
        return R.layout.activity_sos_edit
    }

    override fun initialize() {
        setAppBarTitle(if (sosNum.isEmpty()) R.string.add_sos_contact else R.string.modify_sos_contact)
        UIKit.showKeyboard(this, findViewById<EditText>(R.id.phoneEdit))
        if (sosNum.isNotEmpty()) {
            findViewById<EditText>(R.id.phoneEdit).setText(sosNum)
        }
    }

    override fun bindEvent() {
        findViewById<ImageView>(R.id.appBarLeftButton).setOnClickListener { onBackPressedSupport() }
        findViewById<MaterialButton>(R.id.save).setOnClickListener {
            val phone = findViewById<EditText>(R.id.phoneEdit).text.toString()
            if (!StringKit.isPhone(phone)) {
                showErrorToast(R.string.ple_input_correct_phone_nb)
                return@setOnClickListener
            }
            // The self check is skipped when no user phone was passed in.
            if (userPhone.isNotEmpty() && phone == userPhone) {
                showErrorToast(R.string.sos_can_not_self)
                return@setOnClickListener
            }
            if (sosList.isNotEmpty()) {
                for (sos in sosList) {
                    // Duplicates are caught only by an exact string match; the number being edited
                    // may be kept.
                    if (sos == phone && sos != sosNum) {
                        showErrorToast(R.string.sos_exist)
                        return@setOnClickListener
                    }
                }
            }
            // The request sends the whole list: the typed number replaces the edited one, or is
            // added after the existing entries.
            val arrays = sosList.toMutableList()
            // With sosList ["111","222"], sosNum "222" and phone "333", the list becomes
            // ["111","333"]; with an empty sosNum it becomes ["111","222","333"].
            if (sosNum in arrays) arrays[arrays.indexOf(sosNum)] = phone else arrays.add(phone)
            // The last two lambdas show the loading dialog and then dismiss it around the request.
            rxLifeScope.execute(
                {
                    postRequest(
                        "/user/config/update",
                        hashMapOf<String, Any>(
                            "uid" to userId,
                            "sos" to arrays.toString().trim { it == '[' || it == ']' }),
                        false,
                        false,
                        CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE
                    ).toParser(object : ResultBodyParser<Any>() {}).await()
                    // Reached only after await returns without throwing, so the result is set only
                    // on success.
                    showCenterToast(R.string.add_contact_success)
                    setResult(Activity.RESULT_OK, Intent().apply {
                        // The caller reads the updated list from "arg1".
                        putExtra("arg1", arrays.toTypedArray())
                    })
                    finish()
                },
                null,
                { showProgressDialog(R.string.loading) },
                { dismissProgressDialog() }
            )
        }
    }
}
