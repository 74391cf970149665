/*
 * Shows the fishing-area line layer on the detail screen's map and limits it to the selected
 * fishing lines. The work happens inside a style callback, so it acts only on a loaded style, and
 * a null map makes run do nothing.
 */
package com.garverel.farwide.screens.fragments

import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.expressions.Expression
import com.mapbox.mapboxsdk.style.layers.LineLayer
import com.mapbox.mapboxsdk.style.layers.Property
import com.mapbox.mapboxsdk.style.layers.PropertyFactory

internal class HighlightFishingAreaPLTask(private var eventsNewDetail: EventsNewDetail) : Runnable {

    override fun run() {

        eventsNewDetail.mapboxMap?.let {
            it.getStyle(object : Style.OnStyleLoaded {
                override fun onStyleLoaded(style: Style) {
                    val lineLayer =
                        style.getLayerAs<LineLayer>("Default Event Fishing Area PL")
                    // The ?. calls turn a missing layer into a no-op rather than a crash.
                    lineLayer?.setSourceLayer("Fishing Area PL")
                    lineLayer?.setProperties(
                        PropertyFactory.visibility(Property.VISIBLE)
                    )
                    // The selection is read again from EventsNewDetail; only a non-empty list that
                    // yields a non-empty expression replaces the filter.
                    eventsNewDetail.selectFromMapLines?.let {
                        if(it.isNotEmpty()) {
                            val rawExpression = eventsNewDetail.getRawSearchExpression(eventsNewDetail.selectFromMapLines)
                            if(rawExpression.isNotEmpty())
                                lineLayer?.setFilter(Expression.raw(rawExpression))
                        }
                    }
                }
            })
        }



    }
}
