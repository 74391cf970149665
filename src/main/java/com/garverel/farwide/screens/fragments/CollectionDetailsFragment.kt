/*
 * Shows the cards saved in one collection in a list, opens a card when it is tapped or matched by
 * a deep link, and deletes cards when a row is swiped. The list content comes from activity-scoped
 * view models: a chosen collection or a data-changed signal refills one shared list, and the
 * recycler adapter is then notified. Taps and deep-link matches send the card to a view model
 * chosen by card kind: an activity code in sub_type or activity, or a pin_seq or custom_marker_seq
 * key. Deletes post a command to the backend and update the list and view models only when the
 * response carries errorCode 0. The progress overlay is shown when a delete starts and hidden when
 * the request ends or the dialog is cancelled.
 */
package com.garverel.farwide.screens.fragments

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.button.MaterialButton
import com.garverel.farwide.BackendAPIController
import com.garverel.farwide.BackendApiHandler
import com.garverel.farwide.Injection
import com.garverel.farwide.R
import com.garverel.farwide.Util
import com.garverel.farwide.customviews.SwipeHelper
import com.garverel.farwide.screens.adapters.CollectionDetailsRecyclerAdapter
import com.garverel.farwide.screens.mapview.MapViewModel
import com.garverel.farwide.screens.viewmodels.AreaCardHolderViewModel
import com.garverel.farwide.screens.viewmodels.SearchResultViewModel

import kotlinx.serialization.json.JsonObject

import org.json.JSONObject

import timber.log.Timber

/**
 * Bottom-sheet screen for a single collection. The view models are fetched in onCreateView, so
 * every member that uses them must run after it.
 */
