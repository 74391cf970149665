package com.garverel.farwide

/**
 * Map helpers shared by the screens; MarginBoundBox is the north-east and south-west corner of an
 * area to show on the map.
 */
object FarwideMapView {
    data class MarginBoundBox(val neLat: Double, val neLon: Double, val swLat: Double, val swLon: Double)
}
