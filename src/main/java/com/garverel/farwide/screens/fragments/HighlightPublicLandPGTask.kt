/*
 * Turns on the public-land polygon fill layer of the detail screen's map once the style is ready.
 * It then filters the layer by the public-land selection from EventsNewDetail if that selection
 * produces an expression.
 */
package com.garverel.farwide.screens.fragments

import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.expressions.Expression
import com.mapbox.mapboxsdk.style.layers.FillLayer
import com.mapbox.mapboxsdk.style.layers.Property
import com.mapbox.mapboxsdk.style.layers.PropertyFactory

internal class HighlightPublicLandPGTask(private var eventsNewDetail: EventsNewDetail) : Runnable {
    override fun run() {
        // With a null map, no style callback is registered and nothing changes.
        eventsNewDetail.mapboxMap?.let {
            it.getStyle(object : Style.OnStyleLoaded {
                override fun onStyleLoaded(style: Style) {
                    val fillLayer =
                        style.getLayerAs<FillLayer>("Default Event Public Land PG")
                    fillLayer?.setSourceLayer("Public Land PG")
                    fillLayer?.setProperties(PropertyFactory.visibility(Property.VISIBLE))

                    // Without a usable selection, the layer becomes visible with whatever filter
                    // it already had.
                    eventsNewDetail.selectFromMapPublicLandPG?.let {
                        if(it.isNotEmpty()) {
                            val rawExpression = eventsNewDetail.getRawSearchExpression(eventsNewDetail.selectFromMapPublicLandPG)
                            if(rawExpression.isNotEmpty())
                                fillLayer?.setFilter(Expression.raw(rawExpression))
                        }
                    }
                }
            })
        }

    }
}
