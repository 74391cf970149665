package com.garverel.farwide.bottomnav.explore

import androidx.viewpager.widget.ViewPager
import kotlinx.serialization.json.JsonObject

internal class SearchTabSelectionCallback(
    private val fragment: ExploreNavFragment,
    private val viewPager: ViewPager?,
    private val category: String,
) : (String?) -> Unit {
    override fun invoke(response: String?) {
        // The tab on screen now (not the one asked for), recorded before parsing, so it is
        // selected again even when the response is missing or unreadable.
        fragment.searchResultViewModel.lastClickedTabPos = viewPager?.currentItem ?: 0
        // A missing or malformed response falls back to an empty result
        val searchResultResponse = try {
            fragment.jsonParser.parseJson(response!!).jsonObject
        } catch (e: Exception) {
            JsonObject(emptyMap())
        }
        // Filed under the category it was asked for; the rebuilt tabs then set the current one again.
        fragment.searchResultViewModel.setSearchParameters("", category, false)
        fragment.searchResultViewModel.searchResultJsonData = searchResultResponse
    }
}
