/*
 * Handles a page of older events: on errorCode 0 it stores the skip and maxDistance values from
 * the reply and appends the events to clickedEventsList. It then refreshes the adapter through the
 * recycler. A page with fewer than 20 items, or none, marks the end of the feed.
 */
package com.garverel.farwide.bottomnav.explore

import android.view.View

import com.garverel.farwide.Util

class OlderEventsTabClickCallback(private val fragment: ExploreNavFragment) : (String) -> Unit {

    override fun invoke(response: String) {
        val responseJson = Util.convertStringToJson(response)

        val errorCode = Util.getIntFromJsData(responseJson, "errorCode", -1)
        if (errorCode == 0) {
            val dataJson = Util.getJsonObjectFromJsData(responseJson, "data")
            val eventsJsonArray = Util.getJsonArrayFromJsData(dataJson, "event_data")

            fragment.oldestEventSkip = Util.getStringFromJsData(dataJson, arrayListOf("skip"), "")
            fragment.oldestEventDistance = Util.getStringFromJsData(dataJson, arrayListOf("maxDistance"), "")

            // When the list ends in null, one null entry is removed before the new items are
            // appended.
            if (fragment.clickedEventsList.last() == null) fragment.clickedEventsList.remove(fragment.clickedEventsList.last())

            if (eventsJsonArray.isNotEmpty()) {
                val eventItemsList = eventsJsonArray.toList()
                for (i in eventItemsList) {
                    fragment.clickedEventsList.add(i.jsonObject)
                }

                // e.g. 12 items sets the end flag, while exactly 20 leaves it unchanged.
                if (eventItemsList.size < 20) {
                    fragment.isEndOfFeedsReached = true
                }
            } else {
                fragment.isEndOfFeedsReached = true
            }

            // The notify is posted to the recycler's queue rather than run inside this callback.
            fragment.eventsTabRecycler.post {
                fragment.eventsTabsClickAdapter.notifyDataSetChanged()
            }
            // This flag is reset on success and on error; the error branch also hides the progress bar.
            fragment.isFetchingOlderReq = false

        } else {
            fragment.isFetchingOlderReq = false
            fragment.progressBar.visibility = View.GONE
        }
    }
}
