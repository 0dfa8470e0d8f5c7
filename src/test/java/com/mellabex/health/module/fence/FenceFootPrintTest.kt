/*
 * Checks the footprint map's day-by-day list and the creation of a geofence for a member. The
 * footprint test opens the map for user 10001 and steps back one day at a time: the kit's data
 * gives three rows for the first day, one for the day before, and an empty day after that. The
 * fence test grants location permission and fixes the position through the health.location
 * property. It then checks that a fence needs a name and that a named fence is stored for member
 * 10002 near that position and listed.
 */
package com.mellabex.health.module.fence

import android.Manifest
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mellabex.health.R
import com.mellabex.health.module.data.DataTestKit
import com.mellabex.health.module.home.mine.MyFootPrintActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** J28 the footprint map by day, J35 a wearer's geofences: list, create (name required), shown again. */
@RunWith(RobolectricTestRunner::class)
class FenceFootPrintTest {

    private val kit = DataTestKit()

    @After
    fun tearDown() {
        // The fence test sets this property, so clearing it keeps the fixed position from carrying
        // into later tests.
        System.clearProperty("health.location")
        kit.stop()
    }

    private fun toast(): String? = ShadowToast.getLatestToast()?.let {
        ShadowToast.getTextOfLatestToast() ?: it.view?.findViewById<TextView>(R.id.toastText)?.text?.toString()
    }

    @Test
    fun footprintsOfEachDayAndTheEmptyDay() {
        val map = kit.start<MyFootPrintActivity>(Intent(kit.app, MyFootPrintActivity::class.java).putExtra("arg1", "10001"))
        val list = map.findViewById<RecyclerView>(R.id.recyclerView)
        assertTrue(kit.idle { list.adapter?.itemCount == 3 })
        kit.click(map, R.id.previousDate)
        assertTrue(kit.idle { list.adapter?.itemCount == 1 })
        kit.click(map, R.id.previousDate)
        assertTrue(kit.idle { map.findViewById<View>(R.id.emptyText)?.isShown == true })
    }

    @Test
    fun fenceNeedsANameThenIsCreatedAroundThePositionAndListed() {
        shadowOf(kit.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // The position is given as latitude,longitude; the saved fence's lat must come out within
        // 0.01 of 30.27.
        System.setProperty("health.location", "30.27,120.15")
        val fences = kit.start<FenceSettingActivity>(Intent(kit.app, FenceSettingActivity::class.java).putExtra("arg1", "10002"))
        // The count before adding lets the last check expect exactly one more row.
        val before = fences.findViewById<RecyclerView>(R.id.fenceRecyclerView).adapter!!.itemCount
        kit.click(fences, R.id.addNewFence)
        assertTrue(kit.idle { fences.findViewById<View>(R.id.commit) != null })
        kit.click(fences, R.id.commit)
        // Committing with no name only shows the fence-name prompt.
        assertEquals(kit.app.getString(R.string.please_input_fence_name), toast())
        fences.findViewById<TextView>(R.id.fenceName).text = "School"
        kit.click(fences, R.id.commit)
        // single throws unless exactly one stored fence is named School.
        val saved = kit.server.state.list("fences").single { it.get("name").asString == "School" }
        assertEquals("10002", saved.get("familyUserId").asString)
        assertEquals(30.27, saved.get("lat").asDouble, 0.01)
        assertTrue(kit.idle { fences.findViewById<RecyclerView>(R.id.fenceRecyclerView)?.adapter?.itemCount == before + 1 })
    }
}
