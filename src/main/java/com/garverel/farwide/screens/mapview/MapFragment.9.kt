package com.garverel.farwide.screens.mapview

import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.os.Handler
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.mapbox.android.core.permissions.PermissionsListener
import com.mapbox.geojson.Feature
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.expressions.Expression
import com.mapbox.mapboxsdk.style.layers.FillLayer
import com.mapbox.mapboxsdk.style.layers.LineLayer
import com.mapbox.mapboxsdk.style.layers.Property
import com.mapbox.mapboxsdk.style.layers.PropertyFactory.visibility
import com.mapbox.mapboxsdk.style.layers.SymbolLayer
import com.mapbox.turf.TurfMeasurement
import com.garverel.farwide.R
import com.garverel.farwide.Util
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import kotlin.math.roundToInt
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import org.json.JSONObject
import timber.log.Timber

class MapFragment : Fragment(), OnMapReadyCallback, PermissionsListener {

    lateinit var mapViewModel: MapViewModel
    var mapboxMap: MapboxMap? = null

    lateinit var wayPointIconFrame: FrameLayout
    lateinit var ivWayPointIcon: ImageView

    // GID array for select from map highlight object
    private var eventLayersSelectFromMapHashmap = HashMap<String, ArrayList<String>>()

    private var allEventlayerIDs = ArrayList<String>()

    private var customPinsList = ArrayList<FarwideCustomPin>()

    private fun showPrivateLandLayer() {
        if (mapboxMap == null) {
            return
        }

        val privateLandLayerIds =
            arrayListOf("Default Private Land", "Default Private Land Line")

        // Layer visibility is applied through the style callback, so it runs only once the style
        // has loaded.
        mapboxMap?.getStyle(PrivateLandStyleLoaded(privateLandLayerIds))

        val zoomLevel = mapViewModel.currentZoomLevel

        // This only zooms in: below level 14 it animates to 14 over 1 s, and higher zooms stay as
        // they are.
        if (zoomLevel < 14) {
            val zoomCameraPosition = CameraPosition.Builder().zoom(14.0).build()
            val zoomCameraUpdate = CameraUpdateFactory.newCameraPosition(zoomCameraPosition)

            mapboxMap?.animateCamera(zoomCameraUpdate, 1000)
        }
    }

    private fun showSearchResultAreaOnMap(
        layerNameWiseGidMapping: Map<String, Set<String>>,
        layerType: String, layerSuffix: String, moveCamera: Boolean
    ) {

        mapboxMap?.getStyle(object : Style.OnStyleLoaded {
            override fun onStyleLoaded(style: Style) {
                for ((layerName, layerGIDs) in layerNameWiseGidMapping.entries) {
                    val layerId = layerType + " " + layerName + layerSuffix
                    val layerFillId = layerType + " " + layerName
                    // Builds a raw "in" filter on the gid property; gids are appended unquoted, so
                    // {"12","40"} gives ["in", "gid",12,40] and each gid must already be a valid
                    // JSON literal.
                    var layerRawFilterExpression = "[\"in\", \"gid\","
                    layerGIDs.forEachIndexed { index, s ->
                        layerRawFilterExpression += s
                        // The comma is skipped by comparing values with the last element, which
                        // works because a Set holds no duplicates.
                        if (s != layerGIDs.last()) {
                            layerRawFilterExpression += ","
                        }
                    }
                    layerRawFilterExpression += "]"
                    val layer = style.getLayer(layerId)
                    if (layer is LineLayer) {
                        style.getLayerAs<LineLayer>(layerId)?.setProperties(visibility(Property.VISIBLE))
                        style.getLayerAs<LineLayer>(layerId)
                            ?.setFilter(Expression.raw(layerRawFilterExpression))
                        // With a non-empty suffix the line layer is an outline, and the fill layer
                        // named without the suffix gets the same visibility and filter so both
                        // show the same areas.
                        if (!layerId.contentEquals(layerFillId)) {
                            style.getLayerAs<FillLayer>(layerFillId)
                                ?.setProperties(visibility(Property.VISIBLE))
                            style.getLayerAs<FillLayer>(layerFillId)
                                ?.setFilter(Expression.raw(layerRawFilterExpression))
                        }
                    } else if (layer is FillLayer) {
                        style.getLayerAs<FillLayer>(layerId)?.setProperties(visibility(Property.VISIBLE))
                        style.getLayerAs<FillLayer>(layerId)
                            ?.setFilter(Expression.raw(layerRawFilterExpression))
                    } else if (layer is SymbolLayer) {
                        style.getLayerAs<SymbolLayer>(layerId)?.setProperties(visibility(Property.VISIBLE))
                        style.getLayerAs<SymbolLayer>(layerId)
                            ?.setFilter(Expression.raw(layerRawFilterExpression))
                    }

                    // This runs once per layer entry and eases to the same bounds each time, so
                    // several entries give repeated 1 s eases to one box.
                    if (moveCamera) {
                        val latLngBounds =
                            LatLngBounds.Builder()
                                .include(neBBLatLng)
                                .include(swBBLatLng)
                                .build()
                        mapboxMap?.easeCamera(
                            CameraUpdateFactory.newLatLngBounds(latLngBounds, 10), 1000
                        )
                    }
                }
            }
        })
    }

