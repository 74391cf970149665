/*
 * Shows the map layers linked to an area card, grouped into folders, and the feature results of a
 * chosen layer. When AreaCardHolderViewModel's associatedMapLayersFlag turns true, the fragment
 * reads the area's sequence and name from the card JSON, posts getAssociatedMapLayers, stores each
 * folder's file records in overlaysDataHash and binds them to an expandable list. Tapping a file
 * goes through subcategoryClicked, which posts getAssociatedMapLayersFeatures, publishes the
 * results to SearchResultViewModel and swaps the folder list for a RecyclerView of result cards.
 * The last folder and position are kept so MapViewModel's refresh flag can repeat the same
 * request, and closing clears that state and returns to the area card bottom sheet.
 */
package com.garverel.farwide.screens.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ExpandableListView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.garverel.farwide.BackendAPIController
import com.garverel.farwide.BackendApiHandler
import com.garverel.farwide.R
import com.garverel.farwide.Util
import com.garverel.farwide.screens.adapters.AssociatedMapLayerRecyclerAdapter
import com.garverel.farwide.screens.adapters.AssociatedMapLayersExpandableListAdapter
import com.garverel.farwide.screens.mapview.MapViewModel
import com.garverel.farwide.screens.viewmodels.AreaCardHolderViewModel
import com.garverel.farwide.screens.viewmodels.SearchResultViewModel

import com.google.android.material.bottomsheet.BottomSheetBehavior
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonConfiguration
import kotlinx.serialization.json.JsonElement

import org.json.JSONException
import org.json.JSONObject

import timber.log.Timber

