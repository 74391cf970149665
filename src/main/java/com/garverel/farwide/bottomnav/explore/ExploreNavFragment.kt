/*
 * Drives the explore bottom sheet. It has a search box that moves between recent searches, delayed
 * auto-suggestions and full results. It also has zero-search panels that ask the backend for
 * hunting or fishing suggestions, event categories and map layers around the map position stored
 * in SearchResultViewModel. Every request goes through apiController with a string tag, and
 * closing a panel or clearing the box cancels requests by those tags. Panel state is split between
 * fields here (status, searchKeywordStack, previousMapLayerState) and the shared
 * SearchResultViewModel, whose zero-search type tells the map-move observer which panel to fetch
 * again. onCreateView must run before anything else, because it binds every lateinit view, creates
 * the adapters that the fetch and close methods use, and registers the observers.
 */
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
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.inputmethod.EditorInfo
import androidx.constraintlayout.widget.Group
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.Glide
import com.garverel.farwide.Injection
import com.garverel.farwide.R
import com.garverel.farwide.Util
import java.net.URLDecoder
import java.util.HashMap
import kotlinx.serialization.json.JsonConfiguration
import timber.log.Timber
import com.google.android.material.tabs.TabLayoutMediator
import android.view.View.GONE
import android.view.View.VISIBLE
import com.garverel.farwide.BackendServiceInterface
import com.google.firebase.messaging.FirebaseMessaging
import com.garverel.farwide.screens.adapters.FeedTabsAdapter
import com.garverel.farwide.screens.fragments.FeedHomeFragment
import android.app.AlertDialog
import android.content.Intent
import com.facebook.login.LoginManager
import com.garverel.farwide.screens.activities.ImageSliderActivity
import com.garverel.farwide.screens.adapters.RecentSearchesRecyclerAdapter
import android.util.TypedValue
import android.widget.Toast
import androidx.recyclerview.widget.ItemTouchHelper
import com.garverel.farwide.customviews.SwipeHelper
import com.garverel.farwide.screens.adapters.CustomExpandableListAdapter
import com.garverel.farwide.screens.adapters.SavedCollectionsRecyclerAdapter
import android.text.Html
import android.util.Log
import java.net.URLEncoder
import kotlin.jvm.internal.Ref
import kotlinx.serialization.json.content
import kotlinx.serialization.json.JsonArray
import android.content.DialogInterface
import android.view.inputmethod.InputMethodManager
import org.json.JSONObject

/**
 * Bottom-nav explore screen that loads hunting or fishing category suggestions for the current map
 * view, loads the user's saved items and builds the toggleable map-layer list.
 *
 * Each show method sets the visibility of every panel it knows about, so only one search state is
 * on screen at a time.
 */
class ExploreNavFragment : Fragment() {
    /**
     * Activity-scoped and built through Injection's factory in onCreateView, so the map screen and
     * this fragment share one instance; reading it before onCreateView throws because it is
     * lateinit.
     */
    lateinit var mapViewModel: MapViewModel
    /**
     * Replaced on every emission of getInitLineDeepLinkFlagInNav; that observer parses its points
     * only when markerName is not empty.
     */
    var deepLinkDataCustomArea: DeepLinkCustomAreaData = DeepLinkCustomAreaData("", "", "", "", "")

    /**
     * Activity-scoped, so an area-card deep link set elsewhere reaches this fragment through
     * initSourecFromExploreDeepLinkFlag.
     */
    lateinit var areaCardViewModel: AreaCardHolderViewModel
    private lateinit var mapLayersExpandableListView: ExpandableListView
    /**
     * Rebuilt from the keys of mapLayerData each time createMapLayersSuggestionsList runs; group
     * positions from the list adapter index into this list.
     */
    private var mapLayersTitleList: List<String>? = null
    private var mapLayersAdapter: MapLayersExpandableListAdapter? = null

    private lateinit var bottomNav: BottomNavigationView


    /**
     * Events panel state: 0 after closeEventsSuggestionsView, 1 while the events category list is
     * shown (showEventsCategorySuggestions, closeEventstabsView), 2 while the per-category tab
     * layout is shown. The getSourceFromToEvent observer hides llEventTabParent only in states 0
     * and 1.
     */
    var status = 0

    /**
     * Created in attachTabRecyclerAdapter and read by the scroll listener to find the last visible
     * row when deciding whether to page.
     */
    lateinit var eventsRecyclerLayoutManager: LinearLayoutManager
    /**
     * When not empty, the favorite-status observer passes it to setFetchMyFarwideSavedCardsFlag
     * after refreshing the result list.
     */
    var selectedTabType: String = ""
    /**
     * Paging cursor for older events, taken from the server's maxDistance field.
     * fetchEventsTabClick resets it to empty, and fetchOlderEventsTabClick sends it and overwrites
     * it with each page's value.
     */
    var oldestEventDistance: String = ""
    /**
     * Second paging cursor, taken from the server's skip field. It is reset and updated together
     * with oldestEventDistance so both always describe the same page.
     */
    var oldestEventSkip: String = ""
    /**
     * One-shot switch: the first non-empty events page loaded by fetchEventsTabClick sets it false
     * and refreshes collections from the server, and later pages skip that refresh.
     */
    var fetchedData: Boolean = true

    /**
     * Rows of the event category list. A synthetic "View All" row is always first, followed by one
     * row per server category, in the same order as eventsListTabName.
     */
    private val eventsList: ArrayList<JsonObject> = arrayListOf()
    /**
     * Parallel to eventsList: index i holds the category code of row i and of pager page i, so
     * attachAllTabs and fetchOlderEventsTabClick can map a tab position back to a category.
     */
    private val eventsListTabName: ArrayList<String> = arrayListOf()
    /**
     * Shared by reference with EventsTabsClickAdapter, so it is only changed in place. While an
     * older page is loading it can contain one empty JsonObject that acts as the loading row.
     */
    internal val clickedEventsList: ArrayList<JsonObject> = arrayListOf()
    /**
     * Passed as the third list to mapViewModel.setCustomPinsAndAreasList together with the custom
     * pins and areas from the collections response.
     */
    private val allEventsLayersList: ArrayList<JsonObject> = arrayListOf()


    /**
     * Keywords of the searches on screen: showSearchResult pushes each one, the two search-back
     * buttons pop one and strip it from the end of the box text, and clearing the box, tapping it
     * or pressing Cancel empties the stack.
     */
    internal var searchKeywordStack = Stack<String>()




    private val service = BackendApiHandler()
    /**
     * Every request carries a tag ("searchResult", "zeroSearchCat", "zeroSearchOverlays",
     * "autoSuggest" and others), and cancelRequest drops pending work by that same tag.
     */
    internal val apiController = BackendAPIController(service)
    /**
     * Application context, used for the no-result toast in showNoDataFoundError.
     */
    private lateinit var appContext: Context

    /**
     * Category name to overlay list for the state currently shown. fetchMapLayers replaces it with
     * the result of parseMapLayerData when the state changes.
     */
    private var mapLayerData = hashMapOf<String, List<OverlayInfo>>()
    /**
     * Remembered check state per overlay, keyed "category_overlayName" with 0 or 1, for example
     * "Hunting_Public Land" -> 1. It survives state changes and is cleared only when the map layer
     * button is pressed.
     */
    private var mapLayerMasterData = hashMapOf<String, Int>()

    internal var fishingSubCatSelected: Boolean = false


    /**
     * State name of the last map-layer list built. fetchMapLayers rebuilds the list only when the
     * new state name differs, and resetting this to empty forces the next response to rebuild.
     */
    private var previousMapLayerState: String = ""
    /**
     * Set by the waypoint deep link observer and used once by populateCollectionsRecycler, which
     * opens the collection sheet and clears it.
     */
    var sourcefromDeepLink = false
    /**
     * Set true by the deep-link events flag and used once by the events flag observer, which then
     * hides the tab layout instead of showing it.
     */
    private var sourceFromDeepLinkEvent = false

    lateinit var eventsViewPager: ViewPager2
    lateinit var eventsTabLayout: TabLayout
    /**
     * Kept so attachAllTabs can detach the previous mediator before attaching a new one to the
     * same TabLayout and ViewPager2.
     */
    private var eventsTabMediator: TabLayoutMediator? = null
    /**
     * Kept so initFeedScrollDownListener can remove the listener from a previous visit before
     * adding a new one; otherwise each visit would add another pager.
     */
    private var feedScrollListener: RecyclerView.OnScrollListener? = null


    /**
     * True from the moment an older-events request is sent until its response handler runs, so
     * scroll callbacks don't send a second request for the same page.
     */
    internal var isFetchingOlderReq = false
    /**
     * Set when a page returns fewer than 10 events or no array. switchEventsCategory clears it for
     * the new category.
     */
    internal var isEndOfFeedsReached  = false

    private lateinit var eventsSuggAdapter: EventsTypesAdapter
    lateinit var tvChooseSpecies: TextView
    private lateinit var tvBack: TextView

    /**
     * Color resource chosen by the panel last opened: the fishing theme for fishing,
     * fw_green_color otherwise.
     */
    internal var themeColorId: Int = 0
    private lateinit var llEventTabParent: LinearLayout


    lateinit var tvChooseEventss: TextView
    lateinit var eventsOnCLicktabLayout: LinearLayout

    lateinit var expandableListView: CustomExpandableListView

    lateinit var backButtonLayout: ConstraintLayout

    /**
     * Set true after a successful add or remove of a favorite; it is not reset anywhere in this
     * class.
     */
    internal var cardFavoritesChanged = false
    /**
     * Text written back into the search box when a back button returns to the general search
     * layout.
     */
    internal var generalSearchKeyword: String = ""

    /**
     * Trimmed text of the last search submitted from the keyboard's search action.
     */
    internal var typedSearchKeyword: String = ""
    internal var addToRecentSearchFlag: Boolean = false

    /**
     * Reset to false on every tap of the search box. While true, typing neither switches to the
     * suggestion layout nor requests suggestions, and the suggestion panels keep backButtonLayout
     * visible.
     */
    internal var generalSearchActiveFlag: Boolean = false
    internal var mainSearchKeyword: String = ""
    lateinit var fishingSuggestionsListLayout: ConstraintLayout
    lateinit var huntingSuggestionsListLayout: ConstraintLayout
    lateinit var mapLayerSuggestionsListLayout: ConstraintLayout

    /**
     * Touch-down position in the search box, compared on touch-up to tell a tap from a drag.
     */
    private var startX = 0f
    private var startY = 0f

    /**
     * Delay in milliseconds before the auto-suggest request runs; fetchSuggestions posts mRunnable
     * with it after each non-blank text change.
     */
    private val REQUEST_DELAY: Long = 200 // Adjust the delay as needed
    /**
     * A new Handler is created on each fetchSuggestions call; the no-argument constructor binds it
     * to the calling thread's looper, which is the main thread for text-watcher callbacks.
     */
    private var mDelayHandler: Handler? = null

    /**
     * Local copy of the view model's collection names, cleared and refilled in place because
     * SavedCollectionsRecyclerAdapter holds this same list.
     */
    private val collectionNamesList =  ArrayList<CollectionNameInfo>()
    /**
     * Local copy of the view model's uid-to-collection-sequence map, refilled in place for the
     * same reason as collectionNamesList.
     */
    private val uidCollectionHash : MutableMap<String, MutableSet<Int>> = mutableMapOf()



    /**
     * Filled from the "recently-searched-keywords" preference set; RecentSearchesRecyclerAdapter
     * holds this list, so it is refilled in place.
     */
    private var recentSearches = mutableListOf<String>()


    /**
     * The adapter holds this same list, so new suggestions are cleared and added in place rather
     * than replacing the reference.
     */
    internal var autoSuggestionsList: MutableList<JsonElement> = mutableListOf()

    internal var searchCategory = ""


    internal lateinit var autoSuggestionView: LinearLayout
    lateinit var autoSuggestionScrollView: NestedScrollView

    lateinit var generalSearchLayout: ConstraintLayout
    internal lateinit var recentSearchesView: ConstraintLayout
    private lateinit var searchResultLayout: ConstraintLayout
    private lateinit var zeroSearchLayout: ConstraintLayout


    internal lateinit var autoSuggestionRecycler: RecyclerView
    lateinit var recentSearchesRecycler: RecyclerView
    lateinit var savedCollectionsRecycler: RecyclerView

    /**
     * Nullable and not assigned in this class; the favorite-status observer refreshes it only when
     * it is set and the result layout is visible.
     */
    var searchResultRecycler: RecyclerView? = null


    lateinit var clEventsParent: ConstraintLayout
    lateinit var eventsCategoryList: ConstraintLayout
    lateinit var eventsTabRecycler: RecyclerView
    lateinit var tvEventSuggestions: TextView
    lateinit var eventsExpandableRecycler: RecyclerView
    lateinit var btnCloseHuntingSuggestions: ImageView
    lateinit var btnCloseFishingSuggestions: ImageView
    lateinit var btnCloseEventSuggestions: ImageView
    lateinit var btnBackEventsTab: ImageView


    internal lateinit var autoSuggestionRecyclerAdapter : AutoSuggestionRecyclerAdapter
    internal lateinit var eventsTabsClickAdapter: EventsTabsClickAdapter