class CollectionDetailsFragment : Fragment() {
    private lateinit var collectionItemsRecycler: RecyclerView
    /**
     * This same list instance is handed to the adapter in populateCollectionList. It is always
     * cleared and refilled in place, never reassigned, so the adapter keeps reading the current
     * data. Cards removed on swipe are matched against it by identity or by id.
     */
    private var collectionDataList: ArrayList<JsonObject> = ArrayList()
    private lateinit var searchResultViewModel: SearchResultViewModel
    private lateinit var areaCardViewModel: AreaCardHolderViewModel
    private lateinit var mapViewModel: MapViewModel
    /**
     * Sequence number of the collection being shown. It stays 0 until clickedCollectionInfo first
     * delivers a value. It is sent as collection_seq in each delete request and passed when saved
     * items are removed.
     */
    private var collectionSeq: Int = 0
    /**
     * Assigned only in closeCurrentFragment.
     */
    private var currentBottomSheet: BottomSheetBehavior<View>? = null
    /**
     * Deep-link target set from initDeepLinkTypeFlag. When the collection loads, it is compared
     * with each card's uid, name or marker_name. An empty value turns matching off, and closing
     * the screen clears it again.
     */
    var deepLinkTypeData = ""
    lateinit var ivLoader: ImageView
    lateinit var progressBar: FrameLayout
    /**
     * The controller wraps this handler, and every delete request goes through the controller's
     * post method.
     */
    private val service = BackendApiHandler()
    private val apiController = BackendAPIController(service)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {


        // All three view models use the activity as their owner, so other screens see the same
        // instances and the same LiveData.
        searchResultViewModel = ViewModelProvider(requireActivity()).get(SearchResultViewModel::class.java)
        areaCardViewModel = ViewModelProvider(requireActivity()).get(AreaCardHolderViewModel::class.java)
        // MapViewModel needs the factory from Injection, unlike the other two view models.
        mapViewModel = ViewModelProvider(requireActivity(), Injection.provideViewModelFactory(requireActivity())).get(MapViewModel::class.java)

        val rootView = inflater.inflate(R.layout.fragment_collection_details, container, false)
        val ivClose = rootView.findViewById<ImageView>(R.id.ivCloseCollection)
        val btnAddPlace = rootView.findViewById<MaterialButton>(R.id.btnAddPlace)
         ivLoader = rootView.findViewById<ImageView>(R.id.ivLoader)
         progressBar = rootView.findViewById<FrameLayout>(R.id.progressBar)

       // Loads the loader drawable into the spinner that sits inside the progress overlay.
       Glide.with(requireContext())
            .load(R.drawable.loader) .into(ivLoader)

        collectionItemsRecycler = rootView.findViewById(R.id.collectionItemsRecycler)

        // Runs before any observer is registered, so the adapter already exists and is bound to
        // the empty list. The observers below therefore usually take their notifyDataSetChanged
        // branch.
        populateCollectionList()
        // Fires when a collection is chosen elsewhere. It updates the title and sequence, reloads
        // the cards, and may open a deep-linked card.
        searchResultViewModel.clickedCollectionInfo.observe(viewLifecycleOwner) { collectionInfo ->
            if (collectionInfo == null)
                return@observe

            val tvCollectionName = rootView.findViewById<TextView>(R.id.tvCollectionName)
            tvCollectionName.text = collectionInfo.collectionName
            collectionSeq = collectionInfo.collectionSeq
            // Clear then addAll, rather than assigning a new list, so the adapter's reference
            // stays valid.
            collectionDataList.clear()
            val cards = searchResultViewModel.getAllCardsOfCollection(collectionInfo.collectionSeq)

            collectionDataList.addAll(cards)
            // deepLinkTypeData is read when this observer runs. A card is matched only if
            // initDeepLinkTypeFlag delivered its value before the collection info arrived.
            if (deepLinkTypeData.isNotEmpty()){
                // Every matching card is opened, not only the first. The kind of key decides the
                // comparison: cards with an activity code match on uid, cards with pin_seq match
                // on the HTML-decoded name, and cards with custom_marker_seq match on marker_name.
                for(card in collectionDataList){
                    val placeName = Util.fromHtml(Util.getStringFromJsData(card,  arrayListOf("name"), ""))
                    val markerName = Util.getStringFromJsData(card,  arrayListOf("marker_name"), "")
                    val clickedCardUid = Util.getStringFromJsData(card,  arrayListOf("uid"), "")
                    var cardActivity = Util.getStringFromJsonObject(card, "sub_type")

                    // Falls back from sub_type to activity. For example, a card with an empty
                    // sub_type and activity "H" ends up with cardActivity "H" and takes the area
                    // branch.
                    if (cardActivity.isEmpty())
                        cardActivity = Util.getStringFromJsonObject(card, "activity")

                    if (cardActivity.isNotEmpty()){

                        // For activity cards the screen is pushed at once, but the view model
                        // update is delayed. In the pin and marker branches, both steps happen
                        // inside the delayed runnable.
                        if (clickedCardUid == deepLinkTypeData){
                            Util.pushScreen(Util.FarwideBottomSheets.COLLECTION_DETAILS_BOTTOMSHEET.sheetName)
                            // "U" and "O" go to the POI setter, while "H" and "F" go to the area
                            // setter. Any other code matches no branch, so nothing opens even
                            // though the screen was pushed.
                            when (cardActivity) {
                                "U", "O" -> {
                                    // Handler() takes the looper of the thread running the
                                    // observer, which is the main thread, so the update runs there
                                    // about 1000 ms later.
                                    Handler().postDelayed(Runnable {
                                        areaCardViewModel.setClickedPOICardJsonFromColl(card)
                                    }, 1000)
                                }
                                "H" -> {
                                    Handler().postDelayed(Runnable {
                                        areaCardViewModel.setClickedAreaCardInfo(card)
                                    }, 1000)
                                }
                                "F" -> {
                                    Handler().postDelayed(Runnable {
                                        areaCardViewModel.setClickedAreaCardInfo(card)
                                    }, 1000)
                                }
                            }
                        }

                    } else if (card.containsKey("pin_seq")){

                        if (placeName == deepLinkTypeData){
                            Handler().postDelayed(Runnable {
                                Util.pushScreen(Util.FarwideBottomSheets.COLLECTION_DETAILS_BOTTOMSHEET.sheetName)
                                mapViewModel.setClickedPinData(card.toString())
                            }, 1000)
                        }

                    }  else if (card.containsKey("custom_marker_seq")){

                        if (markerName == deepLinkTypeData) {
                            Handler().postDelayed(Runnable {
                                Util.pushScreen(Util.FarwideBottomSheets.COLLECTION_DETAILS_BOTTOMSHEET.sheetName)
                                areaCardViewModel.setClickedCustomAreaJson(card)
                            }, 1000)
                        }
                    }

                }



            }
            // Logged at error level every time a collection loads.
            Timber.e("Cards in collection %s are %s", collectionInfo.collectionName, collectionDataList.size)
            // notifyDataSetChanged redraws every row. populateCollectionList only runs if no
            // adapter has been set.
            if (collectionItemsRecycler.adapter != null)
                (collectionItemsRecycler.adapter as CollectionDetailsRecyclerAdapter).notifyDataSetChanged()
            else
                populateCollectionList()
        }

        // A negative sequence is ignored. The list is reloaded using the emitted sequence, while
        // collectionSeq is left unchanged.
        searchResultViewModel.collectionDataChangedSeq.observe(viewLifecycleOwner) {
            if (it < 0)
                return@observe

            collectionDataList.clear()
            collectionDataList.addAll(searchResultViewModel.getAllCardsOfCollection(it))
            Log.d("aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa", "2" + collectionDataList.toString())
            if (collectionItemsRecycler.adapter != null) {
                (collectionItemsRecycler.adapter as CollectionDetailsRecyclerAdapter).notifyDataSetChanged()
                Timber.d("Called notifyDataSetChanged, Cards in collection %s -> %s", collectionSeq, collectionDataList.size)
            }
            else {
                Timber.d("Called populateCollectionList, Cards in collection %s -> %s", collectionSeq, collectionDataList.size)
                populateCollectionList()
            }
        }

        // Only stores the value. Matching happens the next time clickedCollectionInfo fires.
        searchResultViewModel.initDeepLinkTypeFlag.observe(viewLifecycleOwner){
            deepLinkTypeData = it
        }

        // Opens the add-to-collection sheet fully expanded and sets the view model flag for that
        // sheet.
        btnAddPlace.setOnClickListener {
            Util.showBottomSheet(Util.FarwideBottomSheets.ADD_TO_COLLECTION_BOTTOMSHEET.sheetName, 1, BottomSheetBehavior.STATE_EXPANDED, Util.BottomSheetFlags.UNCHANGED, Util.BottomSheetFlags.TRUE)
            searchResultViewModel.setAddToCollectionFlag(true)
        }

        ivClose.setOnClickListener {
            closeCurrentFragment()
        }

        return rootView
    }




