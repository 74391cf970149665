package com.garverel.farwide.screens.mapview

import android.graphics.PointF
import android.view.View
import android.widget.FrameLayout
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.mapbox.android.core.permissions.PermissionsListener
import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.geojson.LineString
import com.mapbox.geojson.Point
import com.mapbox.geojson.Polygon
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource
import com.mapbox.turf.TurfMeasurement
import com.garverel.farwide.Util
import timber.log.Timber

// This file shows part 5 of 14 of the MapFragment class. This part handles the custom area
// drawing: adding and removing touch points, building the line and polygon layers, measuring
// the area and length, and showing the custom draw controls.
// Members used here but declared in other parts:
//   var currentMapStyle: Style
//   val tvShapeSize: TextView
//   private fun convertAreaFromSqMtrToRequiredUnit(targetUnit: String, areaSize: Double): Double
//   private fun getLengthUnit(distanceInFeet: Double): String
//   private fun convertDistanceToRequiredUnit(distanceInFeet: Double): Double
class MapFragment : Fragment(), OnMapReadyCallback, PermissionsListener {

    internal var mapboxMap: MapboxMap? = null

    // Custom Drawing variables
    private lateinit var addCustomShapeButtonsLayout: ConstraintLayout
    lateinit var downloadOfflineMapButtonsLayout: CardView
    lateinit var wayPointIconFrame: FrameLayout
    /**
     * First tap of the current shape. In polygon mode it is appended after the last tap to close
     * the ring in the line and fill lists.
     */
    private var firstPointOfPolygon: Point? = null
    private var newCustomAreaTouchPointSource: GeoJsonSource? = null
    private var newCustomAreaLineSource: GeoJsonSource? = null
    private var newCustomAreaFillSource: GeoJsonSource? = null
    private var newCustomAreaLengthLabelSource: GeoJsonSource? = null
    /**
     * One Point feature per tap, in tap order. Its size is the tap count that the draw and undo
     * steps branch on.
     */
    private var touchPointLayerFeatureList: MutableList<Feature> = ArrayList()
    /**
     * Used in polygon mode only. From the third tap on, it ends with firstPointOfPolygon so the
     * ring is closed.
     */
    private var newCustomAreaFillLayerPointList: MutableList<Point> = ArrayList()
    internal var polygonDrawingEnabled = false
    internal var lineDrawingEnabled = false
    /**
     * Taps in order. In polygon mode with three or more taps it also ends with
     * firstPointOfPolygon, so it holds one more point than the tap count.
     */
    private var newCustomAreaLineLayerPointList: MutableList<Point> = ArrayList()
    /**
     * Holds a single ring, the fill list itself, because Polygon.fromLngLats takes a list of
     * rings.
     */
    private var newCustomAreaPolygonPointsList: MutableList<MutableList<Point>> = ArrayList()
    /**
     * One label per consecutive pair of points in the line list.
     */
    private var newCustomAreaLengthLabelsList: MutableList<Feature> = ArrayList()
    /**
     * Current shape as GeoJSON: a LineString, or a Polygon in polygon mode.
     */
    private var newCustomAreaGeoJson = ""
    /**
     * JSON object with one "total_area" string. For lines that string holds the length.
     */
    private var metaInfo = ""
    private var newCustomAreaTotalSizeUnit = ""


    /**
     * Drops every tap and empties all four sources. firstPointOfPolygon needs no reset, because
     * drawCustomArea overwrites it when the tap list is empty.
     */
    private fun removeUnsavedCustomArea() {
        touchPointLayerFeatureList.clear()
        newCustomAreaFillLayerPointList.clear()
        newCustomAreaLineLayerPointList.clear()
        newCustomAreaPolygonPointsList.clear()
        clearCustomAreaSources()
    }

    /**
     * Sets each source to an empty collection. Sources that are still null are skipped.
     */
    private fun clearCustomAreaSources() {
        newCustomAreaLengthLabelSource?.setGeoJson(
            FeatureCollection.fromFeatures(
                arrayOf()
            )
        )
        newCustomAreaFillSource?.setGeoJson(FeatureCollection.fromFeatures(arrayOf()))
        newCustomAreaLineSource?.setGeoJson(FeatureCollection.fromFeatures(arrayOf()))
        newCustomAreaTouchPointSource?.setGeoJson(FeatureCollection.fromFeatures(arrayOf()))
    }

