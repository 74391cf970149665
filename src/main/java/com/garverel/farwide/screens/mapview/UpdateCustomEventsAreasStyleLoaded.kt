/*
 * Converts the runnable's event features into Mapbox features and writes them to the map events
 * GeoJSON source after the style loads. Points are added directly; polygons and line strings only
 * when their coordinates are non-empty, with a polygon checked by its first ring. Accepted
 * features accumulate in the runnable's lineFeatureList, which is pushed once, after the last
 * element, and only if it is non-empty.
 */
package com.garverel.farwide.screens.mapview

import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource
import com.garverel.farwide.Util
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import timber.log.Timber

internal class UpdateCustomEventsAreasStyleLoaded(val runnable: UpdateCustomEventsAreasRunnable) :
    Style.OnStyleLoaded {
    override fun onStyleLoaded(loadedMapStyle: Style) {
        try {
            // If the style lacks this source the cast throws before any feature is read, and the
            // catch logs it.
            var source1 = loadedMapStyle.getSource("Default Map Events") as GeoJsonSource
            for (i in 0 until runnable.eventFeatures.size) {
                val geometry: JsonObject =
                    Util.getJsonObjectFromJsData(runnable.eventFeatures[i].jsonObject, "geometry")
                val properties: JsonObject =
                    Util.getJsonObjectFromJsData(runnable.eventFeatures[i].jsonObject, "properties")
                val isAccessPoint: Boolean =
                    Util.getBooleanFromJsonObject(properties, "isAccessPoint")
                val caption: String =
                    Util.getStringFromJsData(properties, arrayListOf("caption"), "")
                val geometryType: String =
                    Util.getStringFromJsData(geometry, arrayListOf("type"), "")
                var coordinates: JsonArray =
                    Util.getJsonArrayFromJsData(geometry, "coordinates")
                // Any other geometry type adds nothing to the list.
                when (geometryType) {
                    "Polygon", "LineString" -> {
                        // Null on empty coordinates or a non-array first entry; such a feature is
                        // skipped below, not the whole update.
                        val s = coordinates.getOrNull(0) as? JsonArray
                        val geometry2: JsonObject = Util.getJsonObjectFromJsData(
                            runnable.eventFeatures[i].jsonObject,
                            "geometry"
                        )
                        val properties2: JsonObject = Util.getJsonObjectFromJsData(
                            runnable.eventFeatures[i].jsonObject,
                            "properties"
                        )
                        val geometryType2: String =
                            Util.getStringFromJsData(geometry2, arrayListOf("type"), "")
                        val coordinates2: JsonArray =
                            Util.getJsonArrayFromJsData(geometry2, "coordinates")
                        val json = runnable.eventFeatures[i].jsonObject.toString()
                        // The coordinates checked below come from the feature's JSON text parsed
                        // again by Util.convertStringToJson.
                        val jsonObject: JsonObject = Util.convertStringToJson(json)
                        val geometry2A: JsonObject =
                            Util.getJsonObjectFromJsData(jsonObject, "geometry")
                        coordinates = Util.getJsonArrayFromJsData(geometry2A, "coordinates")
                        if (s != null && coordinates.isNotEmpty()) {
                            // Polygons keep only their outer ring; line strings are checked as they are
                            if (!geometryType2.contains("LineString", ignoreCase = true)) {
                                // Example: polygon [[[0,0],[1,0],[1,1],[0,0]]] leaves a
                                // four-position ring and is kept; [[]] leaves an empty ring and is
                                // skipped.
                                coordinates =
                                    if (coordinates[0] is JsonArray) coordinates[0].jsonArray
                                    else JsonArray(emptyList())
                            }
                            if (coordinates.isNotEmpty()) {
                                // The stored feature is built from the full JSON, so the trimmed
                                // ring decides only whether it is added.
                                val feature = Feature.fromJson(json.toString())
                                runnable.lineFeatureList.add(feature)
                            }
                        }
                    }

                    "Point" -> {
                        // Points bypass the coordinate checks and are parsed from the element's
                        // own JSON text.
                        runnable.lineFeatureList.add(Feature.fromJson(runnable.eventFeatures[i].toString()))
                    }
                }
                // With five features the source is set once, at i = 4, with every feature in the
                // list, including any added before this call.
                if (i == runnable.eventFeatures.size - 1) {
                    val featureCollection =
                        FeatureCollection.fromFeatures(runnable.lineFeatureList)
                    if (featureCollection.features()?.isNotEmpty() == true) {
                        source1.setGeoJson(featureCollection)
                    }
                }
            }
        } catch (e: Exception) {
            // An exception from one feature ends the loop, so later features are not added and the
            // source is not updated.
            Timber.e("%s", e.message)
        }
    }
}
