// Stand-in for XPopup's com.lxj.xpopup.interfaces.OnSelectListener (library not served): told the
// position and text of the item picked in a list popup.
package com.lxj.xpopup.interfaces

fun interface OnSelectListener {
    fun onSelect(position: Int, text: String?)
}
