package com.garverel.farwide.screens.mapview

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.fragment.app.Fragment
import com.mapbox.android.core.permissions.PermissionsListener
import com.mapbox.geojson.Point
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.mapbox.mapboxsdk.location.LocationComponent
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.expressions.Expression
import com.mapbox.mapboxsdk.style.layers.CircleLayer
import com.mapbox.mapboxsdk.style.layers.FillLayer
import com.mapbox.mapboxsdk.style.layers.LineLayer
import com.mapbox.mapboxsdk.style.layers.Property
import com.mapbox.mapboxsdk.style.layers.PropertyFactory
import com.mapbox.mapboxsdk.style.layers.PropertyFactory.visibility
import com.mapbox.mapboxsdk.style.layers.SymbolLayer
import com.garverel.farwide.Util.getJsonObjectFromJsData
import com.garverel.farwide.Util.getStringFromJsonObject
import com.garverel.farwide.screens.viewmodels.OverlayInfo
import kotlinx.serialization.json.JsonObject

class MapFragment : Fragment(), OnMapReadyCallback, PermissionsListener {

    private var locationComponent : LocationComponent? = null
    private lateinit var mapViewModel: MapViewModel
    private var neBBLatLng : LatLng = LatLng()
    private var swBBLatLng : LatLng = LatLng()

    /**
     * Layer name → source gids (uid before "__") shown on that layer.
     */
    private var layerWiseAreaMapping: MutableMap<String,MutableSet<String>> = mutableMapOf()
    /**
     * Source gid → full uid.
     */
    private var gidUidMapping: MutableMap<String, String> = mutableMapOf()

    var mapboxMap: MapboxMap? = null

