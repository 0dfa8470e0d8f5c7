// Stand-in for MPAndroidChart (com.github.mikephil.charting), which is not served here: a plain own
// replacement that keeps what the app gives it and draws it simply. Only the members the app uses.
package com.github.mikephil.charting.highlight;

import com.github.mikephil.charting.components.YAxis;

/** A selected value: its x and y, the data set it belongs to and where it is drawn. */
public class Highlight {
    private final float mX;
    private final float mY;
    private float mXPx = Float.NaN;
    private float mYPx = Float.NaN;
    private final int mDataSetIndex;
    private int mDataIndex = -1;
    private int mStackIndex = -1;
    private YAxis.AxisDependency mAxis;
    private float mDrawX;
    private float mDrawY;

    public Highlight(float x, float y, int dataSetIndex) {
        mX = x;
        mY = y;
        mDataSetIndex = dataSetIndex;
    }

    public Highlight(float x, int dataSetIndex, int stackIndex) {
        this(x, Float.NaN, dataSetIndex);
        mStackIndex = stackIndex;
    }

    public Highlight(float x, float y, float xPx, float yPx, int dataSetIndex, YAxis.AxisDependency axis) {
        this(x, y, dataSetIndex);
        mXPx = xPx;
        mYPx = yPx;
        mAxis = axis;
    }

    public float getX() {
        return mX;
    }

    public float getY() {
        return mY;
    }

    public float getXPx() {
        return mXPx;
    }

    public float getYPx() {
        return mYPx;
    }

    public int getDataSetIndex() {
        return mDataSetIndex;
    }

    /** Which data of a combined chart the value is in; -1 elsewhere. */
    public int getDataIndex() {
        return mDataIndex;
    }

    public void setDataIndex(int index) {
        mDataIndex = index;
    }

    public int getStackIndex() {
        return mStackIndex;
    }

    public YAxis.AxisDependency getAxis() {
        return mAxis;
    }

    public void setDraw(float x, float y) {
        mDrawX = x;
        mDrawY = y;
    }

    public float getDrawX() {
        return mDrawX;
    }

    public float getDrawY() {
        return mDrawY;
    }

    public boolean equalTo(Highlight h) {
        return h != null && mDataSetIndex == h.mDataSetIndex && mX == h.mX
                && mDataIndex == h.mDataIndex && mStackIndex == h.mStackIndex;
    }
}