class AssociatedMapLayersFragment : Fragment() {
    /**
     * Overlay shown while a backend request is in flight; every response branch hides it again.
     */
    private lateinit var progressBar: FrameLayout
    private lateinit var areaCardViewModel: AreaCardHolderViewModel
    lateinit var searchResultViewModel: SearchResultViewModel
    private val service = BackendApiHandler()
    private val apiController = BackendAPIController(service)
    private lateinit var mapLayersExpandableListView: ExpandableListView
    private lateinit var mapLayersScrollView: NestedScrollView
    private lateinit var mapLayersRecycler: RecyclerView
    private lateinit var selectedMapLayerDetailsLayout: ConstraintLayout
    private lateinit var mapLayersListLayout: ConstraintLayout
    private lateinit var ivLoader: ImageView
    private lateinit var btnCloseSelectedMapLayerView: ImageView
    private lateinit var tvSelectedMapLayer: TextView
    private lateinit var tvMapLayerTitle : TextView
    private lateinit var mlSeparator3 : View
    private var isLoadingMapLayers:Boolean = false
    lateinit var mapViewModel: MapViewModel
    /**
     * Folder name mapped to that folder's file records; keys become group headers and records
     * become child rows. It is cleared when a new area opens and when the fragment closes.
     */
    private val overlaysDataHash  = hashMapOf< String, List<JsonElement>>()
    /**
     * Feature results for the chosen layer. One list instance is shared with the recycler adapter
     * and with SearchResultViewModel, so it is cleared and refilled in place rather than replaced.
     */
    private val clickedMapLayerSearchResultList = arrayListOf<JsonElement>()
    private var areaSeq: String = ""
    private var areaName: String = ""
    private lateinit var tvAreaName:TextView
    /**
     * Last folder title and child position passed to subcategoryClicked, replayed when the map
     * refresh flag fires; closeMapLayerFragment resets them to "" and 0.
     */
    var clickedSubCattitle:String = "Fishing & Boating Access"
    var clickedSubCatPos:Int = 0
    /**
     * Set to false each time layers open and to true after a makeFavorite request succeeds.
     */
    private var cardFavoritesChanged= false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The three view models come from the activity, so their state is shared with other
        // screens; observers use viewLifecycleOwner and stop when this view is destroyed.
        val v = inflater.inflate(R.layout.fragment_associated_map_layers, container, false)
        areaCardViewModel = ViewModelProvider(requireActivity()).get(AreaCardHolderViewModel::class.java)
        searchResultViewModel = ViewModelProvider(requireActivity()).get(SearchResultViewModel::class.java)
        mapViewModel = ViewModelProvider(requireActivity()).get(MapViewModel::class.java)
        val btnCloseMapLayerSuggestions = v.findViewById<ImageView>(R.id.btnCloseMapLayerSuggestions)
        tvAreaName = v.findViewById<TextView>(R.id.tvAreaName)
        mapLayersExpandableListView = v.findViewById<ExpandableListView>(R.id.mapLayersExpandableListView)
        mapLayersListLayout = v.findViewById<ConstraintLayout>(R.id.mapLayersListLayout)
        mapLayersScrollView = v.findViewById<NestedScrollView>(R.id.mapLayersScrollView)
        selectedMapLayerDetailsLayout = v.findViewById<ConstraintLayout>(R.id.selectedMapLayerDetailsLayout)
        mapLayersRecycler = v.findViewById<RecyclerView>(R.id.mapLayersRecycler)
        progressBar = v.findViewById<FrameLayout>(R.id.progressBar)
        ivLoader = v.findViewById<ImageView>(R.id.ivLoader)
        btnCloseSelectedMapLayerView = v.findViewById<ImageView>(R.id.btnCloseSelectedMapLayerView)
        tvSelectedMapLayer = v.findViewById<TextView>(R.id.tvSelectedMapLayer)
        tvMapLayerTitle = v.findViewById<TextView>(R.id.tvMapLayerTitle)
        mlSeparator3 = v.findViewById<View>(R.id.mlSeparator3)
        Glide.with(requireContext()).load(R.drawable.loader).into(ivLoader)
        val linearLayoutManager = LinearLayoutManager(requireContext())
        linearLayoutManager.orientation = LinearLayoutManager.VERTICAL
        mapLayersRecycler.layoutManager = linearLayoutManager
        // On a true refresh flag the last feature request is repeated to rebuild the results.
        // After closing, the title is "" and has no entry in overlaysDataHash, so the lookup in
        // subcategoryClicked throws inside its try and nothing is posted.
        mapViewModel.getRefreshAreaCardListFlag().observe(viewLifecycleOwner, Observer { refreshCards->
            if(refreshCards){
                subcategoryClicked(clickedSubCattitle,clickedSubCatPos)
            }
        })
        btnCloseMapLayerSuggestions.setOnClickListener {
            closeMapLayerFragment()
        }
        // Leaves the results view and returns to the folder list.
        btnCloseSelectedMapLayerView.setOnClickListener {
            mapLayersScrollView.visibility = View.VISIBLE
            selectedMapLayerDetailsLayout.visibility = View.GONE
            // Returning to the folder list hides the associated layers; showing feature results
            // shows them.
            searchResultViewModel.setShowHideAssociateMapLayerFlag(Util.HIDE_ASSOCIATED_MAPLAYER)
        }
        // Runs on each true value: hides the header and separator and keeps the list INVISIBLE, so
        // it still takes space, until folders arrive.
        areaCardViewModel.associatedMapLayersFlag.observe(viewLifecycleOwner,
            Observer { openMapLayers ->
                if (openMapLayers){
                    cardFavoritesChanged = false
                    tvMapLayerTitle.visibility = View.GONE
                    mlSeparator3.visibility = View.GONE
                    mapLayersExpandableListView.visibility = View.INVISIBLE
                    val areaCardJson = areaCardViewModel.getAreaCardJson()
                    areaSeq = Util.getStringFromJsonObject(areaCardJson,"area_seq")
                    areaName = Util.getStringFromJsonObject(areaCardJson,"area_name")
                    // Falls back to the nested area_info.area_name, with "" as default, when the
                    // top-level name is empty.
                    if(areaName.isEmpty()){
                        areaName = Util.getStringFromJsData(areaCardJson,arrayListOf("area_info","area_name"),"")
                    }
                    tvAreaName.text = areaName
                    // Cleared before the request so folders from a previous area are not mixed
                    // with the new ones.
                    overlaysDataHash.clear()
                    mapLayersScrollView.visibility = View.VISIBLE
                    selectedMapLayerDetailsLayout.visibility = View.GONE
                    progressBar.visibility = View.VISIBLE
                    apiController.post("api", mutableMapOf( "cmd" to "getAssociatedMapLayers", "area_seq" to areaSeq,),"associatedMapLayers"){associatedMapLayers ->
                        val associatedMapLayersJson = Util.convertStringToJson(associatedMapLayers)
                        // Only a non-empty response whose errorCode is 0 fills the list. Any other
                        // errorCode, or an empty response, just hides the progress overlay and
                        // leaves the list INVISIBLE.
                        if(associatedMapLayersJson.isNotEmpty()){
                            if(Util.getIntFromJsData(associatedMapLayersJson,"errorCode",-1)==0){
                                val folderFileNameMap = Util.getJsonObjectFromJsData(associatedMapLayersJson, arrayListOf("data","folder_filename_map"))
                                // Each entry maps a folder name to a JSON array of records. For
                                // example {"Boating":[{"file_name":"a"},{"file_name":"b"}]} gives
                                // key "Boating" with two records.
                                for ((key, value) in folderFileNameMap) {
                                    val arrRecords = value.jsonArray.toList()
                                    overlaysDataHash [key] = arrRecords
                                }
                                populateMapLayers()
                                mapLayersExpandableListView.visibility = View.VISIBLE
                                progressBar.visibility = View.GONE
                            }else{
                                progressBar.visibility = View.GONE
                            }
                        }else{
                            progressBar.visibility = View.GONE
                        }
                    }
                }
            })
        return v
    }

    /**
     * Builds a new adapter from overlaysDataHash each call. Headers follow the hash map's
     * iteration order, which need not match the order in the response. If areaSeq is empty it is
     * first taken from the view model's card area seq.
     */
    internal fun populateMapLayers(){
        if (areaSeq.count()==0) areaSeq = areaCardViewModel.getCardAreaSeq().toString()
        try {
            if(overlaysDataHash.isNotEmpty()) {
                val listDataHeader: List<String> = overlaysDataHash.keys.toList()
                val listAdapter =
                    AssociatedMapLayersExpandableListAdapter(
                        requireContext(),
                        listDataHeader,
                        overlaysDataHash
                    )
                //setting adapter over expandablelistview
                mapLayersExpandableListView.setAdapter(listAdapter)

                //Listview Group expanded listener
                mapLayersExpandableListView.setOnGroupExpandListener { groupPosition ->
                                              }

                // Listview Group collapsed listener
                mapLayersExpandableListView.setOnGroupCollapseListener { groupPosition ->
                }

                // Listview on child click listener
                mapLayersExpandableListView.setOnChildClickListener { parent, v, groupPosition, childPosition, id ->
                    val selectedGroupTitle = listDataHeader[groupPosition]
                    // listDataHeader is the same list the adapter received, so groupPosition maps
                    // to the correct folder title; returning false leaves the click marked as not
                    // consumed.
                    subcategoryClicked(selectedGroupTitle,childPosition)
                    false
                }
            }
        }catch (ex:Exception){
            // Any failure while binding is only logged, and the list keeps its previous adapter.
            Timber.e("Exception occurred. Exception message: %s",ex.message)
        }
    }
    /**
     * Saves the title and position before anything can fail, so a later refresh replays this
     * selection.
     */
    private fun subcategoryClicked(clickedSubCattitle:String,clickedSubCatPos: Int){
        this.clickedSubCattitle = clickedSubCattitle
        this.clickedSubCatPos = clickedSubCatPos
        try{
            val arrMapFileList = overlaysDataHash[clickedSubCattitle]
            // The child position indexes the stored record list directly, so the adapter's rows
            // must keep that order. For example "Boating" with position 1 picks file_name "b" and
            // the header reads "Boating > b".
            val clickedSubCatFileName = Util.getStringFromJsonObject(arrMapFileList!![clickedSubCatPos].jsonObject,"file_name")
            tvSelectedMapLayer.text = "$clickedSubCattitle > $clickedSubCatFileName"
            progressBar.visibility = View.VISIBLE
            // Feature data is requested from the "openapi" path, unlike the folder list, which
            // uses "api".
            apiController.post("openapi", mutableMapOf( "cmd" to "getAssociatedMapLayersFeatures", "area_seq" to areaSeq, "file_name" to clickedSubCatFileName,),"getAssociatedMapLayersFeatures"){associatedMapLayersFeaturesResponse ->
                if(!associatedMapLayersFeaturesResponse.isNullOrEmpty()) {
                    val associatedMapLayersFeaturesJson =
                        Util.convertStringToJson(associatedMapLayersFeaturesResponse)
                    if (Util.getIntFromJsData(associatedMapLayersFeaturesJson, "errorCode", -1) == 0) {
                        try {
                            // If "data" is absent the safe call yields null, and the list is
                            // cleared and published empty.
                            val arrAssociatedMapLayers = associatedMapLayersFeaturesJson["data"]?.jsonArray
                            clickedMapLayerSearchResultList.clear()
                            if(!arrAssociatedMapLayers.isNullOrEmpty()) {
                                clickedMapLayerSearchResultList.addAll(arrAssociatedMapLayers)
                            }
                            // The results are published before the show flag is set, so observers
                            // of the flag can read the new list.
                            searchResultViewModel.setAssociatedMapLayerSearchResultList(clickedMapLayerSearchResultList)
                            searchResultViewModel.setShowHideAssociateMapLayerFlag(Util.SHOW_ASSOCIATED_MAPLAYER)
                            // Swaps views: the folder list is hidden and the detail layout shown.
                            // The recycler stays INVISIBLE until its new adapter is attached.
                            mapLayersScrollView.visibility = View.GONE
                            mapLayersRecycler.visibility = View.INVISIBLE
                            selectedMapLayerDetailsLayout.visibility = View.VISIBLE
                            // A card tap marks the source as a list, stores the card's JSON as the
                            // clicked POI and records the associated map layers sheet with
                            // Util.pushScreen.
                            mapLayersRecycler.adapter = AssociatedMapLayerRecyclerAdapter(requireContext(), clickedMapLayerSearchResultList, {associatedMapLayerCardData
                                ->
                                areaCardViewModel.setSourceFromLIST(true)
                                val clickedCardData = associatedMapLayerCardData.jsonObject
                                areaCardViewModel.setClickedPOICardJson(clickedCardData)
                                Util.pushScreen(Util.FarwideBottomSheets.ASSOCIATED_MAP_LAYERS_BOTTOMSHEET.sheetName)
                            },{ _, _, _ ->
                                },)
                            mapLayersRecycler.visibility = View.VISIBLE
                            progressBar.visibility = View.GONE
                        }catch (ex:Exception){
                            Timber.e("%s", ex.message)
                        }
                    }else{
                        progressBar.visibility = View.GONE
                    }
                }else{
                    progressBar.visibility = View.GONE
                }
            }
        }catch (ex:Exception){
        }
    }
    /**
     * Updates the card first and confirms with the server afterwards. It sets fav to "1" on a copy
     * of itemJson, writes the copy back at pos and adds uid to the saved items. If the server
     * reports an error, it sets fav back to "0", removes uid and refreshes the recycler. pos must
     * be a valid index into clickedMapLayerSearchResultList.
     */
    @Throws(JSONException::class)
    private fun saveCardAsFavorite(
        activityType: String,
        uid: String,
        cardId: String,
        itemJson: String,
        pos: Int
    ) {
        progressBar.visibility = View.VISIBLE
        val updatedSavedJsonObj = JSONObject(itemJson)
        updatedSavedJsonObj.put("fav", "1")
        // The org.json copy is re-parsed with kotlinx.serialization because the shared list holds
        // JsonElement values.
        val json = Json(JsonConfiguration.Stable)
        var jsonElement = json.parseJson(updatedSavedJsonObj.toString()).jsonObject
        clickedMapLayerSearchResultList[pos] = jsonElement
        searchResultViewModel.updateUserSavedItemsUidMap(uid)
        val params: MutableMap<String, String> = mutableMapOf(
            "cmd" to "makeFavorite",
            "unique_id" to uid,
            "card_id" to cardId,
            "collection_seq" to "0"
        )
        apiController.post("api", params, "addToCollection") { r ->
            val response: JSONObject = if (r.isNullOrEmpty()) JSONObject() else JSONObject(r)
            var errorCode: Int
            var errorMsg: String
            try {
                // A missing or non-Int errorCode makes the lookup or cast throw, which is treated
                // as -1, the failure path.
                errorCode = response["errorCode"] as Int
            } catch (e: Exception) {
                errorCode = -1
            }
            if (errorCode != 0) {
                errorMsg = response.getString("errorMsg")
                Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show()
                updatedSavedJsonObj.put("fav", "0")
                jsonElement = json.parseJson(updatedSavedJsonObj.toString()).jsonObject
                clickedMapLayerSearchResultList[pos] = jsonElement
                searchResultViewModel.removeUidFromSavedItems(uid)
                mapLayersRecycler.adapter?.notifyDataSetChanged()
            }else{
                // Success keeps the earlier update and only records that favorites changed.
                cardFavoritesChanged = true
            }
            progressBar.visibility = View.GONE
        }
    }
    /**
     * Detaches the adapter and clears the folder data and saved selection, so a later refresh flag
     * finds nothing to replay.
     */
    private fun closeMapLayerFragment(){
        mapLayersRecycler.adapter = null
        overlaysDataHash.clear()
        clickedSubCattitle = ""
        clickedSubCatPos = 0
        // Pops the top screen and pushes it back unless it is the area card sheet, so only an area
        // card entry on top is removed before that sheet is shown expanded.
        val scr = Util.popScreen()
        if(!scr.contentEquals(Util.FarwideBottomSheets.AREA_CARD_BOTTOMSHEET.sheetName)){
            Util.pushScreen(scr)
        }
        searchResultViewModel.setShowHideAssociateMapLayerFlag(Util.HIDE_ASSOCIATED_MAPLAYER)
        Util.showBottomSheet(Util.FarwideBottomSheets.AREA_CARD_BOTTOMSHEET.sheetName, 1, BottomSheetBehavior.STATE_EXPANDED,Util.BottomSheetFlags.UNCHANGED, Util.BottomSheetFlags.UNCHANGED)
    }
    override fun onResume() {
        super.onResume()
    }
}
