package com.garverel.farwide.screens.mapview

import androidx.fragment.app.Fragment
import com.mapbox.android.core.permissions.PermissionsListener
import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.geojson.LineString
import com.mapbox.geojson.Point
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource
import com.mapbox.turf.TurfConstants
import com.mapbox.turf.TurfMeasurement
import com.garverel.farwide.Util
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.content
import org.json.JSONObject
import timber.log.Timber

class MapFragment : Fragment(), OnMapReadyCallback, PermissionsListener {

    var mapboxMap: MapboxMap? = null

    private var newCustomAreaTotalSizeUnit = ""

    lateinit var mapViewModel: MapViewModel

    private var customAreaLineSource: GeoJsonSource? = null
    private var customAreaFillSource: GeoJsonSource? = null
    private var customAreaLengthSource: GeoJsonSource? = null

    private var customAreasList = ArrayList<JsonElement>()

    /**
     * Pushes the saved custom areas' line, fill and segment length features into the map's
     * GeoJSON sources and opens the card of the area named by the deep link.
     */
    internal fun updateCustomAreasLayer() {
        // Only the first matching line in one call opens its card. Polygons are guarded by the
        // gotArea field instead, which persists across calls.
        var deepLinkLoaded = false

        customAreasList.clear()
        // Iteration runs over this copy, so the list is fixed at the moment of the call.
        customAreasList.addAll(mapViewModel.customAreasList)
        if (customAreasList.isNotEmpty()) {
            // Does nothing while mapboxMap is null. The callback gets the style's sources only
            // once the style has loaded.
            mapboxMap?.getStyle { style ->
                try {
                    currentMapStyle = style
                    // A missing source, or one that is not a GeoJsonSource, throws here. The outer
                    // catch then logs it and skips the whole update.
                    customAreaFillSource = style.getSource("Custom Area PG") as GeoJsonSource
                    customAreaLineSource = style.getSource("Custom Area PL") as GeoJsonSource
                    customAreaLengthSource = style.getSource("Custom Area PICP") as GeoJsonSource
                    val polyLineFeatureList: ArrayList<Feature> = arrayListOf()
                    val polygonFeatureList: ArrayList<Feature> = arrayListOf()
                    val customAreasLengthFeatureList: ArrayList<Feature> = arrayListOf()
                    for (rItem in customAreasList) {
                        // These are reset for each entry. After the segment loop they hold the
                        // last segment's endpoints. With fewer than two coordinates they stay at
                        // (0, 0) for the deep-link checks below.
                        var point1 = Point.fromLngLat(0.0, 0.0)
                        var point2 = Point.fromLngLat(0.0, 0.0)
                        val jObj = rItem.jsonObject
                        val markerType = Util.getStringFromJsonObject(jObj, "marker_type")
                        val markerName = Util.getStringFromJsonObject(jObj, "marker_name")
                        val markerSeq = Util.getStringFromJsonObject(jObj, "custom_marker_seq")
                        val geoJsonString = Util.getStringFromJsonObject(jObj, "geojson")
                        var featureJson = Util.convertStringToJson(geoJsonString)
                        // Entries without a geometry object, a coordinates array, or any points
                        // are skipped and draw nothing.
                        if (!featureJson.isNullOrEmpty() && featureJson.containsKey("geometry")) {
                            if (featureJson["geometry"] !is JsonObject) {
                                continue
                            }
                            val geoJsonObj = Util.getJsonObjectFromJsData(featureJson, "geometry")
                            val geoJsonType = Util.getStringFromJsonObject(geoJsonObj, "type")
                            if (!geoJsonObj.containsKey("coordinates") || geoJsonObj["coordinates"] !is JsonArray) {
                                continue
                            }
                            var geoJsonObjCoordinates = Util.getJsonArrayFromJsData(geoJsonObj, "coordinates")

                            if (geoJsonObjCoordinates.isEmpty()) {
                                continue
                            }
                            // Non-line geometries keep their points one level deeper (first ring)
                            if (!geoJsonType.contains("LineString", ignoreCase = true)) {
                                geoJsonObjCoordinates = if (geoJsonObjCoordinates[0] is JsonArray) {
                                    geoJsonObjCoordinates[0].jsonArray
                                } else {
                                    JsonArray(emptyList())
                                }
                            }
                            if (geoJsonObjCoordinates.isEmpty()) {
                                continue
                            }
                            // n points give n - 1 segment labels. A closed ring of 5 points, whose
                            // last point repeats the first, yields 4 labels.
                            if (geoJsonObjCoordinates.size >= 2) {
                                for (z in 0 until geoJsonObjCoordinates.size - 1) {
                                    // A malformed coordinate drops only that segment's label, not
                                    // the area.
                                    try {
                                        geoJsonObjCoordinates[z].jsonArray
                                            .toList()
                                            .also {
                                                // GeoJSON positions are [longitude, latitude], so
                                                // index 0 is the longitude.
                                                point1 = Point.fromLngLat(it[0].content.toDouble(), it[1].content.toDouble())
                                            }
                                        geoJsonObjCoordinates[z + 1].jsonArray
                                            .toList()
                                            .also {
                                                point2 = Point.fromLngLat(it[0].content.toDouble(), it[1].content.toDouble())
                                            }
                                        customAreasLengthFeatureList.add(Feature.fromJson(getLabelGeoJsonBetweenTwoPoints(point1, point2)))
                                    } catch (e: Exception) {
                                        Timber.e("%s", e.message)
                                    }
                                }
                            }
                            // The feature is built from the original string, then tagged with the
                            // seq and name so the layers and the highlight can identify it.
                            val feature = Feature.fromJson(geoJsonString)
                            feature.addStringProperty("custom_marker_seq", Util.getStringFromJsonObject(jObj, "custom_marker_seq"))
                            feature.addStringProperty("marker_name", Util.getStringFromJsonObject(jObj, "marker_name"))
                            // "line" is tested first, so a type containing both words is treated
                            // as a line.
                            if (markerType.contains("line", true)) {
                                polyLineFeatureList.add(feature)
                                if (markerType.contentEquals(deepLinkDataCustomArea.markerType) && markerName.contentEquals(deepLinkDataCustomArea.markerName) && !deepLinkLoaded) {
                                    deepLinkLoaded = true
                                    moveCameraToSelectedRegion(LatLng(point2.latitude(), point2.longitude()), 16.0)
                                    val customAreaJson = JSONObject()
                                    customAreaJson.put("custom_marker_seq", markerSeq)
                                    customAreaJson.put("marker_name", markerName)
                                    customAreaJson.put("marker_type", deepLinkDataCustomArea.markerType)
                                    // The created time arrives URL-encoded. For example,
                                    // "10%3A15+AM" becomes "10:15 AM".
                                    val cts: String = deepLinkDataCustomArea.createdTime.replace("%3A", ":").replace("+", " ")
                                    val routeCoordinates: MutableList<Point> = ArrayList()
                                    routeCoordinates.add(point1)
                                    routeCoordinates.add(point2)
                                    // Measures in feet the distance between point1 and point2,
                                    // which is the final segment only.
                                    val distance = TurfMeasurement.length(LineString.fromLngLats(routeCoordinates), TurfConstants.UNIT_FEET)
                                    val lengthC = convertDistanceToRequiredUnit(distance)

                                    customAreaJson.put("create_time", cts)
                                    customAreaJson.put("points", deepLinkDataCustomArea.points)
                                    customAreaJson.put("length", lengthC)
                                    customAreaJson.put("card_type", deepLinkDataCustomArea.cardType)
                                    val cj = Util.convertStringToJson(customAreaJson.toString())
                                    showHightedLineOnMap(markerSeq, "Selected Custom Area PL")
                                    areaCardViewModel.clickedCustomAreaJson = cj
                                }
                            } else
                                if (markerType.contains("polygon", true)) {
                                    polygonFeatureList.add(feature)
                                    // Matches by substring: the deep link's points text must
                                    // contain the Double.toString form of both endpoints' latitude
                                    // and longitude.
                                    if (markerType.contentEquals(deepLinkDataCustomArea.markerType) && deepLinkDataCustomArea.points.contains(point1.latitude().toString()) && deepLinkDataCustomArea.points.contains(point1.longitude().toString()) && deepLinkDataCustomArea.points.contains(point2.latitude().toString()) && deepLinkDataCustomArea.points.contains(point2.longitude().toString()) && markerName.contentEquals(deepLinkDataCustomArea.markerName)) {
                                        moveCameraToSelectedRegion(LatLng(point2.latitude(), point2.longitude()), 14.0)
                                        // The camera still moves on every call, but the card is
                                        // built only once while gotArea stays true.
                                        if (!gotArea) {
                                            val cj = JSONObject()
                                            cj.put("custom_marker_seq", markerSeq)
                                            cj.put("marker_name", markerName)
                                            cj.put("marker_type", deepLinkDataCustomArea.markerType)
                                            val cts: String = deepLinkDataCustomArea.createdTime.replace("%3A", ":").replace("+", " ")
                                            // TurfMeasurement.area returns square metres, which
                                            // are converted to the unit held in
                                            // newCustomAreaTotalSizeUnit.
                                            val totalSizeTemp = convertAreaFromSqMtrToRequiredUnit(newCustomAreaTotalSizeUnit, TurfMeasurement.area(feature))
                                            cj.put("length", "$totalSizeTemp sq $newCustomAreaTotalSizeUnit")
                                            gotArea = true
                                            showHightedLineOnMap(markerSeq, "Selected Custom Area PG")
                                            cj.put("create_time", cts)
                                            cj.put("points", deepLinkDataCustomArea.points)
                                            cj.put("card_type", deepLinkDataCustomArea.cardType)
                                            val clJson = Util.convertStringToJson(cj.toString())
                                            areaCardViewModel.clickedCustomAreaJson = clJson
                                        }

                                    }

                                }
                        }
                    }

                    val polylineFeatureCollection = FeatureCollection.fromFeatures(polyLineFeatureList)
                    val polygonFeatureCollection = FeatureCollection.fromFeatures(polygonFeatureList)
                    // Each source is replaced only when its new list is non-empty. A category that
                    // ends up empty keeps its previous features on the map.
                    if (customAreaLineSource != null) {
                        if ((polylineFeatureCollection.features()?.isNotEmpty() == true)) {
                            customAreaLineSource?.setGeoJson(polylineFeatureCollection)
                        }
                    }
                    if (customAreaFillSource != null) {
                        if ((polygonFeatureCollection.features()?.isNotEmpty() == true)) {
                            customAreaFillSource?.setGeoJson(polygonFeatureCollection)
                        }
                    }
                    if (customAreaLengthSource != null) {
                        if (customAreasLengthFeatureList.isNotEmpty()) {
                            customAreaLengthSource?.setGeoJson(FeatureCollection.fromFeatures(customAreasLengthFeatureList))
                        }
                    }
                } catch (e: Exception) {
                    Timber.e("%s", e.message)
                }
            }
        } else {
            // With no saved areas at all, every custom area source is emptied.
            clearCustomAreaSources()
        }
    }

}
