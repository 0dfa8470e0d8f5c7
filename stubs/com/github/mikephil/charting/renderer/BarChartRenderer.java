// Stand-in for MPAndroidChart (com.github.mikephil.charting), which is not served here: a plain own
// replacement that keeps what the app gives it and draws it simply. Only the members the app uses.
package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.dataprovider.BarDataProvider;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * Draws bar data: for each entry a rectangle of the data's bar width centred on its x, from 0 up
 * to its y (a stacked entry gives one rectangle per value, each in its own colour).
 */
public class BarChartRenderer extends DataRenderer {
    protected BarDataProvider mChart;
    /** The rectangle of the bar being drawn, in pixels once transformed. */
    protected RectF mBarRect = new RectF();

    public BarChartRenderer(BarDataProvider chart, ChartAnimator animator, ViewPortHandler viewPortHandler) {
        super(animator, viewPortHandler);
        mChart = chart;
    }

    /**
     * An empty body in this stub, unlike MPAndroidChart, where this method builds a bar buffer for
     * each data set.
     */
    @Override
    public void initBuffers() {
    }

    @Override
    public void drawData(Canvas c) {
        BarData data = mChart.getBarData();
        if (data == null) return;
        for (int i = 0; i < data.getDataSetCount(); i++) {
            IBarDataSet set = data.getDataSetByIndex(i);
            if (set.isVisible()) drawDataSet(c, set, i);
        }
    }

    /** Sets mBarRect to the pixel rectangle of a bar part from y0 to y1 at x. */
    protected void prepareBar(float x, float y0, float y1, float barWidthHalf, Transformer trans) {
        float phase = mAnimator.getPhaseY();
        mBarRect.set(x - barWidthHalf, Math.max(y0, y1) * phase, x + barWidthHalf, Math.min(y0, y1) * phase);
        trans.rectValueToPixel(mBarRect);
    }

    protected void drawDataSet(Canvas c, IBarDataSet dataSet, int index) {
        Transformer trans = mChart.getTransformer(dataSet.getAxisDependency());
        float half = mChart.getBarData().getBarWidth() / 2f;
        int count = visibleCount(dataSet);
        for (int j = 0; j < count; j++) {
            BarEntry e = dataSet.getEntryForIndex(j);
            float[] vals = e.getYVals();
            if (vals == null) {
                prepareBar(e.getX(), 0f, e.getY(), half, trans);
                if (!mViewPortHandler.isInBoundsX(mBarRect.centerX())) continue;
                mRenderPaint.setColor(dataSet.getColor(j));
                c.drawRect(mBarRect, mRenderPaint);
            } else {
                float pos = 0f, neg = 0f;
                for (int k = 0; k < vals.length; k++) {
                    float v = vals[k];
                    if (v >= 0) {
                        prepareBar(e.getX(), pos, pos + v, half, trans);
                        pos += v;
                    } else {
                        prepareBar(e.getX(), neg, neg + v, half, trans);
                        neg += v;
                    }
                    if (!mViewPortHandler.isInBoundsX(mBarRect.centerX())) continue;
                    mRenderPaint.setColor(dataSet.getColor(k));
                    c.drawRect(mBarRect, mRenderPaint);
                }
            }
        }
    }

    @Override
    public void drawValues(Canvas c) {
        BarData data = mChart.getBarData();
        if (data == null) return;
        float half = data.getBarWidth() / 2f;
        for (IBarDataSet set : data.getDataSets()) {
            if (!set.isVisible() || !set.isDrawValuesEnabled()) continue;
            Transformer trans = mChart.getTransformer(set.getAxisDependency());
            for (int j = 0; j < visibleCount(set); j++) {
                BarEntry e = set.getEntryForIndex(j);
                prepareBar(e.getX(), 0f, e.getY(), half, trans);
                if (!mViewPortHandler.isInBoundsX(mBarRect.centerX())) continue;
                // The value always goes 4 pixels above the bar's top in this stub, even for a
                // negative bar. MPAndroidChart offsets by a dp amount and places a negative bar's
                // value below the bar when values are drawn above bars.
                drawValueText(c, set, e.getY(), mBarRect.centerX(), mBarRect.top - 4f);
            }
        }
    }

    @Override
    public void drawExtras(Canvas c) {
    }

    /** Draws the selected bar (or bar part) over again in the set's highlight colour. */
    @Override
    public void drawHighlighted(Canvas c, Highlight[] indices) {
        BarData data = mChart.getBarData();
        if (data == null) return;
        float half = data.getBarWidth() / 2f;
        for (Highlight h : indices) {
            IBarDataSet set = data.getDataSetByIndex(h.getDataSetIndex());
            if (set == null || !set.isHighlightEnabled()) continue;
            BarEntry e = set.getEntryForXValue(h.getX(), h.getY());
            if (e == null || e.getX() != h.getX()) continue;
            Transformer trans = mChart.getTransformer(set.getAxisDependency());
            float[] vals = e.getYVals();
            if (vals != null && h.getStackIndex() >= 0 && h.getStackIndex() < vals.length) {
                float below = 0f;
                for (int k = 0; k < h.getStackIndex(); k++) if (vals[k] >= 0 == vals[h.getStackIndex()] >= 0) below += vals[k];
                prepareBar(e.getX(), below, below + vals[h.getStackIndex()], half, trans);
            } else {
                prepareBar(e.getX(), 0f, e.getY(), half, trans);
            }
            mRenderPaint.setColor(set.getHighLightColor());
            mRenderPaint.setAlpha(set.getHighLightAlpha());
            c.drawRect(mBarRect, mRenderPaint);
            mRenderPaint.setColor(Color.BLACK);
            h.setDraw(mBarRect.centerX(), mBarRect.top);
        }
    }
}
