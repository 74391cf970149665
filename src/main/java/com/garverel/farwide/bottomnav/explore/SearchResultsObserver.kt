/*
 * Reacts to each non-empty search result object by switching the fragment to its result layout,
 * handing the JSON to the search view model, and binding a fresh pager adapter built from the rail
 * titles, data map and fishing categories the view model holds. The adapter gets three callbacks:
 * a card click that records the card as clicked and recently viewed, a favorite toggle that
 * removes or saves it, and a fishing suggestion click that sends a narrowed query and stores its
 * response in the view model. Tabs are attached once, and a remembered tab position is restored
 * and then cleared.
 */
package com.garverel.farwide.bottomnav.explore

import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.garverel.farwide.R
import com.garverel.farwide.Util
import com.garverel.farwide.screens.adapters.SearchResultPagerAdapterNew
import com.garverel.farwide.screens.viewmodels.LeftRail
import java.net.URLEncoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.content

/**
 * Writes many of the fragment's fields and views and calls requireContext and requireActivity, so
 * it must only run while the fragment is attached, or those calls throw.
 */
internal class SearchResultsObserver<T>(
    private val fragment: ExploreNavFragment,
    private val viewPager: ViewPager,
    private val searchResultTabsLayout: TabLayout,
) : Observer<JsonObject> {
    override fun onChanged(value: JsonObject?) {
        // Null or empty objects leave the screen untouched, including the progress bars hidden at
        // the end.
        if (value == null || value.isEmpty()) {
            return
        }

        fragment.showSearchResultLayout()
        fragment.searchEditText.clearFocus()
        // Each new result starts with no favorite change recorded.
        fragment.cardFavoritesChanged = false

        // With the flag on, the plain back layout is swapped for the search back row, whose arrow
        // is tinted with the fragment's theme color; with it off, only the search back row is
        // hidden.
        if (fragment.searchResultViewModel.isBackButtonFlagEnabled()) {
            fragment.backButtonLayout.visibility = View.GONE
            fragment.searchBackButtonLayout.visibility = View.VISIBLE
            fragment.ivSearchBack.visibility = View.VISIBLE
            fragment.tvSearchBack.visibility = View.VISIBLE
            // getDrawable may return null, in which case the arrow keeps its current image.
            ContextCompat.getDrawable(
                fragment.requireContext(),
                R.drawable.ic_arrow_back,
            )?.let {
                val wrapped = DrawableCompat.wrap(it)
                DrawableCompat.setTint(
                    wrapped,
                    ContextCompat.getColor(fragment.requireContext(), fragment.themeColorId)
                )
                fragment.ivSearchBack.setImageDrawable(wrapped)
            }
        } else {
            fragment.searchBackButtonLayout.visibility = View.GONE
        }

        Util.putKeyVal("showSearchBottomSheet", true)

        // Runs before leftRailList, searchResultDataMap and fishingSearchCategories are read
        // below, so the adapter is built from what the view model holds after this result.
        fragment.searchResultViewModel.processSearchResultJsonData(value, "")
        fragment.searchCategory = "H"

        var leftRailList = fragment.searchResultViewModel.leftRailList
        // An empty rail still yields one tab titled View All, so the adapter always receives at
        // least one tab title.
        if (leftRailList.isEmpty()) {
            leftRailList.add(LeftRail("View All"))
        }

        //setup default tab
        if (leftRailList.toString().contains(fragment.resources.getString(R.string.tab_fishing))) {
            // Titles are matched as substrings of the list's string form, in the order fishing,
            // hunting, waypoints, custom shapes; a rail holding both hunting and waypoints selects
            // hunting, and a rail matching none leaves selectedTabType as it was.
            fragment.selectedTabType = fragment.resources.getString(R.string.tab_fishing)
        } else if (leftRailList.toString().contains(fragment.resources.getString(R.string.tab_hunting))) {
            fragment.selectedTabType = fragment.resources.getString(R.string.tab_hunting)
        } else if (leftRailList.toString().contains(fragment.resources.getString(R.string.tab_waypoints))) {
            fragment.selectedTabType = fragment.resources.getString(R.string.tab_waypoints)
        } else if (leftRailList.toString().contains(fragment.resources.getString(R.string.tab_custom_shapes))) {
            fragment.selectedTabType = fragment.resources.getString(R.string.tab_custom_shapes)
        }

        val searchResultDataMap = fragment.searchResultViewModel.searchResultDataMap
        val fishingSearchCategories = fragment.searchResultViewModel.fishingSearchCategories

        // Each result gets a new adapter; the item callbacks cast the passed view's parent to
        // RecyclerView, so that view must sit directly inside one or the cast throws.
        val searchResultsPagerAdapter = SearchResultPagerAdapterNew(
            context = fragment.requireContext(),
            tabTitlesList = leftRailList,
            searchResultDataMap = searchResultDataMap,
            fishingFilterCategoriesMap = fishingSearchCategories,
            itemClickCallback = { searchResultCardInfo, recyclerItemView ->
                fragment.searchResultRecycler =
                    recyclerItemView.parent as RecyclerView
                Util.pushScreen(Util.FarwideBottomSheets.EXPLORE_NAV_BOTTOMSHEET.sheetName)
                val isCardOverlapping =
                    Util.getBooleanFromJsonObject(searchResultCardInfo, "areas_overlapping")
                val cardSubType = Util.getStringFromJsonObject(searchResultCardInfo, "sub_type")
                val cardUid = Util.getStringFromJsonObject(searchResultCardInfo, "uid")
                if (isCardOverlapping) {
                    // Checked first, so an overlapping H or F card also lands here; unlike the
                    // other two branches it is only stored as clicked and not added to the
                    // recently viewed set.
                    fragment.searchResultViewModel.clickedOverlappingCardInfo =
                        searchResultCardInfo
                } else if (cardSubType.contentEquals("H") ||
                    cardSubType.contentEquals("F")
                ) {
                    // H and F sub types go to setClickedAreaCardInfo, every other sub type to
                    // setClickedPOICardJson; both are recorded under recently-viewed-areas, keyed
                    // by uid with the whole card JSON as the value.
                    fragment.areaCardViewModel.setClickedAreaCardInfo(searchResultCardInfo)
                    Util.addRecentlyViewedCardToSharedPrefSet(
                        fragment.requireActivity(),
                        cardUid,
                        searchResultCardInfo.toString(),
                        "recently-viewed-areas"
                    )
                } else {
                    Util.addRecentlyViewedCardToSharedPrefSet(
                        fragment.requireActivity(),
                        cardUid,
                        searchResultCardInfo.toString(),
                        "recently-viewed-areas"
                    )
                    fragment.areaCardViewModel.setClickedPOICardJson(searchResultCardInfo)
                }
            },
            itemFavClickCallback = { searchResultCardInfo, position, favIcon ->
                searchResultCardInfo["sub_type"]?.content
                fragment.fetchCollectionDataFromServer()
                val recyclerView = favIcon.parent as RecyclerView
                val isFavCard = Util.getBooleanFromJsonObject(searchResultCardInfo, "isFav")
                val cardUid = Util.getStringFromJsonObject(searchResultCardInfo, "uid")
                val activityType = Util.getStringFromJsonObject(searchResultCardInfo, "sub_type")
                val cardDocId = Util.getStringFromJsonObject(searchResultCardInfo, "card_id")
                if (isFavCard) {
                    // The card's isFav flag decides between removing and saving; sub_type is
                    // passed on as the activity type.
                    fragment.removeFromFavorites(
                        searchResultCardInfo,
                        cardUid,
                        activityType,
                        recyclerView,
                    )
                } else
                    fragment.saveCardAsFavorite(
                        searchResultCardInfo,
                        cardUid,
                        activityType,
                        cardDocId,
                        recyclerView,
                    )
            },
            fishingSuggestionClickCallback = { selectedCategory ->

                fragment.searchResultViewModel.setSearchParameters("F", "View All", true)
                fragment.mainSearchKeyword = fragment.searchResultViewModel.searchKeyword

                val encodedQuery = URLEncoder.encode(
                    fragment.mainSearchKeyword + " " + selectedCategory,
                    "UTF-8"
                )

                val url = "?cmd=getSearchResults&query=" + encodedQuery +
                    "&lat=${fragment.searchResultViewModel.lastLocationValues.curCenter.latitude}" +
                    "&lon=${fragment.searchResultViewModel.lastLocationValues.curCenter.longitude}" +
                    "&zl=${fragment.searchResultViewModel.lastLocationValues.zoomLevel}" +
                    "&bb=${fragment.searchResultViewModel.lastLocationValues.neBBLatLng.latitude},${fragment.searchResultViewModel.lastLocationValues.neBBLatLng.longitude},${fragment.searchResultViewModel.lastLocationValues.swBBLatLng.latitude},${fragment.searchResultViewModel.lastLocationValues.swBBLatLng.longitude}"

                fragment.apiController.get(
                    "openapi",
                    url,
                    "searchCat"
                ) { response: String? ->
                    if (!response.isNullOrEmpty()) {
                        // Runs only for a non-empty response; with keyword bass and category lake,
                        // the request query was sent as bass+lake, and here the edit field and
                        // view model keyword become "bass lake" and lake is pushed onto
                        // searchKeywordStack.
                        val searchResultResponse = fragment.jsonParser.parseJson(response).jsonObject
                        fragment.searchResultViewModel.backButtonFlag = true
                        fragment.searchEditText.setText(fragment.mainSearchKeyword + " " + selectedCategory)
                        fragment.searchResultViewModel.searchKeyword = fragment.mainSearchKeyword + " " + selectedCategory
                        fragment. fishingSubCatSelected = true
                        fragment.searchKeywordStack.push(selectedCategory)
                        fragment.searchResultViewModel.searchResultJsonData = searchResultResponse
                        fragment.searchEditText.clearFocus()
                    }
                }
            }
        )

        with(viewPager) {
            // Replacing the adapter drops the previous result's pages.
            adapter = searchResultsPagerAdapter
        }
        // Called after the adapter is set, so the tabs are built from its pages; only once, as the
        // adapter listener it registers rebuilds the tabs for each later adapter.
        if (searchResultTabsLayout.tabCount == 0) searchResultTabsLayout.setupWithViewPager(viewPager)

        // Only a position above 0 is restored; the stored value is then cleared so a later result
        // does not reuse it.
        if (fragment.searchResultViewModel.lastClickedTabPos > 0) {
            searchResultTabsLayout.selectTab(
                searchResultTabsLayout.getTabAt(
                    fragment.searchResultViewModel.lastClickedTabPos,
                )
            )
            fragment.searchResultViewModel.lastClickedTabPos = 0
        }

        // Both progress bars are hidden only after the pager and tabs are in place.
        fragment.progressBar.visibility = View.GONE
        fragment.searchProgressBar.visibility = View.GONE
    }
}
