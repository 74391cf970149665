package com.garverel.farwide.bottomnav.explore

import android.text.Html
import android.util.Log
import android.view.View
import android.widget.ExpandableListView
import android.widget.FrameLayout
import android.widget.TextView
import androidx.constraintlayout.widget.Group
import androidx.fragment.app.Fragment
import com.garverel.farwide.BackendAPIController
import com.garverel.farwide.BackendServiceInterface
import com.garverel.farwide.R
import com.garverel.farwide.Util
import com.garverel.farwide.customviews.CustomExpandableListView
import com.garverel.farwide.screens.adapters.MapLayersExpandableListAdapter
import com.garverel.farwide.screens.viewmodels.OverlayInfo
import com.garverel.farwide.screens.viewmodels.SearchResultViewModel
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.content
import timber.log.Timber

/**
 * Bottom-nav explore screen that loads hunting or fishing category suggestions for the current map
 * view, loads the user's saved items and builds the toggleable map-layer list.
 */
class ExploreNavFragment : Fragment() {
    private val apiController = BackendAPIController(service as BackendServiceInterface)
    lateinit var progressBar: FrameLayout
    private lateinit var searchResultViewModel: SearchResultViewModel
    private lateinit var mapLayersExpandableListView: ExpandableListView
    private var mapLayersTitleList: List<String>? = null
    private var mapLayersAdapter: MapLayersExpandableListAdapter? = null
    private var mapLayerData = hashMapOf<String, List<OverlayInfo>>()
    private var mapLayerMasterData = hashMapOf<String, Int>()

