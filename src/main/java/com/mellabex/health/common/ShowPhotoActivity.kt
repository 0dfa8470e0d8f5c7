/*
 * Shows one image full-screen on a black background, loaded either from a remote URL string or
 * from a content Uri passed in the launching Intent. The two companion showPhoto overloads each
 * put one of these under "arg1" or "arg2", and the lazy properties read them back the first time
 * initialize touches them. A progress bar stays visible until the image loader reports success or
 * failure. Pressing the app bar button or tapping the photo closes the screen.
 */
package com.mellabex.health.common

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri

import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.zenlenix.jkit.invisible
import com.zenlenix.jkit.visible
import com.mellabex.health.R
import com.mellabex.health.image.ImageKit
import com.mellabex.health.tools.forColor
import com.mellabex.health.tools.transparentStatusBar
import kotlinx.android.synthetic.main.activity_show_photo.*

class ShowPhotoActivity : CommonActivity(){

    // A missing extra becomes the empty string, which initialize treats as "no URL to load".
    private val ossUrl: String by lazy { intent.getStringExtra("arg1")?:"" }
    // Null when "arg2" is absent; the extra holds the Uri as a string, so it is parsed back here.
    private val picUri: Uri? by lazy {
        intent.getStringExtra("arg2")?.let {
            Uri.parse(it)
        }
    }

    override fun initialize() {
        window.setBackgroundDrawableResource(R.color.black)
        this.transparentStatusBar(false)
        appBar.setBackgroundColor(forColor(R.color.transparent))
        appBarLeftButton.setColorFilter(forColor(R.color.white))
        appBarLeftButton.setBackgroundResource(R.drawable.shape_alpha_black_circle)
        appBarLeftButton.setColorFilter(forColor(R.color.white))
        loadingProgressBar.visible()
        // One request builder serves both possible loads, and its listener hides the progress bar
        // on either outcome. Returning false from both callbacks leaves the loader's default
        // handling in place, so the bitmap or the error is still delivered to the view.
        val glideRequest = ImageKit.with(this).asBitmap().addListener(object :RequestListener<Bitmap>{
            override fun onLoadFailed(
                e: GlideException?,
                model: Any?,
                target: Target<Bitmap>?,
                isFirstResource: Boolean
            ): Boolean {
                loadingProgressBar.invisible()
                return false
            }

            override fun onResourceReady(
                resource: Bitmap?,
                model: Any?,
                target: Target<Bitmap>?,
                dataSource: DataSource?,
                isFirstResource: Boolean
            ): Boolean {
                loadingProgressBar.invisible()
                return false
            }
        })
        // Only one extra is set through the companion methods. If both were present, the Uri load
        // would start second into the same view and take its place.
        if(ossUrl.isNotEmpty()){
            glideRequest.load(ossUrl).into(completionPhoto)
        }
        if(picUri != null){
            glideRequest.load(picUri).into(completionPhoto)
        }
    }

    override fun setViewLayout(): Int{
        return R.layout.activity_show_photo
    }

    override fun bindEvent() {
        appBarLeftButton.setOnClickListener {
            onBackPressedSupport()
        }
        // Taps reported by either listener close the screen the same way the back button does.
        completionPhoto.setOnViewTapListener { _, _, _ ->
            onBackPressedSupport()
        }
        completionPhoto.setOnPhotoTapListener { _, _, _ ->
            onBackPressedSupport()
        }
    }

    companion object {

        /**
         * Opens the viewer for a remote URL, which is read back through ossUrl.
         */
        fun showPhoto(context: Context, ossUrl:String){
            val intent = Intent(context, ShowPhotoActivity::class.java)
            intent.putExtra("arg1",ossUrl)
            context.startActivity(intent)
        }

        /**
         * The Uri travels as its string form and is rebuilt by picUri.
         */
        fun showPhoto(context: Context, uri: Uri){
            val intent = Intent(context, ShowPhotoActivity::class.java)
            intent.putExtra("arg2",uri.toString())
            context.startActivity(intent)
        }
    }

}
