/*
 * Checks on the explore screen that tapping a search result's bookmark saves the card for the
 * signed-in user and that a second tap removes it again. The ExploreNavFragment is hosted in a
 * plain FragmentActivity. The search runs through the real text field. The result row is found by
 * walking the view tree. The saved set is read back from TestBackend with a direct favorites
 * request after each tap, so the assertions follow server state and not only the icon.
 */
package com.garverel.farwide.bottomnav.explore

import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.garverel.farwide.BackendAPIController
import com.garverel.farwide.BackendApiHandler
import com.garverel.farwide.R
import com.garverel.farwide.TestBackend
import com.garverel.farwide.Util
import com.garverel.farwide.screens.viewmodels.SearchResultViewModel
import com.mapbox.mapboxsdk.geometry.LatLng
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** D1: the bookmark on a search result saves the card, a second tap unsaves it (explore screen in a bare activity). */
@RunWith(RobolectricTestRunner::class)
class SaveCardTest {

    /**
     * Sends fetchUserFavoritesCollectionDetails with fetch_all and blocks until the callback has
     * stored a reply. It then reads data.card_data and returns the uid of each entry, so a card
     * counts as saved only if the backend lists it.
     */
    private fun saved(): List<String> {
        var result: String? = null
        BackendAPIController(BackendApiHandler()).post("api", mapOf("cmd" to "fetchUserFavoritesCollectionDetails", "fetch_all" to "true"), "test") { result = it }
        TestBackend.waitUntil { result != null }
        val data = Util.getJsonObjectFromJsData(Util.convertStringToJson(result), "data")
        return Util.getJsonArrayFromJsData(data, "card_data").map { Util.getStringFromJsonObject(it.jsonObject, "uid") }
    }

    /**
     * Depth-first, pre-order search that checks a view before its children and returns the first
     * match, or null once every branch has been walked.
     */
    private fun find(view: View, match: (View) -> Boolean): View? {
        if (match(view)) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), match)?.let { return it }
        return null
    }

    /** The row of the result list showing [name]. */
    private fun row(root: View, name: String): View {
        var found: View? = null
        TestBackend.waitUntil {
            // The list only counts once it has children. The whole lookup is retried inside
            // waitUntil until the search results are bound and one row's tvAreaName equals the
            // name exactly.
            val list = find(root) { it.id == R.id.areaCardsRecycler && it is RecyclerView && it.childCount > 0 } as RecyclerView?
            found = list?.let { l -> (0 until l.childCount).map { l.getChildAt(it) }
                .firstOrNull { it.findViewById<TextView>(R.id.tvAreaName)?.text?.toString() == name } }
            found != null
        }
        return found!!
    }

    @Test
    fun bookmarkSavesThenUnsavesTheCard() {
        TestBackend.signIn()
        val controller = Robolectric.buildActivity(FragmentActivity::class.java)
        val activity = controller.get()
        // The theme is set before setup so that it is already in force when the fragment's views
        // are inflated.
        activity.setTheme(R.style.AppTheme)
        controller.setup()
        // ViewModelProvider(activity) returns the activity-scoped instance. Any fragment that asks
        // the activity's provider for this class sees these location values, and they are set
        // before the fragment is added.
        ViewModelProvider(activity)[SearchResultViewModel::class.java]
            .setLastLocationValues(LatLng(39.3, -106.0), LatLng(38.2, -107.8), LatLng(38.75, -106.9), 8.0)
        // commitNow runs the transaction synchronously, so the fragment's views can be looked up
        // on the next line.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, ExploreNavFragment()).commitNow()
        val root = activity.findViewById<View>(android.R.id.content)
        val field = root.findViewById<EditText>(R.id.searchText)
        field.setText("Coal Creek Trailhead")
        // Acts as if the keyboard's search key was pressed, which reaches the field's
        // editor-action listener.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH)

        // Looked up again before each tap rather than reused, because the list may rebind or
        // replace the row after the first change.
        row(root, "Coal Creek Trailhead").findViewById<View>(R.id.ivFavorite).performClick()
        // The condition calls saved() on every check, so it polls the backend until the uid
        // appears.
        TestBackend.waitUntil { saved().contains("TRH54A__1") }

        row(root, "Coal Creek Trailhead").findViewById<View>(R.id.ivFavorite).performClick()
        TestBackend.waitUntil { !saved().contains("TRH54A__1") }
        assertFalse(saved().contains("TRH54A__1"))
        // After both round-trips the screen's progress bar must have been hidden again.
        assertTrue(root.findViewById<View>(R.id.progressBar).visibility == View.GONE)
    }
}
