/*
 * Handles a tap on the map once the style has loaded. It first checks connectivity and the drawing
 * state, then builds a small rectangle around the tapped point and queries rendered features in
 * visible layers whose ids start with "Searched ", "Selected " or "Default ", grouped by keywords
 * in those ids. The groups are checked in a fixed order: events, then private land (which ends the
 * tap with a disclaimer), then point-of-interest and custom-area layers, and last the remaining
 * layers, where the smallest area wins. Selections are shown by making a "Selected" layer visible
 * and filtering it, with the highlighted card and layer recorded on the handler's fragment. Pin
 * and custom-area hits post runnables that run 200 ms later, and the chosen result either opens
 * event details or passes area, pin or custom-area data to the fragment's view models.
 */
package com.garverel.farwide.screens.mapview

import android.graphics.RectF
import android.os.Handler
import android.view.View
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.gson.JsonObject
import com.mapbox.geojson.Feature
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.expressions.Expression
import com.mapbox.mapboxsdk.style.layers.Layer
import com.mapbox.mapboxsdk.style.layers.LineLayer
import com.mapbox.mapboxsdk.style.layers.Property
import com.mapbox.mapboxsdk.style.layers.PropertyFactory
import com.mapbox.mapboxsdk.style.layers.SymbolLayer
import com.garverel.farwide.Util
import org.json.JSONObject
import timber.log.Timber

/**
 * The listener is built for one tap with that tap's LatLng. It reads and writes shared state on
 * the handler's fragment and map, and passes itself to the runnables it posts.
 */
internal class ClickedStyleLoadedListener(internal val handler: MapClickHandler, private val latLng: LatLng) : Style.OnStyleLoaded {

