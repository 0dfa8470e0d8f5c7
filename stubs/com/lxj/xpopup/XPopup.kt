// Stand-in for XPopup's com.lxj.xpopup.XPopup (library not served): the builder of popups; only the
// centred list popup.
package com.lxj.xpopup

import android.content.Context
import com.lxj.xpopup.impl.CenterListPopupView
import com.lxj.xpopup.interfaces.OnSelectListener

class XPopup {
    class Builder(private val context: Context) {
        fun asCenterList(title: CharSequence?, data: Array<String>, selectListener: OnSelectListener?): CenterListPopupView =
            CenterListPopupView(context, title, data).setOnSelectListener(selectListener)
    }
}
