// Stand-in for MPAndroidChart (com.github.mikephil.charting), which is not served here: a plain own
// replacement that keeps what the app gives it and draws it simply. Only the members the app uses.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.util.ArrayList;
import java.util.List;

/** Line, bar, scatter and candle data shown together in one chart. */
public class CombinedData extends ChartData<IDataSet<? extends Entry>> {
    private LineData mLineData;
    private BarData mBarData;
    private ScatterData mScatterData;
    private CandleData mCandleData;

    public CombinedData() {
        super();
    }

    public void setData(LineData data) {
        mLineData = data;
        notifyDataChanged();
    }

    public void setData(BarData data) {
        mBarData = data;
        notifyDataChanged();
    }

    public void setData(ScatterData data) {
        mScatterData = data;
        notifyDataChanged();
    }

    public void setData(CandleData data) {
        mCandleData = data;
        notifyDataChanged();
    }

    public LineData getLineData() {
        return mLineData;
    }

    public BarData getBarData() {
        return mBarData;
    }

    public ScatterData getScatterData() {
        return mScatterData;
    }

    public CandleData getCandleData() {
        return mCandleData;
    }

    /** The parts that are set, in the order bar, line, candle, scatter (a highlight's data index). */
    public List<ChartData<?>> getAllData() {
        List<ChartData<?>> all = new ArrayList<>();
        // This order differs from MPAndroidChart, whose getAllData lists line, bar, scatter,
        // candle, then bubble, so the same data index names a different part there.
        if (mBarData != null) all.add(mBarData);
        if (mLineData != null) all.add(mLineData);
        if (mCandleData != null) all.add(mCandleData);
        if (mScatterData != null) all.add(mScatterData);
        return all;
    }

    @Override
    public void notifyDataChanged() {
        if (mDataSets == null) return;
        mDataSets.clear();
        for (ChartData<?> data : getAllData()) {
            data.notifyDataChanged();
            mDataSets.addAll(data.getDataSets());
        }
        calcMinMax();
    }

    @Override
    public Entry getEntryForHighlight(Highlight highlight) {
        List<ChartData<?>> all = getAllData();
        if (highlight.getDataIndex() < 0 || highlight.getDataIndex() >= all.size()) return null;
        return all.get(highlight.getDataIndex()).getEntryForHighlight(highlight);
    }
}
