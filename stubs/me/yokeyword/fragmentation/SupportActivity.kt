// Stand-in for Fragmentation's SupportActivity (me.yokeyword.fragmentation), written from this app's
// calls; the library is not served here. An AppCompatActivity that loads root fragments into a
// container, shows one of several, finds them by class, and sends back to the visible fragment first:
// when that fragment does not handle it, the fragment is popped, or the activity finishes when it is
// the last one.
package me.yokeyword.fragmentation

import android.os.Bundle
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment

open class SupportActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        onBackPressedDispatcher.addCallback(object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() = onBackPressedSupport()
        })
    }

    /** The visible fragment on top of the stack, or null when none is loaded. */
    val topFragment: ISupportFragment?
        get() = FragmentStack.top(supportFragmentManager) as ISupportFragment?

    open fun onBackPressedSupport() {
        val top = FragmentStack.top(supportFragmentManager)
        if (top != null && (top as ISupportFragment).onBackPressedSupport()) return
        // Whether back pops is read from the remembered previous fragment, where Fragmentation
        // counts back stack entries. A root fragment has no previous, so back finishes the
        // activity.
        if (top != null && FragmentStack.hasPrevious(supportFragmentManager, top)) {
            FragmentStack.pop(supportFragmentManager, top)
        } else {
            ActivityCompat.finishAfterTransition(this)
        }
    }

    fun loadRootFragment(containerId: Int, toFragment: ISupportFragment) =
        FragmentStack.loadRoot(supportFragmentManager, containerId, listOf(toFragment as Fragment), 0)

    /** Adds all fragments to the container and shows only the one at showPosition. */
    fun loadMultipleRootFragment(containerId: Int, showPosition: Int, vararg toFragments: ISupportFragment?) =
        FragmentStack.loadRoot(
            supportFragmentManager, containerId, toFragments.map { it as Fragment }, showPosition
        )

    /** Shows showFragment and hides hideFragment, or every other fragment of its container. */
    fun showHideFragment(showFragment: ISupportFragment, hideFragment: ISupportFragment? = null) =
        FragmentStack.showHide(supportFragmentManager, showFragment as Fragment, hideFragment as Fragment?)

    /** Puts toFragment in the place of the top fragment; with addToBackStack that one stays below. */
    fun replaceFragment(toFragment: ISupportFragment, addToBackStack: Boolean) {
        val top = FragmentStack.top(supportFragmentManager) ?: return
        FragmentStack.start(top, toFragment as Fragment, keep = addToBackStack)
    }

    @Suppress("UNCHECKED_CAST")
    fun <T : ISupportFragment> findFragment(fragmentClass: Class<T>): T? =
        supportFragmentManager.fragments.firstOrNull { it.javaClass == fragmentClass } as T?
}
