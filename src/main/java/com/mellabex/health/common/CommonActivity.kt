/*
 * Provides a base activity whose onCreate fixes the setup order: restore state, set the layout
 * from setViewLayout, then initialize, bindEvent and doExtra. Helpers write app bar titles and
 * icons into whichever standard views the layout has, and color the window from theme attributes.
 * One lazily built loading dialog is shared by the show, update and dismiss methods. A press
 * outside the focused input hides the keyboard, and font scale is pinned to 1.
 */
package com.mellabex.health.common

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.Gravity
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.annotation.StringRes
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelLazy
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.appbar.MaterialToolbar
import com.zenlenix.jkit.ResKit
import com.zenlenix.jkit.UIKit
import com.mellabex.health.R
import me.yokeyword.fragmentation.SupportActivity

abstract class CommonActivity : SupportActivity(), Toolbar.OnMenuItemClickListener,
    DialogInterface.OnDismissListener {

    protected open fun handleSavedInstanceState(savedInstanceState: Bundle?) { }

    abstract fun setViewLayout():Int

    protected open fun initialize() { }

    protected open fun bindEvent() { }

    protected open fun doExtra() { }

    var autoHideKeyboard = true

    /**
     * Final, so subclasses hook in through the open steps; handleSavedInstanceState runs before
     * the layout is set, so only initialize and later steps can find views.
     */
    final override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handleSavedInstanceState(savedInstanceState)
        val viewLayout = setViewLayout()
        // A zero layout id skips setContentView and leaves the content view unset.
        if (viewLayout != 0) {
            setContentView(viewLayout)
        }
        initialize()
        bindEvent()
        doExtra()
    }

    override fun onMenuItemClick(item: MenuItem?): Boolean { return false }

    fun setAppBarTitle(strId: Int) {
        // Each lookup uses a safe call, so a layout with only one of these views updates just that
        // one.
        findViewById<MaterialToolbar?>(R.id.toolbar)?.setTitle(strId)
        findViewById<TextView?>(R.id.appBarTitle)?.setText(strId)
    }

    fun setAppBarTitle(string: String) {
        findViewById<MaterialToolbar?>(R.id.toolbar)?.setTitle(string)
        findViewById<TextView?>(R.id.appBarTitle)?.setText(string)
    }

    protected fun setAppBarOptionButton(imgResId: Int) {
        findViewById<ImageView?>(R.id.appBarRightButton)?.apply {
            UIKit.visible(this)
            setImageResource(imgResId)
        }
        findViewById<ImageView?>(R.id.collapseAppBarRightButton)?.apply {
            UIKit.visible(this)
            setImageResource(imgResId)
        }
    }

    fun setStatusBarColor(attrId: Int) {
        window.statusBarColor = ResKit.forAttrColor(this, attrId)
    }

    protected fun setBackgroundColor(attrId: Int) {
        window.decorView.setBackgroundColor(ResKit.forAttrColor(this, attrId))
    }

    /**
     * Creates the ViewModel lazily from this activity's ViewModelStore on first access; with no
     * factory producer it uses the default factory.
     */
    inline fun <reified VM : ViewModel> ComponentActivity.activityScopeViewModels(
        noinline factoryProducer: (() -> ViewModelProvider.Factory)? = null
    ): Lazy<VM> {
        val factoryPromise = factoryProducer ?: {
            defaultViewModelProviderFactory
        }
        return ViewModelLazy(
            VM::class,
            { viewModelStore },
            factoryPromise
        )
    }

    // 加载中进度框
    private val progressDialog by lazy {
        val view = View.inflate(this, R.layout.dialog_loading_progress, null)
        // Built on first use and reused after that; touching outside cancels it, and dismissal
        // reaches this activity's onDismiss, which subclasses can override.
        Dialog(this, R.style.LoadingDialogTheme).apply {
            setContentView(view)
            setCanceledOnTouchOutside(true)
            setOnDismissListener(this@CommonActivity)
            // Centers the dialog by writing the edited attributes back to the window; with a null
            // window nothing changes.
            window?.attributes?.apply {
                gravity = Gravity.CENTER
            }.also {
                window?.attributes = it
            }
        }
    }

    override fun onDismiss(dialog: DialogInterface?) {}

    /**
     * Calling this before any show still builds the lazy dialog; an IllegalStateException from
     * dismiss is printed and not rethrown.
     */
    open fun dismissProgressDialog() = try {
        progressDialog.run {
            if (isShowing) dismiss()
        }
    } catch (e: IllegalStateException) {
        e.printStackTrace()
    }

    open fun showProgressDialog(
        @StringRes stringId: Int,
        cancelable: Boolean = false
    ) {
        // A zero string id returns without showing anything.
        if (stringId != 0) showProgressDialog(ResKit.strRes(this, stringId), cancelable)
    }

    open fun setProgressDialogText(content: String) {
        // Posted to the UI thread, so callers on other threads can use it.
        runOnUiThread { progressDialog.findViewById<TextView?>(R.id.progressText)?.text = content }
    }

    open fun showProgressDialog(
        message: String,
        cancelable: Boolean = false
    ) {
        // Sets cancelable before show, then writes the message into the shown dialog; any
        // exception is printed, not thrown.
        try {
            progressDialog.apply {
                setCancelable(cancelable)
                show()
            }.findViewById<TextView?>(R.id.progressText)?.text = message
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun dispatchTouchEvent(mv: MotionEvent?): Boolean {
        if (mv == null) {
            return super.dispatchTouchEvent(mv)
        }
        if(autoHideKeyboard && mv.action == MotionEvent.ACTION_DOWN){
            // 获得当前得到焦点的View
            val v: View? = currentFocus
            // Only a down press outside the focused view hides the keyboard, and the event always
            // continues to normal dispatch.
            if (UIKit.isTouchOutsideFocusedInput(v, mv)) {
                UIKit.hideKeyboard(this)
            }
        }
        return super.dispatchTouchEvent(mv)
    }

    override fun attachBaseContext(newBase: Context?) {
        // Overwrites fontScale with 1 on the incoming configuration before attaching, so the
        // system font size setting does not scale this activity's text.
        newBase?.resources?.configuration?.fontScale = 1f
        super.attachBaseContext(newBase)
    }
}
