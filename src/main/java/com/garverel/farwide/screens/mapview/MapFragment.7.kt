package com.garverel.farwide.screens.mapview

import android.os.Handler
import android.view.View
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import com.mapbox.android.core.permissions.PermissionsListener
import com.mapbox.geojson.Feature
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.expressions.Expression
import com.mapbox.mapboxsdk.style.layers.FillLayer
import com.mapbox.mapboxsdk.style.layers.Layer
import com.mapbox.mapboxsdk.style.layers.LineLayer
import com.mapbox.mapboxsdk.style.layers.Property.VISIBLE
import com.mapbox.mapboxsdk.style.layers.PropertyFactory
import com.mapbox.mapboxsdk.style.layers.SymbolLayer
import com.mapbox.turf.TurfMeasurement
import com.garverel.farwide.BackendAPIController
import com.garverel.farwide.Util
import kotlinx.serialization.json.JsonObject
import timber.log.Timber

/**
 * Fragment hosting the Mapbox map. It loads event points from the backend and highlights a
 * selected area by changing the filter on its "Selected <layer>" style layer.
 */
class MapFragment : Fragment(), OnMapReadyCallback, PermissionsListener {

    var mapboxMap: MapboxMap? = null
    val apiController = BackendAPIController(service)
    var neBBLatLng = LatLng()
    var swBBLatLng = LatLng()
    private var layerWiseAreaMapping = mutableMapOf<String, Set<String>>()
    private var customPinsEventsList = ArrayList<FarwideCustomPin>()
    private var customAccessPinsEventsList = ArrayList<FarwideCustomPin>()
    lateinit var wayPointIconFrame : FrameLayout

    /**
     * Both custom pin lists are cleared before the request is sent, so they stay empty until the
     * response is handled.
     */
    internal fun updateCustomEventsList() {
        customPinsEventsList.clear()
        customAccessPinsEventsList.clear()
        val eventsPoints = ArrayList<JsonObject>()
        val eventsAccessPoints = ArrayList<JsonObject>()
        wayPointIconFrame.visibility= View.VISIBLE
        try {
            // Nothing happens unless the response has errorCode 0. A missing errorCode defaults to
            // -1.
            apiController.post("event", mutableMapOf("cmd" to "getAllEventsGeojson"), "getAllEventsGeojson"){ resp ->
                val respJs : JsonObject = Util.convertStringToJson(resp)
                if(Util.getIntFromJsData(respJs, "errorCode", -1) == 0) {
                    try {
                        val dataArr = Util.getJsonArrayFromJsData(respJs, "data")
                        if (dataArr.isNotEmpty()) {
                            // Each event becomes a GeoJSON Point feature, but only when its
                            // event_centroid is non-empty. Events without a centroid are skipped
                            // silently.
                            dataArr.forEachIndexed { eventIndex, eventMapValue ->
                                val eventMapId = Util.getStringFromJsData(
                                    eventMapValue.jsonObject,
                                    arrayListOf("event_map_id"),
                                    ""
                                )
                                val eventCentroids = Util.getJsonObjectFromJsData(
                                    eventMapValue.jsonObject,
                                    "event_centroid"
                                ) //eventCentroid JSON
                                val eventAreaName = Util.getStringFromJsData(
                                    eventMapValue.jsonObject,
                                    arrayListOf("name"),
                                    ""
                                )
                                if (!eventCentroids.isNullOrEmpty()) {
                                    var eventStr =
                                        "{\"geometry\":{\"coordinates\":" //Adding Start of eventStr
                                    val geometry = Util.getJsonObjectFromJsData(
                                        eventCentroids,
                                        "geometry"
                                    ) //eventCentroid->geometry JSON
                                    val coordinates = Util.getJsonArrayFromJsData(
                                        geometry,
                                        "coordinates"
                                    ) //eventCentroid->geometry->Coordinates JSONArr

                                    // Escape backslashes and quotes so the values stay valid inside the JSON strings
                                    val escapedMapId = eventMapId.replace("\\", "\\\\").replace("\"", "\\\"")
                                    // Backslashes are doubled before quotes are escaped. The
                                    // reverse order would also double the backslash placed in
                                    // front of each quote.
                                    val escapedAreaName = eventAreaName.replace("\\", "\\\\").replace("\"", "\\\"")
                                    eventStr =
                                        eventStr + coordinates //Adding eventCentroid->geometry->Coordinates in eventStr
                                    eventStr =
                                        eventStr + ",\"type\":\"Point\"},\"properties\":{\"event_map_id\":\"" + escapedMapId + "\",\"caption\":\"" + escapedAreaName
                                    eventStr = "$eventStr\"},\"type\":\"Feature\"}" //Adding End of eventStr
                                    eventsPoints.add(Util.convertStringToJson(eventStr))
                                }
                                // updateCentroids runs once, after the last element, even if that
                                // element had no centroid. With an empty data array it never runs
                                // and the show flags are not set.
                                if (eventIndex == (dataArr.size-1)) {
                                    mapViewModel.setEventsPointsMapFragShowFlag(true)
                                    mapViewModel.setAccessEventsPointsMapFragShowFlag(true)
                                    updateCentroids(
                                        eventsPoints
                                    )
                                }
                            }
                        }
                    } catch (e: Exception) {
                    }

                }
            }
        } catch (e: Exception) {
            Timber.e("%s", e.message)
        }
    }

