/*
 * Reacts to a Boolean signal that the events feed has loaded by rebuilding the fragment's events
 * tab list from the JSON string held in the feed view model. A true value clears the list, shows
 * the spinner and resets the paging values, then parses the event_data array into
 * clickedEventsList and notifies the tab adapter. A false value only hides the spinner.
 */
package com.garverel.farwide.bottomnav.explore

import android.view.View
import androidx.lifecycle.Observer
import com.garverel.farwide.Util

internal class EventsObserver<T> constructor(val fragment: ExploreNavFragment): Observer<Boolean> {
    override fun onChanged(gotEvents: Boolean) {

                if (gotEvents) {
                    fragment.clickedEventsList.clear()

                    fragment.progressBar.visibility = View.VISIBLE
                    // Skip and distance are blanked before parsing, so a response that fails to
                    // parse leaves them empty rather than stale.
                    fragment.oldestEventSkip = ""
                    fragment.oldestEventDistance = ""
                    // Posting defers the refresh to the recycler's message queue, so the adapter
                    // sees the cleared list after any layout pass that is already running.
                    fragment.eventsTabRecycler.post {
                        fragment.eventsTabsClickAdapter.notifyDataSetChanged()
                    }
                    try {
                        val jsonResponse = Util.convertStringToJson(fragment.feedViewModel.recentSuggEventsList)
                        val dataArray = Util.getJsonArrayFromJsData(jsonResponse, "event_data")
                        fragment.oldestEventSkip = Util.getStringFromJsData(jsonResponse, arrayListOf("skip"), "")
                        fragment.oldestEventDistance = Util.getStringFromJsData(jsonResponse, arrayListOf("maxDistance"), "")

                        //If the events list is empty, hide the tabs
                        if (dataArray.isNullOrEmpty())
                            fragment.eventsTabRecycler.visibility = View.GONE

                        else {
                            fragment.eventsTabRecycler.visibility = View.VISIBLE
                            for (entry in dataArray) {
                                fragment.clickedEventsList.add(entry.jsonObject)

                            }
                            // fetchedData acts as a one-shot flag: it is reset before the call, so
                            // the collection fetch runs once per time it is set and only when
                            // events were found.
                            if (fragment.fetchedData) {
                                fragment.fetchedData = false
                                fragment.fetchCollectionDataFromServer()
                            }
                        }
                        fragment.progressBar.visibility = View.GONE

                        fragment.eventsTabsClickAdapter.notifyDataSetChanged()
                    } catch (ex: Exception) {
                        fragment.progressBar.visibility = View.GONE
                    }
                }
                else {
                    fragment.progressBar.visibility = View.GONE

                }

    }
}
