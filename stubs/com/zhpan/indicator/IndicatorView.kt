// Stand-in for zhpan ViewPagerIndicator's com.zhpan.indicator.IndicatorView (library not served): one
// slider per page of a ViewPager2, the current page's slider in the checked colour and width.
package com.zhpan.indicator

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import androidx.viewpager2.widget.ViewPager2
import com.zhpan.indicator.option.IndicatorOptions

open class IndicatorView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private var options = IndicatorOptions()
    private var pageCount = 0
    private var currentPage = 0
    private var pageOffset = 0f
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rect = RectF()

    fun setIndicatorOptions(options: IndicatorOptions) {
        this.options = options
        requestLayout()
        invalidate()
    }

    fun setupWithViewPager(viewPager: ViewPager2) {
        pageCount = viewPager.adapter?.itemCount ?: 0
        currentPage = viewPager.currentItem
        viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                pageCount = viewPager.adapter?.itemCount ?: 0
                currentPage = position
                // Any slide mode other than 0 is drawn here as the same smooth slide of width and
                // colour toward the next page. The library's worm, scale and colour modes animate
                // in their own ways.
                pageOffset = if (options.slideMode == 0) 0f else positionOffset
                invalidate()
            }

            override fun onPageSelected(position: Int) {
                pageCount = viewPager.adapter?.itemCount ?: 0
                if (options.slideMode == 0) {
                    currentPage = position
                    pageOffset = 0f
                    invalidate()
                }
            }
        })
        requestLayout()
        invalidate()
    }

    private val normalWidth get() = if (options.normalSliderWidth > 0) options.normalSliderWidth else dp(8f)
    private val checkedWidth get() = if (options.checkedSliderWidth > 0) options.checkedSliderWidth else normalWidth
    private val sliderHeight get() = if (options.sliderHeight > 0) options.sliderHeight else normalWidth
    private val gap get() = if (options.sliderGap >= 0) options.sliderGap else normalWidth

    private fun dp(value: Float) = value * resources.displayMetrics.density

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val count = pageCount.coerceAtLeast(1)
        val wanted = normalWidth * (count - 1) + checkedWidth + gap * (count - 1) + paddingLeft + paddingRight
        val tall = maxOf(sliderHeight, if (options.indicatorStyle == 0) maxOf(normalWidth, checkedWidth) else 0f) +
            paddingTop + paddingBottom
        setMeasuredDimension(resolveSize(wanted.toInt(), widthMeasureSpec), resolveSize(tall.toInt(), heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (pageCount <= 1) return
        val total = normalWidth * (pageCount - 1) + checkedWidth + gap * (pageCount - 1)
        var left = (width - total) / 2f
        val centerY = height / 2f
        for (i in 0 until pageCount) {
            // Share of "checked" for this slider: the current page gives it up as the next page takes it.
            val checked = when (i) {
                currentPage -> 1f - pageOffset
                currentPage + 1 -> pageOffset
                else -> 0f
            }
            val w = normalWidth + (checkedWidth - normalWidth) * checked
            paint.color = blend(options.normalSliderColor, options.checkedSliderColor, checked)
            if (options.indicatorStyle == 0) {
                canvas.drawCircle(left + w / 2f, centerY, w / 2f, paint)
            } else {
                rect.set(left, centerY - sliderHeight / 2f, left + w, centerY + sliderHeight / 2f)
                // Style 2 draws square-cornered bars, style 0 draws circles, and every other value
                // draws bars with fully rounded ends.
                if (options.indicatorStyle == 2) canvas.drawRect(rect, paint)
                else canvas.drawRoundRect(rect, sliderHeight / 2f, sliderHeight / 2f, paint)
            }
            left += w + gap
        }
    }

    private fun blend(from: Int, to: Int, t: Float): Int {
        fun channel(shift: Int) =
            (((from shr shift) and 0xFF) + (((to shr shift) and 0xFF) - ((from shr shift) and 0xFF)) * t).toInt() shl shift
        return channel(24) or channel(16) or channel(8) or channel(0)
    }
}
