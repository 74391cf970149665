/*
 * Adds point features from the runnable's centroid list to the fragment's lineFeatureList and
 * pushes that list into the event centroids GeoJSON source. Each entry is cast to a JSON object,
 * and only entries whose geometry type is Point become features. The source is written once, after
 * the last entry.
 */
package com.garverel.farwide.screens.mapview

import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource
import com.garverel.farwide.Util
import kotlinx.serialization.json.JsonObject
import timber.log.Timber

internal class UpdateCentroidsStyleLoaded(val runnable: UpdateCentroidsRunnable) :
    Style.OnStyleLoaded {
    override fun onStyleLoaded(loadedMapStyle: Style) {
        try {
            // A missing source makes this cast throw before any entry is read, and the catch below
            // logs it.
            var source1 = loadedMapStyle.getSource("Default Event Centroids") as GeoJsonSource
            for (i in 0 until runnable.eventCentroidsArray.size) {
                val geometry: JsonObject = Util.getJsonObjectFromJsData(
                    runnable.eventCentroidsArray[i] as JsonObject,
                    "geometry"
                )
                val properties: JsonObject = Util.getJsonObjectFromJsData(
                    runnable.eventCentroidsArray[i] as JsonObject,
                    "properties"
                )
                val geometryType: String =
                    Util.getStringFromJsData(geometry, arrayListOf("type"), "")
                when (geometryType) {
                    "Point" -> {
                        // Appends without clearing, so features already in the fragment's list are
                        // also sent below.
                        runnable.fragment.lineFeatureList.add(
                            Feature.fromJson(
                                (runnable.eventCentroidsArray[i] as JsonObject).toString()
                            )
                        )
                    }
                }
                // With three entries the push happens at i = 2; an empty array never enters the
                // loop, so the source keeps its data.
                if (i == runnable.eventCentroidsArray.size - 1) {
                    val featureCollection =
                        FeatureCollection.fromFeatures(runnable.fragment.lineFeatureList)
                    if (featureCollection.features()?.isNotEmpty() == true) {
                        source1.setGeoJson(featureCollection)
                    }
                }
            }
        } catch (e: Exception) {
            // A failed cast or parse ends the loop, so the source is left as it was, though
            // features appended earlier remain in the list.
            Timber.e("%s", e.message)
        }
    }
}