    override fun onStyleLoaded(style: Style) {
        // Connectivity is checked before anything else, so with no network the tap only shows the
        // no-connection message and queries no features.
        if (!Util.isNetworkAvailable(handler.fragment.requireContext())) {
            handler.fragment.showNoInternetConnection()
            return
        }

        // When the fragment has no map view, the tap does nothing.
        if (handler.fragment.mapView != null) {
            val rectLeft: Float
            val rectRight: Float
            val rectBottom: Float
            val rectTop: Float
            // The tapped LatLng is projected back to a screen point, because rendered-feature
            // queries take screen coordinates.
            val screenPoint = handler.mapboxMap.projection.toScreenLocation(latLng)

            val mapView = handler.fragment.mapView!!
            // Any visibility other than INVISIBLE ends the tap, and that includes GONE as well as
            // VISIBLE.
            if (handler.fragment.drawView.visibility != View.INVISIBLE) {
                return
            }

            // In polygon or line drawing mode the tap adds a point to the custom area being drawn,
            // and no features are selected.
            if (handler.fragment.polygonDrawingEnabled || handler.fragment.lineDrawingEnabled) {
                handler.fragment.drawCustomArea(screenPoint)
                return
            }

            val layersList: MutableList<Layer> = style.layers

            //initialise layers list
            val piLayers = ArrayList<String>()
            val customAreaLayers = ArrayList<String>()
            val privateLayers = ArrayList<String>()
            val eventLayers = ArrayList<String>()
            val otherLayers = ArrayList<String>()

            //calculate the touched rectangle area
            rectLeft = if (screenPoint.x > mapView.left + 10f) screenPoint.x - 10f else mapView.left.toFloat()
            rectRight = if (screenPoint.x > mapView.right - 10f) mapView.right.toFloat() else screenPoint.x + 10f
            rectTop = if (screenPoint.y > mapView.top + 10f) screenPoint.y - 10f else mapView.top.toFloat()
            rectBottom = if (screenPoint.y > mapView.bottom - 10f) mapView.bottom.toFloat() else screenPoint.y + 10f
            val clickrect = RectF(rectLeft, rectTop, rectRight, rectBottom)
            // Each of these is filled only when a matching feature is found. The dispatch at the
            // end tests which of them were filled.
            var largestInterestGid = ""
            var largestInterestCustomMarkerSeq = ""
            var largestInterestMarkerName = ""
            var largestInterestPinSeq = ""
            var largestInterestPinString = ""
            var largestInterstClickedAreaJson = JsonObject()
            var largestInterestEventId = ""

            for (singleLayer in layersList) {
                // skip hidden layers
                if (singleLayer.visibility.value != "visible") {
                    continue
                }

                // Layers without one of these three prefixes are never queried, however they are
                // styled.
                if (!singleLayer.id.startsWith("Searched ") && !singleLayer.id.startsWith("Selected ") && !singleLayer.id.startsWith(
                        "Default ",
                    )
                ) {
                    continue
                }

                when {
                    singleLayer.id.contains(" Private ", ignoreCase = true) -> {
                        privateLayers.add(singleLayer.id)
                    }
                    singleLayer.id.contains(" Events ", ignoreCase = true) -> {
                        eventLayers.add(singleLayer.id)
                    }
                    // Access point layers are queried together with the event layers, so their
                    // "event_map_id" is read in the same way.
                    singleLayer.id.contains(" Access Point", ignoreCase = true) -> {
                        eventLayers.add(singleLayer.id)
                    }
                    singleLayer.id.contains(" Custom Area ", ignoreCase = true) -> {
                        customAreaLayers.add(singleLayer.id)
                    }
                    singleLayer.id.contains(" PI", ignoreCase = true) -> {
                        piLayers.add(singleLayer.id)
                    }
                    else -> {
                        otherLayers.add(singleLayer.id)
                    }
                }
            }

            //events
            if (eventLayers.isNotEmpty()) {
                // Every event layer is queried, and each hit overwrites the previous one, so the
                // last layer in style order that has a feature under the tap decides the event.
                // Only the first feature of each query is used.
                for (singleEventLayerId in eventLayers) {
                    val featureListForEvents: MutableList<Feature> =
                        handler.mapboxMap.queryRenderedFeatures(
                            clickrect,
                            singleEventLayerId,
                        )
                    if (!featureListForEvents.isNullOrEmpty()) {
                        // A feature with no properties gets an empty object, so the has() checks
                        // below simply fail.
                        largestInterstClickedAreaJson = (featureListForEvents[0].properties())?.asJsonObject ?: JsonObject()
                        // A value that Gson cannot read as a string throws here. The error is only
                        // logged, and the tap goes on.
                        try {
                            if (largestInterstClickedAreaJson.has("event_map_id")) {
                                largestInterestEventId = largestInterstClickedAreaJson["event_map_id"].asString
                            }
                        } catch (e: Exception) {
                            Timber.e("%s", e.message)
                        }
                    }
                }
            }

            //private Lands
            if (privateLayers.isNotEmpty() && largestInterestEventId.isEmpty()) {
                for (singlePrivateLayer in privateLayers) {
                    val featureList: MutableList<Feature> =
                        handler.mapboxMap.queryRenderedFeatures(
                            clickrect,
                            singlePrivateLayer,
                        )
                    if (!featureList.isNullOrEmpty()) {
                        val json = featureList[0].properties()
                        if (json != null && json.has("robust_id")) {
                            // The robust id is stored in the same variable used for gids, so a hit
                            // here also takes the early return below.
                            largestInterestGid = json["robust_id"].asString
                        }
                    }
                }
            }

            // A private-land hit ends the tap here. The disclaimer is shown, and the
            // point-of-interest, custom-area and other layers are never queried.
            if (largestInterestGid.isNotEmpty()) {
                handler.fragment.showPrivateLandDisclaimer()
                handler.fragment.areaCardViewModel.setPrivateLandRobustId(largestInterestGid)
                return
            }

            // These layers are queried even after an event hit, but the event is still the result
            // chosen at the end.
            if (piLayers.isNotEmpty()) {
                for (singlePILayer in piLayers) {
                    //Get all features (POI) from the rendered map layer clicked.
                    val featureListForInterest: MutableList<Feature> =
                        handler.mapboxMap.queryRenderedFeatures(
                            clickrect,
                            singlePILayer,
                        )

                    if (!featureListForInterest.isNullOrEmpty()) {
                        val interestFeature = featureListForInterest[0]

                        //Get the features (POI details) as a json object and verify if "gid" or "pin_seq" is there.
                        largestInterstClickedAreaJson = (interestFeature.properties())?.asJsonObject ?: JsonObject()
                        if (largestInterstClickedAreaJson.has("gid")) {
                            largestInterestGid = largestInterstClickedAreaJson["gid"].asString

                            // filter to show clicked interest
                            handler.fragment.highlightedCard = largestInterestGid
                            // Replacing "Default" with "Selected" names the highlight counterpart
                            // of the clicked layer, which is shown and filtered to the clicked
                            // gid.
                            handler.fragment.highlightedLayerType =
                                singlePILayer.replace("Default", "Selected")
                            val exprGPFilter =
                                "[\"in\", \"gid\", " + handler.fragment.highlightedCard + "]"
                            val symbolLayer =
                                style.getLayerAs<SymbolLayer>(handler.fragment.highlightedLayerType)
                            symbolLayer?.setProperties(PropertyFactory.visibility(Property.VISIBLE))
                            symbolLayer?.setFilter(Expression.raw(exprGPFilter))
                        } else if (largestInterstClickedAreaJson.has("pin_seq")) {
                            // hide the previously highlighted interest
                            try {
                                val exprGPFilter =
                                    "[\"in\", \"pin_seq\", " + handler.fragment.highlightedCard + "]"
                                val symbolLayer =
                                    handler.fragment.currentMapStyle.getLayerAs<SymbolLayer>(handler.fragment.highlightedLayerType)
                                symbolLayer?.setProperties(PropertyFactory.visibility(Property.NONE))
                                symbolLayer?.setFilter(Expression.raw(exprGPFilter))
                            } catch (e: Exception) {
                                handler.fragment.resetLayers()
                            }

                            // toString() gives the JSON form of the value, so a number 7 becomes 7
                            // while a string "7" keeps its quotes.
                            largestInterestPinSeq = largestInterstClickedAreaJson["pin_seq"].toString()
                            // The whole properties object is kept as a JSON string and is later
                            // handed to the map view model as the clicked pin data.
                            largestInterestPinString = largestInterstClickedAreaJson.toString()

                            // Handler() attaches to the current thread's looper. The pin runnable
                            // therefore runs 200 ms later on the same thread, after this method
                            // has returned.
                            val handler1 = Handler()
                            val r1 =
                                PinClickRunnable(
                                    singlePILayer,
                                    this,
                                    clickrect,
                                    largestInterstClickedAreaJson,
                                    largestInterestGid,
                                    style,
                                    largestInterestPinSeq,
                                    largestInterestPinString,
                                )
                            handler1.postDelayed(r1, 200)
                        }
                    }
                }
            }
            if (customAreaLayers.isNotEmpty()) {
                for (singleCustomAreaLayer in customAreaLayers) {
                    val featureListForCustomAreas: MutableList<Feature> =
                        handler.mapboxMap.queryRenderedFeatures(
                            clickrect,
                            singleCustomAreaLayer,
                        )
                    // The previous custom-area highlight is hidden before the new one is recorded.
                    // A failure resets all layers instead.
                    if (!featureListForCustomAreas.isNullOrEmpty()) {
                        // hide the previously highlighted custom area
                        try {
                            val exprGPFilter =
                                "[\"in\", \"custom_marker_seq\", \"" + handler.fragment.highlightedCard + "\"]"
                            val lineLayer =
                                handler.fragment.currentMapStyle.getLayerAs<LineLayer>(handler.fragment.highlightedLayerType)
                            lineLayer?.setProperties(PropertyFactory.visibility(Property.NONE))
                            lineLayer?.setFilter(Expression.raw(exprGPFilter))
                        } catch (e: Exception) {
                            handler.fragment.resetLayers()
                        }

                        largestInterstClickedAreaJson = (featureListForCustomAreas[0].properties())?.asJsonObject ?: JsonObject()
                        if (largestInterstClickedAreaJson.has("custom_marker_seq")) {
                            largestInterestCustomMarkerSeq = largestInterstClickedAreaJson["custom_marker_seq"].asString
                            largestInterestCustomMarkerSeq = largestInterstClickedAreaJson["custom_marker_seq"].asString
                            // A feature that has "custom_marker_seq" but no "marker_name" would
                            // throw here, because this read is not inside a try.
                            largestInterestMarkerName = largestInterstClickedAreaJson["marker_name"].asString

                            handler.fragment.highlightedCard = largestInterestCustomMarkerSeq

                            handler.fragment.highlightedLayerType =
                                singleCustomAreaLayer.replace("Default", "Selected")
                            val handler1 = Handler()
                            // The runnable receives the "Selected" layer name that was just
                            // computed, together with the sequence and name that were read.
                            val r1 =
                                CustomAreaClickRunnable(
                                    handler.fragment.highlightedLayerType,
                                    this,
                                    clickrect,
                                    largestInterstClickedAreaJson,
                                    largestInterestCustomMarkerSeq,
                                    largestInterestMarkerName,
                                    style,
                                )
                            handler1.postDelayed(r1, 200)
                        }
                    }
                }
            }
            // The remaining layers are searched only when no event, gid, pin or custom area was
            // found in the groups above.
            if (largestInterestGid.isEmpty() && largestInterestPinSeq.isEmpty() && largestInterestCustomMarkerSeq.isEmpty() && otherLayers.isNotEmpty() && largestInterestEventId.isEmpty()) {
                var minSize = Double.MAX_VALUE
                // keeps the last read size across features that have none
                var size = 0.0
                for (otherLayer in otherLayers) {
                    val featureListForOtherlayers: MutableList<Feature> =
                        handler.mapboxMap.queryRenderedFeatures(
                            clickrect,
                            otherLayer,
                        )
                    if (!featureListForOtherlayers.isNullOrEmpty()) {
                        largestInterstClickedAreaJson = (featureListForOtherlayers[0].properties())?.asJsonObject ?: JsonObject()
                        try {
                            // Features are compared by "areaSize", then "areaLen", then
                            // "areaLength", whichever is present first.
                            if (largestInterstClickedAreaJson.has("gid")) {
                                val gid = largestInterstClickedAreaJson["gid"].asString
                                if (largestInterstClickedAreaJson.has("areaSize")) {
                                    size = largestInterstClickedAreaJson["areaSize"].asDouble
                                } else if (largestInterstClickedAreaJson.has("areaLen")) {
                                    size = largestInterstClickedAreaJson["areaLen"].asDouble
                                } else if (largestInterstClickedAreaJson.has("areaLength")) {
                                    size = largestInterstClickedAreaJson["areaLength"].asDouble
                                }
                                // minSize keeps the smallest size read so far, so the smallest
                                // area wins. Sizes 3, 8, 5 select the first feature and keep it.
                                if (size < minSize) {
                                    largestInterestGid = gid
                                    minSize = size
                                }

                                // The highlight is rewritten after each feature with a gid. It
                                // always points to the smallest gid found so far, and it is shown
                                // on the "Selected" line layer of the layer just processed.
                                handler.fragment.highlightedCard = largestInterestGid

                                handler.fragment.highlightedLayerType =
                                    otherLayer.replace("Default", "Selected")
                                val exprGPFilter =
                                    "[\"in\", \"gid\", \"" + handler.fragment.highlightedCard + "\"]"

                                val lineLayer =
                                    style.getLayerAs<LineLayer>(handler.fragment.highlightedLayerType)
                                lineLayer?.setProperties(PropertyFactory.visibility(Property.VISIBLE))
                                lineLayer?.setFilter(Expression.raw(exprGPFilter))
                            } else if (largestInterstClickedAreaJson.has("event_map_id")) {
                                // An event found in these layers is also recorded, so the event
                                // branch below opens its details.
                                val eventId = largestInterstClickedAreaJson["event_map_id"].asString
                                largestInterestEventId = eventId
                                // The "!=" filter keeps every event centroid except the one that
                                // was clicked. The filter is stored on the fragment, and the style
                                // is saved as currentMapStyle.
                                handler.fragment.rawExprClickEvent = StringBuilder()
                                    .append("[\"!=\", \"event_map_id\",")
                                    .append(eventId)
                                    .append("]").toString()

                                handler.fragment.currentMapStyle = style
                                val eventCentroids = style.getLayerAs<SymbolLayer>("Default Event Centroids")
                                eventCentroids?.setFilter(Expression.raw(handler.fragment.rawExprClickEvent))
                            }
                        } catch (e: Exception) {
                            Timber.e("%s", e.message)
                        }
                    }
                }
            }
            // Results are dispatched in this order: event, then gid, then pin, then custom area.
            // Only the first one found is acted on.
            if (largestInterestEventId.isNotEmpty()) {
                handler.fragment.searchResultViewModel.setInitFromEventsFromMap(
                    largestInterestEventId,
                )
                // The details screen is told that it was opened from the map. The events sheet
                // then opens in the expanded state.
                handler.fragment.searchResultViewModel.seteventDetailsScreenSource("Map")
                Util.showBottomSheet(
                    Util.FarwideBottomSheets.EVENTS_DETAILS_BOTTOMSHEET.sheetName,
                    800,
                    BottomSheetBehavior.STATE_EXPANDED,
                    Util.BottomSheetFlags.UNCHANGED,
                    Util.BottomSheetFlags.FALSE,
                )
                return
            }
            if (largestInterestGid.isNotEmpty()) {
                // A gid with a known uid loads its card by that uid. Otherwise the card is built
                // from the tapped feature's properties.
                if (handler.fragment.gidUidMapping.containsKey(largestInterestGid)) {
                    handler.fragment.getAreaCardDataByUid(handler.fragment.gidUidMapping[largestInterestGid]!!)
                } else {
                    // The properties are converted from Gson JSON into a kotlinx serialization
                    // object. If that conversion fails, the card falls back to a load by gid.
                    if (largestInterstClickedAreaJson.has("title")) {
                        try {
                            val geojsonObj: kotlinx.serialization.json.JsonObject =
                                Util.convertStringToJson(largestInterstClickedAreaJson.toString())
                            handler.fragment.areaCardViewModel.setFeatureDataForPoiClickedOnMap(geojsonObj)
                        } catch (e: Exception) {
                            handler.fragment.getAreaCardDataByUid(largestInterestGid)
                        }
                    } else {
                        handler.fragment.getAreaCardDataByUid(largestInterestGid)
                    }
                }
            } else if (largestInterestPinSeq.isNotEmpty()) {
                // An unsaved custom pin is removed and the pins layer is redrawn before the
                // clicked pin's data is published.
                if (handler.fragment.mapViewModel.getUnsavedCustomPinFlag()) {
                    handler.fragment.mapViewModel.setRemoveUnsavedCustomPinFlag(false)
                    handler.fragment.removeUnsavedCustomPin()
                    handler.fragment.updateCustomPinsLayer()
                }
                handler.fragment.mapViewModel.setClickedPinData(largestInterestPinString)
            } else if (largestInterestCustomMarkerSeq.isNotEmpty()) {
                try {
                    // Only the sequence and the marker name are passed on, wrapped in a new object
                    // and converted into a kotlinx serialization object. Any failure is only
                    // logged.
                    val customAreaJson: JSONObject = JSONObject()
                        .put("custom_marker_seq", largestInterestCustomMarkerSeq)
                        .put("marker_name", largestInterestMarkerName)

                    val geojsonObj: kotlinx.serialization.json.JsonObject =
                        Util.convertStringToJson(customAreaJson.toString())

                    handler.fragment.areaCardViewModel.setClickedCustomAreaJson(geojsonObj)
                } catch (e: Exception) {
                    Timber.e("%s", e.message)
                }
            }
        }
    }
}
