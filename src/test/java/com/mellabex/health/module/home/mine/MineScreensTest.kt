/*
 * Drives the Me-tab sub-screens under Robolectric against the fake server that DataTestKit runs,
 * and checks both what each screen shows and what the server state holds afterwards. Each test
 * opens a screen with the kit's open extension. It then acts through taps, typed text or slider
 * values, and waits with kit.idle until a condition holds. Server state is read through the server
 * helper, which holds the state's lock. JUnit builds a new instance per test method, so every test
 * gets its own kit, and tearDown stops that kit.
 */
package com.mellabex.health.module.home.mine

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.slider.Slider
import com.mellabex.health.R
import com.mellabex.health.mmkv.UserConfigMMKV
import com.mellabex.health.module.data.DataTestKit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import server.str

/** J19 phone / e-mail, J22 feedback, J24 followers, J29 favourites, J30 daily goals. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class MineScreensTest {

    /**
     * The id given here is the user whose server record the tests read back after each change.
     */
    private val kit = DataTestKit("10001")

    @After
    fun tearDown() = kit.stop()

    /**
     * Runs block on the fake server's state while holding its monitor, so a read or edit here
     * never interleaves with another holder of that lock.
     */
    private fun <T> server(block: server.State.() -> T): T = synchronized(kit.server.state) { kit.server.state.block() }

    /**
     * Measures at an exact 1000 px width and at most 4000 px height, then lays the list out, so
     * the RecyclerView binds rows before childCount is read. A list never laid out has no
     * children. Only attached children are returned, not every adapter item.
     */
    private fun rows(a: Activity, id: Int): List<View> {
        val list = a.findViewById<RecyclerView>(id)
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST))
        list.layout(0, 0, 1000, 4000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /**
     * Null while no adapter is set, so an idle condition comparing it with a number stays false
     * until data arrives.
     */
    private fun count(a: Activity, id: Int) = a.findViewById<RecyclerView>(id).adapter?.itemCount

    /**
     * Prefers the text of the custom toast layout's toastText view. A plain text toast has no such
     * view, so the helper falls back to the toast's own text.
     */
    private fun toast(): String? = ShadowToast.getLatestToast()?.view?.findViewById<TextView>(R.id.toastText)?.text?.toString()
        ?: ShadowToast.getTextOfLatestToast()

    private fun type(a: Activity, id: Int, text: String) = a.findViewById<EditText>(id).setText(text)

    /**
     * Runs the whole code flow for one field. It asks for a code, waits until the fake server has
     * one for value, types that code back, commits, and expects RESULT_OK plus the user record's
     * field equal to value. field picks both the input id and the record key, and any field other
     * than "email" uses the phone input.
     */
    private fun changeOf(action: Int, field: String, value: String) {
        val a = kit.open<ChangePhoneOrEmailActivity>(Intent(kit.app, ChangePhoneOrEmailActivity::class.java).putExtra("arg1", action))
        type(a, if (field == "email") R.id.emailInput else R.id.phoneInput, value)
        kit.tap(a, R.id.getAuthCode)
        // The code arrives asynchronously, so the test waits for the server to hold one before
        // reading it.
        assertTrue(kit.idle { server { smsCode(value) } != null })
        type(a, R.id.authCodeInput, server { smsCode(value)!! })
        kit.tap(a, R.id.commit)
        assertTrue(kit.idle { a.isFinishing })
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        assertEquals(value, server { user("10001")!!.str(field) })
    }

    @Test
    fun ownEmailAndPhoneAreChangedWithTheCodeSentToThem() {
        changeOf(ChangePhoneOrEmailActivity.ACTION_CHANGE_EMAIL, "email", "ming@example.org")
        changeOf(ChangePhoneOrEmailActivity.ACTION_CHANGE_PHONE, "phone", "13900000009")
    }

    @Test
    fun feedbackTextAndPictureAreUploadedThenThanked() {
        // Grants camera and storage up front so the image picker opens without a permission
        // prompt.
        shadowOf(kit.app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val a = kit.open<FeedbackActivity>(FeedbackActivity::class.java)
        // An empty commit is refused with a toast, and no feedback reaches the server.
        kit.tap(a, R.id.commit)
        assertEquals(a.getString(R.string.plz_input_feedback), toast())
        assertTrue(server { list("feedback").isEmpty() })

        // Row 0 is the add tile, and tapping it opens the picker that pickFromGallery waits for.
        rows(a, R.id.attachmentRecyclerView)[0].performClick()
        pickFromGallery(kit, a, byteArrayOf(5, 6, 7))
        // Two items: the picked picture and the add tile that stays after it.
        assertEquals(2, count(a, R.id.attachmentRecyclerView))
        type(a, R.id.feedbackContent, "The sleep chart stays empty")
        kit.tap(a, R.id.commit)
        assertTrue(kit.idle { kit.dialog(a) is FeedbackCommitDialogFragment })
        // single() also asserts that exactly one feedback entry was stored.
        val sent = server { list("feedback").single() }
        assertEquals("The sleep chart stays empty", sent.str("content"))
        // The pictures field holds a URL. Stripping the storage prefix leaves the object key under
        // which the fake storage kept the upload.
        val key = sent.str("pictures")!!.removePrefix("https://storage.example/")
        assertTrue(key.startsWith("feedback/10001/"))
        // The object under that key must hold the picked bytes' content as the fake storage
        // records it.
        assertEquals("BQYH", server { list("ossObjects").single { it.str("key") == key }.str("content") })
        // Confirming the thank-you dialog is what closes the screen.
        kit.dialog(a)!!.requireView().findViewById<View>(R.id.confirm).performClick()
        assertTrue(kit.idle { a.isFinishing })
    }

    @Test
    fun aFollowerIsListedAndUnlinked() {
        val a = kit.open<PeopleFollowMeActivity>(PeopleFollowMeActivity::class.java)
        // The list loads asynchronously, so the count check doubles as the wait for one follower.
        assertTrue(kit.idle { count(a, R.id.relativeBindRecyclerView) == 1 })
        val row = rows(a, R.id.relativeBindRecyclerView)[0]
        assertEquals("Zhang Wei", row.findViewById<TextView>(R.id.userName).text.toString())
        assertEquals("2026-03-08", row.findViewById<TextView>(R.id.bindTime).text.toString())
        row.findViewById<View>(R.id.delUser).performClick()
        // Unlinking asks for confirmation first, and nothing changes until it is confirmed.
        kit.confirmShown(a)
        assertTrue(kit.idle { count(a, R.id.relativeBindRecyclerView) == 0 })
        // The server relation with 10003 as main user and 10001 as family user must be gone, not
        // only the row on screen.
        assertTrue(server { relations.none { it.str("mainUserId") == "10003" && it.str("familyUserId") == "10001" } })
    }

    @Test
    fun checkedFavouritesAreDeletedInEditMode() {
        val a = kit.open<MyFavoriteActivity>(MyFavoriteActivity::class.java)
        assertTrue(kit.idle { count(a, R.id.favoriteRecyclerView) == 2 })
        // Checkboxes stay hidden outside edit mode.
        assertEquals(View.GONE, rows(a, R.id.favoriteRecyclerView)[0].findViewById<View>(R.id.favoriteCheckBox).visibility)
        kit.tap(a, R.id.appBarRightText)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.editLayout).visibility)
        // nothing checked: nothing to confirm
        kit.tap(a, R.id.delete)
        // No dialog shows that the delete button did nothing while no row was checked.
        assertNull(kit.dialog(a))
        rows(a, R.id.favoriteRecyclerView)[0].findViewById<View>(R.id.favoriteCheckBox).performClick()
        kit.tap(a, R.id.delete)
        kit.confirmShown(a)
        assertTrue(kit.idle { count(a, R.id.favoriteRecyclerView) == 1 })
        assertEquals("A steady weight", rows(a, R.id.favoriteRecyclerView)[0].findViewById<TextView>(R.id.articleTitle).text.toString())
        // The removed favourite stays in the server list with status 2 rather than being dropped.
        assertEquals(2, server { list("favoriteArticles").first { it.str("duid") == "a6101" }["status"].asInt })
    }

    /** Ends a drag on [slider] at [value], as a finger lifted there does. */
    private fun dragTo(slider: Slider, value: Float) {
        // Maps value linearly onto the track: x = trackSidePadding + (value - valueFrom) /
        // (valueTo - valueFrom) * trackWidth. valueFrom lands at the left padding and valueTo at
        // padding + trackWidth. For example, with a range of 0 to 20000, the value 10000 lands at
        // the middle of the track.
        val x = slider.trackSidePadding + (value - slider.valueFrom) / (slider.valueTo - slider.valueFrom) * slider.trackWidth
        // The vertical middle of the view, so the touch falls on the track.
        val y = slider.height / 2f
        val t = SystemClock.uptimeMillis()
        // A down and an up at the same point and time. The up ends the touch as a lifted finger
        // does, so the slider's touch listeners run, which setting value directly does not do.
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach {
            slider.dispatchTouchEvent(MotionEvent.obtain(t, t, it, x, y, 0))
        }
    }

    @Test
    fun dailyGoalsAreSavedAndShownAgain() {
        val a = kit.open<GoalSettingActivity>(GoalSettingActivity::class.java)
        // Goals load asynchronously, so the first check doubles as the wait.
        assertTrue(kit.idle { kit.text(a, R.id.stepGoal) == "8000" })
        assertEquals(listOf("8.0", "5.0"), listOf(kit.text(a, R.id.sleepLengthGoal), kit.text(a, R.id.distanceGoal)))
        // nothing to save until a goal was moved
        assertFalse(a.findViewById<View>(R.id.confirm).isEnabled)
        // These three are set without a touch. The step slider below is dragged, as a user moves
        // it.
        a.findViewById<Slider>(R.id.sleepSlider).value = 7.5f
        a.findViewById<Slider>(R.id.calSlider).value = 1800f
        a.findViewById<Slider>(R.id.distanceSlider).value = 7.5f
        dragTo(a.findViewById(R.id.stepSlider), 10000f)
        assertEquals("10000", kit.text(a, R.id.stepGoal))
        kit.tap(a, R.id.confirm)
        assertTrue(kit.idle { a.isFinishing })
        val user = server { user("10001")!! }
        // Stored units differ from the shown ones. Sleep 7.5 is saved as 450 (7.5 × 60), calories
        // 1800 as 1800000 (× 1000), and distance 7.5 as 7500 (× 1000). Steps are saved as shown.
        assertEquals(listOf(10000, 450, 1800000, 7500), listOf("stepTarget", "sleepTarget", "calorieTarget", "distanceTarget").map { user[it].asInt })
        // The local config records that goals were set.
        assertTrue(UserConfigMMKV.targetFlagSet)

        // A second screen must read the saved goals back. It is ready once the calorie goal shows
        // 1800.
        val again = kit.open(GoalSettingActivity::class.java) { kit.text(it, R.id.calGoal) == "1800" }
        assertEquals(listOf("10000", "7.5", "1800", "7.5"),
            listOf(R.id.stepGoal, R.id.sleepLengthGoal, R.id.calGoal, R.id.distanceGoal).map { kit.text(again, it) })
    }
}
