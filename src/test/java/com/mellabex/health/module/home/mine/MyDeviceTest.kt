/*
 * Tests the my-devices screen and the two ways of adding a device, for user 10001's watch and
 * glucometer. Rows are laid out so their texts can be read. Each screen a tap starts is checked
 * through started(), which pairs the class name with the arg1 and arg2 extras. addMenu reaches the
 * screen's lazily built popup through reflection and calls its item callback directly, so the
 * popup never has to be shown.
 */
package com.mellabex.health.module.home.mine

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mellabex.health.R
import com.mellabex.health.common.ListPopupView
import com.mellabex.health.module.bind.BindWatchActivity
import com.mellabex.health.module.data.DataTestKit
import com.mellabex.health.module.data.bloodSugar.glucometer.BindGlucometerActivity
import com.mellabex.health.module.device.UserWatchInfoActivity
import com.mellabex.health.module.scan.ScanQRCodeActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** J25: my devices, and adding one through the device types or a scan. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class MyDeviceTest {

    private val kit = DataTestKit("10001")

    @After
    fun tearDown() = kit.stop()

    /**
     * Lays the list out at 1000 px wide and at most 4000 px high so its rows exist as children.
     */
    private fun rows(a: Activity, id: Int): List<View> {
        val list = a.findViewById<RecyclerView>(id)
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST))
        list.layout(0, 0, 1000, 4000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun text(row: View, id: Int) = row.findViewById<TextView>(id).text.toString()

    /**
     * Pops the next started intent. An extra that is absent reads as null, as in the glucometer
     * bind started from the type list.
     */
    private fun started(): Pair<String, List<String?>> = kit.nextStarted().let { i ->
        i.component!!.className to listOf(i.getStringExtra("arg1"), i.getStringExtra("arg2"))
    }

    /** The "+" popup's choice [index] (0 scan, 1 device types), as a tap on that row makes it. */
    private fun addMenu(a: MyDeviceActivity, index: Int) {
        kit.tap(a, R.id.appBarRightButton)
        // A by-lazy property is kept in a field with the $delegate suffix. Reading its Lazy value
        // builds the popup if it was not built yet.
        val popup = MyDeviceActivity::class.java.getDeclaredField("listPopupView\$delegate").apply { isAccessible = true }
            .get(a).let { (it as Lazy<*>).value as ListPopupView }
        popup.onItemClick!!(index)
        kit.idle { true }
    }

    @Test
    fun devicesAreListedOpenedAndAnUnboundOneDeleted() {
        val a = kit.open<MyDeviceActivity>(MyDeviceActivity::class.java)
        assertTrue(kit.idle { a.findViewById<RecyclerView>(R.id.myDeviceRecyclerView).adapter?.itemCount == 2 })
        // Destructuring needs at least two rows, with the watch first and the meter second.
        val (watch, meter) = rows(a, R.id.myDeviceRecyclerView)
        assertEquals(listOf("Health Watch MF3", a.getString(R.string.binded), "76%"), listOf(text(watch, R.id.watchName), text(watch, R.id.watchStatus), text(watch, R.id.watchBatteryValue)))
        assertEquals(listOf("Glucometer", a.getString(R.string.unbind)), listOf(text(meter, R.id.watchName), text(meter, R.id.watchStatus)))

        watch.findViewById<View>(R.id.myDeviceItemLayout).performClick()
        // The watch opens its info screen with the user id first and the device number second.
        assertEquals(UserWatchInfoActivity::class.java.name to listOf("10001", "865000000000017"), started())
        meter.findViewById<View>(R.id.myDeviceItemLayout).performClick()
        // The unbound meter asks for confirmation before the bind screen opens with its serial
        // first and the user id second.
        kit.confirmShown(a)
        assertEquals(BindGlucometerActivity::class.java.name to listOf("BSG000000009", "10001"), started())

        // a bound device is refused before anything is sent
        watch.findViewById<View>(R.id.delDevice).performClick()
        // Runs what the tap posted so the toast is shown before it is read.
        kit.idle { true }
        assertEquals(a.getString(R.string.unbind_before_deleting), ShadowToast.getTextOfLatestToast())
        // No dialog shows that no delete was offered for the bound watch.
        assertNull(kit.dialog(a))
        meter.findViewById<View>(R.id.delDevice).performClick()
        kit.confirmShown(a)
        assertTrue(kit.idle { a.findViewById<RecyclerView>(R.id.myDeviceRecyclerView).adapter?.itemCount == 1 })
        // The meter was the only userDevices entry on the server, so that list is now empty.
        assertTrue(synchronized(kit.server.state) { kit.server.state.list("userDevices").isEmpty() })
    }

    @Test
    fun aDeviceIsAddedThroughTheDeviceTypesOrAScan() {
        val a = kit.open<MyDeviceActivity>(MyDeviceActivity::class.java)
        addMenu(a, 1)
        // Opens the started intent as a real activity so its list can load.
        val types = kit.open<DeviceTypeListActivity>(kit.nextStarted())
        assertTrue(kit.idle { types.findViewById<RecyclerView>(R.id.deviceTypeRecyclerView).adapter?.itemCount == 5 })
        val rows = rows(types, R.id.deviceTypeRecyclerView)
        assertEquals(listOf("Health Watch MF3", "Health Watch L18", "Health Watch MF2", "Glucometer", "Blood pressure monitor"), rows.map { text(it, R.id.title) })
        rows[3].performClick()
        // From the type list there is no serial yet, so arg1 is null.
        assertEquals(BindGlucometerActivity::class.java.name to listOf(null, "10001"), started())
        rows[0].performClick()
        assertEquals(BindWatchActivity::class.java.name, started().first)

        addMenu(a, 0)
        // The scan is started for a result, and an answer carrying the number in arg1 is what a
        // finished scan returns.
        val scan = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(ScanQRCodeActivity::class.java.name, scan.component!!.className)
        shadowOf(a).receiveResult(scan, Activity.RESULT_OK, Intent().putExtra("arg1", "865000000000025"))
        kit.idle { true }
        // Skips other queued starts up to the bind screen. The scanned number comes second, after
        // the user id.
        assertEquals(BindWatchActivity::class.java.name to listOf("10001", "865000000000025"), generateSequence { kit.nextStarted() }
            .map { it.component!!.className to listOf(it.getStringExtra("arg1"), it.getStringExtra("arg2")) }.first { it.first == BindWatchActivity::class.java.name })
    }
}
