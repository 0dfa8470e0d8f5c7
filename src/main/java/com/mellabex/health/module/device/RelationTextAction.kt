/*
 * Saves the typed nickname together with the relation shown in the relation view each time the
 * nickname input reports an edit, and skips empty input so an empty nickname is never sent.
 */
package com.mellabex.health.module.device

import android.text.Editable
import android.widget.TextView
import androidx.lifecycle.rxLifeScope
import com.mellabex.health.network.execute
import com.mellabex.health.R

/**家庭与用户-监听昵称输入框编辑完成
 */
class RelationTextAction(private val fragment: UserWatchInfoFragment) : (Editable) -> Unit {

    override fun invoke(editable: Editable) {
        if (editable.toString().isEmpty()) {
            return
        }
        // The relation view's current text is sent as the second argument, as in
        // NickNameDictAction.
        fragment.rxLifeScope.execute {
            fragment.updateFamilyInfo(
                editable.toString(),
                fragment.view?.findViewById<TextView>(R.id.relation)!!.text.toString()
            )
        }
    }

}