    /**
     * Every call builds a new layout manager and a new adapter over collectionDataList, and
     * attaches a new swipe helper.
     */
    internal fun populateCollectionList(){
        collectionItemsRecycler.layoutManager = LinearLayoutManager(context)
        (collectionItemsRecycler.layoutManager as LinearLayoutManager).orientation = RecyclerView.VERTICAL

        // Tap routing: the same activity, pin and marker rules as the deep-link loop, but without
        // delay. Cards matching none of the rules go to the POI setter, without pushing the
        // screen.
        var adapter = CollectionDetailsRecyclerAdapter(requireContext(), collectionDataList, { clickedCard ->
            var cardActivity = Util.getStringFromJsonObject(clickedCard, "sub_type")
            Log.d("aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa" ,"clicked"+cardActivity )
            if (cardActivity.isEmpty())
                cardActivity = Util.getStringFromJsonObject(clickedCard, "activity")

            if (cardActivity.isNotEmpty()){
                Util.pushScreen(Util.FarwideBottomSheets.COLLECTION_DETAILS_BOTTOMSHEET.sheetName)

                when (cardActivity) {
                    "U", "O" -> {
                        areaCardViewModel.setClickedPOICardJsonFromColl(clickedCard)
                    }
                    "H" -> {
                        areaCardViewModel.setClickedAreaCardInfo(clickedCard)
                    }
                    "F" -> {
                        areaCardViewModel.setClickedAreaCardInfo(clickedCard)
                    }
                }
            } else if (clickedCard.containsKey("pin_seq")){
                Util.pushScreen(Util.FarwideBottomSheets.COLLECTION_DETAILS_BOTTOMSHEET.sheetName)
                mapViewModel.setClickedPinData(clickedCard.toString())
            } else if (clickedCard.containsKey("custom_marker_seq")){
                Util.pushScreen(Util.FarwideBottomSheets.COLLECTION_DETAILS_BOTTOMSHEET.sheetName)
                areaCardViewModel.setClickedCustomAreaJson(clickedCard)
            } else {
                areaCardViewModel.setClickedPOICardJsonFromColl(clickedCard)
            }

        })

        collectionItemsRecycler.adapter = adapter
        // Requests a redraw after the adapter is swapped.
        collectionItemsRecycler.invalidate()


        // Each swiped row gets one underlay button, the Delete button built for that row's
        // position.
        val swipeHelper: SwipeHelper = object : SwipeHelper(collectionItemsRecycler, true) {
            override fun instantiateUnderlayButton(position: Int): List<UnderlayButton> {
                val deleteButton = deleteButton(position)

                return listOf(deleteButton)
            }
        }
        val itemTouchHelper = ItemTouchHelper(swipeHelper)
        itemTouchHelper.attachToRecyclerView(collectionItemsRecycler)

    }

