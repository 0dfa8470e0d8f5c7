/*
 * Checks the period-boundary helpers, called both as functions and as Calendar extensions, against
 * calendars built by at(). A period's last moment is expected at 23:59 with zero seconds and
 * milliseconds, which is exactly what millis() builds.
 */
package com.mellabex.health.tools

import org.junit.Assert.assertEquals
import org.junit.Test
import java.util.Calendar

/** The first and last moments of the week, month and year that the dashboards query by. */
class PeriodBoundsTest {

    private fun at(year: Int, month: Int, day: Int, hour: Int = 0, minute: Int = 0, second: Int = 0) =
        Calendar.getInstance().apply {
            // clear() drops the current time, so any field not set is zero. A nonzero second also
            // sets 123 ms, so inputs are never on a whole second and the helpers must zero the
            // seconds and milliseconds themselves.
            clear()
            set(year, month, day, hour, minute, second)
            set(Calendar.MILLISECOND, if (second == 0) 0 else 123)
        }

    private fun millis(year: Int, month: Int, day: Int, hour: Int = 0, minute: Int = 0) =
        at(year, month, day, hour, minute).timeInMillis

    @Test
    fun weekRunsFromMondayToSundayEvenWhenTheDayIsASunday() {
        // 10 March 2024 is a Sunday. Its week is the one starting Monday the 4th, so Sunday is the
        // last day, not the first.
        val sunday = at(2024, Calendar.MARCH, 10, 15, 30, 45)
        assertEquals(millis(2024, Calendar.MARCH, 4), getWeekFirstDayTime(sunday))
        assertEquals(millis(2024, Calendar.MARCH, 10, 23, 59), getWeekLastDayTime(sunday))
        val wednesday = at(2024, Calendar.MARCH, 13, 8, 0, 5)
        assertEquals(millis(2024, Calendar.MARCH, 11), wednesday.getWeekFirstDayTime())
        assertEquals(millis(2024, Calendar.MARCH, 17, 23, 59), wednesday.getWeekLastDayTime())
    }

    @Test
    fun monthAndYearBoundsFollowTheCalendarOfTheDay() {
        val leapDay = at(2024, Calendar.FEBRUARY, 14, 18, 20, 33)
        assertEquals(millis(2024, Calendar.FEBRUARY, 1), getMonthFirstDayTime(leapDay))
        // 2024 is a leap year, so February ends on the 29th.
        assertEquals(millis(2024, Calendar.FEBRUARY, 29, 23, 59), getMonthLastDayTime(leapDay))
        assertEquals(millis(2024, Calendar.JANUARY, 1), getYearFirstDayTime(leapDay))
        assertEquals(millis(2024, Calendar.DECEMBER, 31, 23, 59), getYearLastDayTime(leapDay))
        // The last second of 30 April still belongs to April and to 2023.
        val april = at(2023, Calendar.APRIL, 30, 23, 59, 59)
        assertEquals(millis(2023, Calendar.APRIL, 1), april.getMonthFirstDayTime())
        assertEquals(millis(2023, Calendar.APRIL, 30, 23, 59), april.getMonthLastDayTime())
        assertEquals(millis(2023, Calendar.JANUARY, 1), april.getYearFirstDayTime())
    }
}
