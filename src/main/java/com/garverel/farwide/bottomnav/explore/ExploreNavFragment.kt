package com.garverel.farwide.bottomnav.explore

import android.content.Context
import android.os.Handler
import android.view.View
import android.widget.EditText
import android.widget.ExpandableListView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.tabs.TabLayout
import com.google.firebase.analytics.FirebaseAnalytics
import com.garverel.farwide.BackendAPIController
import com.garverel.farwide.BackendApiHandler
import com.garverel.farwide.DeepLinkCustomAreaData
import com.garverel.farwide.customviews.CustomExpandableListView
import com.garverel.farwide.screens.CollectionNameInfo
import com.garverel.farwide.screens.adapters.AutoSuggestionRecyclerAdapter
import com.garverel.farwide.screens.adapters.EventsTabsClickAdapter
import com.garverel.farwide.screens.adapters.EventsTypesAdapter
import com.garverel.farwide.screens.adapters.MapLayersExpandableListAdapter
import com.garverel.farwide.screens.mapview.MapViewModel
import com.garverel.farwide.screens.viewmodels.AreaCardHolderViewModel
import com.garverel.farwide.screens.viewmodels.FeedViewModel
import com.garverel.farwide.screens.viewmodels.OverlayInfo
import com.garverel.farwide.screens.viewmodels.SearchResultViewModel
import java.util.ArrayList
import java.util.Stack
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

class ExploreNavFragment : Fragment() {
    /**
     * Every lateinit property here throws if it is read before it is assigned, so each must be set
     * up before first use.
     */
    lateinit var mapViewModel: MapViewModel
    /**
     * This starts with five empty fields so the property is never null before real deep link data
     * is assigned.
     */
    var deepLinkDataCustomArea: DeepLinkCustomAreaData = DeepLinkCustomAreaData("", "", "", "", "")

    lateinit var areaCardViewModel: AreaCardHolderViewModel
    private lateinit var mapLayersExpandableListView: ExpandableListView
    private lateinit var mapLayersTitleList: List<String>
    private lateinit var mapLayersAdapter: MapLayersExpandableListAdapter

    private lateinit var bottomNav: BottomNavigationView


    var status = 0

    lateinit var eventsRecyclerLayoutManager: LinearLayoutManager
    var selectedTabType: String = ""
    var oldestEventDistance: String = ""
    var oldestEventSkip: String = ""
    var fetchedData: Boolean = true

    /**
     * These lists are val, so each reference stays fixed for the fragment's life and only the
     * contents change in place.
     */
    private val eventsList: ArrayList<JsonObject> = arrayListOf()
    private val eventsListTabName: ArrayList<String> = arrayListOf()
    private val clickedEventsList: ArrayList<JsonObject> = arrayListOf()
    private val allEventsLayersList: ArrayList<JsonObject> = arrayListOf()


    /**
     * A Stack is last-in-first-out, so peek and pop return the most recently pushed keyword.
     */
    private var searchKeywordStack = Stack<String>()




    /**
     * Each fragment instance builds its own handler, and the controller below wraps that same
     * handler.
     */
    private val service = BackendApiHandler()
    private val apiController = BackendAPIController(service)
    private lateinit var appContext: Context

    private var mapLayerData = hashMapOf<String, List<OverlayInfo>>()
    private var mapLayerMasterData = hashMapOf<String, Int>()

    private var fishingSubCatSelected: Boolean = false


    private var previousMapLayerState: String = ""
    var sourcefromDeepLink = false
    private var sourceFromDeepLinkEvent = false

    lateinit var eventsViewPager: ViewPager2
    lateinit var eventsTabLayout: TabLayout


    private var isFetchingOlderReq = false
    private var isEndOfFeedsReached  = false

    private lateinit var eventsSuggAdapter: EventsTypesAdapter
    lateinit var tvChooseSpecies: TextView
    private lateinit var tvBack: TextView

    private var themeColorId: Int = 0
    private lateinit var llEventTabParent: LinearLayout


    lateinit var tvChooseEventss: TextView
    lateinit var eventsOnCLicktabLayout: LinearLayout

    lateinit var expandableListView: CustomExpandableListView

    lateinit var backButtonLayout: ConstraintLayout

    private var cardFavoritesChanged = false
    private var generalSearchKeyword: String = ""

