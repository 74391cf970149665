// Stand-in for Zomato photofilters (com.zomato.photofilters), which is not served here: scales each pixel's colour away from its grey (0 gives grey).
package com.zomato.photofilters.imageprocessors.subfilters;

public class SaturationSubfilter extends PixelSubFilter {
    private float level;

    public SaturationSubfilter(float level) {
        this.level = level;
    }

    @Override
    void apply(float[] rgb) {
        float grey = 0.299f * rgb[0] + 0.587f * rgb[1] + 0.114f * rgb[2];
        for (int c = 0; c < 3; c++) rgb[c] = grey + (rgb[c] - grey) * level;
    }

    public float getLevel() {
        return level;
    }

    public void setLevel(float level) {
        this.level = level;
    }
}
