/*
 * Handles the confirm button for a deep-link map download. It checks the network and offline mode,
 * then parses four bounds coordinates and builds a camera position centred on them. It then
 * schedules the camera move and the download. Every failure path dismisses the dialog, and the
 * offline and no-network paths also show a notice from the fragment.
 */
package com.garverel.farwide.screens.mapview

import android.app.AlertDialog
import android.os.Handler
import android.view.View
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.garverel.farwide.Util

internal class MapFragmentShowConfirmDialogToDownload2(
    val mapFragment: MapFragment,
    val bounds: String,
    val alertDialog: AlertDialog,
    val mapName: String,
    val mapStyle: String
) : View.OnClickListener {

    override fun onClick(view: View?) {
        if (Util.isNetworkAvailable(mapFragment.requireContext())) {
            if (!Util.offlineModeFlag) {
                // Show only the map and hide explore
                mapFragment.mapViewModel.setShowOnlyMapFlag(true)
                mapFragment.mapViewModel.setHideExploreFlag(true)
                try {
                    // bounds is a URL-encoded, comma-separated list of four coordinates
                    val coords: List<String?> =
                        bounds.replace("%20", " ").split(",")
                    // The order is north latitude, east longitude, south latitude, west longitude,
                    // so "40,-105,39,-106" gives north 40, east -105, south 39 and west -106;
                    // fewer than four parts throws and is caught below.
                    val latitudeSouth: String? = coords[2]
                    val longitudeEast: String? = coords[1]
                    val longitudeWest: String? = coords[3]
                    val latitudeNorth: String? = coords[0]

                    // An empty part, as in "40,,39,-106", dismisses the dialog and skips the
                    // download.
                    val isInvalidCoords: Boolean =
                        if (latitudeSouth.isNullOrEmpty() or longitudeEast.isNullOrEmpty() or longitudeWest.isNullOrEmpty() or latitudeNorth.isNullOrEmpty()) {
                            alertDialog.dismiss()
                            true
                        } else {
                            false
                        }

                    if (!isInvalidCoords) {
                        val latLngBounds: LatLngBounds =
                            LatLngBounds.Builder().include(LatLng(latitudeSouth!!.toDouble(), longitudeWest!!.toDouble()))
                                .include(LatLng(latitudeNorth!!.toDouble(), longitudeEast!!.toDouble())).build()

                        // The zoom is fixed at 10; for the example above, the target is the centre
                        // of the box, 39.5, -105.5.
                        val cameraPosition: CameraPosition =
                            CameraPosition.Builder().target(latLngBounds.getCenter())
                                .zoom(10.0).build()

                        // Handler() is bound to the current thread's looper, so the move and the
                        // download run on that thread 200 ms later.
                        Handler().postDelayed(
                            MapFragmentShowConfirmDialogToDownload21(this, cameraPosition, latLngBounds),
                            200
                        )
                    }
                } catch (e: java.lang.Exception) {
                    alertDialog.dismiss()
                }
            } else {
                alertDialog.dismiss()
                mapFragment.showOfflineMapEnabled()
            }
        } else {
            mapFragment.showNoInternetConnection()
            alertDialog.dismiss()
        }
    }
}
