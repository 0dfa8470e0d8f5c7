/*
 * Drives the QR scan screens under Robolectric. Each test starts a screen through DocTestKit,
 * feeds a decoded string into it with scan, and checks what the screen did. Device screens finish
 * with RESULT_OK and the found IMEI in arg1, which result reads. Bio and glucometer screens hand
 * the text back unchanged. Doctor screens bind a doctor on the kit's server; doctor() and
 * makeMember() read and change that server's user record under its state lock.
 */
package com.mellabex.health.module.scan

import android.Manifest
import android.app.Activity
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.mellabex.health.App
import com.mellabex.health.R
import com.mellabex.health.module.bind.BindWatchActivity
import com.mellabex.health.module.h5.ShowWebActivity
import com.mellabex.health.module.healthDoc.DocTestKit
import com.mellabex.health.module.home.mine.ScanDoctorQRCodeActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

/**
 * J26 and J27. No camera frames come here: each test hands the decoded text to the screen's own
 * decode callback, as the scanner view does.
 */
@RunWith(RobolectricTestRunner::class)
class ScanTest {

    private val kit = DocTestKit()
    private val app: App = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() {
        // The scan screens need the camera permission, and granting it before any screen starts
        // keeps a permission request out of the flow.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // The scanner's beep plays through MediaPlayer; the host's player needs to know the sound.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(100, 0) }
    }

    @After
    fun tearDown() = kit.stop()

    private fun scan(activity: BarcodeCallback, text: String) {
        // The text is wrapped as a QR_CODE Result with no raw bytes or points. Idling the kit
        // afterwards lets the screen's reaction, including any request, run before the caller
        // asserts.
        activity.barcodeResult(BarcodeResult(Result(text, null, null, BarcodeFormat.QR_CODE), null))
        kit.idle()
    }

    /**
     * Precondition: the screen has already finished. This fails unless it finished with RESULT_OK,
     * and it returns the arg1 extra.
     */
    private fun result(activity: Activity): String? {
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        return shadowOf(activity).resultIntent.getStringExtra("arg1")
    }

    @Test
    fun deviceCodeHandsBackTheImei() {
        // The 17-digit value after IMEI: comes back whole, without the SN and trailing fields
        // around it. The second case has no arg1 and uses an imei= form of a 15-digit number.
        val activity = kit.start(ScanQRCodeActivity::class.java, Intent().putExtra("arg1", "10002"))
        scan(activity, "SN:A1;IMEI:86500000000001712;V2")
        assertEquals("86500000000001712", result(activity))
        val short = kit.start(ScanQRCodeActivity::class.java)
        scan(short, "imei=865000000000017")
        assertEquals("865000000000017", result(short))
    }

    @Test
    fun textWithoutAnImeiKeepsScanning() {
        val activity = kit.start(ScanQRCodeActivity::class.java)
        // Text the screen does not take as an IMEI brings up a notice. Confirming the notice must
        // leave the screen open, so a later scan of a bare 15-digit number can still finish it.
        scan(activity, "https://example.org/12345")
        kit.waitFor("the notice") { kit.dialog(activity)?.view != null }
        kit.confirm(activity)
        assertFalse(activity.isFinishing)
        scan(activity, "865000000000017")
        assertEquals("865000000000017", result(activity))
    }

    @Test
    fun howToFindAndEnterByHand() {
        val activity = kit.start(ScanQRCodeActivity::class.java, Intent().putExtra("arg1", "10002"))
        kit.click(activity.findViewById(R.id.toFindQrCode))
        assertEquals(ShowWebActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        kit.click(activity.findViewById(R.id.bindManuallyLayout))
        val bind = shadowOf(activity).nextStartedActivity
        assertEquals(BindWatchActivity::class.java.name, bind.component!!.className)
        // The bind screen gets the arg1 this screen was started with (10002).
        assertEquals("10002", bind.getStringExtra("arg1"))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun bloodPressureAndGlucometerCodesComeBackAsScanned() {
        val bio = kit.start(ScanBioQrCodeActivity::class.java)
        scan(bio, "BP-4G:0012-AB")
        assertEquals("BP-4G:0012-AB", result(bio))
        val glucometer = kit.start(ScanGlucometerQrCodeActivity::class.java)
        scan(glucometer, "GLU 7781")
        assertEquals("GLU 7781", result(glucometer))
    }

    /**
     * The lock is needed because requests the server handles may touch the same state. The result
     * is null while the user has no doctor.
     */
    private fun doctor(): String? = synchronized(kit.server.state) { kit.server.state.user("10001")!!["doctorUid"]?.asString }

    private fun makeMember() = synchronized(kit.server.state) { kit.server.state.user("10001")!!.addProperty("memberState", 1) }

    @Test
    fun scannedDoctorCodeBindsThatDoctor() {
        makeMember()
        val activity = kit.start(ScanDoctorQRCodeActivity::class.java)
        // Only a JSON code with codeType 1 and a uid in stringParam1 binds. Binding is a request,
        // so the test polls until the screen finishes.
        scan(activity, """{"codeType":1,"stringParam1":"doc30002"}""")
        kit.waitFor("the bind") { activity.isFinishing }
        assertEquals("doc30002", doctor())
        assertEquals(activity.getString(R.string.bind_doctor_success), kit.toast())
    }

    @Test
    fun bindManuallyGivesTheDefaultDoctor() {
        makeMember()
        val activity = kit.start(ScanDoctorQRCodeActivity::class.java)
        // The manual path asks for confirmation and then binds doc30001, not a scanned uid.
        kit.click(activity.findViewById(R.id.bindManuallyLayout))
        kit.confirm(activity)
        kit.waitFor("the bind") { activity.isFinishing }
        assertEquals("doc30001", doctor())
    }

    @Test
    fun doctorBindIsRefusedToNonMembers() {
        val activity = kit.start(ScanDoctorQRCodeActivity::class.java)
        scan(activity, """{"codeType":1,"stringParam1":"doc30002"}""")
        kit.waitFor("the answer") { activity.isFinishing }
        assertNull(doctor())
        assertEquals(activity.getString(R.string.bind_doctor_failed), kit.toast())
    }

    @Test
    fun doctorCodesThatAreNotUsableKeepTheScreen() {
        makeMember()
        val activity = kit.start(ScanDoctorQRCodeActivity::class.java)
        // Unparseable text, a wrong codeType and a missing stringParam1 each give the no-result
        // toast, leave the screen open and bind no doctor.
        for (text in listOf("not json", """{"codeType":2,"stringParam1":"doc30002"}""", """{"codeType":1}""")) {
            scan(activity, text)
            assertEquals(activity.getString(R.string.tip_no_result_for_scan), kit.toast())
            assertFalse(activity.isFinishing)
        }
        assertNull(doctor())
    }
}
