package com.garverel.farwide.bottomnav.explore

import android.app.AlertDialog
import android.content.Context
import android.os.Handler
import android.text.Html
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import com.garverel.farwide.BackendAPIController
import com.garverel.farwide.BackendServiceInterface
import com.garverel.farwide.R
import com.garverel.farwide.Util
import com.garverel.farwide.screens.CollectionNameInfo
import com.garverel.farwide.screens.viewmodels.OverlayInfo
import com.garverel.farwide.screens.viewmodels.SearchResultViewModel
import java.net.URLEncoder
import java.util.Stack
import kotlin.jvm.internal.Ref
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.content
import timber.log.Timber

class ExploreNavFragment : Fragment() {
    lateinit var huntingSuggestionsListLayout: ConstraintLayout
    private lateinit var zeroSearchLayout: ConstraintLayout
    lateinit var generalSearchLayout: ConstraintLayout
    private lateinit var searchResultLayout: ConstraintLayout
    internal lateinit var recentSearchesView: ConstraintLayout
    lateinit var autoSuggestionScrollView: NestedScrollView

    lateinit var btnCloseHuntingSuggestions: ImageView
    private var mDelayHandler: Handler? = null
    lateinit var searchEditText: EditText
    lateinit var tvChooseSpecies: TextView
    lateinit var eventsOnCLicktabLayout: LinearLayout

    lateinit var progressBar: FrameLayout
    internal lateinit var searchResultViewModel: SearchResultViewModel

    internal val searchKeywordStack = Stack<String>()
    private lateinit var appContext: Context

    internal val apiController = BackendAPIController(service as BackendServiceInterface)

    // Overlays grouped by category, as parsed from the latest map layer response
    private var mapLayerData = HashMap<String, List<OverlayInfo>>()

    // Checked state of every overlay seen so far, keyed by "<category>_<overlayName>"
    private var mapLayerMasterData = HashMap<String, Int>()
    private var previousMapLayerState = ""
    private val REQUEST_DELAY: Long
    private val mRunnable: Runnable

    private fun fetchSuggestions() {
        // Each call makes a new Handler on the calling thread's looper and runs mRunnable after
        // REQUEST_DELAY milliseconds.
        mDelayHandler = Handler()
        mDelayHandler?.postDelayed(mRunnable, REQUEST_DELAY)
    }

    /**
     * After the toast, the screen falls back to the zero-search layout.
     */
    internal fun showNoDataFoundError(searchText: String?) {
        eventsOnCLicktabLayout.visibility = View.GONE
        Toast.makeText(
            appContext,
            "Your search \"${searchText}\" did not match any of our data." ,
            Toast.LENGTH_SHORT
        ).show()
        progressBar.visibility = View.GONE
        showZeroSearchLayout()
    }

    internal fun showHuntingSuggestionsLayout() {
        huntingSuggestionsListLayout.visibility = View.VISIBLE
        zeroSearchLayout.visibility = View.GONE
        recentSearchesView.visibility = View.GONE
        autoSuggestionScrollView.visibility = View.GONE
        // INVISIBLE rather than GONE keeps the close button's space in the layout.
        btnCloseHuntingSuggestions.visibility = View.INVISIBLE
        generalSearchLayout.visibility = View.GONE
        searchResultLayout.visibility = View.GONE
        tvChooseSpecies.visibility = View.VISIBLE
    }

    internal fun showSearchResult(searchText: String) {
        // This holder starts empty and is handed to the callback, which can fill it after the
        // request returns.
        val searchResultRef = Ref.ObjectRef<String>()
        searchResultRef.element = ""


        val cancelBtn = view!!.findViewById<TextView>(R.id.btnCancel)
        cancelBtn.visibility = View.GONE

        searchEditText.setCompoundDrawablesWithIntrinsicBounds(
            R.drawable.ic_search_graphite,
            0,
            R.drawable.close_button,
            0
        )
        searchEditText.setSelection(searchEditText.text.length)
        hideSoftKeyboard(searchEditText)
        // A pending auto-suggest request is cancelled so its reply cannot arrive over the search
        // results.
        apiController.cancelRequest("autoSuggest")

        searchKeywordStack.push(searchText)
        progressBar.visibility = View.VISIBLE
        val encodedQueryText = URLEncoder.encode(searchText, "UTF-8")

        val lastLocationValues = searchResultViewModel.lastLocationValues
        // The bounding box is sent as NE lat, NE lon, SW lat, SW lon, for example
        // "bb=45.1,-110.2,44.9,-110.6".
        val searchUrl =
            "?cmd=getSearchResults&query=" + encodedQueryText + "&fetchLR=true&lat=" + lastLocationValues.curCenter.latitude + "&lon=" +
                    lastLocationValues.curCenter.longitude + "&zl=" + lastLocationValues.zoomLevel + "&bb=" + lastLocationValues.neBBLatLng.latitude + "," + lastLocationValues.neBBLatLng.longitude + "," + lastLocationValues.swBBLatLng.latitude + "," + lastLocationValues.swBBLatLng.longitude
        apiController.get(
            "openapi",
            searchUrl,
            "searchResult",
            ShowSearchResultCallback(this, searchResultRef, searchText)
        )
    }

