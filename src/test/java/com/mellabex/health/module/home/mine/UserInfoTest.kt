/*
 * Tests the profile screen for the user's own record and for a relative's, and reads every change
 * back from the fake server. profile opens the screen without arg1 for oneself or with a
 * relative's id, and info rows are read through their funExtra text. Nickname and sex go through
 * the edit screen or dialogs. The avatar goes through the shared picker and then the crop screen.
 * SOS numbers go through SosEditActivity, and they are checked against the relative's userConfigs
 * entry.
 */
package com.mellabex.health.module.home.mine

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mellabex.health.R
import com.mellabex.health.common.CropImageActivity
import com.mellabex.health.mmkv.UserConfigMMKV
import com.mellabex.health.module.data.DataTestKit
import com.mellabex.health.module.launch.toast
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import server.str

/** J18: one's own profile and a relative's, as the Me tab and the family list open them. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class UserInfoTest {

    private val kit = DataTestKit("10001")

    @After
    fun tearDown() = kit.stop()

    /**
     * arg1 is put only when uid is given. Without it the screen shows one's own profile, as the
     * first test reads.
     */
    private fun profile(uid: String? = null): UserInfoActivity =
        kit.open(Intent(kit.app, UserInfoActivity::class.java).apply { uid?.let { putExtra("arg1", it) } })

    private fun rows(a: Activity, id: Int): List<View> {
        val list = a.findViewById<RecyclerView>(id)
        // measure(0, 0) passes UNSPECIFIED specs, so the list sizes to its content before layout
        // binds the rows.
        list.measure(0, 0); list.layout(0, 0, 1000, 4000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun extra(a: Activity, list: Int, row: Int) = rows(a, list)[row].findViewById<TextView>(R.id.funExtra).text.toString()

    private fun <T> server(block: server.State.() -> T): T = synchronized(kit.server.state) { kit.server.state.block() }

    /**
     * first throws when the user has no userConfigs entry. The sos field is one string of numbers
     * joined by a comma and a space.
     */
    private fun sos(uid: String) = server { list("userConfigs").first { it.str("uid") == uid }.str("sos") }

    @Test
    fun ownNicknameIsEditedAndTheAvatarIsCroppedUploadedAndShownByUrl() {
        val a = profile()
        // Row 0 of the first list is the nickname.
        assertTrue(kit.idle { extra(a, R.id.userInfo1RecyclerView, 0) == "Li Ming" })
        rows(a, R.id.userInfo1RecyclerView)[0].performClick()
        val edit = kit.open<UserInfoEditActivity>(kit.nextStarted())
        assertEquals("Li Ming", edit.findViewById<EditText>(R.id.inputEdit).text.toString())
        edit.findViewById<EditText>(R.id.inputEdit).setText("Ming")
        kit.tap(edit, R.id.commit)
        // The edit screen has no real link to the profile here, so its result intent is handed
        // back by hand as the answer to the edit request.
        shadowOf(a).receiveResult(Intent(a, UserInfoEditActivity::class.java), Activity.RESULT_OK, shadowOf(edit).resultIntent)
        assertTrue(kit.idle { extra(a, R.id.userInfo1RecyclerView, 0) == "Ming" })
        assertEquals("Ming", server { user("10001")!!.str("nickName") })
        // Row 2 of the first list opens the sex dialog.
        kit.tap(rows(a, R.id.userInfo1RecyclerView)[2])
        assertTrue(kit.idle { kit.dialog(a)?.view != null })
        kit.tap(kit.dialog(a)!!.requireView().findViewById(R.id.female))
        kit.tap(kit.dialog(a)!!.requireView().findViewById(R.id.confirm))
        // Female is stored as sex 0.
        assertTrue(kit.idle { server { user("10001")!!["sex"].asInt } == 0 })

        // picker -> crop -> upload through the storage -> the profile keeps the object's URL
        shadowOf(kit.app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        kit.tap(a, R.id.userAvatar)
        val picked = pickFromGallery(kit, a, byteArrayOf(1, 2, 3, 4))
        // After the pick, the screen starts the crop screen for a result. Starts queued before it
        // are skipped.
        val crop = generateSequence { shadowOf(a).nextStartedActivityForResult?.intent }
            .first { it.component?.className == CropImageActivity::class.java.name }
        // The crop answer carries the path of the file to upload in arg1.
        shadowOf(a).receiveResult(crop, Activity.RESULT_OK, Intent().putExtra("arg1", picked.absolutePath))
        // The upload and the profile save are asynchronous. The avatar becomes a URL whose key
        // starts with avatar/10001/.
        assertTrue(kit.idle { server { user("10001")!!.str("avatar") }?.startsWith("https://storage.example/avatar/10001/") == true })
        val key = server { user("10001")!!.str("avatar") }!!.removePrefix("https://storage.example/")
        // The stored object must hold the picked bytes' content as the fake storage records it.
        assertEquals("AQIDBA==", server { list("ossObjects").first { it.str("key") == key }.str("content") })
        // The locally cached user takes the same URL.
        assertTrue(kit.idle { UserConfigMMKV.user?.avatar == "https://storage.example/$key" })

        // a change the server refuses shows its message and no "Saved"
        server { relations.removeIf { it.str("mainUserId") == "10001" && it.str("familyUserId") == "10001" } }
        // Clears earlier toasts, including any earlier success toast, so the check below sees only
        // this change.
        ShadowToast.reset()
        kit.tap(rows(a, R.id.userInfo1RecyclerView)[2])
        assertTrue(kit.idle { kit.dialog(a)?.view != null })
        kit.tap(kit.dialog(a)!!.requireView().findViewById(R.id.male))
        kit.tap(kit.dialog(a)!!.requireView().findViewById(R.id.confirm))
        // The server's refusal message is shown as is.
        assertTrue(kit.idle { toast() == "not a family member" })
        assertFalse(ShadowToast.showedToast(kit.app.getString(R.string.modify_success)))
    }

    @Test
    fun sosNumbersOfARelativeAreAddedReplacedAndDeleted() {
        // Relative 10002 starts with one SOS number.
        val a = profile("10002")
        val list = a.findViewById<RecyclerView>(R.id.sosContactRecyclerView)
        assertTrue(kit.idle { list.adapter?.itemCount == 1 })
        kit.tap(a, R.id.addSosContact)
        val add = kit.open<SosEditActivity>(kit.nextStarted())
        add.findViewById<EditText>(R.id.phoneEdit).setText("13900000003")
        kit.tap(add, R.id.save)
        assertTrue(kit.idle { add.isFinishing })
        // The new number is appended after the existing one.
        assertEquals("13900000002, 13900000003", sos("10002"))

        // editing replaces the number in place; keeping the number is no duplicate
        val edit = kit.open<SosEditActivity>(Intent(kit.app, SosEditActivity::class.java)
            .putExtra("arg1", "13900000002").putExtra("arg3", arrayOf("13900000002", "13900000003")).putExtra("arg4", "10002"))
        // arg1 is the number being edited, arg3 all current numbers and arg4 the relative.
        // Entering a number another entry already holds is refused, so the screen stays open.
        edit.findViewById<EditText>(R.id.phoneEdit).setText("13900000003")
        kit.tap(edit, R.id.save)
        assertFalse(edit.isFinishing)
        edit.findViewById<EditText>(R.id.phoneEdit).setText("13900000004")
        kit.tap(edit, R.id.save)
        assertTrue(kit.idle { edit.isFinishing })
        // The edited number keeps its position in the list.
        assertEquals("13900000004, 13900000003", sos("10002"))
        // The result hands the whole new list back to the caller.
        assertEquals(listOf("13900000004", "13900000003"), shadowOf(edit).resultIntent.getStringArrayExtra("arg1")!!.toList())

        // the delete is saved, not only taken off the screen
        val again = profile("10002")
        val rows = again.findViewById<RecyclerView>(R.id.sosContactRecyclerView)
        assertTrue(kit.idle { rows.adapter?.itemCount == 2 })
        rows(again, R.id.sosContactRecyclerView)[0].findViewById<View>(R.id.sosDelete).performClick()
        kit.confirmShown(again)
        assertTrue(kit.idle { rows.adapter!!.itemCount == 1 })
        // Deleting row 0 leaves only the second number on the server.
        assertEquals("13900000003", sos("10002"))
    }

    @Test
    fun deletingARelativeUnbindsItAndGoesBackToOneself() {
        // The relative is the selected family member before the deletion.
        UserConfigMMKV.setCurrentFamilyId("10002")
        val a = profile("10002")
        // On a relative's profile, the app bar's right text is the delete action.
        kit.tap(a, R.id.appBarRightText)
        kit.confirmShown(a)
        assertTrue(kit.idle { a.isFinishing })
        assertTrue(server { relations.none { it.str("mainUserId") == "10001" && it.str("familyUserId") == "10002" } })
        // Deleting the selected relative switches the selection back to the user's own id.
        assertEquals("10001", UserConfigMMKV.selectedFamilyId)
    }
}
