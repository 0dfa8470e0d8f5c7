/*
 * Shows a result screen whose title and subtitle come from the fragment arguments, which the
 * companion factories fill for change, bind, unbind and family-bind outcomes. initialize writes
 * the two strings into their text views. The app-bar back button and the finish button both go
 * through onBackPressedSupport, which uses arg3 to decide between popping this fragment and
 * finishing the host activity.
 */
package com.mellabex.health.module.device

import android.view.View
import android.widget.TextView
import androidx.core.os.bundleOf
import com.mellabex.health.R
import com.mellabex.health.common.CommonFragment
import com.mellabex.health.tools.forString
import me.yokeyword.fragmentation.SupportActivity

class UserWatchResultFragment : CommonFragment() {
    private val aty: SupportActivity by lazy { supportActivity }

    /**
     * If the arguments or the key are missing, the text views get an empty string instead of null.
     */
    private val title by lazy { arguments?.getString("arg1") ?: "" }
    private val subtitle by lazy { arguments?.getString("arg2") ?: "" }
    /**
     * Only bindFamilySuccess sets arg3, to 1. The other factories leave it out, so it reads 0 and
     * a back press finishes the whole activity.
     */
    private val backAction by lazy { arguments?.getInt("arg3") ?: 0 }

    override fun initialize() {
        view!!.findViewById<TextView>(R.id.resultTitle).text = title
        view!!.findViewById<TextView>(R.id.resultSubtitle).text = subtitle
    }

    override fun bindEvent() {
        (view!!.findViewById<View>(R.id.appBarLeftButton)).setOnClickListener { onBackPressedSupport() }
        (view!!.findViewById<View>(R.id.finish)).setOnClickListener { onBackPressedSupport() }
    }

    override fun onBackPressedSupport(): Boolean {
        if (backAction != 0) pop()
        else aty.finish()

        // Both branches return true, so the back press counts as handled.
        return true
    }

    companion object {
        fun changeSuccess() =
            UserWatchResultFragment().apply {
                arguments = bundleOf(
                    "arg1" to forString(R.string.change_success),
                    "arg2" to forString(R.string.tip_congratulate_change_watch_success)
                )
            }

        fun bindSuccess() =
            UserWatchResultFragment().apply {
                arguments = bundleOf(
                    "arg1" to forString(R.string.bind_success),
                    "arg2" to forString(R.string.tip_congratulate_bind_watch_success)
                )
            }

        fun unbindSuccess() =
            UserWatchResultFragment().apply {
                arguments = bundleOf(
                    "arg1" to forString(R.string.unbind_success),
                    "arg2" to forString(R.string.tip_congratulate_unbind_watch_success)
                )
            }

        fun bindFamilySuccess() =
            UserWatchResultFragment().apply {
                arguments = bundleOf(
                    "arg1" to forString(R.string.bind_family_success),
                    "arg2" to forString(R.string.tip_congratulate_bind_family_success),
                    "arg3" to 1
                )
            }
    }

    /**
     * initialize and bindEvent look up their views by id in this layout.
     */
    override fun setViewLayout(): Int {
        return R.layout.fragment_user_watch_change_success
    }
}
