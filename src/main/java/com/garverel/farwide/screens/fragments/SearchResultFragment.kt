/*
 * Fragment that inflates the search result layout and declares the view models, progress bar and
 * API controller it works with. Its helpers check a backend response for success and update shared
 * search and map state.
 */
package com.garverel.farwide.screens.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.garverel.farwide.BackendAPIController
import com.garverel.farwide.BackendApiHandler
import com.garverel.farwide.R
import com.garverel.farwide.Util
import com.garverel.farwide.screens.mapview.MapViewModel
import com.garverel.farwide.screens.viewmodels.AreaCardHolderViewModel
import com.garverel.farwide.screens.viewmodels.SearchResultViewModel

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonConfiguration
import kotlinx.serialization.json.content

class SearchResultFragment : Fragment() {

    private var fishingSubCatSelected = false
    private var searchCategory: String = "";
    private var mainSearchKeyword: String = ""
    /**
     * When true, showSearchFragment asks the search view model to refresh collection data.
     */
    private var cardFavoritesChanged:Boolean = false
    private lateinit var appContext: Context

    private val service = BackendApiHandler()
    private val apiController = BackendAPIController(service)

    lateinit var mapViewModel: MapViewModel
    lateinit var searchResultViewModel: SearchResultViewModel
    lateinit var areaCardViewModel: AreaCardHolderViewModel

    lateinit var progressBar: ProgressBar
    private lateinit var searchEdit: EditText

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_search_result, container, false)
    }


    /**
     * Returns 0 only when errorCode exists and its content parses to 0; anything else shows
     * errorMsg in a toast and returns -1. The response must be a JSON object, and a non-numeric
     * errorCode makes toInt throw.
     */
    private fun processApiResponse(apiResponse: String): Int {
        val respJson = Json(JsonConfiguration.Stable).parseJson(apiResponse).jsonObject
        if (respJson.containsKey("errorCode")) {
            val errCode = respJson["errorCode"]?.content?.toInt() ?: -1
            if (errCode == 0)
                return 0
        }
        val errMsg = Util.getStringFromJsonObject(respJson, "errorMsg")
        Toast.makeText(context, errMsg, Toast.LENGTH_SHORT).show()
        return -1
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * Clears the showSearchBottomSheet key and the input focus, and requests a collection refresh
     * only if favorites changed. It then clears the back button flag and tells the map view model
     * which layer type to hide.
     */
    private fun showSearchFragment() {
        Util.putKeyVal("showSearchBottomSheet", false)
        searchEdit.clearFocus()
        if(cardFavoritesChanged)
            searchResultViewModel.refreshCollectionDataFlag = true

        searchResultViewModel.backButtonFlag = false
        mapViewModel.setLayerToHideType("Searched ")
    }


}