    private fun moveCameraToSelectedRegion(latLng: LatLng, zoomLevel: Double) {
        val currentCameraPosition = mapboxMap?.cameraPosition
        if (currentCameraPosition != null) {
            // Keeps the current tilt while moving to the new target and zoom; nothing happens if
            // the map has no camera position yet.
            val position = CameraPosition.Builder().target(latLng).zoom(zoomLevel)
                .tilt(currentCameraPosition.tilt).build()
            mapboxMap?.easeCamera(CameraUpdateFactory.newCameraPosition(position), 1000)
        }
    }

    private fun getDefaultBitMap(): Bitmap? {
        // The frame must be visible to be rendered into a bitmap, and it is hidden again
        // afterwards.
        wayPointIconFrame.visibility = View.VISIBLE
        wayPointIconFrame.backgroundTintList =
            ColorStateList.valueOf(requireContext().getColor(R.color.FarwideDarkGrey))
        ivWayPointIcon.setImageResource(R.drawable.and_default)

        var returnBitmap = getBitmap(wayPointIconFrame)
        // If the frame cannot be rendered, a fixed drawable is used instead.
        if (returnBitmap == null) {
            returnBitmap = getBitmap(requireContext(), R.drawable.default_pin)
        }

        wayPointIconFrame.visibility = View.GONE

        return returnBitmap
    }

    private fun createNewPinAtScreenCenter() {
        if (mapboxMap != null) {
            // The camera target is the point at the screen centre.
            val target: LatLng? = mapboxMap?.cameraPosition?.target
            val lat = target?.latitude
            val lng = target?.longitude

            if (lat != null && lng != null) {
                createNewPin(lat, lng)
            }
        }
    }

    fun createNewPin(lat: Double, lon: Double) {
        try {
            // Local time with seconds and no zone, formatted with the default locale.
            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            val dateStr = sdf.format(Date(System.currentTimeMillis()))

            val namePin = mapViewModel.newPinName
            val bitMapId = getDefaultBitmapId()
            val customPinIcon = getDefaultBitMap()

            if (customPinIcon != null) {
                // The "0" values for pin_seq and collection_seq match the JSON written below; keep
                // them in step.
                val pinCreated = FarwideCustomPin(
                    namePin,
                    "0",
                    lat.toString(),
                    lon.toString(),
                    customPinIcon,
                    bitMapId,
                    dateStr,
                    "0",
                    ""
                )
                // The pin is added to the list before the layer refresh so the refresh draws it.
                customPinsList.add(pinCreated)
                updateCustomPinsLayer()

                val jsonObject = JSONObject()
                jsonObject.put("pin_type", bitMapId)
                jsonObject.put("pin_seq", "0")
                jsonObject.put("name", namePin)
                jsonObject.put("lat", lat.toString())
                jsonObject.put("lon", lon.toString())
                jsonObject.put("create_time", dateStr)
                jsonObject.put("collection_seq", "0")
                jsonObject.put("notes_json", "")

                val newCreatedCustomPin = jsonObject.toString()
                // The view model gets the same fields as JSON, along with a flag marking the pin
                // as unsaved.
                mapViewModel.clickedPinData = newCreatedCustomPin
                mapViewModel.removeUnsavedCustomPinFlag = true
            }
        } catch (e: Exception) {
            Timber.e("%s", e.message)
        }
    }

