/*
 * Small view helpers: an edge-to-edge status bar, spacing between list items, bitmap-to-PNG bytes
 * and proportionally sized text. Where a receiver function and a top-level function share a name,
 * the second is renamed with JvmName. Otherwise both would compile to the same static signature.
 */
package com.mellabex.health.tools

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.text.SpannableString
import android.text.Spanned
import android.text.style.RelativeSizeSpan
import android.view.View
import androidx.core.view.WindowCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zenlenix.jkit.dp2px
import java.io.ByteArrayOutputStream

/**
 * 沉浸式状态栏：内容延伸到透明的状态栏下，[dark] 为 true 时状态栏图标为深色
 */
fun transparentStatusBar(activity: Activity, dark: Boolean) {
    val window = activity.window
    // Not fitting system windows lets content draw under the status bar, and the transparent
    // colour then shows it.
    WindowCompat.setDecorFitsSystemWindows(window, false)
    window.statusBarColor = Color.TRANSPARENT
    // A light status-bar appearance means dark icons, which is why dark maps straight onto it.
    WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = dark
}

@JvmName("transparentStatusBarOf")
fun Activity.transparentStatusBar(dark: Boolean) = transparentStatusBar(this, dark)

/**
 * 列表项之间留 [space] dp 的间距
 */
fun RecyclerView.addItemDecoration(space: Int) {
    // Converted to pixels once, when the decoration is added, not on every offset query.
    val spacePx = context.dp2px(space)
    addItemDecoration(object : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            // Position 0 gets no offset, so spacing sits only between items. With 3 items and
            // space 10, items 1 and 2 each get 10dp before them; a view being removed reports -1
            // and gets none.
            if (parent.getChildAdapterPosition(view) > 0) {
                // A layout manager that is not a LinearLayoutManager falls through to top spacing.
                if ((parent.layoutManager as? LinearLayoutManager)?.orientation == RecyclerView.HORIZONTAL) {
                    outRect.left = spacePx
                } else {
                    outRect.top = spacePx
                }
            }
        }
    })
}

/**
 * 列表的统一间距：每项之间 10dp
 */
fun RecyclerView.addPaddingItemDecoration() = addItemDecoration(10)

@JvmName("addPaddingItemDecorationOf")
fun addPaddingItemDecoration(recyclerView: RecyclerView) = recyclerView.addPaddingItemDecoration()

/**
 * 位图转 PNG 字节（微信分享缩略图），[needRecycle] 时转完回收位图
 */
fun Bitmap.bmpToByteArray(needRecycle: Boolean): ByteArray {
    val output = ByteArrayOutputStream()
    // PNG is lossless, so the quality value of 100 does not change the bytes.
    compress(Bitmap.CompressFormat.PNG, 100, output)
    // Recycling is done only after compress has written every byte to the stream; the bitmap
    // cannot be drawn afterwards.
    if (needRecycle) {
        recycle()
    }
    return output.toByteArray()
}

/**
 * 按 [scale] 倍缩放字号的文字
 */
fun createScaleFontSpan(text: String, scale: Float): CharSequence = SpannableString(text).apply {
    setSpan(RelativeSizeSpan(scale), 0, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
}
