/*
 * Pairs a Mapbox LatLng coordinate with a name as one value.
 */
package com.garverel.farwide

import com.mapbox.mapboxsdk.geometry.LatLng

data class DeepLinkPointData(val latlng:LatLng, val name:String)
