/*
 * One Robolectric test opens the activity dashboard as account 10001 and checks today's totals,
 * the step target and the year tab. It then follows the link to the footprint map. The totals are
 * computed by the server, so the first read of each one goes through kit.idle before the plain
 * asserts.
 */
package com.mellabex.health.module.data.sport

import android.content.Intent
import com.google.android.material.tabs.TabLayout
import com.mellabex.health.R
import com.mellabex.health.module.data.DataTestKit
import com.mellabex.health.module.home.mine.MyFootPrintActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SportTest {

    /** The account itself (10001): its watch counted steps today and it has a step target. */
    private val kit = DataTestKit(member = "10001")

    @After
    fun tearDown() = kit.stop()

    @Test
    fun weekShowsTodaysStepsDistanceAndTargetAndLinksToTheFootprints() {
        val a = kit.start<SportDataSummaryActivity>(Intent(kit.app, SportDataSummaryActivity::class.java))
        // 4200 + 2300 steps and 2800 + 1500 m today, summed by the server
        assertTrue(kit.idle { kit.text(a, R.id.stepCount) == "6500" })
        // 2800 + 1500 = 4300 m, shown as 4.30 with the km unit.
        assertEquals("4.30", kit.text(a, R.id.distance))
        assertEquals(kit.app.getString(R.string.km), kit.text(a, R.id.distanceUnit))
        assertTrue(kit.idle { kit.text(a, R.id.stepCountTarget).contains("8000") })
        // the year tab sums the month, dated by its first day
        a.findViewById<TabLayout>(R.id.dateTabLayout).run { selectTab(getTabAt(2)) }
        // The year tab labels the month by its first day, formatted as MM-dd, e.g. "03-01".
        val firstOfMonth = java.time.LocalDate.now().withDayOfMonth(1).format(java.time.format.DateTimeFormatter.ofPattern("MM-dd"))
        assertTrue(kit.idle { kit.text(a, R.id.stepCountDate) == firstOfMonth })
        // The year figure equals today's 6500 steps.
        assertEquals("6500", kit.text(a, R.id.stepCount))
        kit.click(a, R.id.sportFootPrintLayout)
        val map = kit.nextStarted()
        assertEquals(MyFootPrintActivity::class.java.name, map.component!!.className)
        // The map is opened for the same account, passed as arg1.
        assertEquals("10001", map.getStringExtra("arg1"))
    }
}
