/*
 * Receives the list of downloaded offline map regions, stores it in the shared reference and
 * passes it to the map view model, then asks each region for its status. Each successful status
 * appends a name-and-size entry to the shared names list. A countdown held across the status
 * callbacks publishes that list and sets the refresh flag in the view model after the last
 * callback, whether it succeeded or failed.
 */
package com.garverel.farwide.screens.activities

import com.mapbox.mapboxsdk.offline.OfflineManager
import com.mapbox.mapboxsdk.offline.OfflineRegion
import com.mapbox.mapboxsdk.offline.OfflineRegionStatus
import com.garverel.farwide.screens.mapview.OfflineMapPackInfo
import kotlin.jvm.internal.Ref

internal class DownloadedRegionListCallback(
    private val activity: MainActivity,
    private val offlineRegions: Ref.ObjectRef<Array<OfflineRegion>>,
    private val offlineRegionsNames: ArrayList<OfflineMapPackInfo>
) : OfflineManager.ListOfflineRegionsCallback {
    override fun onList(offlineRegionsList: Array<OfflineRegion>) {
        offlineRegions.element = offlineRegionsList
        activity.mapViewModel.setOfflineMapsList(offlineRegions.element)

        // Starts at the region count and drops by one per status callback; with an empty list no
        // callback runs, so nothing is published here.
        var pendingStatuses = offlineRegionsList.size
        fun statusArrived() {
            pendingStatuses--
            if (pendingStatuses == 0) {
                activity.mapViewModel.setOfflineMapNamesList(offlineRegionsNames)
                activity.mapViewModel.setRefreshOfflineMapsListFlag(true)
            }
        }

        // Get regions info
        offlineRegions.element.forEachIndexed { counter, region ->
            val regionName = activity.mapViewModel.getRegionName(region)

            // Get region's offline status
            region.getStatus(object : OfflineRegion.OfflineRegionStatusCallback {
                override fun onStatus(status: OfflineRegionStatus) {

                    // Completed bytes are divided by 1024 twice to get megabytes, e.g. 5,242,880
                    // bytes gives 5.0; zero gives 0.
                    val regionSize: Float =
                        if (status.completedResourceSize > 0) (status.completedResourceSize.toFloat() / 1024 / 1024)
                        else 0F
                    val mapPackInfo = OfflineMapPackInfo(regionName, regionSize)

                    // Entries are appended in callback arrival order, which need not match region
                    // order, and the list is not cleared here.
                    offlineRegionsNames.add(mapPackInfo)

                    // The names list is published, and a refresh is flagged, once every region's
                    // status callback has arrived.
                    statusArrived()
                }

                override fun onError(error: String) {
                    statusArrived()
                }
            })

        }
    }

    override fun onError(error: String) {

    }
}
