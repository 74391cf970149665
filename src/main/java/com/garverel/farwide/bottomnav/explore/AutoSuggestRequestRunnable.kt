/*
 * Fetches search autosuggestions for the search box text around the last map center and zoom
 * level, and shows them in the fragment's suggestion panel. Each run first cancels any earlier
 * request under the autoSuggest tag. The reply is unwrapped, parsed, and the data array in its
 * second element replaces the shared autoSuggestionsList. The adapter is built on the first parsed
 * reply, with a click handler that runs a search, and later replies only notify it.
 */
package com.garverel.farwide.bottomnav.explore

import android.net.Uri
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager

import com.garverel.farwide.Util
import com.garverel.farwide.screens.adapters.AutoSuggestionRecyclerAdapter

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

import timber.log.Timber

class AutoSuggestRequestRunnable(private val fragment: ExploreNavFragment) : Runnable {
    override fun run() {
        val mapCoordinates = fragment.searchResultViewModel.lastLocationValues

        // Only the query text is URI-encoded; coordinates and zoom are appended as-is, e.g.
        // ?query=lake%20trail&lat=45.1&lon=-122.3&zl=12.
        val reqBody =
            "?query=" + Uri.encode(fragment.searchEditText.text.toString()) + "&lat=" + mapCoordinates.curCenter.latitude + "&lon=" + mapCoordinates.curCenter.longitude + "&zl=" + mapCoordinates.zoomLevel

        fragment.apiController.cancelRequest("autoSuggest")
        fragment.apiController.getAutoSuggestions(
            "suggest",
            reqBody,
            "autoSuggest"
        ) { response ->
            if (response.isNullOrEmpty()) return@getAutoSuggestions

            try {
                var sanitizedResponse = response
                // Strip the JSONP wrapper: everything up to '(' and the trailing ')'
                sanitizedResponse = sanitizedResponse.removeRange(0, sanitizedResponse.indexOf('(')+1).removeSuffix(")")

                val suggestionsJson = fragment.jsonParser.parseJson(sanitizedResponse)

                 if(suggestionsJson is JsonArray) {
                    val data = suggestionsJson.jsonArray
                    if(data.isEmpty()) return@getAutoSuggestions

                    // Only index 1 is read; it must be an object, and its data array holds the
                    // suggestions.
                    if(data[1] is JsonObject) {
                        val suggestionData = data[1].jsonObject

                        if(suggestionData.containsKey("data")) {
                            val autoSuggestData = suggestionData.getArrayOrNull("data")

                            // The list is cleared even when data is null or empty, so a query with
                            // no suggestions removes the earlier results.
                            fragment.autoSuggestionsList.clear()
                            if(autoSuggestData != null && autoSuggestData.isNotEmpty()) {
                                fragment.autoSuggestionsList.addAll(autoSuggestData.toList())
                            }

                            // The recycler's own adapter decides whether the adapter and layout
                            // manager still need to be attached.
                            if (fragment.autoSuggestionRecycler.adapter != null) {
                                fragment.autoSuggestionRecyclerAdapter.notifyDataSetChanged()
                            } else {
                                // On click the keyword goes into the view model, the search box
                                // and typedSearchKeyword. Both panels are hidden and
                                // addToRecentSearchFlag is set before showSearchResult runs.
                                fragment.autoSuggestionRecyclerAdapter =
                                    AutoSuggestionRecyclerAdapter(
                                        fragment.requireContext(),
                                        fragment.autoSuggestionsList
                                    ) { clickedSuggestion ->
                                        val result =
                                            Util.getStringFromJsonObject(clickedSuggestion, "keyword")
                                        fragment.searchResultViewModel.searchKeyword = result
                                        fragment.searchEditText.setText(result)
                                        fragment.searchEditText.clearFocus()

                                        fragment.autoSuggestionView.visibility = View.GONE
                                        fragment.recentSearchesView.visibility = View.GONE

                                        fragment.searchResultViewModel.backButtonFlag = false
                                        fragment.addToRecentSearchFlag = true
                                        fragment.typedSearchKeyword = result
                                        fragment.showSearchResult(result)

                                    }
                                fragment.autoSuggestionRecycler.adapter =
                                    fragment.autoSuggestionRecyclerAdapter
                                fragment.autoSuggestionRecycler.layoutManager =
                                    LinearLayoutManager(fragment.context).apply {
                                        orientation = LinearLayoutManager.VERTICAL
                                    }
                            }
                            // The panel is shown whenever a data key exists, including right after
                            // the list was emptied.
                            fragment.autoSuggestionView.visibility = View.VISIBLE
                        }
                    }
                }
            } catch (e: Exception) {
                // Parse or indexing failures are only logged; list and views keep whatever state
                // they reached.
                Timber.e("%s", e.message)
            }
        }
    }
}
