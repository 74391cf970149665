// Stand-in for Zomato photofilters (com.zomato.photofilters), which is not served here: adds depth times a colour (channel factors 0..1) to every pixel.
package com.zomato.photofilters.imageprocessors.subfilters;

public class ColorOverlaySubFilter extends PixelSubFilter {
    private final int colorOverlayDepth;
    private final float colorOverlayRed;
    private final float colorOverlayGreen;
    private final float colorOverlayBlue;

    public ColorOverlaySubFilter(int depth, float red, float green, float blue) {
        this.colorOverlayDepth = depth;
        this.colorOverlayRed = red;
        this.colorOverlayGreen = green;
        this.colorOverlayBlue = blue;
    }

    @Override
    void apply(float[] rgb) {
        rgb[0] += colorOverlayDepth * colorOverlayRed;
        rgb[1] += colorOverlayDepth * colorOverlayGreen;
        rgb[2] += colorOverlayDepth * colorOverlayBlue;
    }
}
