/*
 * Activity that shows the image given as the intent's data URI, lets the user rotate it and pick a
 * crop area, and returns the cropped file's path. The crop runs asynchronously, and
 * onCropImageComplete reports the result to the caller and finishes.
 */
package com.mellabex.health.common

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.canhub.cropper.CropImageView
import com.mellabex.health.R
import com.mellabex.health.tools.newAlertDialog

class CropImageActivity : CommonActivity(), CropImageView.OnCropImageCompleteListener {

    private val uri: Uri? by lazy { intent.data }

    override fun initialize() {
        val uri = this.uri
        // Without a URI there is nothing to crop, so the toolbar is dimmed, its buttons are
        // disabled and an alert whose callback finishes the activity is shown.
        if (uri == null) {
            findViewById<LinearLayout>(R.id.actionToolBar).alpha = .5f
            findViewById<TextView>(R.id.cancelCropping).isEnabled = false
            findViewById<ImageView>(R.id.rotateImage).isEnabled = false
            findViewById<TextView>(R.id.confirmCropping).isEnabled = false
            newAlertDialog(R.string.load_res_failed, { finish() }, {}, R.string.i_know, 0)
        } else {
            findViewById<CropImageView>(R.id.cropImageView).setImageUriAsync(uri)
        }
    }

    override fun bindEvent() {
        findViewById<CropImageView>(R.id.cropImageView).setOnCropImageCompleteListener(this)
        findViewById<TextView>(R.id.cancelCropping).also {
            it.setOnClickListener { finish() }
        }
        findViewById<ImageView>(R.id.rotateImage).also {
            it.setOnClickListener {
                // Each tap turns the image a further 90 degrees counterclockwise.
                findViewById<CropImageView>(R.id.cropImageView).rotateImage(-90)
            }
        }
        findViewById<TextView>(R.id.confirmCropping).also {
            it.setOnClickListener {
                // The crop runs in the background; its result arrives in onCropImageComplete
                // through the listener set above.
                findViewById<CropImageView>(R.id.cropImageView).croppedImageAsync()
            }
        }
    }

    /**
     * A path is returned under the "arg1" extra with RESULT_OK; if no file path can be obtained,
     * RESULT_CANCELED is set instead, and the activity finishes in both cases.
     */
    override fun onCropImageComplete(view: CropImageView, result: CropImageView.CropResult) {
        (result.getUriFilePath(this))?.let { path ->
            Intent().also {
                it.putExtra("arg1", path)
                setResult(Activity.RESULT_OK, it)
            }
            finish()
        } ?: return (setResult(Activity.RESULT_CANCELED).also {
            finish()
        })
    }

    override fun setViewLayout() = R.layout.activity_crop_image
}
