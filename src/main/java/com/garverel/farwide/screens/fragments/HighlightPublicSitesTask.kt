/*
 * Makes the public hunting sites symbol layer visible and filters its points to the access points
 * selected on the detail screen. The map must be non-null, and the layer changes run in the
 * style-loaded callback.
 */
package com.garverel.farwide.screens.fragments

import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.expressions.Expression
import com.mapbox.mapboxsdk.style.layers.Property
import com.mapbox.mapboxsdk.style.layers.PropertyFactory
import com.mapbox.mapboxsdk.style.layers.SymbolLayer

internal class HighlightPublicSitesTask(private var eventsNewDetail: EventsNewDetail) : Runnable {

    override fun run() {
        eventsNewDetail.mapboxMap?.let {
            it.getStyle(object : Style.OnStyleLoaded {
                override fun onStyleLoaded(style: Style) {
                    // Unlike the fill and line tasks, this one targets a symbol layer; a missing
                    // layer makes each following call a no-op.
                    val symbolLayer = style.getLayerAs<SymbolLayer>("Default Event Public Hunting Sites PGCP")
                    symbolLayer?.setSourceLayer("Public Hunting Sites PGCP")
                    symbolLayer?.setProperties(
                        PropertyFactory.visibility(Property.VISIBLE)
                    )

                    eventsNewDetail.selectFromMapAccessPoints?.let {
                        if(it.isNotEmpty()) {
                            val rawExpression = eventsNewDetail.getRawSearchExpression(eventsNewDetail.selectFromMapAccessPoints)
                            // An empty expression is not applied, so the previous filter remains.
                            if(rawExpression.isNotEmpty())
                                symbolLayer?.setFilter(Expression.raw(rawExpression))
                        }
                    }
                }
            })
        }
    }
}
