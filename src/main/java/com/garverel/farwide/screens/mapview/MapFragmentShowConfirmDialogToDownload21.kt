/*
 * Runs after the delay: moves the camera at once, starts the region download with the raw bounds
 * string and the parsed bounds, then dismisses the dialog.
 */
package com.garverel.farwide.screens.mapview

import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLngBounds

internal class MapFragmentShowConfirmDialogToDownload21(
    private val outer: MapFragmentShowConfirmDialogToDownload2,
    private val cameraPosition: CameraPosition,
    private val latLngBounds1: LatLngBounds
) : Runnable {

    override fun run() {
        // If there is no map, the move is skipped but the download still starts.
        outer.mapFragment.mapboxMap?.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition))
        outer.mapFragment.downloadRegionFromDeepLink(
            outer.mapName, outer.mapStyle,
            outer.bounds, latLngBounds1)
        outer.alertDialog.dismiss()
    }
}