    /**
     * Removes the last tap and rebuilds the layers to match what drawCustomArea leaves for one tap
     * fewer. Runs only once the style is loaded, and any exception is dropped.
     */
    private fun undoCustomAreaDrawing() {
        mapboxMap?.getStyle(object : Style.OnStyleLoaded {
            override fun onStyleLoaded(style: Style) {
                try {
                    currentMapStyle = style
                    // If either list is empty there is nothing to undo, so the whole unsaved shape
                    // is reset instead.
                    if (!touchPointLayerFeatureList.isEmpty() && !newCustomAreaLineLayerPointList.isEmpty()) {
                            // All sources are emptied first. The touch, line and label sources are
                            // set again below, and the fill source only in polygon mode.
                            clearCustomAreaSources()
                            touchPointLayerFeatureList.removeAt(touchPointLayerFeatureList.size - 1)
                            newCustomAreaTouchPointSource?.setGeoJson(
                                FeatureCollection.fromFeatures(
                                    touchPointLayerFeatureList
                                )
                            )

                            if (polygonDrawingEnabled) {

                                // Taps A, B, C, D give [A, B, C, D, A]. Above four points the last
                                // tap sits just before the closing point, so removing size - 2
                                // leaves [A, B, C, A] and the ring stays closed.
                                if (newCustomAreaLineLayerPointList.size > 4) {
                                    newCustomAreaLineLayerPointList.removeAt(newCustomAreaLineLayerPointList.size - 2)
                                } else if (newCustomAreaLineLayerPointList.size == 4) {
                                    // With exactly four points ([A, B, C, A]) the shape drops to
                                    // two taps. The closing point and C are both removed, leaving
                                    // the open [A, B] that drawCustomArea keeps for two taps.
                                    newCustomAreaLineLayerPointList.removeAt(newCustomAreaLineLayerPointList.size - 1)
                                    newCustomAreaLineLayerPointList.removeAt(newCustomAreaLineLayerPointList.size - 1)
                                } else {
                                    // One or two taps means there is no closing point yet, so only
                                    // the last tap is removed.
                                    newCustomAreaLineLayerPointList.removeAt(newCustomAreaLineLayerPointList.size - 1)
                                }
                                // The fill list follows the same three cases as the line list.
                                if (newCustomAreaFillLayerPointList.size > 4) {
                                    newCustomAreaFillLayerPointList.removeAt(newCustomAreaFillLayerPointList.size - 2)
                                } else if (newCustomAreaFillLayerPointList.size == 4) {
                                    newCustomAreaFillLayerPointList.removeAt(newCustomAreaFillLayerPointList.size - 1)
                                    newCustomAreaFillLayerPointList.removeAt(newCustomAreaFillLayerPointList.size - 1)
                                } else {
                                    newCustomAreaFillLayerPointList.removeAt(newCustomAreaFillLayerPointList.size - 1)
                                }
                                newCustomAreaPolygonPointsList.clear()
                                newCustomAreaPolygonPointsList.add(newCustomAreaFillLayerPointList)

                                // Create the new List to hold the Feature
                                val polygonFeatureList: MutableList<Feature> = ArrayList()

                                // Add polygon features to the list
                                polygonFeatureList.add(
                                    Feature.fromGeometry(Polygon.fromLngLats(newCustomAreaPolygonPointsList))
                                )

                                // Create a new FeatureCollection using the list
                                val polygonFeatureCollection =
                                    FeatureCollection.fromFeatures(polygonFeatureList)
                                if (newCustomAreaFillSource != null) {
                                    newCustomAreaFillSource?.setGeoJson(polygonFeatureCollection)
                                    // TurfMeasurement.area returns square metres, so the value is
                                    // converted to the chosen unit before display.
                                    val calculatedArea =
                                        TurfMeasurement.area(polygonFeatureCollection)
                                    val newCustomAreaTotal = convertAreaFromSqMtrToRequiredUnit(
                                        newCustomAreaTotalSizeUnit,
                                        calculatedArea
                                    ).toString() + " sq " + newCustomAreaTotalSizeUnit
                                    metaInfo = "{\"total_area\":\"${newCustomAreaTotal}\"}"
                                    tvShapeSize.text = "Total Area : $newCustomAreaTotal"
                                }

                                newCustomAreaGeoJson =
                                    Feature.fromGeometry(Polygon.fromLngLats(newCustomAreaPolygonPointsList))
                                        .toJson()
                                newCustomAreaLengthLabelsList.clear()
                                // Labels are rebuilt for every remaining segment, including the
                                // closing segment while the ring is closed.
                                if (!(newCustomAreaLineLayerPointList.size < 2)) {
                                    for (i in 0 until newCustomAreaLineLayerPointList.size - 1) {
                                        val startPoint: Point? = newCustomAreaLineLayerPointList[i]
                                        val endPoint: Point? = newCustomAreaLineLayerPointList[i + 1]
                                        if (startPoint != null && endPoint != null) {
                                            val labelGeoJson =
                                                getLabelGeoJsonBetweenTwoPoints(
                                                    startPoint,
                                                    endPoint
                                                )
                                            newCustomAreaLengthLabelsList.add(
                                                Feature.fromJson(
                                                    labelGeoJson
                                                )
                                            )
                                        }
                                    }
                                }
                            } else {
                                // In line mode the last point and the last label both go, since
                                // there is one label per segment.
                                newCustomAreaLineLayerPointList.removeAt(newCustomAreaLineLayerPointList.size - 1)
                                newCustomAreaLengthLabelsList.removeAt(newCustomAreaLengthLabelsList.size - 1)


                            }
                            newCustomAreaLengthLabelSource?.setGeoJson(
                                FeatureCollection.fromFeatures(
                                    newCustomAreaLengthLabelsList
                                )
                            )
                            if (newCustomAreaLineSource != null) {
                                newCustomAreaLineSource?.setGeoJson(
                                    FeatureCollection.fromFeatures(
                                        arrayOf(
                                            Feature.fromGeometry(
                                                LineString.fromLngLats(
                                                    newCustomAreaLineLayerPointList
                                                )
                                            )
                                        )
                                    )
                                )
                                // In polygon mode the shape and total stay as the polygon values
                                // set above.
                                if (lineDrawingEnabled) {
                                    newCustomAreaGeoJson =
                                        Feature.fromGeometry(LineString.fromLngLats(newCustomAreaLineLayerPointList))
                                            .toJson()
                                    // Length is measured in feet, then converted for display.
                                    val distance =
                                        TurfMeasurement.length(
                                            LineString.fromLngLats(newCustomAreaLineLayerPointList),
                                            "feet"
                                        )
                                    val newCustomLineTotal = convertDistanceToRequiredUnit(distance)
                                    tvShapeSize.text =
                                        "Total Area : $newCustomLineTotal $newCustomAreaTotalSizeUnit"
                                    metaInfo =
                                        "{\"total_area\":\"$newCustomLineTotal $newCustomAreaTotalSizeUnit\"}"
                                }

                            }

                    } else {
                        removeUnsavedCustomArea()
                    }
                } catch (ignore: Exception) {
                }
            }
        })
    }

