/*
 * Inflates the search-result layout, starts a loader image inside a progress overlay, and holds
 * private helpers that post favorite commands to the backend through apiController. The helpers
 * parse the JSON reply for an errorCode, where 0 means success and any other value shows errorMsg
 * in a Toast, and they hide the overlay when their callback finishes. The views are bound in
 * onCreateView, so they must exist before any helper runs.
 */
package com.garverel.farwide.screens.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.bumptech.glide.Glide
import com.garverel.farwide.BackendAPIController
import com.garverel.farwide.BackendApiHandler
import com.garverel.farwide.R
import com.garverel.farwide.Util
import com.garverel.farwide.screens.mapview.MapViewModel
import com.garverel.farwide.screens.viewmodels.AreaCardHolderViewModel
import com.garverel.farwide.screens.viewmodels.SearchResultViewModel

import org.json.JSONObject

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonConfiguration
import kotlinx.serialization.json.content

class SearchResultFragmentNotWorking : Fragment() {

    /**
     * Assigned in onCreateView, so touching it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var progressBar: FrameLayout
    lateinit var ivLoader: ImageView
    private val service = BackendApiHandler()
    private val apiController = BackendAPIController(service)
    private var fragmentsList = ArrayList<Fragment>()

    /**
     * None of these view models is assigned here, so each must be set before use;
     * showSearchFragment reads mapViewModel.
     */
    lateinit var searchResultViewModel : SearchResultViewModel
    lateinit var mapViewModel : MapViewModel
    lateinit var areaCardViewModel : AreaCardHolderViewModel

    private var appContext: Context? = null
    private var searchCategory = ""

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_search_result, container, false)

        progressBar = view.findViewById(R.id.progressBar)
        ivLoader = view.findViewById(R.id.ivLoader)
        // Glide loads the loader drawable into ivLoader, scoped to this fragment's context.
        Glide.with(requireContext()).load(R.drawable.loader).into(ivLoader)

        return view
    }

    /**
     * The result comes from the callback given to post: it is true only if that callback has run
     * with errorCode 0 before this function returns.
     */
    private fun saveCardAsFavorite(uid: String, cardId: String): Boolean {
        var isSuccess = false
        progressBar.visibility = View.VISIBLE
        val parameters = mutableMapOf("cmd" to "makeFavorite",
            "unique_id" to uid,
            "card_id" to cardId,
            "collection_seq" to "0")
        apiController.post("api",
            parameters, "addToCollection") {
            var jsonResponse: JSONObject
            // A null or empty body becomes an empty object, whose missing errorCode is caught
            // below and treated as -1.
            if (it.isNullOrEmpty())
                jsonResponse = JSONObject()
            else
                jsonResponse = JSONObject(it)
            var errorCode = -1
            try {
                // The cast needs an Int: a reply such as {"errorCode":"0"} fails the cast and
                // counts as -1.
                errorCode = jsonResponse.get("errorCode") as Int
            } catch (e: Exception) {
                errorCode = -1   // some error occurred
            }
            if (errorCode == 0) {
                isSuccess = true
            } else {
                val errorMsg = jsonResponse.getString("errorMsg")
                Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show()
            }
            progressBar.visibility = View.GONE
        }

        return isSuccess
    }

    private fun removeFromFavorites(uid: String, activityType: String): Boolean {
        var isSuccess = false;
        val parameters = mutableMapOf("cmd" to "deleteFavorite",
            "unique_id" to uid,
            "collection_seq" to "0",
            "card_type" to activityType)
        apiController.post("api",  parameters,
        "deleteFavorite") {
            // The body is parsed and cast without a fallback, so a parse or cast failure
            // propagates out of the callback.
            val response = JSONObject(it)
            val errorCode = response.get("errorCode") as Int

            if (errorCode == 0) {
                isSuccess = true
            } else {
                val errorMsg = response.getString("errorMsg")

                Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show()
            }
            progressBar.visibility = View.GONE
        }

        return isSuccess
    }

    private fun processApiResponse(apiResponse: String): Int {
        var jsonResponse = Json(JsonConfiguration.Stable).parseJson(apiResponse).jsonObject
        // A missing errorCode defaults to "-1". For {"errorCode":"3"}, content "3" parses to 3, so
        // the error branch returns -1.
        var errorCode = Integer.parseInt(jsonResponse["errorCode"]?.content ?: "-1")

        if (errorCode == 0)
            return 0
        else {
            val errorMsg = Util.getStringFromJsonObject(jsonResponse, "errorMsg");
            Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show()
            return -1
        }
    }

    override fun onPause() {
        super.onPause()
    }
    override fun onResume() {
        super.onResume()
    }

    private fun showSearchFragment() {
        // The flag is stored as false before the map is told which layer type, "Searched " with
        // its trailing space, to hide.
        Util.putKeyVal("showSearchBottomSheet", false)
        mapViewModel.setLayerToHideType("Searched ")
    }

}
