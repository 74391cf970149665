/*
 * Tests the explore screen's search, activity suggestions, recent searches, map layers and session
 * handling against the stub backend. Each test opens the fragment in a bare FragmentActivity whose
 * shared SearchResultViewModel already holds map bounds. It types into the search field and fires
 * the search action, then polls with TestBackend.waitUntil until the reply is handled on the main
 * looper. Taps go either through the window at a view's on-screen centre or straight to the view
 * at a fixed point.
 */
package com.garverel.farwide.bottomnav.explore

import android.app.AlertDialog
import android.content.Context
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ExpandableListView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.garverel.farwide.R
import com.garverel.farwide.TestBackend
import com.garverel.farwide.Util
import com.garverel.farwide.screens.viewmodels.SearchResultViewModel
import com.google.android.material.tabs.TabLayout
import com.google.firebase.FirebaseApp
import com.mapbox.mapboxsdk.geometry.LatLng
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ExploreNavFragmentTest {

    /**
     * Set by open(), so later reads of the view model and preferences use the activity that holds
     * the fragment.
     */
    private lateinit var activity: FragmentActivity

    /** The explore screen in a bare activity; the map has reported a view over Gunnison, Colorado. */
    private fun open(signedIn: Boolean = true): View {
        // Signed out, the backend still runs, but no stored sign-in or session cookie remains.
        if (signedIn) TestBackend.signIn() else { TestBackend.start(); TestBackend.signOut() }
        val controller = Robolectric.buildActivity(FragmentActivity::class.java)
        activity = controller.get()
        // The theme is set before setup, so views inflated during creation get AppTheme's
        // attributes.
        activity.setTheme(R.style.AppTheme)
        controller.setup()
        // A second default FirebaseApp would make initializeApp throw, hence the check.
        if (FirebaseApp.getApps(activity).isEmpty()) FirebaseApp.initializeApp(activity)
        ViewModelProvider(activity)[SearchResultViewModel::class.java]
            .setLastLocationValues(LatLng(39.3, -106.0), LatLng(38.2, -107.8), LatLng(38.75, -106.9), 8.0)
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, ExploreNavFragment()).commitNow()
        return activity.findViewById(android.R.id.content)
    }

    private fun search(root: View, text: String) {
        val field = root.findViewById<EditText>(R.id.searchText)
        field.setText(text)
        // Calling onEditorAction runs the field's action listener as the keyboard's search key
        // would.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
    }

    private fun tap(view: View) {
        // Waits for a first layout so the view has a size before the touch.
        TestBackend.waitUntil { view.width > 0 }
        val t = SystemClock.uptimeMillis()
        // The events go straight to the view at its own (10, 10), skipping the window, unlike
        // TestBackend.tapOnScreen.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10f, 10f, 0))
    }

    @Test
    fun searchWithNoResultsSaysSoAndShowsTheStartPanel() {
        val root = open()
        search(root, "qqzzxx")
        // Matches only part of the toast message.
        TestBackend.waitUntil { ShadowToast.getTextOfLatestToast()?.contains("did not match") == true }
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.zeroSearchLayout).visibility)
        // isShown also needs every ancestor visible, unlike the visibility checks around it.
        assertTrue(root.findViewById<View>(R.id.farwideCastBtnLayout).isShown)
        assertEquals(View.GONE, root.findViewById<View>(R.id.searchResultLayout).visibility)
    }

    @Test
    fun aSearchOverBothActivitiesOffersHuntingThenItsSpecies() {
        val root = open()
        search(root, "Gunnison")
        val hunting = root.findViewById<View>(R.id.tvActivityHunting)
        // height > 0 confirms layout, which tapOnScreen's on-screen size check needs.
        TestBackend.waitUntil { hunting.isShown && hunting.height > 0 }
        assertTrue(root.findViewById<View>(R.id.tvActivityFishing).isShown)
        // Goes through the window, so a view drawn over hunting would take the tap and the wait
        // below would time out.
        TestBackend.tapOnScreen(hunting)
        val species = root.findViewById<ExpandableListView>(R.id.huntingExpandableListView)
        TestBackend.waitUntil { species.isShown && (species.expandableListAdapter?.groupCount ?: 0) > 0 }
    }

    @Test
    fun fishingAfterASearchOverBothActivitiesAddsItToTheSearchOnce() {
        val root = open()
        search(root, "Gunnison")
        val fishing = root.findViewById<View>(R.id.tvActivityFishing)
        TestBackend.waitUntil { fishing.isShown && fishing.height > 0 }
        TestBackend.tapOnScreen(fishing)
        val results = ViewModelProvider(activity)[SearchResultViewModel::class.java]
        // Waits for any change of the keyword, then asserts its exact value, so "Gunnison Fishing
        // Fishing" would fail.
        TestBackend.waitUntil { results.searchKeyword != "Gunnison" }
        assertEquals("Gunnison Fishing", results.searchKeyword)
    }

    @Test
    fun recentSearchesAreOfferedInAFreshScreen() {
        search(open(), "Coal Creek")
        // The search is saved in shared preferences, so the second open() in a fresh activity can
        // read it.
        TestBackend.waitUntil { Util.getRecentStringsFromSharedPrefSet(activity, "recently-searched-keywords").isNotEmpty() }
        val root = open()
        tap(root.findViewById(R.id.searchText))
        val recent = root.findViewById<RecyclerView>(R.id.recentSearchesRecycler)
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.recentSearchesView).visibility)
        // Only the one Coal Creek search was made in this test, so exactly one entry is expected.
        assertEquals(1, recent.adapter!!.itemCount)
    }

    @Test
    fun mapLayersListTheStateOverlays() {
        val root = open()
        root.findViewById<View>(R.id.btnMapLayer).performClick()
        val list = root.findViewById<ExpandableListView>(R.id.mapLayersExpandableListView)
        TestBackend.waitUntil { (list.expandableListAdapter?.groupCount ?: 0) > 0 }
        assertEquals("Showing Data for Colorado", root.findViewById<TextView>(R.id.tvMapLayerTitle).text.toString())
        val adapter = list.expandableListAdapter
        // Other groups may be present; only Hunting and Fishing are required.
        assertTrue((0 until adapter.groupCount).map { adapter.getGroup(it).toString() }.containsAll(listOf("Hunting", "Fishing")))
    }

    @Test
    fun mapLayersOutsideAnyStateShowTheMessage() {
        val root = open()
        // Bounds near latitude 0, longitude 0, replacing the Gunnison values after the fragment
        // opened but before the layer button is pressed.
        ViewModelProvider(activity)[SearchResultViewModel::class.java]
            .setLastLocationValues(LatLng(1.0, 1.0), LatLng(0.0, 0.0), LatLng(0.5, 0.5), 8.0)
        root.findViewById<View>(R.id.btnMapLayer).performClick()
        TestBackend.waitUntil { root.findViewById<View>(R.id.tvNoMapLayerFound).visibility == View.VISIBLE }
    }

    @Test
    fun anExpiredSessionSignsTheUserOut() {
        open(signedIn = false)
        TestBackend.waitUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals("Session expired", org.robolectric.Shadows.shadowOf(dialog).title.toString())
        // The negative button is the one expected to sign the user out.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        val prefs = activity.getSharedPreferences("login-status", Context.MODE_PRIVATE)
        // With a default of true, a removed key would not end the wait; only a stored false does.
        TestBackend.waitUntil { !prefs.getBoolean("login-status", true) }
    }
}
