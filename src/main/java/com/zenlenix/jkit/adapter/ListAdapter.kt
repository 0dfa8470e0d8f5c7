/*
 * Holds the row entities in a mutable list and tells RecyclerView about every change. addData and
 * removeData edit the list in place and send range notifications, while setData swaps the whole
 * list and either diffs the old one against the new one or redraws everything. A null list counts
 * as empty.
 */
package com.zenlenix.jkit.adapter

import android.content.Context
import androidx.recyclerview.widget.DiffUtil

/**
 * A [BaseRecyclerAdapter] over a list of entities, each row filled by [fillContent].
 * With an item diffCallback, [setData] updates only the rows that changed.
 */
abstract class ListAdapter<T>(
    context: Context,
    collection: List<T>? = null,
    diffCallback: DiffUtil.ItemCallback<T>? = null
) : BaseRecyclerAdapter(context) {

    private val itemCallback = diffCallback

    /**
     * The constructor copies its list, but the MutableList overload of setData stores the caller's
     * list itself.
     */
    var collection: MutableList<T>? = collection?.toMutableList()
        private set

    abstract fun fillContent(holder: Holder, position: Int, entity: T)

    /**
     * Throws when the list is null or the position is out of range.
     */
    open fun getItem(position: Int): T = collection!![position]

    override fun getItemCount(): Int = collection?.size ?: 0

    override fun onBindViewHolder(holder: Holder, position: Int) {
        fillContent(holder, position, getItem(position))
    }

    /**
     * Replaces the list. The rows are updated from diffCallback, or else from the item callback
     * given at construction, or else all redrawn.
     */
    open fun setData(data: MutableList<T>?, diffCallback: DiffUtil.Callback? = null, detectMoves: Boolean = true) {
        // orEmpty lets the diff treat a null list as empty.
        val old = collection.orEmpty()
        // A callback passed here takes precedence; otherwise ItemDiff adapts the constructor's
        // per-item callback to list positions.
        val callback = diffCallback ?: itemCallback?.let { ItemDiff(old, data.orEmpty(), it) }
        if (callback == null) {
            collection = data
            notifyDataSetChanged()
            return
        }
        // The diff is computed before collection is replaced and dispatched after it, so rows
        // rebound during dispatch read the new list. From [a, b] to [a, c, b], where a and b match
        // themselves, one insert at 1 is sent.
        val result = DiffUtil.calculateDiff(callback, detectMoves)
        collection = data
        result.dispatchUpdatesTo(this)
    }

    /** A read-only list is copied first. */
    fun setData(data: List<T>?) = setData(data?.toMutableList())

    /** Empties the list. */
    fun clearData() = setData(null as MutableList<T>?)

    /** Inserts data at index. */
    fun addData(index: Int, data: List<T>) {
        // Creates and stores a list when there is none yet.
        val list = collection ?: mutableListOf<T>().also { collection = it }
        // index may equal the size, which appends; a larger one throws IndexOutOfBoundsException.
        list.addAll(index, data)
        notifyItemRangeInserted(index, data.size)
    }

    /** Appends data. */
    fun addData(data: List<T>) = addData(collection?.size ?: 0, data)

    /** Appends one entity. */
    fun addData(item: T) = addData(listOf(item))

    fun removeData(position: Int) {
        // Nothing happens when there is no list; a bad position throws from removeAt.
        val list = collection ?: return
        list.removeAt(position)
        notifyItemRemoved(position)
    }

    fun removeData(item: T) {
        // indexOf uses equals and removes only the first match.
        val position = collection?.indexOf(item) ?: -1
        if (position >= 0) removeData(position)
    }

    /**
     * Maps positions into the two lists fixed when setData was called.
     */
    private class ItemDiff<T>(
        private val old: List<T>,
        private val new: List<T>,
        private val itemCallback: DiffUtil.ItemCallback<T>
    ) : DiffUtil.Callback() {
        override fun getOldListSize() = old.size
        override fun getNewListSize() = new.size
        /**
         * ItemCallback takes non-null items, so a null entity in either list throws here.
         */
        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int) =
            itemCallback.areItemsTheSame(old[oldItemPosition]!!, new[newItemPosition]!!)
        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int) =
            itemCallback.areContentsTheSame(old[oldItemPosition]!!, new[newItemPosition]!!)
    }
}
