// Stand-in for MPAndroidChart (com.github.mikephil.charting), which is not served here: a plain own
// replacement that keeps what the app gives it and draws it simply. Only the members the app uses.
package com.github.mikephil.charting.components;

import android.content.Context;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;

import java.lang.ref.WeakReference;

/** A marker made from a layout: the layout is drawn at the selected value, moved by the offset. */
public class MarkerView extends RelativeLayout implements IMarker {
    private MPPointF mOffset = new MPPointF();
    private WeakReference<Chart<?>> mWeakChart;

    public MarkerView(Context context, int layoutResource) {
        super(context);
        LayoutInflater.from(context).inflate(layoutResource, this);
        measureAndLayout();
    }

    private void measureAndLayout() {
        int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        measure(spec, spec);
        layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
    }

    public void setOffset(MPPointF offset) {
        mOffset = offset == null ? new MPPointF() : offset;
    }

    public void setOffset(float offsetX, float offsetY) {
        mOffset = new MPPointF(offsetX, offsetY);
    }

    @Override
    public MPPointF getOffset() {
        return mOffset;
    }

    public void setChartView(Chart<?> chart) {
        mWeakChart = new WeakReference<>(chart);
    }

    public Chart<?> getChartView() {
        return mWeakChart == null ? null : mWeakChart.get();
    }

    /** The offset, moved so that the marker stays inside the chart when a chart is known. */
    @Override
    public MPPointF getOffsetForDrawingAtPoint(float posX, float posY) {
        MPPointF offset = getOffset();
        MPPointF result = new MPPointF(offset.x, offset.y);
        Chart<?> chart = getChartView();
        // Without a chart no edge is checked here, unlike MPAndroidChart, which still moves the
        // marker back from the left and top edges when no chart is set.
        if (chart != null) {
            if (posX + result.x < 0) result.x = -posX;
            else if (posX + result.x + getWidth() > chart.getWidth()) result.x = chart.getWidth() - posX - getWidth();
            if (posY + result.y < 0) result.y = -posY;
            else if (posY + result.y + getHeight() > chart.getHeight()) result.y = chart.getHeight() - posY - getHeight();
        }
        return result;
    }

    /** Lays the view out again after its content has been updated for the selected value. */
    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        measureAndLayout();
    }

    @Override
    public void draw(Canvas canvas, float posX, float posY) {
        MPPointF offset = getOffsetForDrawingAtPoint(posX, posY);
        int saveId = canvas.save();
        canvas.translate(posX + offset.x, posY + offset.y);
        draw(canvas);
        canvas.restoreToCount(saveId);
    }
}
