/*
 * Lets the user save a selected card into one of their collections, or take it out. The card can
 * be a regular POI or area card, a waypoint pin, or a custom area. Observers on shared view models
 * set the selection state (uid, sub type, card JSON and the two mode flags) and then call
 * fetchSavedCollections. That method fills local copies of the collection data from
 * SearchResultViewModel, or from the server when the cache is empty or a refresh is asked for. One
 * of three populate methods then builds the list adapter with callbacks for the current mode.
 * Those callbacks lead to add, remove or delete calls whose replies update the view models. The
 * back arrow sets favorite flags from the saved state and returns to the previous bottom sheet.
 */
package com.garverel.farwide.screens.fragments

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.garverel.farwide.BackendAPIController
import com.garverel.farwide.BackendApiHandler
import com.garverel.farwide.Injection
import com.garverel.farwide.R
import com.garverel.farwide.Util
import com.garverel.farwide.screens.CollectionNameInfo
import com.garverel.farwide.screens.adapters.SavedCollectionsRecyclerAdapter
import com.garverel.farwide.screens.mapview.MapViewModel
import com.garverel.farwide.screens.viewmodels.AreaCardHolderViewModel
import com.garverel.farwide.screens.viewmodels.SearchResultViewModel

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonConfiguration
import kotlinx.serialization.json.JsonObject

import org.json.JSONObject

class SaveCardFragment : Fragment() {
    /**
     * Mode flags. Each observer sets both, so at most one is true, and both false means a regular
     * card. They choose the populate method, the back-arrow path and the dialog text.
     */
    private var _isWayPoint = false
    private var _isCustomArea = false
    private val service = BackendApiHandler()
    private val apiController = BackendAPIController(service)
    /**
     * The same list and map instances are handed to every adapter, so they are cleared and
     * refilled in place, never replaced.
     */
    private val collectionNamesList = ArrayList<CollectionNameInfo>()
    private val uidCollectionHash = mutableMapOf<String, Set<Int>>()
    private lateinit var savedCollectionsRecycler: RecyclerView
    private lateinit var savedCollectionsRecyclerTouchListener: RecyclerView.OnItemTouchListener
    private lateinit var progressBar : FrameLayout
    lateinit var ivLoader : ImageView
    /**
     * Holds the card uid, a waypoint pin seq, or a custom_marker_seq, depending on the mode. When
     * empty, the populate methods and the back arrow fall back to the uid held by a view model.
     */
    private var selectedCardUid = ""
    private var selectedCardSubType = ""
    /**
     * Only read when adding a regular card, for its card_id. Waypoint selection leaves it
     * unchanged.
     */
    private var selectedCardJs = JsonObject(emptyMap())
    private lateinit var areaCardViewModel: AreaCardHolderViewModel
    private lateinit var searchResultViewModel: SearchResultViewModel
    private lateinit var mapViewModel: MapViewModel
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Scoped to the activity, so these instances are shared with the other screens that post
        // selections and collection flags.
        areaCardViewModel = ViewModelProvider(requireActivity()).get(AreaCardHolderViewModel::class.java)
        searchResultViewModel = ViewModelProvider(requireActivity()).get(SearchResultViewModel::class.java)
        val root = inflater.inflate(R.layout.fragment_save_card, container, false)
        val createNewColBtnLayout : ConstraintLayout = root.findViewById(R.id.createCollectionBtnLayout)
        val saveCardBackArrow : ImageView = root.findViewById(R.id.backarrow_save_card_fragment)
        progressBar = root.findViewById(R.id.progressBar)
        ivLoader = root.findViewById(R.id.ivLoader)

        Glide.with(requireContext()).load(R.drawable.loader).into(ivLoader)

