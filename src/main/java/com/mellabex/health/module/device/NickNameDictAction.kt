/*
 * Fetches the relative-relation dictionary and shows it as a list dialog. Picking an entry saves
 * it as the relation, together with the nickname currently shown, through the fragment's
 * updateFamilyInfo. invoke suspends, so it must run inside a coroutine. The request tries the
 * network first and reads the cache only if the network fails.
 */
package com.mellabex.health.module.device

import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.rxLifeScope
import com.mellabex.health.R
import com.mellabex.health.common.ListDialogFragment
import com.mellabex.health.network.execute
import com.mellabex.health.network.getRequest
import rxhttp.toParser
import rxhttp.wrapper.cahce.CacheMode

/**家庭与用户-选择亲属关系弹窗
 */
class NickNameDictAction(private val fragment: UserWatchInfoFragment) {

    suspend operator fun invoke() {
        val list =
            getRequest(
                "/family/getRelativeDict",
                hashMapOf(),
                false,
                true,
                CacheMode.REQUEST_NETWORK_FAILED_READ_CACHE
            ).toParser(NickNameDictParser()).await()
        // The first lambda gets an index into list, so list[it] is the relation that was picked.
        val listDialogFragment = ListDialogFragment(list, {
            fragment.rxLifeScope.execute {
                // The fragment's view must still exist when the pick arrives, or the !! throws.
                fragment.updateFamilyInfo(
                    fragment.view?.findViewById<TextView>(R.id.nickName)!!.text.toString(),
                    list[it]
                )
            }
        }, {
            it
        }).apply {
            setStyle(DialogFragment.STYLE_NO_FRAME, R.style.DialogFragmentTheme)
        }
        listDialogFragment.show(fragment.parentFragmentManager, fragment.javaClass.simpleName)
    }
}
