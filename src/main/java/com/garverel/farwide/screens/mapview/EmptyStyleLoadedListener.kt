/*
 * Style-loaded listener whose callback does nothing.
 */
package com.garverel.farwide.screens.mapview

import com.mapbox.mapboxsdk.maps.Style

internal object EmptyStyleLoadedListener : Style.OnStyleLoaded {
    override fun onStyleLoaded(loadedMapStyle: Style) {
    }
}
