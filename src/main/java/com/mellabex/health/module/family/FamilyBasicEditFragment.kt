/*
 * Lets the user add, edit or delete a family member, with the mode taken from the fragment
 * arguments. initialize sets the title and, when editing, fills in the saved name and relation.
 * bindEvent wires the buttons: commit checks both fields and then calls one of three POST helpers,
 * each of which shows a progress dialog. The relation is picked in a dialog started for a result
 * and written back in onFragmentResult. Deleting a member who is the selected family also moves
 * the current family id back to the main user.
 */
package com.mellabex.health.module.family

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import androidx.lifecycle.rxLifeScope
import com.zenlenix.jkit.UIKit
import com.mellabex.health.R
import com.mellabex.health.common.CommonFragment
import com.mellabex.health.mmkv.UserConfigMMKV
import com.mellabex.health.module.device.UserWatchResultFragment
import com.mellabex.health.network.ResultBodyParser
import com.mellabex.health.network.execute
import com.mellabex.health.network.postRequest
import com.mellabex.health.tools.newAlertDialog
import com.mellabex.health.tools.showCenterToast
import kotlinx.android.synthetic.main.fragment_family_basic_edit.*
import kotlinx.coroutines.Job
import me.yokeyword.fragmentation.ISupportFragment
import rxhttp.toParser
import rxhttp.wrapper.cahce.CacheMode

class FamilyBasicEditFragment : CommonFragment() {
    companion object {
        const val REQUEST_SELECT_TYPE = 900001

        const val ADD_NEW = "add"
        const val ADD_BY_ACCOUNT = "add_by_account"
        const val EDIT = "edit"
    }

    /**
     * Arguments are read by position under keys arg1 to arg6; a missing action defaults to
     * ADD_NEW, but any other non-null string is kept as given and later only closes the screen on
     * commit.
     */
    private val action by lazy {
        arguments?.getString("arg1") ?: ADD_NEW
    }
    /**
     * Phone and auth code are sent only by addNewFamilyByAccount; they are empty strings when not
     * supplied.
     */
    private val familyPhone by lazy {
        arguments?.getString("arg2") ?: ""
    }
    private val familyAuthCode by lazy {
        arguments?.getString("arg3") ?: ""
    }
    /**
     * Identifies the member for update and unbind, and is compared with the selected family id
     * after a delete.
     */
    internal val familyUserId by lazy {
        arguments?.getString("arg4") ?: ""
    }
    private val familyNickName by lazy {
        arguments?.getString("arg5") ?: ""
    }
    private val familyRelationStr by lazy {
        arguments?.getString("arg6") ?: ""
    }

    override fun setViewLayout(): Int = R.layout.fragment_family_basic_edit

    override fun initialize() {
        // Both add modes share one title; an action outside the three leaves the title unchanged.
        when (action) {
            ADD_NEW -> {
                setAppBarTitle(R.string.add_family)
            }
            ADD_BY_ACCOUNT -> {
                setAppBarTitle(R.string.add_family)
            }
            EDIT -> {
                setAppBarTitle(R.string.edit_family)
            }
        }
        // Only edit mode shows the delete text and prefills the inputs from the arguments.
        if (action == EDIT) {
            UIKit.visible(appBarRightText)
            appBarRightText.setText(R.string.delete)
            familyName.setText(familyNickName)
            familyRelation.text = familyRelationStr
        }
        // Sets the clear button's starting state for every mode except ADD_NEW; after that the
        // text watcher in bindEvent shows or hides it based on the text.
        familyNameClear.visibility = if (action != ADD_NEW)
            View.VISIBLE
        else
            View.GONE
    }

