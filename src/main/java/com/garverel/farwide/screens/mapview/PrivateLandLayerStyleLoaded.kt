/*
 * Makes a given set of style layers visible once the map style has loaded. For each id in
 * layerList it looks the layer up, checks whether it is a line, fill, symbol or circle layer, and
 * sets that layer's visibility to visible.
 */
package com.garverel.farwide.screens.mapview

import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.layers.CircleLayer
import com.mapbox.mapboxsdk.style.layers.FillLayer
import com.mapbox.mapboxsdk.style.layers.LineLayer
import com.mapbox.mapboxsdk.style.layers.Property
import com.mapbox.mapboxsdk.style.layers.PropertyFactory.visibility
import com.mapbox.mapboxsdk.style.layers.SymbolLayer

internal class PrivateLandLayerStyleLoaded(val layerList: ArrayList<String>) : Style.OnStyleLoaded {
    override fun onStyleLoaded(style: Style) {
        var layer: LineLayer?
        var fillLayer: FillLayer?
        var symbolLayer: SymbolLayer?
        var circleLayer: CircleLayer?
        layerList.forEach {
            // Ids with no layer in the style, and layers of any other kind, match no branch and
            // stay unchanged.
            when (style.getLayer(it)) {
                is LineLayer -> {
                    // getLayerAs fetches the same layer typed for this branch, so setProperties
                    // applies to it.
                    layer = style.getLayerAs(it)
                    layer?.setProperties(visibility(Property.VISIBLE))
                }

                is FillLayer -> {
                    fillLayer = style.getLayerAs(it)
                    fillLayer?.setProperties(visibility(Property.VISIBLE))
                }

                is SymbolLayer -> {
                    symbolLayer = style.getLayerAs(it)
                    symbolLayer?.setProperties(visibility(Property.VISIBLE))
                }

                is CircleLayer -> {
                    circleLayer = style.getLayerAs(it)
                    circleLayer?.setProperties(visibility(Property.VISIBLE))
                }
            }

        }
    }
}
