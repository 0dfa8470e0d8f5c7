// Stand-in for MPAndroidChart (com.github.mikephil.charting), which is not served here: a plain own
// replacement that keeps what the app gives it and draws it simply. Only the members the app uses.
package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IPieDataSet;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

/** Draws a pie: one arc per slice, the hole with the centre text, values and entry labels. */
public class PieChartRenderer extends DataRenderer {
    protected PieChart mChart;
    private final Paint mHolePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mCenterTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PieChartRenderer(PieChart chart, ChartAnimator animator, ViewPortHandler viewPortHandler) {
        super(animator, viewPortHandler);
        mChart = chart;
        mCenterTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    public void initBuffers() {
    }

    /** The start angle of each slice, in degrees from 3 o'clock. */
    private float[] startAngles(float[] sweeps) {
        float[] starts = new float[sweeps.length];
        float angle = mChart.getRotationAngle();
        for (int i = 0; i < sweeps.length; i++) {
            starts[i] = angle;
            angle += sweeps[i] * mAnimator.getPhaseY();
        }
        return starts;
    }

    @Override
    public void drawData(Canvas c) {
        PieData data = mChart.getData();
        IPieDataSet set = data == null ? null : data.getDataSet();
        if (set == null || !set.isVisible()) return;
        float[] sweeps = mChart.getDrawAngles();
        float[] starts = startAngles(sweeps);
        mRenderPaint.setStyle(Paint.Style.FILL);
        float gap = set.getEntryCount() > 1 ? set.getSliceSpace() : 0f;
        for (int i = 0; i < sweeps.length; i++) {
            if (sweeps[i] <= 0f) continue;
            mRenderPaint.setColor(set.getColor(i));
            float gapAngle = (float) Math.toDegrees(gap / Math.max(1f, mChart.getRadius()));
            float sweep = Math.max(0f, sweeps[i] * mAnimator.getPhaseY() - gapAngle);
            c.drawArc(mChart.getCircleBox(), starts[i] + gapAngle / 2f, sweep, true, mRenderPaint);
        }
    }

    /** Draws the hole (with the transparent circle around it) and the centre text. */
    @Override
    public void drawExtras(Canvas c) {
        RectF box = mChart.getCircleBox();
        float radius = mChart.getRadius();
        if (mChart.isDrawHoleEnabled()) {
            float transparent = radius * mChart.getTransparentCircleRadius() / 100f;
            float hole = radius * mChart.getHoleRadius() / 100f;
            if (transparent > hole) {
                // This is always white in this stub. MPAndroidChart uses the chart's transparent
                // circle colour, which is white only by default.
                mHolePaint.setColor(Color.WHITE);
                mHolePaint.setAlpha(mChart.getTransparentCircleAlpha());
                c.drawCircle(box.centerX(), box.centerY(), transparent, mHolePaint);
            }
            mHolePaint.setColor(mChart.getHoleColor());
            c.drawCircle(box.centerX(), box.centerY(), hole, mHolePaint);
        }
        CharSequence text = mChart.getCenterText();
        if (mChart.isDrawCenterTextEnabled() && !TextUtils.isEmpty(text)) {
            mCenterTextPaint.setColor(mChart.getCenterTextColor());
            mCenterTextPaint.setTextSize(mChart.getCenterTextSizePx());
            String[] lines = text.toString().split("\n");
            float lineHeight = Utils.calcTextHeight(mCenterTextPaint);
            float y = box.centerY() - lineHeight * (lines.length - 1) / 2f + lineHeight / 3f;
            for (String line : lines) {
                c.drawText(line, box.centerX(), y, mCenterTextPaint);
                y += lineHeight;
            }
        }
    }

    /** Draws each slice's value (and label, when entry labels are on) in the middle of its arc. */
    @Override
    public void drawValues(Canvas c) {
        PieData data = mChart.getData();
        IPieDataSet set = data == null ? null : data.getDataSet();
        if (set == null || !set.isVisible()) return;
        float[] sweeps = mChart.getDrawAngles();
        float[] starts = startAngles(sweeps);
        float sum = data.getYValueSum();
        float radius = mChart.getRadius();
        float inner = mChart.isDrawHoleEnabled() ? radius * mChart.getHoleRadius() / 100f : 0f;
        // With a hole, this lands midway between the hole and the edge, as in MPAndroidChart.
        // Without a hole, this stub uses half the radius, while MPAndroidChart places text at 0.64
        // of the radius.
        float r = (radius + inner) / 2f;
        RectF box = mChart.getCircleBox();
        for (int i = 0; i < sweeps.length; i++) {
            PieEntry e = set.getEntryForIndex(i);
            double mid = Math.toRadians(starts[i] + sweeps[i] * mAnimator.getPhaseY() / 2f);
            float x = box.centerX() + (float) (r * Math.cos(mid));
            float y = box.centerY() + (float) (r * Math.sin(mid));
            if (set.isDrawValuesEnabled()) {
                float value = mChart.isUsePercentValues() && sum != 0f ? e.getY() / sum * 100f : e.getY();
                drawValueText(c, set, value, x, y);
                y += Utils.calcTextHeight(mValuePaint);
            }
            if (mChart.isDrawEntryLabelsEnabled() && e.getLabel() != null) {
                mValuePaint.setColor(mChart.getEntryLabelColor());
                c.drawText(e.getLabel(), x, y, mValuePaint);
            }
        }
    }

    /** Draws a selected slice a little larger and sets where its marker goes. */
    @Override
    public void drawHighlighted(Canvas c, Highlight[] indices) {
        PieData data = mChart.getData();
        IPieDataSet set = data == null ? null : data.getDataSet();
        if (set == null) return;
        float[] sweeps = mChart.getDrawAngles();
        float[] starts = startAngles(sweeps);
        RectF box = mChart.getCircleBox();
        // In this stub a highlighted slice always grows by a fixed 6 dp. MPAndroidChart enlarges
        // it by the data set's selection shift.
        float shift = Utils.convertDpToPixel(6f);
        for (Highlight h : indices) {
            int i = (int) h.getX();
            if (i < 0 || i >= sweeps.length || !set.isHighlightEnabled()) continue;
            RectF bigger = new RectF(box.left - shift, box.top - shift, box.right + shift, box.bottom + shift);
            mRenderPaint.setColor(set.getColor(i));
            c.drawArc(bigger, starts[i], sweeps[i] * mAnimator.getPhaseY(), true, mRenderPaint);
            double mid = Math.toRadians(starts[i] + sweeps[i] / 2f);
            float r = mChart.getRadius() * 0.75f;
            h.setDraw(box.centerX() + (float) (r * Math.cos(mid)), box.centerY() + (float) (r * Math.sin(mid)));
        }
    }
}
