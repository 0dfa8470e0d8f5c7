/*
 * Shows a dialog pinned to the bottom edge at screen width, listing listContent as rows whose text
 * comes from converterBlock. Tapping a row passes the reported position to itemClickBlock and then
 * closes the dialog. A copy recreated with saved state is closed in onViewCreated instead of being
 * shown.
 */
package com.mellabex.health.common

import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.zenlenix.jkit.adapter.BaseRecyclerAdapter
import com.zenlenix.jkit.adapter.ListAdapter
import com.mellabex.health.R
import com.mellabex.health.tools.addPaddingItemDecoration

class ListDialogFragment<T>(
    private val listContent: List<T>,
    private val itemClickBlock: (Int) -> Unit = {},
    private val converterBlock: (t: T) -> String
) : CommonDialogFragment() {

    // The fragment manager recreates a shown dialog through this constructor after a rotation or a
    // process restore. Its content and blocks are not kept, so the restored copy closes at once.
    constructor() : this(emptyList(), converterBlock = { "" })

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        if (savedInstanceState == null) super.onViewCreated(view, savedInstanceState) else dismiss()
    }

    override fun onStart() {
        super.onStart()
        // The width is set to the screen width held by GlobalVar, while the height keeps whatever
        // value the window attributes already have.
        dialog?.window?.let {
            it.setLayout(
                GlobalVar.obtain().screenWith,
                it.attributes.height
            )
            it.setGravity(Gravity.BOTTOM)
        }
    }

    override fun initialize() {
        // This requires supportActivity to be non-null here; otherwise the !! throws. The adapter
        // is built over listContent as passed in.
        val adapter = object : ListAdapter<T>(supportActivity!!, listContent) {
            override fun fillContent(holder: BaseRecyclerAdapter.Holder, position: Int, entity: T) {
                holder.containerView!!.findViewById<TextView>(R.id.dialogListItem).text = converterBlock(entity)
            }

            override fun setViewLayout(type: Int): Int {
                return R.layout.item_rv_dialog_list
            }

        }
        requireView().findViewById<RecyclerView>(R.id.dialogRecyclerView).addPaddingItemDecoration()
        requireView().findViewById<RecyclerView>(R.id.dialogRecyclerView).adapter = adapter
        // The position reported by the adapter is passed on unchanged, and the dialog is dismissed
        // only after itemClickBlock returns.
        adapter.setOnItemClickBlock { _, position, _ ->
            itemClickBlock(position)
            this.dismiss()
        }
    }

    override fun setViewLayout(): Int {
        return R.layout.dialog_fragment_list
    }

}
