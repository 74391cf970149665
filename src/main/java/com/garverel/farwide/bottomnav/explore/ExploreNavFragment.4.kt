package com.garverel.farwide.bottomnav.explore

import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.garverel.farwide.BackendAPIController
import com.garverel.farwide.R
import com.garverel.farwide.screens.mapview.MapViewModel
import com.garverel.farwide.screens.viewmodels.FeedViewModel
import com.garverel.farwide.screens.viewmodels.SearchResultViewModel
import java.util.ArrayList
import kotlinx.serialization.json.JsonObject

class ExploreNavFragment : Fragment() {

    /** Declare the callback and make it a property of the fragment */
    private lateinit var backPressedCallback: OnBackPressedCallback

    var themeColorId = 0

    private val eventsListTabName = ArrayList<String>()

    val clickedEventsList = ArrayList<JsonObject>()
    lateinit var feedViewModel: FeedViewModel

    private lateinit var searchResultLayout: ConstraintLayout
    private lateinit var zeroSearchLayout: ConstraintLayout
    lateinit var generalSearchLayout: ConstraintLayout

    lateinit var huntingSuggestionsListLayout: ConstraintLayout
    lateinit var eventsTabLayout: TabLayout
    lateinit var eventsViewPager: ViewPager2
    lateinit var eventsTabRecycler: RecyclerView
    lateinit var eventsCategoryList: ConstraintLayout
    lateinit var mapLayerSuggestionsListLayout: ConstraintLayout
    lateinit var fishingSuggestionsListLayout: ConstraintLayout
    lateinit var autoSuggestionScrollView: NestedScrollView
    lateinit var searchEditText: EditText
    lateinit var progressBar: FrameLayout
    lateinit var tvViewAll: TextView

    val apiController = BackendAPIController(service)

    var isFetchingOlderReq = false
    var isEndOfFeedsReached = false

    lateinit var mapViewModel: MapViewModel

    lateinit var searchResultViewModel: SearchResultViewModel

    /**
     * Both paging flags are reset so the new category can page again, even if the previous one had
     * reached its end.
     */
    private fun switchEventsCategory(type: String) {
        mapViewModel.setRefreshWayPointLayerFlag(true)
        isFetchingOlderReq = false
        isEndOfFeedsReached = false
        feedViewModel.sendGetRecentSuggesstedEventsRequestToServer(type)
    }

