/*
 * Shows the areas that overlap a chosen search result in a bottom sheet and lets the user open or
 * favourite each one. When the activity-scoped search result view model publishes a clicked card,
 * the fragment queries the "openapi" endpoint with that card's name, coordinates, zoom level and
 * bounding box. It passes the JSON reply to the view model and builds a recycler adapter from the
 * processed list. Opening a card goes through the shared area card view model. A favourite toggle
 * posts to the "api" endpoint and, when errorCode is 0, updates the view model, whose change flag
 * then refreshes the list.
 */
package com.garverel.farwide.screens.fragments

import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.garverel.farwide.BackendAPIController
import com.garverel.farwide.BackendApiHandler
import com.garverel.farwide.R
import com.garverel.farwide.Util
import com.garverel.farwide.screens.adapters.SearchResultRecyclerAdapter
import com.garverel.farwide.screens.viewmodels.AreaCardHolderViewModel
import com.garverel.farwide.screens.viewmodels.SearchResultViewModel

import kotlinx.serialization.json.JsonObject

import org.json.JSONObject

class OverlappingAreasFragment : Fragment() {
    private val service = BackendApiHandler()
    /**
     * Every backend call in this fragment, the search query and both favourite requests, goes
     * through this controller.
     */
    internal val apiController = BackendAPIController(service)

    private var currentBottomSheet: BottomSheetBehavior<View>? = null
    /**
     * Assigned in onCreateView; reading either view model before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var searchResultViewModel: SearchResultViewModel
    lateinit var areaCardViewModel: AreaCardHolderViewModel

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_overlapping_areas, container, false)
        // Scoped to the activity, so these view model instances and their state are shared with
        // the activity's other fragments.
        searchResultViewModel = ViewModelProvider(requireActivity()).get(SearchResultViewModel::class.java)
        areaCardViewModel = ViewModelProvider(requireActivity()).get(AreaCardHolderViewModel::class.java)

        val overlappingAreasRecycler = view.findViewById<RecyclerView>(R.id.overlappingAreasRecycler)

        // update favourites status in overlapping areas list
        searchResultViewModel.getOverlappingAreasFavStatusChanged().observe(viewLifecycleOwner) {
            if(it == true) {
                // The flag is reset before redrawing, so each change is acted on once and later
                // deliveries of the stored value see false.
                searchResultViewModel.setOverlappingAreasFavStatusChanged(false)
                // Refreshes every row, because the changed card's position is not known here.
                overlappingAreasRecycler.adapter?.notifyDataSetChanged()
            }
        }

        // display search result area on clicking an card from the overlapping areas list
        searchResultViewModel.getClickedOverlappingCardInfo().observe(viewLifecycleOwner) {
            
            // A null or empty card is ignored, so an observed empty value triggers no request.
            if(it.isNullOrEmpty()) { return@observe }

            // Shows the overlapping areas sheet half expanded at the stored peek height while
            // results load.
            hideSearchResultFragment()
            val progressBar = requireView().findViewById<ProgressBar>(R.id.progressBar)
            progressBar.visibility = View.VISIBLE

            val mapLocation = searchResultViewModel.getLastLocationValues()

            val name = Util.getStringFromJsonObject(it, "area_name")
            val lat = Util.getStringFromJsonObject(it, "lat_r")
            val lon = Util.getStringFromJsonObject(it, "lon_r")
            val bb = Util.getStringFromJsonObject(it, "bb")

            // Name, lat, lon and bb are each passed through Uri.encode, so a name such as "Big
            // Bend" is sent as "Big%20Bend" and cannot split the query. The zoom level is inserted
            // as is.
            val queryString = "?cmd=getSearchResults&query=${Uri.encode(name)}&fetchLR=true&lat=${Uri.encode(lat)}&lon=${Uri.encode(lon)}&zl=${mapLocation.zoomLevel}&bb=${Uri.encode(bb)}"
            apiController.get(
                "openapi",
                queryString, "overlappingAreas") { result ->
                val resJson = Util.convertStringToJson(result)

                // An empty reply only hides the spinner and leaves any earlier list and adapter in
                // place.
                if(resJson.isEmpty()) {
                    requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
                    return@get
                }

                searchResultViewModel.processOverlappingAreasJsonData(resJson)
                val searchResultsList = searchResultViewModel.getOverlappingAreas()
                // The layout manager and adapter are rebuilt on every card click, so each reply
                // replaces the previous list.
                val layoutManager = LinearLayoutManager(context)
                layoutManager.orientation = LinearLayoutManager.VERTICAL
                overlappingAreasRecycler.layoutManager = layoutManager
                overlappingAreasRecycler.adapter = SearchResultRecyclerAdapter(
                    requireContext(),
                    searchResultsList,
                    { clickedAreaCard, _ ->
                        // on pressing an overlapping area search result
                        Util.pushScreen(Util.FarwideBottomSheets.OVERLAPPING_AREAS_BOTTOMSHEET.sheetName)
                        // The flag is set before the card info, so observers of the clicked card
                        // already see the overlapping view marked as open.
                        areaCardViewModel.setOverlappingAreasViewFlag(true)    // set the overlapping areas fragment flag as visible
                        areaCardViewModel.setClickedAreaCardInfo(clickedAreaCard)
                    },
                    { clickedCardInfo, _, _ ->
                        // toggle the favorite status of the pressed search result card
                        val isFav = Util.getBooleanFromJsonObject(clickedCardInfo, "isFav")
                        var uid = Util.getStringFromJsonObject(clickedCardInfo, "uid")
                        // The sub_type value is sent to removeFromFavorites as card_type.
                        var type = Util.getStringFromJsonObject(clickedCardInfo, "sub_type")
                        val cardId = Util.getStringFromJsonObject(clickedCardInfo, "card_id")

                        if(isFav == true) {
                            removeFromFavorites(uid, type, clickedCardInfo)
                        }
                        else {
                            saveCardAsFavorite(uid, cardId, clickedCardInfo)
                        }
                    }
                )

                requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
            }
        }

        val closeOverlappingFragmentBtn = view.findViewById<ImageView>(R.id.ivCloseOverlappingFragmentBtn)
        closeOverlappingFragmentBtn.setOnClickListener {
            closeFragment()
            // Results are cleared after the sheet switch, and the shared flag then marks the
            // overlapping view as closed.
            searchResultViewModel.clearOverlappingAreasResult()
            areaCardViewModel.setOverlappingAreasViewFlag(false)
        }

        return view
    }

    // add area card as favorite
    private fun saveCardAsFavorite(uid: String, cardId: String, clickedAreaCard: JsonObject): Boolean {
        // Only the response callback sets this value.
        var status = false
        val progressBar = requireView().findViewById<ProgressBar>(R.id.progressBar)
        progressBar.visibility = View.VISIBLE

        // collection_seq is "0" here and in removal, matching the 0 later passed to
        // updateOverlappingAreaUidFavStatus.
        val params = mutableMapOf<String, String>(
            "cmd" to "makeFavorite",
            "unique_id" to uid,
            "card_id" to cardId,
            "collection_seq" to "0",
        )
        apiController.post("api", params, "addToCollection")  { resp ->
            val respObj = if(resp.isNullOrEmpty()) JSONObject() else JSONObject(resp)
            var errorCode = -1
            // get returns Any, so a missing key or a non-Int value such as the string "0" throws,
            // is swallowed, and leaves -1.
            try { errorCode = respObj.get("errorCode") as Int }
            catch (_: Exception) {}

            if(errorCode==0) {
                status = true
                // Marks the card as a favourite in the view model, which in turn feeds the
                // fav-status observer that redraws the list.
                searchResultViewModel.updateOverlappingAreaUidFavStatus(clickedAreaCard, uid, isFavorite=true, 0)
            }
            else {
                // The server's errorMsg text is shown to the user as a short toast.
                val message = respObj.getString("errorMsg")
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
            }

            // The spinner is hidden after both success and error.
            val progressBar = requireView().findViewById<ProgressBar>(R.id.progressBar)
            progressBar.visibility = View.GONE
        }
        return status
    }

    // remove card from favorites
    private fun removeFromFavorites(uid: String, activityType: String, clickedAreaCard: JsonObject): Boolean {
        var status = false

        // Unlike saving, removal sends the card type rather than card_id.
        val params = mutableMapOf<String, String>(
            "cmd" to "deleteFavorite",
            "unique_id" to uid,
            "collection_seq" to "0",
            "card_type" to activityType
        )
        apiController.post("api", params, "deleteFavorite") { result ->
            val respObj = if(result.isNullOrEmpty()) JSONObject() else JSONObject(result)
            var errorCode = -1
            try { errorCode = respObj.get("errorCode") as Int }
            catch (_: Exception) {}

            if(errorCode==0) {
                status = true
                // Same update as on save, but with isFavorite set to false.
                searchResultViewModel.updateOverlappingAreaUidFavStatus(clickedAreaCard, uid, isFavorite=false, 0)
            }
            else {
                val message = respObj.getString("errorMsg")
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
            }

            val progressBar = requireView().findViewById<ProgressBar>(R.id.progressBar)
            progressBar.visibility = View.GONE
        }
        return status
    }

    /**
     * Uses the same stored peek height as closing, typed as Int by the cast.
     */
    fun hideSearchResultFragment() {
        val height = Util.getVal("BottomSheetPeekHeight") as Int
        Util.showBottomSheet(
            Util.FarwideBottomSheets.OVERLAPPING_AREAS_BOTTOMSHEET.sheetName,
            height,
            BottomSheetBehavior.STATE_HALF_EXPANDED,
            Util.BottomSheetFlags.UNCHANGED,
            Util.BottomSheetFlags.TRUE,
        )
    }

