/*
 * Shows the account and security screen: a two-row list with a contact row and a change-password
 * row, a WeChat binding row and a logout entry. initialize builds the rows from the locally stored
 * user. doExtra then fetches the account status and updates the password row's extra text and the
 * WeChat label. accountStatus is shared with the WeChat click handler. isLoaded makes each later
 * return to visibility fetch the status again once one fetch has succeeded.
 */
package com.mellabex.health.module.accountSecurity

import android.content.Intent
import android.view.View
import android.widget.TextView

import androidx.lifecycle.rxLifeScope
import androidx.recyclerview.widget.RecyclerView

import com.mellabex.health.R
import com.mellabex.health.common.CommonFragment
import com.mellabex.health.common.FunctionItemAdapter
import com.mellabex.health.entity.AccountStatus
import com.mellabex.health.entity.FunctionItem
import com.mellabex.health.mmkv.UserConfigMMKV
import com.mellabex.health.network.execute
import com.mellabex.health.network.getRequest
import com.mellabex.health.tools.addPaddingItemDecoration
import com.mellabex.health.tools.forString
import com.mellabex.health.tools.showCenterToast
import com.mellabex.health.tools.showErrorToast
import com.mellabex.health.wxapi.WXEntryActivity

import rxhttp.toParser
import rxhttp.wrapper.cahce.CacheMode

class AccountSecurityFragment:CommonFragment() {

    private lateinit var functionItemAdapter:FunctionItemAdapter

    /**
     * Stays null until the status request succeeds. While it is null, a WeChat click skips the
     * already-bound branch and goes on to the phone check.
     */
    private var accountStatus:AccountStatus? = null

    /**
     * Set only inside the success block, so onSupportVisible fetches again only after a fetch has
     * completed.
     */
    private var isLoaded = false

    override fun setViewLayout() = R.layout.fragment_account_security

    override fun initialize() {
        setAppBarTitle(R.string.account_and_security)
        functionItemAdapter = FunctionItemAdapter(supportActivity)
        requireView().findViewById<RecyclerView>(R.id.accountSecurityRecyclerView).adapter = functionItemAdapter
        requireView().findViewById<RecyclerView>(R.id.accountSecurityRecyclerView).addPaddingItemDecoration()
        // Two placeholder rows make sure indexes 0 and 1 exist before they are overwritten. Row 0
        // stays an empty placeholder when the user has neither e-mail nor phone.
        val data = MutableList(2){
            FunctionItem(0,"")
        }
        val email = UserConfigMMKV.user?.email?:""
        if(email.isNotEmpty())
            data[0] = FunctionItem(0,R.string.email.forString(),email,false)
        // a phone number takes precedence over the e-mail in the first row
        val phone = UserConfigMMKV.user?.phone?:""
        if(phone.isNotEmpty()){
            data[0] = FunctionItem(0,R.string.phone_num.forString(),phone,false)
        }
        // Row 1 is the change-password row. bindEvent and doExtra both address it by index 1, so
        // the row order must not change.
        data[1] = FunctionItem(0,R.string.modify_password.forString(),null,true)
        functionItemAdapter.setData(data)

    }

    override fun bindEvent() {
        requireView().findViewById<View>(R.id.appBarLeftButton).setOnClickListener {
            supportActivity.onBackPressedSupport()
        }
        // Only position 1 opens ModPwdActivity, and clicks on the contact row at 0 are ignored.
        functionItemAdapter.setOnItemClickBlock { _, position, _ ->
            if(position == 1){
                startActivity(Intent(supportActivity,ModPwdActivity::class.java))
            }
        }
        requireView().findViewById<View>(R.id.weChatBindLayout).setOnClickListener {
            // A wxBindStatus of 1 counts as already bound. Otherwise binding goes ahead only when
            // the stored user has a phone value.
            if(accountStatus?.wxBindStatus == 1){
                showCenterToast(R.string.tip_wechat_binded)
            }else if(UserConfigMMKV.user?.phone == null){
                showErrorToast(R.string.plz_bind_phone_first)
            }else{
                WXEntryActivity.sendWeChatLoginRep()
            }
        }
        requireView().findViewById<View>(R.id.logout).setOnClickListener {
            start(LogOutConfirmFragment())
        }
    }

    override fun doExtra() {
        rxLifeScope.execute({
            // Sends the stored uid, which is null if there is no user. With this cache mode the
            // request falls back to the cached response when the network fails.
            accountStatus = getRequest(
                "/user/login/accountSecurityStatus",
                hashMapOf<String, Any?>("uid" to UserConfigMMKV.user?.uid),
                false,
                false,
                CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE
            )
                .toParser(AccountStatusParser())
                .await()
            // A setPasswordStatus of 0 shows unit_setting, and any other value shows set_ed.
            // notifyItemChanged(1) is required because extraInfo is changed in place on the
            // adapter's item.
            functionItemAdapter.getItem(1).extraInfo = if(accountStatus?.setPasswordStatus == 0) R.string.unit_setting.forString() else R.string.set_ed.forString()
            functionItemAdapter.notifyItemChanged(1)
            // Only a wxBindStatus of 0 shows to_bind, and any other value shows binded.
            requireView().findViewById<TextView>(R.id.wechatBindStatus).setText(if(accountStatus?.wxBindStatus == 0) R.string.to_bind else R.string.binded)
            isLoaded = true
        }, null, {
            // The blocks after the request show the loading dialog before it and dismiss it
            // afterwards.
            showProgressDialog(R.string.loading)
        }, {
            dismissProgressDialog()
        })
    }

    /**
     * Refreshes the status each time the fragment becomes visible again, for example after
     * returning from ModPwdActivity, so the password row and WeChat label stay current.
     */
    override fun onSupportVisible() {
        super.onSupportVisible()
        if(isLoaded){
            doExtra()
        }
    }
}
