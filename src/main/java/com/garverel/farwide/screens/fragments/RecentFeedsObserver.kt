package com.garverel.farwide.screens.fragments

import android.view.View

import androidx.lifecycle.Observer

import com.garverel.farwide.Util
import com.garverel.farwide.screens.commonutils.groupFeedItemType

import kotlinx.serialization.json.JsonObject

import timber.log.Timber

/**
 * Observer for recent feeds in a group.
 * When feeds are refreshed, updates the UI with new data.
 */
class RecentFeedsObserver(val fragment: FeedNewGroupFragment) : Observer<Boolean> {

    /**
     * Only true triggers a refresh; false leaves the lists and views untouched.
     */
    override fun onChanged(value: Boolean) {
        if (value) {
            // Stop any playing media
            fragment.exoplayer.stop()

            // Clear existing lists
            fragment.feedsList.clear()
            // Both lists are cleared and then grown together, so their sizes always match.
            fragment.typeList.clear()

            // Remove all existing views from the recycler
            fragment.feedsRecycler.removeAllViews()
            fragment.feedsRecycler.removeAllViewsInLayout()

            // Reset pagination state
            fragment.isFetchingOlderFeeds = false
            fragment.isEndOfFeedsReached = false

            // Notify adapter of cleared data
            fragment.feedsRecycler.post(NotifyDataSetChangedTask(this))

            // Add a placeholder item of type 1
            fragment.feedsList.add(null)
            fragment.typeList.add(groupFeedItemType(1))

            if (fragment.typeList.size > 0) {
                fragment.feedsRecycler.post(NotifyLastTypeInsertedTask(this))
            }
            if (fragment.typeList.size == 0) {
                fragment.feedsRecycler.post(NotifyFirstItemInsertedTask(this))
            }

            // A null first or last feed makes !! throw here. The catch then only hides the overlay
            // and progress bar.
            try {
                val newFeedsList = fragment.feedViewModel.recentGroupActFeedsList

                if (newFeedsList.isNotEmpty()) {
                    val feedsToInsert: MutableList<JsonObject?> = mutableListOf()

                    // Hide error layout if it was shown
                    fragment.noInternetErrorLayout.setVisibility(View.GONE)

                    // Store the most recent feed ID
                    val firstFeed = newFeedsList[0]!!
                    // Index 0 is taken as the most recent feed and the last element as the oldest.
                    fragment.recentFeedId = Util.getStringFromJsonObject(firstFeed, "_id")

                    // Store the oldest feed ID (only once)
                    if (fragment.oldestFeedId.isEmpty()) {
                        // Set only while empty, so a refresh keeps the value that
                        // OlderFeedsObserver advanced.
                        fragment.oldestFeedId = Util.getStringFromJsonObject(newFeedsList.last()!!, "_id")
                    }

                    // Add all feeds to the list
                    feedsToInsert.addAll(newFeedsList)

                    // Add feeds to lists
                    for (i in feedsToInsert.indices) {
                        fragment.feedsList.add(feedsToInsert[i])
                        fragment.typeList.add(groupFeedItemType(2))
                        fragment.feedsRecycler.post(NotifyTypeAndFeedInsertedTask(this))

                        // Insert a single type-3 item at position 2
                        if (!fragment.inserted && fragment.feedsList.size in 1..22) {
                            fragment.feedsList.add(2, null)
                            fragment.typeList.add(groupFeedItemType(3))
                            fragment.inserted = true
                            fragment.feedsRecycler.post(NotifyFeedAndTypeInsertedTask(this))
                        }
                    }

                    Timber.e("updated notifydatasetchanged called1")

                    fragment.progressBarGrp.setVisibility(View.GONE)
                    fragment.overlayView.setVisibility(View.GONE)

                    // Update the adapter
                    fragment.feedsRecycler.adapter?.notifyDataSetChanged()

                    fragment.feedsRecycler.setVisibility(View.VISIBLE)
                } else {
                    if (fragment.feedsList.isEmpty()) {
                        fragment.noInternetErrorLayout.setVisibility(View.GONE)
                        fragment.overlayView.setVisibility(View.GONE)
                        fragment.progressBarGrp.setVisibility(View.GONE)
                    }
                }

                // Only reached when the fetch and list updates finish without throwing.
                fragment.srlContainer.setRefreshing(false)
            } catch (e: Exception) {
                // Hide loading overlay on error
                fragment.overlayView.setVisibility(View.GONE)
                fragment.progressBarGrp.setVisibility(View.GONE)
            }
        }
    }
}
