/*
 * Reveals the hunting-areas fill layer once the style is loaded and limits it to the fragment's
 * selected ids for the "Hunting Areas" source layer. Unlike the sibling runnables, the layer id
 * here starts with "Selected Event" rather than "Default Event". No map means no effect.
 */
package com.garverel.farwide.screens.mapview

import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.expressions.Expression
import com.mapbox.mapboxsdk.style.layers.FillLayer
import com.mapbox.mapboxsdk.style.layers.Property
import com.mapbox.mapboxsdk.style.layers.PropertyFactory

class HighlightHuntingAreasRunnable(private val mapFragment: MapFragment): Runnable {
    override fun run() {
        // The callback is deferred until the style has loaded, so this runnable may be posted
        // before loading finishes.
        mapFragment.mapboxMap?.getStyle(object : Style.OnStyleLoaded {
            override fun onStyleLoaded(style: Style) {
                val eventHuntingAreasFillLayer = style.getLayerAs<FillLayer>("Selected Event Hunting Areas")
                eventHuntingAreasFillLayer?.sourceLayer = "Hunting Areas"
                eventHuntingAreasFillLayer?.setProperties(
                    PropertyFactory.visibility(Property.VISIBLE)
                )
                val selectedItemIds = mapFragment.eventLayersSelectFromMapHashmap["Hunting Areas"]
                if (selectedItemIds?.isNotEmpty() == true) {
                    val filterExpression = mapFragment.getRawSearchExpression(selectedItemIds)
                    // Without a selection or expression the previous filter on the layer is kept
                    // as is.
                    if (filterExpression.isNotEmpty() == true) {
                        eventHuntingAreasFillLayer?.setFilter(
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
