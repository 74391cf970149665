/*
 * Bundles the fragment, raw event features and target list; run passes them to the style callback
 * when mapboxMap exists.
 */
package com.garverel.farwide.screens.mapview

import com.mapbox.geojson.Feature
import kotlinx.serialization.json.JsonArray

internal class UpdateCustomEventsAreasRunnable(
    val fragment: MapFragment,
    val eventFeatures: JsonArray,
    val lineFeatureList: ArrayList<Feature>
) :
    Runnable {
    override fun run() {
        fragment.mapboxMap?.getStyle(UpdateCustomEventsAreasStyleLoaded(this))
    }
}
