/*
 * Turns the layout id a subclass gives into the dialog's view and then hands control to the
 * subclass's hooks. The hooks are empty by default, so a subclass overrides only the ones it
 * needs.
 */
package com.mellabex.health.common

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity

/**
 * Base of the app's dialogs: the subclass names its layout, and initialize, bindEvent and doExtra
 * run in that order once the view exists. onSupportVisible runs each time the dialog is shown
 * again (on resume, e.g. after returning from another screen).
 */
abstract class CommonDialogFragment : DialogFragment() {

    abstract fun setViewLayout(): Int

    open fun initialize() {}

    open fun bindEvent() {}

    open fun doExtra() {}

    open fun onSupportVisible() {}

    /**
     * The JvmName keeps this getter's JVM name apart from getSupportActivity below, which would
     * otherwise have the same signature.
     */
    val supportActivity: FragmentActivity?
        @JvmName("supportActivity") get() = activity

    /**
     * Null while the dialog is not attached to an activity.
     */
    fun getSupportActivity(): FragmentActivity? = supportActivity

    /**
     * attachToRoot is false because the fragment manager adds the view itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(setViewLayout(), container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The hooks run after super, so requireView() already works inside them.
        initialize()
        bindEvent()
        doExtra()
    }

    override fun onResume() {
        super.onResume()
        onSupportVisible()
    }
}
