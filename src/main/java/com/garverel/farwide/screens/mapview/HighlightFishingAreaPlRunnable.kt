/*
 * When the style is available, makes the fishing-area PL line layer visible over its source layer
 * and, if the fragment holds selected item ids for that source layer, filters the lines to them
 * through a raw expression the fragment builds from those ids.
 */
package com.garverel.farwide.screens.mapview

import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.expressions.Expression
import com.mapbox.mapboxsdk.style.layers.LineLayer
import com.mapbox.mapboxsdk.style.layers.Property
import com.mapbox.mapboxsdk.style.layers.PropertyFactory

class HighlightFishingAreaPlRunnable(private val mapFragment: MapFragment) : Runnable {
    override fun run() {
        mapFragment.mapboxMap?.getStyle(object : Style.OnStyleLoaded {
            override fun onStyleLoaded(style: Style) {
                // If no layer has this id the result is null and every later call on it is
                // skipped, so a missing layer fails silently.
                val eventFishingAreaPlLineLayer = style.getLayerAs<LineLayer>("Default Event Fishing Area PL")
                eventFishingAreaPlLineLayer?.sourceLayer = "Fishing Area PL"
                eventFishingAreaPlLineLayer?.setProperties(
                    PropertyFactory.visibility(Property.VISIBLE)
                )
                val selectedItemIds = mapFragment.eventLayersSelectFromMapHashmap["Fishing Area PL"]
                if (selectedItemIds?.isNotEmpty() == true) {
                    val filterExpression = mapFragment.getRawSearchExpression(selectedItemIds)

                    // An empty expression string leaves the layer's existing filter in place.
                    if (filterExpression.isNotEmpty() == true) {
                        eventFishingAreaPlLineLayer?.setFilter(
                            Expression.raw(
                                filterExpression
                            )
                        )
                    }
                }
            }
        })
    }
}
