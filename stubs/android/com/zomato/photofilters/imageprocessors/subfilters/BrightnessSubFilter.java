// Stand-in for Zomato photofilters (com.zomato.photofilters), which is not served here: adds a value to every channel.
package com.zomato.photofilters.imageprocessors.subfilters;

public class BrightnessSubFilter extends PixelSubFilter {
    private int brightness;

    public BrightnessSubFilter(int brightness) {
        this.brightness = brightness;
    }

    @Override
    void apply(float[] rgb) {
        for (int c = 0; c < 3; c++) rgb[c] += brightness;
    }

    public int getBrightness() {
        return brightness;
    }

    public void setBrightness(int brightness) {
        this.brightness = brightness;
    }
}
