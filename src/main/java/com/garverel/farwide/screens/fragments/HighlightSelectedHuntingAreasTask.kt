/*
 * Shows the selected-event hunting areas fill layer, points it at its hunting-areas source layer,
 * and filters it to the hunting areas picked on the detail screen. The work waits for the map
 * style and is skipped entirely when the map is null.
 */
package com.garverel.farwide.screens.fragments

import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.expressions.Expression
import com.mapbox.mapboxsdk.style.layers.FillLayer
import com.mapbox.mapboxsdk.style.layers.Property
import com.mapbox.mapboxsdk.style.layers.PropertyFactory

internal class HighlightSelectedHuntingAreasTask(private var eventsNewDetail: EventsNewDetail) : Runnable {

    override fun run() {
        eventsNewDetail.mapboxMap?.let {
            it.getStyle(object : Style.OnStyleLoaded {
                override fun onStyleLoaded(style: Style) {
                    val fillLayer = style.getLayerAs<FillLayer>("Selected Event Hunting Areas")
                    fillLayer?.setSourceLayer("Hunting Areas")
                    fillLayer?.setProperties(PropertyFactory.visibility(Property.VISIBLE))

                    // The filter is replaced only for a non-empty selection whose raw expression
                    // is also non-empty; otherwise the old filter stays.
                    eventsNewDetail.selectFromMapHuntingAreas?.let {
                        if (it.isNotEmpty()) {
                            val rawExpression = eventsNewDetail.getRawSearchExpression(eventsNewDetail.selectFromMapHuntingAreas)
                            if (rawExpression.isNotEmpty()) {
                                fillLayer?.setFilter(Expression.raw(rawExpression))
                            }
                        }
                    }
                }
            })
        }
    }
}
