/*
 * Base fragment that inflates the layout a subclass names, then runs its setup hooks once the
 * fragment's lazy initialisation fires. onLazyInitView calls initialize, bindEvent and doExtra in
 * that order, and stops early if the host activity is finishing or destroyed. Subclasses get
 * helpers that fill in shared app-bar views if the layout has them, extensions that create view
 * models scoped to the activity or to a chosen owner, and progress-dialog calls forwarded to a
 * CommonActivity host.
 */
package com.mellabex.health.common

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelLazy
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner

import com.google.android.material.appbar.MaterialToolbar
import com.zenlenix.jkit.UIKit
import com.mellabex.health.R

import me.yokeyword.fragmentation.SupportActivity
import me.yokeyword.fragmentation.SupportFragment

abstract class CommonFragment : SupportFragment(), Toolbar.OnMenuItemClickListener,
    DialogInterface.OnDismissListener {

    protected open fun initialize() {}
    protected open fun bindEvent() {}
    protected open fun doExtra() {}

    /**
     * Return a layout resource id; returning 0 falls back to the superclass view instead of
     * inflating.
     */
    protected abstract fun setViewLayout(): Int

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val resource = setViewLayout()
        return if (resource != 0) inflater.inflate(resource, container, false)
        else super.onCreateView(inflater, container, savedInstanceState)
    }

    /**
     * Between hooks the host activity is checked again, so a hook that finishes the activity (for
     * example, initialize) stops the later hooks from touching a dying screen.
     */
    override fun onLazyInitView(savedInstanceState: Bundle?) {
        super.onLazyInitView(savedInstanceState)

        initialize()
        if (supportActivity.isFinishing or supportActivity.isDestroyed) {
            return
        }
        bindEvent()
        if (supportActivity.isFinishing or supportActivity.isDestroyed) {
            return
        }
        doExtra()
    }

    /**
     * Both the toolbar title and the separate app-bar text view are set, and either one is skipped
     * if the layout lacks it or the view is not yet created.
     */
    protected fun setAppBarTitle(strId: Int) {
        view?.findViewById<MaterialToolbar>(R.id.toolbar)?.setTitle(strId)
        view?.findViewById<TextView>(R.id.appBarTitle)?.setText(strId)
    }

    protected fun setAppBarTitle(string: String) {
        view?.findViewById<MaterialToolbar>(R.id.toolbar)?.title = string
        view?.findViewById<TextView>(R.id.appBarTitle)?.text = string
    }

    /**
     * Makes visible and sets the same image on both the regular and the collapsed right-hand
     * app-bar buttons, whichever exist.
     */
    protected fun setAppBarOptionButton(imgResId: Int) {
        view?.findViewById<ImageView>(R.id.appBarRightButton)?.apply {
            UIKit.visible(this)
            setImageResource(imgResId)
        }
        view?.findViewById<ImageView>(R.id.collapseAppBarRightButton)?.apply {
            UIKit.visible(this)
            setImageResource(imgResId)
        }
    }

    val supportActivity: SupportActivity
        @JvmName("supportActivity") get() = _mActivity

    fun getSupportActivity(): SupportActivity = supportActivity

    /**
     * The view model lives in the hosting activity's store, so fragments of the same activity
     * share one instance; the factory defaults to the receiver fragment's default factory.
     */
    inline fun <reified VM : ViewModel> Fragment.activityScopeViewModels(
        noinline factoryProducer: (() -> ViewModelProvider.Factory)? = null
    ): Lazy<VM> {
        val factoryPromise = factoryProducer ?: {
            defaultViewModelProviderFactory
        }

        return ViewModelLazy(VM::class, { requireActivity().viewModelStore }, factoryPromise)
    }

    /**
     * The owner defaults to the receiver fragment itself, giving a view model that lives only as
     * long as that fragment's store.
     */
    inline fun <reified VM : ViewModel> Fragment.fragmentScopeViewModels(
        noinline ownerProducer: () -> ViewModelStoreOwner = { this },
        noinline factoryProducer: (() -> ViewModelProvider.Factory)? = null
    ): Lazy<VM> {
        val factoryPromise = factoryProducer ?: {
            defaultViewModelProviderFactory
        }

        return ViewModelLazy(VM::class, { ownerProducer().viewModelStore }, factoryPromise)
    }

    /**
     * Returning false reports the menu item as not handled; subclasses override to consume clicks.
     */
    override fun onMenuItemClick(item: MenuItem?): Boolean {
        return false
    }

    override fun onDismiss(dialog: DialogInterface?) {

    }

    /**
     * These dialog helpers do nothing and return null when the host activity is not a
     * CommonActivity.
     */
    open fun setProgressDialogText(
        content: String
    ) = (activity as? CommonActivity)?.setProgressDialogText(content = content)

    open fun showProgressDialog(
        message: String,
        cancelable: Boolean = false
    ) = (activity as? CommonActivity)?.showProgressDialog(message, cancelable)

    open fun showProgressDialog(
        stringId: Int,
        cancelable: Boolean = false
    ) = (activity as? CommonActivity)?.showProgressDialog(stringId, cancelable)

    open fun dismissProgressDialog() =
        (activity as? CommonActivity)?.dismissProgressDialog()
}
