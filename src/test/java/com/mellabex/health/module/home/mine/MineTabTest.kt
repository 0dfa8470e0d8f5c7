/*
 * Checks the Me tab of the home screen: its header for a non-member and then for a member, and
 * which screen each function row starts. meTab opens the home screen and selects tab index 3.
 * Every lookup goes through the single MineFragment's view, because other tabs reuse the same view
 * ids. After each tap, kit.nextStarted reads the intent it started. Membership is changed in
 * server state under its lock, and the tab is then selected again so it shows the new state.
 */
package com.mellabex.health.module.home.mine

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.mellabex.health.R
import com.mellabex.health.module.data.DataTestKit
import com.mellabex.health.module.family.FamilyManageActivity
import com.mellabex.health.module.h5.ShowRechargeActivity
import com.mellabex.health.module.h5.ShowWebActivity
import com.mellabex.health.module.home.HomeActivity
import com.mellabex.health.module.systemSet.SystemSetActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** J17: the Me tab of the home screen. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class MineTabTest {

    private val kit = DataTestKit("10001")

    @After
    fun tearDown() = kit.stop()

    /**
     * Selects tab 3 after setup. kit.idle { true } runs the posted work so the fragment is
     * attached before any lookup.
     */
    private fun meTab(): HomeActivity = kit.open(HomeActivity::class.java).also {
        it.findViewById<TabLayout>(R.id.homeTabLayout).getTabAt(3)!!.select()
        kit.idle { true }
    }

    /** The Me tab's own views (the other tabs have views with the same ids). */
    private fun mine(home: HomeActivity): View = home.supportFragmentManager.fragments.filterIsInstance<MineFragment>().single().requireView()

    private fun text(home: HomeActivity, id: Int) = mine(home).findViewById<TextView>(id).text.toString()

    private fun rows(home: HomeActivity, id: Int): List<View> {
        val list = mine(home).findViewById<RecyclerView>(id)
        // measure(0, 0) passes UNSPECIFIED specs, so the list sizes to its content before layout
        // binds the rows.
        list.measure(0, 0); list.layout(0, 0, 1000, 4000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    @Test
    fun headerShowsNotAMemberUntilMembershipIsSetAndEveryRowOpensItsScreen() {
        val home = meTab()
        assertTrue(kit.idle { text(home, R.id.memberActionBt) == home.getString(R.string.open_immediately) })
        assertEquals("Li Ming", text(home, R.id.userName))
        assertEquals(View.GONE, mine(home).findViewById<View>(R.id.vipFlag).visibility)
        // the health steward is for members: a non-member gets the membership prompt
        kit.tap(rows(home, R.id.mineFun1RecyclerView)[3])
        kit.assertVipPrompt(home)
        kit.dialog(home)!!.dismiss()
        // Drops the starts queued so far, so nextStarted below reads only the row taps.
        shadowOf(kit.app).clearNextStartedActivities()

        // Taps every row of the three lists except the fourth row of the first list, which was
        // checked above. Each started class name is collected in list-then-row order.
        val opened = listOf(R.id.mineFun1RecyclerView, R.id.mineFun2RecyclerView, R.id.mineFun3RecyclerView).flatMap { list ->
            rows(home, list).filterIndexed { i, _ -> !(list == R.id.mineFun1RecyclerView && i == 3) }.map {
                kit.tap(it); kit.nextStarted().component!!.className
            }
        }
        // The order follows the list and then the row position, so adding or moving a row changes
        // this expected list.
        assertEquals(listOf(MyDeviceActivity::class, FamilyManageActivity::class, ShowWebActivity::class, MyFootPrintActivity::class,
            PeopleFollowMeActivity::class, MyFavoriteActivity::class, HealthDocSummaryActivity::class, GoalSettingActivity::class,
            ShowWebActivity::class, FeedbackActivity::class, ShowWebActivity::class, SystemSetActivity::class).map { it.java.name }, opened)
        mine(home).findViewById<View>(R.id.userInfoLayout).performClick()
        assertEquals(UserInfoActivity::class.java.name, kit.nextStarted().component!!.className)
        mine(home).findViewById<View>(R.id.memberActionBt).performClick()
        assertEquals(ShowRechargeActivity::class.java.name, kit.nextStarted().component!!.className)

        // a membership set by the test shows with its expiry when the tab is shown again
        synchronized(kit.server.state) {
            kit.server.state.user("10001")!!.apply {
                addProperty("memberState", 1); addProperty("memberName", "Gold"); addProperty("memberExpiryDate", "2027-06-30")
            }
        }
        // Tab 0 first and then tab 3, because selecting the already selected tab only counts as a
        // reselection.
        home.findViewById<TabLayout>(R.id.homeTabLayout).getTabAt(0)!!.select()
        home.findViewById<TabLayout>(R.id.homeTabLayout).getTabAt(3)!!.select()
        assertTrue(kit.idle { text(home, R.id.memberSubtitle) == "Gold: expires 2027-06-30" })
        assertEquals(home.getString(R.string.renew_update), text(home, R.id.memberActionBt))
        assertEquals(View.VISIBLE, mine(home).findViewById<View>(R.id.vipFlag).visibility)
    }
}
