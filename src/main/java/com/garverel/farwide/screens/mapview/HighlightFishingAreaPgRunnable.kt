/*
 * Once the map style is loaded, shows the fishing-area PG fill layer, binds it to its source
 * layer, and narrows it to the items the fragment has recorded as selected for that source layer.
 * Nothing happens while the fragment has no map.
 */
package com.garverel.farwide.screens.mapview

import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.expressions.Expression
import com.mapbox.mapboxsdk.style.layers.FillLayer
import com.mapbox.mapboxsdk.style.layers.Property
import com.mapbox.mapboxsdk.style.layers.PropertyFactory

class HighlightFishingAreaPgRunnable(private val mapFragment: MapFragment) : Runnable {
    override fun run() {
        mapFragment.mapboxMap?.getStyle(object : Style.OnStyleLoaded {
            override fun onStyleLoaded(style: Style) {
                val eventFishingAreaPgFillLayer = style.getLayerAs<FillLayer>("Default Event Fishing Area PG")
                eventFishingAreaPgFillLayer?.sourceLayer = "Fishing Area PG"
                eventFishingAreaPgFillLayer?.setProperties(
                    PropertyFactory.visibility(Property.VISIBLE)
                )
                // The selection map is keyed by the source-layer name, so this key must stay equal
                // to the one assigned above.
                val selectedItemIds = mapFragment.eventLayersSelectFromMapHashmap["Fishing Area PG"]
                if (selectedItemIds?.isNotEmpty() == true) {
                    val filterExpression = mapFragment.getRawSearchExpression(selectedItemIds)
                    // With no selection or an empty expression the layer is still shown but keeps
                    // whatever filter it already had.
                    if (filterExpression.isNotEmpty() == true) {
                        eventFishingAreaPgFillLayer?.setFilter(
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
