/*
 * Extension helpers on DataTestKit that the Me-tab tests share: opening an activity through
 * Robolectric, tapping, confirming an alert, and answering the image picker with a gallery result.
 * Each helper runs the looper through the kit's idle before returning, so whatever it posted has
 * already happened.
 */
package com.mellabex.health.module.home.mine

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.fragment.app.FragmentActivity
import com.kroegerama.imgpicker.BottomSheetImagePicker
import com.mellabex.health.R
import com.mellabex.health.module.data.DataTestKit
import java.io.File
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

// Short waits for the Me-tab tests: each runs the looper only until what it waits for holds.

/** Starts the screen of [intent] and runs the looper until [ready] holds (at most 5 s). */
fun <T : Activity> DataTestKit.open(intent: Intent, ready: (T) -> Boolean = { true }): T {
    // The activity class comes from the intent's component, so the intent must be explicit.
    // setup() takes the activity through create, start and resume.
    @Suppress("UNCHECKED_CAST")
    val activity = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<T>, intent).setup().get()
    // Fails with the screen's short class name when ready never holds.
    assertTrue("${intent.component!!.shortClassName} is not ready", idle { ready(activity) })
    return activity
}

fun <T : Activity> DataTestKit.open(cls: Class<T>, ready: (T) -> Boolean = { true }): T = open(Intent(app, cls), ready)

/** Taps [view] and runs what the tap posted to the main looper. */
fun DataTestKit.tap(view: View) {
    view.performClick()
    idle { true }
}

fun DataTestKit.tap(activity: Activity, id: Int) = tap(activity.findViewById<View>(id))

/** Confirms the alert that newAlertDialog shows. */
fun DataTestKit.confirmShown(activity: FragmentActivity) {
    // Waits for the dialog's view, because a dialog fragment has none until its commit has run.
    assertTrue("no alert", idle { dialog(activity)?.view != null })
    tap(dialog(activity)!!.requireView().findViewById<View>(R.id.confirm))
}

/** Picks a picture with [bytes] through the open image picker's gallery tile; answers the picked file. */
fun pickFromGallery(kit: DataTestKit, activity: FragmentActivity, bytes: ByteArray): File {
    // The picker is a dialog fragment, and its view must exist before its tiles can be searched.
    assertTrue(kit.idle { (kit.dialog(activity) as? BottomSheetImagePicker)?.view != null })
    val tiles = arrayListOf<View>()
    // Finds the gallery tile by content description. single() fails if none or more than one tile
    // matches.
    kit.dialog(activity)!!.requireView().findViewsWithText(tiles, "gallery", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION)
    tiles.single().performClick()
    val file = File(kit.app.cacheDir, "picked.jpg").apply { writeBytes(bytes) }
    // Reads queued for-result starts until the GET_CONTENT one and discards the earlier ones. When
    // the queue runs out, the sequence ends and first throws.
    val request = generateSequence { shadowOf(activity).nextStartedActivityForResult?.intent }.first { it.action == Intent.ACTION_GET_CONTENT }
    // Answers the picker as if the file had been chosen in the gallery.
    shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    kit.idle { true }
    return file
}
