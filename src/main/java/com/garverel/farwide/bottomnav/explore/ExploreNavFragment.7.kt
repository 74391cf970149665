package com.garverel.farwide.bottomnav.explore

import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.garverel.farwide.R
import com.garverel.farwide.customviews.CustomExpandableListView
import com.garverel.farwide.screens.viewmodels.SearchResultViewModel

/**
 * Each show method sets the visibility of every panel it knows about, so only one search state is
 * on screen at a time.
 */
class ExploreNavFragment : Fragment() {
    private lateinit var searchResultLayout: ConstraintLayout //search result layout
    private lateinit var zeroSearchLayout: ConstraintLayout // zero search layout
    lateinit var generalSearchLayout: ConstraintLayout // general search layout
    lateinit var eventsCategoryList: ConstraintLayout // events category list
    lateinit var backButtonLayout: ConstraintLayout // back button layout
    lateinit var autoSuggestionScrollView: NestedScrollView
    internal lateinit var searchResultViewModel: SearchResultViewModel
    internal lateinit var autoSuggestionView: LinearLayout
    lateinit var recentSearchesRecycler : androidx.recyclerview.widget.RecyclerView
    internal lateinit var autoSuggestionRecycler : androidx.recyclerview.widget.RecyclerView
    internal lateinit var recentSearchesView: ConstraintLayout
    lateinit var mapLayerSuggestionsListLayout: ConstraintLayout
    lateinit var fishingSuggestionsListLayout: ConstraintLayout
    lateinit var huntingSuggestionsListLayout: ConstraintLayout
    lateinit var btnCloseHuntingSuggestions: ImageView
    lateinit var tvHuntingSuggestions: TextView
    lateinit var tvChooseSpecies : TextView
    lateinit var eventsOnCLicktabLayout: LinearLayout
    lateinit var searchEditText: EditText
    /**
     * When true, showHuntingCategorySuggestionsLayout leaves the back button layout as it is
     * instead of hiding it.
     */
    internal var generalSearchActiveFlag = false

    private fun showHuntingCategorySuggestionsLayout() {
        // Returns before touching anything when the fragment is not attached, because the lookups
        // below use view with !! and would throw.
        if (!isAdded) return
        fishingSuggestionsListLayout.visibility = View.GONE
        mapLayerSuggestionsListLayout.visibility = View.GONE
        // Closes the keyboard and drops focus from the search field before the hunting list
        // replaces the other panels.
        hideSoftKeyboard(searchEditText)
        searchEditText.clearFocus()
        zeroSearchLayout.visibility = View.GONE
        generalSearchLayout.visibility = View.GONE
        searchResultLayout.visibility = View.GONE
        autoSuggestionScrollView.visibility = View.GONE
        recentSearchesView.visibility = View.GONE
        autoSuggestionView.visibility = View.GONE
        // Throws NullPointerException if the fragment has no view or the layout lacks this id.
        val tvNoDataFound : TextView = view?.findViewById(R.id.tvNoDataFound)!!
        tvNoDataFound.visibility = View.GONE

        tvChooseSpecies.visibility = View.GONE
        // While a general search is active, the back button stays, presumably so the user can
        // return to it.
        if (!generalSearchActiveFlag){
            backButtonLayout.visibility = View.GONE
        }
        tvHuntingSuggestions.visibility = View.VISIBLE
        huntingSuggestionsListLayout.visibility = View.VISIBLE
        eventsCategoryList.visibility = View.GONE
        val expandableListView : CustomExpandableListView = view?.findViewById(R.id.huntingExpandableListView)!!
        expandableListView.visibility = View.VISIBLE
        btnCloseHuntingSuggestions.visibility = View.VISIBLE

        val btnCancel : TextView = view?.findViewById(R.id.btnCancel)!!
        btnCancel.visibility = View.GONE
    }

    private fun showRecentSearchesLayout() {
        if (!isAdded) return
        huntingSuggestionsListLayout.visibility = View.GONE
        eventsCategoryList.visibility = View.GONE
        fishingSuggestionsListLayout.visibility= View.GONE
        mapLayerSuggestionsListLayout.visibility = View.GONE
        generalSearchLayout.visibility = View.GONE
        zeroSearchLayout.visibility = View.GONE
        backButtonLayout.visibility = View.GONE
        autoSuggestionScrollView.visibility = View.VISIBLE
        autoSuggestionView.visibility = View.GONE
        recentSearchesView.visibility = View.VISIBLE
        val btnVisiblity = eventsOnCLicktabLayout.visibility
        recentSearchesRecycler.visibility = View.VISIBLE
        autoSuggestionRecycler.visibility = View.GONE
        searchResultLayout.visibility = View.GONE
        val btnCancel : TextView = view?.findViewById(R.id.btnCancel)!!

        btnCancel.visibility = View.VISIBLE
        // Existing results are cleared whenever the recent searches list is shown.
        searchResultViewModel.clearSearchResult()

    }

    private fun showAutoSuggestionLayout() {
        if (!isAdded) return

        // Unlike the recent searches state, this state also hides the events tab layout.
        eventsOnCLicktabLayout.visibility = View.GONE
        huntingSuggestionsListLayout.visibility = View.GONE
        fishingSuggestionsListLayout.visibility= View.GONE
        eventsCategoryList.visibility = View.GONE
        mapLayerSuggestionsListLayout.visibility = View.GONE
        zeroSearchLayout.visibility = View.GONE
        generalSearchLayout.visibility = View.GONE
        backButtonLayout.visibility = View.GONE
        autoSuggestionScrollView.visibility = View.VISIBLE

        autoSuggestionView.visibility = View.VISIBLE
        recentSearchesView.visibility = View.GONE
        autoSuggestionRecycler.visibility = View.VISIBLE
        searchResultLayout.visibility = View.GONE
        val btnVisiblity = eventsOnCLicktabLayout.visibility
        val btnCancel : TextView = view?.findViewById(R.id.btnCancel)!!

        btnCancel.visibility = View.VISIBLE
    }

    /**
     * This state and the hunting state hide the cancel button, while the recent searches and
     * auto-suggestion states show it.
     */
    private fun showZeroSearchLayout() {
        if (!isAdded) return
        huntingSuggestionsListLayout.visibility = View.GONE
        fishingSuggestionsListLayout.visibility= View.GONE
        eventsCategoryList.visibility = View.GONE
        mapLayerSuggestionsListLayout.visibility = View.GONE
        zeroSearchLayout.visibility = View.VISIBLE
        backButtonLayout.visibility = View.GONE
        searchResultLayout.visibility = View.GONE
        autoSuggestionScrollView.visibility = View.GONE
        autoSuggestionView.visibility = View.GONE
        recentSearchesView.visibility = View.GONE
        generalSearchLayout.visibility = View.GONE
        val btnCancel : TextView = view?.findViewById(R.id.btnCancel)!!

        btnCancel.visibility = View.GONE
        searchResultLayout.visibility = View.GONE
    }
}
