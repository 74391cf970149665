// Stand-in for Zomato photofilters (com.zomato.photofilters), which is not served here: scales every channel away from mid-grey.
package com.zomato.photofilters.imageprocessors.subfilters;

public class ContrastSubFilter extends PixelSubFilter {
    private float contrast;

    public ContrastSubFilter(float contrast) {
        this.contrast = contrast;
    }

    @Override
    void apply(float[] rgb) {
        for (int c = 0; c < 3; c++) rgb[c] = (rgb[c] - 128f) * contrast + 128f;
    }

    public float getContrast() {
        return contrast;
    }

    public void setContrast(float contrast) {
        this.contrast = contrast;
    }
}
