/*
 * Makes the fishing-area polygon fill layer visible on the detail screen's map, binds it to its
 * source layer, and filters it to the screen's fishing polygon selection when one exists. Nothing
 * runs while the map is null.
 */
package com.garverel.farwide.screens.fragments

import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.expressions.Expression
import com.mapbox.mapboxsdk.style.layers.FillLayer
import com.mapbox.mapboxsdk.style.layers.Property
import com.mapbox.mapboxsdk.style.layers.PropertyFactory

internal class HighlightFishingAreaPGTask(private var eventsNewDetail: EventsNewDetail) : Runnable {

    override fun run() {
        eventsNewDetail.mapboxMap?.let {
            it.getStyle(object : Style.OnStyleLoaded {
                override fun onStyleLoaded(style: Style) {
                    // If the style has no such layer, every later step on it is skipped.
                    val fillLayer =
                        style.getLayerAs<FillLayer>("Default Event Fishing Area PG")
                    fillLayer?.setSourceLayer("Fishing Area PG")
                    fillLayer?.setProperties(PropertyFactory.visibility(Property.VISIBLE))
                    // A null or empty selection, or an empty expression, leaves the layer's
                    // existing filter untouched, so an earlier filter stays in force.
                    eventsNewDetail.selectFromMapFishingPG?.let {
                        if(it.isNotEmpty()) {
                            val rawExpression = eventsNewDetail.getRawSearchExpression(eventsNewDetail.selectFromMapFishingPG)
                            if(rawExpression.isNotEmpty())
                                fillLayer?.setFilter(Expression.raw(rawExpression))
                        }
                    }
                }
            })
        }
    }
}