    internal lateinit var feedViewModel: FeedViewModel
    internal lateinit var searchResultViewModel: SearchResultViewModel

    lateinit var tvNoDataFoundEvent: TextView
    private lateinit var titleList: List<String>

    private lateinit var firebaseAnalytics: FirebaseAnalytics


    lateinit var progressBar: FrameLayout

    lateinit var tvViewAll: TextView
    lateinit var tvHuntingSuggestions: TextView
    lateinit var tvActivityHunting: TextView
    lateinit var tvActivityFishing: TextView

    /**
     * Found in onResume from the fragment with id exploreNavFragment. It stays null until then or
     * if that fragment has no view, so every use goes through ?.
     */
    private var currentBottomSheet : BottomSheetBehavior<View>?=null
    lateinit var searchBarLayout: ConstraintLayout


    lateinit var searchProgressBar: FrameLayout
    internal lateinit var tvSearchBack: TextView
    lateinit var searchBackButtonLayout: ConstraintLayout
    lateinit var separator1: View
    lateinit var separator2: View

    // Runs once the request delay has passed
    private val mRunnable: Runnable = object : Runnable {
        override fun run() {
            // Make the request now that the delay has passed
            AutoSuggestRequestRunnable(this@ExploreNavFragment).run()
        }
    }


    lateinit var searchEditText: EditText
    internal lateinit var ivSearchBack: ImageView
    lateinit var btnSlider: ImageView
    lateinit var btnCloseEventtab: ImageView

    /**
     * Stable-configuration parser created in onCreateView; fetchMapLayers uses it to turn the
     * overlays response into a JsonObject.
     */
    internal lateinit var jsonParser: Json
    lateinit var clickedItemCardView : CardView

    private lateinit var backPressedCallback: OnBackPressedCallback
    private lateinit var searchBackBtnContainer: ConstraintLayout
    internal lateinit var ivBack: ImageView


