package com.garverel.farwide.bottomnav.explore

import com.google.android.material.tabs.TabLayout
import kotlinx.serialization.json.JsonObject

internal class SearchTabSelectionCallback(
    private val fragment: ExploreNavFragment,
    private val tab: TabLayout.Tab,
) : (String?) -> Unit {
    override fun invoke(response: String?) {
        // Recorded before parsing, so the tab position is kept even when the response is missing
        // or unreadable.
        fragment.searchResultViewModel.lastClickedTabPos = tab.position
        // A missing or malformed response falls back to an empty result
        val searchResultResponse = try {
            fragment.jsonParser.parseJson(response!!).jsonObject
        } catch (e: Exception) {
            JsonObject(emptyMap())
        }
        fragment.searchResultViewModel.searchResultJsonData = searchResultResponse
    }
}
