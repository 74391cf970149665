// Stand-in for the Mapbox scale bar plugin (used with the stand-in Mapbox Maps SDK renderer): create adds a
// plain text scale ("500 m") at the options' margins to the MapView, refreshed when the camera changes.
package com.mapbox.pluginscalebar;

import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;

public class ScaleBarPlugin {
    private final MapView mapView;
    private final MapboxMap mapboxMap;
    private TextView scaleBar;

    public ScaleBarPlugin(MapView mapView, MapboxMap mapboxMap) {
        this.mapView = mapView;
        this.mapboxMap = mapboxMap;
    }

    /**
     * Applies only text size, text colour, left and top margins and the unit, and draws no bar;
     * bar height, border width, primary colour, refresh interval and text-bar margin are ignored,
     * and nothing is returned, where the plugin returns its scale bar widget.
     */
    public void create(final ScaleBarOptions options) {
        if (scaleBar != null) mapView.removeView(scaleBar);
        scaleBar = new TextView(mapView.getContext());
        if (options.textSize > 0) scaleBar.setTextSize(android.util.TypedValue.COMPLEX_UNIT_PX, options.textSize);
        if (options.textColor != 0) scaleBar.setTextColor(ContextCompat.getColor(mapView.getContext(), options.textColor));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = (int) options.marginLeft;
        params.topMargin = (int) options.marginTop;
        mapView.addView(scaleBar, params);
        update(options.metricUnit);
        mapView.addOnCameraDidChangeListener(new MapView.OnCameraDidChangeListener() {
            @Override
            public void onCameraDidChange(boolean animated) {
                update(options.metricUnit);
            }
        });
    }

    /** Distance covered by a quarter of the view width, in the chosen unit. */
    private void update(boolean metric) {
        CameraPosition camera = mapboxMap.getCameraPosition();
        float density = mapView.getResources().getDisplayMetrics().density;
        double metersPerPixel = 40075016.686 * Math.cos(Math.toRadians(camera.target.getLatitude()))
                / (512.0 * Math.pow(2, camera.zoom) * density);
        int width = mapView.getWidth() > 0 ? mapView.getWidth() : mapView.getResources().getDisplayMetrics().widthPixels;
        double meters = metersPerPixel * width / 4;
        String text;
        if (metric) {
            text = meters >= 1000 ? String.format(java.util.Locale.US, "%.0f km", meters / 1000)
                    : String.format(java.util.Locale.US, "%.0f m", meters);
        } else {
            double feet = meters * 3.28084;
            text = feet >= 5280 ? String.format(java.util.Locale.US, "%.0f mi", feet / 5280)
                    : String.format(java.util.Locale.US, "%.0f ft", feet);
        }
        scaleBar.setText(text);
    }
}
