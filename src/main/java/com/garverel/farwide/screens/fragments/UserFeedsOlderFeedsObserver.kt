package com.garverel.farwide.screens.fragments

import androidx.lifecycle.Observer
import com.garverel.farwide.Util
import timber.log.Timber

/**
 * Observes the fetching of another user's older feeds.
 *
 * @property fragment Is the parenting [UserFeedsFragment].
 */
class UserFeedsOlderFeedsObserver(val fragment: UserFeedsFragment) : Observer<Boolean> {

    /**
     * When called with true, removes a trailing null item from [UserFeedsFragment.feedsList],
     * then appends the older feeds from the view model and refreshes the recycler view,
     * or marks the end of feeds when there are none.
     *
     * @param isLoaded [Boolean] passed to the call-back [onChanged]
     */
    override fun onChanged(isLoaded: Boolean) {
        // A false value is ignored entirely.
        if (isLoaded) {
            try {
                // last() throws on an empty list. The catch below then skips the whole update.
                if (fragment.feedsList.last() == null) {// remove the trailing null item
                    // Index taken before removal for the notify call. For example, size 11 gives
                    // index 10.
                    val temp = fragment.feedsList.size - 1
                    fragment.feedsList.removeAt(fragment.feedsList.size - 1)
                    fragment.userFeedsRecycler.adapter?.notifyItemRemoved(temp)
                    Timber.e("updated notifydatasetchanged called2")
                }
                val olderFeeds = fragment.feedViewModel.otherUserOlderFeedsList
                if (olderFeeds.isNotEmpty()) {
                    val finalList = fragment.feedsList
                    // Taken from the last element of the fetched batch.
                    fragment.oldestFeedId = Util.getStringFromJsonObject(olderFeeds.last(), "_id")
                    Timber.e("Oldest feed id = %s", fragment.oldestFeedId)
                    // finalList is the same list object as feedsList, so this appends in place at
                    // the end.
                    finalList.addAll(finalList.size, olderFeeds)
                    fragment.feedsList = finalList
                    if (fragment.isAdded)// only refresh the recycler while attached
                        // Posting defers the full refresh to the recycler's message queue instead
                        // of running it inside this callback.
                        fragment.userFeedsRecycler.post(OlderFeedsNotifyRunnable(this))
                    fragment.isFetchingOlderFeeds = false
                    Timber.e("updated notifydatasetchanged called3")
                } else {//reached the end of feeds
                    // An empty batch marks the end. isFetchingOlderFeeds is not reset on this
                    // path.
                    fragment.isEndOfFeedsReached = true
                }
            } catch (e: Exception) {
                // errors while updating the list are ignored
            }
        }
    }
}
