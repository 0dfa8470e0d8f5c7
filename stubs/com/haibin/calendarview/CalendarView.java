// Stand-in for haibin CalendarView's CalendarView (library not served): a week bar over one MonthView
// that shows one month at a time. Months are 1-based. Layout attributes read by name (the app declares
// them): month_view (class name of the MonthView subclass, built with its (Context) constructor),
// calendar_height, current_month_text_color, other_month_text_color, selected_text_color,
// selected_theme_color, scheme_theme_color, week_text_color. Taps go through the intercept listener,
// then select the day (isClick true); scrollToCalendar and month swipes select by code (isClick false).
// Marks come from addSchemeDate, keyed by the day's "yyyyMMdd" string.
package com.haibin.calendarview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.text.DateFormatSymbols;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CalendarView extends LinearLayout {

    public interface OnCalendarSelectListener {
        /**
         * Never called in this stub, which has no date range, while the library calls it when a
         * day outside its set range is tapped.
         */
        void onCalendarOutOfRange(Calendar calendar);

        void onCalendarSelect(Calendar calendar, boolean isClick);
    }

    public interface OnCalendarInterceptListener {
        boolean onCalendarIntercept(Calendar calendar);

        void onCalendarInterceptClick(Calendar calendar, boolean isClick);
    }

    public interface OnMonthChangeListener {
        void onMonthChange(int year, int month);
    }

    private final MonthView mMonthView;
    private final Map<String, Calendar> mSchemes = new HashMap<>();
    private int mYear;
    private int mMonth;
    private Calendar mSelected;
    private boolean mMonthViewScrollable = true;
    private OnCalendarSelectListener mSelectListener;
    private OnCalendarInterceptListener mInterceptListener;
    private OnMonthChangeListener mMonthChangeListener;

    public CalendarView(Context context) {
        this(context, null);
    }

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        String monthViewClass = null;
        Integer weekTextColor = null;
        Integer itemHeight = null;
        Map<String, Integer> colors = new HashMap<>();
        // Only attributes written on the layout element itself are seen here, not ones from a
        // style or theme, and every other attribute is ignored, while the library resolves its
        // attributes through styled attributes.
        if (attrs != null) {
            for (int i = 0; i < attrs.getAttributeCount(); i++) {
                String name = attrs.getAttributeName(i);
                switch (name) {
                    case "month_view":
                        monthViewClass = attrs.getAttributeValue(i);
                        break;
                    case "calendar_height":
                        itemHeight = dimension(attrs, i);
                        break;
                    case "week_text_color":
                        weekTextColor = color(attrs, i);
                        break;
                    case "current_month_text_color":
                    case "other_month_text_color":
                    case "selected_text_color":
                    case "selected_theme_color":
                    case "scheme_theme_color":
                        Integer c = color(attrs, i);
                        if (c != null) colors.put(name, c);
                        break;
                    default:
                        break;
                }
            }
        }
        addView(weekBar(context, weekTextColor), new LayoutParams(LayoutParams.MATCH_PARENT,
                (int) (36 * context.getResources().getDisplayMetrics().density)));
        mMonthView = newMonthView(context, monthViewClass);
        mMonthView.mCalendarView = this;
        if (itemHeight != null) mMonthView.mItemHeight = itemHeight;
        if (colors.containsKey("current_month_text_color")) mMonthView.mCurMonthTextPaint.setColor(colors.get("current_month_text_color"));
        if (colors.containsKey("other_month_text_color")) mMonthView.mOtherMonthTextPaint.setColor(colors.get("other_month_text_color"));
        if (colors.containsKey("selected_text_color")) mMonthView.mSelectTextPaint.setColor(colors.get("selected_text_color"));
        if (colors.containsKey("selected_theme_color")) mMonthView.mSelectedPaint.setColor(colors.get("selected_theme_color"));
        if (colors.containsKey("scheme_theme_color")) mMonthView.mSchemePaint.setColor(colors.get("scheme_theme_color"));
        addView(mMonthView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        java.util.Calendar today = java.util.Calendar.getInstance();
        mSelected = day(today.get(java.util.Calendar.YEAR), today.get(java.util.Calendar.MONTH) + 1,
                today.get(java.util.Calendar.DAY_OF_MONTH));
        mYear = mSelected.getYear();
        mMonth = mSelected.getMonth();
        mMonthView.setup(mYear, mMonth);
    }

    public void setOnCalendarSelectListener(OnCalendarSelectListener listener) {
        mSelectListener = listener;
    }

    public void setOnCalendarInterceptListener(OnCalendarInterceptListener listener) {
        mInterceptListener = listener;
    }

    public void setOnMonthChangeListener(OnMonthChangeListener listener) {
        mMonthChangeListener = listener;
    }

    public Calendar getSelectedCalendar() {
        return mSelected;
    }

    public void setMonthViewScrollable(boolean scrollable) {
        mMonthViewScrollable = scrollable;
    }

    boolean isMonthViewScrollable() {
        return mMonthViewScrollable;
    }

    public void scrollToCalendar(int year, int month, int day) {
        scrollToCalendar(year, month, day, false, true);
    }

    public void scrollToCalendar(int year, int month, int day, boolean smoothScroll) {
        scrollToCalendar(year, month, day, smoothScroll, true);
    }

    /** Shows the day's month and selects the day; the select listener hears it with isClick false. */
    public void scrollToCalendar(int year, int month, int day, boolean smoothScroll, boolean invokeListener) {
        // smoothScroll is ignored here and the month changes at once, while the library scrolls
        // smoothly to the month when it is true.
        Calendar target = day(year, month, day);
        mSelected = target;
        showMonth(target.getYear(), target.getMonth());
        mMonthView.invalidate();
        if (invokeListener && mSelectListener != null) mSelectListener.onCalendarSelect(target, false);
    }

    /** Adds marks; each key is a day's "yyyyMMdd" and the value's scheme is drawn on that day. */
    public void addSchemeDate(Map<String, Calendar> schemes) {
        if (schemes == null) return;
        mSchemes.putAll(schemes);
        applyScheme(mSelected);
        mMonthView.invalidate();
    }

    void applyScheme(Calendar day) {
        if (day == null) return;
        Calendar mark = mSchemes.get(day.toString());
        day.setScheme(mark == null ? null : mark.getScheme());
    }

    void onDayClick(Calendar clicked) {
        if (mInterceptListener != null && mInterceptListener.onCalendarIntercept(clicked)) {
            mInterceptListener.onCalendarInterceptClick(clicked, true);
            return;
        }
        Calendar target = day(clicked.getYear(), clicked.getMonth(), clicked.getDay());
        mSelected = target;
        showMonth(target.getYear(), target.getMonth());
        mMonthView.invalidate();
        if (mSelectListener != null) mSelectListener.onCalendarSelect(target, true);
    }

    /** A swipe: the neighbouring month, its first day selected. */
    void shiftMonth(int delta) {
        java.util.Calendar c = java.util.Calendar.getInstance();
        c.clear();
        c.set(mYear, mMonth - 1 + delta, 1);
        Calendar target = day(c.get(java.util.Calendar.YEAR), c.get(java.util.Calendar.MONTH) + 1, 1);
        mSelected = target;
        showMonth(target.getYear(), target.getMonth());
        if (mSelectListener != null) mSelectListener.onCalendarSelect(target, false);
    }

    private void showMonth(int year, int month) {
        if (year == mYear && month == mMonth) return;
        mYear = year;
        mMonth = month;
        mMonthView.setup(year, month);
        if (mMonthChangeListener != null) mMonthChangeListener.onMonthChange(year, month);
    }

    private Calendar day(int year, int month, int day) {
        Calendar c = new Calendar();
        c.setYear(year);
        c.setMonth(month);
        c.setDay(day);
        c.setCurrentMonth(true);
        applyScheme(c);
        return c;
    }

    private static LinearLayout weekBar(Context context, Integer textColor) {
        LinearLayout bar = new LinearLayout(context);
        bar.setOrientation(HORIZONTAL);
        String[] names = DateFormatSymbols.getInstance().getShortWeekdays();
        // The week always starts on Sunday here, while the library can start it on Monday or
        // Saturday.
        for (int d = java.util.Calendar.SUNDAY; d <= java.util.Calendar.SATURDAY; d++) {
            TextView label = new TextView(context);
            label.setGravity(Gravity.CENTER);
            label.setText(names[d]);
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            if (textColor != null) label.setTextColor(textColor);
            bar.addView(label, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        }
        return bar;
    }

    private static MonthView newMonthView(Context context, String className) {
        if (className != null && !className.isEmpty()) {
            try {
                Class<?> type = Class.forName(className, true, context.getClassLoader());
                return (MonthView) type.getConstructor(Context.class).newInstance(context);
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("month_view " + className + " cannot be built", e);
            }
        }
        return new PlainMonthView(context);
    }

    private Integer color(AttributeSet attrs, int index) {
        int res = attrs.getAttributeResourceValue(index, 0);
        if (res != 0) return ContextCompat.getColor(getContext(), res);
        String value = attrs.getAttributeValue(index);
        return value != null && value.startsWith("#") ? Color.parseColor(value) : null;
    }

    private Integer dimension(AttributeSet attrs, int index) {
        int res = attrs.getAttributeResourceValue(index, 0);
        if (res != 0) return getResources().getDimensionPixelSize(res);
        // Only dp, dip, sp and px are understood here, and a value without a unit or in mm, in or
        // pt leaves the height unset, while the library's styled attributes accept every Android
        // dimension unit.
        Matcher m = Pattern.compile("([0-9.]+)\\s*(dip|dp|sp|px)").matcher(String.valueOf(attrs.getAttributeValue(index)));
        if (!m.matches()) return null;
        int unit = m.group(2).equals("px") ? TypedValue.COMPLEX_UNIT_PX
                : m.group(2).equals("sp") ? TypedValue.COMPLEX_UNIT_SP : TypedValue.COMPLEX_UNIT_DIP;
        return (int) TypedValue.applyDimension(unit, Float.parseFloat(m.group(1)), getResources().getDisplayMetrics());
    }

    /** The month view used when the layout names none: a filled circle for the selected day, a dot for marks. */
    static final class PlainMonthView extends MonthView {
        PlainMonthView(Context context) {
            super(context);
        }

        @Override
        protected boolean onDrawSelected(Canvas canvas, Calendar calendar, int x, int y, boolean hasScheme) {
            canvas.drawCircle(x + mItemWidth / 2f, y + mItemHeight / 2f, Math.min(mItemWidth, mItemHeight) / 2f, mSelectedPaint);
            return true;
        }

        @Override
        protected void onDrawScheme(Canvas canvas, Calendar calendar, int x, int y) {
            canvas.drawCircle(x + mItemWidth / 2f, y + mItemHeight - mItemHeight / 8f, mItemHeight / 16f, mSchemePaint);
        }

        @Override
        protected void onDrawText(Canvas canvas, Calendar calendar, int x, int y, boolean hasScheme, boolean isSelected) {
            canvas.drawText(String.valueOf(calendar.getDay()), x + mItemWidth / 2f, y + mTextBaseLine,
                    isSelected ? mSelectTextPaint : calendar.isCurrentMonth() ? mCurMonthTextPaint : mOtherMonthTextPaint);
        }
    }
}
