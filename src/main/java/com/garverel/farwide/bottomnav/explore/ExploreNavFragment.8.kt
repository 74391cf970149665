package com.garverel.farwide.bottomnav.explore

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.facebook.login.LoginManager
import com.garverel.farwide.BackendAPIController
import com.garverel.farwide.R
import com.garverel.farwide.Util
import com.garverel.farwide.screens.CollectionNameInfo
import com.garverel.farwide.screens.activities.ImageSliderActivity
import com.garverel.farwide.screens.adapters.RecentSearchesRecyclerAdapter
import com.garverel.farwide.screens.viewmodels.SearchResultViewModel
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import timber.log.Timber

class ExploreNavFragment : Fragment() {

    private lateinit var recentSearches: MutableList<String>
    lateinit var recentSearchesRecycler: RecyclerView
    lateinit var eventsCategoryList: ConstraintLayout
    lateinit var huntingSuggestionsListLayout: ConstraintLayout
    lateinit var fishingSuggestionsListLayout: ConstraintLayout
    private lateinit var zeroSearchLayout: ConstraintLayout
    private lateinit var searchResultLayout: ConstraintLayout
    lateinit var mapLayerSuggestionsListLayout: ConstraintLayout
    lateinit var generalSearchLayout: ConstraintLayout
    private lateinit var searchResultViewModel: SearchResultViewModel
    private val allEventsLayersList = ArrayList<JsonObject>()
    val apiController = BackendAPIController(service)

    private val collectionNamesList = ArrayList<CollectionNameInfo>()
    private val uidCollectionHash = HashMap<String, Set<Int>>()
    lateinit var backButtonLayout: ConstraintLayout
    private lateinit var recentSearchesView: ConstraintLayout
    lateinit var autoSuggestionScrollView: NestedScrollView
    private lateinit var autoSuggestionView: LinearLayout

    internal fun showGeneralSearchLayout(){
        // Leaves only the general search layout visible and hides every other panel and the cancel
        // button.
        if (!isAdded) {
            return
        }
        generalSearchLayout.visibility = View.VISIBLE
        huntingSuggestionsListLayout.visibility = View.GONE
        eventsCategoryList.visibility = View.GONE
        fishingSuggestionsListLayout.visibility = View.GONE
        mapLayerSuggestionsListLayout.visibility = View.GONE
        zeroSearchLayout.visibility = View.GONE
        autoSuggestionScrollView.visibility = View.GONE
        autoSuggestionView.visibility = View.GONE
        recentSearchesView.visibility = View.GONE
        backButtonLayout.visibility = View.GONE
        searchResultLayout.visibility = View.GONE

        val btnCancel = requireView().findViewById<TextView>(R.id.btnCancel)
        btnCancel.visibility = View.GONE
    }

    private fun populateRecentSearches(){

        val activity = requireActivity()

        val searchedKeywordsSet = Util.getRecentStringsFromSharedPrefSet(activity, "recently-searched-keywords")

        // With no stored keywords the previous list and adapter are left as they are.
        if(searchedKeywordsSet.isEmpty()){
            return
        }

        recentSearches.clear()
        recentSearches.addAll(searchedKeywordsSet)

        val context = this@ExploreNavFragment.context
        val linearLayoutManager = LinearLayoutManager(context)
        linearLayoutManager.orientation = LinearLayoutManager.VERTICAL

        recentSearchesRecycler.layoutManager = linearLayoutManager

        // The existing adapter was built with recentSearches, so after refilling that list it is
        // only notified rather than replaced.
        if (recentSearchesRecycler.adapter != null) {
            (recentSearchesRecycler.adapter as RecentSearchesRecyclerAdapter).notifyDataSetChanged()
        } else {
            recentSearchesRecycler.adapter = RecentSearchesRecyclerAdapter(requireContext(), recentSearches) { clickedSuggestion ->
                getSearchEditText().setText(clickedSuggestion)
                showSearchResult(clickedSuggestion)
                recentSearchesView.visibility = View.GONE
                autoSuggestionView.visibility = View.GONE
            }
        }
    }

    /**
     * Uses the collections cached in the view model unless forced. An empty cache also falls back
     * to the server.
     */
    private fun fetchSavedCollections(forceFetchFromServer: Boolean=false) {
        if (forceFetchFromServer) {
            fetchCollectionDataFromServer()
        } else {
            collectionNamesList.clear()
            uidCollectionHash.clear()

            uidCollectionHash.putAll(searchResultViewModel.uidCollectionSeqHash)
            collectionNamesList.addAll(searchResultViewModel.collectionNamesList)

            if (collectionNamesList.isEmpty()) {
                fetchCollectionDataFromServer()
            } else {
                populateCollectionsRecycler()
            }
        }
    }