    private fun fetchMapLayers() {
        val lastLocationValues = searchResultViewModel.lastLocationValues
        val mapLayerUrl = "?cmd=getSuggestedOverlays&lat=" + lastLocationValues.curCenter.latitude + "&lon=" +
                            lastLocationValues.curCenter.longitude
        Log.d("FARWIDE", mapLayerUrl)
        apiController.get("openapi", mapLayerUrl, "zeroSearchOverlays") { response: String? ->
            if (response.isNullOrEmpty()) {
                return@get
            }
            try {
                Log.d("FARWIDE MAPLAYERS~~>>", response)
                // Unparseable JSON becomes an empty object, so it takes the same "no map layers"
                // path as an empty response.
                val responseJson = try {
                    jsonParser.parseJson(response).jsonObject
                } catch (e: Exception) {
                    JsonObject(emptyMap())
                }
                if (responseJson.isEmpty()){
                    showMapLayerAlertMessage()
                } else if (responseJson.containsKey("errorMsg") && responseJson["errorMsg"]?.content?.isNotEmpty() == true) {
                    showMapLayerAlertMessage()
                } else {
                    val data = responseJson["data"]?.jsonObject
                    if (data.isNullOrEmpty()) {
                        showMapLayerAlertMessage()
                    } else {
                        val stateName = Util.getStringFromJsonObject(data, "state_name")
                        if (stateName.isEmpty()) {
                            showMapLayerAlertMessage()
                        } else {
                            val errorTextView = view!!.findViewById<TextView>(R.id.tvNoMapLayerFound)
                            errorTextView.visibility = View.GONE
                            // The list is rebuilt only when the reported state differs from the
                            // previous response, so panning within one state keeps the current
                            // list and its check marks.
                            if (!previousMapLayerState.contentEquals(stateName)){
                                logFirebaseEvent("EXPLORE_MAPLAYERS_REGION", stateName)
                                val title = view!!.findViewById<TextView>(R.id.tvMapLayerTitle)
                                title.text = "Showing Data for $stateName"
                                val stateCode = Util.getStringFromJsonObject(data, "stcd")
                                searchResultViewModel.currentStateCode = stateCode
                                // This empties the old map before the newly parsed map replaces
                                // it.
                                mapLayerData.clear()
                                mapLayerData =  searchResultViewModel.parseMapLayerData(data)
                                // This must run after mapLayerData is replaced and before the list
                                // is built, so the list shows restored check states.
                                updateSelectedStateFromMapLayerMasterData()
                                searchResultViewModel.refreshMapLayerDataFlag = true
                                createMapLayersSuggestionsList()
                                // The search group is shown only while the layer suggestions list
                                // is visible and the zero-search layout is not.
                                if (zeroSearchLayout.visibility != View.VISIBLE &&
                                    mapLayerSuggestionsListLayout.visibility == View.VISIBLE) {
                                            view!!.findViewById<Group>(R.id.mapLayerSearchViewGroup)
                                                .visibility = (View.VISIBLE)
                                }
                            }
                            // This is recorded even when unchanged, so the next response compares
                            // against the latest state.
                            previousMapLayerState = stateName
                            progressBar.visibility = View.GONE
                        }
                    }

                }
            } catch (e: Exception) {
                Timber.e(
                    "Exception occurred while parsing map layer data. Exception message-> %s",
                    e.message
                )
            }
        }
    }

    private fun showDeleteCollectionAlert(selectedCollection: CollectionNameInfo, position: Int){
        val alertDialog = AlertDialog.Builder(requireActivity())
        alertDialog.setTitle(getString(R.string.delete_collection_title))
        alertDialog.setMessage(getString(R.string.delete_collection_message))
        alertDialog.setNegativeButton(R.string.str_ok
        ) { _, _ ->
            sendDeleteCollectionRequestToServer(selectedCollection, position)
        }
        val alertD = alertDialog.create()
        // The dialog cannot be dismissed by back or an outside tap, and its one button, OK, sends
        // the delete request.
        alertD.setCancelable(false)
        // Button margins are set here because the dialog's buttons exist only once it is shown.
        // The 20 values are raw pixels.
        alertD.setOnShowListener { arg0 ->
            requireContext()
            val dialog = arg0 as AlertDialog
            dialog.window
            val btnNegative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
            val layoutParam = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            layoutParam.setMargins(20, 0, 20, 0)
            btnNegative.layoutParams = layoutParam
        }
        alertD.show()
    }

    /**
     * On the first load the master map is seeded from the server's checked flags. On later loads
     * each overlay's key is looked up: a known key restores the user's earlier checked state, and
     * an unseen key is recorded as 0 while the overlay keeps its server flag.
     */
    private fun updateSelectedStateFromMapLayerMasterData() {


        if (mapLayerMasterData.isEmpty()){
            for (entry in mapLayerData) {
                val category = entry.key
                entry.value.forEach {
                    // The key joins category and overlay name, so category "Hunting" with overlay
                    // "Units" becomes "Hunting_Units".
                    val mapLayerText = "${category}_${it.overlayName}"
                    mapLayerMasterData[mapLayerText] = it.isChecked
                }
            }
        } else {
            for (entry in mapLayerData) {
                val category = entry.key
                entry.value.forEach {
                    val mapLayerText = "${category}_${it.overlayName}"
                    if (mapLayerMasterData.containsKey(mapLayerText)){
                        it.isChecked =  mapLayerMasterData[mapLayerText] ?: 0
                    } else {
                        mapLayerMasterData[mapLayerText] = 0
                    }
                }
            }
        }
    }

    /**
     * This hides the layer search group and the progress bar along with showing the message.
     */
    private fun showMapLayerAlertMessage() {
        val infoMsg = Html.fromHtml("There are no <b>Map Layers</b> in your current map view. Try expanding your map view or navigating to a different area.",Html.FROM_HTML_MODE_LEGACY)
        val errorTextView = view!!.findViewById<TextView>(R.id.tvNoMapLayerFound)
        errorTextView.text = (infoMsg)
        view!!.findViewById<TextView>(R.id.tvNoMapLayerFound).visibility = View.VISIBLE
        view!!.findViewById<Group>(R.id.mapLayerSearchViewGroup).visibility = View.GONE
        progressBar.visibility = View.GONE
    }

}
