// Stand-in for Fragmentation's fragment-stack handling (me.yokeyword.fragmentation), written from this
// app's calls; the library is not served here. Fragments live in one container of a FragmentManager;
// a started fragment is added over the one that started it, which is hidden, and remembers it (by tag,
// in its arguments) so that a pop can remove it and show that one again. Transactions are committed
// at once (commitNow) so that results are there when the call returns.
package me.yokeyword.fragmentation

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import java.util.UUID

internal object FragmentStack {

    private const val KEY_PREVIOUS = "fragmentation:previous"
    private const val KEY_REQUEST_CODE = "fragmentation:requestCode"
    private const val KEY_RESULT_TARGET = "fragmentation:resultTarget"

    private fun newTag(fragment: Fragment) = fragment.javaClass.name + "#" + UUID.randomUUID()

    private fun args(fragment: Fragment): Bundle =
        fragment.arguments ?: Bundle().also { fragment.arguments = it }

    /**
     * Runs the transaction now. While the manager is itself busy (a call from inside a lifecycle
     * callback) it is committed to run right after; once the state is saved the exception goes to the
     * handler installed with Fragmentation.builder(), or is thrown when there is none.
     */
    fun commit(fm: FragmentManager, block: FragmentTransaction.() -> Unit) {
        val transaction = fm.beginTransaction().apply(block)
        try {
            transaction.commitNow()
        } catch (e: IllegalStateException) {
            if (fm.isStateSaved || fm.isDestroyed) {
                Fragmentation.default?.exceptionHandler?.invoke(e) ?: throw e
            } else {
                transaction.commit()
            }
        }
    }

    /** The fragments of the stack, oldest first, in one container (or all containers for 0). */
    fun supportFragments(fm: FragmentManager, containerId: Int = 0): List<Fragment> =
        fm.fragments.filter { it is ISupportFragment && it.isAdded && (containerId == 0 || it.id == containerId) }

    /** The visible fragment on top: the last one added that is not hidden. */
    fun top(fm: FragmentManager, containerId: Int = 0): Fragment? =
        supportFragments(fm, containerId).lastOrNull { !it.isHidden }

    fun previous(fm: FragmentManager, fragment: Fragment): Fragment? =
        fragment.arguments?.getString(KEY_PREVIOUS)?.let { fm.findFragmentByTag(it) }

    fun loadRoot(fm: FragmentManager, containerId: Int, fragments: List<Fragment>, showPosition: Int) {
        commit(fm) {
            fragments.forEachIndexed { i, fragment ->
                add(containerId, fragment, newTag(fragment))
                if (i != showPosition) hide(fragment)
            }
        }
    }

    fun showHide(fm: FragmentManager, show: Fragment, hide: Fragment?) {
        val toHide = if (hide != null) listOf(hide)
        else supportFragments(fm, show.id).filter { it !== show && !it.isHidden }
        commit(fm) {
            toHide.forEach { hide(it) }
            show(show)
        }
    }

    /**
     * Adds to over from, in from's container. from is hidden and stays below (keep) or is removed;
     * a removed from hands its own place in the stack on to to.
     */
    fun start(from: Fragment, to: Fragment, keep: Boolean = true, requestCode: Int? = null) {
        val fm = from.parentFragmentManager
        val toArgs = args(to)
        val previousTag = if (keep) from.tag else from.arguments?.getString(KEY_PREVIOUS)
        if (previousTag != null) toArgs.putString(KEY_PREVIOUS, previousTag) else toArgs.remove(KEY_PREVIOUS)
        if (requestCode != null) {
            toArgs.putInt(KEY_REQUEST_CODE, requestCode)
            toArgs.putString(KEY_RESULT_TARGET, from.tag)
        }
        commit(fm) {
            // Nothing is put on the FragmentManager back stack, unlike Fragmentation, which adds
            // each start to it. Here the stack lives only in the tags kept in arguments, so
            // popBackStack does not undo a start.
            add(from.id, to, newTag(to))
            if (keep) hide(from) else remove(from)
        }
    }

    fun hasPrevious(fm: FragmentManager, fragment: Fragment) = previous(fm, fragment) != null

    /**
     * Removes fragment and shows the one below it; when it was started for result, the fragment that
     * started it then gets the result set with setFragmentResult (RESULT_CANCELED when none was set).
     */
    fun pop(fm: FragmentManager, fragment: Fragment) {
        val previous = previous(fm, fragment)
        val arguments = fragment.arguments
        val target = arguments?.getString(KEY_RESULT_TARGET)?.let { fm.findFragmentByTag(it) }
        commit(fm) {
            remove(fragment)
            previous?.let { show(it) }
        }
        if (target is ISupportFragment && arguments.containsKey(KEY_REQUEST_CODE)) {
            val result = (fragment as? SupportFragment)?.result
            target.onFragmentResult(
                arguments.getInt(KEY_REQUEST_CODE),
                result?.first ?: ISupportFragment.RESULT_CANCELED,
                result?.second
            )
        }
    }
}
