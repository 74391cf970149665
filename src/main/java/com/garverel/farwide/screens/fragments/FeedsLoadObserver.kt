/*
 * Reacts to a Boolean load signal by appending the view model's older feeds to the fragment's feed
 * list once loading has finished. It drops a trailing null entry, records the last older feed's
 * "_id" as the oldest id, and posts a RefreshAdapterRunnable to redraw the list, while an empty
 * batch marks the end of feeds.
 */
package com.garverel.farwide.screens.fragments

import androidx.lifecycle.Observer

import com.garverel.farwide.Util

import timber.log.Timber

class FeedsLoadObserver<T>(val fragment: MyFeedFragment) : Observer<Boolean>{
    override fun onChanged(isLoaded: Boolean?) {
        if (isLoaded == true) {
            // An empty list has no placeholder to check; a failure still clears the fetching flag.
            try {
                // a trailing null entry is the loading placeholder
                if(fragment.feedsList.isNotEmpty() && fragment.feedsList.last() == null){
                    // The index is taken before removeAt so that notifyItemRemoved gets the slot
                    // the entry held; a size of 11 gives index 10.
                    val lastIndex = fragment.feedsList.size - 1
                    fragment.feedsList.removeAt(lastIndex)
                    fragment.myFeedsRecycler.adapter?.notifyItemRemoved(lastIndex)
                    Timber.e("updated notifydatasetchanged called2")
                }
                val list = fragment.feedsList
                val olderFeeds = fragment.feedViewModel.myOlderFeedsList
                if (olderFeeds.isNotEmpty()) {
                    fragment.oldestFeedId = Util.getStringFromJsonObject(olderFeeds.last(), "_id")
                    Timber.e("Oldest feed id = %s", fragment.oldestFeedId)
                    list.addAll(list.size, olderFeeds)
                    fragment.feedsList = list
                    // The full refresh is posted to the recycler's queue rather than run here.
                    fragment.myFeedsRecycler.post(RefreshAdapterRunnable(this))
                    Timber.e("updated notifydatasetchanged called3")
                } else {
                    fragment.isEndOfFeeds = true
                }
                fragment.isFetchingOlderFeeds = false
            } catch (e: Exception) {
                Timber.e(e)
                fragment.isFetchingOlderFeeds = false
            }
        }
    }
}
