/*
 * Makes the PGCP public-hunting-sites symbol layer visible after the style loads, sets its source
 * layer, and, when the fragment has selected ids stored under that source-layer name, filters the
 * symbols with a raw expression the fragment builds from them. If the fragment's map is null
 * nothing runs.
 */
package com.garverel.farwide.screens.mapview

import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.expressions.Expression
import com.mapbox.mapboxsdk.style.layers.Property
import com.mapbox.mapboxsdk.style.layers.PropertyFactory
import com.mapbox.mapboxsdk.style.layers.SymbolLayer

class HighlightPublicHuntingSitesRunnable(private val mapFragment: MapFragment) : Runnable {
    override fun run() {
        mapFragment.mapboxMap?.getStyle(object : Style.OnStyleLoaded {
            override fun onStyleLoaded(style: Style) {
                // A missing layer yields null, and each safe call below then does nothing,
                // including the filter.
                val eventPublicHuntingSitesSymbolLayer = style.getLayerAs<SymbolLayer>("Default Event Public Hunting Sites PGCP")
                eventPublicHuntingSitesSymbolLayer?.sourceLayer = "Public Hunting Sites PGCP"
                eventPublicHuntingSitesSymbolLayer?.setProperties(
                    PropertyFactory.visibility(Property.VISIBLE)
                )
                val selectedItemIds = mapFragment.eventLayersSelectFromMapHashmap["Public Hunting Sites PGCP"]
                // The ids are read under the source-layer name; an absent or empty list skips
                // filtering, leaving the layer visible with its prior filter.
                if (selectedItemIds?.isNotEmpty() == true) {
                    val filterExpression = mapFragment.getRawSearchExpression(selectedItemIds)
                    if (filterExpression.isNotEmpty() == true) {
                        eventPublicHuntingSitesSymbolLayer?.setFilter(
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
