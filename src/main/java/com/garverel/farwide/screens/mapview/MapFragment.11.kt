package com.garverel.farwide.screens.mapview

import android.content.res.ColorStateList
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import com.mapbox.android.core.permissions.PermissionsListener
import com.mapbox.android.gestures.MoveGestureDetector
import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.geojson.Point
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.expressions.Expression.Stop
import com.mapbox.mapboxsdk.style.expressions.Expression.get
import com.mapbox.mapboxsdk.style.expressions.Expression.literal
import com.mapbox.mapboxsdk.style.expressions.Expression.match
import com.mapbox.mapboxsdk.style.expressions.Expression.raw
import com.mapbox.mapboxsdk.style.expressions.Expression.stop
import com.mapbox.mapboxsdk.style.layers.LineLayer
import com.mapbox.mapboxsdk.style.layers.Property
import com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconImage
import com.mapbox.mapboxsdk.style.layers.PropertyFactory.textColor
import com.mapbox.mapboxsdk.style.layers.PropertyFactory.textField
import com.mapbox.mapboxsdk.style.layers.PropertyFactory.textJustify
import com.mapbox.mapboxsdk.style.layers.PropertyFactory.textSize
import com.mapbox.mapboxsdk.style.layers.PropertyFactory.visibility
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource
import com.mapbox.pluginscalebar.ScaleBarOptions
import com.mapbox.pluginscalebar.ScaleBarPlugin
import com.garverel.farwide.R
import com.garverel.farwide.Util
import com.garverel.farwide.screens.viewmodels.AreaCardHolderViewModel
import kotlin.math.roundToInt
import timber.log.Timber

