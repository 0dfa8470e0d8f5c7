// Stand-in for Fragmentation's SupportFragment (me.yokeyword.fragmentation), written from this app's
// calls; the library is not served here. An AndroidX fragment that is told when it becomes the visible
// one (onLazyInitView once, then onSupportVisible / onSupportInvisible) and that starts, replaces and
// pops fragments of its own container (see FragmentStack), with results between them.
package me.yokeyword.fragmentation

import android.content.Context
import android.os.Bundle
import androidx.fragment.app.Fragment

open class SupportFragment : Fragment(), ISupportFragment {

    protected lateinit var _mActivity: SupportActivity

    private var savedState: Bundle? = null
    private var lazyInitDone = false
    private var supportVisible = false

    /** The result code and data given to setFragmentResult, handed on when this fragment is popped. */
    internal var result: Pair<Int, Bundle?>? = null
        private set

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Left unset under a host that is not a SupportActivity; only reading it then fails.
        (context as? SupportActivity)?.let { _mActivity = it }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        savedState = savedInstanceState
    }

    override fun onResume() {
        super.onResume()
        // Only this fragment's own hidden flag counts here. Fragmentation also holds back
        // onSupportVisible for child fragments of an invisible parent and for fragments whose
        // user-visible hint is false, as in a ViewPager.
        if (!isHidden) dispatchSupportVisible(true)
    }

    override fun onPause() {
        dispatchSupportVisible(false)
        super.onPause()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (isResumed) dispatchSupportVisible(!hidden)
    }

    private fun dispatchSupportVisible(visible: Boolean) {
        if (visible == supportVisible) return
        supportVisible = visible
        if (!visible) {
            onSupportInvisible()
            return
        }
        if (!lazyInitDone) {
            lazyInitDone = true
            onLazyInitView(savedState)
        }
        onSupportVisible()
    }

    override fun onLazyInitView(savedInstanceState: Bundle?) {}

    override fun onSupportVisible() {}

    override fun onSupportInvisible() {}

    override fun onBackPressedSupport(): Boolean = false

    override fun setFragmentResult(resultCode: Int, bundle: Bundle?) {
        result = resultCode to bundle
    }

    override fun onFragmentResult(requestCode: Int, resultCode: Int, data: Bundle?) {}

    /** Runs runnable on the main thread after the work already queued there (as View.post). */
    fun post(runnable: Runnable) {
        android.os.Handler(android.os.Looper.getMainLooper()).post(runnable)
    }

    /** Opens toFragment over this one; back (or pop) comes back here. */
    fun start(toFragment: ISupportFragment) = FragmentStack.start(this, toFragment as Fragment)

    /** Like start; when toFragment is popped, onFragmentResult gets requestCode and its result. */
    fun startForResult(toFragment: ISupportFragment, requestCode: Int) =
        FragmentStack.start(this, toFragment as Fragment, requestCode = requestCode)

    /** Opens toFragment in place of this one, which is removed. */
    fun startWithPop(toFragment: ISupportFragment) =
        FragmentStack.start(this, toFragment as Fragment, keep = false)

    /** Puts toFragment in this one's place; with addToBackStack this one stays below it. */
    fun replaceFragment(toFragment: ISupportFragment, addToBackStack: Boolean) =
        FragmentStack.start(this, toFragment as Fragment, keep = addToBackStack)

    /** Removes the top fragment of this one's container and shows the one below it. */
    fun pop() {
        val fm = parentFragmentManager
        FragmentStack.pop(fm, FragmentStack.top(fm, id) ?: this)
    }
}
