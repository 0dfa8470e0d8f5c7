// Stand-in for Fragmentation's ISupportFragment (me.yokeyword.fragmentation), written from this app's
// calls; the library is not served here. The callbacks that the fragment stack of SupportActivity /
// SupportFragment drives, and the result codes passed to setFragmentResult.
package me.yokeyword.fragmentation

import android.os.Bundle

/**
 * Fragmentation's interface has many more members, such as getSupportDelegate, extraTransaction
 * and onCreateFragmentAnimator; only these six are declared here.
 */
interface ISupportFragment {

    companion object {
        const val RESULT_CANCELED = 0
        const val RESULT_OK = -1
    }

    /** Once, just before the first onSupportVisible. */
    fun onLazyInitView(savedInstanceState: Bundle?)

    /** The fragment became the visible one (shown, resumed, or uncovered by a pop). */
    fun onSupportVisible()

    /** The fragment stopped being visible (hidden, paused, or covered by a started fragment). */
    fun onSupportInvisible()

    /** True when the fragment handled back itself; false lets the activity pop it or finish. */
    fun onBackPressedSupport(): Boolean

    /** Kept until this fragment is popped, then handed to the fragment that started it for result. */
    fun setFragmentResult(resultCode: Int, bundle: Bundle?)

    /** Delivered to the starting fragment when the fragment it started for result is popped. */
    fun onFragmentResult(requestCode: Int, resultCode: Int, data: Bundle?)
}
