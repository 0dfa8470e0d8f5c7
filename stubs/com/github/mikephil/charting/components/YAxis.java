// Stand-in for MPAndroidChart (com.github.mikephil.charting), which is not served here: a plain own
// replacement that keeps what the app gives it and draws it simply. Only the members the app uses.
package com.github.mikephil.charting.components;

import android.graphics.Color;

import com.github.mikephil.charting.utils.Utils;

/** A vertical axis, on the left or the right of the chart. */
public class YAxis extends AxisBase {
    public enum AxisDependency { LEFT, RIGHT }

    private final AxisDependency mAxisDependency;
    /** Room above and below the data, in percent of the data range. */
    protected float mSpacePercentTop = 10f;
    protected float mSpacePercentBottom = 10f;
    protected boolean mDrawZeroLine = false;
    protected int mZeroLineColor = Color.GRAY;
    protected float mZeroLineWidth = 1f;

    public YAxis() {
        this(AxisDependency.LEFT);
    }

    public YAxis(AxisDependency position) {
        mAxisDependency = position;
        // The y offset stays at 5 from ComponentBase here, unlike MPAndroidChart, whose YAxis
        // constructors set it to 0.
        mXOffset = 5f;
    }

    public AxisDependency getAxisDependency() {
        return mAxisDependency;
    }

    public float getSpaceTop() {
        return mSpacePercentTop;
    }

    public void setSpaceTop(float percent) {
        mSpacePercentTop = percent;
    }

    public float getSpaceBottom() {
        return mSpacePercentBottom;
    }

    public void setSpaceBottom(float percent) {
        mSpacePercentBottom = percent;
    }

    public boolean isDrawZeroLineEnabled() {
        return mDrawZeroLine;
    }

    public void setDrawZeroLine(boolean enabled) {
        mDrawZeroLine = enabled;
    }

    public int getZeroLineColor() {
        return mZeroLineColor;
    }

    public void setZeroLineColor(int color) {
        mZeroLineColor = color;
    }

    public float getZeroLineWidth() {
        return mZeroLineWidth;
    }

    public void setZeroLineWidth(float width) {
        mZeroLineWidth = Utils.convertDpToPixel(width);
    }

    @Override
    protected float spaceBelow(float range) {
        return range / 100f * mSpacePercentBottom;
    }

    @Override
    protected float spaceAbove(float range) {
        return range / 100f * mSpacePercentTop;
    }
}
