// Stand-in for MPAndroidChart (com.github.mikephil.charting), which is not served here: a plain own
// replacement that keeps what the app gives it and draws it simply. Only the members the app uses.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.dataprovider.BarLineScatterCandleBubbleDataProvider;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.github.mikephil.charting.utils.MPPointD;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;

import java.util.Collections;
import java.util.List;

/**
 * A chart with an x axis and a left and a right y axis: computes the axis ranges from the data
 * and the settings, draws grid, limit lines, labels and the data through its renderer.
 * Zoom is not kept: the whole range is always shown.
 */
public abstract class BarLineChartBase<T extends ChartData<? extends IDataSet<? extends Entry>>> extends Chart<T>
        implements BarLineScatterCandleBubbleDataProvider {
    protected YAxis mAxisLeft;
    protected YAxis mAxisRight;
    protected Transformer mLeftAxisTransformer;
    protected Transformer mRightAxisTransformer;
    protected boolean mDrawGridBackground;
    protected boolean mDrawBorders;
    protected boolean mDragEnabled;
    /**
     * The scale flags are only stored and read back; no gesture here zooms, whereas MPAndroidChart
     * pinch-zooms along the enabled axes.
     */
    protected boolean mScaleXEnabled;
    protected boolean mScaleYEnabled;
    /** The least room around the content, in dp. */
    protected float mMinOffset;
    protected Paint mGridBackgroundPaint;
    protected Paint mBorderPaint;
    protected Paint mAxisPaint;
    protected Paint mLabelPaint;

    public BarLineChartBase(Context context) {
        super(context);
    }

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarLineChartBase(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void init() {
        super.init();
        mAxisLeft = new YAxis(YAxis.AxisDependency.LEFT);
        mAxisRight = new YAxis(YAxis.AxisDependency.RIGHT);
        mLeftAxisTransformer = new Transformer(mViewPortHandler);
        mRightAxisTransformer = new Transformer(mViewPortHandler);
        mDragEnabled = true;
        mScaleXEnabled = true;
        mScaleYEnabled = true;
        mMinOffset = 15f;
        mGridBackgroundPaint = new Paint();
        mGridBackgroundPaint.setColor(Color.rgb(240, 240, 240));
        mBorderPaint = new Paint();
        mBorderPaint.setStyle(Paint.Style.STROKE);
        mBorderPaint.setColor(Color.BLACK);
        mAxisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mAxisPaint.setStyle(Paint.Style.STROKE);
        mLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    @Override
    public void notifyDataSetChanged() {
        if (mData == null) return;
        mData.notifyDataChanged();
        if (mRenderer != null) mRenderer.initBuffers();
        calcAxisRanges();
    }

    /** Room added on both sides of the data's x range (half a bar for bar charts). */
    protected float getXRangePadding() {
        return 0f;
    }

    protected void calcAxisRanges() {
        if (mData == null) return;
        boolean empty = mData.getXMin() > mData.getXMax();
        float pad = getXRangePadding();
        mXAxis.calculate(empty ? 0f : mData.getXMin() - pad, empty ? 1f : mData.getXMax() + pad);
        calcYAxis(mAxisLeft);
        calcYAxis(mAxisRight);
    }

    private void calcYAxis(YAxis axis) {
        float min = mData.getYMin(axis.getAxisDependency());
        float max = mData.getYMax(axis.getAxisDependency());
        if (min > max) {
            min = 0f;
            max = 1f;
        }
        axis.calculate(min, max);
    }

    @Override
    protected void calculateOffsets() {
        calcAxisRanges();
        mLabelPaint.setTextSize(mAxisLeft.getTextSize());
        float left = Utils.convertDpToPixel(mMinOffset) + mExtraLeftOffset;
        float right = Utils.convertDpToPixel(mMinOffset) + mExtraRightOffset;
        float top = Utils.convertDpToPixel(mMinOffset) + mExtraTopOffset;
        float bottom = Utils.convertDpToPixel(mMinOffset) + mExtraBottomOffset;
        if (mAxisLeft.isEnabled() && mAxisLeft.isDrawLabelsEnabled()) {
            mLabelPaint.setTextSize(mAxisLeft.getTextSize());
            left += mLabelPaint.measureText(mAxisLeft.getLongestLabel()) + mAxisLeft.getXOffset() * 2f;
        }
        if (mAxisRight.isEnabled() && mAxisRight.isDrawLabelsEnabled()) {
            mLabelPaint.setTextSize(mAxisRight.getTextSize());
            right += mLabelPaint.measureText(mAxisRight.getLongestLabel()) + mAxisRight.getXOffset() * 2f;
        }
        if (mXAxis.isEnabled() && mXAxis.isDrawLabelsEnabled()) {
            mLabelPaint.setTextSize(mXAxis.getTextSize());
            float h = Utils.calcTextHeight(mLabelPaint) + mXAxis.getYOffset();
            XAxis.XAxisPosition p = mXAxis.getPosition();
            if (p == XAxis.XAxisPosition.BOTTOM || p == XAxis.XAxisPosition.BOTH_SIDED) bottom += h;
            if (p == XAxis.XAxisPosition.TOP || p == XAxis.XAxisPosition.BOTH_SIDED) top += h;
        }
        // Reserves no room for the legend; MPAndroidChart adds the legend's size here unless the
        // legend is drawn inside the chart.
        mViewPortHandler.restrainViewPort(left, top, right, bottom);
        prepareTransformer(mLeftAxisTransformer, mAxisLeft);
        prepareTransformer(mRightAxisTransformer, mAxisRight);
    }

    private void prepareTransformer(Transformer t, YAxis axis) {
        t.prepareMatrixValuePx(mXAxis.mAxisMinimum, mXAxis.mAxisRange, axis.mAxisRange, axis.mAxisMinimum);
    }

    @Override
    protected void drawContent(Canvas canvas) {
        if (mDrawGridBackground) canvas.drawRect(mViewPortHandler.getContentRect(), mGridBackgroundPaint);
        drawGrid(canvas);
        int saveId = canvas.save();
        canvas.clipRect(mViewPortHandler.getContentRect());
        if (mRenderer != null) {
            mRenderer.drawData(canvas);
            if (valuesToHighlight()) {
                placeHighlights();
                mRenderer.drawHighlighted(canvas, mIndicesToHighlight);
            }
        }
        canvas.restoreToCount(saveId);
        if (mRenderer != null) {
            mRenderer.drawExtras(canvas);
            mRenderer.drawValues(canvas);
        }
        drawAxesAndLabels(canvas);
        if (mDrawBorders) canvas.drawRect(mViewPortHandler.getContentRect(), mBorderPaint);
    }

    /** Sets where each selected value is drawn, from its entry and its data set's axis. */
    protected void placeHighlights() {
        for (Highlight h : mIndicesToHighlight) {
            ChartData<?> data = getDataForHighlight(h);
            if (data == null) continue;
            IDataSet<?> set = data.getDataSetByIndex(h.getDataSetIndex());
            Entry e = data.getEntryForHighlight(h);
            if (set == null || e == null) continue;
            MPPointD p = getTransformer(set.getAxisDependency())
                    .getPixelForValues(e.getX(), e.getY() * mAnimator.getPhaseY());
            h.setDraw((float) p.x, (float) p.y);
        }
    }

    private void applyLineStyle(Paint paint, int color, float width) {
        paint.setColor(color);
        paint.setStrokeWidth(width);
        paint.setPathEffect(null);
    }

    protected void drawGrid(Canvas canvas) {
        float l = mViewPortHandler.contentLeft(), r = mViewPortHandler.contentRight();
        float t = mViewPortHandler.contentTop(), b = mViewPortHandler.contentBottom();
        Path path = new Path();
        if (mXAxis.isEnabled() && mXAxis.isDrawGridLinesEnabled()) {
            applyLineStyle(mAxisPaint, mXAxis.getGridColor(), mXAxis.getGridLineWidth());
            mAxisPaint.setPathEffect(mXAxis.getGridDashPathEffect());
            for (float v : mXAxis.mEntries) {
                float x = mLeftAxisTransformer.xToPixel(v);
                path.reset();
                path.moveTo(x, t);
                path.lineTo(x, b);
                canvas.drawPath(path, mAxisPaint);
            }
        }
        for (YAxis axis : new YAxis[]{mAxisLeft, mAxisRight}) {
            if (!axis.isEnabled()) continue;
            Transformer tr = getTransformer(axis.getAxisDependency());
            if (axis.isDrawGridLinesEnabled()) {
                applyLineStyle(mAxisPaint, axis.getGridColor(), axis.getGridLineWidth());
                mAxisPaint.setPathEffect(axis.getGridDashPathEffect());
                for (float v : axis.mEntries) {
                    float y = tr.yToPixel(v);
                    path.reset();
                    path.moveTo(l, y);
                    path.lineTo(r, y);
                    canvas.drawPath(path, mAxisPaint);
                }
            }
            if (axis.isDrawZeroLineEnabled() && axis.mAxisMinimum <= 0f && axis.mAxisMaximum >= 0f) {
                applyLineStyle(mAxisPaint, axis.getZeroLineColor(), axis.getZeroLineWidth());
                float y = tr.yToPixel(0f);
                canvas.drawLine(l, y, r, y, mAxisPaint);
            }
            // Limit lines are drawn with the grid, so always beneath the data; MPAndroidChart
            // draws them over the data unless set to draw behind it.
            drawLimitLines(canvas, axis, tr);
        }
    }

    protected void drawLimitLines(Canvas canvas, YAxis axis, Transformer tr) {
        List<LimitLine> lines = axis.getLimitLines();
        Path path = new Path();
        for (LimitLine line : lines) {
            if (!line.isEnabled()) continue;
            float y = tr.yToPixel(line.getLimit());
            if (y < mViewPortHandler.contentTop() - 1f || y > mViewPortHandler.contentBottom() + 1f) continue;
            applyLineStyle(mAxisPaint, line.getLineColor(), line.getLineWidth());
            mAxisPaint.setPathEffect(line.getDashPathEffect());
            path.reset();
            path.moveTo(mViewPortHandler.contentLeft(), y);
            path.lineTo(mViewPortHandler.contentRight(), y);
            canvas.drawPath(path, mAxisPaint);
            String label = line.getLabel();
            if (label == null || label.isEmpty()) continue;
            mLabelPaint.setColor(line.getTextColor());
            mLabelPaint.setTextSize(line.getTextSize());
            boolean leftSide = line.getLabelPosition() == LimitLine.LimitLabelPosition.LEFT_TOP
                    || line.getLabelPosition() == LimitLine.LimitLabelPosition.LEFT_BOTTOM;
            boolean above = line.getLabelPosition() == LimitLine.LimitLabelPosition.LEFT_TOP
                    || line.getLabelPosition() == LimitLine.LimitLabelPosition.RIGHT_TOP;
            mLabelPaint.setTextAlign(leftSide ? Paint.Align.LEFT : Paint.Align.RIGHT);
            float x = leftSide ? mViewPortHandler.contentLeft() + line.getXOffset()
                    : mViewPortHandler.contentRight() - line.getXOffset();
            float ty = above ? y - line.getYOffset() : y + line.getYOffset() + Utils.calcTextHeight(mLabelPaint);
            canvas.drawText(label, x, ty, mLabelPaint);
        }
    }

    protected void drawAxesAndLabels(Canvas canvas) {
        float l = mViewPortHandler.contentLeft(), r = mViewPortHandler.contentRight();
        float t = mViewPortHandler.contentTop(), b = mViewPortHandler.contentBottom();
        if (mXAxis.isEnabled()) {
            XAxis.XAxisPosition p = mXAxis.getPosition();
            // The INSIDE positions put labels outside the content like BOTTOM and TOP, with no
            // room reserved; MPAndroidChart draws them within the content.
            boolean bottom = p == XAxis.XAxisPosition.BOTTOM || p == XAxis.XAxisPosition.BOTH_SIDED
                    || p == XAxis.XAxisPosition.BOTTOM_INSIDE;
            boolean top = !bottom || p == XAxis.XAxisPosition.BOTH_SIDED;
            if (mXAxis.isDrawAxisLineEnabled()) {
                applyLineStyle(mAxisPaint, mXAxis.getAxisLineColor(), mXAxis.getAxisLineWidth());
                if (bottom) canvas.drawLine(l, b, r, b, mAxisPaint);
                if (top) canvas.drawLine(l, t, r, t, mAxisPaint);
            }
            if (mXAxis.isDrawLabelsEnabled()) {
                mLabelPaint.setColor(mXAxis.getTextColor());
                mLabelPaint.setTextSize(mXAxis.getTextSize());
                mLabelPaint.setTextAlign(Paint.Align.CENTER);
                float h = Utils.calcTextHeight(mLabelPaint);
                for (int i = 0; i < mXAxis.mEntries.length; i++) {
                    float x = mLeftAxisTransformer.xToPixel(mXAxis.mEntries[i]);
                    if (x < l - 1f || x > r + 1f) continue;
                    String label = mXAxis.getFormattedLabel(i);
                    if (bottom) canvas.drawText(label, x, b + mXAxis.getYOffset() + h * 0.8f, mLabelPaint);
                    if (top) canvas.drawText(label, x, t - mXAxis.getYOffset(), mLabelPaint);
                }
            }
        }
        for (YAxis axis : new YAxis[]{mAxisLeft, mAxisRight}) {
            if (!axis.isEnabled()) continue;
            boolean isLeft = axis.getAxisDependency() == YAxis.AxisDependency.LEFT;
            float x = isLeft ? l : r;
            if (axis.isDrawAxisLineEnabled()) {
                applyLineStyle(mAxisPaint, axis.getAxisLineColor(), axis.getAxisLineWidth());
                canvas.drawLine(x, t, x, b, mAxisPaint);
            }
            if (!axis.isDrawLabelsEnabled()) continue;
            Transformer tr = getTransformer(axis.getAxisDependency());
            mLabelPaint.setColor(axis.getTextColor());
            mLabelPaint.setTextSize(axis.getTextSize());
            mLabelPaint.setTextAlign(isLeft ? Paint.Align.RIGHT : Paint.Align.LEFT);
            float h = Utils.calcTextHeight(mLabelPaint);
            for (int i = 0; i < axis.mEntries.length; i++) {
                float y = tr.yToPixel(axis.mEntries[i]);
                if (y < t - 1f || y > b + 1f) continue;
                canvas.drawText(axis.getFormattedLabel(i), isLeft ? x - axis.getXOffset() : x + axis.getXOffset(),
                        y + h / 3f, mLabelPaint);
            }
        }
    }

    /** The data that selection searches: the parts of combined data, or the data itself. */
    protected List<ChartData<?>> getDataParts() {
        if (mData instanceof CombinedData) return ((CombinedData) mData).getAllData();
        return Collections.singletonList(mData);
    }

    /** The entry nearest in x to the touch (then nearest in y), among highlightable data sets. */
    @Override
    protected Highlight getHighlightByTouchPoint(float x, float y) {
        // Scans every entry with no distance limit, so a tap anywhere selects something;
        // MPAndroidChart ignores touches farther than its maximum highlight distance.
        if (mData == null) return null;
        Highlight best = null;
        float bestDx = Float.MAX_VALUE, bestDy = Float.MAX_VALUE;
        List<ChartData<?>> parts = getDataParts();
        for (int p = 0; p < parts.size(); p++) {
            ChartData<?> data = parts.get(p);
            for (int s = 0; s < data.getDataSetCount(); s++) {
                IDataSet<?> set = data.getDataSetByIndex(s);
                if (!set.isHighlightEnabled() || !set.isVisible()) continue;
                Transformer tr = getTransformer(set.getAxisDependency());
                for (int i = 0; i < set.getEntryCount(); i++) {
                    Entry e = set.getEntryForIndex(i);
                    float px = tr.xToPixel(e.getX());
                    float py = tr.yToPixel(e.getY());
                    float dx = Math.abs(px - x), dy = Math.abs(py - y);
                    if (dx < bestDx || (dx == bestDx && dy < bestDy)) {
                        bestDx = dx;
                        bestDy = dy;
                        best = new Highlight(e.getX(), e.getY(), px, py, s, set.getAxisDependency());
                        if (mData instanceof CombinedData) best.setDataIndex(p);
                    }
                }
            }
        }
        return best;
    }

    @Override
    protected boolean isHighlightPerDragEnabled() {
        // The drag flag doubles as the drag-selection switch here; MPAndroidChart has a separate
        // setHighlightPerDragEnabled, and a drag there pans a zoomed chart.
        return mDragEnabled;
    }

    @Override
    public Transformer getTransformer(YAxis.AxisDependency which) {
        return which == YAxis.AxisDependency.RIGHT ? mRightAxisTransformer : mLeftAxisTransformer;
    }

    /** The pixel position of a value on the given axis's scale. */
    public MPPointD getPixelForValues(float x, float y, YAxis.AxisDependency axis) {
        return getTransformer(axis).getPixelForValues(x, y);
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public YAxis getAxis(YAxis.AxisDependency axis) {
        return axis == YAxis.AxisDependency.RIGHT ? mAxisRight : mAxisLeft;
    }

    /** Shows the whole range; zoom is not kept in this stand-in, so only a redraw is needed. */
    public void fitScreen() {
        invalidate();
    }

    /** Forgets a touch in progress. */
    public void resetTracking() {
        invalidate();
    }

    public void setDrawGridBackground(boolean enabled) {
        mDrawGridBackground = enabled;
    }

    public void setGridBackgroundColor(int color) {
        mGridBackgroundPaint.setColor(color);
    }

    public void setDrawBorders(boolean enabled) {
        mDrawBorders = enabled;
    }

    public boolean isDragEnabled() {
        return mDragEnabled;
    }

    public void setDragEnabled(boolean enabled) {
        mDragEnabled = enabled;
    }

    public boolean isScaleXEnabled() {
        return mScaleXEnabled;
    }

    public void setScaleXEnabled(boolean enabled) {
        mScaleXEnabled = enabled;
    }

    public boolean isScaleYEnabled() {
        return mScaleYEnabled;
    }

    public void setScaleYEnabled(boolean enabled) {
        mScaleYEnabled = enabled;
    }

    public void setScaleEnabled(boolean enabled) {
        mScaleXEnabled = enabled;
        mScaleYEnabled = enabled;
    }

    public float getMinOffset() {
        return mMinOffset;
    }

    public void setMinOffset(float minOffset) {
        mMinOffset = minOffset;
    }
}
