package com.garverel.farwide.screens.mapview

import android.graphics.RectF
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.expressions.Expression
import com.mapbox.mapboxsdk.style.layers.LineLayer
import com.mapbox.mapboxsdk.style.layers.Property
import com.mapbox.mapboxsdk.style.layers.PropertyFactory
import kotlin.jvm.internal.Ref

/**
 * Shows the selected-state line layer, filtered to the highlighted custom marker.
 */
internal class MapFragmentOnMapReady51ForEachLambda2(
    private val layer: String,
    private val outer: MapFragmentOnMapReady51,
    private val rectF: RectF,
    private val clickedAreaFeature: Ref.ObjectRef<*>,
    private val customMarkerSeq: Ref.ObjectRef<*>,
    private val customMarkerName: Ref.ObjectRef<*>,
    private val style: Style
) : Runnable {

    override fun run() {
        try {
            // The sequence is quoted here, so it is matched as a string value.
            val updatedFilter = "[\"in\", \"custom_marker_seq\", \"" + outer.outer.mapFragment.highlightedCard + "\"]"
            val layerAs: LineLayer? = style.getLayerAs(layer)
            layerAs?.setProperties(PropertyFactory.visibility(Property.VISIBLE))
            layerAs?.setFilter(Expression.raw(updatedFilter))
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }
}