    private fun moveCameraToCustomEventArea(geoJs: String){
        try {
            val bbox = TurfMeasurement.bbox(Feature.fromJson(geoJs))
            // The no-argument Handler binds to the calling thread's Looper, so this must run on a
            // thread that has one.
            val handler = Handler()
            handler.postDelayed({
                // Turf's bbox is [west, south, east, north], and LatLngBounds.from takes north,
                // east, south, west. The indices are therefore reversed.
                val bounds = LatLngBounds.from(bbox[3], bbox[2], bbox[1], bbox[0])
                mapboxMap?.easeCamera(
                    CameraUpdateFactory.newLatLngBounds(bounds, 20),
                    1000
                )
            }, 1000)
        }catch (e: Exception){
            Timber.e("%s",e.message)
        }

    }
    internal fun highlightSelectedFishingAreaOnMap(fishingData: JsonObject) {
        val bb = Util.getStringFromJsonObject(fishingData, "bb")
        val areaInfo = Util.getJsonObjectFromJsData(fishingData,"area_info")
        // The top-level "bb" wins. area_info's "bb" is used only when the top-level value is empty
        // and area_info exists.
        val bb2 : String = if(bb.isEmpty()){
            if(fishingData.containsKey("area_info")){
                Util.getStringFromJsonObject(areaInfo, "bb")
            } else {
                bb
            }
        }else{
            bb
        }
        var north: Double = 0.0
        var east : Double = 0.0
        var south : Double = 0.0
        var west : Double = 0.0
        if (bb2.isNotEmpty()) {
            try {
                // "[10.0,59.0,11.0,60.0]" splits into four numbers. Indices 1 and 3 end up as
                // latitudes and 0 and 2 as longitudes, giving corners (59.0, 10.0) and (60.0,
                // 11.0).
                val bbArr = bb2
                    .replace("[", "")
                    .replace("]", "")
                    .split(',')
                north = bbArr[0].toDouble()
                // The nested tries keep whatever parsed before a failure. A value that did not
                // parse stays 0.0 and still goes into the bounds.
                try{
                    east = bbArr[2].toDouble()
                    try{
                        west = bbArr[1].toDouble()
                        south = bbArr[3].toDouble()
                    }catch (e: Exception){
                    }
                }catch (e: Exception){
                }
            }catch (e: Exception){
            }
        }

        // The guid is the part of uid before the first "__": "123__x" gives "123". A uid without
        // "__" is used whole.
        val guid = Util.getStringFromJsonObject(fishingData, "uid").split("__")[0]
        var guidLayerName = ""
        // The first layer whose area set contains the guid wins. If no layer matches, the name
        // stays empty and the lookup targets "Selected ".
        for ((key, value) in layerWiseAreaMapping) {
            if (value.contains(guid)) {
                guidLayerName = key
                break
            }
        }
        // The JSON-based layer name is used only when the mapping is empty. A non-empty mapping
        // with no match keeps the empty name.
        if(layerWiseAreaMapping.isEmpty()){
            guidLayerName = getFishingLayerNameFromJs(fishingData)
        }
        neBBLatLng = LatLng(west, north)
        swBBLatLng = LatLng(south, east)
        // The callback runs once the style is loaded, so the layer lookup never sees a style that
        // is still loading.
        mapboxMap?.getStyle(Style.OnStyleLoaded {
            setCurrentMapStyle(it)
            val lineLayer = "Selected $guidLayerName"
            val selectedFishingAreaLayer: Layer? =
                it.getLayer(lineLayer)
            // The guid is inserted unquoted, so the raw expression parses it as a JSON literal.
            // For example, guid 123 gives ["in","gid",123] and matches a numeric gid.
            val fishingGUidFilter : String = "[\"in\", \"gid\",$guid]"
            // Only line, fill and symbol layers are shown and filtered. Any other layer type, or
            // no layer at all, leaves the style untouched, but the camera still moves.
            if (selectedFishingAreaLayer is LineLayer) {
                val selectedFishingAreaLayerEdit: LineLayer? =
                    it.getLayerAs(
                        lineLayer
                    )
                selectedFishingAreaLayerEdit?.setProperties(
                    PropertyFactory.visibility(
                        VISIBLE
                    )
                )
                selectedFishingAreaLayerEdit?.setFilter(Expression.raw(fishingGUidFilter))
            } else if (selectedFishingAreaLayer is FillLayer) {
                val selectedFishingAreaLayerEdit: FillLayer? =
                    it.getLayerAs(
                        lineLayer
                    )
                selectedFishingAreaLayerEdit?.setProperties(
                    PropertyFactory.visibility(
                        VISIBLE
                    )
                )
                selectedFishingAreaLayerEdit?.setFilter(Expression.raw(fishingGUidFilter))
            } else if (selectedFishingAreaLayer is SymbolLayer) {
                val selectedFishingAreaLayerEdit: SymbolLayer? =
                    it.getLayerAs(
                        lineLayer
                    )
                selectedFishingAreaLayerEdit?.setProperties(
                    PropertyFactory.visibility(
                        VISIBLE
                    )
                )
                selectedFishingAreaLayerEdit?.setFilter(Expression.raw(fishingGUidFilter))
            }

            // Including both corners lets the builder order them, so which corner holds the larger
            // values does not matter.
            val latLngBounds = LatLngBounds.Builder()
                .include(neBBLatLng)
                .include(swBBLatLng)
                .build()
            mapboxMap?.easeCamera(
                CameraUpdateFactory.newLatLngBounds(latLngBounds, 10),
                1000
            )
        })
    }

