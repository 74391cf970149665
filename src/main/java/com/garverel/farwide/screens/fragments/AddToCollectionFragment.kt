/*
 * Runs an add-to-collection screen. It shows a zero-search panel with hunting, fishing and
 * map-layer buttons, a recently viewed list and a search box with delayed auto-suggest. Each
 * category button sends a tagged backend request through apiController and parses the JSON reply
 * into an expandable list. Picking a child item, or submitting the search box, leads to
 * showSearchResult: an array of results goes to SearchResultCallback, and a single place makes
 * MainActivity focus the map on its bounding box. State is shared through the activity-scoped
 * SearchResultViewModel (clicked collection, last map location, active category) and through
 * isLoadingSearch, which stops auto-suggest while a chosen term is written into the search box.
 * onCreateView must run first, because it assigns every lateinit view that the other methods
 * touch.
 */
package com.garverel.farwide.screens.fragments

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.Html
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ExpandableListView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.garverel.farwide.BackendAPIController
import com.garverel.farwide.BackendApiHandler
import com.garverel.farwide.FarwideMapView
import com.garverel.farwide.screens.activities.MainActivity
import com.garverel.farwide.R
import com.garverel.farwide.Util
import com.garverel.farwide.customviews.CustomExpandableListView
import com.garverel.farwide.screens.CollectionNameInfo
import com.garverel.farwide.screens.adapters.AutoSuggestionRecyclerAdapter
import com.garverel.farwide.screens.adapters.CustomExpandableListAdapter
import com.garverel.farwide.screens.adapters.RecentlyViewedRecyclerAdapter
import com.garverel.farwide.screens.viewmodels.SearchResultViewModel
import com.google.android.material.bottomsheet.BottomSheetBehavior
import java.net.URLEncoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonConfiguration
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.content
import timber.log.Timber

