package com.garverel.farwide.bottomnav.explore

import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.garverel.farwide.BackendAPIController
import com.garverel.farwide.BackendServiceInterface
import com.garverel.farwide.R
import com.garverel.farwide.Util
import com.garverel.farwide.screens.adapters.EventsTabsClickAdapter
import com.garverel.farwide.screens.mapview.MapViewModel
import com.garverel.farwide.screens.viewmodels.FeedViewModel
import com.garverel.farwide.screens.viewmodels.SearchResultViewModel
import kotlinx.serialization.json.JsonObject
import timber.log.Timber

class ExploreNavFragment : Fragment() {
    // ******************** Vars **************************
    private var status = 0

    lateinit var mapViewModel: MapViewModel
    private lateinit var searchResultViewModel: SearchResultViewModel
    lateinit var searchEditText: EditText
    lateinit var mapLayerSuggestionsListLayout: ConstraintLayout

    lateinit var fishingSuggestionsListLayout: ConstraintLayout
    lateinit var huntingSuggestionsListLayout: ConstraintLayout

    private lateinit var zeroSearchLayout: ConstraintLayout
    lateinit var autoSuggestionScrollView: NestedScrollView
    lateinit var autoSuggestionView: LinearLayout
    lateinit var recentSearchesView: ConstraintLayout
    lateinit var generalSearchLayout: ConstraintLayout
    lateinit var backButtonLayout: ConstraintLayout
    var generalSearchActiveFlag: Boolean = false

    // *************************** Vars *****************************
    var themeColorId: Int = 0

    // *********** Events In The Area *********************
    lateinit var tvEventSuggestions: TextView
    lateinit var btnCloseEventSuggestions: ImageView
    lateinit var separator1: View
    lateinit var eventsCategoryList: ConstraintLayout
    lateinit var progressBar: FrameLayout
    lateinit var tvNoDataFoundEvent: TextView
    lateinit var tvChooseEventss: TextView


    // *********** Event Tab Layout *********************
    private lateinit var feedViewModel: FeedViewModel
    lateinit var separator2: View

    var oldestEventDistance: String = ""
    var oldestEventSkip: String = ""
    var isFetchingOlderReq = false
    private lateinit var llEventTabParent: LinearLayout
    lateinit var eventsOnCLicktabLayout: LinearLayout
    lateinit var eventsTabLayout: TabLayout

    private val eventsListTabName = ArrayList<String>()
    lateinit var eventsTabRecycler: RecyclerView
    private lateinit var eventsTabsClickAdapter: EventsTabsClickAdapter

    // A null entry marks the loading row while older events are fetched
    val clickedEventsList = ArrayList<JsonObject?>()

    val apiController = BackendAPIController(service = service as BackendServiceInterface)

    // ***************** Events In Thea Area ******************
    private fun showEventsCategorySuggestions() {
        // Returns before any requireView call, which throws when the fragment has no view.
        if (!isAdded) {
            return
        }
        // Set to 1 for the category suggestions view; the tab layout sets 2.
        status = 1
        tvNoDataFoundEvent.visibility = GONE
        mapViewModel.setRefreshWayPointLayerFlag(true)
        logFirebaseEvent("EXPLORE_HUNTING", "hunting")


        fishingSuggestionsListLayout.visibility = GONE
        mapLayerSuggestionsListLayout.visibility = GONE
        huntingSuggestionsListLayout.visibility = GONE
        // Hide the Keyboard
        hideSoftKeyboard(searchEditText)
        searchEditText.clearFocus()

        zeroSearchLayout.visibility = GONE
        generalSearchLayout.visibility = GONE
        autoSuggestionScrollView.visibility = GONE
        recentSearchesView.visibility = GONE
        autoSuggestionView.visibility = GONE
        requireView().findViewById<TextView>(R.id.tvNoDataFound).visibility =
            GONE
        tvChooseEventss.visibility = GONE
        // The back button stays visible while a general search is active.
        if (!generalSearchActiveFlag) {
            backButtonLayout.visibility = GONE
        }

        tvEventSuggestions.visibility = VISIBLE
        eventsCategoryList.visibility = VISIBLE
        progressBar.visibility = VISIBLE
        btnCloseEventSuggestions.visibility = VISIBLE
        requireView().findViewById<TextView>(R.id.btnCancel).visibility =
            GONE

        // The progress bar shown above stays visible until this fetch completes.
        fetchSearchEventsSuggestions()
        initFeedScrollDownListener()


        searchResultViewModel.setZeroSearchActiveFlag(true)
        themeColorId = R.color.fw_green_color
        searchResultViewModel.setCurrentActiveZeroSearchType(100)
    }

    // ******************** Show on Click Tab  *******************
    private fun showEventsOnClickTabLayout(membersData: JsonObject) {
        fishingSuggestionsListLayout.visibility = GONE
        mapLayerSuggestionsListLayout.visibility = GONE
        huntingSuggestionsListLayout.visibility = GONE
        eventsCategoryList.visibility = GONE
        status = 2
        hideSoftKeyboard(searchEditText)
        searchEditText.clearFocus()
        zeroSearchLayout.visibility = GONE
        generalSearchLayout.visibility = GONE
        autoSuggestionScrollView.visibility = GONE
        recentSearchesView.visibility = GONE
        autoSuggestionView.visibility = GONE
        requireView().findViewById<TextView>(R.id.tvNoDataFound).visibility =
            GONE
        tvChooseEventss.visibility = GONE
        if (!generalSearchActiveFlag) {
            backButtonLayout.visibility = GONE
        }
        eventsOnCLicktabLayout.visibility = VISIBLE
        llEventTabParent.visibility = VISIBLE
        progressBar.visibility = VISIBLE
        requireView().findViewById<TextView>(R.id.btnCancel).visibility =
            GONE

        separator2.visibility = GONE
        separator1.visibility = GONE


        // Send Request to server
        val category = Util.getStringFromJsData(membersData, arrayListOf("category"), "")
        feedViewModel.sendGetRecentSuggesstedEventsRequestToServer(category)


        searchResultViewModel.setZeroSearchActiveFlag(true)
        themeColorId = R.color.fw_green_color
        searchResultViewModel.setCurrentActiveZeroSearchType(100)
    }

