package com.garverel.farwide.bottomnav.explore

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.messaging.FirebaseMessaging
import com.garverel.farwide.BackendAPIController
import com.garverel.farwide.R
import com.garverel.farwide.Util
import com.garverel.farwide.customviews.CustomExpandableListView
import com.garverel.farwide.screens.adapters.EventsTabsClickAdapter
import com.garverel.farwide.screens.adapters.EventsTypesAdapter
import com.garverel.farwide.screens.adapters.FeedTabsAdapter
import com.garverel.farwide.screens.fragments.FeedHomeFragment
import com.garverel.farwide.screens.viewmodels.FeedViewModel
import com.garverel.farwide.screens.viewmodels.SearchResultViewModel
import kotlinx.serialization.json.JsonObject

// This file holds one section of the ExploreNavFragment class: the explore screen's
// events tabs, hunting suggestions panel, analytics logging and topic subscription.
// Members used here but declared in other sections of the class:
//   private val service: BackendApiHandler
//   val mapViewModel: MapViewModel
//   var clickedItemCardView: CardView
//   val tvNoDataFoundEvent: TextView
//   private fun attachAllTabs(category: String)
//   private fun showEventsOnClickTabLayout(membersData: JsonObject)
//   private fun fetchSearchCategorySuggestions(activityType: String)
//   private fun hideSoftKeyboard(view: View)
class ExploreNavFragment : Fragment() {

    lateinit var autoSuggestionScrollView: NestedScrollView
    internal lateinit var autoSuggestionView: LinearLayout
    lateinit var backButtonLayout: ConstraintLayout
    lateinit var btnCloseHuntingSuggestions: ImageView
    lateinit var eventsCategoryList: ConstraintLayout
    lateinit var eventsExpandableRecycler: RecyclerView
    lateinit var eventsTabRecycler: RecyclerView
    lateinit var eventsViewPager: ViewPager2
    private lateinit var feedViewModel: FeedViewModel
    lateinit var fishingSuggestionsListLayout: ConstraintLayout
    lateinit var generalSearchLayout: ConstraintLayout
    lateinit var huntingSuggestionsListLayout: ConstraintLayout
    lateinit var mapLayerSuggestionsListLayout: ConstraintLayout
    lateinit var progressBar: FrameLayout
    internal lateinit var recentSearchesView: ConstraintLayout
    lateinit var searchEditText: EditText
    private lateinit var searchResultViewModel: SearchResultViewModel
    lateinit var tvChooseSpecies: TextView
    lateinit var tvHuntingSuggestions: TextView

    private val eventsList = ArrayList<JsonObject>()
    private val eventsListTabName = ArrayList<String>()
    internal val clickedEventsList = ArrayList<JsonObject>()
    private lateinit var eventsSuggAdapter: EventsTypesAdapter
    lateinit var eventsRecyclerLayoutManager: LinearLayoutManager
    internal lateinit var eventsTabsClickAdapter: EventsTabsClickAdapter

    private lateinit var zeroSearchLayout: ConstraintLayout
	internal var generalSearchActiveFlag = false
    private lateinit var firebaseAnalytics: FirebaseAnalytics

	internal var themeColorId = 0
	/**
	 * Built during construction, so service must already hold a value when this initializer runs.
	 */
	private val apiController: BackendAPIController =
		BackendAPIController(service)

    private fun attachTabRecyclerAdapter() {
        eventsRecyclerLayoutManager =
            LinearLayoutManager(requireContext())
        eventsRecyclerLayoutManager.orientation = LinearLayoutManager.VERTICAL
        eventsTabRecycler.layoutManager = eventsRecyclerLayoutManager

        eventsTabsClickAdapter = EventsTabsClickAdapter(
            requireContext(),
            clickedEventsList
        ) { membersData: JsonObject, cvParent: CardView, accessPoints: String, notes: String ->


            clickedItemCardView = cvParent

            mapViewModel.refreshWayPointLayerFlag = true

            // Missing fields fall back to an empty string rather than null.
            val _id = Util.getStringFromJsData(membersData, arrayListOf("_id"), "")
            val name = Util.fromHtml(Util.getStringFromJsData(membersData, arrayListOf("name"), ""))
            val eventIcon = Util.getStringFromJsData(membersData, arrayListOf("event_map_id"), "")




            feedViewModel.sendGetMyFeedProfileDataRequestToServer("")


            // SHOW BOTTOM SHEET
			searchResultViewModel.initFromEventName = name
			// The whole clicked item is passed on, not only its access point string.
			searchResultViewModel.initFromAccessPoint = membersData
			searchResultViewModel.initExploreHideEventIconOnClick = eventIcon
            Util.showBottomSheet(
                Util.FarwideBottomSheets.EVENTS_DETAILS_BOTTOMSHEET.sheetName,
                800,
                3,
                Util.BottomSheetFlags.UNCHANGED,
                Util.BottomSheetFlags.FALSE
            )
        }
        eventsTabRecycler.adapter = eventsTabsClickAdapter

        feedViewModel.sendGetRecentSuggesstedEventsRequestToServer("")
    }


