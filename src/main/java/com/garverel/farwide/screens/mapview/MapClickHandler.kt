/*
 * Handles a map tap by asking for the style and passing the tap point to
 * ClickedStyleLoadedListener; returning true consumes the click.
 */
package com.garverel.farwide.screens.mapview

import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapboxMap

internal class MapClickHandler(
    val fragment: MapFragment,
    val mapboxMap: MapboxMap
) : MapboxMap.OnMapClickListener {

    override fun onMapClick(it: LatLng): Boolean {
        mapboxMap.getStyle(ClickedStyleLoadedListener(this, it))
        return true
    }
}
