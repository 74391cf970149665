/*
 * Runs one auto-suggest lookup for the search box. It builds a query from the current text and the
 * view model's last map centre and zoom, cancels any earlier request with the same tag, and sends
 * a new one. The reply is unwrapped from its JSONP-style wrapper and parsed, and the "data" array
 * in the second element replaces the fragment's suggestion list. The adapter is created on first
 * use, with a click handler that hides the suggestions and searches for the chosen keyword; later
 * runs only notify it.
 */
package com.garverel.farwide.screens.fragments

import android.net.Uri
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.garverel.farwide.Util
import com.garverel.farwide.screens.adapters.AutoSuggestionRecyclerAdapter
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

internal class AutoSuggestRunnable(private val fragment: AddToCollectionFragment) : Runnable {
    override fun run() {
        val lastLocationValues = fragment.searchResultViewModel.lastLocationValues
        val queryText = fragment.searchEditText.text.toString()
        // Query text goes in URL-encoded, e.g. "?query=cafe&lat=12.9&lon=77.5&zl=14".
        val s = "?query=${Uri.encode(queryText)}&lat=${lastLocationValues.curCenter.latitude}" +
                    "&lon=${lastLocationValues.curCenter.longitude}&zl=${lastLocationValues.zoomLevel}"
        // The earlier request is cancelled under the same tag that the new request is sent with.
        fragment.apiController.cancelRequest("collectionAutoSuggest")
        fragment.apiController.getAutoSuggestions("suggest", s, "collectionAutoSuggest") { response ->
            if (response.isNullOrEmpty()) return@getAutoSuggestions
            // If the reply has no '(', indexOf gives -1 and removeRange(0, 0) removes nothing, so
            // a plain JSON reply passes through except for a trailing ')'.
            var jsonStr = response
            // Strip the JSONP wrapper: everything up to '(' and the trailing ')'
            jsonStr = jsonStr.removeRange(0, jsonStr.indexOf('(') + 1).removeSuffix(")")
            when(val json = fragment.jsonParser.parseJson(jsonStr)){
                is JsonArray -> {
                    // The suggestions object is read from index 1, so an array with fewer than two
                    // elements is ignored and the current list stays as it is.
                    if (json.jsonArray.size < 2) return@getAutoSuggestions
                    when(val jsonEl = json.jsonArray[1]){
                        is JsonObject -> {
                            if (jsonEl.jsonObject.containsKey("data")){
                                val dataJsonArray = jsonEl.jsonObject.getArrayOrNull("data")
                                // The list is cleared whenever "data" is present, so a null or
                                // empty array empties the shown suggestions instead of keeping old
                                // ones.
                                fragment.autoSuggestionsList.clear()
                                if (dataJsonArray != null && !dataJsonArray.isEmpty()){
                                    fragment.autoSuggestionsList.addAll(dataJsonArray.toList())
                                }
                                // A non-null adapter means an earlier run built
                                // autoSuggestionRecyclerAdapter over this same list, so notifying
                                // it is enough.
                                if(fragment.collectionAutoSuggestionRecycler.adapter != null){
                                    fragment.autoSuggestionRecyclerAdapter.notifyDataSetChanged()
                                } else {
                                    fragment.autoSuggestionRecyclerAdapter = AutoSuggestionRecyclerAdapter(fragment.requireContext(), fragment.autoSuggestionsList){jsonObj ->
                                        val keyWord = Util.getStringFromJsonObject(jsonObj, "keyword")
                                        fragment.collectionSuggestionScrollView.visibility = View.GONE
                                        fragment.showSearchResult(keyWord)
                                        fragment.searchEditText.setText(keyWord)
                                        fragment.searchEditText.clearFocus()
                                    }
                                    fragment.collectionAutoSuggestionRecycler.adapter = fragment.autoSuggestionRecyclerAdapter

                                    val layoutManager = LinearLayoutManager(fragment.context)
                                    layoutManager.orientation = LinearLayoutManager.VERTICAL
                                    fragment.collectionAutoSuggestionRecycler.layoutManager = layoutManager
                                }
                                fragment.collectionSuggestionScrollView.visibility = View.VISIBLE
                            }
                        }
                        else -> {}
                    }
                }
                else -> {}
            }
        }
    }
}
