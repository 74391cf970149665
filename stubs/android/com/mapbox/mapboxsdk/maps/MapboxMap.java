// Stand-in for the Mapbox Maps SDK renderer (9.x API): the map's camera, projection, style, listeners and
// feature queries, without drawing. Camera changes apply at once and then notify the listeners.
// performMapClick/performMapLongClick/performMove are the stand-in's entry points for taps and drags
// (MapView's touch handling uses them; tests may call them too).
package com.mapbox.mapboxsdk.maps;

import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.mapbox.android.gestures.AndroidGesturesManager;
import com.mapbox.android.gestures.MoveGestureDetector;
import com.mapbox.geojson.Feature;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.Polygon;
import com.mapbox.mapboxsdk.annotations.Polyline;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.location.LocationComponent;
import com.mapbox.mapboxsdk.style.expressions.Expression;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class MapboxMap {
    private final MapView mapView;
    private final Projection projection;
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(), 0, 0, 0);
    private MoveGestureDetector moveDetector;
    private LocationComponent locationComponent;
    private Style style;
    private Style.OnStyleLoaded styleLoadedCallback;
    private final List<Style.OnStyleLoaded> awaitingStyleGetters = new ArrayList<>();

    private final List<Marker> markers = new ArrayList<>();
    private final List<Polygon> polygons = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final List<OnMapClickListener> mapClickListeners = new ArrayList<>();
    private final List<OnMapLongClickListener> mapLongClickListeners = new ArrayList<>();
    private final List<OnMoveListener> moveListeners = new ArrayList<>();
    private final List<OnCameraMoveListener> cameraMoveListeners = new ArrayList<>();
    private final List<OnCameraIdleListener> cameraIdleListeners = new ArrayList<>();

    MapboxMap(MapView mapView) {
        this.mapView = mapView;
        this.projection = new Projection(mapView, this);
    }

    // Style

    public void setStyle(String uri) {
        setStyle(new Style.Builder().fromUri(uri), null);
    }

    public void setStyle(String uri, Style.OnStyleLoaded callback) {
        setStyle(new Style.Builder().fromUri(uri), callback);
    }

    public void setStyle(Style.Builder builder) {
        setStyle(builder, null);
    }

    /**
     * The new style replaces the current one at once and reports loaded on the main looper. A local style
     * (file:// or asset://) brings its GeoJSON sources and layers (LocalStyleLoader); so does a remote one,
     * fetched then through the backend setting farwide.backend as the app's requests are; without that
     * setting, or when the fetch fails, a remote style stays empty.
     * A local style that fails to load is logged and never reports loaded, like a failed style in the SDK.
     */
    public void setStyle(Style.Builder builder, Style.OnStyleLoaded callback) {
        if (style != null) style.onReplaced();
        final Style newStyle = new Style(builder);
        style = newStyle;
        styleLoadedCallback = callback;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (style != newStyle) return;
                String uri = newStyle.getUri();
                if (LocalStyleLoader.isLocal(uri)) {
                    try {
                        LocalStyleLoader.load(mapView.getContext(), newStyle, LocalStyleLoader.read(mapView.getContext(), uri));
                    } catch (IOException | RuntimeException e) {
                        Log.e("Mbgl-MapboxMap", "Failed to load style " + uri, e);
                        return;
                    }
                } else if (System.getProperty("farwide.backend") != null && uri.startsWith("http")) {
                    try {
                        LocalStyleLoader.load(mapView.getContext(), newStyle, LocalStyleLoader.fetch(System.getProperty("farwide.backend"), uri));
                    } catch (IOException | RuntimeException e) {
                        Log.e("Mbgl-MapboxMap", "Failed to fetch style " + uri, e);
                    }
                }
                newStyle.onLoaded();
                Style.OnStyleLoaded loaded = styleLoadedCallback;
                styleLoadedCallback = null;
                if (loaded != null) loaded.onStyleLoaded(newStyle);
                List<Style.OnStyleLoaded> getters = new ArrayList<>(awaitingStyleGetters);
                awaitingStyleGetters.clear();
                for (Style.OnStyleLoaded getter : getters) getter.onStyleLoaded(newStyle);
            }
        });
    }

    /** The style once it has loaded, else null. */
    public Style getStyle() {
        return style != null && style.isFullyLoaded() ? style : null;
    }

    /** Calls back now if the style has loaded, else once it has. */
    public void getStyle(Style.OnStyleLoaded onStyleLoaded) {
        if (style != null && style.isFullyLoaded()) {
            onStyleLoaded.onStyleLoaded(style);
        } else {
            awaitingStyleGetters.add(onStyleLoaded);
        }
    }

    // Features

    public List<Feature> queryRenderedFeatures(PointF coordinates, String... layerIds) {
        return queryRenderedFeatures(new RectF(coordinates.x, coordinates.y, coordinates.x, coordinates.y), null, layerIds);
    }

    public List<Feature> queryRenderedFeatures(PointF coordinates, Expression filter, String... layerIds) {
        return queryRenderedFeatures(new RectF(coordinates.x, coordinates.y, coordinates.x, coordinates.y), filter, layerIds);
    }

    public List<Feature> queryRenderedFeatures(RectF coordinates, String... layerIds) {
        return queryRenderedFeatures(coordinates, null, layerIds);
    }

    /** Features of the GeoJSON sources behind the given (visible) layers that lie under the screen area. */
    public List<Feature> queryRenderedFeatures(RectF coordinates, Expression filter, String... layerIds) {
        Style current = getStyle();
        if (current == null) return new ArrayList<>();
        return new RenderedFeatureQuery(projection, mapView.getResources().getDisplayMetrics().density)
                .query(current, cameraPosition.zoom, coordinates, filter, layerIds);
    }

    // Camera

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void moveCamera(CameraUpdate update) {
        applyCamera(update.getCameraPosition(this), false);
    }

    public void animateCamera(CameraUpdate update) {
        applyCamera(update.getCameraPosition(this), true);
    }

    /**
     * The duration is ignored and the camera jumps at once, where the SDK animates over that time.
     */
    public void animateCamera(CameraUpdate update, int durationMs) {
        applyCamera(update.getCameraPosition(this), true);
    }

    public void easeCamera(CameraUpdate update) {
        applyCamera(update.getCameraPosition(this), true);
    }

    /**
     * As in animateCamera, the duration is ignored and the camera jumps at once.
     */
    public void easeCamera(CameraUpdate update, int durationMs) {
        applyCamera(update.getCameraPosition(this), true);
    }

    /**
     * Move, did-change and idle notifications all run together in this call, so idle listeners
     * hear of each change at once; in the SDK, idle comes only after an animation or gesture
     * settles.
     */
    void applyCamera(CameraPosition position, boolean animated) {
        if (position == null || position.target == null) return;
        double zoom = Math.max(0, Math.min(Projection.MAX_ZOOM, position.zoom));
        double lat = Math.max(-Projection.MAX_LAT, Math.min(Projection.MAX_LAT, position.target.getLatitude()));
        cameraPosition = new CameraPosition(new LatLng(lat, position.target.getLongitude()).wrap(), zoom,
                position.tilt, position.bearing);
        for (OnCameraMoveListener l : new ArrayList<>(cameraMoveListeners)) l.onCameraMove();
        mapView.notifyCameraDidChange(animated);
        for (OnCameraIdleListener l : new ArrayList<>(cameraIdleListeners)) l.onCameraIdle();
    }

    public Projection getProjection() {
        return projection;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public LocationComponent getLocationComponent() {
        if (locationComponent == null) locationComponent = new LocationComponent(this);
        return locationComponent;
    }

    // Legacy annotations (none is ever added here)

    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    public List<Polygon> getPolygons() {
        return new ArrayList<>(polygons);
    }

    public List<Polyline> getPolylines() {
        return new ArrayList<>(polylines);
    }

    public void removeMarker(Marker marker) {
        markers.remove(marker);
    }

    public void removePolygon(Polygon polygon) {
        polygons.remove(polygon);
    }

    public void removePolyline(Polyline polyline) {
        polylines.remove(polyline);
    }

    public void triggerRepaint() {
        mapView.invalidate();
    }

    // Listeners

    public void addOnMapClickListener(OnMapClickListener listener) {
        mapClickListeners.add(listener);
    }

    public void removeOnMapClickListener(OnMapClickListener listener) {
        mapClickListeners.remove(listener);
    }

    public void addOnMapLongClickListener(OnMapLongClickListener listener) {
        mapLongClickListeners.add(listener);
    }

    public void removeOnMapLongClickListener(OnMapLongClickListener listener) {
        mapLongClickListeners.remove(listener);
    }

    public void addOnMoveListener(OnMoveListener listener) {
        moveListeners.add(listener);
    }

    public void removeOnMoveListener(OnMoveListener listener) {
        moveListeners.remove(listener);
    }

    public void addOnCameraMoveListener(OnCameraMoveListener listener) {
        cameraMoveListeners.add(listener);
    }

    public void removeOnCameraMoveListener(OnCameraMoveListener listener) {
        cameraMoveListeners.remove(listener);
    }

    public void addOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListeners.add(listener);
    }

    public void removeOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListeners.remove(listener);
    }

    /** A tap at the point: the click listeners in turn until one consumes it. */
    public boolean performMapClick(LatLng point) {
        for (OnMapClickListener l : new ArrayList<>(mapClickListeners)) {
            if (l.onMapClick(point)) return true;
        }
        return false;
    }

    public boolean performMapLongClick(LatLng point) {
        for (OnMapLongClickListener l : new ArrayList<>(mapLongClickListeners)) {
            if (l.onMapLongClick(point)) return true;
        }
        return false;
    }

    /** A whole one-finger drag by the given pixels: move begin, the camera shift, move end. */
    public void performMove(float dx, float dy) {
        moveBegin();
        moveBy(dx, dy);
        moveEnd();
    }

    /**
     * The detector handed to move listeners is built once and never fed touch events here, unlike
     * the SDK's, which tracks the live gesture.
     */
    private MoveGestureDetector detector() {
        if (moveDetector == null) {
            moveDetector = new MoveGestureDetector(mapView.getContext(), new AndroidGesturesManager(mapView.getContext()));
        }
        return moveDetector;
    }

    void moveBegin() {
        for (OnMoveListener l : new ArrayList<>(moveListeners)) l.onMoveBegin(detector());
    }

    /**
     * The camera target becomes whatever lies at the view centre shifted against the drag, so
     * dragging right by 100 px moves the target 100 px left; tilt and bearing are kept unchanged.
     */
    void moveBy(float dx, float dy) {
        PointF center = new PointF(projection.width() / 2 - dx, projection.height() / 2 - dy);
        applyCamera(new CameraPosition(projection.fromScreenLocation(center), cameraPosition.zoom,
                cameraPosition.tilt, cameraPosition.bearing), false);
        for (OnMoveListener l : new ArrayList<>(moveListeners)) l.onMove(detector());
    }

    void moveEnd() {
        for (OnMoveListener l : new ArrayList<>(moveListeners)) l.onMoveEnd(detector());
    }

    public interface OnMapClickListener {
        boolean onMapClick(LatLng point);
    }

    public interface OnMapLongClickListener {
        boolean onMapLongClick(LatLng point);
    }

    public interface OnMoveListener {
        void onMoveBegin(MoveGestureDetector detector);

        void onMove(MoveGestureDetector detector);

        void onMoveEnd(MoveGestureDetector detector);
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }
}
