/*
 * Handles tab selection on the explore search screen by treating the tab text as a search
 * category. It stores that category in the search view model, builds a getSearchResults query from
 * the current keyword, the category and the last map location, and fires the request only when the
 * category has neither cached results nor a pending request. The response goes to
 * SearchTabSelectionCallback, and the view pager is then moved to the selected tab.
 */
package com.garverel.farwide.bottomnav.explore

import android.view.View
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import java.net.URLEncoder

//listens to tab clicks
internal class ExploreTabSelectedListener (val fragment: ExploreNavFragment, val viewPager: ViewPager?):
    TabLayout.OnTabSelectedListener {
    //on tab click call api
    override fun onTabSelected(tab: TabLayout.Tab) {
        fragment.searchResultViewModel.setSearchParameters("", tab.text.toString(), false)

        //building the search category url
        val quesEncodedSearchKeyword = URLEncoder.encode(fragment.searchResultViewModel.searchKeyword, "UTF-8")
        val quesEncodedSearchCategory = URLEncoder.encode(tab.text.toString(), "UTF-8")
        val locationInfoObj = fragment.searchResultViewModel.lastLocationValues
        var url = "?cmd=getSearchResults&query=$quesEncodedSearchKeyword"
        // The View All tab adds no cat: filter; any other tab text is URL-encoded and appended
        // straight after the keyword, so a tab "Big Game" adds "cat:Big+Game".
        url += if (quesEncodedSearchCategory.isNotEmpty() && (tab.text.toString() != "View All")) "cat:$quesEncodedSearchCategory" else ""
        // The bounding box is sent as the north-east latitude and longitude followed by the
        // south-west latitude and longitude.
        url += "&lat=${locationInfoObj.curCenter.latitude}&lon=${locationInfoObj.curCenter.longitude}&zl=${locationInfoObj.zoomLevel}" +
                "&bb=${locationInfoObj.neBBLatLng.latitude},${locationInfoObj.neBBLatLng.longitude},${locationInfoObj.swBBLatLng.latitude},${locationInfoObj.swBBLatLng.longitude}"

        //if search result map contains data for this category, or it was asked for in this search, no need to call api
        if(!(fragment.searchResultViewModel.searchResultDataMap).containsKey(tab.text) && fragment.searchResultViewModel.askedSearchCategories.add(tab.text.toString())) {
            fragment.searchProgressBar.visibility = View.VISIBLE
            fragment.apiController.get("openapi", url, "searchCat", SearchTabSelectionCallback(fragment, viewPager, tab.text.toString()))
        }

        // Without a view pager, the search still runs but no page switch happens.
        if(viewPager != null)
            viewPager.currentItem = tab.position

    }

    override fun onTabUnselected(tab: TabLayout.Tab) {
    }

    override fun onTabReselected(tab: TabLayout.Tab) {
    }
}
