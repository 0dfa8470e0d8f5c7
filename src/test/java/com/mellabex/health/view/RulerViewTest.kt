/*
 * Checks RulerView by dispatching touch events to a ruler placed in a plain activity themed with
 * AppTheme. gap is 10 dp in pixels and counts as one step. drag moves by a multiple of it, and
 * time keeps each gesture later than the one before. setValue takes min, max, default, unit and a
 * fifth argument, and the value is kept in range and on a step.
 */
package com.mellabex.health.view

import android.app.Activity
import android.view.MotionEvent
import android.view.ViewGroup.LayoutParams
import androidx.appcompat.view.ContextThemeWrapper
import com.mellabex.health.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The ruler steps by its unit, one unit per scale gap dragged, and never leaves [min, max]. */
@RunWith(RobolectricTestRunner::class)
class RulerViewTest {

    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val ruler = RulerView(ContextThemeWrapper(activity, R.style.AppTheme)).also {
        activity.setContentView(it, LayoutParams(LayoutParams.MATCH_PARENT, 200))
    }
    private val gap = 10 * activity.resources.displayMetrics.density
    private var time = 0L

    /** A slow drag by dx pixels (no fling): down, two moves, a pause, up. */
    private fun drag(dx: Float) {
        val down = time
        // Every event of one drag shares the down time; only the event time advances.
        fun send(action: Int, x: Float) = ruler.dispatchTouchEvent(MotionEvent.obtain(down, time, action, x, 50f, 0))
        send(MotionEvent.ACTION_DOWN, 150f)
        time += 20; send(MotionEvent.ACTION_MOVE, 150f + dx / 2)
        time += 20; send(MotionEvent.ACTION_MOVE, 150f + dx)
        // A last move at the same x a second later leaves no speed at lift, so the ruler settles
        // on a step instead of flinging.
        time += 1000; send(MotionEvent.ACTION_MOVE, 150f + dx)
        send(MotionEvent.ACTION_UP, 150f + dx)
        time += 1000
    }

    @Test
    fun dragStepsByUnitAndReportsEachNewValue() {
        val reported = mutableListOf<Float>()
        val dragging = mutableListOf<Boolean>()
        ruler.setOnValueChangedListener { reported += it }
        ruler.setOnViewDragListener { dragging += it }
        ruler.setValue(0.5f, 7.5f, 5.1f, 0.1f, 10)
        // setValue reports the starting value to the listener.
        assertEquals(listOf(5.1f), reported)
        assertEquals(5.1f, ruler.getCurrentValue())

        drag(-3 * gap) // finger to the left: larger values come to the middle
        // Three gaps at a unit of 0.1 give 5.1 + 0.3 = 5.4. The drag listener gets true at the
        // start and false at the end.
        assertEquals(5.4f, ruler.currentValue)
        assertEquals(5.4f, reported.last())
        assertEquals(listOf(true, false), dragging)

        drag(2 * gap)
        assertEquals(5.2f, ruler.currentValue)
        drag(-0.4f * gap) // less than half a gap snaps back
        assertEquals(5.2f, ruler.currentValue)
    }

    @Test
    fun valueStaysOnTheStepsWithinMinAndMax() {
        ruler.setValue(0.5f, 7.5f, 5.1f, 0.1f, 10)
        // A drag far past either end stops at max 7.5 or min 0.5.
        drag(-1000 * gap)
        assertEquals(7.5f, ruler.currentValue)
        drag(1000 * gap)
        assertEquals(0.5f, ruler.currentValue)
        ruler.setValue(100f)
        assertEquals(7.5f, ruler.currentValue)
        ruler.setValue(3.04f)
        // 3.04 rounds to the nearest 0.1 step, 3.0.
        assertEquals(3.0f, ruler.currentValue)

        // 85 is not a whole number of 15-steps: the top is the last step, 90; a default between
        // steps goes to the nearest one.
        ruler.setValue(15f, 100f, 200f, 15f, 4)
        // The steps are 15, 30, …, 90. 105 would pass max 100, so the default of 200 becomes 90.
        assertEquals(90f, ruler.currentValue)
        ruler.setValue(52f)
        // 52 lies between 45 and 60 and is nearer 45, 7 away against 8.
        assertEquals(45f, ruler.currentValue)

        // While disabled, the ruler ignores drags.
        ruler.isEnabled = false
        drag(-2 * gap)
        assertEquals(45f, ruler.currentValue)
    }
}
