/*
 * Base for RecyclerView adapters whose subclasses choose a row layout per view type.
 * onCreateViewHolder inflates that layout into a Holder and attaches one click listener, which
 * forwards to onItemClickBlock. Holder implements LayoutContainer, so Kotlin Android Extensions
 * synthetic view lookups work on its containerView.
 */
package com.zenlenix.jkit.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import kotlinx.android.extensions.LayoutContainer

/**
 * Inflates each row from [setViewLayout] and reports row clicks to [onItemClickBlock].
 */
abstract class BaseRecyclerAdapter(val context: Context) : RecyclerView.Adapter<BaseRecyclerAdapter.Holder>() {

    class Holder(override val containerView: View) : RecyclerView.ViewHolder(containerView), LayoutContainer

    /** Called with the row view, its position and its item id when a row is clicked. */
    var onItemClickBlock: ((view: View, position: Int, id: Long) -> Unit)? = null

    /**
     * The property's setter already has this JVM signature, so Java sees this function as
     * setItemClickBlock.
     */
    @JvmName("setItemClickBlock")
    fun setOnItemClickBlock(block: (view: View, position: Int, id: Long) -> Unit) {
        onItemClickBlock = block
    }

    /** Layout resource of the rows of view type type. */
    abstract fun setViewLayout(type: Int): Int

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        // attachToRoot is false because RecyclerView adds the row itself; the parent is passed
        // only to build the row's layout params.
        val holder = Holder(LayoutInflater.from(context).inflate(setViewLayout(viewType), parent, false))
        // The block is read at click time, so one set after the rows were made still applies.
        holder.itemView.setOnClickListener { view ->
            val position = holder.bindingAdapterPosition
            // The position is read when the click happens, so it stays right after inserts and
            // removals; NO_POSITION means the holder is being removed or not yet laid out, and
            // nothing is sent.
            if (position != RecyclerView.NO_POSITION) {
                // getItemId returns RecyclerView.NO_ID unless a subclass overrides it.
                onItemClickBlock?.invoke(view, position, getItemId(position))
            }
        }
        return holder
    }
}
