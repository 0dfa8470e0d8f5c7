// Stand-in for MPAndroidChart (com.github.mikephil.charting), which is not served here: a plain own
// replacement that keeps what the app gives it and draws it simply. Only the members the app uses.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IPieDataSet;
import com.github.mikephil.charting.renderer.PieChartRenderer;
import com.github.mikephil.charting.utils.Utils;

/** A pie or ring: one slice per entry, sized by its share of the total, over at most maxAngle degrees. */
public class PieChart extends PieRadarChartBase<PieData> {
    protected boolean mDrawHole;
    protected int mHoleColor;
    /** Hole and transparent circle radii, in percent of the pie's radius. */
    protected float mHoleRadiusPercent;
    protected float mTransparentCircleRadiusPercent;
    protected int mTransparentCircleAlpha;
    protected boolean mDrawCenterText;
    protected CharSequence mCenterText;
    protected float mCenterTextSize;
    protected int mCenterTextColor;
    protected float mCenterTextRadiusPercent;
    protected boolean mUsePercentValues;
    protected boolean mDrawEntryLabels;
    protected int mEntryLabelColor;
    protected boolean mDrawRoundedSlices;
    /** The angle the whole pie spans, in degrees. */
    protected float mMaxAngle;

    public PieChart(Context context) {
        super(context);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PieChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void init() {
        super.init();
        mDrawHole = true;
        mHoleColor = Color.WHITE;
        mHoleRadiusPercent = 50f;
        mTransparentCircleRadiusPercent = 55f;
        mTransparentCircleAlpha = 100;
        mDrawCenterText = true;
        mCenterText = "";
        mCenterTextSize = Utils.convertDpToPixel(12f);
        mCenterTextColor = Color.BLACK;
        mCenterTextRadiusPercent = 100f;
        mDrawEntryLabels = true;
        mEntryLabelColor = Color.WHITE;
        mMaxAngle = 360f;
        mRenderer = new PieChartRenderer(this, mAnimator, mViewPortHandler);
    }

    /** The sweep of each slice, in degrees. */
    public float[] getDrawAngles() {
        // Worked out afresh from the data on every call, with no minimum slice angle, unlike
        // MPAndroidChart, where this returns the array of angles cached when the data was last
        // calculated.
        IPieDataSet set = mData == null ? null : mData.getDataSet();
        if (set == null) return new float[0];
        float sum = mData.getYValueSum();
        float[] angles = new float[set.getEntryCount()];
        for (int i = 0; i < angles.length; i++) {
            float v = Math.abs(set.getEntryForIndex(i).getY());
            angles[i] = sum == 0f ? 0f : v / sum * mMaxAngle;
        }
        return angles;
    }

    /** The slice under a touch point: its index is the highlight's x. */
    @Override
    protected Highlight getHighlightByTouchPoint(float x, float y) {
        if (mData == null || mData.getDataSet() == null) return null;
        if (distanceToCenter(x, y) > getRadius()) return null;
        float angle = ((getAngleForPoint(x, y) - mRotationAngle) % 360f + 360f) % 360f;
        float[] angles = getDrawAngles();
        float start = 0f;
        for (int i = 0; i < angles.length; i++) {
            if (angle >= start && angle < start + angles[i]) {
                return new Highlight(i, mData.getDataSet().getEntryForIndex(i).getY(), 0);
            }
            start += angles[i];
        }
        return null;
    }

    public boolean isDrawHoleEnabled() {
        return mDrawHole;
    }

    public void setDrawHoleEnabled(boolean enabled) {
        mDrawHole = enabled;
    }

    public int getHoleColor() {
        return mHoleColor;
    }

    public void setHoleColor(int color) {
        mHoleColor = color;
    }

    public float getHoleRadius() {
        return mHoleRadiusPercent;
    }

    public void setHoleRadius(float percent) {
        mHoleRadiusPercent = percent;
    }

    public float getTransparentCircleRadius() {
        return mTransparentCircleRadiusPercent;
    }

    public void setTransparentCircleRadius(float percent) {
        mTransparentCircleRadiusPercent = percent;
    }

    public void setTransparentCircleAlpha(int alpha) {
        mTransparentCircleAlpha = alpha;
    }

    public int getTransparentCircleAlpha() {
        return mTransparentCircleAlpha;
    }

    public boolean isDrawCenterTextEnabled() {
        return mDrawCenterText;
    }

    public void setDrawCenterText(boolean enabled) {
        mDrawCenterText = enabled;
    }

    public CharSequence getCenterText() {
        return mCenterText;
    }

    public void setCenterText(CharSequence text) {
        mCenterText = text == null ? "" : text;
    }

    /** Sets the centre text size in dp. */
    public void setCenterTextSize(float size) {
        mCenterTextSize = Utils.convertDpToPixel(size);
    }

    public float getCenterTextSizePx() {
        return mCenterTextSize;
    }

    public void setCenterTextColor(int color) {
        mCenterTextColor = color;
    }

    public int getCenterTextColor() {
        return mCenterTextColor;
    }

    public float getCenterTextRadiusPercent() {
        return mCenterTextRadiusPercent;
    }

    public void setCenterTextRadiusPercent(float percent) {
        mCenterTextRadiusPercent = percent;
    }

    public boolean isUsePercentValues() {
        return mUsePercentValues;
    }

    public void setUsePercentValues(boolean enabled) {
        mUsePercentValues = enabled;
    }

    public boolean isDrawEntryLabelsEnabled() {
        return mDrawEntryLabels;
    }

    public void setDrawEntryLabels(boolean enabled) {
        mDrawEntryLabels = enabled;
    }

    public int getEntryLabelColor() {
        return mEntryLabelColor;
    }

    public void setEntryLabelColor(int color) {
        mEntryLabelColor = color;
    }

    public boolean isDrawRoundedSlices() {
        return mDrawRoundedSlices;
    }

    public void setDrawRoundedSlices(boolean enabled) {
        mDrawRoundedSlices = enabled;
    }

    public float getMaxAngle() {
        return mMaxAngle;
    }

    /** Sets the angle the pie spans, kept between 90 and 360 degrees. */
    public void setMaxAngle(float maxangle) {
        mMaxAngle = Math.max(90f, Math.min(360f, maxangle));
    }
}
