/*
 * Search sheet for choosing an area card to attach to a new feed post. Empty input shows recently
 * viewed cards from shared preferences. Typing schedules a delayed suggestion request, and
 * submitting or tapping a suggestion runs a full search that fills a results list. Picking a card
 * from the results or the recently viewed list hands it to the feed view model, resets the view
 * and hides the bottom sheet. Requests are cancelled by their tags, areCardSearchResult and
 * areaCardAutoSuggest, and isLoadingSearch keeps suggestion work from running during a full
 * search.
 */
package com.garverel.farwide.screens.fragments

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
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.garverel.farwide.BackendAPIController
import com.garverel.farwide.BackendApiHandler
import com.garverel.farwide.R
import com.garverel.farwide.Util
import com.garverel.farwide.screens.adapters.AutoSuggestionRecyclerAdapter
import com.garverel.farwide.screens.adapters.NewFeedAreaCardSuggestionsRecyclerAdapter
import com.garverel.farwide.screens.adapters.RecentlyViewedRecyclerAdapter
import com.garverel.farwide.screens.viewmodels.FeedViewModel
import com.garverel.farwide.screens.viewmodels.SearchResultViewModel

import java.net.URLEncoder
import java.util.LinkedHashSet

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

import timber.log.Timber

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

/**
 * A simple [Fragment] subclass.
 * Use the [SearchAreaCardFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class SearchAreaCardFragment : Fragment() {
    private var param1: String? = null
    private var param2: String? = null

    private lateinit var searchEditText: EditText
    private lateinit var btnCancel: TextView
    private lateinit var autoSuggestionRecycler: RecyclerView
    private lateinit var autoSuggestionRecyclerAdapter: AutoSuggestionRecyclerAdapter
    lateinit var progressBar: FrameLayout
    private lateinit var areaCardSuggestionsRecycler: RecyclerView
    private lateinit var recentlyViewedRecycler: RecyclerView
    private lateinit var ivClose: ImageView
    private lateinit var recentlyViewAreaCardsLayout: ConstraintLayout

    private lateinit var searchResultViewModel: SearchResultViewModel
    private lateinit var feedViewModel: FeedViewModel

    /**
     * Set when a full search starts and cleared when the input is tapped; while true, suggestion
     * requests are cancelled or skipped. The search response does not clear it.
     */
    private var isLoadingSearch = false

    private val service = BackendApiHandler()
    /**
     * Owns every request made here; the tag passed with each request is what cancelRequest uses to
     * stop it.
     */
    val apiController = BackendAPIController(service)

    /**
     * Delay in milliseconds before a scheduled suggestion request runs.
     */
    private val REQUEST_DELAY: Long = 200

    /**
     * Both lists are held by their adapters by reference, so they are cleared and refilled in
     * place and the adapter is notified.
     */
    private var autoSuggestionsList: MutableList<JsonElement> = arrayListOf()
    private var searchResultList: MutableList<JsonElement> = arrayListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_search_area_card, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        searchEditText = view.findViewById(R.id.searchText)
        btnCancel = view.findViewById(R.id.btnCancel)
        progressBar = view.findViewById(R.id.progressBar)
        autoSuggestionRecycler = view.findViewById(R.id.autoSuggestionRecycler)
        areaCardSuggestionsRecycler = view.findViewById(R.id.areaCardSuggestionsRecycler)
        recentlyViewedRecycler = view.findViewById(R.id.recentlyViewedRecycler)
        ivClose = view.findViewById(R.id.ivClose)

        searchResultViewModel =
            ViewModelProvider(requireActivity()).get(SearchResultViewModel::class.java)

        feedViewModel =
            ViewModelProvider(requireActivity()).get(FeedViewModel::class.java)

        recentlyViewAreaCardsLayout = view.findViewById(R.id.recentlyViewAreaCardsLayout)

        // Returns early when nothing is stored, leaving the recently viewed recycler without an
        // adapter or layout manager.
        populateRecentlyViewedItems()

        setupAutoSuggestionRecycler()
        setupSearchResultRecycler()

        // Handles the clear icon and tapping back into a query; returning false for ordinary taps
        // lets the EditText still take focus and place the cursor.
        searchEditText.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                when (event.action) {
                    MotionEvent.ACTION_UP -> {

                        val textView = v as TextView

                        // A tap on the end drawable clears the search
                        if (event.x >= textView.width - textView.compoundPaddingEnd) {
                            // Example of the test above: with width 400 and compoundPaddingEnd 60,
                            // any x of 340 or more counts as a tap on the icon, and returning true
                            // consumes it.
                            textView.text = ""
                            searchEditText.setCompoundDrawablesWithIntrinsicBounds(
                                R.drawable.ic_search_graphite, 0, 0, 0
                            )
                            showZeroSearchView()
                            apiController.cancelRequest("areCardSearchResult")
                            apiController.cancelRequest("areaCardAutoSuggest")
                            isLoadingSearch = false
                            return true
                        }

                        // Tapping into a non-empty query cancels both requests and swaps the
                        // results list for the suggestion list, so the query can be refined.
                        if (textView.text.count() > 0) {
                            searchEditText.setCompoundDrawablesWithIntrinsicBounds(
                                R.drawable.ic_search_graphite, 0, R.drawable.close_button, 0
                            )
                            apiController.cancelRequest("areCardSearchResult")
                            apiController.cancelRequest("areaCardAutoSuggest")
                            hideShowRecentlyViewedSection(View.GONE)
                            areaCardSuggestionsRecycler.visibility = View.GONE
                            autoSuggestionRecycler.visibility = View.VISIBLE
                        }

                        // Clearing the flag lets the next edit schedule suggestions again.
                        isLoadingSearch = false
                    }
                }
                return false
            }
        })

        searchEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }

            // Runs on every change, including the setText and clear calls elsewhere in this class,
            // so those calls also toggle the recently viewed section and may schedule suggestions.
            override fun afterTextChanged(s: Editable?) {

                if (s.isNullOrEmpty()) {
                    searchEditText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search_graphite, 0, 0, 0)
                    autoSuggestionRecycler.visibility = View.GONE
                    hideShowRecentlyViewedSection(View.VISIBLE)
                } else {
                    searchEditText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search_graphite, 0, R.drawable.close_button, 0)
                    hideShowRecentlyViewedSection(View.GONE)
                    btnCancel.visibility = View.VISIBLE
                    // Whitespace-only input shows the clear icon but requests no suggestions.
                    if (TextUtils.getTrimmedLength(s) > 0) {
                        fetchSuggestions()
                    }
                }
            }
        })


        // Only the search action with non-blank text starts a search; returning false also leaves
        // the event to the default handling.
        searchEditText.setOnEditorActionListener { _, actionId, _ ->

            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                if (TextUtils.getTrimmedLength(searchEditText.text) > 0) {
                    val searchPhrase = searchEditText.text.trim().toString()
                    apiController.cancelRequest("areaCardAutoSuggest")
                    isLoadingSearch = true
                    showSearchResult(searchPhrase)
                    autoSuggestionRecycler.visibility = View.GONE
                    hideShowRecentlyViewedSection(View.GONE)
                }
            }

            false
        }

        btnCancel.setOnClickListener {
            showZeroSearchView()
        }

        ivClose.setOnClickListener {
            showZeroSearchView()
            Util.hideBottomSheet(Util.FarwideBottomSheets.SEARCH_AREA_CARD_BOTTOMSHEET.sheetName)
        }

    }

    /**
     * Returns to the starting state: recently viewed is shown, both lists are hidden, the text is
     * cleared and both request tags are cancelled. Clearing the text also fires afterTextChanged
     * with empty input. isLoadingSearch is left as it was.
     */
    private fun showZeroSearchView() {
        hideShowRecentlyViewedSection(View.VISIBLE)
        autoSuggestionRecycler.visibility = View.GONE
        areaCardSuggestionsRecycler.visibility = View.GONE
        searchEditText.text.clear()
        apiController.cancelRequest("areCardSearchResult")
        apiController.cancelRequest("areaCardAutoSuggest")
        searchEditText.clearFocus()
        btnCancel.visibility = View.GONE
        searchEditText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search_graphite, 0, 0, 0)
    }

    /**
     * Set search result recycler view and click listener
     * */

    private fun setupSearchResultRecycler() {
        // A tapped result goes through .jsonObject, which throws if it is not a JSON object. It is
        // then passed to the feed view model before the view resets and the sheet hides.
        val recyclerView = areaCardSuggestionsRecycler
        val layoutManager = LinearLayoutManager(context)
        layoutManager.orientation = RecyclerView.VERTICAL
        recyclerView.layoutManager = layoutManager
        val recyclerViewAdapter = NewFeedAreaCardSuggestionsRecyclerAdapter(
            requireContext(), searchResultList
        ) { jsonObject: JsonElement, view: View ->
            val clickedCardJs = jsonObject.jsonObject
            feedViewModel.setAssociatedAreaCardJsForNewFeed(clickedCardJs)

            showZeroSearchView()

            Util.hideBottomSheet(Util.FarwideBottomSheets.SEARCH_AREA_CARD_BOTTOMSHEET.sheetName)
        }

        recyclerView.adapter = recyclerViewAdapter
    }

    /**
     * Set auto suggestion recycler view and click listener
     * */

    private fun setupAutoSuggestionRecycler() {
        // A tapped suggestion's keyword is put into the box and searched. The setText fires the
        // text watcher, which may queue a suggestion request, but showSearchResult sets
        // isLoadingSearch before that request runs, so the request returns early.
        autoSuggestionRecyclerAdapter =
            AutoSuggestionRecyclerAdapter(
                requireContext(),
                autoSuggestionsList
            ) { jsonObject: JsonObject ->
                val searchPhrase = Util.getStringFromJsonObject(jsonObject, "keyword")
                autoSuggestionRecycler.visibility = View.GONE
                searchEditText.setText(searchPhrase)
                searchEditText.clearFocus()
                showSearchResult(searchPhrase)
            }

        autoSuggestionRecycler.adapter = autoSuggestionRecyclerAdapter
        val layoutManager = LinearLayoutManager(context)
        layoutManager.orientation = RecyclerView.VERTICAL
        autoSuggestionRecycler.layoutManager = layoutManager
        autoSuggestionRecycler.visibility = View.VISIBLE
    }

    /**
     * Toggles the recently viewed list together with its title and separator; those two are looked
     * up through requireView on each call, which throws once the view is gone.
     */
    private fun hideShowRecentlyViewedSection(visibilityFlag: Int) {
        recentlyViewedRecycler.visibility = visibilityFlag

        val recentlyViewedTV = requireView().findViewById<TextView>(R.id.tvRecentlyViewed)
        recentlyViewedTV.visibility = visibilityFlag
        val addToCollectionSeparator =
            requireView().findViewById<View>(R.id.addToCollectionSeparator)
        addToCollectionSeparator.visibility = visibilityFlag
    }

    /**
     * Loads the cards stored under recently-viewed-areas; an empty store leaves the section
     * without an adapter. Clicked items arrive as JSON text and are handed to the feed view model
     * like a search result, and the adapter gets a new, empty tracking id set.
     */
    private fun populateRecentlyViewedItems() {

        val storedRecentlyViewedCardsList = Util.getRecentlyViewedCardsListFromSharedPrefSet(
            requireActivity(), "recently-viewed-areas"
        )

        if (storedRecentlyViewedCardsList.isEmpty()) {
            return
        }

        val recyclerView = recentlyViewedRecycler
        val layoutManager = LinearLayoutManager(context)
        layoutManager.orientation = RecyclerView.VERTICAL
        recyclerView.layoutManager = layoutManager

        val itemsInTrackingCollectionRefIds: LinkedHashSet<String> = linkedSetOf()

        val recyclerViewAdapter = RecentlyViewedRecyclerAdapter(
            requireContext(),
            storedRecentlyViewedCardsList,
            itemsInTrackingCollectionRefIds,
            false
        ) { clickedCardData: String, view: View ->
            try {
                progressBar.visibility = View.VISIBLE
                val cardJs = Util.convertStringToJson(clickedCardData)

                feedViewModel.setAssociatedAreaCardJsForNewFeed(cardJs)

                showZeroSearchView()

                Util.hideBottomSheet(Util.FarwideBottomSheets.SEARCH_AREA_CARD_BOTTOMSHEET.sheetName)
            } catch (e: java.lang.Exception) {
                progressBar.visibility = View.GONE
                Timber.e("%s", e.message)
            }
        }

        recyclerView.adapter = recyclerViewAdapter
    }

    /**
     * Each fetch makes a new Handler on the current thread's looper and earlier posts are not
     * removed, so every qualifying edit queues its own runnable; each run cancels the previous
     * request under the same tag before sending its own.
     */
    private var mDelayHandler: Handler? = null

    private fun fetchSuggestions() {
        // During a full search, the pending suggestion request is cancelled instead of scheduling
        // another.
        if (isLoadingSearch) {
            apiController.cancelRequest("areaCardAutoSuggest")
            return
        }

        mDelayHandler = Handler()
        mDelayHandler?.postDelayed(mRunnable, REQUEST_DELAY)
    }

    /**
     * Shows the unmatched phrase in a toast, then returns to the starting view.
     */
    private fun showNoDataFoundError(searchText: String?) {
        Toast.makeText(
            requireContext(), "Your search \"" + searchText + "\" did not match any of our data.",
            Toast.LENGTH_SHORT
        ).show()

        progressBar.visibility = View.GONE
        showZeroSearchView()
    }

    /**
     * Switches the UI to results mode and sends getSearchResults with the phrase plus the current
     * map center, zoom level and bounding box from the search view model. The phrase is
     * URL-encoded as UTF-8, and an empty phrase sends no request.
     */
    private fun showSearchResult(searchPhrase: String?) {
        btnCancel.visibility = View.GONE
        searchEditText.setCompoundDrawablesWithIntrinsicBounds(
            R.drawable.ic_search_graphite, 0, R.drawable.close_button, 0
        )
        searchEditText.setSelection(searchEditText.text.length)
        hideSoftKeyboard(searchEditText)
        isLoadingSearch = true
        autoSuggestionRecycler.visibility = View.GONE
        apiController.cancelRequest("areaCardAutoSuggest")
        progressBar.visibility = View.VISIBLE
        val encodedSearchPhrase = URLEncoder.encode(searchPhrase, "UTF-8")

        if (encodedSearchPhrase.isEmpty()) {
            return
        }

        val lastSavedLocationValues = searchResultViewModel.getLastLocationValues()

        // bb lists the north-east corner, then the south-west one, each as latitude,longitude, as
        // in bb=45.1,-93.0,44.9,-93.4.
        val queryParameters = "?cmd=getSearchResults&query=" +
                encodedSearchPhrase + "&fetchLR=true&lat=" + lastSavedLocationValues.curCenter.latitude +
                "&lon=" + lastSavedLocationValues.curCenter.longitude + "&zl=" +
                lastSavedLocationValues.zoomLevel + "&bb=" +
                lastSavedLocationValues.neBBLatLng.latitude + "," + lastSavedLocationValues.neBBLatLng.longitude +
                "," + lastSavedLocationValues.swBBLatLng.latitude + "," + lastSavedLocationValues.swBBLatLng.longitude

        apiController.get(
            "openapi",
            queryParameters,
            "areCardSearchResult"
        ) { result ->
            if (view == null) return@get
            // The guard above drops responses that arrive after the view is destroyed, since
            // everything below touches views.
            Timber.e("Area Card Search:: api called")
            val jsonResponse = Util.convertStringToJson(result)
            val dataJsonArray = Util.getJsonArrayFromJsData(jsonResponse, "data")

            // An empty data array shows the no-match toast and resets the view instead of showing
            // an empty list.
            if (dataJsonArray.isEmpty()) {
                showNoDataFoundError(searchPhrase)

                progressBar.visibility = View.GONE

                return@get
            }

            searchResultList.clear()
            searchResultList.addAll(dataJsonArray.toList())

            areaCardSuggestionsRecycler.adapter?.notifyDataSetChanged()

            hideShowRecentlyViewedSection(View.GONE)
            areaCardSuggestionsRecycler.visibility = View.VISIBLE

            autoSuggestionRecycler.visibility = View.GONE
            Timber.e("Area Card Search:: data loaded")
            progressBar.visibility = View.GONE
        }
    }

    /**
     * The keyboard is hidden only if the view can take focus; the token comes from that view's
     * window.
     */
    private fun hideSoftKeyboard(view: View) {
        if (view.requestFocus()) {
            val imm = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }


    /**
     * Suggestion request queued by fetchSuggestions. It rechecks isLoadingSearch when it runs, so
     * a search started during the delay wins. It reads the box text at run time and sends it with
     * the current map center and zoom.
     */
    private val mRunnable: Runnable = Runnable {
        if (isLoadingSearch) return@Runnable

        val lastLocationValues = searchResultViewModel.getLastLocationValues()
        val encodedQuery = URLEncoder.encode(searchEditText.text.toString(), "UTF-8")
        val queryParameters =
            "?query=${encodedQuery}&lat=${lastLocationValues.curCenter.latitude}&lon=${lastLocationValues.curCenter.longitude}&zl=${lastLocationValues.zoomLevel}"
        apiController.cancelRequest("areaCardAutoSuggest")
        apiController.getAutoSuggestions(
            "suggest",
            queryParameters,
            "areaCardAutoSuggest"
        ) { result: String ->
            if (!result.isNullOrEmpty()) {
                // The response is wrapped as callback(...); strip the wrapper to get the JSON array
                val openParanthesesIndex: Int = result.indexOf("(", 0) + 1
                // Example: for cb([...]) the first ( is at index 2, so characters 0 to 2 are
                // removed and removeSuffix drops the closing ); with no ( the index is 0 and
                // nothing is removed.
                val inputStr = result.removeRange(0, openParanthesesIndex)
                val jsonArrayStr = inputStr.removeSuffix(")")

                val jsonArray = Util.convertStringToJsonArray((jsonArrayStr))

                // Suggestions come from the second array element; with fewer than two elements,
                // the old list stays.
                if (jsonArray.count() < 2) {
                    return@getAutoSuggestions
                }

                val element = jsonArray[1]

                if (element is JsonObject) {
                    val jsonObject = element.jsonObject

                    // Only a data key updates the list; a null or empty array clears it, and the
                    // emptied list is still shown.
                    if (jsonObject.containsKey("data")) {
                        val autoSuggestionJsonArray = jsonObject.getArrayOrNull("data")

                        autoSuggestionsList.clear()
                        if (!autoSuggestionJsonArray.isNullOrEmpty()) {
                            autoSuggestionsList.addAll(autoSuggestionJsonArray.toList())
                        }

                        autoSuggestionRecyclerAdapter.notifyDataSetChanged()
                        autoSuggestionRecycler.visibility = View.VISIBLE
                        Timber.e("Area Card Search:: Auto suggestions loaded")
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param param1 Parameter 1.
         * @param param2 Parameter 2.
         * @return A new instance of fragment SearchAreaCardFragment.
         */
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            SearchAreaCardFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }
}