    private fun highlightSelectedDeepLinkHuntingAreaOnMap(huntingData: JsonObject) {
        val areaInfo = Util.getJsonObjectFromJsData(huntingData,"area_info")
        val bb = Util.getStringFromJsonObject(areaInfo, "bb")
        // The area_info "bb" is taken whenever the key exists, even if its value is empty. The
        // top-level "bb" is only a fallback.
        val bb2 : String = if(areaInfo.containsKey("bb")){
            Util.getStringFromJsonObject(areaInfo, "bb")
        } else {
            Util.getStringFromJsonObject(huntingData, "bb")
        }
        var north: Double = 0.0
        var east : Double = 0.0
        var south : Double = 0.0
        var west : Double = 0.0
        // There is no try here. A bb with fewer than four parts or a non-numeric part throws out
        // of the method before the camera moves.
        if (bb2.isNotEmpty()) {
            val bbArr = bb2
                .replace("[", "")
                .replace("]", "")
                .split(',')
            north = bbArr[0].toDouble()
            east = bbArr[2].toDouble()
            west = bbArr[1].toDouble()
            south = bbArr[3].toDouble()
        }
        // The layer name comes from geHuntingLayerName regardless of the data, and only line and
        // fill layers are handled.
        val guidLayerName: String = geHuntingLayerName()

        val uid = Util.getStringFromJsonObject(huntingData, "uid").split("__")
        val guid = uid[0]
        neBBLatLng = LatLng(west, north)
        swBBLatLng = LatLng(south, east)
        mapboxMap?.getStyle(Style.OnStyleLoaded {
            setCurrentMapStyle(it)
            val lineLayer = "Selected $guidLayerName"
            val selectedFishingAreaLayer: Layer? =
                it.getLayer(lineLayer)
            val fishingGUidFilter : String = "[\"in\", \"gid\",$guid]"
            if (selectedFishingAreaLayer is LineLayer) {
                val selectedFishingAreaLayerEdit: LineLayer? =
                    it.getLayerAs(
                        lineLayer
                    )
                selectedFishingAreaLayerEdit?.setProperties(
                    PropertyFactory.visibility(
                        VISIBLE
                    )
                )
                selectedFishingAreaLayerEdit?.setFilter(Expression.raw(fishingGUidFilter))
            } else if (selectedFishingAreaLayer is FillLayer) {
                val selectedFishingAreaLayerEdit: FillLayer? =
                    it.getLayerAs(
                        lineLayer
                    )
                selectedFishingAreaLayerEdit?.setProperties(
                    PropertyFactory.visibility(
                        VISIBLE
                    )
                )
                selectedFishingAreaLayerEdit?.setFilter(Expression.raw(fishingGUidFilter))
            }

            val latLngBounds = LatLngBounds.Builder()
                .include(neBBLatLng)
                .include(swBBLatLng)
                .build()
            mapboxMap?.easeCamera(
                CameraUpdateFactory.newLatLngBounds(latLngBounds, 10),
                1000
            )
        })
    }

