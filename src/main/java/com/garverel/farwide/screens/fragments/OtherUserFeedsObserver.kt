/*
 * Rebuilds the fragment's feed list for another user's profile each time a non-negative position
 * is emitted, then scrolls the RecyclerView to that position. Feeds come from the view model's
 * other-user list. If that yields nothing, they come from the data.feed_info array inside
 * otherUserProfileData. Each feed adds one entry to feedsList and one to typeList. oldestFeedId
 * and userId are overwritten for each feed, so after the loop they hold the last feed's values.
 */
package com.garverel.farwide.screens.fragments

import androidx.lifecycle.Observer
import com.garverel.farwide.Util
import com.garverel.farwide.screens.commonutils.groupFeedItemType

class OtherUserFeedsObserver(private val fragment: MyFeedPostsListFragment) : Observer<Int> {
    override fun onChanged(position: Int?) {
        // Null or negative positions are ignored. handleBackPressed runs before the lists are
        // rebuilt.
        if (position != null && position >= 0) {
            fragment.handleBackPressed()
            val otherUserData =
                fragment.feedViewModel.otherUserProfileData.value
            // With null or empty profile data, the existing lists are left untouched.
            if (!otherUserData.isNullOrEmpty()) {
                fragment.feedsList.clear()
                fragment.typeList.clear()
                for (otherUserFeeds in fragment.feedViewModel.getOtherUserFeedsList()) {
                    // Each feed is turned into a string and parsed again to read _id and
                    // user_info.user_id, with "" passed as the last argument of the second lookup.
                    val feedJson =
                        Util.convertStringToJson(otherUserFeeds?.jsonObject.toString())
                    fragment.oldestFeedId =
                        Util.getStringFromJsonObject(feedJson, "_id")
                    fragment.userId =
                        Util.getStringFromJsData(
                            feedJson,
                            arrayListOf("user_info",
                                "user_id"), ""
                        )
                    fragment.feedsList.add(otherUserFeeds)
                    // Feeds whose text contains event_rec get type 2; the rest get type 1.
                    if (otherUserFeeds.toString().contains("event_rec")) {
                        fragment.typeList.add(groupFeedItemType(2))
                    } else {
                        fragment.typeList.add(groupFeedItemType(1))
                    }
                }
                // Fall back to the feeds embedded in the profile data
                if (fragment.feedsList.isEmpty()) {
                    val feedInfo =
                        Util.getJsonArrayFromJsData(
                            otherUserData,
                            arrayListOf("data",
                                "feed_info")
                        )
                    // Here the whole jsonObject of each array element is stored, and the type test
                    // runs on the element's own string form.
                    for (feedInfoArr in feedInfo) {
                        val feedJson =
                            Util.convertStringToJson(feedInfoArr.jsonObject.toString())
                        fragment.oldestFeedId =
                            Util.getStringFromJsonObject(feedJson, "_id")
                        fragment.userId =
                            Util.getStringFromJsData(
                                feedJson,
                                arrayListOf("user_info",
                                    "user_id"), ""
                            )
                        fragment.feedsList.add(feedInfoArr.jsonObject)
                        if (feedInfoArr.toString().contains("event_rec")) {
                            fragment.typeList.add(groupFeedItemType(2))
                        } else {
                            fragment.typeList.add(groupFeedItemType(1))
                        }

                    }
                }
                if (fragment.feedsList.isNotEmpty()) {
                    // The refresh and scroll are posted so they run from the view's queue after
                    // the current call returns. Any exception inside is caught and ignored.
                    val runnable = Runnable {
                        try {
                            fragment.myFeedsRecycler.adapter?.notifyDataSetChanged()
                            fragment.myFeedsRecycler.scrollToPosition(position)
                        } catch (ex: Exception){}
                    }
                    fragment.myFeedsRecycler.post(runnable)
                }
            }
        }
    }
}
