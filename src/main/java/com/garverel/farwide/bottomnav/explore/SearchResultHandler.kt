/*
 * Processes the raw text response of an explore search and decides which search layout the
 * fragment shows. It records the state code from the first data item into a Ref the caller also
 * holds, then shows a no-data error for an empty or errorCode response. Otherwise it stores the
 * keyword and logs the search. The suggestions object then selects a path: species gives a hunting
 * suggestions list, general gives a hunting-or-fishing choice whose buttons rerun the search, and
 * any other key gives fishing results. With no suggestions, hunting results are shown, with the
 * saved category taken from the first result's sub_type. Successful paths also save the typed
 * keyword to recent searches.
 */
package com.garverel.farwide.bottomnav.explore

import android.graphics.drawable.Drawable
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import com.garverel.farwide.R
import com.garverel.farwide.Util
import kotlin.jvm.internal.Ref
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.content
import timber.log.Timber

/**
 * stateCode is an ObjectRef, so the caller sees the state code written here. searchText feeds the
 * error message, the stored keyword and the analytics event.
 */
internal class SearchResultHandler (val fragment: ExploreNavFragment, val stateCode: Ref.ObjectRef<String>, val searchText: String):
    (String) -> Unit {
    override fun invoke(response: String) {
        Timber.d(response)
        val jsonObject = Util.convertStringToJson(response)
        try {
            val data = Util.getJsonArrayFromJsData(jsonObject, "data")
            // The state code is read before the error checks, so even a response with errorCode
            // updates it when data is present. An empty data array leaves the previous value, and
            // a missing stcd stores "".
            if (data.isNotEmpty())
                stateCode.element = Util.getStringFromJsData(
                    data[0].jsonObject,
                    arrayListOf("stcd"),
                    ""
                )

            // The presence of an errorCode key counts as failure regardless of any data that came
            // with it.
            if (jsonObject.isNullOrEmpty() || jsonObject.containsKey("errorCode")) {
                fragment.showNoDataFoundError(searchText)

                return
            }
            val jsonArray = Util.getJsonArrayFromJsData(jsonObject, "data")
            if (jsonArray.isEmpty()) {
                fragment.showNoDataFoundError(searchText)
                return

            }

            fragment.searchResultViewModel.searchKeyword = searchText
            fragment.logFirebaseEvent("EXPLORE_SEARCH", searchText)

            val suggestionsJson = Util.getJsonObjectFromJsData(jsonObject, "suggestions")
            if (!suggestionsJson.isEmpty()) {
                val insightsJson = Util.getJsonObjectFromJsData(jsonObject, "insights")
                // Insights are processed only when present, and the map is flagged to move only
                // when processInsightsJsonData returns true.
                if(!insightsJson.isEmpty() && fragment.searchResultViewModel.processInsightsJsonData(insightsJson))
                    fragment.searchResultViewModel.setMoveMapToSelectedRegionFlag(true)

                //if there is temp data and it has species key then show the suggestion in the layout
                if (suggestionsJson.containsKey("species")) {
                    val jsonSuggestion = Util.getJsonObjectFromJsData(
                        suggestionsJson,
                        "species"
                    )
                    val huntingSuggestionsMap = mutableMapOf<String, List<String>>()
                    // Only non-empty array values become suggestion groups. For
                    // {"Deer":["Whitetail","Mule"],"note":"x","Elk":[]}, only Deer is kept, with
                    // two children. mutableMapOf keeps insertion order, so the headers follow the
                    // order in which the species object is iterated.
                    for (entry in jsonSuggestion) {
                        if (entry.value is JsonArray) {
                            val entryValue = entry.value.jsonArray
                            if (entryValue.isNotEmpty())
                                huntingSuggestionsMap.put(
                                    entry.key,
                                    entryValue.map { it.content })
                        }
                    }
                    val huntingSuggestionsListHeaders = ArrayList(huntingSuggestionsMap.keys)
                    fragment.createCategorySuggestionsList(
                        fragment.expandableListView, ArrayList(huntingSuggestionsListHeaders), huntingSuggestionsMap
                    )

                    fragment.showHuntingSuggestionsLayout()
                    // Topics are a fixed hunting topic plus one built from the state code, for
                    // example CO_HUNTING when stcd is CO.
                    fragment.subscribeToTopic("HUNTING_SEARCH")
                    fragment.subscribeToTopic(stateCode.element+"_HUNTING")
                    // The species path saves category H but leaves searchResultJsonData unchanged.
                    Util.putKeyVal(
                        "searchCategory",
                        "H"
                    )
                }
                //if temp data has general as key, then we will go with the activity options click layout
                else if (suggestionsJson.containsKey("general")) {
                    // The general path subscribes to no topics and saves no category; the
                    // follow-up search started by the hunting or fishing click does that work.
                    fragment.generalSearchKeyword = searchText
                    fragment.searchKeywordStack.push(searchText)
                    fragment.showGeneralSearchLayout()
                    fragment.addToRecentSearchFlag = false

                    fragment.generalSearchActiveFlag = true
                    // Both click listeners capture this one var. Each click rewraps the drawable,
                    // stores the result back and tints it, so the hunting and fishing handlers
                    // work on the same shared reference.
                    var backArrowDrawable : Drawable?

                    backArrowDrawable = ContextCompat.getDrawable(
                        fragment.requireContext(),
                        R.drawable.ic_arrow_back
                    )

                    // The hunting choice shows the species prompt, hides the suggestion lists and
                    // tints ivBack green. It then appends the hunting word to the query, pushes
                    // only that word onto the keyword stack and reruns the search with the
                    // combined text.
                    fragment.tvActivityHunting.setOnClickListener(object : View.OnClickListener {
                        //on general search hunting search click set search category to hunting and call api
                        override fun onClick(v: View) {
                            fragment.tvChooseSpecies.visibility = View.VISIBLE
                            fragment.tvHuntingSuggestions.visibility = View.GONE
                            fragment.backButtonLayout.visibility = View.VISIBLE
                            fragment.generalSearchLayout.visibility = View.GONE
                            if (backArrowDrawable != null) {
                                backArrowDrawable = DrawableCompat.wrap(backArrowDrawable!!)
                                DrawableCompat.setTint(
                                    backArrowDrawable!!,
                                    ContextCompat.getColor(
                                        fragment.requireContext(),
                                        R.color.fw_green_color
                                    )
                                )
                                fragment.ivBack.setImageDrawable(backArrowDrawable)
                            }
                            fragment.themeColorId = R.color.fw_green_color
                            fragment.recentSearchesRecycler.visibility = View.GONE
                            fragment.autoSuggestionRecycler.visibility = View.GONE
                            // For a query "lake", the new text is "lake", a space, and the hunting
                            // string resource.
                            fragment.searchEditText.setText(fragment.searchEditText.text.toString() + " " + fragment.getString(R.string.str_hunting))
                            fragment.searchKeywordStack.push(fragment.getString(R.string.str_hunting))

                            fragment.showSearchResult(fragment.searchEditText.text.toString())
                            fragment.searchResultViewModel.backButtonFlag = true
                        }

                    })

                    //on general search fishing search click set search category to fishing and call api
                    fragment.tvActivityFishing.setOnClickListener(object : View.OnClickListener {
                        // Unlike the hunting handler, this one tints ivSearchBack rather than
                        // ivBack, leaves the recyclers and species prompt alone, and pushes two
                        // entries: the combined query, then the fishing word.
                        override fun onClick(v: View) {
                            fragment.generalSearchLayout.visibility = View.GONE
                            if (backArrowDrawable != null) {
                                backArrowDrawable = DrawableCompat.wrap(backArrowDrawable!!)
                                DrawableCompat.setTint(
                                    backArrowDrawable!!,
                                    ContextCompat.getColor(
                                        fragment.requireContext(),
                                        R.color.fishingThemeColor
                                    )
                                )
                                fragment.ivSearchBack.setImageDrawable(backArrowDrawable)
                            }
                            fragment.themeColorId = R.color.fishingThemeColor
                            fragment.addToRecentSearchFlag = false
                            fragment.searchEditText.setText(fragment.searchEditText.text.toString() + " " + fragment.getString(R.string.fw_str_fishing))
                            fragment.searchKeywordStack.push(fragment.searchEditText.text.toString())
                            fragment.searchKeywordStack.push(fragment.getString(R.string.fw_str_fishing))

                            fragment.showSearchResult(fragment.searchEditText.text.toString())
                            fragment.searchResultViewModel.backButtonFlag = true
                        }

                    })

                }
                else {
                    // When a general search is active, addToRecentSearchFlag is not turned on, so
                    // a fishing search started from the activity choice keeps the false value set
                    // in the general path.
                    fragment.subscribeToTopic("FISHING_SEARCH")
                    fragment.subscribeToTopic(stateCode.element+"_FISHING")
                    if (!fragment.generalSearchActiveFlag)
                        fragment.addToRecentSearchFlag = true
                    fragment.searchResultViewModel.setSearchParameters("F", "View All", true)

                    // The whole response, not only the data array, is stored as the search result.
                    fragment.searchResultViewModel.searchResultJsonData = jsonObject

                    Util.putKeyVal(
                        "searchCategory",
                        "F"
                    )
                }
            } else {
                // Without suggestions, hunting topics are subscribed and the recent-search flag is
                // set unconditionally.
                fragment.subscribeToTopic("HUNTING_SEARCH")
                fragment.subscribeToTopic(stateCode.element+"_HUNTING")
                fragment.addToRecentSearchFlag = true
                fragment.searchResultViewModel.setSearchParameters("H", "View All", true)

                val firstObj = jsonArray[0].jsonObject
                val subType = Util.getStringFromJsonObject(
                    firstObj,
                    "sub_type"
                )
                // The category comes from the first result: sub_type "O" or "F" saves "F",
                // anything else "H". A missing sub_type throws at !! and lands in the catch below.
                Util.putKeyVal(
                    "searchCategory",
                    if (subType!! == "O" || subType=="F") "F" else "H"
                )

                fragment.searchResultViewModel.searchResultJsonData = jsonObject
            }

            // The typed keyword is saved only once: it is added to the recently-searched-keywords
            // set and then cleared, on every successful path including the general one.
            if(fragment.typedSearchKeyword.length>0){
                Util.addRecentStringToSharedPrefSet(fragment.requireActivity(), fragment.typedSearchKeyword, "recently-searched-keywords")
                fragment.typedSearchKeyword = ""
            }

            // The spinner is hidden here; the no-data paths above and the catch below hide it too.
            fragment.progressBar.visibility = View.GONE


        } catch (ex: Exception) {
            // Any exception, including a missing sub_type, shows the no-data error. State already
            // changed above, such as the state code, topic subscriptions or flags, is not rolled
            // back.
            fragment.showNoDataFoundError(searchText)
        }
    }
}
