/*
 * A row that slides left to reveal menu views laid out past its right edge. Layout places every
 * visible child side by side. The row measures as wide as child 0, and the combined width of the
 * rest becomes menuWidth, the farthest the row can scroll. A horizontal drag beyond touch slop is
 * intercepted and scrolls the row between 0 and menuWidth; on release the row animates to fully
 * open or closed. A static weak reference tracks the one open row, so a touch on any other row
 * closes it first.
 */
package com.mellabex.health.view

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import java.lang.ref.WeakReference
import kotlin.math.abs
import kotlin.math.max

/**
 * 侧滑菜单行：第一个子 View 是内容，其余子 View 依次排在内容右侧作为菜单，左滑露出，右滑或点内容收起。
 */
class SwipeMenuLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ViewGroup(context, attrs, defStyleAttr) {

    companion object {
        /** 同一时间只展开一行 */
        private var opened: WeakReference<SwipeMenuLayout>? = null
    }

    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var swipeEnable = true
    private var menuWidth = 0
    private var downX = 0f
    private var downY = 0f
    private var lastX = 0f
    /**
     * True once the current gesture has become a horizontal drag.
     */
    private var dragging = false
    private var animator: ValueAnimator? = null

    fun setSwipeEnable(enable: Boolean) {
        swipeEnable = enable
    }

    /** 立即收起，无动画 */
    fun quickClose() {
        animator?.cancel()
        scrollTo(0, 0)
        if (opened?.get() === this) opened = null
    }

    private fun smoothTo(target: Int) {
        animator?.cancel()
        // Opening records this row as the open one; closing forgets it only if it is this row.
        if (target > 0) opened = WeakReference(this) else if (opened?.get() === this) opened = null
        animator = ValueAnimator.ofInt(scrollX, target).setDuration(200).apply {
            addUpdateListener { scrollTo(it.animatedValue as Int, 0) }
            start()
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        var contentWidth = 0
        var rowHeight = 0
        menuWidth = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility == View.GONE) continue
            measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0)
            val lp = child.layoutParams as MarginLayoutParams
            val w = child.measuredWidth + lp.leftMargin + lp.rightMargin
            // Child index 0 is the content; every other visible child adds its width, margins
            // included, to menuWidth.
            if (i == 0) contentWidth = w else menuWidth += w
            rowHeight = max(rowHeight, child.measuredHeight + lp.topMargin + lp.bottomMargin)
        }
        setMeasuredDimension(
            resolveSize(contentWidth + paddingLeft + paddingRight, widthMeasureSpec),
            resolveSize(rowHeight + paddingTop + paddingBottom, heightMeasureSpec)
        )
        // 高度为 match_parent 的子 View 与行同高
        val innerHeight = measuredHeight - paddingTop - paddingBottom
        // Second pass: once the row's height is known, match_parent children are re-measured to
        // fill it. For example, a menu button beside a 72px content row becomes 72px tall, less
        // its margins.
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            val lp = child.layoutParams as MarginLayoutParams
            if (child.visibility == View.GONE || lp.height != LayoutParams.MATCH_PARENT) continue
            child.measure(
                MeasureSpec.makeMeasureSpec(child.measuredWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(innerHeight - lp.topMargin - lp.bottomMargin, MeasureSpec.EXACTLY)
            )
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        var x = paddingLeft
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility == View.GONE) continue
            val lp = child.layoutParams as MarginLayoutParams
            val left = x + lp.leftMargin
            val top = paddingTop + lp.topMargin
            child.layout(left, top, left + child.measuredWidth, top + child.measuredHeight)
            x = left + child.measuredWidth + lp.rightMargin
        }
        // If the menu has narrowed, the scroll is pulled back so no gap shows past the last menu
        // view.
        if (scrollX > menuWidth) scrollTo(menuWidth, 0)
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
            // A touch on this row first closes a different row that is open; the touch then
            // carries on here as usual.
            opened?.get()?.takeIf { it !== this }?.smoothTo(0)
        }
        return super.dispatchTouchEvent(ev)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (!swipeEnable) return false
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = ev.x
                downY = ev.y
                lastX = ev.x
                dragging = false
                animator?.cancel()
            }
            MotionEvent.ACTION_MOVE -> startDragIfSwiped(ev)
            // While the row is open, a tap on the visible content (x left of width − scrollX) is
            // consumed and closes the row. With width 360 and the menu open at 120, taps left of
            // 240 close it.
            MotionEvent.ACTION_UP -> if (!dragging && scrollX > 0 && ev.x < width - scrollX) {
                // 展开时点内容：只收起，不触发内容的点击
                smoothTo(0)
                return true
            }
        }
        // Once dragging, the rest of the gesture goes to onTouchEvent instead of the children.
        return dragging
    }

    private fun startDragIfSwiped(ev: MotionEvent) {
        val dx = ev.x - downX
        // A drag starts only when horizontal movement passes touch slop and outweighs vertical
        // movement, so vertical list scrolling still reaches the parent.
        if (!dragging && abs(dx) > touchSlop && abs(dx) > abs(ev.y - downY)) {
            dragging = true
            lastX = ev.x
            parent?.requestDisallowInterceptTouchEvent(true)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        if (!swipeEnable) return super.onTouchEvent(ev)
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = ev.x
                downY = ev.y
                lastX = ev.x
                dragging = false
            }
            MotionEvent.ACTION_MOVE -> {
                startDragIfSwiped(ev)
                if (dragging) {
                    // A finger moving left raises scrollX and reveals the menu; the clamp keeps
                    // the row between closed and fully open.
                    scrollTo((scrollX + lastX - ev.x).toInt().coerceIn(0, menuWidth), 0)
                    lastX = ev.x
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // 松手时过半则展开，否则收起；展开时点内容则收起
                if (dragging) smoothTo(if (scrollX > menuWidth / 2) menuWidth else 0)
                else if (scrollX > 0 && ev.x < width - scrollX) smoothTo(0)
                dragging = false
                parent?.requestDisallowInterceptTouchEvent(false)
            }
        }
        return true
    }

    override fun onDetachedFromWindow() {
        // Closing on detach resets the scroll and drops the static reference, so a reattached row
        // starts closed.
        quickClose()
        super.onDetachedFromWindow()
    }

    /**
     * Children always get margin layout params, because measure and layout cast to them without a
     * check.
     */
    override fun generateLayoutParams(attrs: AttributeSet?): LayoutParams = MarginLayoutParams(context, attrs)

    override fun generateDefaultLayoutParams(): LayoutParams =
        MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)

    override fun generateLayoutParams(p: LayoutParams?): LayoutParams = MarginLayoutParams(p)

    override fun checkLayoutParams(p: LayoutParams?): Boolean = p is MarginLayoutParams
}
