// Stand-in for MPAndroidChart (com.github.mikephil.charting), which is not served here: a plain own
// replacement that keeps what the app gives it and draws it simply. Only the members the app uses.
package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.CandleData;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.ScatterData;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.ArrayList;
import java.util.List;

/** Draws each part of combined data with the renderer of its kind, in the data's part order. */
public class CombinedChartRenderer extends DataRenderer {
    protected CombinedChart mChart;
    private final BarChartRenderer mBar;
    private final LineChartRenderer mLine;
    private final CandleStickChartRenderer mCandle;
    private final ScatterChartRenderer mScatter;

    public CombinedChartRenderer(CombinedChart chart, ChartAnimator animator, ViewPortHandler viewPortHandler) {
        super(animator, viewPortHandler);
        mChart = chart;
        mBar = new BarChartRenderer(chart, animator, viewPortHandler);
        mLine = new LineChartRenderer(chart, animator, viewPortHandler);
        mCandle = new CandleStickChartRenderer(chart, animator, viewPortHandler);
        mScatter = new ScatterChartRenderer(chart, animator, viewPortHandler);
    }

    /** One renderer per part of the data, in the order of CombinedData.getAllData(). */
    protected List<DataRenderer> renderers() {
        // The list follows the order of the data's parts and is built anew on each call.
        // MPAndroidChart builds its renderers from the chart's draw order instead.
        List<DataRenderer> list = new ArrayList<>();
        CombinedData data = mChart.getData();
        if (data == null) return list;
        for (ChartData<?> part : data.getAllData()) {
            if (part instanceof BarData) list.add(mBar);
            else if (part instanceof LineData) list.add(mLine);
            else if (part instanceof CandleData) list.add(mCandle);
            else if (part instanceof ScatterData) list.add(mScatter);
        }
        return list;
    }

    @Override
    public void initBuffers() {
        for (DataRenderer r : renderers()) r.initBuffers();
    }

    @Override
    public void drawData(Canvas c) {
        for (DataRenderer r : renderers()) r.drawData(c);
    }

    @Override
    public void drawValues(Canvas c) {
        for (DataRenderer r : renderers()) r.drawValues(c);
    }

    @Override
    public void drawExtras(Canvas c) {
        for (DataRenderer r : renderers()) r.drawExtras(c);
    }

    @Override
    public void drawHighlighted(Canvas c, Highlight[] indices) {
        List<DataRenderer> list = renderers();
        for (Highlight h : indices) {
            // A data index of -1 is skipped in this stub, while MPAndroidChart passes such a
            // highlight to every part's renderer.
            if (h.getDataIndex() < 0 || h.getDataIndex() >= list.size()) continue;
            list.get(h.getDataIndex()).drawHighlighted(c, new Highlight[]{h});
        }
    }
}
