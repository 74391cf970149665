/*
 * Checks that cards are added to a collection from its add sheet, against the test backend.
 * openAddSheet signs in, creates a collection through the API, opens MainActivity, points
 * SearchResultViewModel at that collection and opens the add sheet. Each test then picks a card by
 * search or from recently viewed. The checks look both at what the backend stores, read through
 * storedIn, and at the view model's cached uids and changed seq.
 */
package com.garverel.farwide.screens.fragments

import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.garverel.farwide.BackendAPIController
import com.garverel.farwide.BackendApiHandler
import com.garverel.farwide.R
import com.garverel.farwide.TestBackend
import com.garverel.farwide.Util
import com.garverel.farwide.screens.CollectionNameInfo
import com.garverel.farwide.screens.activities.MainActivity
import com.garverel.farwide.screens.viewmodels.SearchResultViewModel
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.mapbox.mapboxsdk.geometry.LatLng
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** D5: the collection screen's add button, then a search or a recently viewed card, adds cards to that collection. */
@RunWith(RobolectricTestRunner::class)
class AddToCollectionTest {
    private lateinit var main: MainActivity
    private lateinit var sheet: View
    /**
     * The created collection's seq, which stays -1 until openAddSheet stores the backend's answer.
     */
    private var seq = -1

    /**
     * Posts to the backend and waits for the callback text, then parses it as JSON. The param
     * pairs become a mutable map.
     */
    private fun call(path: String, vararg params: Pair<String, String>): JsonObject {
        var result: String? = null
        BackendAPIController(BackendApiHandler()).post(path, mutableMapOf(*params), "test") { result = it }
        TestBackend.waitUntil { result != null }
        return Util.convertStringToJson(result)
    }

    /**
     * Fetches every favourite card and keeps the uids whose collection_seq equals seq. A card
     * without one reads as -1 and is left out.
     */
    private fun storedIn(seq: Int): List<String> {
        val data = Util.getJsonObjectFromJsData(call("api", "cmd" to "fetchUserFavoritesCollectionDetails", "fetch_all" to "true"), "data")
        return Util.getJsonArrayFromJsData(data, "card_data").map { it.jsonObject }
            .filter { Util.getIntFromJsData(it, "collection_seq", -1) == seq }.map { Util.getStringFromJsonObject(it, "uid") }
    }

    /**
     * Forces a measure and a 1000 by 3000 layout so the RecyclerView creates child views for its
     * items. Items outside that area are not returned.
     */
    private fun rows(recycler: RecyclerView): List<View> {
        recycler.measure(0, 0); recycler.layout(0, 0, 1000, 3000)
        return (0 until recycler.childCount).map { recycler.getChildAt(it) }
    }

    /** Signed in on the main screen, a new collection open in its sheet, then its "Add place" button. */
    private fun openAddSheet(beforeStart: () -> Unit = {}) {
        TestBackend.signIn()
        // Runs after sign-in but before the collection and MainActivity exist, so anything it
        // stores is in place when the screen starts.
        beforeStart()
        // If the answer has no data value, seq is -1.
        seq = Util.getIntFromJsData(call("api_v2", "cmd" to "createCollection", "collection_name" to "Late season", "parent_seq" to "0"), "data", -1)
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val vm = ViewModelProvider(main)[SearchResultViewModel::class.java]
        // Gives the view model location values before any query runs.
        vm.setLastLocationValues(LatLng(39.3, -106.0), LatLng(38.2, -107.8), LatLng(38.75, -106.9), 8.0)
        // what the explore sheet does when the user taps a collection
        vm.setClickedCollectionInfo(CollectionNameInfo("Late season", seq, 0))
        main.supportFragmentManager.findFragmentById(R.id.collectionViewFragment)!!.requireView()
            .findViewById<View>(R.id.btnAddPlace).performClick()
        TestBackend.waitUntil { true }
        // Util looks up the add sheet's behaviour by its name, and any state other than hidden
        // counts as open.
        assertNotEquals(BottomSheetBehavior.STATE_HIDDEN,
            (Util.getVal(Util.FarwideBottomSheets.ADD_TO_COLLECTION_BOTTOMSHEET.sheetName) as BottomSheetBehavior<*>).state)
        sheet = main.supportFragmentManager.findFragmentById(R.id.addToCollectionFragment)!!.requireView()
    }

