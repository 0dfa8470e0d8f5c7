/*
 * Hosts the password reset flow in one fragment container, starting with ResetPwdAuthFragment, and
 * holds the phone number and verification code that ResetNewPwdFragment later reads.
 */
package com.mellabex.health.module.login

import com.mellabex.health.R
import com.mellabex.health.common.CommonActivity
import me.yokeyword.fragmentation.ISupportFragment

class ResetPwdActivity : CommonActivity() {

    // 手机号
    var phone: String = String()
    // 验证码
    var authCode: String = String()


    override fun initialize() {
        loadRootFragment(R.id.fragmentContainer, ResetPwdAuthFragment() as ISupportFragment)
    }

    override fun setViewLayout(): Int = R.layout.activity_fragment_container

}
