/*
 * Appends a page of older feeds from the view model to the fragment's list when a Boolean signal
 * arrives as true. It keeps feedsList and typeList index-aligned, with one type entry per feed,
 * and removes a trailing null placeholder first. It also updates oldestFeedId,
 * isFetchingOlderFeeds and isEndOfFeedsReached, which live on the fragment.
 */
package com.garverel.farwide.screens.fragments

import androidx.lifecycle.Observer
import com.garverel.farwide.Util
import com.garverel.farwide.screens.commonutils.groupFeedItemType
import timber.log.Timber

/**
 * Observer that appends the other user's older feeds to the list.
 */
class MyFeedPostsOlderFeedsObserver(private val fragment: MyFeedPostsListFragment) : Observer<Boolean> {
    /**
     * Nothing happens when the signal is false.
     */
    override fun onChanged(data: Boolean?) {
        if (data!!) {
            try {
                // Drop the trailing loading placeholder
                if (fragment.feedsList.isNotEmpty() && fragment.feedsList.last() == null) {
                    val lastIndex = fragment.feedsList.lastIndex
                    fragment.feedsList.removeAt(lastIndex)
                    fragment.typeList.removeAt(lastIndex)
                    fragment.myFeedsRecycler.adapter?.notifyItemRemoved(lastIndex)
                    Timber.e("updated notifydatasetchanged called2")
                }
                val olderFeedsList = fragment.feedViewModel.otherUserOlderFeedsList
                if (olderFeedsList.isNotEmpty()) {
                    // Taken from the last item of the page, so it holds the _id of the page's
                    // final feed.
                    fragment.oldestFeedId =
                        Util.getStringFromJsonObject(olderFeedsList.last(), "_id")
                    for (i in 0 until olderFeedsList.size) {
                        fragment.feedsList.add(olderFeedsList[i])
                        // A feed whose string form contains event_rec gets item type 2; every
                        // other feed gets type 1.
                        if (olderFeedsList[i].toString().contains("event_rec")) {
                            fragment.typeList.add(groupFeedItemType(2))
                        } else {
                            fragment.typeList.add(groupFeedItemType(1))
                        }
                    }
                    if (fragment.isAdded) {
                        // The refresh is posted to the RecyclerView's queue, and only while the
                        // fragment is still added.
                        val runnable = Runnable {
                            fragment.myFeedsRecycler.adapter?.notifyDataSetChanged()
                        }
                        fragment.myFeedsRecycler.post(runnable)
                    }
                    // A full page of 20 or more items clears isFetchingOlderFeeds so another page
                    // may be requested. A page of 19 or fewer, for example 7, marks the end
                    // instead.
                    if (olderFeedsList.size > 19) {
                        fragment.isFetchingOlderFeeds = false
                    } else {
                        fragment.isEndOfFeedsReached = true
                    }
                    Timber.e("updated notifydatasetchanged called3")
                } else {
                    fragment.isEndOfFeedsReached = true
                }
            } catch (ex: Exception) {
                Timber.e(ex, "Failed to append older feeds")
                // Keep feedsList and typeList aligned after a partial append.
                while (fragment.feedsList.size > fragment.typeList.size) {
                    fragment.feedsList.removeAt(fragment.feedsList.lastIndex)
                }
                if (fragment.isAdded) {
                    fragment.myFeedsRecycler.adapter?.notifyDataSetChanged()
                }
                fragment.isFetchingOlderFeeds = false
            }
        }

    }
}