    private fun createSharedPin(sharedPinInfo: FarwideCustomPin) {
        try {
            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            val dateStr = sdf.format(Date(System.currentTimeMillis()))

            val bitMapId = getDefaultBitmapId()
            val customPinIcon = getDefaultBitMap()

            // The rendered default icon is used only as a gate; the shared pin keeps its own
            // fields and is dropped if no icon can be produced.
            if (customPinIcon != null) {

                customPinsList.add(sharedPinInfo)

                updateCustomPinsLayer()

                val jsonObject = JSONObject()
                jsonObject.put("pin_type", bitMapId)
                jsonObject.put("pin_seq", "0")
                jsonObject.put("name", sharedPinInfo.pinName)
                jsonObject.put("lat", sharedPinInfo.latitude)
                jsonObject.put("lon", sharedPinInfo.longitude)
                jsonObject.put("create_time", sharedPinInfo.createTime)
                jsonObject.put("collection_seq", "0")
                jsonObject.put("notes_json", "")

                val newCreatedCustomPin = jsonObject.toString()
                mapViewModel.clickedPinData = newCreatedCustomPin
                mapViewModel.removeUnsavedCustomPinFlag = true

                val zoomLevel = mapboxMap?.cameraPosition?.zoom

                if (zoomLevel != null) {
                    moveCameraToSelectedRegion(
                        LatLng(
                            sharedPinInfo.latitude.toDouble(),
                            sharedPinInfo.longitude.toDouble()
                        ), zoomLevel
                    )
                }
            }
        } catch (e: Exception) {
            Timber.e("%s", e.message)
        }
    }

    /**
     * Unknown units return 0.0. Factors are per square metre: 1000 m² gives 10764.0 ft² or 1196.0
     * yd², while "mi" gives 0.000386, which rounds to 0.0.
     */
    private fun convertAreaFromSqMtrToRequiredUnit(targetUnit: String, areaSize: Double): Double {
        var result = 0.0
        if (targetUnit.contentEquals("ft")) {
            result = areaSize * 10.764
        } else if (targetUnit.contentEquals("yd")) {
            result = areaSize * 1.196
        } else if (targetUnit.contentEquals("mi")) {
            result = areaSize * 0.386102159 / 1000000
        }

        // Rounds to two decimal places, e.g. 12.3456 becomes 12.35.
        return ((result * 100).roundToInt() / 100.0)
    }

    private fun moveCameraToCustomArea(customAreaJSObject: JsonObject) {
        try {
            // Turf returns the box as [west, south, east, north], which is why the indices are
            // read in reverse for LatLngBounds.from(north, east, south, west).
            val boundingBox =
                TurfMeasurement.bbox(Feature.fromJson(Util.getStringFromJsonObject(customAreaJSObject, "geojson")))
            val latitudeNorth = boundingBox[3]
            val longitudeEast = boundingBox[2]
            val latitudeSouth = boundingBox[1]
            val longitudeWest = boundingBox[0]
            val filterBound = LatLngBounds.from(latitudeNorth, longitudeEast, latitudeSouth, longitudeWest)
            mapboxMap?.easeCamera(CameraUpdateFactory.newLatLngBounds(filterBound, 20), 1000)
        } catch (e: Exception) {
            Timber.e("%s", e.message)
        }
    }

