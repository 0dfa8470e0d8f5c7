// Stand-in for MPAndroidChart (com.github.mikephil.charting), which is not served here: a plain own
// replacement that keeps what the app gives it and draws it simply. Only the members the app uses.
package com.github.mikephil.charting.components;

import android.graphics.Color;
import android.graphics.DashPathEffect;

import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/** Settings and computed range and label values of an axis. */
public abstract class AxisBase extends ComponentBase {
    private static final ValueFormatter DEFAULT_FORMATTER = new ValueFormatter() {
    };

    protected ValueFormatter mValueFormatter;
    protected float mGranularity = 1f;
    protected boolean mGranularityEnabled = false;
    protected int mLabelCount = 6;
    protected boolean mForceLabels = false;
    protected int mAxisLineColor = Color.GRAY;
    protected float mAxisLineWidth = 1f;
    protected int mGridColor = Color.GRAY;
    protected float mGridLineWidth = 1f;
    protected boolean mDrawAxisLine = true;
    protected boolean mDrawGridLines = true;
    protected boolean mDrawLabels = true;
    protected boolean mCenterAxisLabels = false;
    protected DashPathEffect mGridDashPathEffect = null;
    protected final List<LimitLine> mLimitLines = new ArrayList<>();
    protected boolean mCustomAxisMin = false;
    protected boolean mCustomAxisMax = false;
    public float mAxisMinimum = 0f;
    public float mAxisMaximum = 0f;
    public float mAxisRange = 0f;
    /** The values that get a label and a grid line, set by {@link #computeEntries()}. */
    public float[] mEntries = new float[0];

    public ValueFormatter getValueFormatter() {
        // With no formatter set, this returns a shared plain ValueFormatter, unlike
        // MPAndroidChart, which builds a DefaultAxisValueFormatter with the decimal count it works
        // out for the axis.
        return mValueFormatter == null ? DEFAULT_FORMATTER : mValueFormatter;
    }

    public void setValueFormatter(ValueFormatter f) {
        mValueFormatter = f;
    }

    public float getGranularity() {
        return mGranularity;
    }

    /** Sets the smallest step between labels and turns that limit on. */
    public void setGranularity(float granularity) {
        mGranularity = granularity;
        mGranularityEnabled = true;
    }

    public boolean isGranularityEnabled() {
        return mGranularityEnabled;
    }

    public void setGranularityEnabled(boolean enabled) {
        mGranularityEnabled = enabled;
    }

    public int getLabelCount() {
        return mLabelCount;
    }

    public void setLabelCount(int count) {
        // The count is kept between 0 and 25 here, unlike MPAndroidChart, which raises counts
        // below 2 to 2; a count of 0 or 1 therefore reaches computeEntries, which gives no labels
        // for 0 and one label at the minimum for 1.
        mLabelCount = Math.max(0, Math.min(25, count));
        mForceLabels = false;
    }

    public void setLabelCount(int count, boolean force) {
        setLabelCount(count);
        mForceLabels = force;
    }

    public int getAxisLineColor() {
        return mAxisLineColor;
    }

    public void setAxisLineColor(int color) {
        mAxisLineColor = color;
    }

    public float getAxisLineWidth() {
        return mAxisLineWidth;
    }

    public void setAxisLineWidth(float width) {
        mAxisLineWidth = Utils.convertDpToPixel(width);
    }

    public int getGridColor() {
        return mGridColor;
    }

    public void setGridColor(int color) {
        mGridColor = color;
    }

    public float getGridLineWidth() {
        return mGridLineWidth;
    }

    public void setGridLineWidth(float width) {
        mGridLineWidth = Utils.convertDpToPixel(width);
    }

    public void enableGridDashedLine(float lineLength, float spaceLength, float phase) {
        mGridDashPathEffect = new DashPathEffect(new float[]{lineLength, spaceLength}, phase);
    }

    public DashPathEffect getGridDashPathEffect() {
        return mGridDashPathEffect;
    }

    public boolean isDrawAxisLineEnabled() {
        return mDrawAxisLine;
    }

    public void setDrawAxisLine(boolean enabled) {
        mDrawAxisLine = enabled;
    }

    public boolean isDrawGridLinesEnabled() {
        return mDrawGridLines;
    }

    public void setDrawGridLines(boolean enabled) {
        mDrawGridLines = enabled;
    }

    public boolean isDrawLabelsEnabled() {
        return mDrawLabels;
    }

    public void setDrawLabels(boolean enabled) {
        mDrawLabels = enabled;
    }

    public boolean isCenterAxisLabelsEnabled() {
        return mCenterAxisLabels;
    }

    public void setCenterAxisLabels(boolean enabled) {
        mCenterAxisLabels = enabled;
    }

    public void addLimitLine(LimitLine line) {
        mLimitLines.add(line);
    }