    /**
     * Like the hunting deep link, except the guid is read from "card_id" instead of "uid".
     */
    private fun highlightSelectedDeepLinkMapLayerOCAreaOnMap(areaInfoJs: JsonObject) {
        val bb = Util.getStringFromJsonObject(areaInfoJs, "bb")
        val bb2 : String = if(areaInfoJs.containsKey("bb")){
            Util.getStringFromJsonObject(areaInfoJs, "bb")
        } else {
            bb
        }
        var north: Double = 0.0
        var east : Double = 0.0
        var south : Double = 0.0
        var west : Double = 0.0
        if (bb2.isNotEmpty()) {
            val bbArr = bb2
                .replace("[", "")
                .replace("]", "")
                .split(',')
            north = bbArr[0].toDouble()
            east = bbArr[2].toDouble()
            west = bbArr[1].toDouble()
            south = bbArr[3].toDouble()
        }
        val guidLayerName: String = geHuntingLayerName()

        val uid = Util.getStringFromJsonObject(areaInfoJs, "card_id").split("__")
        val guid = uid[0]
        neBBLatLng = LatLng(west, north)
        swBBLatLng = LatLng(south, east)
        mapboxMap?.getStyle(Style.OnStyleLoaded {
            setCurrentMapStyle(it)
            val lineLayer = "Selected $guidLayerName"
            val selectedFishingAreaLayer: Layer? =
                it.getLayer(lineLayer)
            val fishingGUidFilter : String = "[\"in\", \"gid\",$guid]"
            if (selectedFishingAreaLayer is LineLayer) {
                val selectedFishingAreaLayerEdit: LineLayer? =
                    it.getLayerAs(
                        lineLayer
                    )
                selectedFishingAreaLayerEdit?.setProperties(
                    PropertyFactory.visibility(
                        VISIBLE
                    )
                )
                selectedFishingAreaLayerEdit?.setFilter(Expression.raw(fishingGUidFilter))
            } else if (selectedFishingAreaLayer is FillLayer) {
                val selectedFishingAreaLayerEdit: FillLayer? =
                    it.getLayerAs(
                        lineLayer
                    )
                selectedFishingAreaLayerEdit?.setProperties(
                    PropertyFactory.visibility(
                        VISIBLE
                    )
                )
                selectedFishingAreaLayerEdit?.setFilter(Expression.raw(fishingGUidFilter))
            }

            val latLngBounds = LatLngBounds.Builder()
                .include(neBBLatLng)
                .include(swBBLatLng)
                .build()
            mapboxMap?.easeCamera(
                CameraUpdateFactory.newLatLngBounds(latLngBounds, 10),
                1000
            )
        })
    }

