/*
 * Checks SwipeMenuLayout with a full-width content view and an 80px menu, each counting its
 * clicks, in a row 100px high. gesture sends down, moves and up 20 ms apart with one shared down
 * time, then runs the main looper 500 ms so scrolling ends. The row's state is read from scrollX:
 * 80 means open and 0 means closed.
 */
package com.mellabex.health.view

import android.app.Activity
import android.os.Looper
import android.view.MotionEvent
import android.view.ViewGroup.LayoutParams
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import kotlin.math.abs

/** A row opens its menu when swiped left past half the menu, and closes again. */
@RunWith(RobolectricTestRunner::class)
class SwipeMenuLayoutTest {

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private var contentClicks = 0
    private var menuClicks = 0
    private val row = SwipeMenuLayout(activity).apply {
        addView(TextView(activity).apply { setOnClickListener { contentClicks++ } },
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(TextView(activity).apply { setOnClickListener { menuClicks++ } },
            LayoutParams(80, LayoutParams.MATCH_PARENT))
        activity.setContentView(this, LayoutParams(LayoutParams.MATCH_PARENT, 100))
    }
    private var time = 0L

    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))

    private fun gesture(vararg xs: Float) {
        val down = time
        xs.forEachIndexed { i, x ->
            val action = when (i) {
                0 -> MotionEvent.ACTION_DOWN
                xs.size - 1 -> MotionEvent.ACTION_UP
                else -> MotionEvent.ACTION_MOVE
            }
            row.dispatchTouchEvent(MotionEvent.obtain(down, time, action, x, 50f, 0))
            time += 20
        }
        time += 1000
        settle()
    }

    /** A finger moving dx pixels in 4px steps; the row starts dragging only past the touch slop. */
    private fun swipe(dx: Float) = gesture(*FloatArray(abs(dx).toInt() / 4 + 1) { 200f - it * 4 }.let { it + (200f + dx) + (200f + dx) })

    @Test
    fun swipeOpensPastHalfTheMenuAndTapOrQuickCloseCloses() {
        settle()
        swipe(-50f) // 50px, less the 16px slop, is under half of the 80px menu: springs back
        assertEquals(0, row.scrollX)

        swipe(-80f)
        // Past half the menu, the row opens the full 80px.
        assertEquals(80, row.scrollX)
        assertEquals(0, contentClicks)
        gesture(row.width - 40f, row.width - 40f) // the revealed menu takes taps
        assertEquals(1, menuClicks)

        gesture(100f, 100f) // a tap on the content of an open row only closes it
        assertEquals(0, row.scrollX)
        assertEquals(0, contentClicks)
        // Once the row is closed, the same tap reaches the content.
        gesture(100f, 100f)
        assertEquals(1, contentClicks)

        swipe(-80f)
        // quickClose leaves scrollX at 0 with no settle needed.
        row.quickClose()
        assertEquals(0, row.scrollX)

        row.setSwipeEnable(false)
        // With swiping disabled, the same swipe leaves the row closed.
        swipe(-80f)
        assertEquals(0, row.scrollX)
    }
}
