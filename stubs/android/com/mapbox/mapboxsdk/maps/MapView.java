// Stand-in for the Mapbox Maps SDK renderer (9.x API): a plain FrameLayout holding a MapboxMap. It draws
// nothing; the map is ready once onCreate has run, and getMapAsync answers on the main looper. A tap
// becomes a map click (a long press a long click), a drag moves the camera. As in the real SDK,
// Mapbox.getInstance must have run before a MapView is made.
package com.mapbox.mapboxsdk.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.mapbox.mapboxsdk.Mapbox;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.exceptions.MapboxConfigurationException;
import com.mapbox.mapboxsdk.geometry.LatLng;

import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {
    private static final String STATE_CAMERA = "mapbox_cameraPosition";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<OnCameraDidChangeListener> cameraDidChangeListeners = new ArrayList<>();
    private final List<OnMapReadyCallback> pendingCallbacks = new ArrayList<>();
    private MapboxMap mapboxMap;
    private boolean ready;
    private boolean destroyed;
    private float downX, downY, lastX, lastY;
    private long downTime;
    private boolean dragging;

    public MapView(Context context) {
        super(context);
        init();
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        if (!isInEditMode() && !Mapbox.hasInstance()) throw new MapboxConfigurationException();
        mapboxMap = new MapboxMap(this);
        setBackgroundColor(0xFFEAE6DC);
    }

    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null && savedInstanceState.containsKey(STATE_CAMERA)) {
            double[] c = savedInstanceState.getDoubleArray(STATE_CAMERA);
            mapboxMap.applyCamera(new CameraPosition(new LatLng(c[0], c[1]), c[2], c[3], c[4]), false);
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (destroyed) return;
                ready = true;
                List<OnMapReadyCallback> callbacks = new ArrayList<>(pendingCallbacks);
                pendingCallbacks.clear();
                for (OnMapReadyCallback callback : callbacks) callback.onMapReady(mapboxMap);
            }
        });
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        if (!ready) {
            pendingCallbacks.add(callback);
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!destroyed) callback.onMapReady(mapboxMap);
            }
        });
    }

    /**
     * The lifecycle methods from here to onLowMemory do nothing in this stub, whereas the SDK uses
     * them to start, pause and stop the map's rendering and resource loading and to free memory.
     */
    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onLowMemory() {
    }

    public void onDestroy() {
        destroyed = true;
        pendingCallbacks.clear();
        cameraDidChangeListeners.clear();
    }

    public void onSaveInstanceState(Bundle outState) {
        CameraPosition c = mapboxMap.getCameraPosition();
        outState.putDoubleArray(STATE_CAMERA, new double[]{c.target.getLatitude(), c.target.getLongitude(),
                c.zoom, c.tilt, c.bearing});
    }

    public void addOnCameraDidChangeListener(OnCameraDidChangeListener listener) {
        cameraDidChangeListeners.add(listener);
    }

    public void removeOnCameraDidChangeListener(OnCameraDidChangeListener listener) {
        cameraDidChangeListeners.remove(listener);
    }

    void notifyCameraDidChange(boolean animated) {
        for (OnCameraDidChangeListener l : new ArrayList<>(cameraDidChangeListeners)) l.onCameraDidChange(animated);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!ready || destroyed) return super.onTouchEvent(event);
        float x = event.getX(), y = event.getY();
        // Only one-finger drags, taps and long presses are handled; the SDK's pinch zoom,
        // rotation, tilt and double-tap zoom gestures are absent here, and extra pointers are
        // ignored.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = x;
                downY = lastY = y;
                downTime = event.getEventTime();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging && Math.hypot(x - downX, y - downY) > ViewConfiguration.get(getContext()).getScaledTouchSlop()
                        && mapboxMap.getUiSettings().isScrollGesturesEnabled()) {
                    dragging = true;
                    mapboxMap.moveBegin();
                }
                if (dragging) {
                    mapboxMap.moveBy(x - lastX, y - lastY);
                    lastX = x;
                    lastY = y;
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    dragging = false;
                    mapboxMap.moveEnd();
                } else {
                    LatLng point = mapboxMap.getProjection().fromScreenLocation(new PointF(x, y));
                    // A long click is decided only when the finger lifts, by how long it was down;
                    // the SDK reports a long press while the finger is still held.
                    if (event.getEventTime() - downTime >= ViewConfiguration.getLongPressTimeout()) {
                        mapboxMap.performMapLongClick(point);
                    } else {
                        mapboxMap.performMapClick(point);
                    }
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    mapboxMap.moveEnd();
                }
                return true;
            default:
                return true;
        }
    }

    public interface OnCameraDidChangeListener {
        void onCameraDidChange(boolean animated);
    }
}
