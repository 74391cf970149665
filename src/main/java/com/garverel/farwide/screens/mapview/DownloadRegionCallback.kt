/*
 * Starts downloading an offline map region once the map SDK reports that it was created, and
 * mirrors its progress on the map fragment. onCreate turns the download on, shows the progress
 * views and attaches an observer. Each status update from that observer either updates the
 * percentage text or runs the completion sequence. A local flag captured by the observer closes
 * the download view at most once. Both error paths hand map gestures and corner dragging back to
 * the user.
 */
package com.garverel.farwide.screens.mapview

import android.util.Log
import android.view.View
import com.mapbox.mapboxsdk.offline.OfflineManager
import com.mapbox.mapboxsdk.offline.OfflineRegion
import com.mapbox.mapboxsdk.offline.OfflineRegionError
import com.mapbox.mapboxsdk.offline.OfflineRegionStatus
import kotlin.math.roundToInt
import timber.log.Timber

/**
 * Passed to the offline manager as the creation callback; the pack name is used only in the
 * progress and success texts.
 */
class DownloadRegionCallback(
    private val fragment: MapFragment,
    private val offlineMapPackName: String
) :
    OfflineManager.CreateOfflineRegionCallback {
    // Implement the onCreate and onError callback methods
    override fun onCreate(offlineRegion: OfflineRegion) {
        // Activating the region begins the download; the observer attached below then receives its
        // status updates.
        offlineRegion.setDownloadState(OfflineRegion.STATE_ACTIVE)
        fragment.tvProgress.visibility = View.VISIBLE
        fragment.offlineMapProgressViewLayout.visibility = View.VISIBLE
        // Captured by the observer closure and set on the first complete status, so a repeated
        // complete status does not call closeOfflineMapDownloadView again.
        var closeDownloadOfflineMapViewCalled = false
        // Monitor the download progress using setObserver
        fragment.changeKeyboardFocus()
        offlineRegion.setObserver(object : OfflineRegion.OfflineRegionObserver {
            override fun onStatusChanged(status: OfflineRegionStatus) {
                // Calculate the download percentage
                val percentage =
                    if (status.requiredResourceCount >= 0)
                        // Example: 250 of 1000 resources gives 25.0, which is shown as 25%; a
                        // negative required count gives 0.0.
                        100.0 * status.completedResourceCount / status.requiredResourceCount
                    else
                        0.0

                // Completion is tested first, so a complete status never reaches the percentage
                // branch below.
                if (status.isComplete) {
                    // Download complete
                    fragment.changeKeyboardFocus()
                    fragment.endProgress("Success")
                    fragment.drawView.visibility = View.INVISIBLE
                    fragment.mapboxMap?.uiSettings?.isCompassEnabled = true
                    Log.d("Success", "Region downloaded successfully.")
                    // Set after endProgress, so this success text replaces the last progress text.
                    fragment.tvProgress.text = "Offline Pack \"${offlineMapPackName}\" downloaded successfully."
                    if (!closeDownloadOfflineMapViewCalled) {
                        fragment.closeOfflineMapDownloadView()
                        closeDownloadOfflineMapViewCalled = true
                    }
                } else if (status.isRequiredResourceCountPrecise) {
                    // Download is in progress
                    fragment.changeKeyboardFocus()
                    // Reached only when the total is precise; an estimated total leaves the
                    // displayed percentage and text unchanged.
                    fragment.setPercentage(percentage.roundToInt())
                    Log.d("Downloading", percentage.toString())
                    val progressStatus = "Offline Pack \"$offlineMapPackName\" download in progress -- ${percentage.roundToInt()}%"
                    fragment.tvProgress.text = progressStatus

                }
            }

            // Restores map gestures and makes the draw view's corners movable again. The progress
            // views are left visible.
            override fun onError(error: OfflineRegionError) {
                // Handle download error
                fragment.mapboxMap?.uiSettings?.isAllGesturesEnabled = true
                fragment.drawView.setCornersMovable(true)
                Timber.e("onError reason: %s", error.reason)
                Timber.e("onError message: %s", error.message)
            }

            // Only logged; progress views, gestures and the draw view stay as they were.
            override fun mapboxTileCountLimitExceeded(limit: Long) {
                // The mapbox tile count limit has been exceeded
                Timber.e("Mapbox tile count limit exceeded: %s", limit)
            }
        })
    }

    /**
     * Runs when the region could not be created, so no observer exists; it restores gestures and
     * corner dragging the same way the observer's onError does.
     */
    override fun onError(error: String) {
        fragment.mapboxMap?.uiSettings?.isAllGesturesEnabled = true
        fragment.drawView.setCornersMovable(true)
        Timber.e("Error: %s", error)
    }
}