    /**
     * Builds the Delete button for one row. Its click handler reads the card at the captured
     * position and sorts it as waypoint (pin_seq), custom shape (custom_marker_seq) or ordinary
     * card (uid).
     */
    private fun deleteButton(position: Int): SwipeHelper.UnderlayButton {
        val operationsButton = SwipeHelper.UnderlayButton(
            requireContext(),
            "Delete",
            14.0f,
            android.R.color.holo_red_light,
            object : SwipeHelper.UnderlayButtonClickListener {
                override fun onClick() {
                    // The overlay stays visible until the request callback ends, the dialog's
                    // Cancel is pressed, or the ordinary-card branch finishes posting.
                    progressBar.visibility = View.VISIBLE
                    // position was captured when the button was built, so it must still index the
                    // same card in the list.
                    val deleteClickedCard = collectionDataList[position]

                    var uniqueId: String
                    var endPoint: String

                    val isWayPoint = deleteClickedCard.containsKey("pin_seq")
                    val isLine = deleteClickedCard.containsKey("custom_marker_seq")
                    if (isWayPoint) {
                        uniqueId = Util.getStringFromJsonObject(deleteClickedCard, "pin_seq")
                        // endPoint is only used by the ordinary-card request. Both the waypoint
                        // and the shape request name their endpoint directly.
                        endPoint = "api_v2"
                    } else if (isLine) {
                        uniqueId = Util.getStringFromJsonObject(deleteClickedCard, "custom_marker_seq")
                        endPoint = "api_v2"
                    } else {
                        uniqueId = Util.getStringFromJsonObject(deleteClickedCard, "uid")
                        endPoint = "api"
                    }
                    if (isWayPoint){
                        // More than one entry means the pin is saved in other collections too, so
                        // it is only unlinked from this one. Otherwise the user is asked whether
                        // to delete the waypoint itself.
                        val uidCollectionsSet = searchResultViewModel.getUidCollectionsSet(uniqueId)
                        if (uidCollectionsSet.size > 1){

                            var data = mutableMapOf(
                                "cmd" to "deleteCustomPinFromCollection",
                                "pin_seq" to uniqueId,
                                "collection_seq" to "$collectionSeq"
                            )
                            progressBar.visibility = View.VISIBLE
                            apiController.post(
                                "api_v2",
                                data,
                                "deleteCustomPinFromCollection"
                            ) { response ->
                                var errorCode = -1
                                // An empty or null response becomes an empty object. get then
                                // throws, the catch leaves errorCode at -1, and nothing is
                                // removed. The same happens if errorCode is not stored as an Int.
                                val responseJsObject = when {
                                    response.isNullOrEmpty() -> JSONObject()
                                    else -> JSONObject(response)
                                }

                                try{
                                    errorCode = responseJsObject.get("errorCode") as Int
                                } catch(e: Exception) { }

                                if (errorCode == 0) {
                                    try {
                                        // Wrapped in try because the card may no longer be in the
                                        // list by the time the response arrives. The exception is
                                        // logged and the list is left as it is.
                                        val index = collectionDataList.indexOfFirst { it === deleteClickedCard }
                                        // The index is found by reference, so it points to the
                                        // exact object that was swiped even if rows have moved.
                                        // After a reload the objects differ, indexOfFirst returns
                                        // -1, removeAt throws, and the catch logs it.
                                        collectionDataList.removeAt(index)
                                        searchResultViewModel.removeUidFromSavedItems(uniqueId, collectionSeq)

                                        collectionItemsRecycler.adapter?.notifyItemRemoved(index)
                                    } catch (e: Exception) {
                                        Timber.e("%s", e.message)
                                    }
                                }
                                // Hidden whatever the result, including on failure.
                                progressBar.visibility = View.GONE

                            }

                        } else
                            showDeleteWayPointCustomShapeAlert(uniqueId, position, true)

                    } else if (isLine){
                        // Same rule as for waypoints: if the shape is in other collections it is
                        // only unlinked here (removeFromAll false). Otherwise the user must
                        // confirm deleting it entirely.
                        val uidCollectionsSet = searchResultViewModel.getUidCollectionsSet(uniqueId)
                        if (uidCollectionsSet.size > 1){
                            removeCustomAreaFromCollection(collectionSeq, false, uniqueId, position)
                        } else
                            showDeleteWayPointCustomShapeAlert(uniqueId, position, false)

                    } else {


                        // The id falls back from card_id to seq_card_id, and the type falls back
                        // from card_type to activity. All three values, uid included, must be
                        // non-empty or no request is sent and a toast is shown.
                        var cardId = Util.getStringFromJsonObject(deleteClickedCard, "card_id")
                        if (cardId.isEmpty())
                            cardId = Util.getStringFromJsonObject(deleteClickedCard, "seq_card_id")

                        var cardType = Util.getStringFromJsonObject(deleteClickedCard, "card_type")
                        if (cardType.isEmpty())
                            cardType = Util.getStringFromJsonObject(deleteClickedCard, "activity")

                        if (cardType.isNotEmpty() && cardId.isNotEmpty() && uniqueId.isNotEmpty()) {

                            var data = mutableMapOf(
                                "cmd" to "deleteFavorite",
                                "unique_id" to uniqueId,
                                "collection_seq" to "$collectionSeq",
                                "card_id" to cardId,
                                "card_type" to cardType
                            )


                            apiController.post(
                                endPoint,
                                data,
                                "deleteFromCollection"
                            ) { response ->

                                val postResponseJsonData: JsonObject = Util.convertStringToJson(response)
                                // Missing or unreadable errorCode defaults to -1, which shows the
                                // failure toast.
                                val errorCode = Util.getIntFromJsData(postResponseJsonData, "errorCode", -1)

                                if (errorCode == 0){
                                    try {
                                        // Matched by reference, as in the waypoint branch. A card
                                        // that is no longer in the list gives -1 and is logged by
                                        // the catch.
                                        val index = collectionDataList.indexOfFirst { it === deleteClickedCard }
                                        collectionDataList.removeAt(index)
                                        collectionItemsRecycler.adapter?.notifyItemRemoved(index)
                                        searchResultViewModel.removeUidFromSavedItems(uniqueId, collectionSeq)
                                    } catch (e: Exception) {
                                        Timber.e("%s", e.message)
                                    }
                                } else
                                    Toast.makeText(context, "Failed to delete card.", Toast.LENGTH_SHORT).show()

                            }
                        } else
                            Toast.makeText(context, "Failed to delete card.", Toast.LENGTH_SHORT).show()


                        // Hidden right after the request is sent, before its response arrives.
                        progressBar.visibility = View.GONE
                    }



                } //on click close
            })

        return operationsButton
    }