    @Test
    fun searchingThenTappingAResultStoresTheCardInTheCollection() {
        openAddSheet()
        val field = sheet.findViewById<EditText>(R.id.searchText)
        field.setText("Coal")
        val suggestions = sheet.findViewById<RecyclerView>(R.id.collectionAutoSuggestionRecycler)
        // Typing alone fills the suggestion list; tapping a suggestion runs the search.
        TestBackend.waitUntil { (suggestions.adapter?.itemCount ?: 0) > 0 }
        rows(suggestions).first { it.findViewById<TextView>(R.id.tvSuggestion).text == "Coal Creek Trailhead" }.performClick()

        val results = sheet.findViewById<RecyclerView>(R.id.collectionSuggestionsRecycler)
        // The results list must be visible and filled before its rows are read.
        TestBackend.waitUntil { results.visibility == View.VISIBLE && (results.adapter?.itemCount ?: 0) > 0 }
        val row = rows(results).first { it.findViewById<TextView>(R.id.tvHeading).text == "Coal Creek Trailhead" }
        row.performClick()
        TestBackend.waitUntil { ShadowToast.getTextOfLatestToast() == "Card added to collection" }
        // Only the tapped card is stored in the backend under this collection.
        assertEquals(listOf("TRH54A__1"), storedIn(seq))
        val vm = ViewModelProvider(main)[SearchResultViewModel::class.java]
        assertTrue(vm.getCollectionUIDsByCollectionSeq(seq).contains("TRH54A__1"))
        // The view model also marks this seq as the collection whose data changed.
        assertEquals(seq, vm.getCollectionDataChangedSeq().value)

        // typing again after the pick shows the new suggestions
        field.setText("Poudre")
        // After the pick, the suggestion scroll view must be shown again with entries for the new
        // query.
        TestBackend.waitUntil { sheet.findViewById<View>(R.id.collectionSuggestionScrollView).isShown &&
            rows(suggestions).any { it.findViewById<TextView>(R.id.tvSuggestion).text == "Poudre Canyon Access" } }

        // an area's result, whose season text holds escaped quotes, is listed and added the same way
        field.setText("GMU 54 West Elk")
        // The IME search action runs a full search rather than showing suggestions.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        TestBackend.waitUntil { rows(results).any { it.findViewById<TextView>(R.id.tvHeading).text == "GMU 54 West Elk" } }
        rows(results).first { it.findViewById<TextView>(R.id.tvHeading).text == "GMU 54 West Elk" }.performClick()
        TestBackend.waitUntil { vm.getCollectionUIDsByCollectionSeq(seq).contains("COH54__1") }
        // The uids are compared as a set, so their order does not matter.
        assertEquals(setOf("TRH54A__1", "COH54__1"), storedIn(seq).toSet())
    }

    @Test
    fun tappingARecentlyViewedCardStoresItInTheCollection() {
        openAddSheet {
            // as the card sheet records an opened card
            val app = org.robolectric.RuntimeEnvironment.getApplication()
            // Cleared first, so the card added below is the only recent row and single() finds it.
            app.getSharedPreferences("recently-viewed-areas", 0).edit().clear().commit()
            // A bare FragmentActivity serves as the context the helper writes the prefs through.
            val activity = Robolectric.buildActivity(androidx.fragment.app.FragmentActivity::class.java).setup().get()
            Util.addRecentlyViewedCardToSharedPrefSet(activity, "COF30__1",
                "{\"uid\":\"COF30__1\",\"card_id\":\"202\",\"sub_type\":\"F\",\"area_name\":\"Blue Mesa Reservoir\",\"stcd\":\"CO\"}", "recently-viewed-areas")
        }
        val recent = sheet.findViewById<RecyclerView>(R.id.recentlyViewedRecycler)
        val row = rows(recent).single()
        assertEquals("Blue Mesa Reservoir", row.findViewById<TextView>(R.id.tvHeading).text.toString())
        row.performClick()
        // The progress bar going away marks the end of the add request.
        TestBackend.waitUntil { sheet.findViewById<View>(R.id.progressBar).visibility == View.GONE }
        assertEquals(listOf("COF30__1"), storedIn(seq))
    }

    @Test
    fun aSearchWithoutResultsShowsTheStartOptionsAgain() {
        openAddSheet()
        val field = sheet.findViewById<EditText>(R.id.searchText)
        field.setText("qqzzxx")
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        TestBackend.waitUntil { sheet.findViewById<View>(R.id.progressBar).visibility == View.GONE }
        // With no results, the start options come back and the results list is hidden.
        assertEquals(View.VISIBLE, sheet.findViewById<View>(R.id.collectionSearchOptionsLayout).visibility)
        assertEquals(View.GONE, sheet.findViewById<View>(R.id.collectionSuggestionsRecycler).visibility)
    }
}
