/*
 * Rebuilds the fragment's list with the current user's own feeds when a non-negative position is
 * emitted, sets myFeedsListFlag, and scrolls to that position after a posted refresh. It uses
 * getMyAllFeedsList first and falls back to the data.feed_info array in getUserFeedProfileData
 * when that adds nothing. feedsList and typeList are cleared together and each grows by one entry
 * per feed, so their indexes match the adapter's rows.
 */
package com.garverel.farwide.screens.fragments

import androidx.lifecycle.Observer
import com.garverel.farwide.Util
import com.garverel.farwide.screens.commonutils.groupFeedItemType

class UserFeedsObserver(private val fragment: MyFeedPostsListFragment) : Observer<Int> {
    override fun onChanged(position: Int?) {
        if (position != null && position >= 0) {
            // The flag is set before handleBackPressed runs, even if the profile data turns out
            // empty.
            fragment.myFeedsListFlag = true
            fragment.handleBackPressed()
            val currentFeedData = fragment.feedViewModel.getUserFeedProfileData().value

            // Null or empty profile data leaves the current list as it is.
            if (!currentFeedData.isNullOrEmpty()) {
                fragment.feedsList.clear()
                fragment.typeList.clear()

                for (feedItem in fragment.feedViewModel.getMyAllFeedsList()) {
                    val parsedFeedJson = Util.convertStringToJson(feedItem?.jsonObject.toString())
                    // These are overwritten on every feed, so after the loop oldestFeedId and
                    // userId come from the last item. With three feeds, they hold the third feed's
                    // _id and user_info.user_id.
                    fragment.oldestFeedId =
                        Util.getStringFromJsonObject(parsedFeedJson, "_id")
                    fragment.userId =
                        Util.getStringFromJsData(
                            parsedFeedJson,
                            arrayListOf("user_info",
                                "user_id"), "")
                    fragment.feedsList.add(feedItem)

                    if (feedItem.toString().contains("event_rec")) {
                        fragment.typeList.add(groupFeedItemType(2))
                    } else {
                        fragment.typeList.add(groupFeedItemType(1))
                    }
                }

                // Fall back to the feeds embedded in the profile data
                if (fragment.feedsList.isEmpty()) {
                    val feedInfoArray =
                        Util.getJsonArrayFromJsData(
                            currentFeedData, arrayListOf("data",
                                "feed_info"))

                    for (feedItem in feedInfoArray) {
                        val parsedFeedJson = Util.convertStringToJson(feedItem.jsonObject.toString())
                        fragment.oldestFeedId =
                            Util.getStringFromJsonObject(parsedFeedJson, "_id")
                        fragment.userId =
                            Util.getStringFromJsData(
                                parsedFeedJson,
                                arrayListOf("user_info",
                                    "user_id"), "")
                        // The fallback stores each element's jsonObject, and its type is chosen
                        // from the element's string: event_rec gives type 2, anything else gives
                        // type 1.
                        fragment.feedsList.add(feedItem.jsonObject)

                        if (feedItem.toString().contains("event_rec")) {
                            fragment.typeList.add(groupFeedItemType(2))
                        } else {
                            fragment.typeList.add(groupFeedItemType(1))
                        }
                    }
                }

                if (fragment.feedsList.isNotEmpty()) {
                    // Posting defers the refresh and scroll to the RecyclerView's queue.
                    // Exceptions there are caught and dropped.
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