    /**
     * An empty list returns "" rather than an expression, so callers must check for it before
     * passing the result to Expression.raw. ["5","9"] gives ["in", "gid",5,9].
     */
    fun getRawSearchExpression(layerNamesList: ArrayList<String>): String {
        if (layerNamesList.isEmpty()) {
            return ""
        }
        var layerRawFilterExpression = "[\"in\", \"gid\""
        for (gid in layerNamesList) {
            layerRawFilterExpression += ",$gid"
        }
        layerRawFilterExpression += "]"
        return layerRawFilterExpression
    }

    private fun highlightSelectFromMapEventAreas() {
        if (eventLayersSelectFromMapHashmap.isEmpty()) {
            return
        }

        for (index in allEventlayerIDs.indices) {
            if (eventLayersSelectFromMapHashmap.containsKey(allEventlayerIDs[index])) {
                // Layer ids not listed here are ignored even if they have gids.
                when (allEventlayerIDs[index]) {
                    "Trails, Roads & Parking PLCP" -> {
                        // The containsKey check above ensures the key is present, so !! fails only
                        // if a null list was stored.
                        val gidList = eventLayersSelectFromMapHashmap[allEventlayerIDs[index]]!!
                        if (gidList.isNotEmpty()) {
                            // Each matching layer with a non-empty gid list schedules its own
                            // highlight 1000 ms later on the current thread's Looper, so this must
                            // be called from a thread that has one.
                            Handler().postDelayed(HighlightTrailsRoadsParking(this), 1000)
                        }
                    }
                    "Hunting Areas PL" -> {
                        val gidList = eventLayersSelectFromMapHashmap[allEventlayerIDs[index]]!!
                        if (gidList.isNotEmpty()) {
                            Handler().postDelayed(HighlightHuntingAreasPl(this), 1000)
                        }
                    }
                    "Hunting Areas" -> {
                        val gidList = eventLayersSelectFromMapHashmap[allEventlayerIDs[index]]!!
                        if (gidList.isNotEmpty()) {
                            Handler().postDelayed(HighlightHuntingAreas(this), 1000)
                        }
                    }
                    "Public Land PG" -> {
                        val gidList = eventLayersSelectFromMapHashmap[allEventlayerIDs[index]]!!
                        if (gidList.isNotEmpty()) {
                            Handler().postDelayed(HighlightPublicLandPg(this), 1000)
                        }
                    }
                    "Fishing Area PG" -> {
                        val gidList = eventLayersSelectFromMapHashmap[allEventlayerIDs[index]]!!
                        if (gidList.isNotEmpty()) {
                            Handler().postDelayed(HighlightFishingAreaPg(this), 1000)
                        }
                    }
                    "Fishing Area PL" -> {
                        val gidList = eventLayersSelectFromMapHashmap[allEventlayerIDs[index]]!!
                        if (gidList.isNotEmpty()) {
                            Handler().postDelayed(HighlightFishingAreaPl(this), 1000)
                        }
                    }
                    "Public Hunting Sites PGCP" -> {
                        val gidList = eventLayersSelectFromMapHashmap[allEventlayerIDs[index]]!!
                        if (gidList.isNotEmpty()) {
                            Handler().postDelayed(HighlightPublicHuntingSitesPgcp(this), 1000)
                        }
                    }
                }
            }
        }
    }

    // Updates the custom event areas layer for map highlight after a short delay
    private fun updateCustomEventsAreasLayer(displayCustomAreaData: JsonArray) {
        // The list starts empty and is handed to the task to fill when it runs 1000 ms later.
        val updateCustomAreaGeoJSONFeature = ArrayList<JsonObject>()
        Handler().postDelayed(
            CustomEventsAreasLayerTask(
                this,
                displayCustomAreaData,
                updateCustomAreaGeoJSONFeature
            ), 1000
        )
    }

    private fun updateCentroids(eventCentroidsArray: ArrayList<JsonObject>) {
        Handler().postDelayed(CentroidsTask(this, eventCentroidsArray), 1000)
    }
}
