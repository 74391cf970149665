/*
 * Runnable that requests the style of the detail's map and passes itself into a
 * StyleLoadedCallback.
 */
package com.garverel.farwide.screens.fragments

import kotlinx.serialization.json.JsonObject

internal class EventsLayersUpdater(
    val detail: EventsNewDetail,
    val eventData: JsonObject
) : Runnable {
    override fun run() {
        // The safe call makes this do nothing while detail has no map.
        detail.mapboxMap?.getStyle(StyleLoadedCallback(this))
    }
}
