/*
 * Drives the saved-card and collection screens against the test backend, each screen added to a
 * bare FragmentActivity. setUp signs in, builds the activity and registers the sliding-fragments
 * holder. Tests then seed server state through call and save, read collections into the
 * activity-scoped SearchResultViewModel with loadCollections, and attach one fragment at a time
 * with host. Because the fragments and the test take the view model from the same activity,
 * changes a fragment makes are visible to the assertions. Rows are read back by forcing a layout
 * and collecting each child's heading or collection-name text.
 */
package com.garverel.farwide.screens.fragments

import android.view.View
import android.widget.EditText
import android.widget.TextView

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView

import com.garverel.farwide.BackendAPIController
import com.garverel.farwide.BackendApiHandler
import com.garverel.farwide.R
import com.garverel.farwide.TestBackend
import com.garverel.farwide.Util
import com.garverel.farwide.customviews.SwipeHelper
import com.garverel.farwide.screens.CollectionNameInfo
import com.garverel.farwide.screens.viewmodels.AreaCardHolderViewModel
import com.garverel.farwide.screens.viewmodels.SearchResultViewModel

import kotlinx.serialization.json.JsonObject

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Saved cards and collections (jobs D2, D3, D4, D6; D3 and D4 from the app's start in MainCollectionsTest), each screen hosted in a bare activity. */
@RunWith(RobolectricTestRunner::class)
class CollectionsTest {
    /**
     * Reassigned in setUp before every test, so no activity is carried from one test to the next.
     */
    private lateinit var activity: FragmentActivity
    private lateinit var searchVm: SearchResultViewModel
    private val api = BackendAPIController(BackendApiHandler())

    @Before
    fun setUp() {
        TestBackend.signIn()
        // A fresh activity per test also means fresh view models, since ViewModelProvider scopes
        // them to this activity.
        activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        activity.setTheme(R.style.AppTheme)
        // the sheets' holder, as MainActivity registers it
        Util.putKeyVal(Util.SLIDING_FRAGMENTS_HOLDER_LAYOUT, CoordinatorLayout(activity))
        // Taken from the same activity the fragments attach to, so the test and the screens share
        // one instance.
        searchVm = ViewModelProvider(activity).get(SearchResultViewModel::class.java)
    }

    private fun host(fragment: Fragment): View {
        // commitNow runs the transaction synchronously, which is why requireView can be called
        // right away.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        return fragment.requireView()
    }

    /**
     * Posts the pairs to path and waits until the callback has stored something. Only null keeps
     * the wait going, so even an empty reply ends it. The reply is then parsed as JSON.
     */
    private fun call(path: String, vararg params: Pair<String, String>): JsonObject {
        var result: String? = null
        api.post(path, mutableMapOf(*params), "test") { result = it }
        TestBackend.waitUntil { result != null }
        return Util.convertStringToJson(result)
    }

    /** The user's collections read into the view model, as the explore sheet does at start. */
    private fun loadCollections() {
        val resp = call("api", "cmd" to "fetchUserFavoritesCollectionDetails", "fetch_all" to "true")
        searchVm.processAndStoreCollectionsData(Util.getJsonObjectFromJsData(resp, "data"))
    }

    /**
     * collectionSeq defaults to 0, the sequence the tests treat as "My Collection" (see the
     * CollectionNameInfo and getCollectionUidsSet(0) calls below).
     */
    private fun save(uid: String, cardId: String, collectionSeq: Int = 0) =
        call("api", "cmd" to "makeFavorite", "unique_id" to uid, "card_id" to cardId, "collection_seq" to "$collectionSeq")

    private fun rows(recycler: RecyclerView): List<String> {
        // The forced 1000x2000 layout creates the visible children, so only rows that fit in that
        // height are returned.
        recycler.measure(0, 0); recycler.layout(0, 0, 1000, 2000)
        // Card rows are read from tvHeading and collection rows from tvCollectionName. A child
        // with neither view fails on the second lookup.
        return (0 until recycler.childCount).map { recycler.getChildAt(it).findViewById<TextView>(R.id.tvHeading)?.text?.toString()
            ?: recycler.getChildAt(it).findViewById<TextView>(R.id.tvCollectionName).text.toString() }
    }

    @Test
    fun createCollectionWithoutNameShowsTheServerMessage() {
        val view = host(CreateCollectionFragment())
        // The create button is clicked with the name field untouched, and the expected toast is
        // the backend's missing-parameter message.
        view.findViewById<View>(R.id.tvCreateCollection).performClick()
        TestBackend.waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Missing parameter: collection_name", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun saveCardSheetListsTheCollectionsOfTheCard() {
        // The new collection's sequence is read from data, with -1 if it is absent, and the card
        // is then saved into that collection rather than into 0.
        val seq = Util.getIntFromJsData(call("api_v2", "cmd" to "createCollection", "collection_name" to "Scouting", "parent_seq" to "0"), "data", -1)
        save("COH55__1", "102", seq)
        val view = host(SaveCardFragment())
        val areaVm = ViewModelProvider(activity).get(AreaCardHolderViewModel::class.java)
        // The card JSON is set after the fragment is attached. The test then waits for rows,
        // relying on the fragment reacting to this view-model change.
        areaVm.setPoiCardJsonForSaveToCollection(JsonObject(mapOf("uid" to kotlinx.serialization.json.JsonPrimitive("COH55__1"),
            "sub_type" to kotlinx.serialization.json.JsonPrimitive("H"))))
        val recycler = view.findViewById<RecyclerView>(R.id.savedCollectionsRecycler)
        // More than one item means both the default collection and the new one have been listed.
        TestBackend.waitUntil { (recycler.adapter?.itemCount ?: 0) > 1 }
        assertTrue(rows(recycler).containsAll(listOf("My Collection", "Scouting")))
        // The set for this uid must hold only seq, because save put the card in the new collection
        // and not in 0.
        assertEquals(setOf(seq), searchVm.getUidCollectionsSet("COH55__1"))
    }

    @Test
    fun savedHuntingCardsShowInTheirTabAndSeeMoreOpensAllSaved() {
        save("COH54__1", "101")
        loadCollections()
        val view = host(SavedItemsHolderFragment.newInstance("Hunting", 3))
        // The fetch flag is raised after hosting, so the fragment, already attached, fills the
        // Hunting tab from the collections loaded above.
        searchVm.setFetchMyFarwideSavedCardsFlag("Hunting")
        val recycler = view.findViewById<RecyclerView>(R.id.savedItemsRecycler)
        assertTrue(rows(recycler).contains("GMU 54 West Elk"))
        view.findViewById<View>(R.id.tvSeeMore).performClick()
        // See more is checked through the category the view model publishes, not through any
        // navigation.
        assertEquals("Hunting", searchVm.getSavedCardsCategory().value)
    }

    @Test
    fun emptyCategoryShowsNoData() {
        loadCollections()
        // No test in this class saves a card under Custom Shapes, so the no-data text shows and
        // see more is hidden.
        val view = host(SavedItemsHolderFragment.newInstance("Custom Shapes", 3))
        searchVm.setFetchMyFarwideSavedCardsFlag("Custom Shapes")
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.tvNoDataFound).visibility)
        assertEquals(View.GONE, view.findViewById<View>(R.id.tvSeeMore).visibility)
    }

    @Test
    fun collectionDetailsRemovesACardWithItsDeleteButton() {
        save("COF12__1", "201")
        loadCollections()
        val fragment = CollectionDetailsFragment()
        val view = host(fragment)
        // Selecting the default collection (name, 0, 0) is what the test expects to fill
        // collectionItemsRecycler with its cards.
        searchVm.setClickedCollectionInfo(CollectionNameInfo("My Collection", 0, 0))
        val recycler = view.findViewById<RecyclerView>(R.id.collectionItemsRecycler)
        // indexOf gives -1 when the row is missing, which the next assertion rejects.
        val position = rows(recycler).indexOf("Cache la Poudre River")
        assertTrue(position >= 0)
        // the swipe's Delete button, as SwipeHelper builds it for the row
        val deleteButton = CollectionDetailsFragment::class.java.getDeclaredMethod("deleteButton", Int::class.java)
            .apply { isAccessible = true }.invoke(fragment, position) as SwipeHelper.UnderlayButton
        deleteButton.clickListener.onClick()
        // Waiting until the view model's set drops the uid means the delete reply has been handled
        // before the rows are read again.
        TestBackend.waitUntil { !searchVm.getCollectionUidsSet(0).contains("COF12__1") }
        assertFalse(rows(recycler).contains("Cache la Poudre River"))
        // Reloading from the server shows the removal was stored by the backend, not only applied
        // to the local set.
        loadCollections()
        assertFalse(searchVm.getCollectionUidsSet(0).contains("COF12__1"))
    }
}