    /**
     * Uses the same bb fallback as the fishing variant but without the try blocks, so a malformed
     * bb throws. The layer always comes from geHuntingLayerName.
     */
    internal fun highlightSelectedHuntingAreaOnMap(huntingData: JsonObject) {
        val bb = Util.getStringFromJsonObject(huntingData, "bb")
        val areaInfo = Util.getJsonObjectFromJsData(huntingData,"area_info")
        val bb2 : String = if(bb.isEmpty()){
            if(huntingData.containsKey("area_info")){
                Util.getStringFromJsonObject(areaInfo, "bb")
            } else {
                bb
            }
        }else{
            bb
        }
        var north: Double = 0.0
        var east : Double = 0.0
        var south : Double = 0.0
        var west : Double = 0.0
        if (bb2.isNotEmpty()) {
            val bbArr = bb2
                .replace("[", "")
                .replace("]", "")
                .split(',')
            north = bbArr[0].toDouble()
            east = bbArr[2].toDouble()
            west = bbArr[1].toDouble()
            south = bbArr[3].toDouble()
        }
        val guidLayerName: String = geHuntingLayerName()

        val uid = Util.getStringFromJsonObject(huntingData, "uid").split("__")
        val guid = uid[0]

        neBBLatLng = LatLng(west, north)
        swBBLatLng = LatLng(south, east)
        mapboxMap?.getStyle(Style.OnStyleLoaded {
            setCurrentMapStyle(it)
            val lineLayer = "Selected $guidLayerName"
            val selectedFishingAreaLayer: Layer? =
                it.getLayer(lineLayer)
            val fishingGUidFilter : String = "[\"in\", \"gid\",$guid]"
            if (selectedFishingAreaLayer is LineLayer) {
                val selectedFishingAreaLayerEdit: LineLayer? =
                    it.getLayerAs(
                        lineLayer
                    )
                selectedFishingAreaLayerEdit?.setProperties(
                    PropertyFactory.visibility(
                        VISIBLE
                    )
                )
                selectedFishingAreaLayerEdit?.setFilter(Expression.raw(fishingGUidFilter))
            } else if (selectedFishingAreaLayer is FillLayer) {
                val selectedFishingAreaLayerEdit: FillLayer? =
                    it.getLayerAs(
                        lineLayer
                    )
                selectedFishingAreaLayerEdit?.setProperties(
                    PropertyFactory.visibility(
                        VISIBLE
                    )
                )
                selectedFishingAreaLayerEdit?.setFilter(Expression.raw(fishingGUidFilter))
            }

            val latLngBounds = LatLngBounds.Builder()
                .include(neBBLatLng)
                .include(swBBLatLng)
                .build()
            mapboxMap?.easeCamera(
                CameraUpdateFactory.newLatLngBounds(latLngBounds, 10),
                1000
            )
        })
    }

}
