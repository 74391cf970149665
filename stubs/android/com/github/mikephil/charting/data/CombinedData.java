// Stand-in for MPAndroidChart (com.github.mikephil.charting, 3.1.0 API), which is not served here: only the members the app calls.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

/** Bar, line and scatter data shown in one chart. */
public class CombinedData extends ChartData<DataSet<? extends Entry>> {
    private LineData mLineData;
    private BarData mBarData;
    private ScatterData mScatterData;

    public CombinedData() {
        super();
    }

    public void setData(LineData data) {
        mLineData = data;
        // Only the combined range is recalculated here, while the library's CombinedData also has
        // each child data recalculate its own range when notified.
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

    public LineData getLineData() {
        return mLineData;
    }

    public BarData getBarData() {
        return mBarData;
    }

    public ScatterData getScatterData() {
        return mScatterData;
    }

    public List<ChartData<? extends DataSet<? extends Entry>>> getAllData() {
        List<ChartData<? extends DataSet<? extends Entry>>> data = new ArrayList<>();
        if (mLineData != null) data.add(mLineData);
        if (mBarData != null) data.add(mBarData);
        if (mScatterData != null) data.add(mScatterData);
        return data;
    }

    @Override
    public List<DataSet<? extends Entry>> getDataSets() {
        List<DataSet<? extends Entry>> sets = new ArrayList<>();
        for (ChartData<? extends DataSet<? extends Entry>> data : getAllData()) sets.addAll(data.getDataSets());
        return sets;
    }

    @Override
    public void clearValues() {
        for (ChartData<? extends DataSet<? extends Entry>> data : getAllData()) data.clearValues();
        notifyDataChanged();
    }
}