    /**
     * Unlinks a custom shape from one collection on api_v2. With removeFromAll true, set after the
     * user confirms, it also drops the shape from the map view model's list and flags the shape
     * layer for refresh. Those map steps run only on errorCode 0.
     */
    internal fun removeCustomAreaFromCollection(collectionSeq:Int, removeFromAll: Boolean, markerSeq: String, position: Int){
        progressBar.visibility = View.VISIBLE

        val data = mutableMapOf(
            "cmd" to "deleteCustomAreaFromCollection",
            "custom_marker_seq" to markerSeq,
            "collection_seq" to "$collectionSeq"
        )
        apiController.post(
            "api_v2",
            data,
            "deleteCustomAreaFromCollection"
        ) { response ->
            var errorCode = -1
            // Same parsing as the waypoint request: an empty response or a non-Int errorCode
            // leaves -1 and skips every update.
            val responseJsObject = when {
                response.isNullOrEmpty() -> JSONObject()
                else -> JSONObject(response)
            }

            try{
                errorCode = responseJsObject.get("errorCode") as Int
            } catch(e: Exception) { }

            if (errorCode == 0) {
                try {
                    // The saved-items record is removed before the list row. If the list lookup
                    // then fails, that removal has still happened.
                    searchResultViewModel.removeUidFromSavedItems(markerSeq, collectionSeq)

                    // The row is found by its custom_marker_seq string rather than the captured
                    // position. If the marker appears more than once, the first match is removed.
                    val index = collectionDataList.indexOfFirst { Util.getStringFromJsonObject(it, "custom_marker_seq") == markerSeq }
                    collectionDataList.removeAt(index)
                    collectionItemsRecycler.adapter?.notifyItemRemoved(index)

                } catch (e: Exception) {
                    Timber.e("%s", e.message)
                }

                // The map updates sit outside the inner try, so they still run if the list removal
                // threw.
                if (removeFromAll){
                    mapViewModel.deleteCustomAreaFromCustomAreasJsonList(markerSeq)
                    mapViewModel.setRefreshCustomAreaLayerFlag(true)
                }
            }

            progressBar.visibility = View.GONE

        }

    }

