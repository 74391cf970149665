/*
 * When the observed flag becomes true, refreshes the handler's fragment: first its custom pins and
 * events lists, then its pin and area layers; false values are ignored.
 */
package com.garverel.farwide.screens.mapview

import androidx.lifecycle.Observer

internal class MapReadyObserver(private val mMapReadyHandler: MapReadyStyleLoadedListener) : Observer<Boolean> {
    override fun onChanged(isMapReady: Boolean) {
        if(isMapReady) {
            mMapReadyHandler.fragment.apply {
                updateCustomPinsList()
                updateCustomEventsList()
                updateCustomPinsLayer()
                updateCustomAreasLayer()
            }
        }
    }
}
