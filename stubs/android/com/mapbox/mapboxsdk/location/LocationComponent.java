// Stand-in for the Mapbox Maps SDK renderer (9.x API): the user location on the map. There is no location
// engine: the last known location stays null until forceLocationUpdate gives one; in a tracking camera
// mode, an enabled component then moves the camera to it. As in the real SDK, every call but activation
// needs an activated component.
package com.mapbox.mapboxsdk.location;

import android.location.Location;

import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.location.modes.CameraMode;
import com.mapbox.mapboxsdk.location.modes.RenderMode;
import com.mapbox.mapboxsdk.maps.MapboxMap;

public final class LocationComponent {
    private final MapboxMap mapboxMap;
    private LocationComponentActivationOptions options;
    private boolean enabled;
    private int cameraMode = CameraMode.NONE;
    private int renderMode = RenderMode.NORMAL;
    private Location lastKnownLocation;

    public LocationComponent(MapboxMap mapboxMap) {
        this.mapboxMap = mapboxMap;
    }

    public void activateLocationComponent(LocationComponentActivationOptions activationOptions) {
        if (activationOptions.style() == null || !activationOptions.style().isFullyLoaded()) {
            throw new IllegalStateException("Style is invalid, provide the most recently loaded one.");
        }
        options = activationOptions;
    }

    public boolean isLocationComponentActivated() {
        return options != null;
    }

    private void checkActivationState() {
        if (options == null) throw new LocationComponentNotInitializedException();
    }

    public void setLocationComponentEnabled(boolean isEnabled) {
        checkActivationState();
        enabled = isEnabled;
        follow();
    }

    public boolean isLocationComponentEnabled() {
        checkActivationState();
        return enabled;
    }

    public void setCameraMode(int cameraMode) {
        checkActivationState();
        this.cameraMode = cameraMode;
        follow();
    }

    public int getCameraMode() {
        checkActivationState();
        return cameraMode;
    }

    public void setRenderMode(int renderMode) {
        checkActivationState();
        this.renderMode = renderMode;
    }

    public int getRenderMode() {
        checkActivationState();
        return renderMode;
    }

    public Location getLastKnownLocation() {
        checkActivationState();
        return lastKnownLocation;
    }

    public void forceLocationUpdate(Location location) {
        checkActivationState();
        lastKnownLocation = location;
        follow();
    }

    private void follow() {
        if (!enabled || lastKnownLocation == null || cameraMode < CameraMode.TRACKING) return;
        mapboxMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder()
                .target(new LatLng(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude())).build()));
    }
}
