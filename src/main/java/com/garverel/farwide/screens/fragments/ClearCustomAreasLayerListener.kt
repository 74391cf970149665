/*
 * Replaces the contents of the map style's line and polygon GeoJSON sources with the two feature
 * lists given at construction, once the style has loaded. The lookups, casts and updates share one
 * try block, and any exception is only logged.
 */
package com.garverel.farwide.screens.fragments

import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource
import timber.log.Timber

internal class ClearCustomAreasLayerListener(val lineFeatureList: ArrayList<Feature>, val areaFeatureList:ArrayList<Feature>) : Style.OnStyleLoaded {

    override fun onStyleLoaded(loadedMapStyle: Style) {
        try {
            var polygonSource: GeoJsonSource  = loadedMapStyle.getSource("Selected Events PG") as GeoJsonSource
            var lineSource: GeoJsonSource  = loadedMapStyle.getSource("Selected Events PL") as GeoJsonSource

            val lineFeatureCollection: FeatureCollection  = FeatureCollection.fromFeatures(lineFeatureList)
            val areaFeatureCollection: FeatureCollection  = FeatureCollection.fromFeatures(areaFeatureList)
            // Lines are set first, so if this call throws, the polygon source keeps its previous
            // features.
            lineSource.setGeoJson(lineFeatureCollection)
            polygonSource.setGeoJson(areaFeatureCollection)
        }
        catch (exception: Exception) {
            Timber.e("%s", exception.message)
        }
    }
}