    /**
     * Builds a Point feature at the segment midpoint carrying the distance, unit and text
     * rotation. Returns an empty string if any step throws.
     */
    private fun getLabelGeoJsonBetweenTwoPoints(startPoint: Point, endPoint: Point): String {
        try {
            // Calculate distance, bearing, and midpoint between two Points
            val distanceInFeet = TurfMeasurement.distance(startPoint, endPoint, "feet")
            val distance = convertDistanceToRequiredUnit(distanceInFeet)
            // The unit is chosen from the raw distance in feet, the same input used for the
            // converted value.
            val unit = getLengthUnit(distanceInFeet)
            val bearing: Double = TurfMeasurement.bearing(startPoint, endPoint)
            // Bearing lies in -180..180. Shifting it by 90 towards zero keeps the angle in
            // -90..90, so both directions of a segment get the same rotation. For example, bearing
            // 45 gives -45, and the reverse bearing -135 also gives -45.
            val rotationAngle = if (bearing > 0) bearing - 90 else bearing + 90
            val midpoint = TurfMeasurement.midpoint(startPoint, endPoint)

            // Create GeoJSON label geometry
            return ("{" + "'type': 'Feature'," + "'properties': {" + "'distance': \"" + distance + "\","
                    + "'unit': \"" + unit + "\"," + "'rotate': " + rotationAngle + "},"
                    + "'geometry': {" + "'type': 'Point'," + "'coordinates': [" + midpoint.longitude()
                    + ", " + midpoint.latitude() + "]}}")
        } catch (e: java.lang.Exception) {
            Timber.e("%s", e.message)
        }
        return ""
    }

