package com.garverel.farwide.screens.fragments

import com.mapbox.mapboxsdk.maps.Style

/**
 * Draws the event's areas once the map style is loaded.
 */
internal class StyleLoadedCallback(private val updater: EventsLayersUpdater) : Style.OnStyleLoaded {
    override fun onStyleLoaded(style: Style) {
        updater.detail.highlightEventAreas(updater.eventData)
    }
}
