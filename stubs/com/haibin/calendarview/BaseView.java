// Stand-in for haibin CalendarView's BaseView (library not served): the cell sizes, text baseline and
// paints that a month view's drawing hooks read.
package com.haibin.calendarview;

import android.content.Context;
import android.graphics.Paint;
import android.view.View;

public abstract class BaseView extends View {
    /**
     * In this stub nothing sets these three fields, so they stay 0 unless a subclass sets them; in
     * the library the calendar fills them in from its own settings and layout.
     */
    protected int mItemWidth;
    protected int mItemHeight;
    protected float mTextBaseLine;

    protected final Paint mCurMonthTextPaint = textPaint();
    protected final Paint mOtherMonthTextPaint = textPaint();
    protected final Paint mSelectTextPaint = textPaint();
    protected final Paint mSchemePaint = fillPaint();
    protected final Paint mSelectedPaint = fillPaint();

    public BaseView(Context context) {
        super(context);
        float textSize = 14 * context.getResources().getDisplayMetrics().scaledDensity;
        mCurMonthTextPaint.setTextSize(textSize);
        mOtherMonthTextPaint.setTextSize(textSize);
        mSelectTextPaint.setTextSize(textSize);
        mCurMonthTextPaint.setColor(0xFF111111);
        mOtherMonthTextPaint.setColor(0xFFBBBBBB);
        mSelectTextPaint.setColor(0xFFFFFFFF);
        mSchemePaint.setColor(0xFF3C8CE7);
        mSelectedPaint.setColor(0xFF3C8CE7);
    }

    private static Paint textPaint() {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setTextAlign(Paint.Align.CENTER);
        p.setFakeBoldText(true);
        return p;
    }

    private static Paint fillPaint() {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setStyle(Paint.Style.FILL);
        return p;
    }
}
