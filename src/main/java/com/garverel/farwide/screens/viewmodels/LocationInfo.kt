/*
 * Mutable holder for two bounding LatLng corners, a center and a zoom level.
 */
package com.garverel.farwide.screens.viewmodels

import com.mapbox.mapboxsdk.geometry.LatLng

data class LocationInfo (
    var neBBLatLng : LatLng = LatLng(),
    var swBBLatLng : LatLng = LatLng(),
    var curCenter : LatLng = LatLng(),
    var zoomLevel: Double = 0.0
)
