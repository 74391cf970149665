package com.garverel.farwide.bottomnav.explore

import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.garverel.farwide.customviews.CustomExpandableListView

// Holds the view references used by the explore screen, plus the flag that
// records whether the screen was opened from a deep link about events.
class ExploreNavFragment : Fragment() {
    /**
     * Every lateinit reference here throws UninitializedPropertyAccessException if read before it
     * is assigned, so code touching these must run only after they are set; use
     * ::name.isInitialized to check first where that order is not certain.
     */
    lateinit var separator1: View
    lateinit var separator2: View
    lateinit var tvChooseSpecies: TextView
    lateinit var tvChooseEventss: TextView
    lateinit var savedCollectionsRecycler: RecyclerView
    lateinit var recentSearchesRecycler: RecyclerView
    lateinit var btnCloseFishingSuggestions: ImageView
    lateinit var btnCloseHuntingSuggestions: ImageView
    lateinit var generalSearchLayout: ConstraintLayout
    lateinit var tvActivityFishing: TextView
    lateinit var tvActivityHunting: TextView
    lateinit var searchEditText: EditText
    lateinit var progressBar: FrameLayout
    lateinit var searchProgressBar: FrameLayout
    lateinit var mapLayerSuggestionsListLayout: ConstraintLayout
    lateinit var huntingSuggestionsListLayout: ConstraintLayout
    lateinit var fishingSuggestionsListLayout: ConstraintLayout
    lateinit var btnCloseEventSuggestions: ImageView
    lateinit var tvEventSuggestions: TextView
    lateinit var tvHuntingSuggestions: TextView
    lateinit var eventsCategoryList: ConstraintLayout
    lateinit var eventsOnCLicktabLayout: LinearLayout
    lateinit var eventsTabLayout: TabLayout
    lateinit var eventsViewPager: ViewPager2
    lateinit var eventsExpandableRecycler: RecyclerView
    lateinit var expandableListView: CustomExpandableListView
    lateinit var autoSuggestionScrollView: NestedScrollView
    lateinit var searchBackButtonLayout: ConstraintLayout
    lateinit var backButtonLayout: ConstraintLayout
    lateinit var searchBarLayout: ConstraintLayout
    lateinit var btnBackEventsTab: ImageView
    lateinit var btnCloseEventtab: ImageView
    lateinit var btnSlider : ImageView
    lateinit var eventsTabRecycler: RecyclerView
    /**
     * Unlike the fields around it, this one has a default, so it can be read before any view is
     * bound; false means an ordinary open unless a caller sets it.
     */
    var sourceFromDeepLinkEvent: Boolean = false
    lateinit var clEventsParent :ConstraintLayout
    lateinit var tvViewAll: TextView
}
