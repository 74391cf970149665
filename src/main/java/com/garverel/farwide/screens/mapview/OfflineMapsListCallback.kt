/*
 * Builds the list of offline map packs with their downloaded sizes. onList hands the regions to
 * the view model, then queries each region's status asynchronously. Each successful status appends
 * a name and size entry to the shared list. A countdown is decremented by both successes and
 * failures, and the last callback publishes the list and sets the refresh flag. An empty region
 * list returns early, so neither is published.
 */
package com.garverel.farwide.screens.mapview

import android.util.Log
import com.mapbox.mapboxsdk.offline.OfflineManager
import com.mapbox.mapboxsdk.offline.OfflineRegion
import com.mapbox.mapboxsdk.offline.OfflineRegionStatus
import timber.log.Timber

class OfflineMapsListCallback(
    private val fragment: MapFragment,
    private val offlineRegionsNames: ArrayList<OfflineMapPackInfo>
) :
    OfflineManager.ListOfflineRegionsCallback {
    override fun onList(offlineRegionsList: Array<OfflineRegion>) {
        if (offlineRegionsList.isEmpty()) {
            // no regions in offline manager
            return
        } else {
            fragment.mapViewModel.setOfflineMapsList(offlineRegionsList)

            // use a for loop to get the names of all the regions
            // Publishing happens once the status callbacks of all regions have returned.
            var pendingStatuses = offlineRegionsList.size
            fun statusArrived() {
                pendingStatuses--
                if (pendingStatuses == 0) {
                    fragment.mapViewModel.setOfflineMapNamesList(
                        offlineRegionsNames
                    )
                    fragment.mapViewModel.setRefreshOfflineMapsListFlag(true)
                }
            }

            for (region in offlineRegionsList) {
                // Resolved before the asynchronous call so the status callback captures this
                // region's name.
                val regionName =
                    fragment.mapViewModel.getRegionName(region)

                // add each region name to the list
                region.getStatus(object : OfflineRegion.OfflineRegionStatusCallback {
                    override fun onStatus(status: OfflineRegionStatus) {
                        Timber.e("OfflineRegion:1 %s", status.completedResourceCount)
                        val completedResourceSize = status.completedResourceSize
                        var size =
                            if (completedResourceSize > 0) {
                                // Converts bytes to MiB: 5,242,880 bytes gives 5.0.
                                completedResourceSize.toFloat() / (1024 * 1024)
                            } else {
                                0.00f
                            }
                        val mapPack = OfflineMapPackInfo(regionName, size)
                        // Only successful statuses add an entry, so the list can be shorter than
                        // the region array.
                        offlineRegionsNames.add(mapPack)
                        statusArrived()
                    }

                    override fun onError(error: String) {
                        Timber.e("OfflineRegion:1:error %s", error)
                        // Still counts down, so one failing region does not stop the list from
                        // being published.
                        statusArrived()
                    }
                })
            }
        }

    }

    /**
     * Only logs the failure; the view model's lists and refresh flag are left unchanged.
     */
    override fun onError(error: String) {
        // handle failure condition
        Log.e("Error", "Error: $error")
    }
}
