/*
 * Shows a popup of strings in a RecyclerView that slides in from the top, and reports the position
 * of a tapped row through onItemClick. Callers set list and onItemClick. The list is copied into
 * the adapter each time the popup shows, so a list assigned before showing is the one displayed.
 * The adapter is created in onViewCreated and used in onShowing, so that order must hold.
 */
package com.mellabex.health.common

import android.content.Context
import android.view.View
import android.view.animation.Animation
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.zenlenix.jkit.adapter.BaseRecyclerAdapter
import com.zenlenix.jkit.adapter.ListAdapter
import com.mellabex.health.R

import razerdp.basepopup.BasePopupWindow
import razerdp.util.animation.AnimationHelper
import razerdp.util.animation.TranslationConfig

class ListPopupView(context: Context) : BasePopupWindow(context) {

    /**
     * The property setters get these JVM names so that the explicit setList and setOnItemClick
     * methods can exist alongside them without clashing signatures.
     */
    @set:JvmName("assignList")
    var list: MutableList<String> = mutableListOf()
    @set:JvmName("assignOnItemClick")
    var onItemClick: ((Int) -> Unit)? = null

    fun setList(list: MutableList<String>) { this.list = list }
    fun setOnItemClick(block: (Int) -> Unit) { onItemClick = block }

    private lateinit var contentAdapter: ContentAdapter

    init {
        setContentView(createPopupById(R.layout.popup_content_list))
    }

    override fun onViewCreated(contentView: View) {
        super.onViewCreated(contentView)
        contentAdapter = ContentAdapter(context)
        contentView.findViewById<RecyclerView>(R.id.contentRecyclerView).adapter = contentAdapter
        contentAdapter.setOnItemClickBlock { _, position, _ ->
            onItemClick?.invoke(position)
        }
    }
    /**
     * This reads contentAdapter, which is lateinit; it throws if onViewCreated has not run yet.
     */
    override fun onShowing() {
        contentAdapter.setData(list)
    }

    override fun onCreateShowAnimation(): Animation {
        return AnimationHelper.asAnimation()
            .withTranslation(TranslationConfig.FROM_TOP)
            .toShow()
    }

    companion object {
        /**
         * The adapter starts with null data and receives rows only through setData in onShowing.
         */
        class ContentAdapter(context: Context) : ListAdapter<String>(context, null) {
            override fun fillContent(holder: BaseRecyclerAdapter.Holder, position: Int, entity: String) {
                holder.containerView!!.findViewById<TextView>(R.id.content).text = entity
            }

            override fun setViewLayout(type: Int): Int {
                return R.layout.item_rv_content
            }

        }
    }

}
