/*
 * Runnable that fetches the fragment's map style to draw centroids; nothing happens while
 * mapboxMap is null.
 */
package com.garverel.farwide.screens.mapview

internal class UpdateCentroidsRunnable(
    val fragment: MapFragment,
    val eventCentroidsArray: ArrayList<out Any>
) :
    Runnable {
    override fun run() {
        fragment.mapboxMap?.getStyle(UpdateCentroidsStyleLoaded(this))
    }
}
