/*
 * Long-press listener that asks for the style and hands the pressed point to
 * MapFragmentOnMapReady31; returning true consumes the event.
 */
package com.garverel.farwide.screens.mapview

import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapboxMap

internal class MapLongClickHandler(
    val mapFragment: MapFragment,
    val mapboxMap: MapboxMap
) : MapboxMap.OnMapLongClickListener {

    override fun onMapLongClick(it: LatLng): Boolean {
        mapboxMap.getStyle(MapFragmentOnMapReady31(this, it))
        return true
    }
}
