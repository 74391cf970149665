package com.garverel.farwide.bottomnav.explore

import android.content.Context
import android.os.Bundle
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ExpandableListView
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.garverel.farwide.BackendAPIController
import com.garverel.farwide.BackendServiceInterface
import com.garverel.farwide.Util
import com.garverel.farwide.customviews.CustomExpandableListView
import com.garverel.farwide.customviews.SwipeHelper
import com.garverel.farwide.screens.CollectionNameInfo
import com.garverel.farwide.screens.adapters.CustomExpandableListAdapter
import com.garverel.farwide.screens.adapters.EventsTypesAdapter
import com.garverel.farwide.screens.adapters.SavedCollectionsRecyclerAdapter
import com.garverel.farwide.screens.mapview.MapViewModel
import com.garverel.farwide.screens.viewmodels.SearchResultViewModel
import kotlinx.serialization.json.JsonObject
import timber.log.Timber

class ExploreNavFragment : Fragment() {
    lateinit var generalSearchLayout : ConstraintLayout
    private lateinit var zeroSearchLayout : ConstraintLayout
    lateinit var mapLayerSuggestionsListLayout : ConstraintLayout
    lateinit var fishingSuggestionsListLayout : ConstraintLayout
    lateinit var eventsCategoryList : ConstraintLayout
    lateinit var savedCollectionsRecycler : RecyclerView
    lateinit var searchEditText: EditText
    lateinit var progressBar: FrameLayout
    private lateinit var eventsSuggAdapter : EventsTypesAdapter
    lateinit var huntingSuggestionsListLayout: ConstraintLayout
    lateinit var eventsOnCLicktabLayout : LinearLayout

    private val eventsList: ArrayList<JsonObject> = ArrayList<JsonObject>()
    private val eventsListTabName: ArrayList<String> = ArrayList<String>()

    private val collectionNamesList : ArrayList<CollectionNameInfo> = ArrayList()
    private val uidCollectionHash : MutableMap<String, Set<Int>> = HashMap()
    private lateinit var searchResultViewModel: SearchResultViewModel
    lateinit var mapViewModel: MapViewModel

    private var status = 0

    private var sourcefromDeepLink = false

    val apiController = BackendAPIController(service as BackendServiceInterface)
    private var titleList : MutableList<String>? = null


    private fun populateCollectionsRecycler()
    {
        // The adapter and the swipe helper are created once. Later calls only refresh the data, so
        // touch helpers never stack up.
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
                    6,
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
                        // The first row never gets an underlay button, so it can't be swiped to
                        // delete.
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
        // A deep link opens the "My Collection" details sheet once. The flag is cleared so later
        // refreshes don't reopen it.
        if (sourcefromDeepLink) {
            searchResultViewModel.setClickedCollectionInfo(CollectionNameInfo("My Collection",0,0))
            Util.showBottomSheet(
                Util.FarwideBottomSheets.COLLECTION_DETAILS_BOTTOMSHEET.sheetName, 200, 6,
                Util.BottomSheetFlags.TRUE, Util.BottomSheetFlags.TRUE
            )
            sourcefromDeepLink = false
            Util.pushScreen(Util.FarwideBottomSheets.EXPLORE_NAV_BOTTOMSHEET.sheetName)
        }


    }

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
                    // Position was captured when the button was built, so it indexes
                    // collectionNamesList as it was at swipe time.
                    val clickedItem = collectionNamesList.get(position)
                    // Collections that still hold items go through a confirmation alert first.
                    // Empty ones are deleted on the server right away.
                    if (searchResultViewModel.getCollectionUIDsByCollectionSeq(clickedItem.collectionSeq).isNotEmpty()) {
                        showDeleteCollectionAlert(clickedItem, position)
                    } else {
                        sendDeleteCollectionRequestToServer(clickedItem, position)
                    }
                }
            }
        )
    }
    private fun sendDeleteCollectionRequestToServer(
        clickedItem: CollectionNameInfo,
        position: Int
    ) {
        // For collectionSeq 7 this posts cmd=deleteCollection and collection_seq="7".
        val inputs = mutableMapOf<String, String>("cmd" to "deleteCollection", "collection_seq" to clickedItem.collectionSeq.toString())
        apiController.post("api_v2",inputs,"deleteCollection",{ jsonData: String ->
            val responseObject = Util.convertStringToJson(jsonData)
            // A missing errorCode reads as -1, so only an explicit 0 counts as a successful
            // delete.
            if (Util.getIntFromJsData(responseObject, "errorCode", -1) == 0) {

                // The row is removed only after the server confirms. An out-of-range position is
                // caught and logged instead of crashing.
                if (collectionNamesList.isNotEmpty())
                {

                    try
                    {
                        // The flag is set before the list changes so the view model knows its
                        // collection data must be reloaded.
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
            // The spinner shown by the delete button is hidden on both success and failure.
            progressBar.visibility = View.GONE

        })
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    /**
     * Returns to the zero-search screen and cancels any in-flight "zeroSearchCat" request.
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
    private fun closeEventsSuggestionsView()
    {
        // Status 0 means the events flow is fully closed. Both event lists are emptied and the
        // adapter is told about it.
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

    private fun closeEventstabsView(){
        // Status 1 means the events category list is showing again while the tab view is hidden.
        status = 1
        generalSearchLayout.visibility = View.GONE
        eventsCategoryList.visibility = View.VISIBLE
        eventsOnCLicktabLayout.visibility = View.GONE
        progressBar.visibility = View.GONE
        searchEditText.clearFocus()
        apiController.cancelRequest("zeroSearchCat")
    }

    private fun closeMapLayersSuggestionView()
    {
        zeroSearchLayout.visibility = View.VISIBLE
        generalSearchLayout.visibility = View.GONE
        mapLayerSuggestionsListLayout.visibility = View.GONE
        progressBar.visibility = View.GONE
        searchEditText.clearFocus()
        // Map layer suggestions use their own request tag, so only that request is cancelled here.
        apiController.cancelRequest("zeroSearchOverlays")
        mapViewModel.hideLayerFlag = true
    }

    /**
     * For example, 16dp on a screen with density 2.0 gives 32px.
     */
    fun dpToPx(context: Context, valueInDp: Float): Float {
        val metrics = context.resources.displayMetrics
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, valueInDp, metrics)
    }

    internal fun createCategorySuggestionsList(
        expandableListView: CustomExpandableListView,
        groupHeaders: ArrayList<String>,
        groupValuesMap: Map<String, List<String>>
    )
    {
        // The map must really be a HashMap, or this cast throws. An empty map returns early and
        // leaves the current adapter untouched.
        val listData = groupValuesMap as HashMap<String, List<String>>
        if (listData.isEmpty()) {
            return
        }
        titleList = ArrayList(listData.keys)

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
                val selected = listData[(titleList as ArrayList<String>)[groupPosition]]!![childPosition]
                searchResultViewModel.backButtonFlag = true
                showSearchResult(selected)

                // Returning false leaves the click unconsumed, so the list's default child-click
                // handling still runs.
                return false
            }
        })
        expandableListView.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {

                // The keyboard is hidden when the finger lifts. Returning false lets the list
                // still scroll and receive clicks.
                if (event.action == MotionEvent.ACTION_UP) {
                    hideSoftKeyboard(expandableListView)
                }
                return false
            }
        })

    }
}
