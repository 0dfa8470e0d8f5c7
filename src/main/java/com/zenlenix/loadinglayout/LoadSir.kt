/*
 * Keeps the list of callbacks that registered targets can switch to, plus one process-wide default
 * instance. Builder collects callbacks, buildDefault replaces the default with a snapshot of them,
 * and register wraps an Activity's content or a View in a LoadService. Until buildDefault runs,
 * the default has no callbacks, so any showCallback throws.
 */
package com.zenlenix.loadinglayout

import android.app.Activity
import android.view.View
import android.view.ViewGroup

/**
 * Holds the known [Callback]s and wraps targets so their states can be switched.
 * Set up once with `LoadSir.create().addCallback(..).buildDefault()`, then
 * `LoadSir.getDefault().register(target)`.
 */
class LoadSir private constructor(private val callbacks: List<Callback>) {

    /**
     * Wraps target (an Activity, meaning its content view, or a View inside a parent) and returns
     * the service that switches its states. The content stays shown until a state is asked for.
     */
    fun register(target: Any): LoadService<Any> {
        // For an Activity, the first child of android.R.id.content is wrapped, so setContentView
        // must have run first.
        val view = when (target) {
            is Activity -> target.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)
            is View -> target
            else -> throw IllegalArgumentException("cannot register ${target.javaClass.name}")
        }
        return LoadService(view, callbacks)
    }

    class Builder internal constructor() {
        private val callbacks = mutableListOf<Callback>()

        fun addCallback(callback: Callback): Builder = apply { callbacks.add(callback) }

        /** Makes these callbacks the default LoadSir. */
        fun buildDefault() {
            // toList copies, so callbacks added to the builder afterwards do not reach this
            // LoadSir.
            defaultLoadSir = LoadSir(callbacks.toList())
        }
    }

    companion object {
        private var defaultLoadSir = LoadSir(emptyList())

        fun create(): Builder = Builder()

        fun getDefault(): LoadSir = defaultLoadSir

        /**
         * The getter of default would compile to getDefault(), the name of the function above, so
         * Java sees defaultInstance().
         */
        @get:JvmName("defaultInstance")
        val default: LoadSir
            get() = defaultLoadSir
    }
}
