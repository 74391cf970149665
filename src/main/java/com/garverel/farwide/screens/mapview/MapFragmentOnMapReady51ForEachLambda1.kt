package com.garverel.farwide.screens.mapview

import android.graphics.RectF
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.expressions.Expression
import com.mapbox.mapboxsdk.style.layers.Property
import com.mapbox.mapboxsdk.style.layers.PropertyFactory
import com.mapbox.mapboxsdk.style.layers.SymbolLayer
import kotlin.jvm.internal.Ref

/**
 * Shows the selected-state symbol layer, filtered to the highlighted pin.
 */
internal class MapFragmentOnMapReady51ForEachLambda1(
    private val currentPointLayer: String,
    private val outer: MapFragmentOnMapReady51,
    private val rectF: RectF,
    private val clickedAreaFeature: Ref.ObjectRef<*>,
    private val gId: Ref.ObjectRef<*>,
    private val style: Style,
    private val pinSeq: Ref.ObjectRef<String?>,
    private val pinDataJson: Ref.ObjectRef<*>
) : Runnable {

    override fun run() {
        outer.outer.mapFragment.highlightedCard = pinSeq.element
        // The layer id is derived by name, e.g. "pinsDefault" becomes "pinsSelected".
        val mainLayer = currentPointLayer.replace("Default", "Selected")
        outer.outer.mapFragment.highlightedLayerType = mainLayer
        val updatedFilter: String = "[\"in\", \"pin_seq\", ${outer.outer.mapFragment.highlightedCard}]"

        // If no layer has that id, nothing is shown or filtered.
        val symbolLayer: SymbolLayer? = style.getLayerAs(mainLayer)

        symbolLayer?.setProperties(PropertyFactory.visibility(Property.VISIBLE))
        symbolLayer?.setFilter(Expression.raw(updatedFilter))
    }
}