    /**
     * Adds one tap at the screen position and redraws the points, line and length labels, plus the
     * fill in polygon mode. Runs only once the style is loaded.
     */
    internal fun drawCustomArea(touchPoint: PointF) {
        mapboxMap?.getStyle(object : Style.OnStyleLoaded {
            override fun onStyleLoaded(style: Style) {
                try {
                    currentMapStyle = style
                    // Converts the screen pixel to a map coordinate. This is null when mapboxMap
                    // is null, and then the tap is ignored.
                    val latLng = mapboxMap?.projection?.fromScreenLocation(touchPoint)
                    if (latLng != null) {
                        val clickPoint = Point.fromLngLat(latLng.longitude, latLng.latitude)
                        // The first tap is kept so later taps can close the ring back to it.
                        if (touchPointLayerFeatureList.size == 0) {
                            firstPointOfPolygon = clickPoint
                        }
                        touchPointLayerFeatureList.add(Feature.fromGeometry(clickPoint))
                        newCustomAreaTouchPointSource?.setGeoJson(FeatureCollection.fromFeatures(touchPointLayerFeatureList))
                        // With one or two taps the line is still open, with one point per tap.
                        if (touchPointLayerFeatureList.size < 3) {
                            newCustomAreaLineLayerPointList.add(clickPoint)
                        } else if (touchPointLayerFeatureList.size == 3) {
                            // The third tap closes the polygon ring by appending the first point
                            // again.
                            if (polygonDrawingEnabled) {
                                newCustomAreaLineLayerPointList.add(clickPoint)
                                newCustomAreaLineLayerPointList.add(firstPointOfPolygon!!)
                            } else {
                                newCustomAreaLineLayerPointList.add(clickPoint)
                            }
                        } else {
                            if (polygonDrawingEnabled) {
                                // Before this tap the list held n - 1 taps plus the closing point,
                                // n points in all, so index n - 1 is the closing point. It is
                                // replaced by the new tap and then re-added.
                                newCustomAreaLineLayerPointList.removeAt(touchPointLayerFeatureList.size - 1)
                                newCustomAreaLineLayerPointList.add(clickPoint)
                                newCustomAreaLineLayerPointList.add(firstPointOfPolygon!!)
                            } else {
                                newCustomAreaLineLayerPointList.add(clickPoint)
                            }
                        }
                        // Labels are rebuilt from scratch on each tap rather than appended.
                        newCustomAreaLengthLabelsList.clear()
                        if (newCustomAreaLineLayerPointList.size >= 2) {
                            for (i in 0 until newCustomAreaLineLayerPointList.size - 1) {
                                val startPoint: Point = newCustomAreaLineLayerPointList[i]
                                val endPoint: Point = newCustomAreaLineLayerPointList[i + 1]
                                if (startPoint != null && endPoint != null) {
                                    val labelGeoJson =
                                        getLabelGeoJsonBetweenTwoPoints(startPoint, endPoint)
                                    newCustomAreaLengthLabelsList.add(
                                        Feature.fromJson(
                                            labelGeoJson
                                        )
                                    )
                                }
                            }
                        }
                        if (newCustomAreaLineSource != null) {
                            newCustomAreaGeoJson =
                                Feature.fromGeometry(LineString.fromLngLats(newCustomAreaLineLayerPointList))
                                    .toJson()
                            newCustomAreaLineSource?.setGeoJson(
                                FeatureCollection.fromFeatures(
                                    arrayOf(
                                        Feature.fromGeometry(
                                            LineString.fromLngLats(
                                                newCustomAreaLineLayerPointList
                                            )
                                        )
                                    )
                                )
                            )
                            // In polygon mode the length includes the closing segment.
                            val distance =
                                TurfMeasurement.length(
                                    LineString.fromLngLats(newCustomAreaLineLayerPointList),
                                    "feet"
                                )
                            val newCustomLineTotal = convertDistanceToRequiredUnit(distance)
                            // The length is shown only in line mode. metaInfo is set in both
                            // modes, and in polygon mode the area below overwrites it.
                            if (lineDrawingEnabled) {
                                tvShapeSize.text =
                                    "Total Area : $newCustomLineTotal $newCustomAreaTotalSizeUnit"
                            }
                            metaInfo =
                                "{\"total_area\":\"$newCustomLineTotal $newCustomAreaTotalSizeUnit\"}"
                        }
                        // This block runs after the line block, so in polygon mode its area and
                        // Polygon GeoJSON replace the length and LineString written above.
                        if (polygonDrawingEnabled) {
                            if (touchPointLayerFeatureList.size < 3) {
                                newCustomAreaFillLayerPointList.add(clickPoint)
                            } else if (touchPointLayerFeatureList.size == 3) {
                                newCustomAreaFillLayerPointList.add(clickPoint)
                                newCustomAreaFillLayerPointList.add(firstPointOfPolygon!!)
                            } else {
                                // From the fourth tap on, the closing point is removed, the tap
                                // added, then the closing point appended again.
                                newCustomAreaFillLayerPointList.removeAt(newCustomAreaFillLayerPointList.size - 1)
                                newCustomAreaFillLayerPointList.add(clickPoint)
                                newCustomAreaFillLayerPointList.add(firstPointOfPolygon!!)
                            }
                            newCustomAreaPolygonPointsList.clear()
                            newCustomAreaPolygonPointsList.add(newCustomAreaFillLayerPointList)
                            // Create the new List to hold the Feature
                            val polygonFeatureList: MutableList<Feature> = ArrayList()

                            // Add polygon features to the list
                            polygonFeatureList.add(
                                Feature.fromGeometry(Polygon.fromLngLats(newCustomAreaPolygonPointsList))
                            )

                            // Create a new FeatureCollection using the list
                            val polygonFeatureCollection =
                                FeatureCollection.fromFeatures(polygonFeatureList)
                            if (newCustomAreaFillSource != null) {
                                newCustomAreaFillSource?.setGeoJson(polygonFeatureCollection)
                                val calculatedArea = TurfMeasurement.area(polygonFeatureCollection)
                                val newCustomAreaTotal = convertAreaFromSqMtrToRequiredUnit(
                                    newCustomAreaTotalSizeUnit,
                                    calculatedArea
                                ).toString() + " sq " + newCustomAreaTotalSizeUnit
                                metaInfo = "{\"total_area\":\"${newCustomAreaTotal}\"}"
                                tvShapeSize.text = "Total Area : $newCustomAreaTotal"
                            }
                            newCustomAreaGeoJson =
                                Feature.fromGeometry(Polygon.fromLngLats(newCustomAreaPolygonPointsList))
                                    .toJson()
                        }

                        if (newCustomAreaLengthLabelSource != null) {
                            newCustomAreaLengthLabelSource?.setGeoJson(
                                FeatureCollection.fromFeatures(
                                    newCustomAreaLengthLabelsList
                                )
                            )
                        }
                    }
                } catch (ex: java.lang.Exception) {
                    Timber.e("%s", ex.message)
                }
            }
        })
    }


    /**
     * Switches the bottom controls to the custom shape buttons by hiding the waypoint frame,
     * bottom sheets and offline map buttons.
     */
    private fun showCustomDrawUI() {
        wayPointIconFrame.visibility = View.GONE
        Util.hideAllBottomSheets()
        downloadOfflineMapButtonsLayout.visibility = View.GONE
        addCustomShapeButtonsLayout.visibility = View.VISIBLE
    }


}