class AddToCollectionFragment : Fragment() {
    /**
     * Replaced from the view model whenever addToCollectionFlag turns true, then handed to
     * RecentlyViewedRecyclerAdapter together with the recently viewed cards.
     */
    internal var collectionUIDs: Set<String> = mutableSetOf()
    /**
     * Assigned in onCreateView from the activity's ViewModelProvider, so this fragment shares one
     * instance with the activity and its other fragments.
     */
    internal lateinit var searchResultViewModel: SearchResultViewModel
    private val service = BackendApiHandler()
    /**
     * Every request is sent with a tag ("zeroSearchCollectionCat", "collectionAutoSuggest",
     * "searchResult", "addToCollectionOverlays") so later UI actions can cancel it by name through
     * cancelRequest.
     */
    internal val apiController = BackendAPIController(service)
    /**
     * Holds the collection most recently read from the view model's clickedCollectionInfo; it
     * starts as an empty CollectionNameInfo until the add-to-collection observer fires.
     */
    internal var clickedCollectionInfo: CollectionNameInfo = CollectionNameInfo()
    lateinit var autoSuggestionRecyclerAdapter: AutoSuggestionRecyclerAdapter
    lateinit var progressBar: FrameLayout
    lateinit var zeroSearchLayout: ConstraintLayout
    lateinit var searchEditText: EditText
    lateinit var huntingExpandableListView: CustomExpandableListView
    lateinit var fishingExpandableListView: CustomExpandableListView
    lateinit var mapLayersExpandableListView: CustomExpandableListView
    lateinit var btnCloseHuntingSuggestions: ImageView
    lateinit var btnCloseFishingSuggestions: ImageView
    lateinit var btnCloseMapLayerSuggestions: ImageView
    lateinit var collectionSuggestionScrollView: NestedScrollView
    lateinit var recentlyViewedRecycler: RecyclerView
    lateinit var collectionSuggestionsRecycler: RecyclerView
    lateinit var collectionAutoSuggestionRecycler: RecyclerView
    private lateinit var tvChooseSpecies: TextView
    private lateinit var btnCancel: TextView
    lateinit var ivLoader: ImageView
    private lateinit var huntingSuggestionsListLayout: ConstraintLayout
    private lateinit var fishingSuggestionsListLayout: ConstraintLayout
    private lateinit var mapLayerSuggestionsListLayout: ConstraintLayout
    private lateinit var tvMapLayerTitle: TextView
    private lateinit var mlSeparator3: View
    private lateinit var tvViewAll: TextView
    private lateinit var separator4: View
    /**
     * Built in onCreateView with the stable configuration; it is internal, so helpers outside this
     * class can reach it, but the parsing in this class goes through Util instead.
     */
    internal lateinit var jsonParser: Json
    /**
     * Replaced with a new Handler on each fetchSuggestions call.
     */
    private var mDelayHandler: Handler? = null
    var collectionDataChangedFlag = false
    /**
     * Set true just before showSearchResult writes a chosen term into the search box. That write
     * fires afterTextChanged, and this flag makes fetchSuggestions return early instead of
     * scheduling auto-suggest. It is cleared in this class only after the map has been focused on
     * a place result.
     */
    internal var isLoadingSearch = false
    /**
     * Delay in milliseconds between a text change and the run of mRunnable.
     */
    private val REQUEST_DELAY: Long = 200
    var autoSuggestionsList: MutableList<JsonElement> = mutableListOf()
    /**
     * One runnable instance built around this fragment and reused for every postDelayed call in
     * fetchSuggestions.
     */
    private val mRunnable: Runnable = AutoSuggestRunnable(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    /**
     * Inflates the layout, binds every lateinit view, and wires the button, touch, editor and text
     * listeners plus two view model observers. All of this has to happen before any handler below
     * runs, because they read these fields directly.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        searchResultViewModel = ViewModelProvider(requireActivity()).get(SearchResultViewModel::class.java)
        val v = inflater.inflate(R.layout.fragment_add_to_collection, container, false)
        val tvDone : TextView = v.findViewById(R.id.tvDone)
        progressBar = v.findViewById(R.id.progressBar)
        ivLoader = v.findViewById(R.id.ivLoader)
        val btnHunting : ImageView = v.findViewById(R.id.btnHunting)
        val btnFishing : ImageView = v.findViewById(R.id.btnFishing)
        val btnMapLayer : ImageView = v.findViewById(R.id.btnMapLayer)
        collectionSuggestionScrollView = v.findViewById(R.id.collectionSuggestionScrollView)
        tvChooseSpecies = v.findViewById(R.id.tvChooseSpecies)
        jsonParser = Json(JsonConfiguration.Stable)
        zeroSearchLayout = v.findViewById(R.id.collectionSearchOptionsLayout)
        btnCloseHuntingSuggestions = v.findViewById(R.id.btnCloseHuntingSuggestions)
        btnCloseFishingSuggestions = v.findViewById(R.id.btnCloseFishingSuggestions)
        btnCloseMapLayerSuggestions = v.findViewById(R.id.btnCloseMapLayerSuggestions)
        btnCancel = v.findViewById(R.id.btnCancel)
        searchEditText = v.findViewById(R.id.searchText)
        huntingExpandableListView = v.findViewById(R.id.huntingExpandableListView)
        fishingExpandableListView = v.findViewById(R.id.fishingExpandableListView)
        mapLayersExpandableListView = v.findViewById(R.id.mapLayersExpandableListView)
        huntingSuggestionsListLayout = v.findViewById(R.id.huntingSuggestionsList)
        fishingSuggestionsListLayout = v.findViewById(R.id.fishingSuggestionsList)
        mapLayerSuggestionsListLayout = v.findViewById(R.id.mapLayerSuggestionsList)
        recentlyViewedRecycler = v.findViewById(R.id.recentlyViewedRecycler)
        collectionSuggestionsRecycler = v.findViewById(R.id.collectionSuggestionsRecycler)
        collectionAutoSuggestionRecycler = v.findViewById(R.id.collectionAutoSuggestionRecycler)
        tvMapLayerTitle = v.findViewById(R.id.tvMapLayerTitle)
        mlSeparator3 = v.findViewById(R.id.mlSeparator3)
        tvViewAll = v.findViewById(R.id.tvViewAll)
        separator4 = v.findViewById(R.id.separator4)
        // The map-layer heading and its separator start hidden; none of the paths in this class
        // makes them visible again.
        tvMapLayerTitle.visibility = View.GONE
        mlSeparator3.visibility = View.GONE
        // Glide loads the loader drawable into ivLoader once, using the fragment's context.
        Glide.with(requireContext()).load(R.drawable.loader).into(ivLoader)
        // When the view model raises addToCollectionFlag, the clicked collection and the UIDs
        // already in it are copied here. The recently viewed list is then rebuilt with those UIDs.
        // A true flag with a null collection leaves everything unchanged.
        searchResultViewModel.addToCollectionFlag.observe(viewLifecycleOwner, {
            if(it){
                val clickedCollection = searchResultViewModel.clickedCollectionInfo.value
                if (clickedCollection != null) {
                    this.clickedCollectionInfo = clickedCollection
                    collectionUIDs = searchResultViewModel.getCollectionUIDsByCollectionSeq(clickedCollection.collectionSeq)
                    populateRecentlyViewedItems(collectionUIDs)
                }
            }
        })
        // Reads the stored peek height under "BottomSheetPeekHeight"; the cast fails if that value
        // is not an Int. Clearing the text fires afterTextChanged with empty text, which restores
        // the zero-search layout before the collection details sheet opens half-expanded.
        tvDone.setOnClickListener {
            val peekHeightValue = Util.getVal("BottomSheetPeekHeight") as Int
            searchEditText.text.clear()
            Util.showBottomSheet(
                Util.FarwideBottomSheets.COLLECTION_DETAILS_BOTTOMSHEET.sheetName,
                peekHeightValue, BottomSheetBehavior.STATE_HALF_EXPANDED,
                Util.BottomSheetFlags.TRUE, Util.BottomSheetFlags.TRUE
            )
        }
        // Hides the zero-search panel, alerts, recently viewed section and the hunting and fishing
        // panels, then opens the map-layer panel. Its list stays INVISIBLE and the progress bar
        // shows until fetchMapLayers answers.
        btnMapLayer.setOnClickListener {
            zeroSearchLayout.visibility = View.GONE
            tvChooseSpecies.visibility = View.GONE
            val alertMessage: TextView = requireView().findViewById(R.id.tvNoDataFound)
            alertMessage.visibility = View.GONE
            hideShowRecentlyViewedSection(View.GONE)
            huntingSuggestionsListLayout.visibility = View.GONE
            huntingExpandableListView.visibility = View.GONE
            fishingSuggestionsListLayout.visibility = View.GONE
            mapLayerSuggestionsListLayout.visibility = View.VISIBLE
            mapLayersExpandableListView.visibility = View.INVISIBLE
            progressBar.visibility = View.VISIBLE
            val tvHuntingSuggestions: TextView = requireView().findViewById(R.id.tvHuntingSuggestions)
            tvHuntingSuggestions.visibility = View.GONE
            btnCloseHuntingSuggestions.visibility = View.GONE
            btnCancel.visibility = View.GONE
            // Map layers related items
            mlSeparator3.visibility = View.GONE
            tvMapLayerTitle.visibility = View.GONE
            // The map-moved observer below reads the zero-search type.
            searchResultViewModel.currentActiveZeroSearchType = Util.ZERO_SEARCH_CATEGORY_MAPLAYERS
            // The map-moved observer acts only while this flag is true. All three category buttons
            // set it, and nothing in this class resets it.
            searchResultViewModel.collectionSearchActiveFlag = true
            fetchMapLayers()
        }
        // Opens the hunting panel with its list INVISIBLE and the spinner showing, then requests
        // hunting suggestions. The callback makes the list VISIBLE only if the user is still on
        // this panel when the reply arrives.
        btnHunting.setOnClickListener {
            zeroSearchLayout.visibility = View.GONE
            tvChooseSpecies.visibility = View.GONE
            val alertMessage: TextView = requireView().findViewById(R.id.tvNoDataFound)
            alertMessage.visibility = View.GONE
            hideShowRecentlyViewedSection(View.GONE)
            huntingSuggestionsListLayout.visibility = View.VISIBLE
            huntingExpandableListView.visibility = View.INVISIBLE
            progressBar.visibility = View.VISIBLE
            btnCancel.visibility = View.GONE
            val tvHuntingSuggestions: TextView = requireView().findViewById(R.id.tvHuntingSuggestions)
            tvHuntingSuggestions.visibility = View.VISIBLE
            btnCloseHuntingSuggestions.visibility = View.VISIBLE
            searchResultViewModel.currentActiveZeroSearchType = Util.ZERO_SEARCH_CATEGORY_HUNTING
            searchResultViewModel.collectionSearchActiveFlag = true
            fetchSearchCategorySuggestions("H")
            // hideSoftKeyboard first gives the edit text focus, which its check needs, so
            // clearFocus follows to drop that focus again.
            hideSoftKeyboard(searchEditText)
            searchEditText.clearFocus()
        }
        // On ACTION_UP, a touch whose x lies inside the trailing compound padding counts as a tap
        // on the close icon. For example, with width 600 and compoundPaddingEnd 80, any x from 520
        // upward clears the search. Returning true consumes that tap. Other touches return false,
        // so the edit text still handles focus and cursor placement.
        searchEditText.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                if (event.action == MotionEvent.ACTION_UP) {
                    val textView = v as TextView
                    // A tap on the trailing drawable clears the search
                    if (event.x >= (textView.width - textView.compoundPaddingEnd)) {
                        // Setting empty text also fires afterTextChanged's empty branch. The lines
                        // below then restore the zero-search panel and recently viewed list and
                        // cancel both the category request and the auto-suggest request.
                        textView.text = ""
                        searchEditText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search_graphite, 0, 0, 0)
                        zeroSearchLayout.visibility = View.VISIBLE
                        huntingSuggestionsListLayout.visibility = View.GONE
                        fishingSuggestionsListLayout.visibility = View.GONE
                        hideShowRecentlyViewedSection(View.VISIBLE)
                        collectionSuggestionsRecycler.visibility= View.GONE
                        // Cancel any partial search if any request in process
                        apiController.cancelRequest("zeroSearchCollectionCat")
                        apiController.cancelRequest("collectionAutoSuggest")
                        return true
                    } else {
                        // A tap inside the text area while text is present puts the close icon
                        // back and cancels any pending category or auto-suggest request.
                        if(textView.text.isNotEmpty()){
                            searchEditText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search_graphite, 0, R.drawable.close_button, 0)
                            apiController.cancelRequest("zeroSearchCollectionCat")
                            apiController.cancelRequest("collectionAutoSuggest")
                        }
                    }
                }
                return false
            }
        })
        // Handles only the keyboard's search action, and only when the text is not blank. The
        // pending auto-suggest request is cancelled before showSearchResult runs. The method
        // returns false in every case, so the editor action is never marked as handled.
        searchEditText.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // getTrimmedLength ignores leading and trailing whitespace, so a box holding
                    // only spaces gives 0 and nothing is searched.
                    if (TextUtils.getTrimmedLength(searchEditText.text) > 0) {
                        val searchText = searchEditText.text.toString().trim()
                        apiController.cancelRequest("collectionAutoSuggest")
                        zeroSearchLayout.visibility = View.VISIBLE
                        searchResultViewModel.backButtonFlag = false
                        showSearchResult(searchText)
                    }
                }
                return false
            }
        } )

        searchEditText.addTextChangedListener(
            object : TextWatcher {
                override fun beforeTextChanged(
                    charSequence: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(
                    charSequence: CharSequence,
                    start: Int,
                    before: Int,
                    count: Int
                ) {
                }

                // Non-empty text switches the screen to typing mode: the close icon and cancel
                // button appear, and the category panels and recently viewed section hide.
                // Auto-suggest is scheduled only when the text has non-whitespace characters.
                // Empty text, whether from the user, the close icon, the cancel button or tvDone,
                // brings back the zero-search layout.
                override fun afterTextChanged(searchText: Editable?) {
                    if (searchText != null && searchText.isNotEmpty()) {
                        searchEditText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search_graphite, 0, R.drawable.close_button, 0)
                        zeroSearchLayout.visibility = View.GONE
                        huntingSuggestionsListLayout.visibility = View.GONE
                        fishingSuggestionsListLayout.visibility = View.GONE
                        hideShowRecentlyViewedSection(View.GONE)
                        btnCancel.visibility = View.VISIBLE
                        if (TextUtils.getTrimmedLength(searchText) > 0)
                            fetchSuggestions()
                    } else {
                        zeroSearchLayout.visibility = View.VISIBLE
                        huntingSuggestionsListLayout.visibility = View.GONE
                        fishingSuggestionsListLayout.visibility = View.GONE
                        collectionSuggestionScrollView.visibility = View.GONE
                    }
                }
            }
        )

        // Opens the fishing panel and hides its filter group and no-data message until
        // fetchSearchCategorySuggestions("F") answers. Unlike the hunting button, the active
        // category is recorded after the request is sent.
        btnFishing.setOnClickListener {
            zeroSearchLayout.visibility = View.GONE
            hideShowRecentlyViewedSection(View.GONE)
            progressBar.visibility = View.VISIBLE
            fishingSuggestionsListLayout.visibility = View.VISIBLE
            btnCancel.visibility = View.GONE
            val subSearchViewGroup: Group = requireView().findViewById(R.id.fishingCatSearchViewGroup)
            subSearchViewGroup.visibility = View.GONE
            val noDataMsgTextView: TextView = requireView().findViewById(R.id.tvNoFishingDataFound)
            noDataMsgTextView.visibility = View.GONE
            fetchSearchCategorySuggestions("F")
            searchResultViewModel.currentActiveZeroSearchType = Util.ZERO_SEARCH_CATEGORY_FISHING
            searchResultViewModel.collectionSearchActiveFlag = true
            hideSoftKeyboard(searchEditText)
            searchEditText.clearFocus()
        }
        // Runs a search for the fw_str_fishing string resource. isLoadingSearch is set first, so
        // writing that text into the box does not also trigger auto-suggest.
        tvViewAll.setOnClickListener {
            isLoadingSearch = true
            showSearchResult(getString(R.string.fw_str_fishing))
        }
        // All three close buttons share showZeroSearchLayout. That method resets every panel and
        // also cancels an in-flight category request.
        btnCloseHuntingSuggestions.setOnClickListener {
            showZeroSearchLayout()
        }
        btnCloseFishingSuggestions.setOnClickListener {
            showZeroSearchLayout()
        }
        btnCloseMapLayerSuggestions.setOnClickListener {
            showZeroSearchLayout()
        }
        // Clearing the text fires afterTextChanged's empty branch. The rest restores the
        // zero-search view, the recently viewed section and the plain search icon; no request is
        // cancelled here.
        btnCancel.setOnClickListener {
                searchEditText.text.clear()
                searchEditText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search_graphite, 0, 0, 0)
                zeroSearchLayout.visibility = View.VISIBLE
                huntingSuggestionsListLayout.visibility = View.GONE
                fishingSuggestionsListLayout.visibility = View.GONE
                hideShowRecentlyViewedSection(View.VISIBLE)
                collectionSuggestionsRecycler.visibility= View.GONE
                btnCancel.visibility = View.GONE
            }

        // Moving the map while a hunting or fishing panel is active re-fetches
        // suggestions for the new viewport. Map layers are not re-fetched here.
        searchResultViewModel.notifyMapMovedToCollectionView.observe(viewLifecycleOwner, {
            // Acts only when the map-moved flag is true and a category panel has been opened. A
            // MAPLAYERS type, or any other value, matches neither branch and does nothing.
            if(it){
                if(searchResultViewModel.collectionSearchActiveFlag){
                    when (searchResultViewModel.currentActiveZeroSearchType) {
                        Util.ZERO_SEARCH_CATEGORY_HUNTING -> {
                            fetchSearchCategorySuggestions("H")
                        }
                        Util.ZERO_SEARCH_CATEGORY_FISHING -> {
                            fetchSearchCategorySuggestions("F")
                        }
                    }
                }
            }

        })

        return v
    }

    private fun closeFishingSuggestionsView(){
        zeroSearchLayout.visibility = View.VISIBLE
        hideShowRecentlyViewedSection(View.VISIBLE)
        collectionSuggestionScrollView.visibility = View.GONE
        fishingSuggestionsListLayout.visibility = View.GONE
        progressBar.visibility = View.GONE
        apiController.cancelRequest("zeroSearchCollectionCat")
    }

    private fun closeHuntingSuggestionsView(){
        zeroSearchLayout.visibility = View.VISIBLE
        hideShowRecentlyViewedSection(View.VISIBLE)
        collectionSuggestionScrollView.visibility = View.GONE
        huntingSuggestionsListLayout.visibility = View.GONE
        progressBar.visibility = View.GONE
        apiController.cancelRequest("zeroSearchCollectionCat")
    }

    /**
     * Applies one visibility constant to the recently viewed recycler, its heading and its
     * separator together. It uses requireView, so it throws if called before the view exists or
     * after it is destroyed.
     */
    private fun hideShowRecentlyViewedSection(visibilityFlag: Int){
        recentlyViewedRecycler.visibility = visibilityFlag
        val tvRecentlyViewed: TextView = requireView().findViewById(R.id.tvRecentlyViewed)
        tvRecentlyViewed.visibility = visibilityFlag
        val recentlyAddedSeparator: View = requireView().findViewById(R.id.addToCollectionSeparator)
        recentlyAddedSeparator.visibility = visibilityFlag
    }

    /**
     * Maps "H" to the hunting no-data view, wording and query term, and "F" to the fishing ones.
     * Any other code returns before a request is sent. The query adds the last map center, zoom
     * level and bounding box in the order ne lat, ne lon, sw lat, sw lon. For a center of
     * 45.5,-122.6 at zoom 10 it starts
     * "?cmd=getSearchResults&query=hunting&fetchLR=true&lat=45.5&lon=-122.6&zl=10&bb=". The
     * "zeroSearchCollectionCat" tag lets close and clear actions cancel the request.
     */
    private fun fetchSearchCategorySuggestions(type: String){
        val alertMessage: TextView
        val searchCriteria: String
        val category : String
        if(type=="H"){
            alertMessage = requireView().findViewById(R.id.tvNoDataFound)
            searchCriteria = "Hunting Areas"
            category = "hunting"
        }
        else if(type=="F"){
            alertMessage= requireView().findViewById(R.id.tvNoFishingDataFound)
            searchCriteria = "Fishing Waterbodies"
            category = "fishing"
        }
            else{
            return
        }
        // FROM_HTML_MODE_LEGACY renders the b tag, so the category name shows in bold inside the
        // no-data message.
        val alertMsg =
            Html.fromHtml("There are no <b>$searchCriteria</b> in your current map view. Try expanding your map view or navigating to a different area.", Html.FROM_HTML_MODE_LEGACY)
        val lastLoc = searchResultViewModel.lastLocationValues
        val req =
            "?cmd=getSearchResults&query=$category&fetchLR=true&lat=" + lastLoc.curCenter.latitude.toString() + "&lon=" + lastLoc.curCenter.longitude.toString() + "&zl=" + lastLoc.zoomLevel + "&bb=" + lastLoc.neBBLatLng.latitude.toString() + "," + lastLoc.neBBLatLng.longitude.toString() + "," + lastLoc.swBBLatLng.latitude.toString() + "," + lastLoc.swBBLatLng.longitude.toString()
        Log.d("FARWIDE","$req")
        apiController.get("openapi", req,"zeroSearchCollectionCat") { result ->
            if (result.isNullOrEmpty()) return@get
            var catList = ArrayList<String>()
            val resultJson = Util.convertStringToJson(result)
            // An empty parsed object shows the no-data message, stops the spinner and hides the
            // fishing filter group and recently viewed section. It does this whichever category
            // was asked for.
            if (resultJson.isEmpty()) {
                alertMessage.setText(alertMsg)
                alertMessage.visibility = View.VISIBLE
                progressBar.visibility = View.GONE
                val subSearchViewGroup: Group =
                    requireView().findViewById(R.id.fishingCatSearchViewGroup)
                subSearchViewGroup.visibility = View.GONE
                hideShowRecentlyViewedSection(View.GONE)
                return@get
            }
            val speciesArray = Util.getJsonArrayFromJsData(
                resultJson,
                "data"
            )
            // An empty data array shows the same no-data message but does not return. Processing
            // goes on to the suggestions object, which can still fill the list and hide the
            // message again.
            if (speciesArray.isEmpty()) {
                alertMessage.setText(alertMsg)
                alertMessage.visibility = View.VISIBLE
                progressBar.visibility = View.GONE
                val subSearchViewGroup: Group =
                    requireView().findViewById(R.id.fishingCatSearchViewGroup)
                subSearchViewGroup.visibility = View.GONE
                hideShowRecentlyViewedSection(View.GONE)
            }
            val suggestionsData =
                Util.getJsonObjectFromJsData(
                    resultJson,
                    "suggestions"
                )
            // The reply shape, not the requested type, picks the branch: a suggestions object with
            // a "species" key is handled as hunting, and any other non-empty suggestions object as
            // fishing.
            if (!suggestionsData.isEmpty()) {
                alertMessage.visibility = View.GONE
                if (suggestionsData.containsKey("species")) {
                    Timber.d("Hunting data received")
                    // Data received for hunting
                    var subCatList = ArrayList<String>()
                    var catValuesMap = mutableMapOf<String, List<String>>()
                    // Group titles come in the order of the "index" array. Children come from each
                    // "species" key whose value is an array. For example, species
                    // {"A":["x","y"],"B":5} yields {"A":["x","y"]}, because B is not an array and
                    // is skipped.
                    val categories = Util.getJsonArrayFromJsData(
                        suggestionsData,
                        "index"
                    )
                    categories.forEach {
                        catList.add(it.content)
                    }
                    var categoryTxt: String
                    val species = Util.getJsonObjectFromJsData(
                        suggestionsData,
                        "species"
                    )
                        for (key in species.keys) {
                            val entry: Map.Entry<String, JsonElement>? =
                                species.entries.find { it.key == key }
                            if (entry != null) {
                                if (entry.value is JsonArray) {
                                    subCatList = ArrayList()
                                    categoryTxt = entry.key
                                    val values = entry.value.jsonArray
                                    values.forEach {
                                        subCatList.add(it.content)
                                    }
                                    catValuesMap[categoryTxt] = subCatList
                                }
                            }
                        }
                    createCategorySuggestionsList(huntingExpandableListView, catList, catValuesMap)
                    // The hunting list is revealed only if the user is still on the hunting panel,
                    // that is, the zero-search layout is hidden and the hunting layout is visible.
                    // Replies that arrive after the panel closed fill the adapter but stay out of
                    // view. "H" is stored under "searchCategory" only in that case.
                    if (zeroSearchLayout.visibility != View.VISIBLE)
                        if(huntingSuggestionsListLayout.visibility == View.VISIBLE) {
                            huntingSuggestionsListLayout.visibility = View.VISIBLE
                            huntingExpandableListView.visibility = View.VISIBLE
                            searchEditText.clearFocus()
                            Util.putKeyVal("searchCategory", "H")
                        }
                }
                else{
                    // Data received for fishing
                    Log.d("FARWIDE", "Fishing data received")
                    // Fishing replies rebuild catList from scratch. The banner state name goes
                    // into the title, and each element of "categories" is expected to be an object
                    // whose array-valued keys become groups. A key repeated in a later object
                    // overwrites the earlier children.
                    catList = ArrayList()
                    var subCatList = ArrayList<String>()
                    var catValuesMap = mutableMapOf<String, List<String>>()
                    val stateName = Util.getStringFromJsonObject(suggestionsData, "st_banner")
                    val tvTitle: TextView = requireView().findViewById(R.id.tvTitle)
                    tvTitle.text = "Showing filters for $stateName"
                    val categories = Util.getJsonArrayFromJsData(
                        suggestionsData,
                        "categories"
                    )
                    var categoryTxt: String
                    categories.forEach {
                        val currentCategory: JsonObject = it.jsonObject
                        for (key in currentCategory.keys) {
                            val entry = currentCategory.entries.find { it.key == key }
                            if (entry != null) {
                                if (entry.value is JsonArray) {
                                    subCatList = ArrayList()
                                    categoryTxt = entry.key
                                    val valuesArray = entry.value.jsonArray
                                    valuesArray.forEach {
                                        subCatList.add(it.content)
                                    }
                                    catValuesMap[categoryTxt] = subCatList
                                }
                            }
                        }
                    }
                    // When no category had an array value, the no-data message shows and the
                    // callback returns here, so the spinner is hidden on this path as well.
                    if (catValuesMap.isEmpty()) {
                        alertMessage.setText(alertMsg)
                        alertMessage.visibility = View.VISIBLE
                        progressBar.visibility = View.GONE
                        val subSearchViewGroup: Group =
                            requireView().findViewById(R.id.fishingCatSearchViewGroup)
                        subSearchViewGroup.visibility = View.GONE
                        hideShowRecentlyViewedSection(View.GONE)
                        return@get
                    }
                    // Group titles are taken from the map's own keys, in the insertion order
                    // mutableMapOf keeps, so titles and children line up one to one.
                    catList.addAll(catValuesMap.keys)
                    createCategorySuggestionsList(fishingExpandableListView, catList, catValuesMap)
                    // The filter group is shown only while the user is still on the fishing panel,
                    // matching the check on the hunting branch.
                    if ((zeroSearchLayout.visibility != View.VISIBLE) && (fishingSuggestionsListLayout.visibility == View.VISIBLE)) {
                        val subSearchViewGroup: Group =
                            requireView().findViewById(R.id.fishingCatSearchViewGroup)
                        subSearchViewGroup.visibility = View.VISIBLE
                    }
                }
            }
            // Reached after any suggestions handling that did not return early, including a reply
            // with no suggestions object at all.
            progressBar.visibility = View.GONE
        }
    }

    /**
     * Returns every panel to the zero-search state, hides spinner and alerts, and cancels the
     * category request. The map-layer request tag is not cancelled here.
     */
    private fun showZeroSearchLayout(){
        zeroSearchLayout.visibility = View.VISIBLE
        tvChooseSpecies.visibility = View.GONE
        val alertMessage : TextView = requireView().findViewById(R.id.tvNoDataFound)
        alertMessage.visibility = View.GONE
        hideShowRecentlyViewedSection(View.VISIBLE)
        huntingSuggestionsListLayout.visibility = View.GONE
        huntingExpandableListView.visibility = View.GONE
        fishingSuggestionsListLayout.visibility = View.GONE
        fishingExpandableListView.visibility = View.GONE
        mapLayerSuggestionsListLayout.visibility = View.GONE
        collectionSuggestionsRecycler.visibility = View.GONE
        mapLayerSuggestionsListLayout.visibility = View.GONE
        progressBar.visibility = View.GONE
        apiController.cancelRequest("zeroSearchCollectionCat")
        btnCancel.visibility = View.GONE
    }

    /**
     * An empty map returns before anything is set, so the list keeps whatever adapter it had.
     * Otherwise the adapter takes catTitles for group order and the map for children. Child clicks
     * are resolved through listTitle, which is the map's key order at groupPosition.
     */
    private fun createCategorySuggestionsList(categoryExpandableListView: CustomExpandableListView, catTitles: ArrayList<String>, catValuesMap: MutableMap<String, List<String>>) {
        // mutableMapOf returns a LinkedHashMap, which is a HashMap, so this cast works for every
        // caller in this class. A map of another kind would throw ClassCastException.
        var listData = catValuesMap as HashMap<String, List<String>>
        if(listData.isEmpty()){
            return
        }
        var listTitle = ArrayList(listData.keys)
        val customExpandableListAdapter = CustomExpandableListAdapter(requireContext().applicationContext, catTitles,listData)
        categoryExpandableListView.setAdapter(customExpandableListAdapter)
        categoryExpandableListView.setOnGroupExpandListener(CategoryGroupExpandListener)
        categoryExpandableListView.setOnGroupCollapseListener(CategoryGroupCollapseListener)
        categoryExpandableListView.setOnChildClickListener(object : ExpandableListView.OnChildClickListener{
            override fun onChildClick(parent: ExpandableListView, v: View, groupPosition: Int, childPosition: Int, id: Long): Boolean {
                // The !! cannot fail on the key lookup, because listTitle is built from listData's
                // own keys.
                val selectedSpecies = listData[listTitle[groupPosition]]!![childPosition]
                // The list is hidden and isLoadingSearch is set before the search, so writing the
                // chosen item into the search box does not start auto-suggest. Returning false
                // leaves the click unconsumed.
                categoryExpandableListView.visibility = View.GONE
                isLoadingSearch = true
                showSearchResult(selectedSpecies)
                return false
            }
        })
        // Hides the keyboard when a touch on the list lifts. Returning false lets the list still
        // scroll and deliver group and child clicks.
        categoryExpandableListView.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                // Setup onTouchListener
                when (event.getAction()) {
                    MotionEvent.ACTION_UP -> {
                        hideSoftKeyboard(categoryExpandableListView)
                    }
                }
                return false
            }
        })
    }

    /**
     * Puts the screen into results mode, writes searchText into the box and sends the same
     * getSearchResults query as the category fetch, with the text URL-encoded. For example, "Mule
     * Deer" becomes "Mule+Deer". Empty text encodes to empty and returns after the panels are
     * hidden and the progress bar shown. Any auto-suggest request pending at this point is
     * cancelled.
     */
    internal fun showSearchResult(searchText: String){
        btnCancel.visibility = View.GONE
        searchEditText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search_graphite, 0, R.drawable.close_button, 0)
        hideSoftKeyboard(searchEditText)
        tvChooseSpecies.visibility = View.GONE
        searchEditText.setText(searchText)
        searchEditText.clearFocus()
        huntingSuggestionsListLayout.visibility = View.GONE
        fishingSuggestionsListLayout.visibility = View.GONE
        mapLayerSuggestionsListLayout.visibility = View.GONE
        collectionSuggestionScrollView.visibility = View.GONE
        zeroSearchLayout.visibility = View.GONE
        // Cancel any auto suggestion request in process
        apiController.cancelRequest("collectionAutoSuggest")
        progressBar.visibility = View.VISIBLE
        val query = URLEncoder.encode(searchText,"UTF-8")
        if(query.isEmpty()) return
        // The index passed to focusMapPins is always 0 from this method.
        val index = 0
        val lastLoc = searchResultViewModel.lastLocationValues
        val getSearchResultInfo =
            "?cmd=getSearchResults&query=$query&fetchLR=true&lat=" + lastLoc.curCenter.latitude.toString() + "&lon=" + lastLoc.curCenter.longitude.toString() + "&zl=" + lastLoc.zoomLevel + "&bb=" + lastLoc.neBBLatLng.latitude.toString() + "," + lastLoc.neBBLatLng.longitude.toString() + "," + lastLoc.swBBLatLng.latitude.toString() + "," + lastLoc.swBBLatLng.longitude.toString()

        apiController.get("openapi", getSearchResultInfo,"searchResult") { result ->
            var unEscapedString: String? = null
            // A null reply throws at the !! here. An empty one stops the spinner and restores the
            // zero-search layout.
            if(result!!.isEmpty()){
                progressBar.visibility = View.GONE
                zeroSearchLayout.visibility = View.VISIBLE
                collectionSuggestionScrollView.visibility = View.GONE
                return@get
            }
            // A list of cards (data as an array) is shown for adding, read as sent since an area's
            // season text holds escaped quotes; a place (data as an object) focuses the map.
            if (Util.convertStringToJson(result)["data"] is JsonArray) return@get SearchResultCallback(this).invoke(result)
            try {
                // Removes every backslash from the raw reply before parsing it again. For example,
                // \" becomes ".
                unEscapedString = result.replace("\\", "")
            } catch (e: Exception) {
            }
            val jsonObjectFull = Util.convertStringToJson(unEscapedString!!)
            if(jsonObjectFull.isEmpty()){
                progressBar.visibility = View.GONE
                zeroSearchLayout.visibility = View.VISIBLE
                collectionSuggestionScrollView.visibility = View.GONE
                return@get
            }
            // A JSON boolean true prints as true and parses to true. A quoted "true" prints with
            // its quotes and gives false. A missing "status" key makes getValue throw
            // NoSuchElementException.
            val status : Boolean = jsonObjectFull.getValue("status").toString().toBoolean()
            if(!status){
                progressBar.visibility = View.GONE
                zeroSearchLayout.visibility = View.VISIBLE
                collectionSuggestionScrollView.visibility = View.GONE
                return@get
            }
            val jsonObjectData = Util.getJsonObjectFromJsData(
                jsonObjectFull,
                "data"
            )
            if(jsonObjectData.isEmpty()){
                progressBar.visibility = View.GONE
                zeroSearchLayout.visibility = View.VISIBLE
                collectionSuggestionScrollView.visibility = View.GONE
                return@get
            }
            val absoluteBB = Util.getJsonObjectFromJsData(
                jsonObjectData,
                "absoluteBB"
            )
            val dataNorthEast = Util.getJsonObjectFromJsData(
                absoluteBB,
                "ne"
            )
            val dataSouthWest = Util.getJsonObjectFromJsData(
                absoluteBB,
                "sw"
            )
            val neLat = Util.getStringFromJsonObject(dataNorthEast, "lat").toDouble()
            val neLon = Util.getStringFromJsonObject(dataNorthEast, "lon").toDouble()
            val swLat = Util.getStringFromJsonObject(dataSouthWest, "lat").toDouble()
            val swLon = Util.getStringFromJsonObject(dataSouthWest, "lon").toDouble()
            // Arguments follow the order ne lat, ne lon, sw lat, sw lon.
            val marginBoundBox = FarwideMapView.MarginBoundBox(neLat, neLon, swLat, swLon)
            // The cast requires this fragment to be hosted by MainActivity.
            val mainActivity = activity as MainActivity
            mainActivity.focusMapPins(marginBoundBox, index, isLoadingSearch)
            // Cleared only after the map has been focused, so typing afterwards starts
            // auto-suggest again.
            isLoadingSearch = false
            zeroSearchLayout.visibility = View.GONE
            progressBar.visibility = View.GONE
            collectionSuggestionScrollView.visibility = View.GONE
        }
    }

    /**
     * Shows the bold no-data text for map layers, hides the map-layer filter group and stops the
     * spinner. Every failed map-layer path below calls this.
     */
    private fun showMapLayerAlertMessage(){
        var alertMsg = Html.fromHtml("There are no <b>Map Layers</b> in your current map view. Try expanding your map view or navigating to a different area.", Html.FROM_HTML_MODE_LEGACY)
        val alertMessage : TextView = requireView().findViewById(R.id.tvNoMapLayerFound)
        alertMessage.text=alertMsg
        alertMessage.visibility = View.VISIBLE
        val subSearchViewGroup: Group =
            requireView().findViewById(R.id.mapLayerSearchViewGroup)
        subSearchViewGroup.visibility = View.GONE
        progressBar.visibility = View.GONE
    }
    /**
     * Requests suggested overlays for the last map center only; no zoom or bounding box is sent.
     * The reply needs an empty errorMsg, a non-empty data.state_name and an "overlays" array of
     * objects. Each key of each object becomes a group title. When the value is an object, its
     * keys, not its values, become the children. For example, [{"L":{"p":1,"q":2}}] gives titles
     * ["L"] and children {"L":["p","q"]}.
     */
    private fun fetchMapLayers(){
        var mapLayerList = ArrayList<String>()
        var mapLayerCatValuesMap = mutableMapOf<String, List<String>>()
        val lastLoc = searchResultViewModel.lastLocationValues
        val mapLayerInfo =
            "?cmd=getSuggestedOverlays&lat=" + lastLoc.curCenter.latitude.toString() + "&lon=" + lastLoc.curCenter.longitude.toString()
        Timber.d(mapLayerInfo)
        apiController.get(
            "openapi",
            mapLayerInfo,"addToCollectionOverlays") { mapLayersResponse ->
                if(mapLayersResponse != null && mapLayersResponse.isNotEmpty()) {
                    try {
                        Timber.d(mapLayersResponse)
                        val resultJson = Util.convertStringToJson(mapLayersResponse)
                        // Extract error msg and verify that it is empty -> ""
                        val errorMsg = Util.getStringFromJsonObject(resultJson, "errorMsg")
                        // An empty parsed object or any non-empty errorMsg counts as a failed
                        // reply.
                        if (resultJson.isEmpty() || errorMsg.isEmpty().not()) {
                            //  Error in receiving response from server
                            showMapLayerAlertMessage()
                            return@get
                        }

                        val data = Util.getJsonObjectFromJsData(resultJson, "data")
                        mapLayerList = ArrayList()
                        if (!data.isEmpty()) {
                            val stateName =
                                Util.getStringFromJsonObject(data, "state_name")
                            if (stateName.isEmpty().not()) {
                                var titleTxt: String
                                var subCatList: ArrayList<String>
                                mapLayerCatValuesMap = mutableMapOf()
                                tvMapLayerTitle.text = "Showing filters for $stateName"
                                val tvNoMapLayerFound: TextView = requireView().findViewById(R.id.tvNoMapLayerFound)
                                tvNoMapLayerFound.visibility = View.GONE
                                val jsonArray =
                                    Util.getJsonArrayFromJsData(data, "overlays")
                                if (!jsonArray.isEmpty()) {
                                    jsonArray.forEach {
                                        if (it is JsonObject) {
                                            var currentCategory = it.jsonObject
                                            for (key in currentCategory.keys) {
                                                val entry =
                                                    currentCategory.entries.find { it.key == key }
                                                if (entry != null) {
                                                    // Every key is added as a group title, even one
                                                    // whose value is not an object. Those titles then
                                                    // have no entry in mapLayerCatValuesMap.
                                                    mapLayerList.add(entry.key)
                                                    if (entry.value is JsonObject) {
                                                        subCatList = ArrayList()
                                                        titleTxt = entry.key
                                                        val catValues =
                                                            entry.value.jsonObject
                                                        for (key1 in catValues.keys) {
                                                            val subEntry =
                                                                catValues.entries.find { it.key == key1 }
                                                            if (subEntry != null) {
                                                                subCatList.add(subEntry.key)
                                                            }
                                                        }
                                                        mapLayerCatValuesMap[titleTxt] =
                                                            subCatList
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    // With at least one object-valued overlay, the list is built
                                    // and the auto-suggest recycler hidden. Otherwise the no-data
                                    // message shows and the screen falls back to the zero-search
                                    // layout, which also keeps the filter group hidden by the
                                    // check below.
                                    if (mapLayerCatValuesMap.isNotEmpty()){
                                        createCategorySuggestionsList(mapLayersExpandableListView, mapLayerList, mapLayerCatValuesMap)
                                        collectionAutoSuggestionRecycler.visibility = View.GONE
                                        tvMapLayerTitle.visibility = View.GONE
                                        mlSeparator3.visibility = View.GONE
                                    }else{
                                        showMapLayerAlertMessage()
                                        zeroSearchLayout.visibility = View.VISIBLE
                                        mapLayerSuggestionsListLayout.visibility = View.GONE
                                    }
                                    // The filter group is revealed only if the user is still on
                                    // the map-layer panel when the reply arrives.
                                    if ((zeroSearchLayout.visibility != View.VISIBLE) && (mapLayerSuggestionsListLayout.visibility == View.VISIBLE)) {
                                        val subSearchViewGroup: Group =
                                            requireView().findViewById(R.id.mapLayerSearchViewGroup)
                                        subSearchViewGroup.visibility = View.VISIBLE
                                        tvMapLayerTitle.visibility = View.GONE
                                        mlSeparator3.visibility = View.GONE
                                        searchEditText.clearFocus()

                                    }
                                }
                                // Also reached when the overlays array is empty. In that case the
                                // title text has been set, but no list or alert is shown.
                                progressBar.visibility = View.GONE
                            } else {
                                showMapLayerAlertMessage()
                            }
                        } else {
                            showMapLayerAlertMessage()
                        }
                    } catch (exception: Exception) {
                        Timber.e("Exception occurred while parsing map layer data. Exception message-> %s", exception.message)
                    }
                }
            }
    }

    /**
     * Loads the cards stored under "recently-viewed-areas" through Util. If there are none, it
     * returns without touching the recycler, so an earlier adapter stays in place. Otherwise it
     * installs a vertical list whose adapter gets the collection's UIDs and routes card taps to
     * RecentlyViewedCardClick for this fragment.
     */
    private fun populateRecentlyViewedItems(recentlyViewedAreaUIDs: Set<String>){
        val activity = requireActivity()
        val viewedAreasList = Util.getRecentlyViewedCardsListFromSharedPrefSet(activity, "recently-viewed-areas")
        if(viewedAreasList.isEmpty()) return
        recentlyViewedRecycler.layoutManager = LinearLayoutManager(context).apply {
            orientation = LinearLayoutManager.VERTICAL
        }
        recentlyViewedRecycler.adapter = RecentlyViewedRecyclerAdapter(
            requireContext(),
            viewedAreasList,
            recentlyViewedAreaUIDs,
            true,
            RecentlyViewedCardClick(this)
        )
    }

    /**
     * Does nothing while isLoadingSearch is set. Otherwise it creates a Handler on the calling
     * thread's looper and posts mRunnable to run after REQUEST_DELAY (200 ms).
     */
    private fun fetchSuggestions(){
        if(isLoadingSearch) return
        mDelayHandler = Handler()
        mDelayHandler!!.postDelayed(mRunnable, REQUEST_DELAY)
    }

    /**
     * The keyboard is hidden only when the view accepts focus. The view's window token identifies
     * the window, and flag 0 requests no special hide behaviour.
     */
    private fun hideSoftKeyboard(view: View) {
        if (view.requestFocus()) {
            (requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                .hideSoftInputFromWindow(view.windowToken, 0)
        }
    }
    override fun onResume() {
        super.onResume()
    }
}
