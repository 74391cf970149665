/*
 * Lets the user type a place name, pick one of the live search suggestions, and return the choice
 * to the calling screen. Each text change schedules a delayed runnable. That runnable reads the
 * field, cancels any request tagged "locationSearch" and asks the backend controller for
 * suggestions. The reply's "features" array then replaces the contents of the shared list that the
 * adapter draws. Clearing the field drops the scheduled runnable, cancels the request and empties
 * the list. Tapping a suggestion puts its place name and raw JSON into the result intent, hides
 * the keyboard and finishes.
 */
package com.garverel.farwide.screens.activities

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.widget.EditText
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garverel.farwide.BackendAPIController
import com.garverel.farwide.BackendApiHandler
import com.garverel.farwide.R
import com.garverel.farwide.Util
import com.garverel.farwide.screens.adapters.LocationSuggestionRecyclerAdapter
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonConfiguration
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.content
import org.json.JSONObject

class FindLocationActivity : AppCompatActivity() {

    private val service: BackendApiHandler = BackendApiHandler()
    val apiController: BackendAPIController = BackendAPIController(service)
    private var mDelayHandler: Handler? = null
    /**
     * Delay in milliseconds before a scheduled search runs; the runnable reads the field's text
     * when it fires, not the text at the moment it was scheduled.
     */
    private val REQUEST_DELAY: Long = 200

    lateinit var etLocationSearch: EditText
    private lateinit var locSuggestionRecycler: RecyclerView
    private lateinit var ivCloseButton: ImageView
    var accessToken: String = ""
    lateinit var locSuggestionRecyclerAdapter: LocationSuggestionRecyclerAdapter
    /**
     * The adapter gets this same list object, so the runnable and the clearing branch change it in
     * place and then notify; if it were reassigned, the adapter would keep showing the old list.
     */
    var locationSuggestionList: ArrayList<JsonObject> = ArrayList()
    lateinit var json: Json

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_find_location)
        supportActionBar?.hide()
        // Sent with every suggestion request from the runnable below.
        accessToken = resources.getString(R.string.mapbox_access_token)
        json = Json(JsonConfiguration.Stable)

        etLocationSearch = findViewById(R.id.etLocationSearch)
        locSuggestionRecycler = findViewById(R.id.locSuggestionRecycler)
        ivCloseButton = findViewById(R.id.ivCloseButton)

        val layoutManager = LinearLayoutManager(this)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        locSuggestionRecycler.layoutManager = layoutManager

        ivCloseButton.setOnClickListener {
            changeKeyboardFocus()
            finish()
        }

        locSuggestionRecyclerAdapter = LocationSuggestionRecyclerAdapter(
            this,
            locationSuggestionList
        ) { clickedSuggestion ->
            val placeName = Util.getStringFromJsonObject(clickedSuggestion, "place_name")
            // The result goes onto the intent that started this activity. LOCATION_JS carries the
            // whole clicked feature as a JSON string, so the caller can read fields beyond the
            // place name.
            intent.putExtra("LOCATION", placeName)
            intent.putExtra("LOCATION_JS", clickedSuggestion.toString())

            setResult(Activity.RESULT_OK, intent)
            changeKeyboardFocus()
            finish()
        }
        locSuggestionRecycler.adapter = locSuggestionRecyclerAdapter

        etLocationSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Only non-blank text starts a search; for example "   " has a trimmed length of
                // 0, so it takes the clearing branch.
                if (s != null && s.isNotEmpty() && TextUtils.getTrimmedLength(s) > 0) {
                    fetchSuggestions()
                } else {
                    // Removes the pending runnable from the current handler and cancels any
                    // in-flight search, then empties the list so no stale suggestions stay on
                    // screen.
                    mDelayHandler?.removeCallbacks(mRunnable)
                    apiController.cancelRequest("locationSearch")
                    locationSuggestionList.clear()
                    locSuggestionRecyclerAdapter.notifyDataSetChanged()
                }
            }
        })
        etLocationSearch.requestFocus()
    }

    private fun fetchSuggestions() {
        mDelayHandler = Handler()
        mDelayHandler!!.postDelayed(mRunnable, REQUEST_DELAY)
    }

    private val mRunnable: Runnable = Runnable {
        val query = etLocationSearch.text.toString()
        // Checks again because the field may have become blank while the delay ran.
        if (TextUtils.getTrimmedLength(query) == 0) return@Runnable

        //cancel pending requests
        apiController.cancelRequest("locationSearch")
        apiController.getPlacesSuggestions(query, "", accessToken, "locationSearch") {
            // A null or empty reply, or one without a "features" array, leaves the current
            // suggestions as they are instead of clearing them.
            if (it.isNullOrEmpty()) {
                return@getPlacesSuggestions
            }
            val jsonObject = json.parseJson(it).jsonObject
            if (jsonObject.isEmpty() || !jsonObject.containsKey("features") || jsonObject["features"] !is JsonArray)
                return@getPlacesSuggestions
            //clear old list
            locationSuggestionList.clear()
            val features = jsonObject["features"]?.jsonArray
            if (features != null && features.isNotEmpty()) {
                //add all new received items to list
                features.forEach { feature ->
                    locationSuggestionList.add(feature.jsonObject)
                }
            }
            //update adapter
            locSuggestionRecyclerAdapter.notifyDataSetChanged()
        }
    }

    private fun createLocationJsonForNewFeed(clickedSuggestion: JsonObject): String {
        var city = ""
        var state = ""
        var country = ""
        val context = Util.getJsonArrayFromJsData(clickedSuggestion, "context")
        context.forEach { item ->
            val obj = item.jsonObject
            val id = Util.getStringFromJsonObject(obj, "id")
            when {
                id.startsWith("district.") -> {
                    city = Util.getStringFromJsonObject(obj, "text")
                }
                id.startsWith("region.") -> {
                    state = Util.getStringFromJsonObject(obj, "text")
                }
                id.startsWith("country.") -> {
                    country = Util.getStringFromJsonObject(obj, "text")
                }
            }
        }

        var lon = ""
        var lat = ""
        val center = Util.getJsonArrayFromJsData(clickedSuggestion, "center")
        if (center.isNotEmpty() && center.size == 2) {
            lon = center[0].content
            lat = center[1].content
        }
        val data = JSONObject()
        data.put("lat", lat)
        data.put("lon", lon)
        data.put("city", city)
        data.put("state", state)
        data.put("country", country)
        return data.toString()
    }

    /**
     * Makes the close button focusable and moves focus to it so the text field loses focus, then
     * hides the soft keyboard through that view; it runs before each finish().
     */
    private fun changeKeyboardFocus() {
        //clear focus from edit text
        ivCloseButton.isFocusableInTouchMode = true
        ivCloseButton.isFocusable = true
        ivCloseButton.requestFocus()
        Util.hideSoftKeyboard(this, ivCloseButton)
    }

}
