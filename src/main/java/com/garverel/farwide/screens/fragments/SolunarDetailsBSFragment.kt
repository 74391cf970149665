/*
 * Shows the cards of one saved collection in a bottom-sheet list. It opens a card's details when
 * the card is tapped or matches a pending deep-link value, and deletes cards by swipe through
 * backend posts. SearchResultViewModel observers refill the shared collectionDataList, which the
 * CollectionDetailsRecyclerAdapter is built on, so the list is changed in place and the adapter
 * notified instead of replaced. Taps are routed by the card's "sub_type"/"activity" code or by its
 * "pin_seq" or "custom_marker_seq" key to AreaCardHolderViewModel or MapViewModel, usually after
 * pushing this sheet onto the Util screen stack. Swipe deletes pick the endpoint and command by
 * card kind, and drop the row at its position only after the server returns errorCode 0.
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
import android.widget.Button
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
import com.garverel.farwide.customviews.SwipeHelper.UnderlayButton
import com.garverel.farwide.customviews.SwipeHelper.UnderlayButtonClickListener
import com.garverel.farwide.screens.adapters.CollectionDetailsRecyclerAdapter
import com.garverel.farwide.screens.mapview.MapViewModel
import com.garverel.farwide.screens.viewmodels.AreaCardHolderViewModel
import com.garverel.farwide.screens.viewmodels.SearchResultViewModel
import kotlinx.serialization.json.JsonObject
import org.json.JSONObject
import timber.log.Timber

class SolunarDetailsBSFragment : Fragment() {
    /**
     * Glide loads the loader drawable into this view once per onCreateView.
     */
    lateinit var ivLoader:ImageView
    private lateinit var searchResultViewModel : SearchResultViewModel
    private lateinit var areaCardViewModel: AreaCardHolderViewModel
    private lateinit var mapViewModel  : MapViewModel
    private lateinit var collectionItemsRecycler : RecyclerView
    /**
     * Overlay shown while a delete runs. It is hidden in the request callbacks or by the dialog's
     * Cancel button; for regular cards it is hidden right after the post call is made.
     */
    lateinit var progressBar: FrameLayout
    private var currentBottomSheet: BottomSheetBehavior<View>? = null
    /**
     * Filled from initDeepLinkTypeFlag. While non-empty, each clickedCollectionInfo emission looks
     * for a card whose uid, decoded name or marker_name equals it and opens that card.
     * closeCurrentFragment empties it.
     */
    var deepLinkTypeData = ""
    private val service = BackendApiHandler()
    val apiController = BackendAPIController(service)
    /**
     * Sequence of the shown collection, copied from clickedCollectionInfo and sent as
     * "collection_seq" in collection-scoped deletes. It stays 0 until the first collection
     * arrives, and the collectionDataChangedSeq observer reloads the list without changing it.
     */
    private var collectionSeq = 0
    /**
     * Passed by reference to the adapter. Observers clear and refill it, and deletes remove from
     * it, so its indexes must stay equal to adapter row positions.
     */
    private var collectionDataList : ArrayList<JsonObject> = ArrayList()
    /**
     * All three view models are taken from the activity, so their state is shared with the other
     * sheets. The observers and buttons are wired here before the inflated view is returned.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        searchResultViewModel = ViewModelProvider(requireActivity()).get(SearchResultViewModel::class.java)
        areaCardViewModel = ViewModelProvider(requireActivity()).get(AreaCardHolderViewModel::class.java)
        // MapViewModel needs the factory from Injection; the other two use the default provider.
        mapViewModel = ViewModelProvider(requireActivity(), Injection.provideViewModelFactory(requireActivity())).get(MapViewModel::class.java)
        val v =inflater.inflate(R.layout.fragment_collection_details, container, false)
        val closeBtn = v.findViewById<ImageView>(R.id.ivCloseCollection)

        val addBtn = v.findViewById<MaterialButton>(R.id.btnAddPlace)
        ivLoader = v.findViewById(R.id.ivLoader)
        progressBar = v.findViewById(R.id.progressBar)
        Glide.with(requireContext())
            .load(R.drawable.loader)
            .into(ivLoader)

        collectionItemsRecycler = v.findViewById(R.id.collectionItemsRecycler)
        // Builds the adapter over the still-empty list, so later observer emissions usually take
        // the notifyDataSetChanged branch.
        populateCollectionList()
        // Null emissions are ignored. Otherwise the header text and collectionSeq are set and the
        // list is reloaded for that collection before any deep-link matching.
        searchResultViewModel.clickedCollectionInfo.observe(viewLifecycleOwner) {
            if (it == null) return@observe
            requireView().findViewById<TextView>(R.id.tvCollectionName).text = it.collectionName
            collectionSeq = it.collectionSeq
            collectionDataList.clear()
            collectionDataList.addAll(searchResultViewModel.getAllCardsOfCollection(it.collectionSeq))
            // Matching runs only inside this observer. A deep-link value that arrives later takes
            // effect on the next collection emission.
            if(deepLinkTypeData.isNotEmpty()){

                // The loop has no break, so every matching card is opened. Cards with an activity
                // code match on uid, cards with "pin_seq" on the HTML-decoded name, and cards with
                // "custom_marker_seq" on marker_name.
                for (card in collectionDataList) {
                    val title = (Util.fromHtml(Util.getStringFromJsData(card,arrayListOf("name"),"")))
                    val waypoint_name = (Util.getStringFromJsData(card,arrayListOf("marker_name"),""))
                    val uid = Util.getStringFromJsData(card,arrayListOf("uid"),"")
                    // The code falls back from "sub_type" to "activity". For example, sub_type ""
                    // and activity "H" resolve to "H".
                    var activity = Util.getStringFromJsonObject(card,"sub_type")
                    if (activity.isEmpty())
                        activity = Util.getStringFromJsonObject(card,"activity")
                    if(activity.isNotEmpty()){
                        if(uid == deepLinkTypeData) {
                            // For activity cards the screen push happens at once and only the
                            // view-model update is delayed.
                            Util.pushScreen(Util.FarwideBottomSheets.COLLECTION_DETAILS_BOTTOMSHEET.sheetName)
                            // "U" and "O" go to the POI setter, "H" and "F" to the area-card
                            // setter. Any other non-empty code opens nothing, although the screen
                            // has already been pushed.
                            when (activity) {
                                "U", "O" -> {
                                    // Runs 1000 ms later on the looper of the thread that builds
                                    // the Handler, which for a LiveData observer is the main
                                    // thread.
                                    Handler().postDelayed({
                                        areaCardViewModel.setClickedPOICardJsonFromColl(card)
                                    }, 1000L)
                                }
                                "H" -> {
                                    Handler().postDelayed({
                                        areaCardViewModel.setClickedAreaCardInfo(card)
                                    }, 1000L)
                                }
                                "F" -> {
                                    Handler().postDelayed({
                                        areaCardViewModel.setClickedAreaCardInfo(card)
                                    }, 1000L)
                                }
                            }
                        }
                    }else if(card.containsKey("pin_seq")){
                        if(title == deepLinkTypeData) {
                            // For pins, both the screen push and the MapViewModel update wait the
                            // 1000 ms. The card is passed as its JSON string.
                            Handler().postDelayed({
                                Util.pushScreen(Util.FarwideBottomSheets.COLLECTION_DETAILS_BOTTOMSHEET.sheetName)
                                mapViewModel.setClickedPinData(card.toString())
                            }, 1000L)
                        }
                    }else if(card.containsKey("custom_marker_seq")){
                        if(waypoint_name == deepLinkTypeData) {
                            Handler().postDelayed({
                                Util.pushScreen(Util.FarwideBottomSheets.COLLECTION_DETAILS_BOTTOMSHEET.sheetName)
                                areaCardViewModel.setClickedCustomAreaJson(card)
                            }, 1000L)
                        }
                    }
                }


            }
            Timber.e("Cards in collection %s are %s", it.collectionName, collectionDataList.size)
            // Contents were replaced wholesale, so the whole list is notified. The cast relies on
            // populateCollectionList being the shown code that sets this adapter.
            if(collectionItemsRecycler.adapter!=null)(collectionItemsRecycler.adapter as CollectionDetailsRecyclerAdapter).notifyDataSetChanged()
            else populateCollectionList()

        }

        searchResultViewModel.collectionDataChangedSeq.observe(viewLifecycleOwner) {
            // Negative sequences are skipped. Any other value reloads the list for that sequence,
            // leaving the header and collectionSeq unchanged.
            if(it<0) return@observe
            collectionDataList.clear()
            collectionDataList.addAll(searchResultViewModel.getAllCardsOfCollection(it))
            Log.d("aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa","2"+ collectionDataList.toString())
            if(collectionItemsRecycler.adapter!=null) {
                (collectionItemsRecycler.adapter as CollectionDetailsRecyclerAdapter).notifyDataSetChanged()
                Timber.d("Called notifyDataSetChanged, Cards in collection %s -> %s", collectionSeq, collectionDataList.size)
            }
            else {
                Timber.d("Called populateCollectionList, Cards in collection %s -> %s", collectionSeq, collectionDataList.size)
                populateCollectionList()
            }
        }

        // Only stores the value. The card lookup happens in the clickedCollectionInfo observer
        // above.
        searchResultViewModel.initDeepLinkTypeFlag.observe(viewLifecycleOwner){
            deepLinkTypeData = it
        }
        addBtn.setOnClickListener {
            // Opens the add-to-collection sheet expanded, then raises the add-to-collection flag
            // in the shared view model.
            Util.showBottomSheet(Util.FarwideBottomSheets.ADD_TO_COLLECTION_BOTTOMSHEET.sheetName,
                1, BottomSheetBehavior.STATE_EXPANDED, Util.BottomSheetFlags.UNCHANGED, Util.BottomSheetFlags.TRUE)
            searchResultViewModel.setAddToCollectionFlag(true)
        }
        closeBtn.setOnClickListener {
            closeCurrentFragment()
        }
        return v
    }
    /**
     * Each call sets a new vertical layout manager and a new adapter over the same
     * collectionDataList. It also creates and attaches another ItemTouchHelper with a delete
     * underlay.
     */
    fun populateCollectionList(){
        collectionItemsRecycler.layoutManager = LinearLayoutManager(context).apply {
            orientation = LinearLayoutManager.VERTICAL
        }
        // Routes taps like the deep-link path but without delay. A card with no code and neither
        // key falls through to the POI setter without pushing the screen.
        collectionItemsRecycler.adapter = CollectionDetailsRecyclerAdapter(requireContext(), collectionDataList, { clickedCardJsonInCollection ->
            var activity = Util.getStringFromJsonObject(clickedCardJsonInCollection,"sub_type")
            Log.d("aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa","clicked"+ activity)
            if (activity.isEmpty()){
                activity = Util.getStringFromJsonObject(clickedCardJsonInCollection,"activity")
            }
            if(activity.isNotEmpty()){
                Util.pushScreen(Util.FarwideBottomSheets.COLLECTION_DETAILS_BOTTOMSHEET.sheetName)
                when (activity) {
                    "U", "O" -> {
                        areaCardViewModel.setClickedPOICardJsonFromColl(clickedCardJsonInCollection)
                    }
                    "H" -> {
                        areaCardViewModel.setClickedAreaCardInfo(clickedCardJsonInCollection)
                    }
                    "F" -> {
                        areaCardViewModel.setClickedAreaCardInfo(clickedCardJsonInCollection)
                    }
                }
            }else if(clickedCardJsonInCollection.containsKey("pin_seq")){
                Util.pushScreen(Util.FarwideBottomSheets.COLLECTION_DETAILS_BOTTOMSHEET.sheetName)
                mapViewModel.setClickedPinData(clickedCardJsonInCollection.toString())
            }else if(clickedCardJsonInCollection.containsKey("custom_marker_seq")){
                Util.pushScreen(Util.FarwideBottomSheets.COLLECTION_DETAILS_BOTTOMSHEET.sheetName)
                areaCardViewModel.setClickedCustomAreaJson(clickedCardJsonInCollection)
            }else{
                areaCardViewModel.setClickedPOICardJsonFromColl(clickedCardJsonInCollection)
            }
        })

        collectionItemsRecycler.invalidate()

        // instantiateUnderlayButton gives each row one delete button bound to that row's position.
        val swipeHelper = object : SwipeHelper(collectionItemsRecycler, true) {
            override fun instantiateUnderlayButton(position: Int): List<UnderlayButton> {
                return listOf(deleteButton(position))
            }
        }
        val itemTouchHelper = ItemTouchHelper(swipeHelper)
        itemTouchHelper.attachToRecyclerView(collectionItemsRecycler)
    }

    /**
     * The position is captured when the button is built. onClick deletes whatever card sits at
     * that index in collectionDataList when tapped.
     */
    private fun deleteButton(position: Int): UnderlayButton {
        return UnderlayButton(requireContext(), "Delete", 14.0f, android.R.color.holo_red_light,
            object : UnderlayButtonClickListener {
                override fun onClick() {
                    // The bar is made visible before any branch, so each branch below must hide it
                    // again.
                    progressBar.visibility = View.VISIBLE
                    val postData: Map<String,String>
                    val clickedCardJsonInCollection = collectionDataList[position]
                    val isWayPoint = clickedCardJsonInCollection.containsKey("pin_seq")
                    val isCustomAoi = clickedCardJsonInCollection.containsKey("custom_marker_seq")
                    val endPoint: String
                    // Waypoints and custom areas use "api_v2" with their own sequence as the id;
                    // other cards use "api" with "uid". "pin_seq" is checked first, so a card with
                    // both keys counts as a waypoint.
                    val uid = if(isWayPoint){
                        endPoint = "api_v2"
                        Util.getStringFromJsonObject(clickedCardJsonInCollection,"pin_seq")
                    }else if(isCustomAoi){
                        endPoint = "api_v2"
                        Util.getStringFromJsonObject(clickedCardJsonInCollection,"custom_marker_seq")
                    }else{
                        endPoint = "api"
                        Util.getStringFromJsonObject(clickedCardJsonInCollection,"uid")
                    }
                    if(isWayPoint){

                        // If the pin is saved in more than one collection, it is only unlinked
                        // from this one. For example, a set {3, 7} has size 2, so
                        // deleteCustomPinFromCollection is posted for collection 3. Otherwise the
                        // user is asked to delete the waypoint itself.
                        if(searchResultViewModel.getUidCollectionsSet(uid).size>1){
                            progressBar.visibility = View.VISIBLE
                            postData = mutableMapOf(
                                "cmd" to "deleteCustomPinFromCollection",
                                "pin_seq" to uid,
                                "collection_seq" to collectionSeq.toString()
                            )
                            apiController.post(
                                "api_v2",
                                postData, "deleteCustomPinFromCollection") {
                                // A null or empty reply becomes an empty JSONObject. get() then
                                // throws, the catch keeps errorCode at -1, and nothing is removed.
                                val jsonData = if(it.isNullOrEmpty()) JSONObject() else JSONObject(it)
                                var errorCode = -1
                                try {
                                    // Only an Int value passes this cast; any other type of
                                    // "errorCode" counts as failure.
                                    errorCode = jsonData.get("errorCode") as Int
                                }catch (_:Exception){}
                                if(errorCode == 0){
                                    try{
                                        // The row is removed from the list before
                                        // notifyItemRemoved, so the adapter's count already
                                        // matches when it animates.
                                        collectionDataList.removeAt(position)
                                        searchResultViewModel.removeUidFromSavedItems(uid,collectionSeq)
                                        collectionItemsRecycler.adapter?.notifyItemRemoved(position)
                                    }catch (e:Exception){
                                        Timber.e("%s", e.message)
                                    }
                                }
                                progressBar.visibility = View.GONE
                            }
                        }else {
                            showDeleteWayPointCustomShapeAlert(uid, position, true)
                        }
                    }
                    else if(isCustomAoi){
                        // Same rule as waypoints. If the area is in several collections, it is
                        // only unlinked here; otherwise a confirm dialog offers removing it
                        // everywhere.
                        if(searchResultViewModel.getUidCollectionsSet(uid).size>1){
                            removeCustomAreaFromCollection(collectionSeq, false, uid, position)
                        }else {
                            showDeleteWayPointCustomShapeAlert(uid, position, false)
                        }
                    }else{
                        // The card id falls back from "card_id" to "seq_card_id", and the type
                        // from "card_type" to "activity".
                        val cardId = Util.getStringFromJsonObject(clickedCardJsonInCollection, "card_id").ifEmpty {
                            Util.getStringFromJsonObject(clickedCardJsonInCollection, "seq_card_id")
                        }
                        val activity = Util.getStringFromJsonObject(clickedCardJsonInCollection, "card_type").ifEmpty {
                            Util.getStringFromJsonObject(clickedCardJsonInCollection, "activity")
                        }
                        // All of type, card id and uid must be non-empty; otherwise a toast is
                        // shown and no request is sent.
                        if(activity.isNotEmpty() && cardId.isNotEmpty() && uid.isNotEmpty()){
                            postData = mutableMapOf(
                                "cmd" to "deleteFavorite",
                                "unique_id" to uid,
                                "collection_seq" to collectionSeq.toString(),
                                "card_id" to cardId,
                                "card_type" to activity)
                            apiController.post(endPoint,
                                postData,"deleteFromCollection") { it1 ->
                                val jsonData = Util.convertStringToJson(it1)
                                val errorCode = Util.getIntFromJsData(jsonData,"errorCode",-1)
                                if (errorCode == 0) {
                                    try {
                                        collectionDataList.removeAt(position)
                                        collectionItemsRecycler.adapter?.notifyItemRemoved(position)
                                        searchResultViewModel.removeUidFromSavedItems(uid,collectionSeq)
                                    } catch (e: Exception) {
                                        Timber.e("%s", e.message)
                                    }
                                } else {
                                    Toast.makeText(
                                        context,
                                        "Failed to delete card.",
                                        Toast.LENGTH_SHORT
                                    ).show()
                                }
                            }
                        }else {
                            Toast.makeText(
                                context,
                                "Failed to delete card.",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                        // Runs right after post() returns, not inside the reply callback.
                        progressBar.visibility = View.GONE
                    }
                }


            }
        )
    }


    /**
     * Unlinks a custom area from a collection and, on errorCode 0, drops it from the list and the
     * saved-items map. With removeFromAll, the map's custom-area list is pruned and a layer
     * refresh is flagged; those two steps run whatever the reply's errorCode.
     */
    fun removeCustomAreaFromCollection(collectionSeq:Int, removeFromAll: Boolean, markerSeq:String, position:Int){
        progressBar.visibility = View.VISIBLE
        val postData = mutableMapOf(
            "cmd" to "deleteCustomAreaFromCollection",
            "custom_marker_seq" to markerSeq,
            "collection_seq" to collectionSeq.toString()
        )
        apiController.post("api_v2", postData,"deleteCustomAreaFromCollection") {
            // A missing or non-Int errorCode leaves -1, the failure value.
            val jsonData = if(it.isNullOrEmpty()) JSONObject() else JSONObject(it)
            var errorCode = -1
            try {
                errorCode = jsonData.get("errorCode") as Int
            }catch (_:Exception){}
            if(errorCode == 0) {
                try {
                    searchResultViewModel.removeUidFromSavedItems(markerSeq,collectionSeq)
                    collectionDataList.removeAt(position)
                    collectionItemsRecycler.adapter?.notifyItemRemoved(position)
                } catch (e: Exception) {
                    Timber.e("%s",e.message)
                }
            }
            if(removeFromAll) {
                mapViewModel.deleteCustomAreaFromCustomAreasJsonList(markerSeq)
                mapViewModel.setRefreshCustomAreaLayerFlag(true)
            }
            progressBar.visibility = View.GONE
        }
    }


    /**
     * Confirm dialog for deleting a waypoint or custom shape everywhere. pinSeq carries either a
     * pin_seq or a custom_marker_seq, chosen by isWayPoint.
     */
    fun showDeleteWayPointCustomShapeAlert(pinSeq:String, pos:Int,isWayPoint:Boolean) {
        val builder = AlertDialog.Builder(this.requireContext())
        if(isWayPoint) {
            builder.setTitle(getString(R.string.str_remove_waypoint))
            builder.setMessage(getString(R.string.str_remove_waypoint_message))
        }else{
            builder.setTitle(getString(R.string.str_remove_custom_shape))
            builder.setMessage(getString(R.string.str_remove_custom_shape_message))
        }
        // add a button
        builder.setCancelable(false)
        builder.setNegativeButton("Cancel") { dialog, which ->
            dialog.cancel()
            // Hides the bar that the swipe click showed before opening this dialog.
            progressBar.visibility = View.GONE
        }
        builder.setPositiveButton("Delete") { dialog, which ->
            dialog.cancel()
            if(isWayPoint) {
                deleteWaypoint(pinSeq, pos)
            }else{
                // Passes removeFromAll = true so the map's custom-area data is also updated.
                removeCustomAreaFromCollection(collectionSeq, true, pinSeq, pos)

            }
        }
        // create and show the alert dialog
        val dialog: AlertDialog = builder.create()
        // Once shown, the negative button's layout params are replaced with wrap_content sizes and
        // 20-pixel side margins.
        dialog.setOnShowListener {
            this.requireContext()
            val shownDialog = it as AlertDialog
            shownDialog.window
            // Add horizontal margins around the negative button
            val btnNegative: Button = shownDialog.getButton(DialogInterface.BUTTON_NEGATIVE)
            val layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            layoutParams.setMargins(20, 0, 20, 0)
            btnNegative.layoutParams = layoutParams
        }
        dialog.show()
    }
    /**
     * Deletes the pin itself through "deleteCustomPin" with no collection_seq. On errorCode 0 it
     * drops the row, removes the pin from MapViewModel's list, flags a waypoint-layer refresh and
     * clears the saved-items entry for this collection.
     */
    private fun deleteWaypoint(pinSeq:String, position: Int){
        progressBar.visibility = View.VISIBLE
        val postData = mutableMapOf("cmd" to "deleteCustomPin","pin_seq" to pinSeq)

        apiController.post("api", postData,"deleteCustomPin") {
            val jsonData = if(it.isNullOrEmpty()) JSONObject() else JSONObject(it)
            var errorCode = -1
            try {
                errorCode = jsonData.get("errorCode") as Int
            }catch (_:Exception){}

            if(errorCode == 0){
                try{
                    collectionDataList.removeAt(position)
                    collectionItemsRecycler.adapter?.notifyItemRemoved(position)
                    mapViewModel.deletePinFromCustomPinsJsonList(pinSeq)
                    mapViewModel.setRefreshWayPointLayerFlag(true)
                    searchResultViewModel.removeUidFromSavedItems(pinSeq,collectionSeq)
                }catch (e:Exception){
                    Timber.e("%s", e.message)
                }
            }
            progressBar.visibility = View.GONE
        }
    }

    private fun closeCurrentFragment() {
        // The cast is unchecked; a value of another type at runtime fails only when used as a
        // BottomSheetBehavior.
        currentBottomSheet = Util.getVal(Util.FarwideBottomSheets.COLLECTION_DETAILS_BOTTOMSHEET.sheetName) as BottomSheetBehavior<View>
        // Cleared so the next collection emission does not auto-open a card again.
        deepLinkTypeData = ""
        Util.popScreen()
        // Returns to the explore navigation sheet, half expanded.
        Util.showBottomSheet(Util.FarwideBottomSheets.EXPLORE_NAV_BOTTOMSHEET.sheetName,
            1,
            BottomSheetBehavior.STATE_HALF_EXPANDED,
            Util.BottomSheetFlags.UNCHANGED,
            Util.BottomSheetFlags.TRUE
        )
    }

    override fun onResume() {
        super.onResume()
    }
    override fun onPause() {
        super.onPause()
    }

}