    internal fun fetchCollectionDataFromServer(){

        val postData = mutableMapOf("cmd" to "fetchUserFavoritesCollectionDetails", "fetch_all" to "true")

        apiController.post("api", postData, "userCollections"){inResponse->

            Timber.d("DEBUG-->Collection api result -->  %s", inResponse)

            Util.convertStringToJson(inResponse)
            try {
                val jsObj = Util.convertStringToJson(inResponse)

                val errorCode = Util.getIntFromJsData(jsObj, "errorCode", -1)

                val dataJson = Util.getJsonObjectFromJsData(jsObj, "data")

                // Only errorCode 0 with a non-empty data object counts as success. A missing
                // errorCode reads as -1, so that response falls through to the error branches.
                if (errorCode==0 && dataJson.isNotEmpty()){
                    // The local copies are cleared only on success, so a failed or unparsable
                    // response keeps the collections already shown.
                    collectionNamesList.clear()
                    uidCollectionHash.clear()

                    val customPinList = Util.getJsonArrayFromJsData(dataJson, "custom_pins").toMutableList() as ArrayList<JsonElement>
                    val customAreaList = Util.getJsonArrayFromJsData(dataJson, "custom_area").toMutableList() as ArrayList<JsonElement>

                    getMapViewModel().setCustomPinsAndAreasList(customPinList, customAreaList, allEventsLayersList)

                    // The view model must process dataJson before the local list and hash are
                    // copied from it; the reverse order would copy stale data.
                    searchResultViewModel.processAndStoreCollectionsData(dataJson)

                    collectionNamesList.addAll(searchResultViewModel.collectionNamesList)
                    uidCollectionHash.putAll(searchResultViewModel.uidCollectionSeqHash)

                    populateCollectionsRecycler()

                } else if (jsObj.containsKey("errorMsg")){
                    val errorMessage = Util.getStringFromJsonObject(jsObj, "errorMsg")
                    // An error message containing "RCP", in any letter case, is treated as an
                    // expired session. The popup count is rolled back and the dialog logs the user
                    // out when it is dismissed.
                    if (errorMessage.contains("RCP", true)){
                        rollbackPopupShowCount()
                        showErrorAlertDialog("Session expired", "Session expired, you may have to login again.", true)
                    } else {
                        showErrorAlertDialog("Error", errorMessage, false)
                    }
                } else {
                    showErrorAlertDialog("Error", "Invalid response received.", false)
                }
            } catch (e: Exception) {
                Timber.e("%s", e.message)
            }
        }
    }

    /**
     * Lowers the stored count by one without going below zero, so 3 becomes 2 and 0 stays 0.
     */
    private fun rollbackPopupShowCount() {
        val context = requireContext()

        val sharedPref = context.getSharedPreferences("pop-up-show-count", Context.MODE_PRIVATE)
        val showCount = sharedPref.getLong("pop-up-show-count", 0L)

        if (showCount > 0)
        {
            // If showCount is greater than 0, decrement the show count by 1
            with(sharedPref.edit()) {
                putLong("pop-up-show-count", showCount-1)
                apply()
            }
        }
    }

    private fun showErrorAlertDialog(strTitle: String, strMessage: String, redirectFlag: Boolean){

        // The response callback can arrive after the fragment is detached, when requireActivity
        // would throw.
        if (!isAdded) {
            return
        }

        val builder: AlertDialog.Builder = AlertDialog.Builder(requireActivity())
        builder.apply {
            setTitle(strTitle)
            setMessage(strMessage)
            setNegativeButton(R.string.str_ok
            ) { _, _ ->

                if (redirectFlag){
                    try {
                        // Logged-in state, cookies, cached view model data and the Facebook
                        // session are all cleared before the task is finished. Otherwise the
                        // restarted ImageSliderActivity could still see the old session.
                        val sharedPref = requireContext().getSharedPreferences("login-status", Context.MODE_PRIVATE)
                        with (sharedPref.edit()) {
                            putBoolean("login-status", false)
                            apply()
                        }

                        apiController.clearCookies()
                        searchResultViewModel.clearOldData()
                        LoginManager.getInstance().logOut()

                        // Finish all activities in the task.
                        requireActivity().finishAffinity()

                        // Start a new instance of the first activity in your stack.
                        val intent = Intent(this@ExploreNavFragment.context, ImageSliderActivity::class.java)
                        startActivity(intent)
                    } catch (e: Exception){
                        Timber.e("%s", e.message)
                    }

                }
            }
        }
        val alertDialog: AlertDialog? = builder.create()

        alertDialog?.apply {
            // The dialog cannot be cancelled, so it can only be closed through OK, and with
            // redirectFlag set that always runs the logout path.
            setCancelable(false)
            setOnShowListener { }
        }

        alertDialog?.show()

    }


}
