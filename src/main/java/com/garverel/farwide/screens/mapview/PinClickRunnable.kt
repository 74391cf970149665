/*
 * Highlights a tapped pin: stores its sequence as the highlighted card, shows the matching
 * "Selected" layer and filters it to that pin.
 */
package com.garverel.farwide.screens.mapview

import android.graphics.RectF
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.expressions.Expression
import com.mapbox.mapboxsdk.style.layers.Property
import com.mapbox.mapboxsdk.style.layers.PropertyFactory
import com.mapbox.mapboxsdk.style.layers.SymbolLayer
import com.google.gson.JsonObject

internal class PinClickRunnable(
    private val currentPointLayer: String,
    private val outer: ClickedStyleLoadedListener,
    private val rectF: RectF,
    private val clickedAreaFeature: JsonObject,
    private val gId: String,
    private val style: Style,
    private val pinSeq: String,
    private val pinDataJson: String
) : Runnable {

    override fun run() {
        outer.handler.fragment.highlightedCard = pinSeq
        // A layer name containing "Default" becomes the same name with "Selected"; that name is
        // also stored as the highlighted layer type.
        val mainLayer = currentPointLayer.replace("Default", "Selected")
        outer.handler.fragment.highlightedLayerType = mainLayer
        // pin_seq is not quoted, so pinSeq "42" gives ["in", "pin_seq", 42] and matches a numeric
        // property.
        val updatedFilter: String = "[\"in\", \"pin_seq\", ${outer.handler.fragment.highlightedCard}]"

        // If no layer has this name, the null-safe calls below do nothing.
        val symbolLayer: SymbolLayer? = style.getLayerAs(mainLayer)

        symbolLayer?.setProperties(PropertyFactory.visibility(Property.VISIBLE))
        symbolLayer?.setFilter(Expression.raw(updatedFilter))
    }
}
