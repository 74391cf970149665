/*
 * Runs the same create, activate and observe flow as DownloadRegionCallback, for a region download
 * started from a deep link. It differs in several ways. It does not move keyboard focus. When the
 * precise percentage passes 99.9 it refreshes the list of downloaded maps and shows a toast. Both
 * error paths also hide progressBarDownloadMap. Completion closes the download view once, guarded
 * by a flag held in the observer closure.
 */
package com.garverel.farwide.screens.mapview

import android.util.Log
import android.view.View
import android.widget.Toast
import com.mapbox.mapboxsdk.offline.OfflineManager
import com.mapbox.mapboxsdk.offline.OfflineRegion
import com.mapbox.mapboxsdk.offline.OfflineRegionError
import com.mapbox.mapboxsdk.offline.OfflineRegionStatus
import kotlin.math.roundToInt
import timber.log.Timber

class DownloadRegionFromDeepLinkCallback(
    private val fragment: MapFragment,
    private val offlineMapPackName: String
) :
    OfflineManager.CreateOfflineRegionCallback {
    // Implement the onCreate and onError callback methods
    override fun onCreate(offlineRegion: OfflineRegion) {
        // Here the progress views are shown before the region is activated and observed.
        fragment.tvProgress.visibility = View.VISIBLE
        fragment.offlineMapProgressViewLayout.visibility = View.VISIBLE
        // Set on the first complete status; later complete statuses skip
        // closeOfflineMapDownloadView.
        var closeDownloadOfflineMapViewCalled = false
        offlineRegion.setDownloadState(OfflineRegion.STATE_ACTIVE)
        offlineRegion.setObserver(object : OfflineRegion.OfflineRegionObserver {
            override fun onStatusChanged(status: OfflineRegionStatus) {
                // Calculate the download percentage
                val percentage =
                    if (status.requiredResourceCount >= 0)
                        // Example: 480 of 600 resources gives 80.0, shown as 80%; a negative
                        // required count gives 0.0.
                        100.0 * status.completedResourceCount / status.requiredResourceCount
                    else
                        0.0

                // Checked before the precise-count branch, so a complete status only runs the
                // success steps.
                if (status.isComplete) {
                    fragment.endProgress("Success")
                    fragment.drawView.visibility = View.INVISIBLE
                    fragment.mapboxMap?.uiSettings?.isCompassEnabled = true
                    fragment.tvProgress.text = "Offline Pack \"${offlineMapPackName}\" downloaded successfully."
                    if (!closeDownloadOfflineMapViewCalled) {
                        fragment.closeOfflineMapDownloadView()
                        closeDownloadOfflineMapViewCalled = true
                    }
                } else if (status.isRequiredResourceCountPrecise) {
                    // Download is in progress
                    fragment.setPercentage(percentage.roundToInt())
                    Log.d("Downloading", percentage.toString())
                    val progressStatus = "Offline Pack \"$offlineMapPackName\" download in progress -- ${percentage.roundToInt()}%"
                    // Example: 999 of 1000 gives exactly 99.9 and does not trigger; 1000 of 1000,
                    // reported while the status is not yet complete, does.
                    if (percentage > 99.9) {
                        // Asks the fragment to reload the downloaded map list, so the new pack can
                        // appear before the completion status arrives.
                        fragment.fetchDownloadedOfflineMapsList()
                        Toast.makeText(fragment.requireContext(), "Map downloaded successfully.", Toast.LENGTH_LONG).show()
                    }
                    fragment.tvProgress.text = progressStatus

                }
            }

            // Besides restoring gestures and corner dragging, this hides the download progress
            // bar.
            override fun onError(error: OfflineRegionError) {
                // Handle download error
                fragment.mapboxMap?.uiSettings?.isAllGesturesEnabled = true
                fragment.drawView.setCornersMovable(true)
                Timber.e("onError reason: %s", error.reason)
                Timber.e("onError message: %s", error.message)
                // The plain download callback has no equivalent step.
                fragment.progressBarDownloadMap.visibility = View.GONE
            }

            override fun mapboxTileCountLimitExceeded(limit: Long) {
                // The mapbox tile count limit has been exceeded
                Timber.e("Mapbox tile count limit exceeded: %s", limit)
            }
        })
    }

    /**
     * Creation failed, so no observer was attached; the same cleanup as the observer's onError
     * runs here.
     */
    override fun onError(error: String) {
        fragment.mapboxMap?.uiSettings?.isAllGesturesEnabled = true
        fragment.drawView.setCornersMovable(true)
        Timber.e("Error: %s", error)
        fragment.progressBarDownloadMap.visibility = View.GONE
    }
}
