/*
 * Shows a line layer and filters it so only the area whose custom_marker_seq equals the fragment's
 * highlighted card is drawn.
 */
package com.garverel.farwide.screens.mapview

import android.graphics.RectF
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.expressions.Expression
import com.mapbox.mapboxsdk.style.layers.LineLayer
import com.mapbox.mapboxsdk.style.layers.Property
import com.mapbox.mapboxsdk.style.layers.PropertyFactory
import com.google.gson.JsonObject

internal class CustomAreaClickRunnable(
    private val layer: String,
    private val outer: ClickedStyleLoadedListener,
    private val rectF: RectF,
    private val clickedAreaFeature: JsonObject,
    private val customMarkerSeq: String,
    private val customMarkerName: String,
    private val style: Style
) : Runnable {

    override fun run() {
        try {
            // The sequence is quoted, so it is matched as a string: highlightedCard "7" gives
            // ["in", "custom_marker_seq", "7"].
            val updatedFilter = "[\"in\", \"custom_marker_seq\", \"" + outer.handler.fragment.highlightedCard + "\"]"
            val layerAs: LineLayer? = style.getLayerAs(layer)
            layerAs?.setProperties(PropertyFactory.visibility(Property.VISIBLE))
            layerAs?.setFilter(Expression.raw(updatedFilter))
        } catch (e: java.lang.Exception) {
            // Errors are only printed, so if setFilter throws, the layer stays visible with its
            // earlier filter.
            e.printStackTrace()
        }
    }
}