    private fun fetchSearchEventsSuggestions() {
        // Cleared before each request so a repeated fetch does not append the same categories
        // again to eventsList.
        eventsList.clear()
        val params = mutableMapOf(
            "cmd" to "getEventCategoryInfo"
        )
        val responseListener = { responseBodyString: String ->
            val json = Util.convertStringToJson(responseBodyString)
            if (Util.getIntFromJsData(json, "errorCode", -1) == 0) {
                val jArr = Util.getJsonArrayFromJsData(json, "data")
                // A missing or empty data array is treated like no categories: the no-data text
                // shows and the list is hidden.
                if (jArr == null || jArr.isEmpty()) {
                    tvNoDataFoundEvent.visibility = View.VISIBLE
                    eventsExpandableRecycler.visibility = View.GONE
                } else {
                    eventsExpandableRecycler.visibility = View.VISIBLE
                    // A synthetic "View All" entry is put first in eventsList and
                    // eventsListTabName, ahead of the server categories, so position 0 in each
                    // means all events and server category i sits at position i + 1.
                    eventsList.add(
                        Util.convertStringToJson(
                            """{
      "_id": "0",
      "category": "View All",
      "count": 2
    }"""
                        )
                    )
                    eventsListTabName.add("View All")
                    for (eve in jArr) {
                        eventsList.add(eve.jsonObject)
                        val category = Util.getStringFromJsData(eve.jsonObject, arrayListOf("category"), "")
                        eventsListTabName.add(category)
                    }
                    attachAdapter()
                }
                // The progress bar is hidden on success and failure alike.
                progressBar.visibility = View.GONE
            } else {
                progressBar.visibility = View.GONE
                tvNoDataFoundEvent.visibility = View.VISIBLE
            }
        }
        apiController.post(
            "event",
            params,
            "getEventCategoryInfo",
            responseListener
        )
    }


    private fun attachAdapter() {
        eventsSuggAdapter =
            EventsTypesAdapter(requireContext(), eventsList) { membersData: JsonObject ->
                val category =
                    Util.getStringFromJsData(membersData, arrayListOf("category"), "")

                val eventsTabsItemsFragments = mutableListOf<FeedHomeFragment>()

                // One FeedHomeFragment per eventsList entry, "View All" included, so the pager has
                // as many pages as there are entries; three server categories give four pages.
                for (i in eventsList.indices) {
                    eventsTabsItemsFragments.add(FeedHomeFragment.newInstance())
                }

                // The pager adapter and its fragments are rebuilt on every category click.
                eventsViewPager.adapter = FeedTabsAdapter(requireActivity(), eventsTabsItemsFragments)


                // The pager adapter is set before attachAllTabs so the pages already exist when
                // the tabs are built.
                attachAllTabs(category)
                showEventsOnClickTabLayout(membersData)


            }
        val eventsLayoutManager = LinearLayoutManager(requireContext())
        eventsLayoutManager.orientation = LinearLayoutManager.VERTICAL
        eventsExpandableRecycler.layoutManager = eventsLayoutManager
        eventsExpandableRecycler.adapter = eventsSuggAdapter
    }

    private fun showHuntingCategorySuggestions() {
		// Skips all work when the fragment is not added to an activity.
		if (!isAdded) return
        logFirebaseEvent("EXPLORE_HUNTING", "hunting")
        fishingSuggestionsListLayout.visibility = View.GONE
        mapLayerSuggestionsListLayout.visibility = View.GONE

        hideSoftKeyboard(searchEditText)
        searchEditText.clearFocus()

        zeroSearchLayout.visibility = View.GONE
        generalSearchLayout.visibility = View.GONE
        autoSuggestionScrollView.visibility = View.GONE
        recentSearchesView.visibility = View.GONE
        autoSuggestionView.visibility = View.GONE
        view!!.findViewById<TextView>(R.id.tvNoDataFound).visibility = View.GONE

        tvChooseSpecies.visibility = View.GONE
        // The back button stays visible while a general search is active.
        if (!generalSearchActiveFlag) {
            backButtonLayout.visibility = View.GONE
        }
        tvHuntingSuggestions.visibility = View.VISIBLE
        huntingSuggestionsListLayout.visibility = View.VISIBLE
        eventsCategoryList.visibility = View.GONE
        // INVISIBLE keeps the list's layout space while the progress bar shows; the fetch below
        // fills it.
        view!!.findViewById<CustomExpandableListView>(R.id.huntingExpandableListView).visibility = View.INVISIBLE
        progressBar.visibility = View.VISIBLE

        btnCloseHuntingSuggestions.visibility = View.VISIBLE
        view!!.findViewById<TextView>(R.id.btnCancel).visibility = View.GONE
        // "H" requests the hunting category suggestions.
        fetchSearchCategorySuggestions("H")
		searchResultViewModel.zeroSearchActiveFlag = true
        // The green theme color marks the hunting panel.
        themeColorId = R.color.fw_green_color
		searchResultViewModel.currentActiveZeroSearchType = 100
    }

    /**
     * Logs the standard "select_content" event with one string parameter;
     * logFirebaseEvent("EXPLORE_HUNTING", "hunting") sends the bundle {EXPLORE_HUNTING:
     * "hunting"}.
     */
    private fun logFirebaseEvent(keyName: String, value: String) {
        val bundle = Bundle()
        bundle.putString(keyName, value)
        firebaseAnalytics.logEvent("select_content", bundle)
    }

    private fun subscribeToTopic(strTopic: String) {

        // The task result is not acted on: the success listener is empty and no failure listener
        // is added.
        FirebaseMessaging.getInstance().subscribeToTopic(strTopic)
            .addOnSuccessListener { }
    }
}
