/*
 * Covers the check-up report screens in ReportAnalyzeActivity: opening one report's interpretation
 * from the list, uploading a new report with a picked picture, refusing an upload with no picture,
 * and opening the picker after the camera is granted late. The tests reach the fragment on top
 * through kit.top, its lists through kit.rows, and wait on named conditions with kit.waitFor. The
 * seed holds one report, so the list shows one row, and an accepted upload adds a second report on
 * the server.
 */
package com.mellabex.health.module.reportAnalyze

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.test.core.app.ApplicationProvider
import com.mellabex.health.App
import com.mellabex.health.R
import com.mellabex.health.module.healthDoc.DocTestKit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/** J34: the check-up report list, one report's interpretation, and the upload, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class ReportAnalyzeTest {

    private val kit = DocTestKit()
    private val app: App = ApplicationProvider.getApplicationContext()

    @After
    fun tearDown() = kit.stop()

    private fun openUpload(): ReportAnalyzeActivity {
        val activity = kit.start(ReportAnalyzeActivity::class.java)
        // The seed has exactly one report, so the list is ready once it shows one item.
        kit.waitFor("the list") { kit.rows(kit.top(activity), R.id.clinicalReportRecyclerView).adapter!!.itemCount == 1 }
        kit.click(kit.top(activity), R.id.uploadReport)
        kit.waitFor("the upload page") { kit.top(activity) is ReportUploadFragment && kit.top(activity).view != null }
        return activity
    }

    /** Picks a picture as the image picker's gallery tile hands it over. */
    private fun pickPicture(activity: ReportAnalyzeActivity, bytes: ByteArray) {
        // Row 0 of the picture list opens the picker.
        kit.clickRow(kit.rows(kit.top(activity), R.id.reportImgRecyclerView), index = 0)
        kit.waitFor("the picker") { kit.dialog(activity)?.view != null }
        val tiles = arrayListOf<View>()
        // Tiles are found by content description, and single fails unless exactly one tile matches
        // gallery.
        kit.dialog(activity)!!.requireView().findViewsWithText(tiles, "gallery", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
        kit.click(tiles.single())
        val file = File(app.cacheDir, "picked.jpg").apply { writeBytes(bytes) }
        // The gallery tile starts an activity for a result, which the test answers with OK and a
        // file Uri, the way a gallery hands a picture back.
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        kit.idle()
    }

    @Test
    fun listOpensTheInterpretationWithItsPictures() {
        val activity = kit.start(ReportAnalyzeActivity::class.java)
        kit.clickRow(kit.rows(kit.top(activity), R.id.clinicalReportRecyclerView), index = 0)
        // The result fragment must be on top and its list must hold one item before its fields are
        // read.
        kit.waitFor("the report") { kit.top(activity) is ReportAnalyzeResultFragment && kit.rows(kit.top(activity), R.id.reportResultRecyclerView).adapter!!.itemCount == 1 }
        val result = kit.top(activity)
        assertEquals("Report date: 2026-11-02 09:30", kit.text(result, R.id.reportDate))
        assertEquals("Remark: Yearly check-up", kit.text(result, R.id.reportRemark))
        assertEquals(1, kit.rows(result, R.id.pictureRecyclerView).adapter!!.itemCount)
        assertEquals(View.GONE, result.requireView().findViewById<View>(R.id.interpretFlagTip).visibility)
    }

    @Test
    fun uploadSendsPicturesToStorageThenTheReport() {
        // Both permissions are granted up front, so the picker opens without a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val activity = openUpload()
        kit.click(kit.top(activity), R.id.reportRemark)
        // The remark dialog is confirmed with Fasting, which must later appear as the server
        // report's remarks.
        kit.confirm(activity, "Fasting")
        pickPicture(activity, byteArrayOf(1, 2, 3))
        // One picked picture takes the list from one item to two.
        assertEquals(2, kit.rows(kit.top(activity), R.id.reportImgRecyclerView).adapter!!.itemCount)
        kit.click(kit.top(activity), R.id.commit)
        kit.waitFor("the success page") { kit.top(activity) is ReportUploadSuccessFragment }
        // The new report is the last one in the server's list.
        val report = kit.list("reports").last()
        assertEquals("Fasting", report["remarks"].asString)
        // The picture URL is the storage host plus an object key. The key must sit under user
        // 10001's folder, and the storage record with that key must hold the picked bytes.
        val key = report["pictures"].asString.removePrefix("https://storage.example/")
        assertTrue(key.startsWith("surveyReport/10001/"))
        assertEquals("AQID", kit.list("ossObjects").single { it["key"].asString == key }["content"].asString)
        kit.click(kit.top(activity), R.id.iKnow)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun uploadWithNoPictureIsRefused() {
        val activity = openUpload()
        kit.click(kit.top(activity), R.id.commit)
        kit.waitFor("the refusal") { kit.toast() == activity.getString(R.string.please_upload_at_least_one) }
        // A refused upload leaves only the seed's report.
        assertEquals(1, kit.list("reports").size)
    }

    @Test
    fun grantingTheCameraAfterTheRequestOpensThePicker() {
        val activity = openUpload()
        kit.clickRow(kit.rows(kit.top(activity), R.id.reportImgRecyclerView), index = 0)
        kit.confirm(activity)                                    // the app's note on why it asks
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Calls the fragment's result handler directly with both permissions granted, since 0 is
        // PackageManager.PERMISSION_GRANTED.
        kit.top(activity).onRequestPermissionsResult(3, arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE), intArrayOf(0, 0))
        kit.idle()
        assertTrue(kit.dialog(activity) is com.kroegerama.imgpicker.BottomSheetImagePicker)
    }
}
