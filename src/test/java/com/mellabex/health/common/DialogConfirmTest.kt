/*
 * Checks under Robolectric that confirming one of the app's dialogs passes the dialog's value to
 * the caller's block, and that dialogs still shown are gone after the activity is recreated. Each
 * test opens dialogs on the host activity, idles the main looper so the fragment transaction
 * commits, and then acts on the dialog's own views.
 */
package com.mellabex.health.common

import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import com.mellabex.health.R
import com.mellabex.health.tools.newAlertDialog
import com.mellabex.health.tools.newInputDialog
import com.mellabex.health.tools.newListDialog
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A dialog's confirm hands its value back to the caller's block. */
@RunWith(RobolectricTestRunner::class)
class DialogConfirmTest {

    /**
     * A bare CommonActivity subclass that gives the dialogs a fragment manager to attach to; its
     * layout id is 0.
     */
    class HostActivity : CommonActivity() {
        override fun setViewLayout() = 0
    }

    /**
     * JUnit creates a new test-class instance for each test, so every test starts with its own
     * freshly set-up activity.
     */
    private val controller = Robolectric.buildActivity(HostActivity::class.java).setup()
    /**
     * A getter rather than a stored value, so after recreate() it returns the rebuilt activity
     * instead of the destroyed one.
     */
    private val host get() = controller.get()

    private fun shownDialog(): DialogFragment {
        // Showing a DialogFragment commits asynchronously, so the looper must run first; single()
        // then fails the test if no dialog or more than one dialog is shown.
        shadowOf(Looper.getMainLooper()).idle()
        return host.supportFragmentManager.fragments.filterIsInstance<DialogFragment>().single()
    }

    @Test
    fun distancePickerConfirmedUnchangedHandsBackTheRadiusItOpenedAt() {
        var picked = 0
        DistancePickerDialogFragment.show(host.supportFragmentManager, 500) { picked = it }
        shownDialog().requireView().findViewById<View>(R.id.confirm).performClick()
        assertEquals(500, picked)
    }

    @Test
    fun inputDialogConfirmHandsBackTheTypedText() {
        var typed: String? = null
        host.newInputDialog(R.string.sos_contact, R.string.plz_input_contact_name, confirm = { typed = it.toString() })
        val view = shownDialog().requireView()
        view.findViewById<EditText>(R.id.inputContent).setText("Mum")
        view.findViewById<View>(R.id.confirm).performClick()
        assertEquals("Mum", typed)
    }

    /** Rotation or a process restore recreates the screen: the shown dialogs close instead of crashing it. */
    @Test
    fun inputListAndAlertDialogsCloseWhenTheScreenIsRecreated() {
        host.newInputDialog(R.string.sos_contact, R.string.plz_input_contact_name)
        host.newListDialog(listOf("Mum"), {}) { it }
        host.newAlertDialog(R.string.sos_contact)
        shadowOf(Looper.getMainLooper()).idle()
        // Recreating destroys and rebuilds the activity; the assertion below requires that none of
        // the three dialog fragments come back with it.
        controller.recreate()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(emptyList<DialogFragment>(), host.supportFragmentManager.fragments.filterIsInstance<DialogFragment>())
    }
}
