/*
 * Reveals the hunting-areas PL layer, typed here as a fill layer, on the detail screen's map and
 * restricts it to the hunting selection held by EventsNewDetail. All work happens in the
 * style-loaded callback, and only when the map exists.
 */
package com.garverel.farwide.screens.fragments

import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.expressions.Expression
import com.mapbox.mapboxsdk.style.layers.FillLayer
import com.mapbox.mapboxsdk.style.layers.Property
import com.mapbox.mapboxsdk.style.layers.PropertyFactory

internal class HighlightHuntingAreasPLTask(private var eventsNewDetail: EventsNewDetail) : Runnable {

    override fun run() {
        eventsNewDetail.mapboxMap?.let {
            it.getStyle(object : Style.OnStyleLoaded {
                override fun onStyleLoaded(style: Style) {
                    val fillLayer =
                        style.getLayerAs<FillLayer>("Default Event Hunting Areas PL")
                    // The source layer is set before visibility and filter, and each step is
                    // skipped if the layer lookup returned null.
                    fillLayer?.setSourceLayer("Hunting Areas PL")
                    fillLayer?.setProperties(
                        PropertyFactory.visibility(
                            Property.VISIBLE)
                    )
                    // A null or empty selection leaves the current filter as it is.
                    eventsNewDetail.selectFromMapHuntingPL?.let {
                        if(it.isNotEmpty()) {
                            val rawExpression = eventsNewDetail.getRawSearchExpression(eventsNewDetail.selectFromMapHuntingPL)
                            if(rawExpression.isNotEmpty())
                                fillLayer?.setFilter(Expression.raw(rawExpression))
                        }
                    }
                }
            })
        }

    }
}
