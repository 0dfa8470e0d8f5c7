package com.mellabex.health.module.home.main

import android.Manifest
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.liys.view.LineProView
import com.mellabex.health.R
import com.mellabex.health.common.FirstUseGuideDialogFragment
import com.mellabex.health.common.UpgradeDialogFragment
import com.mellabex.health.entity.AppUpgradeInfo
import com.mellabex.health.mmkv.AppConfigMMKV
import com.mellabex.health.mmkv.UserConfigMMKV
import com.mellabex.health.module.data.DataTestKit
import com.mellabex.health.module.data.bloodPressure.BloodPressureDataSummaryXtActivity
import com.mellabex.health.module.device.UserWatchInfoActivity
import com.mellabex.health.module.family.FamilyManageActivity
import com.mellabex.health.module.home.HomeActivity
import com.mellabex.health.module.launch.SplashScreenActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import java.time.LocalDate

/** The home tab (J10) as sign-in opens it, against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class HomeTest {

    private val kit = DataTestKit("10001")

    /**
     * Keeps every screen built, since one test opens two.
     */
    private val screens = mutableListOf<ActivityController<HomeActivity>>()

    /** Home screens are destroyed after each test: their fragments observe the app-wide member choice. */
    @After
    fun tearDown() {
        // Each destroy is wrapped on its own, so one failing screen does not stop the others or
        // kit.stop.
        screens.forEach { runCatching { it.pause().stop().destroy() } }
        kit.stop()
    }

    private fun open(guideSeen: Boolean = true): HomeActivity {
        // The flag is stored before the activity exists, and the idle first runs any work already
        // posted.
        AppConfigMMKV.hasShowFirstUseGuide = guideSeen
        shadowOf(Looper.getMainLooper()).idle()
        return Robolectric.buildActivity(HomeActivity::class.java).setup().also { screens += it }.get()
    }

    private fun HomeActivity.home(): View =
        supportFragmentManager.fragments.filterIsInstance<HomeFragment>().first().requireView()

    /**
     * A view holder exists only once the position is laid out; the message names the row on
     * failure.
     */
    private fun row(list: RecyclerView, position: Int): View {
        assertTrue("row $position", kit.idle { list.findViewHolderForAdapterPosition(position) != null })
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * Counts the member's messages with readState 0, the number the message tab's badge should
     * show.
     */
    private fun unread(uid: String) = synchronized(kit.server.state) {
        kit.server.state.list("messages").count { it.str("uid") == uid && it["readState"].asInt == 0 }
    }

    @Test
    fun overviewFollowsTheMemberTabs() {
        // The blood-oxygen card links to a web page (the member's cards are made from the templates).
        synchronized(kit.server.state) {
            // The template is edited before the screen opens, so the card built from it carries
            // the link.
            kit.server.state.list("cardTemplates").first { it.str("cardType") == "SpO2" }.addProperty("link", "https://m.health.example/spo2?x=1")
        }
        val activity = open()
        val home = activity.home()
        val tabs = home.findViewById<TabLayout>(R.id.userTabLayout)
        val cards = home.findViewById<RecyclerView>(R.id.healthCardRecyclerView)
        // Both tabs and all six cards must be there before any row is read.
        assertTrue(kit.idle { tabs.tabCount == 2 && cards.adapter!!.itemCount == 6 })
        // The account itself wears no watch: the report sample shows instead of the watch status.
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.reportSample).visibility)
        // the Exercise card: today's two walks summed, their kcal, a bar against the step goal of 8000
        assertTrue(kit.idle { row(cards, 4).findViewById<TextView>(R.id.content).text.toString() == "6500 steps" })
        assertEquals("230.0cal", row(cards, 4).findViewById<TextView>(R.id.itemLabel).text.toString())
        val steps = row(cards, 4).findViewById<ViewGroup>(R.id.itemChartLayout).getChildAt(0) as LineProView
        // The bar takes the summed steps as progress and the step goal as its maximum.
        assertEquals(6500.0 to 8000.0, steps.progress to steps.maxProgress)

        tabs.getTabAt(1)!!.select()
        val watchText = { home.findViewById<TextView>(R.id.textWatchStatus).text.toString() }
        // The watch status arrives through delayed work, so the clock must move. The message shows
        // the text, selected id and tab on failure.
        assertTrue("${watchText()} ${UserConfigMMKV.selectedFamilyId} ${tabs.selectedTabPosition}", waitMoving { watchText() == "76%" })
        assertEquals("10002", UserConfigMMKV.selectedFamilyId)
        assertEquals(View.GONE, home.findViewById<View>(R.id.reportSample).visibility)
        // The expected reading is the member's latest by record time, shown as value1/value2 mmHg.
        val bp = kit.readings("bp").filter { it.str("uid") == "10002" }.maxByOrNull { server.recordTime(it) }!!
        val bpText = "${bp["value1"].asInt}/${bp["value2"].asInt} mmHg"
        assertTrue(kit.idle { row(cards, 1).findViewById<TextView>(R.id.content).text.toString() == bpText })
        // the blood-pressure bar keeps its own height after the step bar was sized
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, row(cards, 1).findViewById<ViewGroup>(R.id.itemChartLayout).getChildAt(0).layoutParams.height)
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.bellTip).visibility)
        // The badge counts unread messages of the account, 10001, not of the selected member.
        assertTrue(kit.idle { activity.findViewById<TabLayout>(R.id.homeTabLayout).getTabAt(2)!!.badge?.number == unread("10001") })

        assertEquals(BloodPressureDataSummaryXtActivity::class.java.name, clickStarts(row(cards, 1)).component!!.className)
        // The card keeps its link's own query and appends the member id with "&".
        assertEquals("https://m.health.example/spo2?x=1&familyUserId=10002", clickStarts(row(cards, 2)).getStringExtra("arg1"))
        assertEquals(CardEditActivity::class.java.name, clickStarts(home.findViewById(R.id.editCardShow)).component!!.className)
        assertEquals(FamilyManageActivity::class.java.name, clickStarts(home.findViewById(R.id.familyBtn)).component!!.className)
        val watch = clickStarts(home.findViewById(R.id.imgWatchStatus))
        assertEquals(UserWatchInfoActivity::class.java.name to "10002", watch.component!!.className to watch.getStringExtra("arg1"))
        // The newest report has the smallest daysAgo; its date must appear in the portrait page's
        // URL.
        val latest = synchronized(kit.server.state) {
            kit.server.state.list("dailyReports").filter { it.str("familyUserId") == "10002" }.minOf { it["daysAgo"].asLong }
        }
        // The URL itself is passed as the failure message on the next line.
        val portrait = clickStarts(home.findViewById(R.id.healthProgressLayout)).getStringExtra("arg1")!!
        assertTrue(portrait, portrait.contains("pageType=1&date=${LocalDate.now().minusDays(latest)}&familyUserId=10002"))
        val history = clickStarts(home.findViewById(R.id.checkHisAnalyze))
        assertEquals(HealthHistoryActivity::class.java.name to "10002", history.component!!.className to history.getStringExtra("arg1"))
    }

    /** Waits with the clock moving on, so that delayed main-thread work runs too. */
    private fun waitMoving(done: () -> Boolean) = kit.idle { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); done() }

    /** The screen a click starts; a click while the page still loads only says so, so it is tried again. */
    private fun clickStarts(view: View): Intent {
        // Up to three clicks, each waiting for a started activity. Peeking leaves the intent in
        // place for nextStarted to take.
        repeat(3) {
            view.performClick()
            if (kit.idle { shadowOf(kit.app).peekNextStartedActivity() != null }) return kit.nextStarted()
        }
        throw AssertionError("nothing was started")
    }

    @Test
    fun bellListsThePreWarningsAndOpensOne() {
        val home = open().home()
        home.findViewById<View>(R.id.bellBtn).performClick()
        // The bell shows a popup window, so it is found through the application's shadow rather
        // than the fragment manager.
        assertTrue(kit.idle { shadowOf(kit.app).latestPopupWindow != null })
        val list = shadowOf(kit.app).latestPopupWindow.contentView.findViewById<RecyclerView>(R.id.preWarnRecyclerView)
        assertTrue(kit.idle { (list.adapter?.itemCount ?: 0) > 0 })
        row(list, 0).performClick()
        val started = kit.nextStarted()
        assertEquals(PreMsgDetailActivity::class.java.name, started.component!!.className)
        // The first row's message pid is passed as a long "arg1".
        assertEquals(102L, started.getLongExtra("arg1", 0))
    }

    @Test
    fun firstUseGuideComesOnceAndTheUpgradeDialogAfterIt() {
        // These static fields outlive the test, so finally resets them even when an assertion
        // fails.
        SplashScreenActivity.hasNewVersion = true
        SplashScreenActivity.latestVersionInfo = AppUpgradeInfo("9.0.0", 90000000, "https://download.example/app.apk", "Fixes")
        try {
            val first = open(guideSeen = false)
            assertTrue(kit.idle { kit.dialog(first) is FirstUseGuideDialogFragment })
            // The flag is set as soon as the guide shows.
            assertTrue(AppConfigMMKV.hasShowFirstUseGuide)
            // Three seconds of looper time gives a delayed upgrade dialog the chance to appear; it
            // must not come while the guide is showing.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
            assertFalse(first.supportFragmentManager.fragments.any { it is UpgradeDialogFragment })

            // A second screen with the guide already seen shows the upgrade dialog and no guide.
            val second = open()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
            assertTrue(kit.dialog(second) is UpgradeDialogFragment)
            assertFalse(second.supportFragmentManager.fragments.any { it is FirstUseGuideDialogFragment })
        } finally {
            SplashScreenActivity.hasNewVersion = false
            SplashScreenActivity.latestVersionInfo = null
        }
    }

    @Test
    fun positionIsUploadedOnlyWhenLocationIsAlreadyAllowed() {
        // toList copies the rows under the lock, so later reads do not race with the server.
        val locations = { synchronized(kit.server.state) { kit.server.state.list("locations").toList() } }
        // The system property supplies the position the test expects; finally clears it so it does
        // not reach other tests.
        System.setProperty("health.location", "39.9042,116.4074")
        try {
            val cards = open().home().findViewById<RecyclerView>(R.id.healthCardRecyclerView)
            assertTrue(kit.idle { cards.adapter!!.itemCount > 0 })
            // Without the permission nothing is uploaded, even after the cards have loaded.
            assertTrue(locations().isEmpty())

            // Granting alone uploads nothing on the open screen; a new home screen must be opened.
            shadowOf(kit.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
            open()
            assertTrue(kit.idle { locations().isNotEmpty() })
            // Exactly one position is uploaded for the account. Its latitude must match within
            // 0.001 and is also stored in AppConfigMMKV.
            assertEquals("10001", locations().single().str("familyUserId"))
            assertEquals(39.9042, locations().single()["lat"].asDouble, 1e-3)
            assertEquals(39.9042, AppConfigMMKV.lat, 1e-6)
        } finally {
            System.clearProperty("health.location")
        }
    }
}
