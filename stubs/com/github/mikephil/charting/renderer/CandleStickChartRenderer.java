// Stand-in for MPAndroidChart (com.github.mikephil.charting), which is not served here: a plain own
// replacement that keeps what the app gives it and draws it simply. Only the members the app uses.
package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.data.CandleData;
import com.github.mikephil.charting.data.CandleEntry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.dataprovider.CandleDataProvider;
import com.github.mikephil.charting.interfaces.datasets.ICandleDataSet;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * Draws candle data: a shadow line from low to high and a body from open to close, in the
 * increasing, decreasing or neutral colour and style.
 */
public class CandleStickChartRenderer extends DataRenderer {
    protected CandleDataProvider mChart;
    /** The body of the candle being drawn, in pixels once transformed. */
    protected RectF mBodyRect = new RectF();

    public CandleStickChartRenderer(CandleDataProvider chart, ChartAnimator animator, ViewPortHandler viewPortHandler) {
        super(animator, viewPortHandler);
        mChart = chart;
    }

    @Override
    public void initBuffers() {
    }

    @Override
    public void drawData(Canvas c) {
        CandleData data = mChart.getCandleData();
        if (data == null) return;
        for (ICandleDataSet set : data.getDataSets()) {
            if (set.isVisible()) drawDataSet(c, set);
        }
    }

    protected void drawDataSet(Canvas c, ICandleDataSet dataSet) {
        Transformer trans = mChart.getTransformer(dataSet.getAxisDependency());
        float phase = mAnimator.getPhaseY();
        float space = dataSet.getBarSpace();
        for (int j = 0; j < visibleCount(dataSet); j++) {
            CandleEntry e = dataSet.getEntryForIndex(j);
            float x = trans.xToPixel(e.getX());
            if (!mViewPortHandler.isInBoundsX(x)) continue;
            float open = e.getOpen() * phase, close = e.getClose() * phase;
            mRenderPaint.setStyle(Paint.Style.STROKE);
            mRenderPaint.setStrokeWidth(dataSet.getShadowWidth());
            mRenderPaint.setColor(dataSet.getShadowColor());
            c.drawLine(x, trans.yToPixel(e.getHigh() * phase), x, trans.yToPixel(e.getLow() * phase), mRenderPaint);
            mBodyRect.set(e.getX() - 0.5f + space, Math.max(open, close), e.getX() + 0.5f - space, Math.min(open, close));
            trans.rectValueToPixel(mBodyRect);
            mRenderPaint.setStrokeWidth(1f);
            if (open > close) {
                mRenderPaint.setColor(dataSet.getDecreasingColor());
                mRenderPaint.setStyle(dataSet.getDecreasingPaintStyle());
                c.drawRect(mBodyRect, mRenderPaint);
            } else if (open < close) {
                mRenderPaint.setColor(dataSet.getIncreasingColor());
                mRenderPaint.setStyle(dataSet.getIncreasingPaintStyle());
                c.drawRect(mBodyRect, mRenderPaint);
            } else {
                mRenderPaint.setColor(dataSet.getNeutralColor());
                mRenderPaint.setStyle(Paint.Style.STROKE);
                c.drawLine(mBodyRect.left, mBodyRect.top, mBodyRect.right, mBodyRect.top, mRenderPaint);
            }
        }
        mRenderPaint.setStyle(Paint.Style.FILL);
    }

    @Override
    public void drawValues(Canvas c) {
        CandleData data = mChart.getCandleData();
        if (data == null) return;
        for (ICandleDataSet set : data.getDataSets()) {
            if (!set.isVisible() || !set.isDrawValuesEnabled()) continue;
            Transformer trans = mChart.getTransformer(set.getAxisDependency());
            for (int j = 0; j < visibleCount(set); j++) {
                CandleEntry e = set.getEntryForIndex(j);
                float x = trans.xToPixel(e.getX());
                float y = trans.yToPixel(e.getHigh() * mAnimator.getPhaseY());
                if (mViewPortHandler.isInBounds(x, y)) drawValueText(c, set, e.getHigh(), x, y - 4f);
            }
        }
    }

    @Override
    public void drawExtras(Canvas c) {
    }

    @Override
    public void drawHighlighted(Canvas c, Highlight[] indices) {
        CandleData data = mChart.getCandleData();
        if (data == null) return;
        for (Highlight h : indices) {
            ICandleDataSet set = data.getDataSetByIndex(h.getDataSetIndex());
            if (set == null || !set.isHighlightEnabled()) continue;
            // In this stub the draw point already stored in the highlight is used and never set.
            // MPAndroidChart finds the entry at the highlight's x, sets the draw point midway
            // between its high and low, and draws the lines there.
            drawHighlightLines(c, h.getDrawX(), h.getDrawY(), set);
        }
    }
}
