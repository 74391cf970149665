package com.garverel.farwide.screens.mapview

import com.mapbox.geojson.FeatureCollection
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource

/**
 * Empties the saved custom areas' fill, line and length-label sources once the style is ready.
 */
internal class ClearCustomAreasStyleLoaded : Style.OnStyleLoaded {
    override fun onStyleLoaded(style: Style) {
        arrayOf("Custom Area PG", "Custom Area PL", "Custom Area PICP").forEach {
            (style.getSource(it) as? GeoJsonSource)?.setGeoJson(FeatureCollection.fromFeatures(arrayOf()))
        }
    }
}
