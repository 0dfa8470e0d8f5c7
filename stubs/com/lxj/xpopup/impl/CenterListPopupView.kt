// Stand-in for XPopup's com.lxj.xpopup.impl.CenterListPopupView (library not served): a centred
// dialog with an optional title over a list of texts; a tap tells the OnSelectListener and closes it.
package com.lxj.xpopup.impl

import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.lxj.xpopup.core.BasePopupView
import com.lxj.xpopup.interfaces.OnSelectListener

class CenterListPopupView(context: Context, title: CharSequence?, private val data: Array<String>) :
    BasePopupView(context) {
    private var selectListener: OnSelectListener? = null

    init {
        val column = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        val pad = (16 * resources.displayMetrics.density).toInt()
        if (!title.isNullOrEmpty()) {
            column.addView(TextView(context).apply {
                text = title
                gravity = Gravity.CENTER
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
                setPadding(pad, pad, pad, pad)
            })
        }
        column.addView(ListView(context).apply {
            adapter = ArrayAdapter(context, android.R.layout.simple_list_item_1, data)
            setOnItemClickListener { _, _, position, _ ->
                selectListener?.onSelect(position, data[position])
                // A tap always closes this popup after telling the listener; XPopup closes it only
                // while its auto-dismiss setting is on, which is the default.
                dismiss()
            }
        })
        addView(column)
    }

    fun setOnSelectListener(listener: OnSelectListener?): CenterListPopupView {
        selectListener = listener
        return this
    }
}
