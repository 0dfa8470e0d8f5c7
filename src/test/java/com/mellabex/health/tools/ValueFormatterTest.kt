/*
 * Checks the chart axis formatters. Positions come from timeInMillisInWeekPosition and
 * timeInMillisInYearPosition, so labels are tested at the x values the charts plot. A position
 * past the last slot gives an empty label.
 */
package com.mellabex.health.tools

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Calendar

/** The x-axis labels the charts show for a position. */
@RunWith(RobolectricTestRunner::class)
class ValueFormatterTest {

    private fun dayOf(year: Int, month: Int, day: Int) =
        Calendar.getInstance().apply { clear(); set(year, month, day, 12, 0) }

    @Test
    fun weekAndYearLabelsMatchThePositionsTheChartsPlotAt() {
        val week = WeekDayValueFormatter()
        val sunday = dayOf(2024, Calendar.MARCH, 10).timeInMillis
        val monday = dayOf(2024, Calendar.MARCH, 4).timeInMillis
        assertEquals("Sun", week.getFormattedValue(timeInMillisInWeekPosition(sunday).toFloat()))
        assertEquals("Mon", week.getFormattedValue(timeInMillisInWeekPosition(monday).toFloat()))
        // Week positions run 0 to 6 and year positions 0 to 11, so 7 and 12 are just past the end.
        assertEquals("", week.getFormattedValue(7f))
        val year = YearMonthValueFormatter()
        assertEquals("Jan", year.getFormattedValue(0f))
        val december = dayOf(2024, Calendar.DECEMBER, 31).timeInMillis
        assertEquals("Dec", year.getFormattedValue(timeInMillisInYearPosition(december).toFloat()))
        assertEquals("", year.getFormattedValue(12f))
    }

    @Test
    fun monthLabelsStopAtTheLastDayOfThatMonth() {
        val february = MonthDayValueFormatter(dayOf(2023, Calendar.FEBRUARY, 10))
        // February 2023 has 28 days: positions 0 to 27 give 2/1 to 2/28, and 28 or more is blank.
        assertEquals("2/1", february.getFormattedValue(0f))
        assertEquals("2/28", february.getFormattedValue(27f))
        assertEquals("", february.getFormattedValue(28f))
        assertEquals("", february.getFormattedValue(30f))
    }

    @Test
    fun timeAndRecordLabels() {
        // 56 is a 10-minute slot, 560 minutes, so 09:20. 34200 is seconds: 9.5 hours, so 09:30.
        assertEquals("09:20", DailyTimeValueFormatter().getFormattedValue(56f))
        assertEquals("09:30", DailyTimeBySecondValueFormatter().getFormattedValue(34200f))
        // With these two arguments, position 100 is labelled and 101 is blank.
        assertEquals("12S", PPGValueFormatterWithFrequency(50, 10).getFormattedValue(100f))
        assertEquals("", PPGValueFormatterWithFrequency(50, 10).getFormattedValue(101f))
        assertEquals("Mean", HRVLorenzXValueFormatter().getFormattedValue(1000f))
        val times = listOf(dayOf(2024, Calendar.MARCH, 5).timeInMillis, dayOf(2024, Calendar.NOVEMBER, 20).timeInMillis)
        val ghb = GHbYearMonthValueFormatter(times)
        // Position 1 takes the second time in the list, 20 November. Position 2 is past the list
        // and blank.
        assertEquals("11/20", ghb.getFormattedValue(1f))
        assertEquals("", ghb.getFormattedValue(2f))
    }
}