    /**
     * Both branches reopen the explore navigation sheet expanded at the stored peek height. In
     * offline mode that sheet is also hidden again after a short delay.
     */
    private fun closeFragment() {
        // if offline mode is off, set the peek height to default
        if(Util.offlineModeFlag == false) {
            val height = Util.getVal("BottomSheetPeekHeight") as Int
            Util.showBottomSheet(
                Util.FarwideBottomSheets.EXPLORE_NAV_BOTTOMSHEET.sheetName,
                height,
                BottomSheetBehavior.STATE_EXPANDED,
                Util.BottomSheetFlags.UNCHANGED,
                Util.BottomSheetFlags.UNCHANGED,
            )
        }
        else {
            val height = Util.getVal("BottomSheetPeekHeight") as Int
            Util.showBottomSheet(
                Util.FarwideBottomSheets.EXPLORE_NAV_BOTTOMSHEET.sheetName,
                height,
                BottomSheetBehavior.STATE_EXPANDED,
                Util.BottomSheetFlags.UNCHANGED,
                Util.BottomSheetFlags.UNCHANGED,
            )
            // Handler() binds to the calling thread's looper, which is the UI thread for this
            // click listener, so the hide runs there 200 ms after the sheet is shown.
            Handler().postDelayed(
                {
                    Util.hideBottomSheet(Util.FarwideBottomSheets.EXPLORE_NAV_BOTTOMSHEET.sheetName)
                },
                200
            )
        }
    }
}
