/*
 * After a long press, once the style loads, removes any unsaved custom pin, refreshes the pins
 * layer, then creates a pin at the pressed point.
 */
package com.garverel.farwide.screens.mapview

import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.Style

internal class MapFragmentOnMapReady31(
    private val outer: MapLongClickHandler,
    private val latLng: LatLng
) : Style.OnStyleLoaded {

    override fun onStyleLoaded(style: Style) {
        // The point goes to screen space and back, so the pin gets the coordinate the projection
        // gives for that pixel.
        val screenPoint = outer.mapboxMap.projection.toScreenLocation(latLng)
        val projectedLatLng: LatLng = outer.mapboxMap.projection.fromScreenLocation(screenPoint)
        outer.mapFragment.removeUnsavedCustomPin()
        outer.mapFragment.updateCustomPinsLayer()
        outer.mapFragment.createNewPin(projectedLatLng.latitude, projectedLatLng.longitude)
    }
}