        savedCollectionsRecycler = root.findViewById(R.id.savedCollectionsRecycler)
        savedCollectionsRecycler.layoutManager = LinearLayoutManager(this.context).apply { orientation = LinearLayoutManager.VERTICAL }
        // Also activity-scoped, but built through the factory from Injection.
        mapViewModel = ViewModelProvider(requireActivity(), Injection.provideViewModelFactory(requireActivity())).get(MapViewModel::class.java)
        // Blocks touches on the list while a request is running
        savedCollectionsRecyclerTouchListener = object : RecyclerView.OnItemTouchListener {
            override fun onInterceptTouchEvent(rv: RecyclerView, e: MotionEvent): Boolean = true
            override fun onTouchEvent(rv: RecyclerView, e: MotionEvent) {}
            override fun onRequestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {}
        }
        // The sub type falls back from sub_type to activity to "O". For example, a card with no
        // sub_type and activity "H" gets "H", so the back arrow later calls setIsFavorite instead
        // of setIsPoiFavorite.
        areaCardViewModel.poiCardJsonForSaveToCollection.observe(viewLifecycleOwner, Observer {poiCardJson ->
            if (!(poiCardJson.isNullOrEmpty())) {
                _isWayPoint = false
                _isCustomArea = false
                selectedCardJs = poiCardJson
                selectedCardSubType = Util.getStringFromJsonObject(poiCardJson,"sub_type")
                if(selectedCardSubType.isEmpty()){
                    selectedCardSubType = Util.getStringFromJsonObject(poiCardJson,"activity")
                }
                if(selectedCardSubType.isEmpty()){
                    selectedCardSubType = "O"
                }
                selectedCardUid = Util.getStringFromJsonObject(poiCardJson, "uid")
                // The old adapter is dropped first so rows for the previous card can't be tapped
                // while the new list is built.
                savedCollectionsRecycler.adapter = null
                fetchSavedCollections(false)
            }
        })

        // The flag is set back to false before anything else, so the same true value does not
        // rerun this path when the observer is attached again. The uid and sub type are cleared so
        // populateCollectionsRecycler reads them from areaCardViewModel.
        areaCardViewModel.initSaveToCollectionFlag.observe(viewLifecycleOwner, Observer {
            if (it) {
                areaCardViewModel.setInitSavesToCollectionFlag(false)
                selectedCardSubType = ""
                selectedCardUid = ""
                selectedCardJs = areaCardViewModel.getAreaCardJson()
                _isWayPoint = false
                _isCustomArea = false
                savedCollectionsRecycler.adapter = null
                fetchSavedCollections(false)
            }
        })

        // Waypoint mode keys on the pin seq alone and leaves selectedCardJs as it was.
        mapViewModel.getPinSeqForSaveToCollection().observe(viewLifecycleOwner, Observer {pinSeq ->
            if(!(pinSeq.isNullOrEmpty())) {
                selectedCardUid = pinSeq
                _isWayPoint = true
                _isCustomArea = false
                savedCollectionsRecycler.adapter = null
                fetchSavedCollections(false)
            }
        })

        // A custom area is keyed by its custom_marker_seq, which becomes the uid sent to the
        // server and looked up in the collection map.
        mapViewModel.getCustomMarkerJsForSaveToCollection().observe(viewLifecycleOwner, Observer {customAreaCardJs ->
            if (!(customAreaCardJs.isNullOrEmpty())) {
                _isWayPoint = false
                _isCustomArea = true
                selectedCardJs = customAreaCardJs
                selectedCardUid = Util.getStringFromJsonObject(customAreaCardJs, "custom_marker_seq")
                savedCollectionsRecycler.adapter = null
                fetchSavedCollections(false)
            }
        })

        // This sheet is pushed onto the screen stack before the create-collection sheet opens
        // half-expanded, so it can be returned to later.
        createNewColBtnLayout.setOnClickListener {
            Util.pushScreen(Util.FarwideBottomSheets.SAVE_CARD_BOTTOMSHEET.sheetName)
            Util.showBottomSheet(Util.FarwideBottomSheets.CREATE_COLLECTION_BOTTOMSHEET.sheetName, 1, BottomSheetBehavior.STATE_HALF_EXPANDED, Util.BottomSheetFlags.UNCHANGED, Util.BottomSheetFlags.UNCHANGED)
        }

        // Rebuilds the list from the cached view-model data, with no server call.
        searchResultViewModel.newCollectionAddedFlag.observe(viewLifecycleOwner, {
            if (it){
                fetchSavedCollections(false)
            }
        })