    private fun initFeedScrollDownListener() {
        val feedRv = eventsTabRecycler
        feedRv.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Any exception thrown while checking the position is dropped, so a failed check
                // only skips fetching for that scroll event.
                try {
                    super.onScrolled(recyclerView, dx, dy)

                    val lastVisibleItemPosition = getEventsRecyclerLayoutManager().findLastVisibleItemPosition()
                    // Nothing is fetched until the last visible row reaches the end of
                    // clickedEventsList minus two: with 10 items, position 8 or later triggers.
                    // With an empty list the threshold is -2, so any scroll triggers a fetch.
                    if (lastVisibleItemPosition >= clickedEventsList.size - 2) { // Fetch older items two items before the end
                        // onScrolled fires many times per fling, so this flag stops a second
                        // request while one is still pending.
                        if (isFetchingOlderReq) return
                        if (!isFetchingOlderReq && !isEndOfFeedsReached) {
                            fetchOlderEventsTabClick()
                        }
                    }
                } catch (e: Exception) {
                }
            }
        })
    }

    private fun handleBackPressed() {
        // finishAffinity closes every activity in this task's affinity, not just the host
        // activity.
        backPressedCallback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Exit the app (closes all activities)
                requireActivity().finishAffinity()
            }
        }

        // Tying the callback to viewLifecycleOwner removes it when the view is destroyed. This
        // must run while the view exists, because viewLifecycleOwner throws otherwise.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, backPressedCallback)
    }

    private fun attachAllTabs(category: String) {
        // Only the codes F, C, H and O get their own label. Any other code shows "View All".
        val tabConfigurationStrategy = TabLayoutMediator.TabConfigurationStrategy { tab, position ->
            val tabName = eventsListTabName[position]
            // Set tab text here
            when(tabName) {
                "F" -> {
                    tab.text = "Fishing"
                }
                "C" -> {
                    tab.text = "Camping"
                }
                "H" -> {
                    tab.text = "Hunting"
                }
                "O" -> {
                    tab.text = "Others"
                }
                else -> {
                    tab.text = "View All"
                }
            }
            // The strategy runs once per tab on attach, so eventsListTabName needs an entry for
            // every page of the adapter or this index throws. The tab whose code equals category
            // becomes selected.
            if (eventsListTabName[position] == category) {
                eventsTabLayout.setScrollPosition(position, 0f, true)
                eventsViewPager.currentItem = position
            }
        }

        // attach() throws IllegalStateException if eventsViewPager has no adapter yet, so the
        // adapter must be set first.
        TabLayoutMediator(eventsTabLayout, eventsViewPager, tabConfigurationStrategy).attach()
    }

    private fun fetchAreaCardContentFromServer(uid: String) {
        val data = mutableMapOf("cmd" to "getCardDetailsByUid", "uid" to uid)
        // The empty callback discards the response here.
        apiController.post("openapi", data, "areaCardDetails") { }
    }

    fun showSearchResultLayout() {
        zeroSearchLayout.visibility = View.GONE
        generalSearchLayout.visibility = View.GONE
        huntingSuggestionsListLayout.visibility = View.GONE
        eventsCategoryList.visibility = View.GONE
        mapLayerSuggestionsListLayout.visibility = View.GONE

        autoSuggestionScrollView.visibility = View.GONE
        progressBar.visibility = View.VISIBLE
        fishingSuggestionsListLayout.visibility = View.GONE
        searchResultLayout.visibility = View.VISIBLE

        //clears the focus and removes the cursor from the searchview text box
        searchEditText.let { hideSoftKeyboard(it,) }
        requireView().findViewById<TextView>(R.id.btnCancel).visibility = View.GONE
    }

    private fun showFishingCategorySuggestionsLayout() {
        zeroSearchLayout.visibility = View.GONE
        generalSearchLayout.visibility = View.GONE
        huntingSuggestionsListLayout.visibility = View.GONE
        eventsCategoryList.visibility = View.GONE
        mapLayerSuggestionsListLayout.visibility = View.GONE
        searchResultLayout.visibility = View.GONE
        //we show a progress bar and hide the other ui components

        autoSuggestionScrollView.visibility = View.GONE
        progressBar.visibility = View.VISIBLE
        fishingSuggestionsListLayout.visibility = View.VISIBLE

        requireView().findViewById<TextView>(R.id.btnCancel).visibility = View.GONE

        requireView().findViewById<TextView>(R.id.tvNoFishingDataFound).visibility = View.GONE
        // setOnClickListener replaces any earlier listener, so repeated calls never stack
        // handlers.
        tvViewAll.setOnClickListener {
            showSearchResult(getString(R.string.fw_str_fishing))
        }
        //clears the focus and removes the cursor from the searchview text box
        searchEditText.let { hideSoftKeyboard(it) }
    }

    private fun showFishingCategorySuggestions() {
        // requireView and getString below throw once the fragment is detached, so the method
        // returns early instead.
        if (!isAdded) return

        logFirebaseEvent("EXPLORE_FISHING", "fishing")
        zeroSearchLayout.visibility = View.GONE
        generalSearchLayout.visibility = View.GONE
        huntingSuggestionsListLayout.visibility = View.GONE
        eventsCategoryList.visibility = View.GONE
        mapLayerSuggestionsListLayout.visibility = View.GONE

        autoSuggestionScrollView.visibility = View.GONE
        progressBar.visibility = View.VISIBLE
        fishingSuggestionsListLayout.visibility = View.VISIBLE

        requireView().findViewById<TextView>(R.id.btnCancel).visibility = View.GONE
        requireView().findViewById<Group>(R.id.fishingCatSearchViewGroup).visibility = View.GONE

        requireView().findViewById<TextView>(R.id.tvNoFishingDataFound).visibility = View.GONE
        // "F" is the same fishing code used for the tab labels.
        fetchSearchCategorySuggestions("F")

        tvViewAll.setOnClickListener {
            showSearchResult(getString(R.string.fw_str_fishing))
        }

        //clears the focus and removes the cursor from the searchview text box
        searchEditText.let { hideSoftKeyboard(it) }
        searchResultViewModel.setZeroSearchActiveFlag(true)
        themeColorId = R.color.fishingThemeColor
        searchResultViewModel.setCurrentActiveZeroSearchType(200)
    }
}
