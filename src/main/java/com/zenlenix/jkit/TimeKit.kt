/*
 * Formats times with SimpleDateFormat in the default locale and reads, sets and clamps Calendar
 * fields, both as TimeKit members and as top-level extensions that delegate to them. The setters
 * change the Calendar passed in, while setToMin, setToMax and the day-bound functions work on a
 * clone and leave the argument as it was. For DAY_OF_WEEK, setToMax takes the day before
 * firstDayOfWeek: (first + 5) % 7 + 1 turns Sunday (1) into 7, Saturday, and Monday (2) into 1,
 * Sunday. Calendar.set only records a field; the time is recomputed on the next read, such as
 * timeInMillis.
 */
package com.zenlenix.jkit

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Calendar and date-format helpers. Months are 0-based, as in [Calendar.MONTH].
 */
object TimeKit {

    /**
     * A new formatter on every call, so no SimpleDateFormat is shared between threads.
     */
    fun toPatternString(timeInMillis: Long, pattern: String): String =
        SimpleDateFormat(pattern, Locale.getDefault()).format(Date(timeInMillis))

    fun toPatternString(calendar: Calendar, pattern: String): String =
        toPatternString(calendar.timeInMillis, pattern)

    fun toPatternString(date: Date, pattern: String): String = toPatternString(date.time, pattern)

    /**
     * On the JVM this member extension is toPatternString(Date, String), the same signature as the
     * function above, hence the other name.
     */
    @JvmName("dateToPatternString")
    fun Date.toPatternString(pattern: String): String = toPatternString(this, pattern)

    /**
     * A member extension, so it is only visible where TimeKit is the receiver in scope.
     */
    var Calendar.year: Int
        /**
         * yearOf and setYearOf keep the accessors apart from getYear(Calendar) and
         * setYear(Calendar, Int) below, which have the same JVM signatures.
         */
        @JvmName("yearOf") get() = get(Calendar.YEAR)
        @JvmName("setYearOf") set(value) = set(Calendar.YEAR, value)

    fun getYear(calendar: Calendar): Int = calendar.get(Calendar.YEAR)

    fun getMonth(calendar: Calendar): Int = calendar.get(Calendar.MONTH)

    fun getDayOfMonth(calendar: Calendar): Int = calendar.get(Calendar.DAY_OF_MONTH)

    /**
     * 24-hour clock, 0 to 23.
     */
    fun getHourOfDay(calendar: Calendar): Int = calendar.get(Calendar.HOUR_OF_DAY)

    fun setYear(calendar: Calendar, year: Int) = calendar.set(Calendar.YEAR, year)

    fun setHourOfDay(calendar: Calendar, hourOfDay: Int) = calendar.set(Calendar.HOUR_OF_DAY, hourOfDay)

    fun setMinute(calendar: Calendar, minute: Int) = calendar.set(Calendar.MINUTE, minute)

    /**
     * Sets the time of day to hourOfDay:minute:00.000.
     */
    fun setTime(calendar: Calendar, hourOfDay: Int, minute: Int) {
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay)
        calendar.set(Calendar.MINUTE, minute)
        // Seconds and milliseconds are zeroed so the result falls exactly on the minute.
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
    }

    /**
     * Leaves the time of day as it was. March is passed as 2, and with the default lenient
     * Calendar a day past the month's end rolls into the next month.
     */
    fun setDate(calendar: Calendar, year: Int, month: Int, dayOfMonth: Int) =
        calendar.set(year, month, dayOfMonth)

    /**
     * A copy of calendar with field set to its least value there (e.g. the first day of its week).
     */
    fun setToMin(calendar: Calendar, field: Int): Calendar =
        (calendar.clone() as Calendar).apply {
            set(field, if (field == Calendar.DAY_OF_WEEK) firstDayOfWeek else getActualMinimum(field))
        }

    /**
     * A copy of calendar with field set to its greatest value there (e.g. the last day of its week).
     */
    fun setToMax(calendar: Calendar, field: Int): Calendar =
        (calendar.clone() as Calendar).apply {
            set(field, if (field == Calendar.DAY_OF_WEEK) (firstDayOfWeek + 5) % 7 + 1 else getActualMaximum(field))
        }

    /**
     * 00:00:00.000 of the calendar's day.
     */
    fun startTimeInMillisOfToday(calendar: Calendar): Long =
        (calendar.clone() as Calendar).also { setTime(it, 0, 0) }.timeInMillis

    /**
     * 23:59:59.999 of the calendar's day.
     */
    fun endTimeInMillisOfToday(calendar: Calendar): Long =
        (calendar.clone() as Calendar).also {
            // Midnight that starts this day; the day is then added and one millisecond subtracted
            // after the block, giving 23:59:59.999.
            setTime(it, 0, 0)
            // add carries into the month and year, so on a month's last day this reaches the 1st
            // of the next month.
            it.add(Calendar.DAY_OF_MONTH, 1)
        }.timeInMillis - 1
}

/**
 * The three extensions delegate to TimeKit, so they also format in the default locale.
 */
fun Long.toPatternString(pattern: String): String = TimeKit.toPatternString(this, pattern)

fun Calendar.toPatternString(pattern: String): String = TimeKit.toPatternString(this, pattern)

fun Date.toPatternString(pattern: String): String = TimeKit.toPatternString(this, pattern)

/**
 * Top-level twin of TimeKit's member property, usable without TimeKit in scope.
 */
var Calendar.year: Int
    get() = get(Calendar.YEAR)
    set(value) = set(Calendar.YEAR, value)

/** 0-based, as [Calendar.MONTH]. */
var Calendar.month: Int
    get() = get(Calendar.MONTH)
    set(value) = set(Calendar.MONTH, value)

/**
 * Lenient by default: setting 31 in a 30-day month gives the 1st of the next month.
 */
var Calendar.dayOfMonth: Int
    get() = get(Calendar.DAY_OF_MONTH)
    set(value) = set(Calendar.DAY_OF_MONTH, value)

/**
 * The getter of year already compiles to getYear(Calendar), so Java gets this one as yearOf.
 */
@JvmName("yearOf")
fun Calendar.getYear(): Int = year

/**
 * Likewise avoids the setter's setYear(Calendar, int) signature.
 */
@JvmName("setYearOf")
fun Calendar.setYear(year: Int) {
    this.year = year
}

fun Calendar.endTimeInMillisOfToday(): Long = TimeKit.endTimeInMillisOfToday(this)