    public void removeAllLimitLines() {
        mLimitLines.clear();
    }

    public List<LimitLine> getLimitLines() {
        return mLimitLines;
    }

    public float getAxisMinimum() {
        return mAxisMinimum;
    }

    /** Fixes the lower end of the axis instead of taking it from the data. */
    public void setAxisMinimum(float min) {
        mCustomAxisMin = true;
        mAxisMinimum = min;
        mAxisRange = Math.abs(mAxisMaximum - min);
    }

    public void resetAxisMinimum() {
        mCustomAxisMin = false;
    }

    public float getAxisMaximum() {
        return mAxisMaximum;
    }

    /** Fixes the upper end of the axis instead of taking it from the data. */
    public void setAxisMaximum(float max) {
        mCustomAxisMax = true;
        mAxisMaximum = max;
        mAxisRange = Math.abs(max - mAxisMinimum);
    }

    public void resetAxisMaximum() {
        mCustomAxisMax = false;
    }

    /** Space added below and above the data range, in axis values. */
    protected float spaceBelow(float range) {
        return 0f;
    }

    protected float spaceAbove(float range) {
        return 0f;
    }

    /** Takes the axis range from the data unless fixed ends are set, then computes the labels. */
    public void calculate(float dataMin, float dataMax) {
        float range = Math.abs(dataMax - dataMin);
        float min = mCustomAxisMin ? mAxisMinimum : dataMin - spaceBelow(range);
        float max = mCustomAxisMax ? mAxisMaximum : dataMax + spaceAbove(range);
        if (max - min == 0f) {
            if (!mCustomAxisMax) max += 1f;
            if (!mCustomAxisMin) min -= 1f;
            if (max - min == 0f) max = min + 1f;
        }
        mAxisMinimum = min;
        mAxisMaximum = max;
        mAxisRange = Math.abs(max - min);
        // Label values are filled in here, unlike MPAndroidChart, where calculate only sets the
        // range and the axis renderer computes the entries.
        computeEntries();
    }

    /** Picks evenly spaced label values between the axis ends. */
    public void computeEntries() {
        float min = mAxisMinimum;
        float max = mAxisMaximum;
        int count = mLabelCount;
        if (count <= 0 || max <= min) {
            mEntries = new float[0];
            return;
        }
        if (mForceLabels || count == 1) {
            int n = Math.max(1, count);
            mEntries = new float[n];
            float step = n == 1 ? 0f : (max - min) / (n - 1);
            for (int i = 0; i < n; i++) mEntries[i] = min + step * i;
            return;
        }
        // The step is whichever of 1, 2, 5 or 10 times a power of ten is nearest the raw step on a
        // log scale, unlike MPAndroidChart, which keeps the raw step's first significant digit and
        // only moves up to the next power of ten when that digit is above 5; for a raw step of 3.3
        // this gives 5 where the library gives 3.
        double interval = niceStep((max - min) / count);
        if (mGranularityEnabled && interval < mGranularity) interval = mGranularity;
        if (interval <= 0) interval = 1;
        double first = Math.ceil(min / interval) * interval;
        List<Float> values = new ArrayList<>();
        for (double v = first; v <= max + interval * 1e-6 && values.size() < 100; v += interval) {
            values.add((float) (v == 0.0 ? 0.0 : v));
        }
        mEntries = new float[values.size()];
        for (int i = 0; i < values.size(); i++) {
            float v = values.get(i);
            mEntries[i] = mCenterAxisLabels ? v + (float) interval / 2f : v;
        }
    }

    /** The step of the form 1, 2 or 5 times a power of ten that is nearest to the raw step. */
    private static double niceStep(double raw) {
        if (raw <= 0 || Double.isNaN(raw) || Double.isInfinite(raw)) return 1;
        double mag = Math.pow(10, Math.floor(Math.log10(raw)));
        double best = mag;
        for (double c : new double[]{1, 2, 5, 10}) {
            if (Math.abs(Math.log(c * mag / raw)) < Math.abs(Math.log(best / raw))) best = c * mag;
        }
        return best;
    }

    public String getFormattedLabel(int index) {
        if (index < 0 || index >= mEntries.length) return "";
        // Calls getFormattedValue, unlike MPAndroidChart, which asks the formatter's getAxisLabel,
        // so a formatter that overrides only getAxisLabel is not used for these labels.
        String s = getValueFormatter().getFormattedValue(mEntries[index]);
        return s == null ? "" : s;
    }

    /** The longest label text, to size the room the labels take. */
    public String getLongestLabel() {
        String longest = "";
        for (int i = 0; i < mEntries.length; i++) {
            String s = getFormattedLabel(i);
            if (s.length() > longest.length()) longest = s;
        }
        return longest;
    }
}
