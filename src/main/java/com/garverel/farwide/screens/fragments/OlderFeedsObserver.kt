package com.garverel.farwide.screens.fragments

import androidx.lifecycle.Observer

import com.garverel.farwide.Util
import com.garverel.farwide.screens.commonutils.groupFeedItemType

import timber.log.Timber

/**
 * Observer for older/paginated feeds in a group.
 * When older feeds are fetched, adds them to the list.
 */
class OlderFeedsObserver(val fragment: FeedNewGroupFragment) : Observer<Boolean> {

    /**
     * feedsList must not be empty, because reading its last element would throw.
     */
    override fun onChanged(value: Boolean) {
        if (value) {
            val olderFeedsList = fragment.feedViewModel.olderGroupActFeedsList

            // Remove the trailing null placeholder
            if (fragment.feedsList[fragment.feedsList.size - 1] == null) {
                val removedIndex = fragment.feedsList.size - 1
                fragment.feedsList.removeAt(fragment.feedsList.size - 1)
                fragment.typeList.removeAt(fragment.typeList.size - 1)
                fragment.feedsRecycler.adapter?.notifyItemRemoved(removedIndex)
            }

            if (olderFeedsList.isNotEmpty()) {
                // Update oldest feed ID for next pagination
                fragment.oldestFeedId = Util.getStringFromJsonObject(olderFeedsList.last()!!, "_id")
                Timber.e("Oldest feed id = %s", fragment.oldestFeedId)

                // Add all older feeds to the lists
                for (i in olderFeedsList.indices) {
                    fragment.feedsList.add(olderFeedsList[i])
                    fragment.typeList.add(groupFeedItemType(2))

                    fragment.feedsRecycler.adapter?.notifyItemInserted(fragment.feedsList.size - 1)
                }
            } else {
                // No more older feeds, mark end of list
                fragment.isEndOfFeedsReached = true
            }

            // Notify adapter of changes
            fragment.feedsRecycler.post(OlderFeedsNotifyTask(this))
            // Cleared last, so a new page is requested only after the lists are updated.
            fragment.isFetchingOlderFeeds = false
        }
    }
}
