// Stand-in for the Mapbox Maps SDK renderer (9.x API): a region given by bounds and a zoom range.
package com.mapbox.mapboxsdk.offline;

import com.mapbox.mapboxsdk.geometry.LatLngBounds;

public class OfflineTilePyramidRegionDefinition implements OfflineRegionDefinition {
    private final String styleURL;
    private final LatLngBounds bounds;
    private final double minZoom;
    private final double maxZoom;
    private final float pixelRatio;
    private final boolean includeIdeographs;

    public OfflineTilePyramidRegionDefinition(String styleURL, LatLngBounds bounds, double minZoom, double maxZoom,
                                              float pixelRatio) {
        this(styleURL, bounds, minZoom, maxZoom, pixelRatio, false);
    }

    public OfflineTilePyramidRegionDefinition(String styleURL, LatLngBounds bounds, double minZoom, double maxZoom,
                                              float pixelRatio, boolean includeIdeographs) {
        this.styleURL = styleURL;
        this.bounds = bounds;
        this.minZoom = minZoom;
        this.maxZoom = maxZoom;
        this.pixelRatio = pixelRatio;
        this.includeIdeographs = includeIdeographs;
    }

    @Override
    public LatLngBounds getBounds() {
        return bounds;
    }

    @Override
    public double getMinZoom() {
        return minZoom;
    }

    @Override
    public double getMaxZoom() {
        return maxZoom;
    }

    @Override
    public float getPixelRatio() {
        return pixelRatio;
    }

    @Override
    public String getStyleURL() {
        return styleURL;
    }

    /** Number of 512 px tiles covering the bounds over the zoom range. */
    long tileCount() {
        long count = 0;
        for (int z = (int) Math.floor(minZoom); z <= (int) Math.ceil(maxZoom) && z <= 22; z++) {
            double n = Math.pow(2, z);
            long x0 = (long) Math.floor(lonToX(bounds.getLonWest()) * n), x1 = (long) Math.floor(lonToX(bounds.getLonEast()) * n);
            long y0 = (long) Math.floor(latToY(bounds.getLatNorth()) * n), y1 = (long) Math.floor(latToY(bounds.getLatSouth()) * n);
            count += (Math.min(x1, (long) n - 1) - Math.max(x0, 0) + 1) * (Math.min(y1, (long) n - 1) - Math.max(y0, 0) + 1);
        }
        return Math.max(count, 1);
    }

    private static double lonToX(double lon) {
        return (lon + 180.0) / 360.0;
    }

    private static double latToY(double lat) {
        double phi = Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, lat)));
        return (1 - Math.log(Math.tan(phi) + 1 / Math.cos(phi)) / Math.PI) / 2;
    }
}
