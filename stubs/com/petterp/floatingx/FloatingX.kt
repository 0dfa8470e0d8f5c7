// Stand-in for FloatingX's com.petterp.floatingx.FloatingX (library not served): one app-wide floating
// view. install { } takes the view, its gravity and lifecycle listener; control().show(activity) lays
// it over that activity's content (moving it from an earlier activity), hide() takes it off again.
package com.petterp.floatingx

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.petterp.floatingx.assist.FxGravity
import com.petterp.floatingx.listener.IFxViewLifecycle

object FloatingX {
    private var helper: FxHelper? = null
    private var control: FxControl? = null

    fun install(block: FxHelper.() -> Unit) {
        control?.hide()
        val h = FxHelper().apply(block)
        helper = h
        control = FxControl(h)
    }

    fun isInstalled(): Boolean = helper != null

    fun control(): FxControl = control ?: throw IllegalStateException("FloatingX is not installed")

    class FxHelper {
        internal var fxContext: Context? = null
        internal var layoutView: View? = null
        internal var viewLifecycle: IFxViewLifecycle? = null
        internal var fxGravity: FxGravity = FxGravity.RIGHT_OR_CENTER
        internal var enabled = false

        fun setContext(context: Context) { fxContext = context }
        fun setLayoutView(view: View) { layoutView = view }
        fun setViewLifecycle(lifecycle: IFxViewLifecycle) { viewLifecycle = lifecycle }
        fun setGravity(gravity: FxGravity) { fxGravity = gravity }
        fun enableFx() { enabled = true }
    }

    class FxControl internal constructor(private val helper: FxHelper) {
        private var initialised = false

        /** Lays the view over the activity's content; nothing happens until enableFx() was called. */
        fun show(activity: Activity) {
            val view = helper.layoutView ?: return
            if (!helper.enabled) return
            val content = activity.findViewById<ViewGroup>(android.R.id.content) ?: return
            if (view.parent !== content) {
                (view.parent as? ViewGroup)?.removeView(view)
                content.addView(view, FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, helper.fxGravity.gravity))
            }
            view.visibility = View.VISIBLE
            if (!initialised) {
                initialised = true
                helper.viewLifecycle?.initView(view)
            }
        }

        fun hide() {
            val view = helper.layoutView ?: return
            (view.parent as? ViewGroup)?.removeView(view)
        }

        fun isShow(): Boolean = helper.layoutView?.parent != null

        fun getView(): View? = helper.layoutView
    }
}
