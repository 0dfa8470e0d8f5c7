/*
 * Checks that the home screen's health tab follows its member tabs. The test opens HomeActivity
 * with the first-use guide marked seen and switches to the health tab. It waits until the web view
 * has loaded the signed-in member's page and the empty head shows. Selecting the second member tab
 * must reload the page with that member's id, store it as the selected family id, and fill the
 * risk chips with exactly that member's risks from the server's grade records.
 */
package com.mellabex.health.module.home.health

import android.os.Looper
import android.view.View
import android.webkit.WebView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.mellabex.health.R
import com.mellabex.health.common.WearMethodDialogFragment
import com.mellabex.health.mmkv.AppConfigMMKV
import com.mellabex.health.mmkv.UserConfigMMKV
import com.mellabex.health.module.data.DataTestKit
import com.mellabex.health.module.h5.BaseJsInterface
import com.mellabex.health.module.home.HomeActivity
import com.mellabex.health.module.home.health.adapter.RiskChipAdapter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import server.str
import java.time.Duration

/** The health tab (J14): risk chips and the web health page of the member picked in its tabs. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class HealthTabTest {

    private val kit = DataTestKit("10001")

    /**
     * Null until the test builds the screen, so tearDown skips it if the test failed before that.
     */
    private var screen: ActivityController<HomeActivity>? = null

    /** The home screen is destroyed after the test: its fragments observe the app-wide member choice. */
    @After
    fun tearDown() {
        // runCatching keeps a teardown failure from hiding the test result and still lets kit.stop
        // run.
        screen?.let { runCatching { it.pause().stop().destroy() } }
        kit.stop()
    }

    /**
     * Flattens the riskList of every grade record of the member and sorts it, so record order and
     * grouping do not matter; duplicates are kept.
     */
    private fun risks(uid: String) = synchronized(kit.server.state) {
        kit.server.state.list("gradeRecords").filter { it.str("familyUserId") == uid }
            .flatMap { g -> g["riskList"].asJsonArray.map { it.asString } }.sorted()
    }

    @Test
    fun risksAndPageFollowTheMemberTabs() {
        // Set before the activity is built, so the guide dialog does not open over the tabs.
        AppConfigMMKV.hasShowFirstUseGuide = true
        shadowOf(Looper.getMainLooper()).idle()
        val activity = Robolectric.buildActivity(HomeActivity::class.java).setup().also { screen = it }.get()
        activity.findViewById<TabLayout>(R.id.homeTabLayout).getTabAt(1)!!.select()
        val health = activity.supportFragmentManager.fragments.filterIsInstance<HealthFragment>().first().requireView()
        val web = health.findViewById<WebView>(R.id.healthWebView)
        val chips = health.findViewById<RecyclerView>(R.id.riskRecyclerView)
        val tabs = health.findViewById<TabLayout>(R.id.healthUserTabLayout)
        // Both member tabs and the first page load must be in place before the JS interface or the
        // empty head is checked.
        assertTrue(kit.idle { tabs.tabCount == 2 && shadowOf(web).lastLoadedUrl?.endsWith("familyUserId=10001") == true })
        assertTrue(shadowOf(web).getJavascriptInterface("basic") is BaseJsInterface)
        // No watch of one's own: the empty head offers the wear-method help.
        assertTrue(kit.idle { health.findViewById<View>(R.id.healthHeadEmptyLayout).visibility == View.VISIBLE })
        health.findViewById<View>(R.id.checkWearMethod).performClick()
        assertTrue(kit.idle { kit.dialog(activity) is WearMethodDialogFragment })

        tabs.getTabAt(1)!!.select()
        // A plain idle does not run delayed messages, so each poll also moves the clock 50 ms; on
        // failure the message shows the last URL and tab.
        assertTrue("${shadowOf(web).lastLoadedUrl} ${tabs.selectedTabPosition}", kit.idle { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); shadowOf(web).lastLoadedUrl?.endsWith("familyUserId=10002") == true })
        assertEquals("10002", UserConfigMMKV.selectedFamilyId)
        // Empty and null names are dropped and the rest sorted, so the list matches risks().
        val shown = { (chips.adapter as RiskChipAdapter).collection.orEmpty().mapNotNull { it.name }.filter { it.isNotEmpty() }.sorted() }
        assertTrue(kit.idle { chips.visibility == View.VISIBLE && shown() == risks("10002") })
    }
}