    /**
     * Runs in a fixed order: get the view models, inflate and bind views, register the LiveData
     * observers and listeners, start the saved-data, events and collections requests, and install
     * the back handler last. The events and collections adapters are created here, so the close
     * and fetch methods that notify them depend on this having run.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // searchResult, areaCard and map view models are scoped to the activity, so other screens
        // see the same flags and data. feedViewModel is scoped to this fragment and is discarded
        // with it.
        searchResultViewModel = ViewModelProvider(requireActivity()).get(SearchResultViewModel::class.java)
        areaCardViewModel = ViewModelProvider(requireActivity()).get(AreaCardHolderViewModel::class.java)
        mapViewModel = ViewModelProvider(
            requireActivity(),
            Injection.provideViewModelFactory(requireActivity())
        ).get(MapViewModel::class.java)
        feedViewModel = ViewModelProvider(this).get(FeedViewModel::class.java)

        val root = inflater.inflate(R.layout.fragment_nav_explore, container, false)




        searchEditText = root.findViewById(R.id.searchText)

        btnSlider = root.findViewById(R.id.btnSlider)
        val btnHunting = root.findViewById<ImageView>(R.id.btnHunting)
        val btnEvents = root.findViewById<ImageView>(R.id.btnEvents)
        val btnFishing = root.findViewById<ImageView>(R.id.btnFishing)
        val btnMapLayer = root.findViewById<ImageView>(R.id.btnMapLayer)
        btnCloseHuntingSuggestions = root.findViewById(R.id.btnCloseHuntingSuggestions)
        btnCloseEventSuggestions = root.findViewById(R.id.btnCloseEventsSuggestions)
        btnCloseFishingSuggestions = root.findViewById(R.id.btnCloseFishingSuggestions)
        autoSuggestionRecycler = root.findViewById(R.id.autoSuggestionRecycler)

        recentSearchesRecycler = root.findViewById(R.id.recentSearchesRecycler)
        btnCloseEventtab = root.findViewById(R.id.btnCloseEventtab)
        btnBackEventsTab = root.findViewById(R.id.btnBackEventsTab)
        mapLayersExpandableListView = root.findViewById(R.id.mapLayersExpandableListView)
        generalSearchLayout = root.findViewById(R.id.generalSearchLayout)
        tvNoDataFoundEvent = root.findViewById(R.id.tvNoDataFoundEvent)
        tvActivityFishing = root.findViewById(R.id.tvActivityFishing)
        tvActivityHunting = root.findViewById(R.id.tvActivityHunting)
        backButtonLayout = root.findViewById(R.id.backButtonLayout)
        searchBackButtonLayout = root.findViewById(R.id.searchBackButtonLayout)
        autoSuggestionScrollView = root.findViewById(R.id.autoSuggestionScrollView)
        autoSuggestionView = root.findViewById(R.id.autoSuggestionView)
        recentSearchesView = root.findViewById(R.id.recentSearchesView)
        searchResultLayout = root.findViewById(R.id.searchResultLayout)
        eventsViewPager = root.findViewById(R.id.eventsViewPager)
        eventsTabRecycler = root.findViewById(R.id.eventsTabRecycler)
        llEventTabParent = root.findViewById(R.id.llEventTabParent)

        eventsTabLayout = root.findViewById(R.id.eventsTabLayout)
        tvViewAll = root.findViewById(R.id.tvViewAll)
        separator2 = root.findViewById(R.id.separator2)
        separator1 = root.findViewById(R.id.separator1)
        jsonParser = Json(JsonConfiguration.Stable)
        ivBack = root.findViewById(R.id.ivBack)
        tvBack = root.findViewById(R.id.tvBack)
        ivSearchBack = root.findViewById(R.id.ivSearchBack)
        tvSearchBack = root.findViewById(R.id.tvSearchBack)
        searchBackBtnContainer = root.findViewById(R.id.searchBackBtnContainer)
        // Green is the default until a hunting, fishing or events panel picks its own color.
        themeColorId = R.color.fw_green_color

        val searchResultTabLayout = root.findViewById<TabLayout>(R.id.searchResultTabLayout)
        val searchResultViewPager = root.findViewById<ViewPager>(R.id.searchResultViewPager)

         firebaseAnalytics = FirebaseAnalytics.getInstance(requireContext())


        val btnCloseMapLayerSuggestions = root.findViewById<ImageView>(R.id.btnCloseMapLayerSuggestions)

        zeroSearchLayout = root.findViewById(R.id.zeroSearchLayout)

        savedCollectionsRecycler = root.findViewById(R.id.savedCollectionsRecycler)

        val createCollectionBtnLayout = root.findViewById<ConstraintLayout>(R.id.createCollectionBtnLayout)
        val farwideCastBtnLayout = root.findViewById<ConstraintLayout>(R.id.farwideCastBtnLayout)

        huntingSuggestionsListLayout = root.findViewById(R.id.huntingSuggestionsList)

        fishingSuggestionsListLayout = root.findViewById(R.id.fishingSuggestionsList)

        mapLayerSuggestionsListLayout = root.findViewById(R.id.mapLayersCategoryList)

        eventsCategoryList = root.findViewById(R.id.eventsCategoryList)

        eventsOnCLicktabLayout = root.findViewById(R.id.eventsOnCLicktabLayout)

        expandableListView = root.findViewById(R.id.huntingExpandableListView)

        eventsExpandableRecycler = root.findViewById(R.id.eventsExpandableRecycler)

        progressBar = root.findViewById(R.id.progressBar)

        searchProgressBar = root.findViewById(R.id.searchProgressBar)

        tvChooseSpecies = root.findViewById(R.id.tvChooseSpecies)

        tvChooseEventss = root.findViewById(R.id.tvChooseEventss)

        tvHuntingSuggestions = root.findViewById(R.id.tvHuntingSuggestions)

        tvEventSuggestions = root.findViewById(R.id.tvEventsSuggestions)

        val loaderImage = root.findViewById<ImageView>(R.id.loader)
        val loaderImageP= root.findViewById<ImageView>(R.id.ivLoaderP)

        searchBarLayout = root.findViewById(R.id.searchBarLayout)



        val viewTreeObserver = searchBarLayout.viewTreeObserver

        // Application context, so the no-result toast does not need the activity.
        appContext = requireActivity().applicationContext

        // Both loader images play the same animated drawable loaded by Glide, one in each progress
        // overlay.
        Glide.with(requireContext()).load(R.drawable.loader).into(loaderImage)
        Glide.with(requireContext()).load(R.drawable.loader).into(loaderImageP)

        Timber.d("Map nav oncreate called")

        // Vertical list for saved collections; its adapter is attached later by
        // populateCollectionsRecycler.
        val layoutManager = LinearLayoutManager(context)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        savedCollectionsRecycler.layoutManager = layoutManager
        

        // Registered against this view's lifecycle. A pending deep-link
        // event hides the tab once and clears that mark. Otherwise status 2 is set and the tab is
        // shown.
        searchResultViewModel.getSourceFromEventsFlag().observe(viewLifecycleOwner, Observer {
            if(it)
            {
                if (sourceFromDeepLinkEvent) {
                    eventsOnCLicktabLayout.visibility = View.GONE
                    sourceFromDeepLinkEvent = false
                } else {
                    status = 2
                    eventsOnCLicktabLayout.visibility = View.VISIBLE
                }

            }

        })

        // Only a true value is stored, so the mark stays set until the events flag observer uses
        // it and clears it.
        searchResultViewModel.getSourceFromDeepLinkEventsFlag().observe(viewLifecycleOwner, Observer {
            if (it)
            {
                sourceFromDeepLinkEvent = it
            }
        })



        // Two observers receive every value of this same LiveData: this one hides the events tab
        // after a delay, and SearchPathObserver handles the same string separately.
        searchResultViewModel.getSourceFromEventsDeepLink().observe(viewLifecycleOwner, SourceFromEventsDeepLinkObserver(this))
        searchResultViewModel.getSourceFromEventsDeepLink().observe(viewLifecycleOwner, SearchPathObserver<String>(this))
       
        // Measures the search bar once after its first layout and stores its height, and that
        // height plus 20 px, for other screens to read. It raises the sheet's peek height to at
        // least bar + navigation bar + 20. Example: bar 120 px, navigation bar 56 px -> peek
        // raised to 196 px if lower, then stored as NavBottomSheetPeekHeight.
        viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Remove the listener to prevent repeated callbacks

                searchBarLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)

                // Get the height in pixels
                val heightInPixels = searchBarLayout.measuredHeight
                Util.putKeyVal("searchLayoutHeight",heightInPixels)

                Util.putKeyVal("BottomSheetPeekHeight",heightInPixels + 20)
                try
                {
                    // The cast throws when no Int is stored under this key; the catch below drops
                    // it, and the sheet peek height is then left unchanged.
                    var navigationBarHeightPixels = Util.getVal("bottomNavigationBarHeight") as Int

                    if (currentBottomSheet!=null)
                    {
                        if (currentBottomSheet?.peekHeight!! < (20 + heightInPixels + navigationBarHeightPixels))
                        {
                            currentBottomSheet?.setPeekHeight(heightInPixels + navigationBarHeightPixels + 20)
                        }
                        Util.putKeyVal("NavBottomSheetPeekHeight", currentBottomSheet!!.peekHeight)
                    }

                }
                catch (e: Exception)
                {
                }
            }
        })

        // The activity's bottom navigation view, looked up once here.
        bottomNav = requireActivity().findViewById(R.id.nav_view)

        val btnCancel = root.findViewById<TextView>(R.id.btnCancel)

        // Starts three loads at once: saved cards and media for the view model, the events tab
        // list with an empty category, and, through attachAdapter, an events category adapter over
        // a still-empty list.
        fetchMyFarwideSavedDataFromServer()

        attachTabRecyclerAdapter()

        attachAdapter()



        // Treats a press as a tap only if the finger moved at most 5 px horizontally and 8 px
        // vertically. A tap on the end drawable clears the box. Other taps open either suggestions
        // or recent searches and expand the sheet. Returning false for everything except the clear
        // tap lets the EditText still take focus and place the cursor.
        searchEditText.setOnTouchListener(object : View.OnTouchListener {
            val toleranceX = 5f  // X-axis tolerance
            val toleranceY = 8f // Y-axis tolerance
            override fun onTouch(v: View, event: MotionEvent): Boolean {

                if (event.action == MotionEvent.ACTION_DOWN) {
                    startX = event.x
                    startY = event.y
                } else if (event.action == MotionEvent.ACTION_UP) {
                    val deltaX = Math.abs(startX - event.x)
                    val deltaY = Math.abs(startY - event.y)

                    if (deltaX <= toleranceX && deltaY <= toleranceY) {

                        val textView = v as TextView
                        generalSearchActiveFlag = false
                        // The end drawable sits in the compound padding, so a tap at or beyond
                        // width - compoundPaddingEnd is on the clear button. Example: width 1000
                        // px and end padding 80 px -> any x of 920 or more clears.
                        if (event.x >= textView.width - textView.compoundPaddingEnd) {
                            textView.text = ""

                            searchEditText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search_graphite,0,0,0)
                            apiController.cancelRequest("searchCat")
                            apiController.cancelRequest("searchResult")
                            // Both cancels stop search requests that are still pending; the
                            // trailing space in "Searched " is part of the value passed to the map
                            // view model.
                            mapViewModel.setLayerToHideType("Searched ")
                            showRecentSearchesLayout()

                            return true
                        } else {
                            if(textView.text.isNotEmpty())
                            {
                                searchEditText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search_graphite,0,R.drawable.close_button,0)
                                apiController.cancelRequest("searchCat")
                                apiController.cancelRequest("searchResult")
                                mapViewModel .setLayerToHideType("Searched ")
                                showAutoSuggestionLayout()
                            }
                            else
                            {
                                searchEditText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search_graphite,0,0,0)
                                populateRecentSearches()
                                showRecentSearchesLayout()
                            }

                            // A tap starts a fresh search path, so the back buttons won't strip
                            // keywords from an earlier search.
                            searchKeywordStack.clear()

                            currentBottomSheet?.state = BottomSheetBehavior.STATE_EXPANDED
                            btnCancel.visibility = View.VISIBLE
                            eventsOnCLicktabLayout.visibility = View.GONE
                        }


                    }
                }

                return false
            }
        })


        // Replaces the event whose _id matches the posted object, so an event edited elsewhere
        // shows its new data in the tab list. The empty loading row is skipped. If several rows
        // match, the last one is replaced. If none match, or parsing throws, the list is left
        // unchanged.
        searchResultViewModel.getInitSetEventIDForEventList().observe(
            viewLifecycleOwner, Observer {
                if (!it.isNullOrEmpty()) {
                    try {
                        val eventID = Util.getStringFromJsonObject(it, "_id")

                        var pos = -1

                        clickedEventsList.forEachIndexed { index, jsonObject ->
                            if (jsonObject.isNotEmpty()) {
                                val id = Util.getStringFromJsonObject(jsonObject, "_id")
                                if (id.contentEquals(eventID))
                                    pos = index
                            }
                        }

                        if (pos >= 0) {
                            clickedEventsList[pos] = it
                            eventsTabsClickAdapter.notifyDataSetChanged()
                        }

                    } catch (e: Exception) {
                    }
                }
            }
        )

        // RecentSuggestedEventsObserver receives every completion value from the feed view model
        // and passes it on as a plain Boolean.
        feedViewModel.getRecentSuggesstedEventsReqCompleteFlag().observe(
            viewLifecycleOwner, RecentSuggestedEventsObserver(this)
        )

        searchBackBtnContainer.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                // Any other zero-search type here only hides the searched layer.
                val activeZeroSearchType  = searchResultViewModel.getCurrentActiveZeroSearchType()

                mapViewModel.setLayerToHideType("Searched ")
                if(activeZeroSearchType == Util.ZERO_SEARCH_CATEGORY_HUNTING)
                {
                    showHuntingCategorySuggestionsLayout()
                }
                else if(activeZeroSearchType == Util.ZERO_SEARCH_CATEGORY_FISHING)
                {
                    showFishingCategorySuggestionsLayout()
                }

            }

        })

        // Maps the tab text to the one-letter category code used by the events requests. "View
        // All" and any unknown title send an empty category.
        eventsTabLayout.addOnTabSelectedListener(object: TabLayout.OnTabSelectedListener{
            override fun onTabSelected(tab: TabLayout.Tab?)

            {

                if(tab!=null)
                {
                    val tabName = tab.text
                    if(!tabName.isNullOrEmpty())
                    {
                        when(tabName.toString())
                        {
                            "Camping" ->
                            {
                                switchEventsCategory("C")

                            }

                            "Hunting" ->
                            {
                                switchEventsCategory("H")
                            }

                            "Fishing" ->
                            {
                                switchEventsCategory("F")
                            }

                            "Others" ->
                            {
                                switchEventsCategory("O")
                            }

                            else ->
                            {
                                switchEventsCategory("")
                            }
                        }
                    }

                }

            }

            // Reselecting the current tab does nothing, so it does not send the category request
            // again.
            override fun onTabReselected(tab: TabLayout.Tab?) {
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
            }
        })

        // Only the keyboard's search action with non-blank text runs a search. The lambda returns
        // false in every case, so the IME action is also left to default handling.
        searchEditText.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                val enteredText = searchEditText.text
                if (TextUtils.getTrimmedLength(enteredText) > 0) {

                    typedSearchKeyword = searchEditText.text.trim().toString()

                    // Drops any auto-suggest request still pending, since a full result is now
                    // being requested.
                    apiController.cancelRequest("autoSuggest")

                    // Clears the back-button flag for typed searches; a suggestion picked from a
                    // category list sets it true instead.
                    searchResultViewModel.setBackButtonFlag(false)

                    searchKeywordStack.push(typedSearchKeyword)

                    eventsOnCLicktabLayout.visibility

                    showSearchResult(typedSearchKeyword)

                    autoSuggestionRecycler.visibility = View.GONE
                    recentSearchesRecycler.visibility = View.GONE
                }
            }
            false
        }




      
        // The zero-search panel with its category buttons is what the sheet shows first.
        zeroSearchLayout.visibility = View.VISIBLE


        // Returns the whole sheet to its starting state: keyboard hidden, box and keyword stack
        // cleared, events panels closed, zero-search type reset, and the sheet half expanded.
        btnCancel.setOnClickListener {
            hideSoftKeyboard(searchEditText)
            searchEditText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search_graphite,0,0,0)
            searchEditText.text.clear()
            searchEditText.clearFocus()
            searchKeywordStack.clear()
            eventsCategoryList.visibility = View.GONE
            eventsOnCLicktabLayout.visibility = View.GONE
            closeEventsSuggestionsView()

            searchResultViewModel.setZeroSearchActiveFlag(false)
            searchResultViewModel.setCurrentActiveZeroSearchType(Util.ZERO_SEARCH_NOT_ACTIVE)
            showZeroSearchLayout()

            currentBottomSheet?.state = BottomSheetBehavior.STATE_HALF_EXPANDED

        }

        btnHunting.setOnClickListener {
            showHuntingCategorySuggestions()
        }

        btnEvents.setOnClickListener {
            showEventsCategorySuggestions()
        }

        btnFishing.setOnClickListener {

            showFishingCategorySuggestions()

        }

        // Opens the map layer panel. It clears the remembered check states so the next response
        // seeds them from the server, and hides the layer list and its error text until that
        // response arrives.
        btnMapLayer.setOnClickListener {

            logFirebaseEvent("EXPLORE_MAPLAYERS","maplayers")

            zeroSearchLayout.visibility = View.GONE
            fishingSuggestionsListLayout.visibility = View.GONE
            huntingSuggestionsListLayout.visibility = View.GONE
            eventsCategoryList.visibility = View.GONE
            mapLayerSuggestionsListLayout.visibility = View.VISIBLE

            progressBar.visibility = View.VISIBLE

            mapLayerMasterData.clear()

            requireView().findViewById<Group>(R.id.mapLayerSearchViewGroup).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.tvNoMapLayerFound).visibility = View.GONE
            fetchMapLayers()



            // Emptying the remembered state name makes the coming response rebuild the list even
            // if the state is unchanged.
            previousMapLayerState = ""
            hideSoftKeyboard(searchEditText)
            searchEditText.clearFocus()

            // Recording the map layers type lets the map-move observer fetch the layers again for
            // the new view.
            searchResultViewModel.setZeroSearchActiveFlag(true)
            searchResultViewModel.setCurrentActiveZeroSearchType(Util.ZERO_SEARCH_CATEGORY_MAPLAYERS)

        }

        // Each close button resets the zero-search flag and type in the view model, so later map
        // moves no longer fetch data for the panel just closed.
        btnCloseHuntingSuggestions.setOnClickListener {
            closeHuntingSuggestionsView()

            searchResultViewModel.setZeroSearchActiveFlag(false)
            searchResultViewModel.setCurrentActiveZeroSearchType(Util.ZERO_SEARCH_NOT_ACTIVE)
        }

        btnCloseEventSuggestions.setOnClickListener {
            closeEventsSuggestionsView()
            searchResultViewModel.setZeroSearchActiveFlag(false)
            searchResultViewModel.setCurrentActiveZeroSearchType(Util.ZERO_SEARCH_NOT_ACTIVE)
        }

        // Closing the tab layout returns to the category list (status 1) but still clears the
        // zero-search type; the back button below does the same.
        btnCloseEventtab.setOnClickListener {
            closeEventstabsView()
            searchResultViewModel.setZeroSearchActiveFlag(false)
            searchResultViewModel.setCurrentActiveZeroSearchType(Util.ZERO_SEARCH_NOT_ACTIVE)

        }
        btnBackEventsTab.setOnClickListener {
            closeEventstabsView()
            searchResultViewModel.setZeroSearchActiveFlag(false)
            searchResultViewModel.setCurrentActiveZeroSearchType(Util.ZERO_SEARCH_NOT_ACTIVE)
        }

        btnCloseFishingSuggestions.setOnClickListener {
            closeFishingSuggestionsView()

            searchResultViewModel.setZeroSearchActiveFlag(false)
            searchResultViewModel.setCurrentActiveZeroSearchType(Util.ZERO_SEARCH_NOT_ACTIVE)

        }

        btnCloseMapLayerSuggestions.setOnClickListener {

            closeMapLayersSuggestionView()
            searchResultViewModel.setZeroSearchActiveFlag(false)
            searchResultViewModel.setCurrentActiveZeroSearchType(Util.ZERO_SEARCH_NOT_ACTIVE)
            // Forgetting the state name makes the next opening of the panel rebuild its list.
            previousMapLayerState=""

        }

        // Returns to the general search layout and puts the earlier general keyword back with the
        // cursor at the end.
        ivBack.setOnClickListener {
            showGeneralSearchLayout()
            searchEditText.setText(generalSearchKeyword)
            searchEditText.setSelection(searchEditText.text.length)
        }

        // Setting the text first lets the text watcher run before showGeneralSearchLayout, so the
        // general layout is the one left on screen.
        tvBack.setOnClickListener {
            searchEditText.setText(generalSearchKeyword)
            searchEditText.setSelection(searchEditText.text.length)
            showGeneralSearchLayout()
        }


        farwideCastBtnLayout.setOnClickListener(SolunarScreensClickListener)

        // Pops the newest keyword. In a hunting or fishing path it returns to that panel without
        // refetching. If the stack was empty it restores the general keyword. Otherwise it strips
        // the popped keyword from the end of the box text and searches the rest. Example: text
        // "elk colorado", popped "colorado" -> "elk" is searched and pushed again. If the text
        // doesn't end with the popped word, it is only trimmed.
        ivSearchBack.setOnClickListener {
            val backResultKeyword  = if (searchKeywordStack.isEmpty()) "" else searchKeywordStack.pop()

            if (searchResultViewModel.getCurrentActiveZeroSearchType() == Util.ZERO_SEARCH_CATEGORY_HUNTING)
            {
                showHuntingCategorySuggestionsLayout()
            }
            else if (searchResultViewModel.getCurrentActiveZeroSearchType() == Util.ZERO_SEARCH_CATEGORY_FISHING)
            {
                showFishingCategorySuggestionsLayout()
            }
            else
            {
                if (backResultKeyword.isEmpty())
                {
                    searchEditText.setText(generalSearchKeyword)
                    searchEditText.setSelection (searchEditText.text.length)
                    showGeneralSearchLayout()
                }
                else
                {
                    var updatedText = searchEditText.text.toString()

                    if (updatedText.isNotEmpty()) {
                        updatedText = updatedText.removeSuffix(backResultKeyword)?.trim().toString()

                    }

                    searchResultViewModel.setBackButtonFlag(false)
                    searchEditText.setText(updatedText)
                    showSearchResult(updatedText)
                }
            }
        }

        // Same steps as the image back button, so tapping the label or the arrow gives the same
        // result.
        tvSearchBack.setOnClickListener {
            val backResultKeyword  = if (searchKeywordStack.isEmpty()) "" else searchKeywordStack.pop()

            if (searchResultViewModel.getCurrentActiveZeroSearchType() == Util.ZERO_SEARCH_CATEGORY_HUNTING)
            {
                showHuntingCategorySuggestionsLayout()
            }
            else if (searchResultViewModel.getCurrentActiveZeroSearchType() == Util.ZERO_SEARCH_CATEGORY_FISHING)
            {
                showFishingCategorySuggestionsLayout()
            }
            else
            {
                if (backResultKeyword.isEmpty())
                {
                    searchEditText.setText(generalSearchKeyword)
                    searchEditText.setSelection (searchEditText.text.length)
                    showGeneralSearchLayout()
                }
                else
                {
                    var updatedText = searchEditText.text.toString()

                    if (updatedText.isNotEmpty()) {
                        updatedText = updatedText.removeSuffix(backResultKeyword)?.trim().toString()

                    }

                    searchResultViewModel.setBackButtonFlag(false)
                    searchEditText.setText(updatedText)
                    showSearchResult(updatedText)
                }
            }
        }



        // The events panel records ZERO_SEARCH_NOT_ACTIVE as its type, so a map move refreshes
        // only the hunting, fishing or map layer panel.
        searchResultViewModel.getHasMapMovedFlag().observe(viewLifecycleOwner, object :
            Observer<Boolean> {
            override fun onChanged(it: Boolean?) {
                // Refetches only while a zero-search panel is active. Other types are ignored.
                if (it == true && searchResultViewModel.getZeroSearchActiveFlag()) {
                    when (searchResultViewModel.getCurrentActiveZeroSearchType()) {
                        Util.ZERO_SEARCH_CATEGORY_HUNTING ->
                        {
                            fetchSearchCategorySuggestions("H")
                        }
                        Util.ZERO_SEARCH_CATEGORY_FISHING ->
                        {
                            fetchSearchCategorySuggestions("F")
                        }
                        Util.ZERO_SEARCH_CATEGORY_MAPLAYERS ->
                        {
                            fetchMapLayers()
                        }
                    }
                }
            }
        })



        // Non-empty text shows the clear icon and, unless a general search is active, opens the
        // suggestion layout. A request is sent only when the trimmed text is non-empty, so "   "
        // opens the layout without a request. Empty text hides the progress overlay, clears the
        // keyword stack and shows recent searches.
        searchEditText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

                if (!s.isNullOrEmpty())

                {
                    searchEditText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search_graphite,0,R.drawable.close_button,0)
                    if (!generalSearchActiveFlag) {
                        showAutoSuggestionLayout()


                    if (TextUtils.getTrimmedLength(s)>0){
                                fetchSuggestions()
                            }
                    }

                }
                else
                {
                    progressBar.visibility = View.GONE
                    searchKeywordStack.clear()
                    searchEditText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search_graphite,0,0,0)
                    showRecentSearchesLayout()
                }


                }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }
        })


        // Uses the view model's cached collections first and contacts the server only when that
        // cache is empty.
        fetchSavedCollections(false)

        createCollectionBtnLayout.setOnClickListener(CreateCollectionClickListener)

        // After a new collection is added, the list is read again from the view model cache rather
        // than fetched from the server.
        searchResultViewModel.getNewCollectionAddedFlag().observe(viewLifecycleOwner, object :
            Observer<Boolean> {
            override fun onChanged(it: Boolean?) {
                if (it == true) {
                    fetchSavedCollections(false)
                }

            }
        })

        // The flag is set back to false before fetching, so each true value leads to exactly one
        // server fetch.
        searchResultViewModel.getRefreshCollectionDataFlag().observe(viewLifecycleOwner,object : Observer<Boolean>{
            override fun onChanged(it: Boolean?) {
                if (it == true) {
                    searchResultViewModel.setRefreshCollectionDataFlag(false)
                    fetchCollectionDataFromServer()
                }
            }

        })

        

        // Refreshes the event rows and hides the tab parent unless the per-category tab layout is
        // the current events state (status 2).
        searchResultViewModel.getSourceFromToEvent().observe(viewLifecycleOwner, object : Observer<Boolean>{
            override fun onChanged(it: Boolean?) {
                if (it == true) {
                    eventsTabsClickAdapter.notifyDataSetChanged()
                    if (status == 1 || status == 0)
                        llEventTabParent.visibility = View.GONE
                }
            }

        })

       


        // A null value would make the !! throw here. The decoded points string is split on commas
        // and each two values are paired. Example: "40.1,-105.2,40.3,-105.4" has 3 commas -> 4
        // values -> points [40.1,-105.2] and [40.3,-105.4]. An odd number of values makes i + 1 go
        // out of range, and the catch below ends the parsing.
        searchResultViewModel.getInitLineDeepLinkFlagInNav().observe(viewLifecycleOwner,object : Observer<DeepLinkCustomAreaData>{
            override fun onChanged(t: DeepLinkCustomAreaData?) {
                deepLinkDataCustomArea = t!!

                if (deepLinkDataCustomArea.markerName.isNotEmpty())
                {
                    try {
                        val area = URLDecoder.decode(deepLinkDataCustomArea.points, "UTF-8")
                        val customAreaPoints = arrayListOf<ArrayList<String>>()
                        val customAreaLatLngArray = arrayListOf<String>()

                        var commaCount = 0
                        for (i in area) {
                            if (i == ',') {
                                commaCount += 1

                            }
                        }
                        if (commaCount >= 0) {
                            for (i in 0..commaCount) {
                                customAreaLatLngArray.add(area.split(",")[i].substringBefore(","))

                            }
                        }
                        // Pair consecutive values into [lat, lng] points
                        for (i in customAreaLatLngArray.indices) {
                            if (i % 2 == 0) {
                                val latLngArray = arrayListOf(customAreaLatLngArray[i], customAreaLatLngArray[i + 1])

                                customAreaPoints.add(latLngArray)
                            }
                        }



                    } catch (e: Exception) {
                    }
                }
            }

        })

        // Acts only while the result layout is showing and its list exists. It resets the flag so
        // one change is handled once, redraws the cards and, for a non-empty tab type, asks the
        // view model to reload saved cards.
        searchResultViewModel.getUidFavStatusChangedFlag().observe(viewLifecycleOwner,object : Observer<Boolean>{
            override fun onChanged(t: Boolean?) {
                if (t == true && searchResultLayout.visibility == View.VISIBLE && searchResultRecycler!= null) {
                    searchResultViewModel.setUidFavStatusChangedFlag(false)

                    searchResultRecycler!!.adapter?.notifyDataSetChanged()

                    if (selectedTabType.isNotEmpty())
                        searchResultViewModel.setFetchMyFarwideSavedCardsFlag(selectedTabType)

                }
            }

        })

        // SearchResultsObserver gets the result pager and tab layout so it can fill them whenever
        // new result JSON is posted.
        searchResultViewModel.getSearchResultJsonData().observe(
            viewLifecycleOwner,
            SearchResultsObserver<Unit>(this,searchResultViewPager,searchResultTabLayout)
        )

        // The View All button searches the fishing string; the fishing panel methods set this same
        // listener again.
        tvViewAll.setOnClickListener {
            showSearchResult(getString(R.string.fw_str_fishing))
        }

        searchResultTabLayout?.addOnTabSelectedListener(ExploreTabSelectedListener(this,searchResultViewPager))

        // Only a true value is stored; populateCollectionsRecycler clears it after opening the
        // collection sheet.
        searchResultViewModel.getInitWayPointDeepLinkFlag().observe(viewLifecycleOwner, Observer {
            if (it) {
                sourcefromDeepLink = it
            }
        })

        // A non-empty uid from an explore deep link loads that area card's details from the
        // server.
        areaCardViewModel.initSourecFromExploreDeepLinkFlag.observe(viewLifecycleOwner,object :Observer<String>{
            override fun onChanged(t: String?) {
                if (!t.isNullOrEmpty())
                {
                    fetchAreaCardContentFromServer(t)
                }
            }

        })


        // Registered last, once the view and all listeners exist, so the back callback is tied to
        // this view's lifecycle.
        handleBackPressed()

        return root
    }

    /**
     * Resets both paging guards before asking for the first page of the new category, so the old
     * category's end-of-feed mark does not block the new list from paging.
     */
    private fun switchEventsCategory(type: String) {
        mapViewModel.setRefreshWayPointLayerFlag(true)
        isFetchingOlderReq = false
        isEndOfFeedsReached = false
        feedViewModel.sendGetRecentSuggesstedEventsRequestToServer(type)
    }