    override fun bindEvent() {
        appBarLeftButton.setOnClickListener { supportActivity.onBackPressedSupport() }
        appBarRightText.setOnClickListener {
            // The unbind request is sent only after the user confirms the dialog.
            newAlertDialog(R.string.tip_family_delete, {
                rxLifeScope.execute({
                    val params = HashMap<String, Any?>()
                    params["familyUserId"] = familyUserId
                    params["mainUserId"] = UserConfigMMKV.user?.uid
                    // The toast, the selected-family fallback and the back navigation run only
                    // after await returns.
                    postRequest("/family/unbind", params, false, false,
                        CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE)
                        .toParser(object : ResultBodyParser<Any>() {})
                        .await()
                    showCenterToast(R.string.delete_family_success)
                    // Deleting the selected family falls back to the main user
                    if (familyUserId == UserConfigMMKV.selectedFamilyId) {
                        // If no user is stored, the current family id is left unchanged.
                        UserConfigMMKV.user?.uid?.let {
                            UserConfigMMKV.currentFamilyId = it
                        }
                    }
                    supportActivity.onBackPressedSupport()
                }, null, {
                    // This lambda shows the progress dialog and the next one dismisses it, the
                    // same pairing every request here uses.
                    showProgressDialog(R.string.operating)
                }, {
                    dismissProgressDialog()
                })
            })
        }
        familyNameClear.setOnClickListener {
            familyName.setText(null)
        }
        familyName.addTextChangedListener(object: TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Hides the clear button once the field is empty, whether cleared by the button or
                // by typing.
                familyNameClear.visibility = if (s.isNullOrEmpty())
                    View.GONE
                else
                    View.VISIBLE
            }
        })
        familyRelation.setOnClickListener {
            // The chosen relation comes back through onFragmentResult under REQUEST_SELECT_TYPE.
            startForResult(FamilyTypeListDialogFragment(), REQUEST_SELECT_TYPE)
        }

        commit.setOnClickListener {
            // The name is checked before the relation, so only the first missing field gets a
            // toast.
            if (familyName.text.isNullOrEmpty()) {
                showCenterToast(R.string.plz_input_family_nickname)
                return@setOnClickListener
            }
            if (familyRelation.text.isNullOrEmpty()) {
                showCenterToast(R.string.plz_select_relation)
                return@setOnClickListener
            }
            when(action) {
                ADD_NEW -> addNewEmptyFamily()
                EDIT -> editFamily()
                ADD_BY_ACCOUNT -> addNewFamilyByAccount()
                else -> supportActivity.onBackPressedSupport()
            }
        }
    }

    /**
     * Sends the nickname and relation with the main user's uid, but no family user id, phone or
     * code.
     */
    private fun addNewEmptyFamily(): Job = rxLifeScope.execute({
        val params = HashMap<String, Any?>()
        params["mainUserId"] = UserConfigMMKV.user?.uid
        params["nickName"] = familyName.text.toString()
        params["relation"] = familyRelation.text.toString()
        postRequest("/family/addFamily", params, false, false,
            CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE)
            .toParser(object : ResultBodyParser<Any>() {})
            .await()
        supportActivity.onBackPressedSupport()
    }, null, {
        showProgressDialog(R.string.operating)
    }, {
        dismissProgressDialog()
    })

    /**
     * Updates the member named by familyUserId; unlike adding, it shows a success toast before
     * going back.
     */
    private fun editFamily(): Job = rxLifeScope.execute({
        val params = HashMap<String, Any?>()
        params["nickName"] = familyName.text.toString()
        params["relation"] = familyRelation.text.toString()
        params["mainUserId"] = UserConfigMMKV.user?.uid
        params["familyUserId"] = familyUserId
        postRequest("/family/updateFamily", params, false, false,
            CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE)
            .toParser(object : ResultBodyParser<Any>() {})
            .await()
        showCenterToast(R.string.modify_success)
        supportActivity.onBackPressedSupport()
    }, null, {
        showProgressDialog(R.string.operating)
    }, {
        dismissProgressDialog()
    })

    /**
     * Binds an existing account using the phone and code from the arguments, with orders fixed at
     * 0.
     */
    private fun addNewFamilyByAccount(): Job = rxLifeScope.execute({
        val params = HashMap<String, Any?>()
        params["mainUserId"] = UserConfigMMKV.user?.uid
        params["nickName"] = familyName.text.toString()
        params["orders"] = 0
        params["relation"] = familyRelation.text.toString()
        params["phone"] = familyPhone
        params["code"] = familyAuthCode
        postRequest("/family/bind", params, false, false,
            CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE)
            .toParser(object : ResultBodyParser<Any>() {})
            .await()
        // On success this screen is replaced by the bind-success screen instead of going back.
        startWithPop(UserWatchResultFragment.bindFamilySuccess())
    }, null, {
        showProgressDialog(R.string.operating)
    }, {
        dismissProgressDialog()
    })

    override fun onFragmentResult(requestCode: Int, resultCode: Int, data: Bundle?) {
        super.onFragmentResult(requestCode, resultCode, data)
        // Both checks are needed so that other results or a cancelled pick leave the relation
        // untouched; a null bundle clears the text.
        if (resultCode == ISupportFragment.RESULT_OK && requestCode == REQUEST_SELECT_TYPE) {
            familyRelation.text = data?.getString("arg1")
        }
    }

}
