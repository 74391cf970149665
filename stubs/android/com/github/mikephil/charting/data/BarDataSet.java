// Stand-in for MPAndroidChart (com.github.mikephil.charting, 3.1.0 API), which is not served here: only the members the app calls.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.List;

public class BarDataSet extends DataSet<BarEntry> {
    private int mHighLightAlpha = 120;
    private int mBarShadowColor = Color.rgb(215, 215, 215);

    public BarDataSet(List<BarEntry> yVals, String label) {
        super(yVals, label);
    }

    /** A stacked bar reaches from the sum of its negative parts to the sum of its positive parts. */
    @Override
    public void calcMinMax() {
        super.calcMinMax();
        if (mEntries.isEmpty()) return;
        mYMin = Float.MAX_VALUE;
        mYMax = -Float.MAX_VALUE;
        for (BarEntry e : mEntries) {
            if (e.getYVals() == null) {
                mYMin = Math.min(mYMin, e.getY());
                mYMax = Math.max(mYMax, e.getY());
                continue;
            }
            float negative = 0f;
            float positive = 0f;
            for (float v : e.getYVals()) {
                if (v < 0) negative += v;
                else positive += v;
            }
            mYMin = Math.min(mYMin, negative);
            mYMax = Math.max(mYMax, positive);
        }
    }

    public int getHighLightAlpha() {
        return mHighLightAlpha;
    }

    public void setHighLightAlpha(int alpha) {
        mHighLightAlpha = alpha;
    }

    public int getBarShadowColor() {
        return mBarShadowColor;
    }

    public void setBarShadowColor(int color) {
        mBarShadowColor = color;
    }

    public boolean isStacked() {
        for (BarEntry e : mEntries) if (e.isStacked()) return true;
        return false;
    }
}