    /**
     * Replaces any earlier listener and pages when the last visible row is within two of the list
     * end. Example: 10 rows, last visible index 8 -> 8 >= 10 - 2, so the next page is requested
     * unless a request is running or the end was reached. RecyclerView also reports a 0,0 scroll
     * after layout, so a short list can page without any scrolling.
     */
    private fun initFeedScrollDownListener() {
        val feedRv = eventsTabRecycler
        feedScrollListener?.let { feedRv.removeOnScrollListener(it) }
        val listener = object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                try {
                    super.onScrolled(recyclerView, dx, dy)

                    val lastVisibleItemPosition = eventsRecyclerLayoutManager.findLastVisibleItemPosition()
                    if (lastVisibleItemPosition >= clickedEventsList.size - 2) { // Fetch older items two items before the end
                        if (isFetchingOlderReq) return
                        if (!isFetchingOlderReq && !isEndOfFeedsReached) {
                            fetchOlderEventsTabClick()
                        }
                    }
                } catch (e: Exception) {
                }
            }
        }
        feedScrollListener = listener
        feedRv.addOnScrollListener(listener)
    }

    /**
     * The callback is enabled from the start and bound to viewLifecycleOwner. While this view
     * exists, back presses reach it before callbacks added earlier and close every activity in the
     * task.
     */
    private fun handleBackPressed() {
        backPressedCallback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Exit the app (closes all activities)
                requireActivity().finishAffinity()
            }
        }

        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, backPressedCallback)
    }

    /**
     * The strategy runs once per page: it turns the stored code into a tab title and, for the page
     * whose code equals the clicked category, scrolls the tab strip and moves the pager there.
     * Example: codes ["View All","F","H"] and category "H" -> page 2 is selected. The old mediator
     * is detached first so only one keeps the tabs and pages in step.
     */
    private fun attachAllTabs(category: String) {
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
            if (eventsListTabName[position] == category) {
                eventsTabLayout.setScrollPosition(position, 0f, true)
                eventsViewPager.currentItem = position
            }
        }

        eventsTabMediator?.detach()
        eventsTabMediator = TabLayoutMediator(eventsTabLayout, eventsViewPager, tabConfigurationStrategy)
        eventsTabMediator?.attach()
    }

    /**
     * Posts the uid to the open API under the "areaCardDetails" tag, so that tag can cancel it.
     */
    private fun fetchAreaCardContentFromServer(uid: String) {
        val data = mutableMapOf("cmd" to "getCardDetailsByUid", "uid" to uid)
        // The card details open through AreaCardContentCallback.
        apiController.post("openapi", data, "areaCardDetails", AreaCardContentCallback(this))
    }

    /**
     * Hides every other panel and shows the result layout with the progress overlay on; the
     * keyboard is hidden and Cancel removed while results load.
     */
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

    /**
     * Shows the fishing panel again without a new request, for the back buttons;
     * showFishingCategorySuggestions is the variant that also fetches.
     */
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
        // Replaces the View All listener each time, so only one handler is ever attached.
        tvViewAll.setOnClickListener {
            showSearchResult(getString(R.string.fw_str_fishing))
        }
        //clears the focus and removes the cursor from the searchview text box
        searchEditText.let { hideSoftKeyboard(it) }
    }

    /**
     * The isAdded guard stops a tap after the fragment has left its activity from touching views.
     * The filter group and no-data text stay hidden until the "F" response arrives, and recording
     * the fishing type lets map moves fetch the panel again.
     */
    private fun showFishingCategorySuggestions() {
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
        fetchSearchCategorySuggestions("F")

        tvViewAll.setOnClickListener {
            showSearchResult(getString(R.string.fw_str_fishing))
        }

        //clears the focus and removes the cursor from the searchview text box
        searchEditText.let { hideSoftKeyboard(it) }
        searchResultViewModel.setZeroSearchActiveFlag(true)
        themeColorId = R.color.fishingThemeColor
        searchResultViewModel.setCurrentActiveZeroSearchType(Util.ZERO_SEARCH_CATEGORY_FISHING)
    }

    // ***************** Events In Thea Area ******************
    private fun showEventsCategorySuggestions() {
        if (!isAdded) {
            return
        }
        status = 1
        tvNoDataFoundEvent.visibility = GONE
        mapViewModel.setRefreshWayPointLayerFlag(true)
        logFirebaseEvent("EXPLORE_EVENTS", "events")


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
        // While a general search is active, the back button stays visible so the user can return
        // to it.
        if (!generalSearchActiveFlag) {
            backButtonLayout.visibility = GONE
        }

        tvEventSuggestions.visibility = VISIBLE
        eventsCategoryList.visibility = VISIBLE
        progressBar.visibility = VISIBLE
        btnCloseEventSuggestions.visibility = VISIBLE
        requireView().findViewById<TextView>(R.id.btnCancel).visibility =
            GONE

        fetchSearchEventsSuggestions()
        initFeedScrollDownListener()


        searchResultViewModel.setZeroSearchActiveFlag(true)
        themeColorId = R.color.fw_green_color
        searchResultViewModel.setCurrentActiveZeroSearchType(Util.ZERO_SEARCH_NOT_ACTIVE)
    }

    // ******************** Show on Click Tab  *******************
    private fun showEventsOnClickTabLayout(categoryData: JsonObject) {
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
        val category = Util.getStringFromJsData(categoryData, arrayListOf("category"), "")
        feedViewModel.sendGetRecentSuggesstedEventsRequestToServer(category)


        searchResultViewModel.setZeroSearchActiveFlag(true)
        themeColorId = R.color.fw_green_color
        searchResultViewModel.setCurrentActiveZeroSearchType(Util.ZERO_SEARCH_NOT_ACTIVE)
    }

    // ---------------- on tabclick backen code -----------------

    private fun fetchOlderEventsTabClick() {
        try {
            // An empty entry is appended as the loading row; the response handler removes this
            // row itself, wherever it is then (or nothing, if the list was rebuilt meanwhile).
            val loadingRow = JsonObject(emptyMap())
            clickedEventsList.add(loadingRow)
            // Sends the insert notice after the current scroll callback ends, since RecyclerView
            // objects to adapter changes made while it is dispatching a scroll.
            eventsTabRecycler.post {
                eventsTabsClickAdapter.notifyItemInserted(clickedEventsList.size - 1)
            }

            isFetchingOlderReq = true
            // Tab names here are the stored codes. Position 0 holds "View All", which is sent as
            // an empty category; position 2 holding "H" sends "H".
            val selectedTabName = eventsListTabName[eventsTabLayout.selectedTabPosition]
            val actualCategory: String = if (selectedTabName.contentEquals("View All")) {
                ""
            } else {
                selectedTabName
            }

            apiController.post(
                path = "event",
                params = mutableMapOf(
                    "cmd" to "getOlderSuggestedEvents",
                    "distance" to oldestEventDistance,
                    "skip" to oldestEventSkip,
                    "category" to actualCategory
                ),
                requestTag = "getOlderSuggestedEvents",
                completionHandler = { resp: String ->
                    // Remove the loading row
                    val loadingRowPosition = clickedEventsList.indexOfFirst { it === loadingRow }
                    if (loadingRowPosition >= 0) {
                        clickedEventsList.removeAt(loadingRowPosition)
                        eventsTabsClickAdapter.notifyItemRemoved(loadingRowPosition)
                    }
                    val respObj = Util.convertStringToJson(resp)
                    if (Util.getIntFromJsData(respObj, "errorCode", -1) == 0) {
                        val data = Util.getJsonObjectFromJsData(respObj, "data")
                        val olderEventsArr = Util.getJsonArrayFromJsData(data, "event_data")
                        // Both cursors are replaced by the values in this page, so the next
                        // request continues after the events just added.
                        oldestEventSkip = Util.getStringFromJsData(data, arrayListOf("skip"), "")
                        oldestEventDistance =
                            Util.getStringFromJsData(data, arrayListOf("maxDistance"), "")
                        if (olderEventsArr != null) {
                            for (element in olderEventsArr) {
                                clickedEventsList.add(element.jsonObject)
                            }
                        }
                        // The backend sends 10 events a page: a shorter page is the last one.
                        if (olderEventsArr == null || olderEventsArr.size < 10) isEndOfFeedsReached = true
                        eventsTabsClickAdapter.notifyDataSetChanged()
                    }
                    isFetchingOlderReq = false
                }
            )

        } catch (e: Exception) {
            Timber.e("%s", e.message)
        }
    }


    /**
     * Starts a category from scratch: empties the shared list, resets both cursors and shows
     * progress. An empty reply hides the list. A non-empty one clears the list again, in case it
     * changed while waiting, before adding the new events.
     */
    private fun fetchEventsTabClick(category: String) {
        clickedEventsList.clear()
        eventsTabsClickAdapter.notifyDataSetChanged()
        progressBar.visibility = VISIBLE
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
                val eventDataArr = Util.getJsonArrayFromJsData(data, "event_data")
                oldestEventSkip = Util.getStringFromJsData(data, arrayListOf("skip"), "")
                oldestEventDistance =
                    Util.getStringFromJsData(data, arrayListOf("maxDistance"), "")
                if (eventDataArr == null || eventDataArr.isEmpty()) {
                    eventsTabRecycler.visibility = GONE
                } else {
                    eventsTabRecycler.visibility = VISIBLE
                    clickedEventsList.clear()
                    for (i in 0 until eventDataArr.size) {
                        clickedEventsList.add(eventDataArr[i].jsonObject)
                    }
                    if (fetchedData) {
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

    /**
     * Vertical list over clickedEventsList. Tapping an event keeps its card view, refreshes the
     * waypoint layer and profile data, hands the event to the view model and opens the event
     * details sheet expanded. It ends by asking for recent events with an empty category.
     */
    private fun attachTabRecyclerAdapter() {
        eventsRecyclerLayoutManager =
            LinearLayoutManager(requireContext())
        eventsRecyclerLayoutManager.orientation = LinearLayoutManager.VERTICAL
        eventsTabRecycler.layoutManager = eventsRecyclerLayoutManager

        eventsTabsClickAdapter = EventsTabsClickAdapter(
            requireContext(),
            clickedEventsList
        ) { eventData: JsonObject, cvParent: CardView, accessPoints: String, notes: String ->


            clickedItemCardView = cvParent

            mapViewModel.setRefreshWayPointLayerFlag(true)

            val _id = Util.getStringFromJsData(eventData, arrayListOf("_id"), "")
            val name = Util.fromHtml(Util.getStringFromJsData(eventData, arrayListOf("name"), ""))
            val eventIcon = Util.getStringFromJsData(eventData, arrayListOf("event_map_id"), "")




            feedViewModel.sendGetMyFeedProfileDataRequestToServer("")


            // SHOW BOTTOM SHEET
			searchResultViewModel.setInitFromEventName(name)
			searchResultViewModel.initFromAccessPoint = eventData
			searchResultViewModel.setInitExploreHideEventIconOnClick(eventIcon)
            // Opens the events details sheet expanded; 800 is passed as Util.showBottomSheet's
            // second argument.
            Util.showBottomSheet(
                Util.FarwideBottomSheets.EVENTS_DETAILS_BOTTOMSHEET.sheetName,
                800,
                BottomSheetBehavior.STATE_EXPANDED,
                Util.BottomSheetFlags.UNCHANGED,
                Util.BottomSheetFlags.FALSE
            )
        }
        eventsTabRecycler.adapter = eventsTabsClickAdapter

        feedViewModel.sendGetRecentSuggesstedEventsRequestToServer("")
    }


    /**
     * Clears the rows but not the tab names; closeEventsSuggestionsView clears both. On success
     * with data it puts the synthetic "View All" row first, appends each server category with its
     * tab code in the same order, and rebuilds the adapter. An empty array or an error shows the
     * no-data text.
     */
    private fun fetchSearchEventsSuggestions() {
        eventsList.clear()
        val params = mutableMapOf(
            "cmd" to "getEventCategoryInfo"
        )
        val responseListener = { responseBodyString: String ->
            val json = Util.convertStringToJson(responseBodyString)
            if (Util.getIntFromJsData(json, "errorCode", -1) == 0) {
                val jArr = Util.getJsonArrayFromJsData(json, "data")
                if (jArr == null || jArr.isEmpty()) {
                    tvNoDataFoundEvent.visibility = View.VISIBLE
                    eventsExpandableRecycler.visibility = View.GONE
                } else {
                    eventsExpandableRecycler.visibility = View.VISIBLE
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


    /**
     * Creates a new adapter over eventsList. A row click builds one FeedHomeFragment page per row,
     * so page i matches eventsListTabName[i], then attaches the tabs with the clicked category
     * selected and switches to the tab layout.
     */
    private fun attachAdapter() {
        eventsSuggAdapter =
            EventsTypesAdapter(requireContext(), eventsList) { categoryData: JsonObject ->
                val category =
                    Util.getStringFromJsData(categoryData, arrayListOf("category"), "")

                val eventsTabsItemsFragments = arrayListOf<Fragment>()

                for (i in eventsList.indices) {
                    eventsTabsItemsFragments.add(FeedHomeFragment.newInstance())
                }

                eventsViewPager.adapter = FeedTabsAdapter(requireActivity(), eventsTabsItemsFragments)


                attachAllTabs(category)
                showEventsOnClickTabLayout(categoryData)


            }
        val eventsLayoutManager = LinearLayoutManager(requireContext())
        eventsLayoutManager.orientation = LinearLayoutManager.VERTICAL
        eventsExpandableRecycler.layoutManager = eventsLayoutManager
        eventsExpandableRecycler.adapter = eventsSuggAdapter
    }

    /**
     * The expandable list is INVISIBLE rather than GONE while the "H" request runs, so the panel
     * keeps its layout until the response makes the list visible.
     */
    private fun showHuntingCategorySuggestions() {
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
        if (!generalSearchActiveFlag) {
            backButtonLayout.visibility = View.GONE
        }
        tvHuntingSuggestions.visibility = View.VISIBLE
        huntingSuggestionsListLayout.visibility = View.VISIBLE
        eventsCategoryList.visibility = View.GONE
        view!!.findViewById<CustomExpandableListView>(R.id.huntingExpandableListView).visibility = View.INVISIBLE
        progressBar.visibility = View.VISIBLE

        btnCloseHuntingSuggestions.visibility = View.VISIBLE
        view!!.findViewById<TextView>(R.id.btnCancel).visibility = View.GONE
        fetchSearchCategorySuggestions("H")
		// Recording the hunting type makes the map-move observer call
		// fetchSearchCategorySuggestions("H") after later map moves.
		searchResultViewModel.zeroSearchActiveFlag = true
        themeColorId = R.color.fw_green_color
		searchResultViewModel.currentActiveZeroSearchType = Util.ZERO_SEARCH_CATEGORY_HUNTING
    }

    /**
     * Logs a select_content event whose bundle has one entry. Example: ("EXPLORE_FISHING",
     * "fishing") -> bundle {EXPLORE_FISHING: "fishing"}.
     */
    internal fun logFirebaseEvent(keyName: String, value: String) {
        val bundle = Bundle()
        bundle.putString(keyName, value)
        firebaseAnalytics.logEvent("select_content", bundle)
    }

    /**
     * Subscribes this device to the messaging topic; the success listener is empty.
     */
    internal fun subscribeToTopic(strTopic: String) {

        FirebaseMessaging.getInstance().subscribeToTopic(strTopic)
            .addOnSuccessListener { }
    }

    /**
     * Shows the hunting panel again with the list from the last response and no new request, for
     * the back buttons after a result opened from that panel.
     */
    private fun showHuntingCategorySuggestionsLayout() {
        if (!isAdded) return
        fishingSuggestionsListLayout.visibility = View.GONE
        mapLayerSuggestionsListLayout.visibility = View.GONE
        hideSoftKeyboard(searchEditText)
        searchEditText.clearFocus()
        zeroSearchLayout.visibility = View.GONE
        generalSearchLayout.visibility = View.GONE
        searchResultLayout.visibility = View.GONE
        autoSuggestionScrollView.visibility = View.GONE
        recentSearchesView.visibility = View.GONE
        autoSuggestionView.visibility = View.GONE
        val tvNoDataFound : TextView = view?.findViewById(R.id.tvNoDataFound)!!
        tvNoDataFound.visibility = View.GONE

        tvChooseSpecies.visibility = View.GONE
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

    /**
     * Shows the recent searches list inside the suggestion scroll view, keeps Cancel visible and
     * clears the stored search result in the view model.
     */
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
        searchResultViewModel.clearSearchResult()

    }

    /**
     * Also hides the events tab layout, so typing while events are open moves the sheet to
     * suggestions.
     */
    private fun showAutoSuggestionLayout() {
        if (!isAdded) return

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
     * Shows only the zero-search panel with its category buttons and hides Cancel; the flags in
     * the view model are left to the caller.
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

    /**
     * Shows the general search layout alone and hides Cancel.
     */
    internal fun showGeneralSearchLayout(){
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

    /**
     * An empty preference set returns early and leaves any earlier list on screen. Otherwise the
     * list is refilled from the set, and the adapter is created on the first call and only
     * notified after that. Tapping a keyword puts it in the box and runs a full search.
     */
    private fun populateRecentSearches(){

        val activity = requireActivity()

        val searchedKeywordsSet = Util.getRecentStringsFromSharedPrefSet(activity, "recently-searched-keywords")

        if(searchedKeywordsSet.isEmpty()){
            return
        }

        recentSearches.clear()
        recentSearches.addAll(searchedKeywordsSet)

        val context = this@ExploreNavFragment.context
        val linearLayoutManager = LinearLayoutManager(context)
        linearLayoutManager.orientation = LinearLayoutManager.VERTICAL

        recentSearchesRecycler.layoutManager = linearLayoutManager

        if (recentSearchesRecycler.adapter != null) {
            (recentSearchesRecycler.adapter as RecentSearchesRecyclerAdapter).notifyDataSetChanged()
        } else {
            recentSearchesRecycler.adapter = RecentSearchesRecyclerAdapter(requireContext(), recentSearches) { clickedSuggestion ->
                searchEditText.setText(clickedSuggestion)
                showSearchResult(clickedSuggestion)
                recentSearchesView.visibility = View.GONE
                autoSuggestionView.visibility = View.GONE
            }
        }
    }

    /**
     * With false, the view model cache is copied into the adapter-owned lists and the server is
     * asked only when it holds no collection names; true always goes to the server.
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

    /**
     * Asks the server for all collections. With errorCode 0 and data present it hands pins and
     * areas to the map, lets the view model parse the collections, copies them into the
     * adapter-owned lists and redraws. An errorMsg containing "RCP" in any case lowers the popup
     * count and shows a session-expired dialog that logs out.
     */
    internal fun fetchCollectionDataFromServer(){

        val postData = mutableMapOf("cmd" to "fetchUserFavoritesCollectionDetails", "fetch_all" to "true")

        apiController.post("api", postData, "userCollections"){inResponse->

            Timber.d("DEBUG-->Collection api result -->  %s", inResponse)

            Util.convertStringToJson(inResponse)
            try {
                val jsObj = Util.convertStringToJson(inResponse)

                val errorCode = Util.getIntFromJsData(jsObj, "errorCode", -1)

                val dataJson = Util.getJsonObjectFromJsData(jsObj, "data")

                if (errorCode==0 && dataJson.isNotEmpty()){
                    collectionNamesList.clear()
                    uidCollectionHash.clear()

                    val customPinList = Util.getJsonArrayFromJsData(dataJson, "custom_pins").toMutableList() as ArrayList<JsonElement>
                    val customAreaList = Util.getJsonArrayFromJsData(dataJson, "custom_area").toMutableList() as ArrayList<JsonElement>

                    mapViewModel.setCustomPinsAndAreasList(customPinList, customAreaList, allEventsLayersList)

                    searchResultViewModel.processAndStoreCollectionsData(dataJson)

                    collectionNamesList.addAll(searchResultViewModel.collectionNamesList)
                    uidCollectionHash.putAll(searchResultViewModel.uidCollectionSeqHash)

                    populateCollectionsRecycler()

                } else if (jsObj.containsKey("errorMsg")){
                    val errorMessage = Util.getStringFromJsonObject(jsObj, "errorMsg")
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
     * Lowers the stored popup count by one if above zero. Example: 3 -> 2, and 0 stays 0. apply()
     * writes in the background.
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

    /**
     * Shows a dialog with a single OK button that back or outside taps can't dismiss. With
     * redirectFlag, OK marks the user logged out, clears cookies, view model data and the Facebook
     * login, closes every activity and starts ImageSliderActivity.
     */
    private fun showErrorAlertDialog(strTitle: String, strMessage: String, redirectFlag: Boolean){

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
            setCancelable(false)
            setOnShowListener { }
        }

        alertDialog?.show()

    }


    /**
     * The adapter is created once over the shared lists and only notified after that. Tapping a
     * collection opens its sheet half expanded and pushes the explore sheet onto the screen stack.
     * Swiping row 0 offers no button, so only the rows after it show Delete.
     */
    private fun populateCollectionsRecycler()
    {
        if (savedCollectionsRecycler.adapter != null)
        {
            (savedCollectionsRecycler.adapter as SavedCollectionsRecyclerAdapter).notifyDataSetChanged()
        } else
        {
            savedCollectionsRecycler.adapter = SavedCollectionsRecyclerAdapter(requireContext(), collectionNamesList, uidCollectionHash, false, "", {selectedItem: CollectionNameInfo, _ : View ->
                searchResultViewModel.setClickedCollectionInfo(selectedItem)

                Timber.e("Clicked Collection %s", selectedItem.collectionName)
                Util.showBottomSheet(
                    Util.FarwideBottomSheets.COLLECTION_DETAILS_BOTTOMSHEET.sheetName,
                    200,
                    BottomSheetBehavior.STATE_HALF_EXPANDED,
                    Util.BottomSheetFlags.TRUE,
                    Util.BottomSheetFlags.TRUE
                )
                Util.pushScreen(Util.FarwideBottomSheets.EXPLORE_NAV_BOTTOMSHEET.sheetName)
                selectedItem.collectionName?.let {
                    logFirebaseEvent("EXPLORE_COLLECTION",
                        it
                    )
                }

            }, null)
            //recycler view item delete after swipe to left
            val itemTouchHelper =
                ItemTouchHelper(object : SwipeHelper(savedCollectionsRecycler, false) {
                    override fun instantiateUnderlayButton(position: Int): List<UnderlayButton> {
                        if (position == 0) {
                            return listOf()
                        } else {
                            val deleteButton = deleteButton(position)
                            return listOf(deleteButton)
                        }
                    }
                })
            itemTouchHelper.attachToRecyclerView(savedCollectionsRecycler)
        }
        // A pending waypoint deep link opens the collection sheet for a "My Collection" entry
        // built here, and clearing the flag means this happens once.
        if (sourcefromDeepLink) {
            searchResultViewModel.setClickedCollectionInfo(CollectionNameInfo("My Collection",0,0))
            Util.showBottomSheet(
                Util.FarwideBottomSheets.COLLECTION_DETAILS_BOTTOMSHEET.sheetName, 200, BottomSheetBehavior.STATE_HALF_EXPANDED,
                Util.BottomSheetFlags.TRUE, Util.BottomSheetFlags.TRUE
            )
            sourcefromDeepLink = false
            Util.pushScreen(Util.FarwideBottomSheets.EXPLORE_NAV_BOTTOMSHEET.sheetName)
        }


    }

    /**
     * The position is captured when the button is built. Pressing it shows progress, then asks for
     * confirmation if the collection still holds cards, or deletes at once if it is empty.
     */
    private fun deleteButton(position : Int) : SwipeHelper.UnderlayButton
    {
        return SwipeHelper.UnderlayButton(
            requireContext(),
            "Delete",
            14.0f,
            android.R.color.holo_red_light,
            object : SwipeHelper.UnderlayButtonClickListener {
                override fun onClick() {
                    progressBar.visibility = View.VISIBLE
                    val clickedItem = collectionNamesList.get(position)
                    if (searchResultViewModel.getCollectionUIDsByCollectionSeq(clickedItem.collectionSeq).isNotEmpty()) {
                        showDeleteCollectionAlert(clickedItem, position)
                    } else {
                        sendDeleteCollectionRequestToServer(clickedItem, position)
                    }
                }
            }
        )
    }
    /**
     * On errorCode 0 it removes the row at the captured position, stores the shortened list in the
     * view model, sets the view model's refresh flag and animates the removal. A removal that
     * throws is logged. Any other code shows a toast, and progress is hidden in both cases.
     */
    private fun sendDeleteCollectionRequestToServer(
        clickedItem: CollectionNameInfo,
        position: Int
    ) {
        val inputs = mutableMapOf<String, String>("cmd" to "deleteCollection", "collection_seq" to clickedItem.collectionSeq.toString())
        apiController.post("api_v2",inputs,"deleteCollection",{ jsonData: String ->
            val responseObject = Util.convertStringToJson(jsonData)
            if (Util.getIntFromJsData(responseObject, "errorCode", -1) == 0) {

                if (collectionNamesList.isNotEmpty())
                {

                    try
                    {
                        searchResultViewModel.refreshCollectionDataFlag = true
                        collectionNamesList.removeAt(position)
                        searchResultViewModel.collectionNamesList = collectionNamesList
                        savedCollectionsRecycler.adapter?.notifyItemRemoved(position)
                    } catch (e : Exception)
                    {
                        Timber.e("%s", e.message)
                    }

                }
            } else {
                Toast.makeText(context, "Failed to delete collection.", Toast.LENGTH_SHORT).show()
            }
            progressBar.visibility = View.GONE

        })
    }

    /**
     * Only calls the superclass; all view setup happens in onCreateView.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    /**
     * Returns to the zero-search panel and drops a pending category request; the caller resets the
     * zero-search flags.
     */
    private fun closeFishingSuggestionsView() {

        zeroSearchLayout.visibility = View.VISIBLE
        generalSearchLayout.visibility = View.GONE
        fishingSuggestionsListLayout.visibility = View.GONE
        progressBar.visibility = View.GONE
        searchEditText.clearFocus()
        apiController.cancelRequest("zeroSearchCat")
    }

    private fun closeHuntingSuggestionsView()
    {
        zeroSearchLayout.visibility = View.VISIBLE
        generalSearchLayout.visibility = View.GONE
        huntingSuggestionsListLayout.visibility = View.GONE
        progressBar.visibility = View.GONE
        searchEditText.clearFocus()
        apiController.cancelRequest("zeroSearchCat")
    }
    /**
     * Sets status 0 and empties both category lists before notifying the adapter.
     * eventsSuggAdapter is lateinit, so this depends on attachAdapter having run in onCreateView.
     */
    private fun closeEventsSuggestionsView()
    {
        status = 0
        zeroSearchLayout.visibility = View.VISIBLE
        generalSearchLayout.visibility = View.GONE
        eventsCategoryList.visibility = View.GONE
        progressBar.visibility = View.GONE
        eventsList.clear()
        eventsListTabName.clear()
        eventsSuggAdapter.notifyDataSetChanged()
        searchEditText.clearFocus()
        apiController.cancelRequest("zeroSearchCat")

    }

    /**
     * Goes back from the per-category tabs to the category list and sets status 1.
     */
    private fun closeEventstabsView(){
        status = 1
        generalSearchLayout.visibility = View.GONE
        eventsCategoryList.visibility = View.VISIBLE
        eventsOnCLicktabLayout.visibility = View.GONE
        progressBar.visibility = View.GONE
        searchEditText.clearFocus()
        apiController.cancelRequest("zeroSearchCat")
    }

    /**
     * Drops a pending overlays request and sets the map view model's hide-layer flag to true.
     */
    private fun closeMapLayersSuggestionView()
    {
        zeroSearchLayout.visibility = View.VISIBLE
        generalSearchLayout.visibility = View.GONE
        mapLayerSuggestionsListLayout.visibility = View.GONE
        progressBar.visibility = View.GONE
        searchEditText.clearFocus()
        apiController.cancelRequest("zeroSearchOverlays")
        mapViewModel.setHideLayerFlag(true)
    }

    /**
     * Converts density-independent pixels with the display metrics. Example: 16 dp on a screen
     * with density 2.0 -> 32 px.
     */
    fun dpToPx(context: Context, valueInDp: Float): Float {
        val metrics = context.resources.displayMetrics
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, valueInDp, metrics)
    }

    /**
     * The cast works for maps from mutableMapOf, which creates a LinkedHashMap, a HashMap
     * subclass. The group order then follows insertion, so the caller's headers and groupTitles,
     * both from the same keys, line up by position. An empty map returns early and leaves the
     * previous adapter in place.
     */
    internal fun createCategorySuggestionsList(
        expandableListView: CustomExpandableListView,
        groupHeaders: ArrayList<String>,
        groupValuesMap: Map<String, List<String>>
    )
    {
        val listData = groupValuesMap as HashMap<String, List<String>>
        if (listData.isEmpty()) {
            return
        }
        val groupTitles = ArrayList(listData.keys)
        titleList = groupTitles

        val listAdapter = CustomExpandableListAdapter(requireContext().applicationContext, groupHeaders, listData)

        expandableListView.setAdapter(listAdapter)

        expandableListView.setOnGroupExpandListener(object : ExpandableListView.OnGroupExpandListener {
            override fun onGroupExpand(groupPosition: Int) {

            }
        })

        expandableListView.setOnGroupCollapseListener(object : ExpandableListView.OnGroupCollapseListener {
            override fun onGroupCollapse(groupPosition: Int) {

            }
        })

        expandableListView.setOnChildClickListener(object : ExpandableListView.OnChildClickListener {
            override fun onChildClick(parent: ExpandableListView, v: View, groupPosition: Int, childPosition: Int, id: Long): Boolean {
                // The child is looked up by group key, then by position. Example: keys
                // ["Deer","Elk"], groupPosition 1, childPosition 0 -> the first value under "Elk"
                // is searched.
                val selected = listData[groupTitles[groupPosition]]!![childPosition]
                searchResultViewModel.backButtonFlag = true
                showSearchResult(selected)

                return false
            }
        })
        expandableListView.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {

                // Hides the keyboard when a touch on the list ends; returning false lets the list
                // still handle the touch.
                if (event.action == MotionEvent.ACTION_UP) {
                    hideSoftKeyboard(expandableListView)
                }
                return false
            }
        })

    }

    /**
     * Posts mRunnable on a new Handler after REQUEST_DELAY, so the suggestion request starts 200
     * ms after the text change.
     */
    private fun fetchSuggestions() {
        mDelayHandler = Handler()
        mDelayHandler?.postDelayed(mRunnable, REQUEST_DELAY)
    }

    /**
     * Shows a toast with the searched text, hides the progress overlay and returns to the
     * zero-search panel.
     */
    internal fun showNoDataFoundError(searchText: String?) {
        eventsOnCLicktabLayout.visibility = View.GONE
        Toast.makeText(
            appContext,
            "Your search \"${searchText}\" did not match any of our data." ,
            Toast.LENGTH_SHORT
        ).show()
        progressBar.visibility = View.GONE
        showZeroSearchLayout()
    }

    /**
     * INVISIBLE rather than GONE keeps the close button's space in the header while it can't be
     * tapped.
     */
    internal fun showHuntingSuggestionsLayout() {
        huntingSuggestionsListLayout.visibility = View.VISIBLE
        zeroSearchLayout.visibility = View.GONE
        recentSearchesView.visibility = View.GONE
        autoSuggestionScrollView.visibility = View.GONE
        btnCloseHuntingSuggestions.visibility = View.INVISIBLE
        generalSearchLayout.visibility = View.GONE
        searchResultLayout.visibility = View.GONE
        tvChooseSpecies.visibility = View.VISIBLE
    }

    /**
     * Pushes the keyword, hides the keyboard, cancels any suggestion request and GETs results
     * around the stored map position. Example: "elk hunting" encodes to "elk+hunting". The box is
     * sent as NE lat, NE lng, SW lat, SW lng. The Ref starts empty and is shared with
     * SearchResultHandler.
     */
    internal fun showSearchResult(searchText: String) {
        val searchResultRef = Ref.ObjectRef<String>()
        searchResultRef.element = ""


        val cancelBtn = view!!.findViewById<TextView>(R.id.btnCancel)
        cancelBtn.visibility = View.GONE

        searchEditText.setCompoundDrawablesWithIntrinsicBounds(
            R.drawable.ic_search_graphite,
            0,
            R.drawable.close_button,
            0
        )
        searchEditText.setSelection(searchEditText.text.length)
        hideSoftKeyboard(searchEditText)
        apiController.cancelRequest("autoSuggest")

        searchKeywordStack.push(searchText)
        progressBar.visibility = View.VISIBLE
        val encodedQueryText = URLEncoder.encode(searchText, "UTF-8")

        val lastLocationValues = searchResultViewModel.lastLocationValues
        val searchUrl =
            "?cmd=getSearchResults&query=" + encodedQueryText + "&fetchLR=true&lat=" + lastLocationValues.curCenter.latitude + "&lon=" +
                    lastLocationValues.curCenter.longitude + "&zl=" + lastLocationValues.zoomLevel + "&bb=" + lastLocationValues.neBBLatLng.latitude + "," + lastLocationValues.neBBLatLng.longitude + "," + lastLocationValues.swBBLatLng.latitude + "," + lastLocationValues.swBBLatLng.longitude
        apiController.get(
            "openapi",
            searchUrl,
            "searchResult",
            SearchResultHandler(this, searchResultRef, searchText)
        )
    }

    /**
     * Requests overlays for the stored map center. An empty, unparsable or error reply, missing
     * data or a missing state name shows the no-layers message. A new state rebuilds the list and
     * restores remembered check states. The same state only hides progress.
     */
    private fun fetchMapLayers() {
        val lastLocationValues = searchResultViewModel.lastLocationValues
        val mapLayerUrl = "?cmd=getSuggestedOverlays&lat=" + lastLocationValues.curCenter.latitude + "&lon=" +
                            lastLocationValues.curCenter.longitude
        Log.d("FARWIDE", mapLayerUrl)
        apiController.get("openapi", mapLayerUrl, "zeroSearchOverlays") { response: String? ->
            if (response.isNullOrEmpty()) {
                return@get
            }
            try {
                Log.d("FARWIDE MAPLAYERS~~>>", response)
                // A reply that isn't valid JSON becomes an empty object, so it takes the no-layers
                // branch instead of throwing.
                val responseJson = try {
                    jsonParser.parseJson(response).jsonObject
                } catch (e: Exception) {
                    JsonObject(emptyMap())
                }
                if (responseJson.isEmpty()){
                    showMapLayerAlertMessage()
                } else if (responseJson.containsKey("errorMsg") && responseJson["errorMsg"]?.content?.isNotEmpty() == true) {
                    showMapLayerAlertMessage()
                } else {
                    val data = responseJson["data"]?.jsonObject
                    if (data.isNullOrEmpty()) {
                        showMapLayerAlertMessage()
                    } else {
                        val stateName = Util.getStringFromJsonObject(data, "state_name")
                        if (stateName.isEmpty()) {
                            showMapLayerAlertMessage()
                        } else {
                            val errorTextView = view!!.findViewById<TextView>(R.id.tvNoMapLayerFound)
                            errorTextView.visibility = View.GONE
                            if (!previousMapLayerState.contentEquals(stateName)){
                                logFirebaseEvent("EXPLORE_MAPLAYERS_REGION", stateName)
                                val title = view!!.findViewById<TextView>(R.id.tvMapLayerTitle)
                                title.text = "Showing Data for $stateName"
                                val stateCode = Util.getStringFromJsonObject(data, "stcd")
                                searchResultViewModel.currentStateCode = stateCode
                                mapLayerData.clear()
                                // The parsed map replaces the old one;
                                // updateSelectedStateFromMapLayerMasterData then applies the
                                // remembered check states to it.
                                mapLayerData =  searchResultViewModel.parseMapLayerData(data)
                                updateSelectedStateFromMapLayerMasterData()
                                searchResultViewModel.refreshMapLayerDataFlag = true
                                createMapLayersSuggestionsList()
                                // The list group is shown only if the map layer panel is still
                                // open, so a late reply doesn't show it over another panel.
                                if (zeroSearchLayout.visibility != View.VISIBLE &&
                                    mapLayerSuggestionsListLayout.visibility == View.VISIBLE) {
                                            view!!.findViewById<Group>(R.id.mapLayerSearchViewGroup)
                                                .visibility = (View.VISIBLE)
                                }
                            }
                            // Stored even when the state did not change, so the next reply is
                            // compared with this one.
                            previousMapLayerState = stateName
                            progressBar.visibility = View.GONE
                        }
                    }

                }
            } catch (e: Exception) {
                Timber.e(
                    "Exception occurred while parsing map layer data. Exception message-> %s",
                    e.message
                )
            }
        }
    }

    /**
     * The dialog has one button, placed in the negative slot; pressing it sends the delete. The
     * dialog can't be cancelled, and the button gets 20 px side margins once it is shown.
     */
    private fun showDeleteCollectionAlert(selectedCollection: CollectionNameInfo, position: Int){
        val alertDialog = AlertDialog.Builder(requireActivity())
        alertDialog.setTitle(getString(R.string.delete_collection_title))
        alertDialog.setMessage(getString(R.string.delete_collection_message))
        alertDialog.setNegativeButton(R.string.str_ok
        ) { _, _ ->
            sendDeleteCollectionRequestToServer(selectedCollection, position)
        }
        val alertD = alertDialog.create()
        alertD.setCancelable(false)
        alertD.setOnShowListener { arg0 ->
            requireContext()
            val dialog = arg0 as AlertDialog
            dialog.window
            val btnNegative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
            val layoutParam = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            layoutParam.setMargins(20, 0, 20, 0)
            btnNegative.layoutParams = layoutParam
        }
        alertD.show()
    }

    /**
     * On the first reply after the panel opens, the server's isChecked values seed the remembered
     * states. On later replies, remembered keys overwrite the server values and unknown keys are
     * stored as 0. Example: "Fishing_Lakes" remembered as 1 comes back checked, and a new overlay
     * starts unchecked in the remembered map.
     */
    private fun updateSelectedStateFromMapLayerMasterData() {


        if (mapLayerMasterData.isEmpty()){
            for (entry in mapLayerData) {
                val category = entry.key
                entry.value.forEach {
                    val mapLayerText = "${category}_${it.overlayName}"
                    mapLayerMasterData[mapLayerText] = it.isChecked
                }
            }
        } else {
            for (entry in mapLayerData) {
                val category = entry.key
                entry.value.forEach {
                    val mapLayerText = "${category}_${it.overlayName}"
                    if (mapLayerMasterData.containsKey(mapLayerText)){
                        it.isChecked =  mapLayerMasterData[mapLayerText] ?: 0
                    } else {
                        mapLayerMasterData[mapLayerText] = 0
                    }
                }
            }
        }
    }

    /**
     * Shows the no-layers text, hides the layer list and the progress overlay.
     */
    private fun showMapLayerAlertMessage() {
        val infoMsg = Html.fromHtml("There are no <b>Map Layers</b> in your current map view. Try expanding your map view or navigating to a different area.",Html.FROM_HTML_MODE_LEGACY)
        val errorTextView = view!!.findViewById<TextView>(R.id.tvNoMapLayerFound)
        errorTextView.text = (infoMsg)
        view!!.findViewById<TextView>(R.id.tvNoMapLayerFound).visibility = View.VISIBLE
        view!!.findViewById<Group>(R.id.mapLayerSearchViewGroup).visibility = View.GONE
        progressBar.visibility = View.GONE
    }

    /**
     * Runs only for "H" or "F"; any other code returns before a request. A reply with an empty
     * data array or any errorCode key shows the no-data message. A species object builds the
     * hunting groups, and otherwise the categories array builds the fishing groups under the state
     * banner. Each group holds its array's values as strings.
     */
    private fun fetchSearchCategorySuggestions(selectedBottomTab: String) {
        if(selectedBottomTab.isEmpty()) {
            return
        }
        searchResultViewModel.setBackButtonFlag(true)
        progressBar.visibility = View.VISIBLE

        var selectedSearchCat = ""
        lateinit var noDataFoundTextView: TextView
        when (selectedBottomTab) {
            "H" -> {
                selectedSearchCat = "hunting"
                noDataFoundTextView = requireView().findViewById<TextView>(R.id.tvNoDataFound)
            }
            "F" -> {
                selectedSearchCat = "fishing"
                noDataFoundTextView = requireView().findViewById<TextView>(R.id.tvNoFishingDataFound)
            }
            else -> {
                return
            }
        }

        val dataNotFoundMessage = Html.fromHtml("There are no <b>${if (selectedBottomTab == "H") "Hunting Areas" else "Fishing Waterbodies"}</b> in your current map view. Try expanding your map view or navigating to a different area.", Html.FROM_HTML_MODE_LEGACY)
        val lastLoc = searchResultViewModel.getLastLocationValues()
        val catSearchUrl =
            "?cmd=getSearchResults&query=$selectedSearchCat&fetchLR=true&lat=${lastLoc.curCenter.latitude}&lon=${lastLoc.curCenter.longitude}&zl=${lastLoc.zoomLevel}&bb=${lastLoc.neBBLatLng.latitude},${lastLoc.neBBLatLng.longitude},${lastLoc.swBBLatLng.latitude},${lastLoc.swBBLatLng.longitude}"
        Log.d("FARWIDE", catSearchUrl)

        apiController.get("openapi", catSearchUrl, "zeroSearchCat") { response ->
            if (response.isNullOrEmpty()) return@get

            try {
                val jsonResponse = Util.convertStringToJson(response)

                // This branch also hides the hunting list and the fishing filter group, whichever
                // category was asked for.
                if (Util.getJsonArrayFromJsData(jsonResponse, "data").isEmpty() || jsonResponse.contains("errorCode")) {
                    noDataFoundTextView.text = dataNotFoundMessage
                    noDataFoundTextView.visibility = View.VISIBLE
                    progressBar.visibility = View.GONE
                    val fishingCatGroup: Group = requireView().findViewById(R.id.fishingCatSearchViewGroup)
                    fishingCatGroup.visibility = View.GONE
                    expandableListView.visibility = View.GONE
                    return@get
                }

                val suggestionsObject = Util.getJsonObjectFromJsData(jsonResponse, "suggestions")
                if (suggestionsObject.isEmpty()) {
                    noDataFoundTextView.text = dataNotFoundMessage
                    noDataFoundTextView.visibility = View.VISIBLE
                    progressBar.visibility = View.GONE
                    val fishingCatGroup: Group = requireView().findViewById(R.id.fishingCatSearchViewGroup)
                    fishingCatGroup.visibility = View.GONE
                    return@get
                }

                noDataFoundTextView.visibility = View.GONE

                // A reply with a species object fills the hunting list. Only array entries become
                // groups, so other kinds of values are skipped.
                if(suggestionsObject.containsKey("species")){
                    val speciesObject = Util.getJsonObjectFromJsData(suggestionsObject, "species")
                    val dataMap: MutableMap<String, List<String>> = mutableMapOf()

                    for ((groupKey, jsonElement) in speciesObject) {
                        if (jsonElement is JsonArray) {
                            val valuesList = jsonElement.jsonArray.map { it.content }
                            dataMap[groupKey] = valuesList
                        }
                    }
                    val gpList = ArrayList<String>(dataMap.keys)
                    createCategorySuggestionsList(expandableListView, gpList, dataMap)

                    // Make sure the search category suggestion list is visible
                    if (zeroSearchLayout.visibility != View.VISIBLE) {
                        if (huntingSuggestionsListLayout.visibility == View.VISIBLE) {
                            huntingSuggestionsListLayout.visibility = View.VISIBLE
                            expandableListView.visibility = View.VISIBLE
                            searchEditText.clearFocus()
                            // Stores "H" under searchCategory for code that reads it elsewhere.
                            Util.putKeyVal("searchCategory", "H")
                        }
                    }
                }else{
                    val dataMap: MutableMap<String, List<String>> = mutableMapOf()

                    val stateName = Util.getStringFromJsonObject(suggestionsObject, "st_banner")
                    logFirebaseEvent("EXPLORE_FISHING_REGION", stateName)
                    val tv = requireView().findViewById<TextView>(R.id.tvTitle)
                    tv.text = "Showing filters for $stateName"

                    val categories = Util.getJsonArrayFromJsData(suggestionsObject, "categories")
                    // Groups from all category objects go into one map, so a later object with the
                    // same key replaces an earlier group.
                    for (categoryElement in categories) {
                        val categoryObj = categoryElement.jsonObject
                        for ((groupKey, jsonElement) in categoryObj) {
                            if (jsonElement is JsonArray) {
                                val valuesList = jsonElement.jsonArray.map { it.content }
                                dataMap[groupKey] = valuesList
                            }
                        }
                    }

                    if(dataMap.isEmpty()) {
                        noDataFoundTextView.text = dataNotFoundMessage
                        noDataFoundTextView.visibility = View.VISIBLE
                        progressBar.visibility = View.GONE
                        val fishingCatGroup: Group = requireView().findViewById(R.id.fishingCatSearchViewGroup)
                        fishingCatGroup.visibility = View.GONE
                        return@get
                    }

                    // Build group headers list from keys of dataMap
                    val gpList = arrayListOf<String>()
                    gpList.addAll(dataMap.keys)
                    val fishingExpandableListView =
                        requireView().findViewById<CustomExpandableListView>(R.id.fishingExpandableListView)
                    createCategorySuggestionsList(fishingExpandableListView, gpList, dataMap)
                    // Make sure the search category suggestion list is visible
                    if(zeroSearchLayout.visibility!= View.VISIBLE) {
                        if(fishingSuggestionsListLayout.visibility== View.VISIBLE) {
                            val fishingCatGroup: Group =
                                requireView().findViewById(R.id.fishingCatSearchViewGroup)
                            fishingCatGroup.visibility = View.VISIBLE
                        }
                    }
                }
                // Hide progress bar
                progressBar.visibility = View.GONE
            } catch (e: Exception) {
                Timber.e("%s", e.message)
            }
        }
    }

    /**
     * Loads the user's saved cards, media and points; a non-empty data object is handed to the
     * view model, and anything else is ignored.
     */
    private fun fetchMyFarwideSavedDataFromServer() {
        val params = mutableMapOf("cmd" to "getSavedCardMediaAndPoiOfUser")

        apiController.post("api", params, "myFarwide") { response ->
            val jsonResponse = Util.convertStringToJson(response)
            val jsonObject = Util.getJsonObjectFromJsData(jsonResponse, "data")

            if (jsonObject.isNotEmpty()) {
                searchResultViewModel.processAndStoreUserSavedCardMediaAndPoiData(jsonObject)
            }
        }
    }

    /**
     * Pushes the explore sheet onto the screen stack, then builds a new adapter over mapLayerData
     * if it has any groups. The checkbox callback and a row click both write the new state to
     * mapLayerData and mapLayerMasterData and set the view model's refresh flag. A row click
     * toggles: 1 -> 0, and any other value -> 1.
     */
    private fun createMapLayersSuggestionsList(){
        Util.pushScreen(Util.FarwideBottomSheets.EXPLORE_NAV_BOTTOMSHEET.sheetName)
        mapLayersTitleList = ArrayList(mapLayerData.keys)
        if(mapLayersTitleList.isNullOrEmpty()){
           return
        }

        mapLayersAdapter = MapLayersExpandableListAdapter(requireContext().applicationContext, mapLayersTitleList!!,
            mapLayerData) { isChecked, groupPosition, childPosition ->
                // handle selection/deselection
                val gpName = mapLayersTitleList!![groupPosition]
                val overlayName = mapLayerData[gpName]!![childPosition].overlayName
                if (isChecked) {
                    mapLayerData[gpName]!![childPosition].isChecked = 1
                } else {
                    mapLayerData[mapLayersTitleList!![groupPosition]]!![childPosition].isChecked = 0
                }
                val mapLayerKey = "${gpName}_${overlayName}"
                mapLayerMasterData[mapLayerKey] = mapLayerData[gpName]!![childPosition].isChecked
                Log.d("TAG,", "State = $isChecked Clicked: ${(mapLayersTitleList as ArrayList<String>)[groupPosition]} -> ${mapLayerData[(mapLayersTitleList as ArrayList<String>)[groupPosition]]!![childPosition]}")
                searchResultViewModel.setRefreshMapLayerDataFlag(true)
        }

        mapLayersExpandableListView.setAdapter(mapLayersAdapter)

        mapLayersExpandableListView.setOnGroupExpandListener { }
        mapLayersExpandableListView.setOnGroupCollapseListener { }
        mapLayersExpandableListView.setOnChildClickListener(object:
            ExpandableListView.OnChildClickListener {
            override fun onChildClick(
                parent: ExpandableListView?,
                view: View?,
                groupPosition: Int,
                childPosition: Int,
                id: Long
            ): Boolean {
                val groupName = mapLayersTitleList!![groupPosition]
                val comboKey = "${groupName}_${mapLayerData[groupName]!![childPosition].overlayName}"
                mapLayerData[mapLayersTitleList!![groupPosition]]!![childPosition].isChecked = if(mapLayerData[mapLayersTitleList!![groupPosition]]!![childPosition].isChecked == 1) 0 else 1

                mapLayersAdapter!!.notifyDataSetChanged()
                searchResultViewModel.setRefreshMapLayerDataFlag(true)
                mapLayerMasterData[comboKey] =  mapLayerData[groupName]!![childPosition].isChecked
                return false
            }
        })
    }

    /**
     * Looks up the bottom sheet behavior on each resume. BottomSheetBehavior.from throws if that
     * view has no such behavior, and a missing fragment or view leaves currentBottomSheet null.
     */
    override fun onResume() {
        super.onResume()
        currentBottomSheet = requireActivity().let { fragActivity ->
            val fragment =
                fragActivity.supportFragmentManager.findFragmentById(R.id.exploreNavFragment)
            fragment?.view?.let {
                BottomSheetBehavior.from(it)
            }
        }
        logFirebaseEvent("EXPLORE", "1")
    }

    /**
     * Same reset as the Cancel button, for callers outside this class; the half-expanded state is
     * set only when a sheet behavior was found.
     */
    fun clearScreenOnResume() {
        hideSoftKeyboard(searchEditText)
        searchEditText.setCompoundDrawablesWithIntrinsicBounds(
            R.drawable.ic_search_graphite,
            0,
            0,
            0
        )
        searchEditText.text.clear()
        searchEditText.clearFocus()
        searchKeywordStack.clear()
        eventsCategoryList.visibility = View.GONE
        eventsOnCLicktabLayout.visibility = View.GONE
        closeEventsSuggestionsView()
        searchResultViewModel.setZeroSearchActiveFlag(false)
        searchResultViewModel.setCurrentActiveZeroSearchType(Util.ZERO_SEARCH_NOT_ACTIVE)
        showZeroSearchLayout()
        currentBottomSheet?.let {
            currentBottomSheet?.state = BottomSheetBehavior.STATE_HALF_EXPANDED
        }
    }

    /**
     * requestFocus gives the view focus as a side effect, which is why callers call clearFocus
     * afterwards. The keyboard is hidden only if the view accepts focus.
     */
    private fun hideSoftKeyboard(view: View) {
        if (view.requestFocus()) {
            val imm =
                requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    /**
     * Shows the keyboard with SHOW_IMPLICIT once the view takes focus.
     */
    private fun showSoftKeyboard(view: View) {
        if (view.requestFocus()) {
            val imm =
                requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
        }
    }

    /**
     * Adds the card to collection 0. errorCode is read as an Int and stays -1 if it is missing or
     * another type. On 0 it marks the uid a favorite, redraws the list and asks for a saved-cards
     * reload under "Hunting"; otherwise the server's errorMsg is shown.
     */
    internal fun saveCardAsFavorite(
        cardJs: JsonObject,
        uid: String,
        activityType: String,
        cardId: String,
        parent: RecyclerView
    ) {
        progressBar.visibility = View.VISIBLE
        val params = mutableMapOf<String, String>()
        params["cmd"] = "makeFavorite"
        params["unique_id"] = uid
        params["card_id"] = cardId
        params["collection_seq"] = "0"

        apiController.post(
            "api",
            params,
            "addToCollection"
        ) {
            val js = if (!it.isNullOrEmpty()) {
                JSONObject(it)
            } else JSONObject()
            var errorCode: Int = -1;
            try {
                errorCode = js.get("errorCode") as Int
            } catch (e: Exception) {

            }
            if (errorCode != 0) {
                val errorMsg = js.getString("errorMsg")
                Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show()
            } else {
                cardFavoritesChanged = true
                searchResultViewModel.updateUidFavStatus(cardJs, uid, true)
                parent.adapter?.notifyDataSetChanged()
                searchResultViewModel.setFetchMyFarwideSavedCardsFlag("Hunting")
            }
            progressBar.visibility = View.GONE
        }
    }

    /**
     * Asks before removing a card that is in other collections. "Yes" deletes it from all of them,
     * and "Cancel" only closes the dialog; back or outside taps don't.
     */
    private fun showAlertDialog(
        cardJs: JsonObject,
        uid: String,
        activityType: String,
        parent: RecyclerView,
        collectionSeqSet: Set<Int>
    ) {
        if (!isAdded) return;
        val builder = AlertDialog.Builder(requireActivity())
        builder.setTitle("Remove from collections")
        builder.setMessage("This card will be removed from all the collections. Do you want to continue?")
        builder.setPositiveButton("Yes") { dialogInterface: DialogInterface, i: Int ->
            performDeleteFavoriteApi(
                cardJs,
                uid,
                activityType,
                parent,
                deleteFromAll = true,
                collectionSeqSet
            )
        }
        builder.setNegativeButton("Cancel") { dialogInterface: DialogInterface, _: Int ->
            dialogInterface.dismiss()
        }

        val dialog = builder.create()
        dialog.setCancelable(false)
        dialog.setOnShowListener { dial ->
            val context = this.requireContext()
            val dialog = dial as AlertDialog
            dialog.window
            val cancelButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
            val layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            layoutParams.setMargins(20, 0, 20, 0)
            cancelButton.layoutParams = layoutParams
        }
        dialog.show()
    }

    /**
     * Deletes from collection 0 alone when the card is in no other collection, and asks first
     * otherwise. Examples: {} or {0} -> direct delete with collection_seq 0; {3} or {0, 3} ->
     * confirmation, then delete from all.
     */
    internal fun removeFromFavorites(
        cardJs: JsonObject,
        uid: String,
        activityType: String,
        parent: RecyclerView
    ) {
        val collectionSeqSet = searchResultViewModel.getUidCollectionsSet(uid)
        if (collectionSeqSet.size > 1 || (collectionSeqSet.size == 1 && !collectionSeqSet.contains(
                0
            ))
        ) {
            showAlertDialog(cardJs, uid, activityType, parent, collectionSeqSet)
        } else {
            performDeleteFavoriteApi(
                cardJs,
                uid,
                activityType,
                parent,
                deleteFromAll = false,
                collectionSeqSet
            )
        }
    }

    /**
     * Sends either delete_from_all or collection_seq 0. On errorCode 0 it clears the favorite flag
     * in the view model, removes the uid from all collections or just from collection 0, redraws
     * and asks for a saved-cards reload under "Hunting".
     */
    private fun performDeleteFavoriteApi(
        cardJs: JsonObject,
        uid: String,
        activityType: String,
        parent: RecyclerView,
        deleteFromAll: Boolean,
        collectionSeqSet: Set<Int>
    ) {
        val changedCardJs = JSONObject(cardJs.toString())
        changedCardJs.put("isFav", false)

        val params = if (deleteFromAll) {
            mutableMapOf<String, String>(
                "cmd" to "deleteFavorite",
                "unique_id" to uid,
                "delete_from_all" to "true",
                "card_type" to activityType
            )
        } else {
            mutableMapOf<String, String>(
                "cmd" to "deleteFavorite",
                "unique_id" to uid,
                "collection_seq" to "0",
                "card_type" to activityType
            )
        }

        apiController.post(
            "api",
            params,
            "deleteFavorite"
        ) {
            val js = JSONObject(it)
            var errorCode: Int = -1;
            try {
                errorCode = js.get("errorCode") as Int
            } catch (e: Exception) {

            }
            if (errorCode != 0) {
                val errorMsg = js.getString("errorMsg")
                Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show()
            } else {
                cardFavoritesChanged = true
                searchResultViewModel.updateUidFavStatus(cardJs, uid, false)
                if (deleteFromAll) {
                    searchResultViewModel.removeUidFromAllCollections(uid)
                } else {
                    searchResultViewModel.removeCardFromCollectionHash(0, uid)
                }
                parent.adapter?.notifyDataSetChanged()
                searchResultViewModel.setFetchMyFarwideSavedCardsFlag("Hunting")
            }
            progressBar.visibility = View.GONE
        }
    }
}

/**
 * Hides the events tab 1500 ms after an events deep link arrives. A later show within that window is overridden
 * when the delayed hide runs. Handler() uses the looper of the calling thread.
 */
class SourceFromEventsDeepLinkObserver(private val navFragment: ExploreNavFragment): Observer<String> {
    /**
     * Null or empty values are ignored; each non-empty value schedules its own hide.
     */
    override fun onChanged(it: String?) {
        if (!it.isNullOrEmpty()) {
            val res  = Runnable {
                navFragment.eventsOnCLicktabLayout.visibility = View.GONE
            }
            Handler().postDelayed(res,1500)
        }
    }

}

/**
 * Rebuilds the events list from the feed view model on every emission (EventsObserver does the work).
 */
class RecentSuggestedEventsObserver(private val navFrag: ExploreNavFragment): Observer<Boolean> {
    /**
     * A null value counts as false, so EventsObserver always receives a non-null Boolean.
     */
    override fun onChanged(value: Boolean?) {
        EventsObserver<Unit>(navFrag).onChanged(value == true)
    }

}

