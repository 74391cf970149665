// Stand-in for the Mapbox Maps SDK renderer (9.x API): called once the map is ready.
package com.mapbox.mapboxsdk.maps;

public interface OnMapReadyCallback {
    void onMapReady(MapboxMap mapboxMap);
}