        // The flag value, which is true here, is passed on, so this path always reloads from the
        // server.
        searchResultViewModel.refreshCollectionAddedFlag.observe(viewLifecycleOwner, {
            if (it){
                fetchSavedCollections(it)
            }
        })

        // The touch blocker is removed in case a request is still running. Waypoint and
        // custom-area modes only reopen their own card. They neither pop the screen stack nor
        // clear the selection.
        saveCardBackArrow.setOnClickListener {
            savedCollectionsRecycler.removeOnItemTouchListener(savedCollectionsRecyclerTouchListener)
            if(_isWayPoint){expandWaypointCard()}else if(_isCustomArea){expandCustomAreaCard()}else{
                if (selectedCardUid.isEmpty()) {selectedCardUid = areaCardViewModel.getSelectedCardUid()}
                // The card counts as a favorite when its uid is in at least one collection. Sub
                // types "F" and "H" update the area flag, and every other sub type updates the POI
                // flag.
                val uidCollectionSet = searchResultViewModel.getUidCollectionsSet(selectedCardUid)

                if (uidCollectionSet.isEmpty()) {
                    when (selectedCardSubType) {
                        "F" -> areaCardViewModel.setIsFavorite(false)
                        "H" -> areaCardViewModel.setIsFavorite(false)
                        else -> areaCardViewModel.setIsPoiFavorite(false)
                    }
                } else {
                    when (selectedCardSubType) {
                        "F" -> areaCardViewModel.setIsFavorite(true)
                        "H" -> areaCardViewModel.setIsFavorite(true)
                        else -> areaCardViewModel.setIsPoiFavorite(true)
                    }
                }

                // The selection is cleared so the next card starts from the view-model fallbacks,
                // not from this card's uid.
                selectedCardUid = ""
                selectedCardSubType = ""
                selectedCardJs = JsonObject(emptyMap())
                // An empty stack falls back to the area card sheet. Otherwise the popped sheet is
                // shown expanded.
                val prevScreen = Util.popScreen()
                if (prevScreen.isEmpty()) {
                    Util.showBottomSheet(Util.FarwideBottomSheets.AREA_CARD_BOTTOMSHEET.sheetName, 1, BottomSheetBehavior.STATE_EXPANDED, Util.BottomSheetFlags.UNCHANGED, Util.BottomSheetFlags.UNCHANGED)
                }else{Util.showBottomSheet(prevScreen, 1, BottomSheetBehavior.STATE_EXPANDED, Util.BottomSheetFlags.UNCHANGED, Util.BottomSheetFlags.UNCHANGED)}
            }
        }
        return root
    }

    private fun expandCustomAreaCard() {Util.showBottomSheet(Util.FarwideBottomSheets.CUSTOM_AREA_CARD_BOTTOMSHEET.sheetName, 1, BottomSheetBehavior.STATE_HALF_EXPANDED, Util.BottomSheetFlags.UNCHANGED, Util.BottomSheetFlags.UNCHANGED)}

    /**
     * Uses the map view model's selected pin seq, not selectedCardUid, to decide the waypoint
     * favorite flag before reopening the waypoint card half-expanded.
     */
    private fun expandWaypointCard() {

        val waypointPinSeq = mapViewModel.getSelectedWaypointPinSeq()
        val uidCollectionSet = searchResultViewModel.getUidCollectionsSet(waypointPinSeq)
        if (uidCollectionSet.isEmpty()) {
            mapViewModel.setWaypointFavoriteFlag(false)
        } else {mapViewModel.setWaypointFavoriteFlag(true)}
        Util.showBottomSheet(Util.FarwideBottomSheets.ADD_WAY_POINT_CARD_BOTTOMSHEET.sheetName, 1, BottomSheetBehavior.STATE_HALF_EXPANDED, Util.BottomSheetFlags.UNCHANGED, Util.BottomSheetFlags.UNCHANGED)
    }

    /**
     * With false, the cache is copied, and an empty collection list still falls through to the
     * server. For example, fetchSavedCollections(false) with no cached collections makes the same
     * request as fetchSavedCollections(true).
     */
    private fun fetchSavedCollections(refetchFromServer: Boolean) {
        if (refetchFromServer) {fetchCollectionDataFromServer()} else {
            collectionNamesList.clear(); uidCollectionHash.clear()
            collectionNamesList.addAll(searchResultViewModel.getCollectionNamesList())
            uidCollectionHash.putAll(searchResultViewModel.getUidCollectionSeqHash())
            if (collectionNamesList.isEmpty()) {fetchCollectionDataFromServer()} else if (_isWayPoint) {populateWaypointCollectionsRecycler()} else if (_isCustomArea) {populateCustomAreaCollectionsRecycler()} else populateCollectionsRecycler()
        }
    }

    /**
     * Requests all of the user's collections. On errorCode 0 with a data key, the view model
     * processes the data and the local copies are refilled from it, then the list for the current
     * mode is built.
     */
    private fun fetchCollectionDataFromServer() {
        val params = mutableMapOf("cmd" to "fetchUserFavoritesCollectionDetails", "fetch_all" to "true")
        apiController.post("api", params, "userCollections") {
            Log.d("FETCH COLLECTION DATA FROM SERVER#######","called userCollections api")
            // A null or empty reply does nothing: no list is built and no message is shown.
            if (!(it.isNullOrEmpty())) {
                val jsonObject = Json(JsonConfiguration.Stable).parseJson(it).jsonObject
                // A missing errorCode reads as -1 and takes the error branch.
                if ((Util.getIntFromJsData(jsonObject, "errorCode", -1) == 0) && (jsonObject.containsKey("data"))) {
                    val collectionsMainJsonObj = Util.getJsonObjectFromJsData(jsonObject, "data")
                    collectionNamesList.clear(); uidCollectionHash.clear()
                    searchResultViewModel.processAndStoreCollectionsData(collectionsMainJsonObj)
                    collectionNamesList.addAll(searchResultViewModel.getCollectionNamesList())
                    uidCollectionHash.putAll(searchResultViewModel.getUidCollectionSeqHash())
                    if (_isWayPoint) {
                        populateWaypointCollectionsRecycler()
                    } else if (_isCustomArea) {
                        populateCustomAreaCollectionsRecycler()
                    } else {
                        populateCollectionsRecycler()
                    }
                }
                else {
                    val errMsg = Util.getStringFromJsonObject(jsonObject,"errorMsg")
                    // When the error message contains "RCP", in any letter case, a fixed session
                    // message is shown instead of the server text.
                    if(errMsg.contains("RCP", true)){
                        Toast.makeText(this.context, "Invalid Session, Please Logout and login again", Toast.LENGTH_SHORT).show()
                    }else{Toast.makeText(this.context, errMsg, Toast.LENGTH_SHORT).show()}
                }
            }
        }
    }

    /**
     * Tapping a collection in waypoint mode does nothing. The delete callback opens the dialog
     * that deletes the whole pin.
     */
    private fun populateWaypointCollectionsRecycler() {
        if (selectedCardUid.isEmpty()) {selectedCardUid = mapViewModel.getSelectedWaypointPinSeq()}
        savedCollectionsRecycler.adapter = SavedCollectionsRecyclerAdapter(this.requireContext(), collectionNamesList, uidCollectionHash, true, selectedCardUid, { _, _ -> }, { pinSeq, collectionSeq, _ -> showDeleteCollectionAlert(pinSeq, collectionSeq) })
    }

    /**
     * With removeFromAll, removal goes through the confirmation dialog. Otherwise the custom area
     * is removed from that one collection at once, with no dialog.
     */
    private fun populateCustomAreaCollectionsRecycler() {
        savedCollectionsRecycler.adapter = SavedCollectionsRecyclerAdapter(this.requireContext(), collectionNamesList, uidCollectionHash, true, selectedCardUid, { _, _ -> }, { _, collectionSeq, removeFromAll ->
            if (removeFromAll) showDeleteCollectionAlert(selectedCardUid, collectionSeq) else removeCustomAreaFromCollection(collectionSeq, false)
        })
    }

    /**
     * Blocks the list and shows the progress bar, then posts the removal. Whatever the reply, the
     * callback unblocks the list and hides the progress bar.
     */
    fun removeCustomAreaFromCollection(collectionSeq: Int, removeFromAll: Boolean) {
        progressBar.visibility = View.VISIBLE
        savedCollectionsRecycler.addOnItemTouchListener(savedCollectionsRecyclerTouchListener)
        val encodedParams = mutableMapOf("cmd" to "deleteCustomAreaFromCollection", "custom_marker_seq" to selectedCardUid, "collection_seq" to collectionSeq.toString())
        apiController.post("api_v2", encodedParams, "deleteCustomAreaFromCollection") {resp ->
            val jsonObj = if (resp.isNullOrEmpty()) {JSONObject()} else {JSONObject(resp)}
            var errorCode = -1
            // An empty reply gives an empty JSONObject, whose get throws. Any reply without an Int
            // errorCode therefore leaves it at -1, and the cache is not changed.
            try {errorCode = jsonObj.get("errorCode") as Int} catch (ex: Exception) {}
            if (errorCode == 0) {searchResultViewModel.removeUidFromSavedItems(selectedCardUid, collectionSeq)}
            // The custom area is dropped from the map list and its layer is redrawn only after a
            // successful call has left it in no collection.
            if (removeFromAll && errorCode == 0 && searchResultViewModel.getUidCollectionsSet(selectedCardUid).isEmpty()) {
                mapViewModel.deleteCustomAreaFromCustomAreasJsonList(selectedCardUid)
                mapViewModel.setRefreshCustomAreaLayerFlag(true)
            }
            savedCollectionsRecycler.removeOnItemTouchListener(savedCollectionsRecyclerTouchListener)
            progressBar.visibility = View.GONE
        }
    }

    /**
     * Returns early when the fragment is not attached, since getString and requireActivity need
     * it. The title and message follow the mode flags.
     */
    fun showDeleteCollectionAlert(pinSeq: String, collectionSeq: Int) {
        if (!isAdded) {return}
        val alertBuilder = AlertDialog.Builder(requireActivity())
        alertBuilder.setTitle(getString(if (_isWayPoint) {R.string.str_remove_waypoint} else {R.string.str_remove_custom_shape}))
        alertBuilder.setMessage(getString(if (_isWayPoint) {R.string.str_remove_waypoint_message} else {R.string.str_remove_custom_shape_message}))
        // Not cancelable, so only the two buttons close the dialog.
        alertBuilder.setCancelable(false)
        alertBuilder.setNegativeButton("Cancel") { dialogField, _ ->
            dialogField.cancel()
            // Cancel redraws the rows from the unchanged data.
            if (savedCollectionsRecycler.adapter != null) savedCollectionsRecycler.adapter!!.notifyDataSetChanged()
        }
        alertBuilder.setPositiveButton("Delete") { dialogField, _ ->
            dialogField.cancel()
            // Delete removes the whole pin in waypoint mode. Otherwise it removes the custom area
            // from the given collection with removeFromAll set.
            if (_isWayPoint) {
                deleteWaypoint(pinSeq)
            } else {
                removeCustomAreaFromCollection(collectionSeq, true)
            }
        }
        val alertDialog = alertBuilder.create()
        // Once the dialog is shown, the negative button gets 20-pixel side margins.
        alertDialog.setOnShowListener { arg0 ->
            this.requireContext()
            val dialog = arg0 as AlertDialog
            val buttonbackground = dialog.window
            val negativeBtn = dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
            val layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            layoutParams.setMargins(20, 0, 20, 0)
            negativeBtn.layoutParams = layoutParams
        }
        alertDialog.show()
    }

    /**
     * Deletes the pin itself, not just a collection link. The list stays blocked until the reply
     * arrives, whatever its result.
     */
    private fun deleteWaypoint(pinSeq: String) {
        savedCollectionsRecycler.addOnItemTouchListener(savedCollectionsRecyclerTouchListener)
        progressBar.visibility = View.VISIBLE
        val encodedParams = mutableMapOf("cmd" to "deleteCustomPin", "pin_seq" to pinSeq)
        apiController.post("api", encodedParams, "deleteCustomPin") {resp ->
            val jsonObj = if (resp.isNullOrEmpty()) {JSONObject()} else {JSONObject(resp)}
            var errorCode = -1
            try {errorCode = jsonObj.get("errorCode") as Int} catch (ex: Exception) {}
            // On success the pin leaves the map list, its layer is flagged for redraw, and its uid
            // leaves every collection in the cache. Then the screen stack is popped.
            if (errorCode == 0) {
                Toast.makeText(requireContext(), "Waypoint deleted successfully.", Toast.LENGTH_SHORT).show()
                mapViewModel.deletePinFromCustomPinsJsonList(pinSeq)
                mapViewModel.setRefreshWayPointLayerFlag(true)
                searchResultViewModel.removeUidFromAllCollections(pinSeq)
                val prevScreen = Util.popScreen()
                if (prevScreen.isNotEmpty()) {
                    Util.showBottomSheet(prevScreen, 1, BottomSheetBehavior.STATE_HALF_EXPANDED, Util.BottomSheetFlags.UNCHANGED, Util.BottomSheetFlags.UNCHANGED)
                }else{
                    // With no screen to go back to, the bottom navigation stored in Util switches
                    // to the map tab, if it is present, and the explore sheet opens.
                    val navView : BottomNavigationView? = Util.getVal("NavView") as BottomNavigationView?
                    navView?.selectedItemId = R.id.navigation_map
                    Util.showBottomSheet(Util.FarwideBottomSheets.EXPLORE_NAV_BOTTOMSHEET.sheetName, 1, BottomSheetBehavior.STATE_HALF_EXPANDED, Util.BottomSheetFlags.UNCHANGED, Util.BottomSheetFlags.UNCHANGED)
                }
            }
            savedCollectionsRecycler.removeOnItemTouchListener(savedCollectionsRecyclerTouchListener)
            progressBar.visibility = View.GONE
        }
    }

    /**
     * An empty uid or sub type, as left by the initSaveToCollectionFlag path, is filled from
     * areaCardViewModel before the adapter is built.
     */
    private fun populateCollectionsRecycler() {
        if (selectedCardUid.isEmpty()){selectedCardUid = areaCardViewModel.getSelectedCardUid()}
        if (selectedCardSubType.isEmpty()){selectedCardSubType = areaCardViewModel.getSubType()}
        // A tap on a collection that does not hold the card adds it there. A delete request only
        // redraws the rows and sends no server call.
        savedCollectionsRecycler.adapter = SavedCollectionsRecyclerAdapter(this@SaveCardFragment.requireContext(), collectionNamesList, uidCollectionHash, true, selectedCardUid, { collection, _ -> addCardToCollection(collection.collectionSeq) }, { _, _, _ -> savedCollectionsRecycler.adapter?.notifyDataSetChanged() })
    }

    /**
     * The uid goes out as unique_id, and card_id is read from selectedCardJs. For a card reached
     * through initSaveToCollectionFlag, that JSON is the area card JSON.
     */
    private fun addCardToCollection(collectionSeq: Int) {
        progressBar.visibility = View.VISIBLE
        savedCollectionsRecycler.addOnItemTouchListener(savedCollectionsRecyclerTouchListener)
        val params = mutableMapOf("cmd" to "makeFavorite", "unique_id" to selectedCardUid, "card_id" to Util.getStringFromJsonObject(selectedCardJs, "card_id"), "collection_seq" to collectionSeq.toString())
        apiController.post("api", params, "addToCollection") { resp ->
            // On success the card is stored under that collection and the rows are redrawn from it.
            if (Util.getIntFromJsData(Util.convertStringToJson(resp), "errorCode", -1) == 0) {
                // fetchSavedCollections(false) rebuilds the adapter from the updated cache. Since
                // the cache is not empty here, that happens before the blocker is removed below.
                searchResultViewModel.updateCollectionDataMap(collectionSeq, selectedCardUid, selectedCardJs)
                fetchSavedCollections(false)
            }
            // Runs after both success and failure, so a failed add leaves the list usable with no
            // change.
            savedCollectionsRecycler.removeOnItemTouchListener(savedCollectionsRecyclerTouchListener)
            progressBar.visibility = View.GONE
        }
    }
}
