// Stand-in for MPAndroidChart (com.github.mikephil.charting, 3.1.0 API), which is not served here: only the members the app calls.
package com.github.mikephil.charting.formatter;

import java.text.DecimalFormat;

/** Writes large values short: 1500 as 1.5k, 2000000 as 2m. */
public class LargeValueFormatter extends ValueFormatter {
    private static final String[] SUFFIX = {"", "k", "m", "b", "t"};
    private final DecimalFormat format = new DecimalFormat("###.#");
    private String mText = "";

    public LargeValueFormatter() {
    }

    public LargeValueFormatter(String appendix) {
        mText = appendix;
    }

    public void setAppendix(String appendix) {
        mText = appendix;
    }

    @Override
    public String getFormattedValue(float value) {
        double v = value;
        int power = 0;
        while (Math.abs(v) >= 1000 && power < SUFFIX.length - 1) {
            v /= 1000;
            power++;
        }
        return format.format(v) + SUFFIX[power] + mText;
    }
}