    private fun highlightSelectedDeepLinkFishingAreaOnMap(fishingData: JsonObject) {
        var layerName = ""
        val areaInfo = getJsonObjectFromJsData(fishingData, "area_info")
        val boundingBox = getStringFromJsonObject(areaInfo, "bb")
        // The bb inside area_info takes priority. The top-level bb is used only when area_info has
        // no such key.
        val bb = if (areaInfo.containsKey("bb")) { getStringFromJsonObject(areaInfo, "bb") } else { getStringFromJsonObject(fishingData, "bb") }
        var swx = 0.0
        var swy = 0.0
        var nex = 0.0
        var ney = 0.0
        if(bb.isNotEmpty()) {
            // Bounding box is a bracketed, comma-separated list of four numbers
            val pairs = bb.replace("[","").replace("]","").split(',')

            // If a value fails to parse or there are fewer than four, the exception is swallowed.
            // Any corner not yet assigned stays at 0.0, and the camera still eases to whatever was
            // read.
            try {
                ney = pairs[0].toDouble()
                nex = pairs[2].toDouble()
                swx = pairs[1].toDouble()
                swy = pairs[3].toDouble()
            } catch (e:Exception) { }
        }

        val gid = getStringFromJsonObject(fishingData, "uid")
        // The part before the first "__" is the source gid. For example, "123__7" gives "123". A
        // uid without "__" is used whole.
        val sourceGid = gid.split("__")[0]

        // Before any area list has been mapped, the layer comes from this area's own geometry.
        // Otherwise it is the last mapped layer holding this gid. If no layer holds it, layerName
        // stays empty and only the camera moves.
        if(layerWiseAreaMapping.isEmpty()) {
            layerName = getFishingLayerNameFromJs(areaInfo)
        } else {
            for(i in layerWiseAreaMapping.entries) {
                if(i.value.contains(sourceGid)) {
                    layerName = i.key
                }
            }
        }

        // LatLng takes latitude first, so the bb list is read as [lon, lat, lon, lat]. For
        // "[-120.5,45.1,-119.8,45.9]" this gives ne = (45.1, -120.5) and sw = (45.9, -119.8). The
        // bounds builder below accepts the corners in either order.
        neBBLatLng = LatLng(swx, ney)
        swBBLatLng = LatLng(swy, nex)

        mapboxMap?.getStyle { style ->
            setCurrentMapStyle(style)
            val selectedLayerName = "Selected $layerName"
            val layer = style.getLayer(selectedLayerName)
            // sourceGid goes into the expression unquoted, so it must already be a JSON literal
            // such as a number. For example, gid "123" gives ["in", "gid",123].
            val filter = "[\"in\", \"gid\"," + sourceGid +"]"
            if(layer is LineLayer) {
                val lineLayer = style.getLayerAs<LineLayer>(selectedLayerName)
                lineLayer?.setProperties(visibility(Property.VISIBLE))
                lineLayer?.setFilter(Expression.raw(filter))
            } else if (layer is FillLayer) {
                val fillLayer = style.getLayerAs<FillLayer>(selectedLayerName)
                fillLayer?.setProperties(visibility(Property.VISIBLE))
                fillLayer?.setFilter(Expression.raw(filter))
            } else if (layer is SymbolLayer) {
                val symbolLayer = style.getLayerAs<SymbolLayer>(selectedLayerName)
                symbolLayer?.setProperties(visibility(Property.VISIBLE))
                symbolLayer?.setFilter(Expression.raw(filter))
            }

            val latLngBounds = LatLngBounds.Builder()
                .include(getNeBBLatLng())
                .include(getSwBBLatLng())
                .build()
            // Pads the bounds by 10 on each side and eases over 1000 ms, after the style is
            // available.
            mapboxMap?.easeCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, 10), 1000)
        }

    }

    /**
     * Rebuilds layer name → source gids from scratch, but gidUidMapping is not cleared. Entries
     * from earlier calls remain, and a repeated source gid overwrites its uid.
     */
    private fun createLayerWiseFishingAreaMapping(fishingData: ArrayList<JsonObject>) {
        var layersGidSet : MutableSet<String>
        layerWiseAreaMapping.clear()
        var swx = 0.0
        var swy = 0.0
        var nex = 0.0
        var ney = 0.0
        var isFirst = true
        for(fishingArea in fishingData) {
            val boundingBox = getStringFromJsonObject(fishingArea, "bb")
            if(boundingBox.isNotEmpty()) {
                // Unlike the single-area path, a malformed bb here is not caught, and the
                // exception leaves the method.
                val pairs = boundingBox.replace("[","").replace("]","").split(',')
                // The first area that has a bb seeds the bounds, so the 0.0 start values are not
                // merged in. If no area has a bb, both corners stay at (0, 0).
                if(isFirst) {
                    ney = pairs[0].toDouble()
                    nex = pairs[2].toDouble()
                    swx = pairs[1].toDouble()
                    swy = pairs[3].toDouble()
                    isFirst = false
                }
                // Grow the combined bounding box to cover this area
                val latArray = getMinMax(ney, nex, pairs[0].toDouble(), pairs[2].toDouble())
                val lonArray = getMinMax(swx, swy, pairs[1].toDouble(), pairs[3].toDouble())
                ney = latArray[0]
                nex = latArray[1]
                swx = lonArray[0]
                swy = lonArray[1]
            }

            val layer = getFishingLayerNameFromJs(fishingArea)

            if (layerWiseAreaMapping.containsKey(layer)) {
                layersGidSet = layerWiseAreaMapping[layer] as MutableSet<String>
            } else {
                layersGidSet = mutableSetOf()
            }

            val gid = getStringFromJsonObject(fishingArea, "uid")
            val sourceGid = gid.split("__")[0]
            layersGidSet.add(sourceGid)
            gidUidMapping[sourceGid] = gid
            layerWiseAreaMapping[layer] = layersGidSet
        }

        neBBLatLng = LatLng(swx, ney)
        swBBLatLng = LatLng(swy, nex)
    }

    /**
     * Line geometries map to the PL layer and polygon geometries to the PG layer. Any other
     * geometry uses the area's own "layer" field.
     */
    private fun getFishingLayerNameFromJs(areaInfo: JsonObject) : String {
        val geometry = getStringFromJsonObject(areaInfo, "geometry")

        return if(geometry == "MultiLineString" || geometry == "LineString") {
            "Fishing Area PL"
        } else if (geometry == "Polygon" || geometry == "MultiPolygon") {
            "Fishing Area PG"
        } else {
            getStringFromJsonObject(areaInfo, "layer")
        }
    }

    /**
     * Layers missing from the style are skipped by the safe call.
     */
    private fun hideAssociateMapLayers(layerNameToGidMapping: Map<String, Set<String>>, layerPrefix: String) {
        mapboxMap?.getStyle { style ->
            for (layerName in layerNameToGidMapping.keys) {
                style.getLayer(layerPrefix + layerName)?.setProperties(visibility(Property.NONE))
            }
        }
    }

    /**
     * An empty removeFilter hides every "selected"/"searched" highlight layer. Otherwise it hides
     * layers whose id starts with removeFilter. Both checks ignore case.
     */
    private fun hideLayers(removeFilter: String) {
        mapboxMap?.getStyle { style ->
            setCurrentMapStyle(style)
            val layers = style.layers
            for (layer in layers) {
                val layerName = layer.id
                if (layerName.isNotEmpty()) {
                    if(removeFilter.isEmpty()) {
                        if(layer.id.startsWith("selected ", true) || layer.id.startsWith("searched ", true) || layer.id.startsWith("Selected ", true))
                            layer.setProperties(PropertyFactory.visibility(Property.NONE))
                    } else {
                        if(layer.id.startsWith(removeFilter, true))
                            layer.setProperties(PropertyFactory.visibility(Property.NONE))
                    }
                }
            }
        }
    }

    @Suppress("MissingPermission")
    private fun getDirections(destinationPoint : LatLng) {
        // Any exception while reading the location is treated the same as having no location.
        val currentLocation = try { locationComponent?.lastKnownLocation } catch (e: Exception) { null }

        if(currentLocation == null) {
            showAlertDialog(
                "Directions",
                "Failed to fetch device's current location."
            )
            return
        }

        // Point takes longitude first, the reverse of LatLng.
        val destination = try { Point.fromLngLat(destinationPoint.longitude, destinationPoint.latitude) } catch (e: Exception) { null }

        if(destination == null) {
            showAlertDialog(
                "Directions",
                "Error occurred while trying to fetch route to your destination point."
            )
            return
        }

        try {
            // The navigation URI wants latitude first.
            val uri = "google.navigation:q=${destination.latitude()},${destination.longitude()}"
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
            // Pinning the class limits the intent to the Maps app. If that app is absent,
            // startActivity throws ActivityNotFoundException. When there is no context the call
            // does nothing.
            intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity")
            try {
                context?.startActivity(intent)
            } catch(ex: ActivityNotFoundException) {
                showAlertDialog(
                    "Error!",
                    "Map not found on your device"
                )
            }
        } catch (e : Exception) {
            showAlertDialog(
                "Error!",
                "Map not found on your device"
            )
        }
    }

    private fun refreshMapLayers(overlayNames: HashMap<String, List<OverlayInfo>>, stateCode: String) {
        val mapLayerFiltersMap = mutableMapOf<String, MutableSet <String>>()

        for (entry in overlayNames) {
            entry.value.forEach { overlayInfo ->
                if(!overlayInfo.layerName.isNullOrEmpty()) {
                    // Every named layer gets an entry even when none of its overlays is checked.
                    // That empty set is what hides the layer below.
                    mapLayerFiltersMap.putIfAbsent(overlayInfo.layerName, mutableSetOf())
                    // isChecked() may return null, which counts as unchecked.
                    if (overlayInfo.isChecked() == true) {
                        mapLayerFiltersMap[overlayInfo.layerName]?.add(overlayInfo.overlayName)
                    }
                }
            }
        }

        mapboxMap?.getStyle { style ->
            setCurrentMapStyle(style)
            for (entry in mapLayerFiltersMap) {
                var applySelectedFilters = false
                val selectedLayerName = "Searched ${entry.key}"
                var filter = "[\"in\", \"fileName\""
                if(entry.value.isNotEmpty()) {
                    applySelectedFilters = true
                    for(overlayName in entry.value) {
                        val overlayNameWithUnderScore = overlayName.replace(' ','_')
                        // Each checked overlay adds stateCode_name with spaces turned into
                        // underscores. For example, "CO" and "Elk Unit" give CO_Elk_Unit.
                        filter = "$filter,$stateCode" + "_" + overlayNameWithUnderScore
                    }
                    filter += "]"
                }

                // A missing "Searched" layer, or one of another type, is skipped.
                val layer = style.getLayer(selectedLayerName)
                if(layer is LineLayer) {
                    val lineLayer = style.getLayerAs<LineLayer>(selectedLayerName)
                    if(applySelectedFilters) {
                        lineLayer?.setProperties(visibility(Property.VISIBLE))
                        lineLayer?.setFilter(Expression.raw(filter))
                        Log.d("MAP LAYER LOG~~~>", "Selected layer type is LineLayer, selected layer name is $selectedLayerName and applied filter $filter")
                    } else {
                        // With nothing checked, the layer is only hidden. Its previous filter
                        // stays in place.
                        lineLayer?.setProperties(visibility(Property.NONE))
                    }

                } else if (layer is FillLayer) {
                    val fillLayer = style.getLayerAs<FillLayer>(selectedLayerName)
                    if(applySelectedFilters) {
                        fillLayer?.setProperties(visibility(Property.VISIBLE))
                        fillLayer?.setFilter(Expression.raw(filter))
                        Log.d("MAP LAYER LOG~~~>", "Selected layer type is FillLayer, selected layer name is $selectedLayerName and applied filter $filter")
                    } else {
                        fillLayer?.setProperties(visibility(Property.NONE))
                    }
                } else if (layer is SymbolLayer) {
                    val symbolLayer = style.getLayerAs<SymbolLayer>(selectedLayerName)
                    if(applySelectedFilters) {
                        symbolLayer?.setProperties(visibility(Property.VISIBLE))
                        symbolLayer?.setFilter(Expression.raw(filter))
                        Log.d("MAP LAYER LOG~~~>", "Selected layer type is SymbolLayer, selected layer name is $selectedLayerName and applied filter $filter")
                    } else {
                        symbolLayer?.setProperties(visibility(Property.NONE))
                    }
                } else if (layer is CircleLayer) {
                    val circleLayer = style.getLayerAs<CircleLayer>(selectedLayerName)
                    if(applySelectedFilters) {
                        circleLayer?.setProperties(visibility(Property.VISIBLE))
                        circleLayer?.setFilter(Expression.raw(filter))
                        Log.d("MAP LAYER LOG~~~>", "Selected layer type is CircleLayer, selected layer name is $selectedLayerName and applied filter $filter")
                    } else {
                        circleLayer?.setProperties(visibility(Property.NONE))
                    }
                }
            }
        }
    }

    private fun highlightSelectedPrivateLand(robustId: String) {
        if (mapboxMap == null)
            return
        // An empty id does nothing. The id is placed unquoted in the filter, like gid above.
        if(robustId.isNotEmpty()) {
            val layerNames = arrayListOf<String>("Selected Private Land")

            mapboxMap?.getStyle { style ->
                setCurrentMapStyle(style)
                for (name in layerNames) {
                    val filter = "[\"in\", \"robust_id\"," + robustId + "]"
                    val layer = style.getLayer(name)
                    if (layer is LineLayer) {
                        val lineLayer = style.getLayerAs<LineLayer>(name)
                        lineLayer?.setProperties(visibility(Property.VISIBLE))
                        lineLayer?.setFilter(Expression.raw(filter))
                    } else if (layer is FillLayer) {
                        val fillLayer = style.getLayerAs<FillLayer>(name)
                        fillLayer?.setProperties(visibility(Property.VISIBLE))
                        fillLayer?.setFilter(Expression.raw(filter))
                    } else if (layer is SymbolLayer) {
                        val symbolLayer = style.getLayerAs<SymbolLayer>(name)
                        symbolLayer?.setProperties(visibility(Property.VISIBLE))
                        symbolLayer?.setFilter(Expression.raw(filter))
                    } else if(layer is CircleLayer) {
                        val circleLayer = style.getLayerAs<CircleLayer>(name)
                        circleLayer?.setProperties(visibility(Property.VISIBLE))
                        circleLayer?.setFilter(Expression.raw(filter))
                    }
                }
            }
            // Zooms in to 14 only when the map is farther out than that. A closer zoom is left as
            // it is.
            if(mapViewModel.currentZoomLevel < 14.0) {
                val cameraPosition: CameraPosition = CameraPosition.Builder()
                    .zoom(14.0)
                    .build()
                mapboxMap?.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 1000)
            }

        }
    }


}
