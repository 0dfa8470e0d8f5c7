/*
 * Shows a one-field edit screen whose title, subtitle and starting text come from the string
 * extras "arg1", "arg2" and "arg3". On commit, non-empty input goes back to the caller under
 * "arg1" with RESULT_OK and the screen closes. Empty input instead shows an error toast, chosen by
 * which resource string the title matches.
 */
package com.mellabex.health.module.home.mine

import android.app.Activity
import android.content.Intent
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import com.zenlenix.jkit.UIKit
import com.mellabex.health.R
import com.mellabex.health.common.CommonActivity
import com.mellabex.health.tools.forString
import com.mellabex.health.tools.showErrorToast

/**
 * Description: 编辑个人资料
 */
class UserInfoEditActivity : CommonActivity() {

    /**
     * Read lazily on first use in initialize; a missing extra gives null, which leaves the view
     * empty.
     */
    private val titleText by lazy {
        intent?.getStringExtra("arg1")
    }
    private val hintText by lazy {
        intent?.getStringExtra("arg2")
    }
    private val contentText by lazy {
        intent?.getStringExtra("arg3")
    }

    override fun setViewLayout(): Int {
        return R.layout.activity_user_info_edit
    }

    override fun initialize() {
        findViewById<TextView>(R.id.editTitle).text = titleText
        findViewById<TextView>(R.id.subtitle).text = hintText
        findViewById<EditText>(R.id.inputEdit).setText(contentText)
        // Runs after setText, so the keyboard opens on the field with the caller's text already in
        // it.
        UIKit.showKeyboard(this, findViewById<EditText>(R.id.inputEdit))
    }

    override fun bindEvent() {
        findViewById<ImageView>(R.id.appBarLeftButton).setOnClickListener {
            onBackPressedSupport()
        }

        findViewById<MaterialButton>(R.id.commit).setOnClickListener {
            val inputText = findViewById<EditText>(R.id.inputEdit).text?.toString()
            // Blank-only input such as "  " is not empty here, so it is returned as is.
            if (inputText.isNullOrEmpty()) {
                // Matches the title against localized strings, so a caller passing edit_nickname
                // as "arg1" gets the nickname tip.
                when (titleText) {
                    forString(R.string.edit_nickname) -> showErrorToast(R.string.tip_nick_not_empty)
                    forString(R.string.modify_name) -> showErrorToast(R.string.tip_user_name_not_empty)
                    else -> showErrorToast(R.string.plz_input_content)
                }
            } else {
                // The result reuses the key "arg1", so the caller reads the edited text under the
                // same name it used for the title.
                setResult(Activity.RESULT_OK, Intent().apply {
                    putExtra("arg1", inputText)
                })
                finish()
            }
        }
    }
}
