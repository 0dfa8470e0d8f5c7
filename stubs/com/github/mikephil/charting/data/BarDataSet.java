// Stand-in for MPAndroidChart (com.github.mikephil.charting), which is not served here: a plain own
// replacement that keeps what the app gives it and draws it simply. Only the members the app uses.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.List;

/** A series drawn as bars; stacked entries give stacked bars. */
public class BarDataSet extends DataSet<BarEntry> implements IBarDataSet {
    private String[] mStackLabels = new String[]{"Stack"};
    private int mHighLightAlpha = 120;

    public BarDataSet(List<BarEntry> entries, String label) {
        super(entries, label);
    }

    @Override
    protected float entryYMin(BarEntry e) {
        return e.isStacked() ? Math.min(0f, negativeSum(e)) : e.getY();
    }

    @Override
    protected float entryYMax(BarEntry e) {
        return e.isStacked() ? positiveSum(e) : e.getY();
    }

    private static float positiveSum(BarEntry e) {
        float s = 0f;
        for (float v : e.getYVals()) if (v > 0) s += v;
        return s;
    }

    private static float negativeSum(BarEntry e) {
        float s = 0f;
        for (float v : e.getYVals()) if (v < 0) s += v;
        return s;
    }

    @Override
    public boolean isStacked() {
        return getStackSize() > 1;
    }

    @Override
    public int getStackSize() {
        int size = 1;
        for (BarEntry e : mEntries) {
            if (e != null && e.getYVals() != null) size = Math.max(size, e.getYVals().length);
        }
        return size;
    }

    @Override
    public String[] getStackLabels() {
        return mStackLabels;
    }

    public void setStackLabels(String[] labels) {
        mStackLabels = labels;
    }

    @Override
    public int getHighLightAlpha() {
        return mHighLightAlpha;
    }

    public void setHighLightAlpha(int alpha) {
        mHighLightAlpha = alpha;
    }
}