    // ---------------- on tabclick backen code -----------------

    private fun fetchOlderEventsTabClick() {
        // Any exception here is only logged and never reaches the caller.
        try {
            // A null entry is appended as the loading row; the response handler removes the last
            // entry on the assumption that it is still this row.
            clickedEventsList.add(null)
            // The insert notification is posted to the RecyclerView rather than sent at once, so
            // it runs after any layout or scroll pass in progress, when RecyclerView accepts
            // adapter changes.
            eventsTabRecycler.post {
                eventsTabsClickAdapter.notifyItemInserted(clickedEventsList.size - 1)
            }

            // Stays true until the response handler runs, which marks an older-events request as
            // in flight.
            isFetchingOlderReq = true
            // eventsListTabName is indexed by tab position, so it must hold one name per tab in
            // the same order.
            val selectedTabName = eventsListTabName[eventsTabLayout.selectedTabPosition]
            // The "View All" tab is sent to the server as an empty category.
            val actualCategory: String = if (selectedTabName.contentEquals("View All")) {
                ""
            } else {
                selectedTabName
            }

            apiController.post(
                service = "event",
                bodyMap = mutableMapOf(
                    "cmd" to "getOlderSuggestedEvents",
                    "distance" to oldestEventDistance,
                    "skip" to oldestEventSkip,
                    "category" to actualCategory
                ),
                callName = "getOlderSuggestedEvents",
                handler = { resp: String ->
                    // Remove the loading row
                    if (clickedEventsList.isNotEmpty()) {
                        clickedEventsList.removeAt(clickedEventsList.size - 1)
                        // After the removal the size equals the old index of the loading row. With
                        // 10 events plus the null row (11 entries), removal leaves 10, and
                        // position 10 is the one reported removed.
                        eventsTabsClickAdapter.notifyItemRemoved(clickedEventsList.size)
                    }
                    val respObj = Util.convertStringToJson(resp)
                    if (Util.getIntFromJsData(respObj, "errorCode", -1) == 0) {
                        val data = Util.getJsonObjectFromJsData(respObj, "data")
                        val olderEventsArr = Util.getJsonArrayFromJsData(data, "event_data")
                        // The returned skip and maxDistance become the cursor for the next
                        // older-events request.
                        oldestEventSkip = Util.getStringFromJsData(data, arrayListOf("skip"), "")
                        oldestEventDistance =
                            Util.getStringFromJsData(data, arrayListOf("maxDistance"), "")
                        if (olderEventsArr != null) {
                            for (element in olderEventsArr) {
                                clickedEventsList.add(element.jsonObject)
                            }
                        }
                        eventsTabsClickAdapter.notifyDataSetChanged()
                    }
                    isFetchingOlderReq = false
                }
            )

        } catch (e: Exception) {
            Timber.e("%s", e.message)
        }
    }


    private fun fetchEventsTabClick(category: String) {
        // Stale rows are cleared and shown as gone before the request, so the old category's
        // events are not visible while loading.
        clickedEventsList.clear()
        eventsTabsClickAdapter.notifyDataSetChanged()
        progressBar.visibility = VISIBLE
        // Resetting the cursor makes older-events paging start again from this fresh result.
        oldestEventSkip = ""
        oldestEventDistance = ""
        apiController.post(
            "event",
            mutableMapOf("cmd" to "getRecentSuggestedEvents", "category" to category),
            "getRecentSuggestedEvents"
        ) { resp ->
            val respObj = Util.convertStringToJson(resp)
            if (Util.getIntFromJsData(respObj, "errorCode", -1) == 0) {
                val data = Util.getJsonObjectFromJsData(respObj, "data")
                val vendorDataArr = Util.getJsonArrayFromJsData(data, "event_data")
                oldestEventSkip = Util.getStringFromJsData(data, arrayListOf("skip"), "")
                oldestEventDistance =
                    Util.getStringFromJsData(data, arrayListOf("maxDistance"), "")
                // An empty or missing event array hides the list and leaves it empty, though the
                // cursor is still updated.
                if (vendorDataArr == null || vendorDataArr.isEmpty()) {
                    eventsTabRecycler.visibility = GONE
                } else {
                    eventsTabRecycler.visibility = VISIBLE
                    // The list is cleared again because entries may have been added between the
                    // request and this response.
                    clickedEventsList.clear()
                    for (i in 0 until vendorDataArr.size) {
                        clickedEventsList.add(vendorDataArr[i].jsonObject)
                    }
                    if (fetchedData) {
                        // The flag is cleared before the call, so this fetch runs once per time
                        // the flag is set.
                        fetchedData = false
                        fetchCollectionDataFromServer()
                    }
                }
                progressBar.visibility = GONE
                eventsTabsClickAdapter.notifyDataSetChanged()
            } else {
                progressBar.visibility = GONE
            }
        }
    }
}
