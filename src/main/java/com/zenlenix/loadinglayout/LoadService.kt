/*
 * Wraps one view so it can be swapped for state screens. On construction the target is moved out
 * of its parent into a new FrameLayout that takes its place. State views are inflated lazily into
 * the same frame, and showCallback and showSuccess leave only one of them, or the target, visible.
 * Blocks given to setCallBack before a state's view exists are queued in transports and run once
 * that view is inflated.
 */
package com.zenlenix.loadinglayout

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

/**
 * Switches a registered target between its content (success) and the states of the callbacks.
 * The target is put, in its own place and with its own layout params, into a frame that also
 * holds the state views; each state view is inflated the first time it is needed.
 */
class LoadService<out T> internal constructor(private val target: View, callbacks: List<Callback>) {

    /**
     * Keyed by runtime class; associateBy keeps the last of two callbacks with the same class.
     */
    private val callbacks = callbacks.associateBy { it.javaClass }
    private val container = FrameLayout(target.context)
    private val stateViews = mutableMapOf<Class<out Callback>, View>()
    private val transports = mutableMapOf<Class<out Callback>, MutableList<(Context, View) -> Unit>>()

    init {
        // The cast fails unless the target already sits in a ViewGroup.
        val parent = target.parent as ViewGroup
        val index = parent.indexOfChild(target)
        val params = target.layoutParams
        // Removed before being added to the frame, since a view can have only one parent.
        parent.removeViewAt(index)
        container.addView(target, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // The frame takes the target's old index and layout params, so the parent lays it out
        // where the target was, and the target fills the frame.
        parent.addView(container, index, params)
    }

    /** Hides the content and shows the view of the callback of class callback. */
    fun showCallback(callback: Class<out Callback>) {
        val stateView = stateView(callback)
        // The state view is created first, so it is in the map and becomes the one left visible.
        stateViews.values.forEach { it.visibility = if (it === stateView) View.VISIBLE else View.GONE }
        target.visibility = View.GONE
    }

    /** Shows the content again. */
    fun showSuccess() {
        stateViews.values.forEach { it.visibility = View.GONE }
        target.visibility = View.VISIBLE
    }

    /**
     * Runs block on the view of the callback of class callback: now if it is inflated already,
     * else when it is.
     */
    fun setCallBack(callback: Class<out Callback>, block: (context: Context, view: View) -> Unit) {
        val stateView = stateViews[callback]
        if (stateView != null) {
            block(container.context, stateView)
        } else {
            // Queued per callback class, in call order.
            transports.getOrPut(callback) { mutableListOf() }.add(block)
        }
    }

    private fun stateView(callback: Class<out Callback>): View = stateViews.getOrPut(callback) {
        // A class that was not given to the LoadSir throws IllegalStateException here.
        val layout = (callbacks[callback] ?: error("${callback.name} was not added to LoadSir")).onCreateView()
        // The container is passed only to build layout params; addView below attaches the view at
        // full size.
        LayoutInflater.from(container.context).inflate(layout, container, false).also { view ->
            container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            // remove takes the queue out, so each pending block runs once.
            transports.remove(callback)?.forEach { it(container.context, view) }
        }
    }
}