    private var typedSearchKeyword: String = ""
    private var addToRecentSearchFlag: Boolean = false

    private var generalSearchActiveFlag: Boolean = false
    private var mainSearchKeyword: String = ""
    lateinit var fishingSuggestionsListLayout: ConstraintLayout
    lateinit var huntingSuggestionsListLayout: ConstraintLayout
    lateinit var mapLayerSuggestionsListLayout: ConstraintLayout

    private var startX = 0f
    private var startY = 0f

    /**
     * Handler delays are counted in milliseconds, so 200 waits 0.2 s before mRunnable fires.
     */
    private val REQUEST_DELAY: Long = 200 // Adjust the delay as needed

    /**
     * This must be assigned before mRunnable is posted, because reading an unassigned lateinit
     * property throws UninitializedPropertyAccessException.
     */
    private lateinit var mDelayHandler: Handler

    /**
     * The list reference is fixed, so refreshing the names means clearing it and adding to it
     * rather than reassigning.
     */
    private val collectionNamesList =  ArrayList<CollectionNameInfo>()
    /**
     * Each uid maps to a set, so adding the same Int twice for one uid stores it only once.
     */
    private val uidCollectionHash : MutableMap<String, MutableSet<Int>> = mutableMapOf()



    private var recentSearches = mutableListOf<String>()


    /**
     * This is typed as a read-only List, so new suggestions replace the whole reference rather
     * than being added to it.
     */
    private var autoSuggestionsList: List<JsonElement> = mutableListOf()

    private var searchCategory = ""


    private lateinit var autoSuggestionView: LinearLayout
    lateinit var autoSuggestionScrollView: NestedScrollView

    lateinit var generalSearchLayout: ConstraintLayout
    private lateinit var recentSearchesView: ConstraintLayout
    private lateinit var searchResultLayout: ConstraintLayout
    private lateinit var zeroSearchLayout: ConstraintLayout


    private lateinit var autoSuggestionRecycler: RecyclerView
    lateinit var recentSearchesRecycler: RecyclerView
    lateinit var savedCollectionsRecycler: RecyclerView
    private lateinit var searchResultRecycler: RecyclerView


    lateinit var clEventsParent: ConstraintLayout
    lateinit var eventsCategoryList: ConstraintLayout
    lateinit var eventsTabRecycler: RecyclerView
    lateinit var tvEventSuggestions: TextView
    lateinit var eventsExpandableRecycler: RecyclerView
    lateinit var btnCloseHuntingSuggestions: ImageView
    lateinit var btnCloseFishingSuggestions: ImageView
    lateinit var btnCloseEventSuggestions: ImageView
    lateinit var btnBackEventsTab: ImageView


    private lateinit var autoSuggestionRecyclerAdapter : AutoSuggestionRecyclerAdapter
    private lateinit var eventsTabsClickAdapter: EventsTabsClickAdapter

    private lateinit var feedViewModel: FeedViewModel
    private lateinit var searchResultViewModel: SearchResultViewModel

    lateinit var tvNoDataFoundEvent: TextView
    private lateinit var titleList: List<String>

    private lateinit var firebaseAnalytics: FirebaseAnalytics


    lateinit var progressBar: FrameLayout

    lateinit var tvViewAll: TextView
    lateinit var tvHuntingSuggestions: TextView
    lateinit var tvActivityHunting: TextView
    lateinit var tvActivityFishing: TextView

    private lateinit var currentBottomSheet: BottomSheetBehavior<View>
    lateinit var searchBarLayout: ConstraintLayout


    lateinit var searchProgressBar: FrameLayout
    private lateinit var tvSearchBack: TextView
    lateinit var searchBackButtonLayout: ConstraintLayout
    lateinit var separator1: View
    lateinit var separator2: View

    // Runs once the request delay has passed
    private val mRunnable: Runnable = object : Runnable {
        override fun run() {
            // Make the request now that the delay has passed
            performRequest()
        }
    }


    lateinit var searchEditText: EditText
    private lateinit var ivSearchBack: ImageView
    lateinit var btnSlider: ImageView
    lateinit var btnCloseEventtab: ImageView

    private lateinit var jsonParser: Json
    lateinit var clickedItemCardView : CardView

    private lateinit var backPressedCallback: OnBackPressedCallback
    private lateinit var searchBackBtnContainer: ConstraintLayout
    private lateinit var ivBack: ImageView

}
