// Stand-in for the Mapbox Maps SDK renderer (9.x API): a plain Web Mercator projection for the view
// size (512 px tiles times the screen density, camera target at the view centre; tilt and bearing ignored).
package com.mapbox.mapboxsdk.maps;

import android.graphics.PointF;
import android.util.DisplayMetrics;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.geometry.VisibleRegion;

public class Projection {
    static final double MAX_LAT = 85.05112878;
    static final double MAX_ZOOM = 25.5;

    private final MapView mapView;
    private final MapboxMap mapboxMap;

    Projection(MapView mapView, MapboxMap mapboxMap) {
        this.mapView = mapView;
        this.mapboxMap = mapboxMap;
    }

    private DisplayMetrics metrics() {
        return mapView.getResources().getDisplayMetrics();
    }

    /** View size in pixels; before layout, the screen size. */
    float width() {
        return mapView.getWidth() > 0 ? mapView.getWidth() : metrics().widthPixels;
    }

    float height() {
        return mapView.getHeight() > 0 ? mapView.getHeight() : metrics().heightPixels;
    }

    private double worldSize(double zoom) {
        return 512.0 * Math.pow(2, zoom) * metrics().density;
    }

    static double mercatorX(double lon) {
        return (lon + 180.0) / 360.0;
    }

    static double mercatorY(double lat) {
        double phi = Math.toRadians(Math.max(-MAX_LAT, Math.min(MAX_LAT, lat)));
        return (1 - Math.log(Math.tan(phi) + 1 / Math.cos(phi)) / Math.PI) / 2;
    }

    public PointF toScreenLocation(LatLng location) {
        CameraPosition camera = mapboxMap.getCameraPosition();
        double ws = worldSize(camera.zoom);
        double x = width() / 2 + (mercatorX(location.getLongitude()) - mercatorX(camera.target.getLongitude())) * ws;
        double y = height() / 2 + (mercatorY(location.getLatitude()) - mercatorY(camera.target.getLatitude())) * ws;
        return new PointF((float) x, (float) y);
    }

    public LatLng fromScreenLocation(PointF point) {
        CameraPosition camera = mapboxMap.getCameraPosition();
        double ws = worldSize(camera.zoom);
        double mx = mercatorX(camera.target.getLongitude()) + (point.x - width() / 2) / ws;
        double my = mercatorY(camera.target.getLatitude()) + (point.y - height() / 2) / ws;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * my))));
        return new LatLng(Math.max(-MAX_LAT, Math.min(MAX_LAT, lat)), mx * 360.0 - 180.0);
    }

    public VisibleRegion getVisibleRegion() {
        float w = width(), h = height();
        LatLng farLeft = fromScreenLocation(new PointF(0, 0));
        LatLng farRight = fromScreenLocation(new PointF(w, 0));
        LatLng nearLeft = fromScreenLocation(new PointF(0, h));
        LatLng nearRight = fromScreenLocation(new PointF(w, h));
        LatLngBounds bounds = new LatLngBounds.Builder().include(farLeft).include(farRight)
                .include(nearLeft).include(nearRight).build();
        return new VisibleRegion(farLeft, farRight, nearLeft, nearRight, bounds);
    }

    /** The zoom at which the bounds fill the view inside the padding (the current zoom if nothing fits). */
    public double zoomToFit(LatLngBounds bounds, int left, int top, int right, int bottom, double fallback) {
        double w = width() - left - right, h = height() - top - bottom;
        double dx = mercatorX(bounds.getLonEast()) - mercatorX(bounds.getLonWest());
        if (dx < 0) dx += 1;
        double dy = mercatorY(bounds.getLatSouth()) - mercatorY(bounds.getLatNorth());
        if (w <= 0 || h <= 0) return fallback;
        double scale = Math.min(dx > 0 ? w / dx : Double.MAX_VALUE, dy > 0 ? h / dy : Double.MAX_VALUE);
        if (scale == Double.MAX_VALUE) return MAX_ZOOM;
        double zoom = Math.log(scale / (512.0 * metrics().density)) / Math.log(2);
        return Math.max(0, Math.min(MAX_ZOOM, zoom));
    }
}