class MapFragment : Fragment(),
    OnMapReadyCallback,
    PermissionsListener {

    internal lateinit var areaCardViewModel: AreaCardHolderViewModel
    internal var mapView: MapView? = null
    internal var mapboxMap: MapboxMap? = null

    private var newCustomAreaTouchPointSource: GeoJsonSource? = null
    private var newCustomAreaFillSource: GeoJsonSource? = null
    private var newCustomAreaLineSource: GeoJsonSource? = null
    private var newCustomAreaLengthLabelSource: GeoJsonSource? = null

    internal var textColorId = 0
    private var newCustomAreaTotalSizeUnit = ""
    private val LENGTH_LIMIT_FOR_YARDS: Int

    private var customPinsList = ArrayList<FarwideCustomPin>()
    private var customPinsEventsList = ArrayList<FarwideCustomPin>()
    private var customAccessPinsEventsList = ArrayList<FarwideCustomPin>()

    /**
     * Stores the highlighted card and layer before reading the layer. If the layer is missing, the
     * state is still recorded but nothing is shown.
     */
    private fun showHightedLineOnMap(markerSeq: String, layer: String) {
        mapboxMap?.getStyle {
            highlightedCard = markerSeq
            highlightedLayerType = layer

            // Raw filter of the form ["in", "custom_marker_seq", "<seq>"]. It keeps only the
            // features whose custom_marker_seq equals the highlighted card's sequence.
            val strExp =
                """["in", "custom_marker_seq", """ + "\"" + highlightedCard + "\"]"

            val lineLayer = it.getLayerAs<LineLayer>(layer)
            lineLayer?.setProperties(visibility(Property.VISIBLE))
            lineLayer?.setFilter(raw(strExp))
        }
    }

    // The total size unit only moves upwards (ft -> yd -> mi) once it has been set.
    private fun getLengthUnit(distanceInFeet: Double): String {

        // Each call returns the unit for this distance. newCustomAreaTotalSizeUnit is only set to
        // "ft" when it is still empty.
        if (distanceInFeet < 150) {
            if (newCustomAreaTotalSizeUnit.isEmpty()) {
                newCustomAreaTotalSizeUnit = "ft"
            }

            return "ft"
        } else if (distanceInFeet < LENGTH_LIMIT_FOR_YARDS) {
            // A "mi" total stays "mi" here. For example, 120 ft then 900 ft then 200 ft returns
            // ft, yd, yd, and the total stays "yd" after the second call.
            if (newCustomAreaTotalSizeUnit == "ft" || newCustomAreaTotalSizeUnit.isEmpty()) {
                newCustomAreaTotalSizeUnit = "yd"
            }
            return "yd"
        } else {
            // Always overwrites the total, so a single long distance fixes it at "mi".
            newCustomAreaTotalSizeUnit = "mi"
            return newCustomAreaTotalSizeUnit
        }
    }

    /**
     * Uses the same cutoffs as the length helpers, applied directly to the given value.
     */
    private fun getAreaUnit(areaInFeet: Double): String {

        if (areaInFeet < 150) {
            return "sq ft"
        } else if (areaInFeet < LENGTH_LIMIT_FOR_YARDS) {
            return "sq yd"
        } else {
            return "sq mi"
        }
    }

    /**
     * Must use the same cutoffs as getLengthUnit so that the number and its label agree. For
     * example, 200 ft gives 66.67 yd and 10560 ft gives 2.0 mi.
     */
    private fun convertDistanceToRequiredUnit(distanceInFeet: Double): Double {

        var valueToReturn = distanceInFeet

        // Zero, negative and NaN inputs return unchanged and unrounded. This also keeps NaN away
        // from roundToInt, which would throw on it.
        if (distanceInFeet > 0) {

            if (distanceInFeet < 150) {
                valueToReturn = distanceInFeet
            } else {

                if (distanceInFeet < LENGTH_LIMIT_FOR_YARDS) {
                    valueToReturn = distanceInFeet / 3
                } else {
                    valueToReturn = distanceInFeet / 5280
                }
            }

            // Rounds to two decimals. Dividing by a Double avoids integer division, so 6667
            // becomes 66.67.
            valueToReturn = (valueToReturn * 100).roundToInt() / 100.toDouble()
        }

        return valueToReturn
    }

    /**
     * Pushes every custom pin onto the "Custom Pin PI" source and picks each feature's icon
     * through its pin_type. An empty list returns without touching the style.
     */
    internal fun updateCustomPinsLayer() {

        if (customPinsList.isEmpty()) {
            return
        }
        mapboxMap?.getStyle {

            val pinsSource = it.getSourceAs<GeoJsonSource>("Custom Pin PI")

            val listOfFeatures = ArrayList<Feature>()
            val layerList = ArrayList<Stop>()

            // Each bitmapId becomes a match stop only once, because a match expression rejects
            // duplicate labels.
            val knownImages = mutableSetOf<String>()

            customPinsList.forEach { customPin ->

                val lonLat = Point.fromLngLat(
                    customPin.longitude.toDouble(),
                    customPin.latitude.toDouble()
                )
                val featureToAdd = Feature.fromGeometry(lonLat)
                featureToAdd.addStringProperty("pin_seq", customPin.pinSeq)
                featureToAdd.addStringProperty("pin_type", customPin.bitmapId)
                featureToAdd.addStringProperty("name", customPin.pinName)
                featureToAdd.addStringProperty("lat", customPin.latitude)
                featureToAdd.addStringProperty("lon", customPin.longitude)
                featureToAdd.addStringProperty("create_time", customPin.createTime)
                featureToAdd.addStringProperty("notes_json", customPin.notesJson)
                featureToAdd.addStringProperty("collection_seq", customPin.collectionSeq)

                listOfFeatures.add(
                    featureToAdd
                )

                if (!knownImages.contains(customPin.bitmapId)) {
                    knownImages.add(customPin.bitmapId)
                    layerList.add(
                        stop(
                            customPin.bitmapId,
                            customPin.bitmapId
                        )
                    )
                }

                // Registers each bitmap once per style. An image already present under the same id
                // is kept, not replaced.
                if (it.getImage(customPin.bitmapId) == null) {
                    it.addImage(
                        customPin.bitmapId,
                        customPin.pinIconBitmap
                    )
                }

            }

            val featureCol = FeatureCollection.fromFeatures(listOfFeatures)

            pinsSource?.setGeoJson(featureCol)

            val pinIconsLayer = it.getLayer("Default Custom Pin PI")

            // The first pin's bitmapId is the fallback icon. The early return guarantees that
            // index 0 exists.
            pinIconsLayer?.setProperties(
                iconImage(
                    match(
                        get("pin_type"),
                        literal(customPinsList[0].bitmapId),
                        *layerList.toTypedArray()
                    )
                )
            )

            // textColorId is set in the style-loaded callbacks. While it is still 0, getColor
            // throws for a missing resource.
            pinIconsLayer?.setProperties(
                textField(get("name")),
                textSize(12f),
                textColor(
                    ContextCompat.getColor(
                        requireContext(),
                        textColorId
                    )
                ),
                textJustify(Property.TEXT_JUSTIFY_RIGHT)
            )
        }

    }

    /**
     * Same feature layout as the custom pins. No iconImage is set, so this layer keeps the icon
     * defined in the style.
     */
    private fun updateCustomEventsPinsLayer() {

        if (customPinsEventsList.isEmpty()) {
            return
        }

        mapboxMap?.getStyle {

            val pinsSource = it.getSourceAs<GeoJsonSource>("Default Events Points")

            val listOfFeatures = ArrayList<Feature>()
            val layerList = ArrayList<Stop>()

            val knownImages = mutableSetOf<String>()

            customPinsEventsList.forEach { customPin ->

                val lonLat = Point.fromLngLat(
                    customPin.longitude.toDouble(),
                    customPin.latitude.toDouble()
                )
                val featureToAdd = Feature.fromGeometry(lonLat)
                featureToAdd.addStringProperty("pin_seq", customPin.pinSeq)
                featureToAdd.addStringProperty("pin_type", customPin.bitmapId)
                featureToAdd.addStringProperty("name", customPin.pinName)
                featureToAdd.addStringProperty("lat", customPin.latitude)
                featureToAdd.addStringProperty("lon", customPin.longitude)
                featureToAdd.addStringProperty("create_time", customPin.createTime)
                featureToAdd.addStringProperty("notes_json", customPin.notesJson)
                featureToAdd.addStringProperty("collection_seq", customPin.collectionSeq)

                listOfFeatures.add(
                    featureToAdd
                )

                if (!knownImages.contains(customPin.bitmapId)) {
                    knownImages.add(customPin.bitmapId)
                    layerList.add(
                        stop(
                            customPin.bitmapId,
                            customPin.bitmapId
                        )
                    )
                }

                if (it.getImage(customPin.bitmapId) == null) {
                    it.addImage(
                        customPin.bitmapId,
                        customPin.pinIconBitmap
                    )
                }

            }

            val featureCol = FeatureCollection.fromFeatures(listOfFeatures)

            pinsSource?.setGeoJson(featureCol)

            val pinIconsLayer = it.getLayer("Default Events Points")

            pinIconsLayer?.setProperties(
                textField(get("name")),
                textSize(12f),
                textColor(
                    ContextCompat.getColor(
                        requireContext(),
                        textColorId
                    )
                ),
                textJustify(Property.TEXT_JUSTIFY_RIGHT)
            )
        }

    }

    /**
     * Same as the events layer but for access points. It also records the style it ran against in
     * currentMapStyle.
     */
    private fun updateCustomAccessEventsPinsLayer() {

        if (customAccessPinsEventsList.isEmpty()) {
            return
        }

        mapboxMap?.getStyle {

            currentMapStyle = it

            val pinsSource = it.getSourceAs<GeoJsonSource>("Default Access Point")

            val listOfFeatures = ArrayList<Feature>()
            val layerList = ArrayList<Stop>()

            val knownImages = mutableSetOf<String>()

            customAccessPinsEventsList.forEach { customPin ->

                val lonLat = Point.fromLngLat(
                    customPin.longitude.toDouble(),
                    customPin.latitude.toDouble()
                )
                val featureToAdd = Feature.fromGeometry(lonLat)
                featureToAdd.addStringProperty("pin_seq", customPin.pinSeq)
                featureToAdd.addStringProperty("pin_type", customPin.bitmapId)
                featureToAdd.addStringProperty("name", customPin.pinName)
                featureToAdd.addStringProperty("lat", customPin.latitude)
                featureToAdd.addStringProperty("lon", customPin.longitude)
                featureToAdd.addStringProperty("create_time", customPin.createTime)
                featureToAdd.addStringProperty("notes_json", customPin.notesJson)
                featureToAdd.addStringProperty("collection_seq", customPin.collectionSeq)

                listOfFeatures.add(
                    featureToAdd
                )

                if (!knownImages.contains(customPin.bitmapId)) {
                    knownImages.add(customPin.bitmapId)
                    layerList.add(
                        stop(
                            customPin.bitmapId,
                            customPin.bitmapId
                        )
                    )
                }

                if (it.getImage(customPin.bitmapId) == null) {
                    it.addImage(
                        customPin.bitmapId,
                        customPin.pinIconBitmap
                    )
                }

            }

            val featureCol = FeatureCollection.fromFeatures(listOfFeatures)

            pinsSource?.setGeoJson(featureCol)

            val pinIconsLayer = it.getLayer("Default Access Point")

            pinIconsLayer?.setProperties(
                textField(get("name")),
                textSize(12f),
                textColor(
                    ContextCompat.getColor(
                        requireContext(),
                        textColorId
                    )
                ),
                textJustify(Property.TEXT_JUSTIFY_RIGHT)
            )
        }

    }

    /**
     * Sources belong to the loaded style, so this must run again after every style load. Each cast
     * throws if the style lacks that source.
     */
    internal fun updateCustomDrawSources(activeMapStyle: Style) {
        newCustomAreaTouchPointSource = activeMapStyle.getSource(
            "New Custom Area PI"
        ) as GeoJsonSource

        newCustomAreaFillSource = activeMapStyle.getSource(
            "New Custom Area PG"
        ) as GeoJsonSource

        newCustomAreaLineSource =
            activeMapStyle.getSource("New Custom Area PL") as GeoJsonSource

        newCustomAreaLengthLabelSource = activeMapStyle.getSource(
            "New Custom Area PICP"
        ) as GeoJsonSource
    }

    private fun updateMapStyle(){

        // Returns before reading preferences if the map is not ready yet.
        mapboxMap ?: return

        try {
            var mapStyle = Util.getStringFromSharedPreferences(
                requireActivity(),
                "active_map_style"
            )

            // An empty preference falls back to the default style URL.
            if (mapStyle.isEmpty()) {
                mapStyle = "https://maps.example/g/dev-geojson/prod_style_v5.json"
            }

            mapboxMap?.setStyle(
                Style.Builder()
                    .fromUri(mapStyle),

                object : Style.OnStyleLoaded {
                    override fun onStyleLoaded(style: Style) {

                        // Runs asynchronously after the style loads. The map or view may have been
                        // cleared by then, so the !! below are only reached after this check.
                        if (mapboxMap == null || mapView == null) return

                        val pluginScalBar =
                            ScaleBarPlugin(
                                this@MapFragment.mapView!!,
                                this@MapFragment.mapboxMap!!
                            )

                        val builder = ScaleBarOptions(appContext)

                        // Dark text only for the default style, white for any other. The colour is
                        // reused for the scale bar, progress views and pin labels.
                        textColorId = if (mapStyle == "https://maps.example/g/dev-geojson/prod_style_v5.json"){
                            R.color.farwideTextColorDark
                        }else R.color.white

                        builder
                            .setTextSize(16f)
                            .setTextColor(textColorId)
                            .setPrimaryColor(R.color.farwideTextColorDark)
                            .setBarHeight(10f)
                            .setBorderWidth(2f)
                            .setMetricUnit(true)
                            .setRefreshInterval(15)
                            .setMarginTop(10f)
                            .setMarginLeft(16f)
                            .setTextBarMargin(15f)


                        pluginScalBar.create(builder)

                        tvProgress.setTextColor(ContextCompat.getColor(requireContext(),textColorId))
                        progressBar.progressTintList = ColorStateList.valueOf(ContextCompat.getColor(requireContext(),textColorId))

                        // Re-fetches the draw sources from the new style, because the old
                        // references belong to the replaced style.
                        updateCustomDrawSources(style)

                        // Replacing the style drops layers added at runtime. These flags ask for
                        // the waypoint and custom area layers to be rebuilt.
                        mapViewModel.refreshWayPointLayerFlag = true
                        mapViewModel.refreshCustomAreaLayerFlag = true

                    }
                }
            )

        } catch (e: Exception) {
            // Only failures raised while starting the load land here. The callback runs later,
            // outside this try.
            Timber.e("%s", e.message)
        }

    }

    /**
     * Stores the map first so that the handlers and callbacks registered below can reach it
     * through the fragment.
     */
    override fun onMapReady(mapboxMap: MapboxMap) {
        this.mapboxMap = mapboxMap

        var mapStyle = Util.getStringFromSharedPreferences(
            requireActivity(),
            "active_map_style"
        )

        if (mapStyle.isEmpty()) {
            mapStyle = "https://maps.example/g/dev-geojson/prod_style_v5.json"
        }

        // Uses the same preference and default URL as updateMapStyle, so both paths load the same
        // style.
        mapboxMap.setStyle(
            Style.Builder()
                .fromUri(mapStyle),

            MapReadyStyleLoadedListener(this, mapboxMap, mapStyle)
        )

        mapboxMap.addOnMoveListener(
            object : MapboxMap.OnMoveListener {
                override fun onMoveEnd(detector: MoveGestureDetector) {
                    ((storeLastLocationInfo()))

                    // Zero-result search takes precedence, and only one flag is set per move.
                    if (searchResultViewModel.zeroSearchActiveFlag) {
                        searchResultViewModel.mapHasMovedFlag = true
                    } else if (searchResultViewModel.collectionSearchActiveFlag) {
                        searchResultViewModel.setNotifyMapMovedToCollectionView(true)
                    }
                }

                override fun onMove(detector: MoveGestureDetector) {}
                override fun onMoveBegin(detector: MoveGestureDetector) {}
            }
        )

        this.mapboxMap?.addOnMapLongClickListener(MapLongClickHandler(this, mapboxMap))

        // Tied to viewLifecycleOwner, so this is called only while the fragment's view exists.
        areaCardViewModel.resetMapHighlightedArea.observe(viewLifecycleOwner,
            object : Observer<Boolean> {
                override fun onChanged(resetMapHighlightedAreaFlag: Boolean) {
                    if (resetMapHighlightedAreaFlag) {
                        this@MapFragment.resetLayers()
                    }
                }
            })

        this.mapboxMap?.addOnMapClickListener(MapClickHandler(this, mapboxMap))
    }


}
