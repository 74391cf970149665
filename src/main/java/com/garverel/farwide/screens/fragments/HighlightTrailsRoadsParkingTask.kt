/*
 * Displays the trails, roads and parking layer, typed as a fill layer, on the detail screen's map
 * and filters it by the parking selection from EventsNewDetail. The changes are applied in the
 * style-loaded callback and only when the map is present.
 */
package com.garverel.farwide.screens.fragments

import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.expressions.Expression
import com.mapbox.mapboxsdk.style.layers.FillLayer
import com.mapbox.mapboxsdk.style.layers.Property
import com.mapbox.mapboxsdk.style.layers.PropertyFactory

internal class HighlightTrailsRoadsParkingTask(private var eventsNewDetail: EventsNewDetail) : Runnable {
    override fun run() {
        eventsNewDetail.mapboxMap?.let {
           it.getStyle(object : Style.OnStyleLoaded {
               override fun onStyleLoaded(style: Style) {
                   // A null layer makes each ?. call below a no-op.
                   val fillLayer =
                       style.getLayerAs<FillLayer>("Default Event Trails, Roads & Parking PLCP")
                   fillLayer?.setSourceLayer("Trails, Roads & Parking PLCP")
                   fillLayer?.setProperties(
                       PropertyFactory.visibility(
                           Property.VISIBLE)
                   )
                   // A null or empty selection, or an empty expression, keeps the existing filter.
                   eventsNewDetail.selectFromMapParkingPLCP?.let {
                       if(it.isNotEmpty()) {
                           val rawExpression = eventsNewDetail.getRawSearchExpression(eventsNewDetail.selectFromMapParkingPLCP)
                           if(rawExpression.isNotEmpty())
                               fillLayer?.setFilter(Expression.raw(rawExpression))
                       }
                   }
               }
           })
        }

    }

}
