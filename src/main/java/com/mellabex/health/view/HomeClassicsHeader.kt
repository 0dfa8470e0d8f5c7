/*
 * Pull-to-refresh header for SmartRefreshLayout that inflates its own layout and plays an animated
 * GIF in the refreshGif image. Every drag, release, state and color callback is empty, so the GIF
 * loops on its own and does not follow pull progress. The layout moves the header together with
 * the content and waits 500 ms after a refresh ends before closing it.
 */
package com.mellabex.health.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import com.google.android.material.imageview.ShapeableImageView
import com.mellabex.health.R
import com.mellabex.health.image.ImageKit
import com.scwang.smart.refresh.layout.api.RefreshHeader
import com.scwang.smart.refresh.layout.api.RefreshKernel
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.constant.RefreshState
import com.scwang.smart.refresh.layout.constant.SpinnerStyle

class HomeClassicsHeader @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr), RefreshHeader {

    init {
        // Inflating with this as root attaches the layout to this LinearLayout and returns this
        // view, so findViewById searches the newly added children.
        LayoutInflater.from(context).inflate(R.layout.view_home_refresh_head,this)
            .findViewById<ShapeableImageView>(R.id.refreshGif)
            .let { image ->
                ImageKit.with(context).asGif()
                    .load(R.mipmap.img_refresh_animation)
                    .into(image)
            }

    }

    override fun getView(): View = this

    /**
     * Translate makes the header slide in together with the pulled content.
     */
    override fun getSpinnerStyle(): SpinnerStyle = SpinnerStyle.Translate

    /**
     * The result is the delay in milliseconds before the header collapses, and it is the same
     * whether or not the refresh succeeded.
     */
    override fun onFinish(refreshLayout: RefreshLayout, success: Boolean): Int = 500

    override fun isSupportHorizontalDrag(): Boolean = false

    /**
     * These callbacks are left empty because the GIF already animates by itself and needs no
     * sizes, offsets or colors.
     */
    override fun onInitialized(kernel: RefreshKernel, height: Int, maxDragHeight: Int) {}

    override fun onMoving(isDragging: Boolean, percent: Float, offset: Int, height: Int, maxDragHeight: Int) {}

    override fun onReleased(refreshLayout: RefreshLayout, height: Int, maxDragHeight: Int) {}

    override fun onStartAnimator(refreshLayout: RefreshLayout, height: Int, maxDragHeight: Int) {}

    override fun setPrimaryColors(vararg colors: Int) {}

    override fun onHorizontalDrag(percentX: Float, offsetX: Int, offsetMax: Int) {}

    override fun onStateChanged(refreshLayout: RefreshLayout, oldState: RefreshState, newState: RefreshState) {

    }
}