    private fun fetchSearchCategorySuggestions(selectedBottomTab: String) {
        if(selectedBottomTab.isEmpty()) {
            return
        }
        searchResultViewModel.setBackButtonFlag(true)
        progressBar.visibility = View.VISIBLE

        var selectedSearchCat = ""
        // Assigned in every branch that continues, because the else branch returns, so the
        // callback never reads it uninitialised.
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

        // Only "H" or "F" reach this point, so any tab other than "H" gets the fishing wording.
        val dataNotFoundMessage = Html.fromHtml("There are no <b>${if (selectedBottomTab == "H") "Hunting Areas" else "Fishing Waterbodies"}</b> in your current map view. Try expanding your map view or navigating to a different area.", Html.FROM_HTML_MODE_LEGACY)
        val lastLoc = searchResultViewModel.getLastLocationValues()
        // The bb parameter is NE lat, NE lon, SW lat, SW lon, all from the last saved map
        // position.
        val catSearchUrl =
            "?cmd=getSearchResults&query=$selectedSearchCat&fetchLR=true&lat=${lastLoc.curCenter.latitude}&lon=${lastLoc.curCenter.longitude}&zl=${lastLoc.zoomLevel}&bb=${lastLoc.neBBLatLng.latitude},${lastLoc.neBBLatLng.longitude},${lastLoc.swBBLatLng.latitude},${lastLoc.swBBLatLng.longitude}"
        Log.d("FARWIDE", catSearchUrl)

        apiController.get("openapi", catSearchUrl, "zeroSearchCat") { response ->
            if (response.isNullOrEmpty()) return@get

            try {
                val jsonResponse = Util.convertStringToJson(response)

                // An empty data array or any errorCode key gives the no-data state; this path also
                // hides the hunting list, which the later empty cases leave as is.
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

                // A species object marks the hunting format; otherwise the response is a fishing
                // region with a categories array of objects.
                if(suggestionsObject.containsKey("species")){
                    val speciesObject = Util.getJsonObjectFromJsData(suggestionsObject, "species")
                    val dataMap: MutableMap<String, List<String>> = mutableMapOf()

                    for ((groupKey, jsonElement) in speciesObject) {
                        if (jsonElement is JsonArray) {
                            // Only array values become groups; other value types are skipped.
                            val valuesList = jsonElement.jsonArray.map { it.content }
                            dataMap[groupKey] = valuesList
                        }
                    }
                    // Group order follows dataMap insertion order, which is the order the keys
                    // were read.
                    val gpList = ArrayList<String>(dataMap.keys)
                    createCategorySuggestionsList(expandableListView, gpList, dataMap)

                    // Make sure the search category suggestion list is visible
                    if (zeroSearchLayout.visibility != View.VISIBLE) {
                        if (huntingSuggestionsListLayout.visibility == View.VISIBLE) {
                            huntingSuggestionsListLayout.visibility = View.VISIBLE
                            expandableListView.visibility = View.VISIBLE
                            searchEditText.clearFocus()
                            Util.putKeyVal("searchCategory", "H")
                        }
                    }
                }else{
                    val dataMap: MutableMap<String, List<String>> = mutableMapOf()

                    val dataName = Util.getStringFromJsonObject(suggestionsObject, "st_banner")
                    logFirebaseEvent("EXPLORE_FISHING_REGION", dataName)
                    val tv = requireView().findViewById<TextView>(R.id.tvTitle)
                    tv.text = "Showing filters for $dataName"

                    val categories = Util.getJsonArrayFromJsData(suggestionsObject, "categories")
                    for (categoryElement in categories) {
                        val categoryObj = categoryElement.jsonObject
                        for ((groupKey, jsonElement) in categoryObj) {
                            if (jsonElement is JsonArray) {
                                val valuesList = jsonElement.jsonArray.map { it.content }
                                // A group name repeated in a later category replaces the earlier
                                // list.
                                dataMap[groupKey] = valuesList
                            }
                        }
                    }

                    // No category held an array, so this falls back to the no-data state.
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
                // Any parse or view-lookup error is logged and dropped.
                Timber.e("%s", e.message)
            }
        }
    }

    private fun fetchMyFarwideSavedDataFromServer() {
        val params = mutableMapOf("cmd" to "getSavedCardMediaAndPoiOfUser")

        apiController.post("api", params, "myFarwide") { response ->
            val jsonResponse = Util.convertStringToJson(response)
            val jsonObject = Util.getJsonObjectFromJsData(jsonResponse, "data")

            // Saved data is passed on only when the data object has entries.
            if (jsonObject.isNotEmpty()) {
                searchResultViewModel.processAndStoreUserSavedCardMediaAndPoiData(jsonObject)
            }
        }
    }

    /**
     * Builds the map-layer list from mapLayerData; the screen is pushed even when there are no
     * layers.
     */
    private fun createMapLayersSuggestionsList(){
        Util.pushScreen(Util.FarwideBottomSheets.EXPLORE_NAV_BOTTOMSHEET.sheetName)
        // The adapter reports group indexes into this list, so it must be the same list the
        // adapter was given.
        mapLayersTitleList = ArrayList(mapLayerData.keys)
        if(mapLayersTitleList.isNullOrEmpty()){
           return
        }

        mapLayersAdapter = MapLayersExpandableListAdapter(requireContext().applicationContext, mapLayersTitleList!!,
            mapLayerData) { isChecked, listName, itemName ->
                // handle selection/deselection
                val gpName = mapLayersTitleList!![listName]
                val overlayName = mapLayerData[gpName]!![itemName].overlayName
                if (isChecked) {
                    mapLayerData[gpName]!![itemName].isChecked = 1
                } else {
                    mapLayerData[mapLayersTitleList!![listName]]!![itemName].isChecked = 0
                }
                // Key is group and overlay joined by "_", e.g. group "Land" with overlay "Parcels"
                // gives "Land_Parcels"; the value stored is 1 for checked and 0 for unchecked.
                val mapLayerKey = "${gpName}_${overlayName}"
                mapLayerMasterData[mapLayerKey] = mapLayerData[gpName]!![itemName].isChecked
                Log.d("TAG,", "State = $isChecked Clicked: ${(mapLayersTitleList as ArrayList<String>)[listName]} -> ${mapLayerData[(mapLayersTitleList as ArrayList<String>)[listName]]!![itemName]}")
                // Flags the view model so the map redraws its layers.
                searchResultViewModel.setRefreshMapLayerDataFlag(true)
        }

        mapLayersExpandableListView.setAdapter(mapLayersAdapter)

        // Empty listeners leave expand and collapse with their default behaviour.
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
                // Flips isChecked between 1 and 0; any value other than 1 becomes 1.
                mapLayerData[mapLayersTitleList!![groupPosition]]!![childPosition].isChecked = if(mapLayerData[mapLayersTitleList!![groupPosition]]!![childPosition].isChecked == 1) 0 else 1

                // Redraws the rows so the new checked state shows.
                mapLayersAdapter!!.notifyDataSetChanged()
                searchResultViewModel.setRefreshMapLayerDataFlag(true)
                mapLayerMasterData[comboKey] =  mapLayerData[groupName]!![childPosition].isChecked
                // Returning false leaves the click unconsumed.
                return false
            }
        })
    }
}
