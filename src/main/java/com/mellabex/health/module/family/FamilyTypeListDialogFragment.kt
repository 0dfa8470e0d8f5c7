/*
 * Shows relation names loaded from the server as radio buttons and returns the chosen one to the
 * caller. doExtra fills familyTypeRadioGroup with one button per name through buildRadioButton.
 * The save handler in bindEvent reads the checked button's text, returns it under "arg1" with
 * RESULT_OK, and goes back.
 */
package com.mellabex.health.module.family

import android.app.Activity
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.view.View
import androidx.core.os.bundleOf
import androidx.lifecycle.rxLifeScope
import com.zenlenix.jkit.dp2px
import com.zenlenix.jkit.setCompoundDrawable
import com.zenlenix.jkit.visible
import com.mellabex.health.R
import com.mellabex.health.common.CommonFragment
import com.mellabex.health.network.ResultBodyArrayParser
import com.mellabex.health.network.execute
import com.mellabex.health.network.getRequest
import com.mellabex.health.tools.showErrorToast
import rxhttp.toParser
import rxhttp.wrapper.cahce.CacheMode
import java.util.HashMap

/**
 * 与关系户人的关系
 * 1.选择关系蓝人的关系
 * 2.返回选择的关系
 */
class FamilyTypeListDialogFragment : CommonFragment() {
    /**
     * Built once and shared by every added button: full width, with height wrapping the content.
     */
    private val layoutParams: LinearLayout.LayoutParams by lazy {
        LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
    }

    /**
     * Turns the app bar's right text into a visible save action, whose click handler is attached
     * in bindEvent.
     */
    override fun initialize() {
        setAppBarTitle(R.string.select_relation)
        requireView().findViewById<View>(R.id.appBarRightText).visible()
        requireView().findViewById<TextView>(R.id.appBarRightText).setText(R.string.save)
    }

    override fun bindEvent() {
        requireView().findViewById<View>(R.id.appBarLeftButton).setOnClickListener {
            supportActivity.onBackPressedSupport()
        }
        requireView().findViewById<View>(R.id.appBarRightText).setOnClickListener {
            val radioButtonId = requireView().findViewById<RadioGroup>(R.id.familyTypeRadioGroup).checkedRadioButtonId
            // A negative id means no button is checked, for example before the list loads. The
            // toast is shown, no result is set and the page stays open.
            if (radioButtonId < 0) {
                showErrorToast(R.string.plz_select_relation)
                return@setOnClickListener
            }
            // The button's text is returned, not its position, so the caller gets the relation
            // name exactly as the server sent it.
            val radioButton =
                requireView().findViewById<RadioGroup>(R.id.familyTypeRadioGroup).findViewById<RadioButton>(radioButtonId)
            setFragmentResult(
                Activity.RESULT_OK, bundleOf(
                    "arg1" to radioButton.text.toString()
                )
            )
            supportActivity.onBackPressedSupport()
        }
    }

    override fun doExtra() {
        rxLifeScope.execute(
            {
                // If this request returns an empty list, it is sent once more with the third
                // argument false instead of true.
                var list = "/family/getRelativeDict".getRequest(
                    HashMap(), false, true, CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE
                )
                    .toParser(object : ResultBodyArrayParser<String>() {})
                    .await()
                // There is only one retry. If it is also empty, the group stays empty and save
                // always shows the select-relation toast.
                if (list.isEmpty()) {
                    list = "/family/getRelativeDict".getRequest(
                        HashMap(), false, false, CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE
                    )
                        .toParser(object : ResultBodyArrayParser<String>() {})
                        .await()
                }
                // Buttons are added in list order, and a name that appears twice gets two buttons.
                for (relation in list) {
                    requireView().findViewById<RadioGroup>(R.id.familyTypeRadioGroup).addView(buildRadioButton(relation), layoutParams)
                }
            },
            null,
            {
                // The next lambda dismisses this loading dialog.
                showProgressDialog(R.string.loading)
            },
            {
                dismissProgressDialog()
            }
        )
    }

    override fun setViewLayout(): Int {
        return R.layout.fragment_family_type_list
    }

    /**
     * With buttonDrawable null there is no standard radio circle, so the checked state is shown
     * only by the selector check mark on the right.
     */
    private fun buildRadioButton(familyType: String): RadioButton {
        return RadioButton(supportActivity).apply {
            setText(familyType)
            textSize = 14f
            buttonDrawable = null
            setBackgroundResource(R.drawable.ripple_round_rect_r10)
            setCompoundDrawable(right = R.drawable.selector_check_mark)
            val padding = supportActivity.dp2px(15)
            setPadding(padding, padding, padding, padding)
        }
    }

}
