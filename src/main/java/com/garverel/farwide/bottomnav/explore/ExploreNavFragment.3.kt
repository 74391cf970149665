package com.garverel.farwide.bottomnav.explore

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ExpandableListView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import androidx.viewpager2.widget.ViewPager2
import com.bumptech.glide.Glide
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.tabs.TabLayout
import com.google.firebase.analytics.FirebaseAnalytics
import com.garverel.farwide.BackendAPIController
import com.garverel.farwide.BackendService
import com.garverel.farwide.DeepLinkCustomAreaData
import com.garverel.farwide.Injection
import com.garverel.farwide.R
import com.garverel.farwide.Util
import com.garverel.farwide.customviews.CustomExpandableListView
import com.garverel.farwide.screens.mapview.MapViewModel
import com.garverel.farwide.screens.viewmodels.AreaCardHolderViewModel
import com.garverel.farwide.screens.viewmodels.FeedViewModel
import com.garverel.farwide.screens.viewmodels.SearchResultViewModel
import java.net.URLDecoder
import java.util.ArrayList
import java.util.HashMap
import java.util.Stack
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonConfiguration
import kotlinx.serialization.json.JsonObject
import timber.log.Timber

class ExploreNavFragment : Fragment() {
    
    lateinit var tvSearchBack: TextView

    var themeColorId = 0

    lateinit var mapViewModel : MapViewModel

    private var mapLayerMasterData = HashMap<String, Int>()

    lateinit var btnBackEventsTab : ImageView

    /**
     * Null until a sheet is assigned; every use here goes through safe calls or a null check.
     */
    private var currentBottomSheet : BottomSheetBehavior<View>?=null
    private lateinit var bottomNav : BottomNavigationView

    private var previousMapLayerState = ""

    private var startX = 0f
    private var startY = 0f

    private lateinit var tvBack: TextView

    var generalSearchKeyword : String = ""

    var typedSearchKeyword : String = ""

    private lateinit var zeroSearchLayout : ConstraintLayout

    /**
     * Cached event objects identified by their "_id" field; updates replace entries in place.
     */
    val clickedEventsList = ArrayList<JsonObject>()

    /**
     * Keywords submitted via the IME search action, most recent on top. Cleared whenever editing
     * restarts or the text becomes empty.
     */
    var searchKeywordStack = Stack< String >()

    

    private lateinit var llEventTabParent : LinearLayout

    

    private lateinit var appContext : Context

    private lateinit var searchResultViewModel : SearchResultViewModel

    lateinit var areaCardViewModel : AreaCardHolderViewModel

    lateinit var ivBack : ImageView

    lateinit var progressBar: FrameLayout

    lateinit var ivSearchBack : ImageView

    lateinit var searchProgressBar: FrameLayout

    lateinit var tvNoDataFoundEvent : TextView

    lateinit var tvHuntingSuggestions: TextView

    private lateinit var firebaseAnalytics : FirebaseAnalytics

    lateinit var tvEventSuggestions: TextView

    lateinit var separator1 : View

    lateinit var separator2 : View

    lateinit var searchEditText : EditText

    lateinit var tvViewAll: TextView

    lateinit var backButtonLayout: ConstraintLayout

    lateinit var tvChooseSpecies : TextView

    lateinit var searchBarLayout: ConstraintLayout

    lateinit var huntingSuggestionsListLayout: ConstraintLayout

    lateinit var fishingSuggestionsListLayout : ConstraintLayout 

    lateinit var tvChooseEventss: TextView

    lateinit var mapLayerSuggestionsListLayout : ConstraintLayout

    lateinit var eventsCategoryList : ConstraintLayout

    private lateinit var autoSuggestionRecycler: RecyclerView

    lateinit var btnSlider : ImageView

    lateinit var btnCloseHuntingSuggestions : ImageView

    lateinit var btnCloseEventSuggestions: ImageView

    lateinit var btnCloseFishingSuggestions: ImageView

    lateinit var recentSearchesRecycler: RecyclerView

    lateinit var btnCloseEventtab: ImageView

