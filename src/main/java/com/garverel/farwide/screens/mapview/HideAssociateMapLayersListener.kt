/*
 * Hides every style layer whose id starts, ignoring case, with the prefix, a space and any key of
 * the mapping; only keys are consulted, and nothing here ever makes a layer visible again.
 */
package com.garverel.farwide.screens.mapview

import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.layers.Property
import com.mapbox.mapboxsdk.style.layers.PropertyFactory

class HideAssociateMapLayersListener(private val layersMapping: Map<String, Any>, private val layerPrefix: String)
    : Style.OnStyleLoaded {
    override fun onStyleLoaded(style: Style) {
        val layers = style.layers
        val layersId = layersMapping.keys

        for (layer in layers) {
            for (layerIdToMatch in layersId) {
                // For prefix "Offline" and key "Trails" this gives "Offline Trails", which matches
                // a layer id such as "offline trails line"; a layer matching several keys is
                // simply hidden again.
                val downloadedLayerIdToMatch = "$layerPrefix $layerIdToMatch"
                if (layer.id.startsWith(downloadedLayerIdToMatch, true)) {
                    layer.setProperties(
                        PropertyFactory.visibility(Property.NONE)
                    )
                }
            }
        }
    }
}
