// Stand-in for haibin CalendarView's com.haibin.calendarview.Calendar (library not served): one day of
// the month grid. Months are 1-based here; toString() is the day as "yyyyMMdd", the key of addSchemeDate.
package com.haibin.calendarview;

import java.io.Serializable;
import java.util.Locale;

public final class Calendar implements Serializable {
    private int year;
    private int month;
    private int day;
    private boolean currentMonth;
    private String scheme;

    public int getYear() { return year; }
    public void setYear(int year) { this.year = year; }
    public int getMonth() { return month; }
    public void setMonth(int month) { this.month = month; }
    public int getDay() { return day; }
    public void setDay(int day) { this.day = day; }
    public boolean isCurrentMonth() { return currentMonth; }
    public void setCurrentMonth(boolean currentMonth) { this.currentMonth = currentMonth; }
    public String getScheme() { return scheme; }
    public void setScheme(String scheme) { this.scheme = scheme; }

    public boolean hasScheme() {
        return scheme != null && !scheme.isEmpty();
    }

    /** Midnight of this day in the default time zone. */
    public long getTimeInMillis() {
        // clear() makes the result independent of the current time, while the library sets only
        // year, month and day on a fresh instance, so its result keeps the time of day.
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, day);
        return c.getTimeInMillis();
    }

    boolean sameDay(Calendar other) {
        return other != null && other.year == year && other.month == month && other.day == day;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Calendar && sameDay((Calendar) o);
    }

    @Override
    public int hashCode() {
        return (year * 100 + month) * 100 + day;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "%04d%02d%02d", year, month, day);
    }
}