    /**
     * Asks before deleting a waypoint or shape that belongs only to this collection. pinSeq holds
     * the pin_seq for waypoints and the custom_marker_seq for shapes.
     */
    internal fun showDeleteWayPointCustomShapeAlert(pinSeq: String, pos: Int, isWayPoint: Boolean){
        val builder = AlertDialog.Builder(requireContext())

        if (isWayPoint){
            builder.setTitle(getString(R.string.str_remove_waypoint))
            builder.setMessage(getString(R.string.str_remove_waypoint_message))
        } else {
            builder.setTitle(getString(R.string.str_remove_custom_shape))
            builder.setMessage(getString(R.string.str_remove_custom_shape_message))
        }

        // Back and outside taps cannot dismiss the dialog, so one of the two buttons always runs.
        // That matters because only they hide the overlay shown by the Delete click.
        builder.setCancelable(false)
        builder.setNegativeButton(
            "Cancel"
        ) {
                dialog, which -> dialog.cancel()
            progressBar.visibility = View.GONE
        }
        // Delete hands off to the request method, which hides the overlay when it finishes. Shapes
        // are removed with removeFromAll true, so the map layer is refreshed as well.
        builder.setPositiveButton(
            "Delete"
        ) { dialog, which ->
            dialog.cancel()

            if (isWayPoint)
                deleteWaypoint(pinSeq, pos)
            else
                removeCustomAreaFromCollection(collectionSeq, true, pinSeq, pos)


        }

        val alert11 = builder.create()
        // The dialog's buttons exist only once it is shown, so the Cancel button's margins are set
        // in the show listener. setMargins takes pixels.
        alert11.setOnShowListener(DialogInterface.OnShowListener { dialog ->
            val btnNegative = (dialog as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE)
            val layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            layoutParams.setMargins(20, 0, 20, 0)
            btnNegative.layoutParams = layoutParams
        })
        alert11.show()

    }

    /**
     * Deletes the pin itself with deleteCustomPin on the api endpoint, sending no collection. On
     * errorCode 0 it removes the row found by pin_seq, drops the pin from the map's list, flags
     * the waypoint layer for refresh, and clears the saved-item record for this collection.
     */
    private fun deleteWaypoint(pinSeq: String, position: Int){
        progressBar.visibility = View.VISIBLE
        val data = mutableMapOf(
            "cmd" to "deleteCustomPin",
            "pin_seq" to pinSeq
        )

        apiController.post(
            "api",
            data,
            "deleteCustomPin"
        ) { response ->
            var errorCode = -1
            // Empty response leads to errorCode -1, as in the other requests, and nothing changes.
            val responseJsObject = when {
                response.isNullOrEmpty() -> JSONObject()
                else -> JSONObject(response)
            }

            try{
                errorCode = responseJsObject.get("errorCode") as Int
            } catch(e: Exception) { }

            if (errorCode == 0) {
                try {
                    val index = collectionDataList.indexOfFirst { Util.getStringFromJsonObject(it, "pin_seq") == pinSeq }
                    collectionDataList.removeAt(index)
                    collectionItemsRecycler.adapter?.notifyItemRemoved(index)

                    // These run after the list removal inside the same try. If the row was not
                    // found, removeAt throws and the map and saved-items updates are skipped.
                    mapViewModel.deletePinFromCustomPinsJsonList(pinSeq)
                    mapViewModel.setRefreshWayPointLayerFlag(true)
                    searchResultViewModel.removeUidFromSavedItems(pinSeq, collectionSeq)

                } catch (e: Exception) {
                    Timber.e("%s", e.message)
                }
            }

            progressBar.visibility = View.GONE
        }
    }

    /**
     * Stores this sheet's behavior from Util.getVal, then clears the deep link so that reopening
     * does not match it again. It pops the screen and shows the explore sheet half expanded.
     */
    private fun closeCurrentFragment() {
        currentBottomSheet = Util.getVal(Util.FarwideBottomSheets.COLLECTION_DETAILS_BOTTOMSHEET.sheetName) as BottomSheetBehavior<View>
        deepLinkTypeData = ""

        Util.popScreen()

        Util.showBottomSheet(Util.FarwideBottomSheets.EXPLORE_NAV_BOTTOMSHEET.sheetName, 1, BottomSheetBehavior.STATE_HALF_EXPANDED, Util.BottomSheetFlags.UNCHANGED, Util.BottomSheetFlags.TRUE)

    }


    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }

}