    private lateinit var mapLayersExpandableListView :ExpandableListView

    lateinit var eventsTabLayout:TabLayout

    lateinit var eventsViewPager: ViewPager2

    lateinit var eventsExpandableRecycler: RecyclerView

    lateinit var generalSearchLayout: ConstraintLayout

    lateinit var eventsOnCLicktabLayout : LinearLayout

    private lateinit var searchResultLayout: ConstraintLayout

    val apiController = BackendAPIController(BackendService.service)

    lateinit var expandableListView:CustomExpandableListView

    lateinit var feedViewModel: FeedViewModel

    lateinit var autoSuggestionScrollView: NestedScrollView

    lateinit var savedCollectionsRecycler : RecyclerView

    var generalSearchActiveFlag = false

    lateinit var searchBackButtonLayout: ConstraintLayout

    lateinit var autoSuggestionView : LinearLayout

    private lateinit var searchBackBtnContainer: ConstraintLayout

    lateinit var recentSearchesView : ConstraintLayout

    lateinit var eventsTabRecycler: RecyclerView

    var searchResultRecycler: RecyclerView? = null

    lateinit var jsonParser : Json

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Activity-scoped ViewModels are shared with other fragments of the same activity;
        // FeedViewModel below is scoped to this fragment only.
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
        // Holds a color resource id, not a resolved color value.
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

        // The application context is kept so it stays valid beyond this fragment's lifecycle.
        appContext = requireActivity().applicationContext

        Glide.with(requireContext()).load(R.drawable.loader).into(loaderImage)
        Glide.with(requireContext()).load(R.drawable.loader).into(loaderImageP)

        Timber.d("Map nav oncreate called")

        val layoutManager = LinearLayoutManager(context)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        savedCollectionsRecycler.layoutManager = layoutManager
        

        // Registered against the activity's lifecycle rather than this view's. A pending deep-link
        // event hides the tab once and clears that mark. Otherwise status 2 is set and the tab is
        // shown.
        searchResultViewModel.getSourceFromEventsFlag().observe(requireActivity(), Observer {
            if(it)
            {
                if (getSourceFromDeepLinkEvent()) {
                    eventsOnCLicktabLayout.visibility = View.GONE
                    setSourceFromDeepLinkEvent(false)
                } else {
                    setStatus(2)
                    eventsOnCLicktabLayout.visibility = View.VISIBLE
                }

            }

        })

        // Only true is forwarded, so this observer sets the deep-link mark but never clears it.
        searchResultViewModel.getSourceFromDeepLinkEventsFlag().observe(requireActivity(), Observer {
            if (it)
            {
                setSourceFromDeepLinkEvent(it)
            }
        })



        searchResultViewModel.getSourceFromEventsDeepLink().observe(requireActivity(), SourceFromEventsDeepLinkObserver(this))
       
        // Runs once, after the first layout pass, when the search bar has a measured height. It
        // removes itself so later layouts don't overwrite the stored values.
        viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                // Remove the listener to prevent repeated callbacks

                searchBarLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)

                // Get the height in pixels
                val heightInPixels = searchBarLayout.measuredHeight
                Util.putKeyVal("searchLayoutHeight",heightInPixels)

                // The stored peek height is the bar height plus a 20 px margin. For example, a bar
                // 120 px high stores 140.
                Util.putKeyVal("BottomSheetPeekHeight",heightInPixels + 20)
                try
                {
                    // If "bottomNavigationBarHeight" was never stored or isn't an Int, this cast
                    // throws. The catch below then skips the peek-height adjustment.
                    var navigationBarHeightPixels = Util.getVal("bottomNavigationBarHeight") as Int

                    if (currentBottomSheet!=null)
                    {
                        // Only raises the peek height, never lowers it. The minimum is bar +
                        // navigation bar + 20. For example, 120 + 150 + 20 = 290 px, so a sheet
                        // already peeking at 300 keeps 300.
                        if (currentBottomSheet?.peekHeight!! < (20 + heightInPixels + navigationBarHeightPixels))
                        {
                            currentBottomSheet?.setPeekHeight(heightInPixels + navigationBarHeightPixels + 20)
                        }
                        // Records the peek height the sheet actually ended up with, which may
                        // exceed the minimum above.
                        Util.putKeyVal("NavBottomSheetPeekHeight", currentBottomSheet!!.peekHeight)
                    }

                }
                catch (e: Exception)
                {
                }
            }
        })

        // Looked up in the activity's view hierarchy, not in this fragment's root.
        bottomNav = requireActivity().findViewById(R.id.nav_view)

        val btnCancel = root.findViewById<TextView>(R.id.btnCancel)

        fetchMyFarwideSavedDataFromServer()

        attachTabRecyclerAdapter()

        attachAdapter()



        // A touch counts as a tap only if the finger moved at most 5 px horizontally and 8 px
        // vertically between down and up. Drags and scrolls fall through unchanged.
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
                        // Taps inside the end compound padding (the close icon area) clear the
                        // field. For example, with width 400 and end padding 60, any x >= 340
                        // clears. The check applies whether or not the close drawable is currently
                        // shown.
                        if (event.x >= textView.width - textView.compoundPaddingEnd) {
                            textView.text = ""

                            searchEditText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search_graphite,0,0,0)
                            apiController.cancelRequest("searchCat")
                            apiController.cancelRequest("searchResult")
                            // The value includes a trailing space. Keep it identical at every call
                            // site that passes it.
                            mapViewModel.setLayerToHideType("Searched ")
                            showRecentSearchesLayout()

                            // Returning true consumes this up event, so the EditText doesn't also
                            // act on the clear tap. Every other path returns false and keeps
                            // normal focus and cursor handling.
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

                            // Starting a new edit drops the keyword history. Search-back only
                            // steps through keywords submitted after this point.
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


        searchResultViewModel.getInitSetEventIDForEventList().observe(
            viewLifecycleOwner, Observer {
                // Replaces the matching cached event with the updated object. If several entries
                // share the id, the last match wins. Entries that are empty JSON objects are
                // skipped. If no id matches, the list is left unchanged.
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

        feedViewModel.getRecentSuggesstedEventsReqCompleteFlag().observe(
            viewLifecycleOwner, RecentSuggestedEventsObserver(this)
        )

        searchBackBtnContainer.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                // Zero-search type codes used throughout: 100 hunting, 200 fishing, 400 map
                // layers, 0 none. Any other code here only hides the searched layer.
                val activeZeroSearchType  = searchResultViewModel.getCurrentActiveZeroSearchType()

                mapViewModel.setLayerToHideType("Searched ")
                if(activeZeroSearchType == 100)
                {
                    showHuntingCategorySuggestionsLayout()
                }
                else if(activeZeroSearchType == 200)
                {
                    showFishingCategorySuggestionsLayout()
                }

            }

        })

        eventsTabLayout.addOnTabSelectedListener(object: TabLayout.OnTabSelectedListener{
            override fun onTabSelected(tab: TabLayout.Tab?)

            {

                if(tab!=null)
                {
                    val tabName = tab.text
                    if(!tabName.isNullOrEmpty())
                    {
                        // Maps the visible tab label to a category code. Labels must match these
                        // strings exactly; any other label selects "".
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

            override fun onTabReselected(tab: TabLayout.Tab?) {
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {
            }
        })

        searchEditText.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                val textIsNotEmpty = searchEditText.text
                // Blank or whitespace-only input is ignored, so no empty keyword is ever pushed
                // onto the stack.
                if (TextUtils.getTrimmedLength(textIsNotEmpty) > 0) {

                    typedSearchKeyword = searchEditText.text.trim().toString()

                    // Stops any pending auto-suggest request so its late response can't replace
                    // the results for the submitted keyword.
                    apiController.cancelRequest("autoSuggest")

                    searchResultViewModel.setBackButtonFlag(false)

                    // Each submitted keyword is pushed so the search-back buttons can strip it off
                    // again.
                    searchKeywordStack.push(typedSearchKeyword)

                    eventsOnCLicktabLayout.visibility

                    showSearchResult(typedSearchKeyword)

                    autoSuggestionRecycler.visibility = View.GONE
                    recentSearchesRecycler.visibility = View.GONE
                }
            }
            // Returning false leaves the IME action to the default handling as well.
            false
        }




      
        zeroSearchLayout.visibility = View.VISIBLE


        // Resets the whole search state: text, keyword history, and zero-search type 0. Clearing
        // the text also triggers the text watcher's empty branch.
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
            searchResultViewModel.setCurrentActiveZeroSearchType(0)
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

        btnMapLayer.setOnClickListener {

            // Map layers use zero-search type 400, which the map-move observer uses to refetch
            // layers.
            logFirebaseEvent("EXPLORE_MAPLAYERS","maplayers")

            zeroSearchLayout.visibility = View.GONE
            fishingSuggestionsListLayout.visibility = View.GONE
            huntingSuggestionsListLayout.visibility = View.GONE
            eventsCategoryList.visibility = View.GONE
            mapLayerSuggestionsListLayout.visibility = View.VISIBLE

            progressBar.visibility = View.VISIBLE

            // Cleared before fetching so layers from a previous opening aren't mixed with the new
            // response.
            mapLayerMasterData.clear()

            requireView().findViewById<Group>(R.id.mapLayerSearchViewGroup).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.tvNoMapLayerFound).visibility = View.GONE
            fetchMapLayers()



            previousMapLayerState = ""
            hideSoftKeyboard(searchEditText)
            searchEditText.clearFocus()

            searchResultViewModel.setZeroSearchActiveFlag(true)
            searchResultViewModel.setCurrentActiveZeroSearchType(400)

        }

        // Each close/back button resets the zero-search flag and type. This stops the map-move
        // observer from refetching for a panel that is no longer shown.
        btnCloseHuntingSuggestions.setOnClickListener {
            closeHuntingSuggestionsView()

            searchResultViewModel.setZeroSearchActiveFlag(false)
            searchResultViewModel.setCurrentActiveZeroSearchType(0)
        }

        btnCloseEventSuggestions.setOnClickListener {
            closeEventsSuggestionsView()
            searchResultViewModel.setZeroSearchActiveFlag(false)
            searchResultViewModel.setCurrentActiveZeroSearchType(0)
        }

        btnCloseEventtab.setOnClickListener {
            closeEventstabsView()
            searchResultViewModel.setZeroSearchActiveFlag(false)
            searchResultViewModel.setCurrentActiveZeroSearchType(0)

        }
        btnBackEventsTab.setOnClickListener {
            closeEventstabsView()
            searchResultViewModel.setZeroSearchActiveFlag(false)
            searchResultViewModel.setCurrentActiveZeroSearchType(0)
        }

        btnCloseFishingSuggestions.setOnClickListener {
            closeFishingSuggestionsView()

            searchResultViewModel.setZeroSearchActiveFlag(false)
            searchResultViewModel.setCurrentActiveZeroSearchType(0)

        }

        btnCloseMapLayerSuggestions.setOnClickListener {

            closeMapLayersSuggestionView()
            searchResultViewModel.setZeroSearchActiveFlag(false)
            searchResultViewModel.setCurrentActiveZeroSearchType(0)
            previousMapLayerState=""

        }

        ivBack.setOnClickListener {
            showGeneralSearchLayout()
            // setText runs the text watcher synchronously before the next line, so the cursor is
            // placed after that callback.
            searchEditText.setText(generalSearchKeyword)
            searchEditText.setSelection(searchEditText.text.length)
        }

        tvBack.setOnClickListener {
            searchEditText.setText(generalSearchKeyword)
            searchEditText.setSelection(searchEditText.text.length)
            showGeneralSearchLayout()
        }


        farwideCastBtnLayout.setOnClickListener(FarwideCastClickListener)

        ivSearchBack.setOnClickListener {
            // Pops the most recent submitted keyword, or "" when nothing was submitted. The pop
            // happens even when a hunting or fishing panel is restored instead.
            val backResultKeyword  = if (searchKeywordStack.isEmpty()) "" else searchKeywordStack.pop()

            if (searchResultViewModel.getCurrentActiveZeroSearchType() == 100)
            {
                showHuntingCategorySuggestionsLayout()
            }
            else if (searchResultViewModel.getCurrentActiveZeroSearchType() == 200)
            {
                showFishingCategorySuggestionsLayout()
            }
            else
            {
                // An empty popped keyword means there is no earlier result to go back to, so the
                // general search keyword and layout are restored.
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
                        // Strips the popped keyword only if the text ends with it. For example,
                        // "elk ridge" with "ridge" becomes "elk", then is searched again. If the
                        // text doesn't end with it, the text is only trimmed.
                        updatedText = updatedText.removeSuffix(backResultKeyword)?.trim().toString()

                    }

                    searchResultViewModel.setBackButtonFlag(false)
                    searchEditText.setText(updatedText)
                    showSearchResult(updatedText)
                }
            }
        }

        // Same behaviour as ivSearchBack; both handlers must stay identical.
        tvSearchBack.setOnClickListener {
            val backResultKeyword  = if (searchKeywordStack.isEmpty()) "" else searchKeywordStack.pop()

            if (searchResultViewModel.getCurrentActiveZeroSearchType() == 100)
            {
                showHuntingCategorySuggestionsLayout()
            }
            else if (searchResultViewModel.getCurrentActiveZeroSearchType() == 200)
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



        searchResultViewModel.getHasMapMovedFlag().observe(viewLifecycleOwner, object :
            Observer<Boolean> {
            override fun onChanged(it: Boolean?) {
                // Refetches only while a zero-search panel is active. Types other than 100, 200
                // and 400 are ignored.
                if (it == true && searchResultViewModel.getZeroSearchActiveFlag()) {
                    when (searchResultViewModel.getCurrentActiveZeroSearchType()) {
                        100 ->
                        {
                            fetchSearchCategorySuggestions("H")
                        }
                        200 ->
                        {
                            fetchSearchCategorySuggestions("F")
                        }
                        400 ->
                        {
                            fetchMapLayers()
                        }
                    }
                }
            }
        })



        searchEditText.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

                // Non-empty text shows the close icon. Suggestions are shown only when general
                // search isn't active, and fetched only for text that isn't all whitespace.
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
                    // Empty text hides the progress bar, drops the keyword history and falls back
                    // to recent searches.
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


        fetchSavedCollections(false)

        createCollectionBtnLayout.setOnClickListener(CreateCollectionClickListener)

        searchResultViewModel.getNewCollectionAddedFlag().observe(viewLifecycleOwner, object :
            Observer<Boolean> {
            override fun onChanged(it: Boolean?) {
                if (it == true) {
                    // The flag is reset before refetching, so each true value triggers exactly one
                    // fetch.
                    searchResultViewModel.setNewCollectionAddedFlag(false)
                    fetchSavedCollections(false)
                }

            }
        })

        searchResultViewModel.getRefreshCollectionDataFlag().observe(viewLifecycleOwner,object : Observer<Boolean>{
            override fun onChanged(it: Boolean?) {
                if (it == true) {
                    // Reset before fetching so the refresh runs once per request.
                    searchResultViewModel.setRefreshCollectionDataFlag(false)
                    fetchCollectionDataFromServer()
                }
            }

        })

        

        searchResultViewModel.getSourceFromToEvent().observe(requireActivity(), object : Observer<Boolean>{
            override fun onChanged(it: Boolean?) {
                if (it == true) {
                    eventsTabsClickAdapter.notifyDataSetChanged()
                    // Status 0 or 1 hides the events tab; other statuses leave its visibility
                    // unchanged.
                    if (getStatus() == 1 || getStatus() == 0)
                        llEventTabParent.visibility = View.GONE
                }
            }

        })

       


        searchResultViewModel.getInitLineDeepLinkFlagInNav().observe(viewLifecycleOwner,object : Observer<DeepLinkCustomAreaData>{
            override fun onChanged(t: DeepLinkCustomAreaData?) {
                // A null value throws here.
                setDeepLinkDataCustomArea(t!!)

                if (getDeepLinkDataCustomArea().markerName.isNotEmpty())
                {
                    try {
                        // Points arrive URL-encoded, so "%2C" becomes "," before splitting.
                        val area = URLDecoder.decode(getDeepLinkDataCustomArea().points, "UTF-8")
                        val customAreaPoints = arrayListOf<ArrayList<String>>()
                        val customAreaLatLngArray = arrayListOf<String>()

                        var commaCount = 0
                        for (i in area) {
                            if (i == ',') {
                                commaCount += 1

                            }
                        }
                        if (commaCount >= 0) {
                            // commaCount commas give commaCount + 1 values. For example,
                            // "10.5,20.1,11.0,21.3" has 3 commas and yields 4 values.
                            for (i in 0..commaCount) {
                                customAreaLatLngArray.add(area.split(",")[i].substringBefore(","))

                            }
                        }
                        // Pair consecutive values into [lat, lng] points
                        for (i in customAreaLatLngArray.indices) {
                            // Pairs values by even index: [10.5, 20.1], [11.0, 21.3]. An odd
                            // number of values makes i + 1 go out of range on the last element,
                            // and the catch below then drops all points.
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

        searchResultViewModel.getUidFavStatusChangedFlag().observe(viewLifecycleOwner,object : Observer<Boolean>{
            override fun onChanged(t: Boolean?) {
                // The flag is consumed only while results are visible and the recycler exists.
                // Otherwise it stays true.
                if (t == true && searchResultLayout.visibility == View.VISIBLE && searchResultRecycler!= null) {
                    searchResultViewModel.setUidFavStatusChangedFlag(false)

                    searchResultRecycler!!.adapter?.notifyDataSetChanged()

                    if (getSelectedTabType().isNotEmpty())
                        // Also refreshes saved cards for the selected tab, when one is selected.
                        searchResultViewModel.setFetchMyFarwideSavedCardsFlag(getSelectedTabType())

                }
            }

        })

        searchResultViewModel.getSearchResultJsonData().observe(
            viewLifecycleOwner,
            SearchResultObserver(this,searchResultViewPager,searchResultTabLayout)
        )

        tvViewAll.setOnClickListener {
            // Searches using the fishing string resource as the keyword.
            showSearchResult(getString(R.string.fw_str_fishing))
        }

        searchResultTabLayout?.addOnTabSelectedListener(SearchResultTabSelectedListener(this,searchResultViewPager))

        searchResultViewModel.getInitWayPointDeepLinkFlag().observe(viewLifecycleOwner, Observer {
            if (it) {
                setSourcefromDeepLink(it)
            }
        })

        areaCardViewModel.getInitSourecFromExploreDeepLinkFlag().observe(viewLifecycleOwner,object :Observer<String>{
            override fun onChanged(t: String?) {
                // Null or empty values are ignored, so only a non-empty value triggers a fetch.
                if (!t.isNullOrEmpty())
                {
                    fetchAreaCardContentFromServer(t)
                }
            }

        })


        // Registered after all views and listeners above are set up.
        handleBackPressed()

        return root
    }

    lateinit var tvActivityHunting : TextView
    lateinit var tvActivityFishing : TextView


}

/**
 * Hides the events tab 1500 ms after a true value. A later show within that window is overridden
 * when the delayed hide runs. Handler() uses the looper of the calling thread.
 */
class SourceFromEventsDeepLinkObserver(private val navFragment: ExploreNavFragment): Observer<Boolean> {
    override fun onChanged(it: Boolean?) {
        if (it == true) {
            val res  = Runnable {
                navFragment.eventsOnCLicktabLayout.visibility = View.GONE
            }
            Handler().postDelayed(res,1500)
        }
    }

}

/**
 * Fetches on every emission, including false or null.
 */
class RecentSuggestedEventsObserver(private val navFrag: ExploreNavFragment): Observer<Boolean> {
    override fun onChanged(value: Boolean?) {
        navFrag.fetchRecentSuggestedEventsData()
    }

}
