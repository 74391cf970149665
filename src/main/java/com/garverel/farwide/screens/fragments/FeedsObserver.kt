/*
 * On a true signal, merges the view model's older feeds into the fragment's feedsList and
 * typeList, kept in step: it clears isFetchingOlderFeeds, drops a trailing null from both lists,
 * appends each item with its type, stores the last item's _id as oldestFeedId and posts a
 * FeedsRefreshRunnable to the recycler.
 */
package com.garverel.farwide.screens.fragments

import androidx.lifecycle.Observer
import com.garverel.farwide.Util
import com.garverel.farwide.screens.commonutils.groupFeedItemType
import timber.log.Timber

/**
 * It is receiving a Boolean signal which indicates that the old feeds are fetched.
 * */
class FeedsObserver(val fragment: FeedHomeFragment) : Observer<Boolean> {
    override fun onChanged(feedsSuccess: Boolean) {
        if (feedsSuccess) {
            fragment.isFetchingOlderFeeds = false
            val feeds = fragment.feedViewModel.olderTimeLineFeedsList
            if (fragment.feedsList.last() == null) {
                /*remove the null entry in the list*/
                fragment.feedsList.removeAt(fragment.feedsList.size - 1)
                /*remove the null entry from type list*/
                fragment.typeList.removeAt(fragment.typeList.size - 1)
            }
            if (feeds.isNotEmpty()) {
                fragment.oldestFeedId = Util.getStringFromJsonObject(feeds.last(), "_id")
                Timber.e("Oldest feed id = %s", fragment.oldestFeedId)
                val listSize = feeds.size
                for (index in 0 until listSize) {
                    fragment.feedsList.add(feeds[index])
                    // Any item whose string form contains event_rec gets type 2, all others type
                    // 1; three items with only the second an event give types 1, 2, 1.
                    if (feeds[index].toString().contains("event_rec")) {
                        fragment.typeList.add(groupFeedItemType(2))
                    } else {
                        fragment.typeList.add(groupFeedItemType(1))
                    }
                }
            }
            fragment.feedsRecycler.post(FeedsRefreshRunnable(this))
        }
    }
}
