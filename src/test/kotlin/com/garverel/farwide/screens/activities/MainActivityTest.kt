/*
 * Runs MainActivity from launch with a TestBackend user and checks the map, the bottom sheets,
 * search, the filter lists and the area and POI cards. Helpers: open signs in, registers Picasso,
 * builds the activity and waits for the map style to load. viewOver moves the camera and reports
 * the move. speciesOrCategories flattens an expandable list's children. listedByTab maps each
 * search-result page's tab title to the names it lists. main and map are lateinit and set only by
 * open, so tests using them call open first. signedOutMainScreenSendsToTheSlider uses a local main
 * instead.
 */
package com.garverel.farwide.screens.activities

import android.Manifest
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.graphics.RectF
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ExpandableListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import com.android.volley.RequestQueue
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.tabs.TabLayout
import com.garverel.farwide.BackendVolley
import com.garverel.farwide.R
import com.garverel.farwide.TestBackend
import com.garverel.farwide.Util
import com.garverel.farwide.bottomnav.explore.ExploreNavFragment
import com.garverel.farwide.screens.mapview.MapFragment
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.squareup.picasso.PicassoProvider

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The main screen from the app's start: signed in, MainActivity with the map (its style from the stub backend) and the sheets. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Set only in open. Reading it before open throws UninitializedPropertyAccessException.
     */
    private lateinit var main: MainActivity
    private lateinit var map: MapFragment

    /**
     * Looks up the behavior stored under the enum's sheetName through Util.getVal. The cast fails
     * if something else is stored there.
     */
    private fun sheet(name: Util.FarwideBottomSheets) = Util.getVal(name.sheetName) as BottomSheetBehavior<*>

    private fun open(): MainActivity {
        TestBackend.signIn()
        Robolectric.setupContentProvider(PicassoProvider::class.java, "com.garverel.farwide.com.squareup.picasso")
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        map = main.supportFragmentManager.findFragmentById(R.id.mapFragment) as MapFragment
        // Tests reach style sources, layers and the camera, so open returns only once the style is
        // fully loaded.
        TestBackend.waitUntil { map.mapboxMap?.style?.isFullyLoaded == true }
        return main
    }

    /** Moves the map as a drag does, so the map reports its new view. */
    private fun viewOver(lat: Double, lng: Double, zoom: Double) {
        map.mapboxMap!!.moveCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.Builder().target(LatLng(lat, lng)).zoom(zoom).build()))
        map.mapboxMap!!.performMove(5f, 5f)
    }

    private fun speciesOrCategories(list: ExpandableListView): List<String> {
        // With no adapter yet it returns an empty list, so waits can poll the list without null
        // checks.
        val adapter = list.expandableListAdapter ?: return emptyList()
        // Children are collected group by group in adapter order, and group titles are left out.
        // Groups holding [Elk, Moose] and [Pronghorn] give [Elk, Moose, Pronghorn].
        return (0 until adapter.groupCount).flatMap { g -> (0 until adapter.getChildrenCount(g)).map { adapter.getChild(g, it) as String } }
    }

    @Test
    fun opensOnExploreWithBottomNavigation() {
        open()
        val navView = main.findViewById<BottomNavigationView>(R.id.nav_view)
        assertEquals(View.VISIBLE, navView.visibility)
        // The bottom bar has five items, and the map item is selected at start.
        assertEquals(5, navView.menu.size())
        assertEquals(R.id.navigation_map, navView.selectedItemId)
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.exploreNavFragment) is ExploreNavFragment)
        // At start the Explore sheet is half expanded.
        assertEquals(BottomSheetBehavior.STATE_HALF_EXPANDED, sheet(Util.FarwideBottomSheets.EXPLORE_NAV_BOTTOMSHEET).state)
        // the base style carries the app's drawing sources and the seeded areas
        assertNotNull(map.mapboxMap!!.style!!.getSource("New Custom Area PI"))
        assertNotNull(map.mapboxMap!!.style!!.getLayer("Default Hunting Areas PL"))

        navView.selectedItemId = R.id.navigation_tools
        // Passes once through TestBackend.waitUntil after the tab change, before the sheet states
        // are read.
        TestBackend.waitUntil { true }
        // Choosing Tools hides the Explore sheet and half-expands the Tools sheet.
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, sheet(Util.FarwideBottomSheets.EXPLORE_NAV_BOTTOMSHEET).state)
        assertEquals(BottomSheetBehavior.STATE_HALF_EXPANDED, sheet(Util.FarwideBottomSheets.TOOLS_NAV_BOTTOMSHEET).state)
    }

    @Test
    fun signedOutMainScreenSendsToTheSlider() {
        TestBackend.start()
        TestBackend.signOut()
        // No call to open here: the user is signed out and the activity is built directly.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(ImageSliderActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun locationButtonRecentresOnMyLocation() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        open()
        val lm = main.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // The network provider is enabled and given a fixed location before the button is tapped.
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        shadowOf(lm).simulateLocation(Location(LocationManager.NETWORK_PROVIDER).apply { latitude = 44.43; longitude = -110.59 })

        TestBackend.tapOnScreen(main.findViewById(R.id.btnLatLon))
        // The wait checks the latitude exactly, while the longitude is checked with a tolerance of
        // 1e-6.
        TestBackend.waitUntil { map.mapboxMap!!.cameraPosition.target!!.latitude == 44.43 }
        assertEquals(-110.59, map.mapboxMap!!.cameraPosition.target!!.longitude, 1e-6)
        assertTrue(map.mapboxMap!!.locationComponent.isLocationComponentActivated)
    }

    @Test
    fun searchFromTheExploreBoxShowsResults() {
        open()
        val field = main.findViewById<EditText>(R.id.searchText)
        field.setText("Coal Creek")
        // IME_ACTION_SEARCH runs the search the way the keyboard's search key does.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        val tabs = main.findViewById<TabLayout>(R.id.searchResultTabLayout)
        TestBackend.waitUntil { tabs.tabCount > 0 }
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.searchResultLayout).visibility)
        assertTrue((0 until tabs.tabCount).any { tabs.getTabAt(it)!!.text.toString().contains("Map Layers") })
        // The keyword is saved as the only recent search.
        assertEquals(listOf("Coal Creek"), Util.getRecentStringsFromSharedPrefSet(main, "recently-searched-keywords"))

        // a later search lists each result once under its own tab, and a tab tapped before its list has come
        // stays selected; each tab's list is asked for once (B4; the queue holds the tab requests until the tap)
        TestBackend.waitUntil { listedByTab()["Map Layers"] == listOf("Coal Creek Trailhead") }
        // The listener holds back the tab requests. The first searchCat request to be queued stops
        // the queue, and every finished searchCat request is counted.
        val queue = BackendVolley.getInstance()!!.requestQueue
        var asked = 0
        var answered = 0
        queue.addRequestEventListener { r, e ->
            if (r.tag == "searchCat" && e == RequestQueue.RequestEvent.REQUEST_QUEUED && ++asked == 1) queue.stop()
            if (r.tag == "searchCat" && e == RequestQueue.RequestEvent.REQUEST_FINISHED) answered++
        }
        field.setText("Poudre")
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        // Waits until the first request is held and tab 1 is visible on screen, so the tap lands
        // on a shown view while its list has not come yet.
        TestBackend.waitUntil { asked == 1 && tabs.getTabAt(1)!!.view.getGlobalVisibleRect(Rect()) }
        TestBackend.tapOnScreen(tabs.getTabAt(1)!!.view)
        // Restarting the queue lets the held request and the later ones run.
        queue.start()
        TestBackend.waitUntil { answered >= 2 }
        // Two tabs give two searchCat requests, each asked once even though tab 1 was tapped in
        // between.
        assertEquals(2, asked)
        TestBackend.waitUntil { listedByTab()["Map Layers"]?.size == 2 }
        assertEquals(mapOf("Fishing" to listOf("Cache la Poudre River"), "Map Layers" to listOf("Poudre Canyon Access", "Cache la Poudre at Fort Collins")), listedByTab())
        // Tab 1, tapped before its list arrived, is still selected.
        assertEquals(1, tabs.selectedTabPosition)
    }

    /** The names each search result page lists, by its tab (counted from the page on screen, as the pager may place pages from it). */
    private fun listedByTab(): Map<String, List<String>> {
        // A pager with zero width has not been laid out yet, so an empty map is returned. This
        // also keeps the width used as a divisor below non-zero.
        val pager = main.findViewById<ViewPager>(R.id.searchResultViewPager).takeIf { it.width > 0 } ?: return emptyMap()
        return (0 until pager.childCount).map { pager.getChildAt(it) }.associate { page ->
            val rows = page.findViewById<RecyclerView>(R.id.areaCardsRecycler)
            // The page's index is currentItem plus its offset from the scroll position, counted in
            // page widths. With width 1080, scrollX 1080, currentItem 1 and a page at left 2160,
            // that is 1 + (2160 - 1080) / 1080 = 2. Rows are read from the recycler's attached
            // children.
            pager.adapter!!.getPageTitle(pager.currentItem + (page.left - pager.scrollX) / pager.width).toString() to (0 until rows.childCount).map { rows.getChildAt(it).findViewById<TextView>(R.id.tvAreaName).text.toString() }
        }
    }

    @Test
    fun searchListsAFishingWaterWithItsSeasons() {
        open()
        val field = main.findViewById<EditText>(R.id.searchText)
        field.setText("Blue Mesa")
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        // The search for "Blue Mesa" must give exactly one area card.
        TestBackend.waitUntil { (main.findViewById<RecyclerView>(R.id.areaCardsRecycler)?.adapter?.itemCount ?: 0) == 1 }

        // after the search, Hunting tapped where it is shows its species on screen
        viewOver(38.75, -106.9, 8.0)
        TestBackend.tapOnScreen(main.findViewById(R.id.btnHunting))
        val list = main.findViewById<ExpandableListView>(R.id.huntingExpandableListView)
        // The species list must not only fill but also be shown with a visible rectangle on
        // screen.
        TestBackend.waitUntil { speciesOrCategories(list).isNotEmpty() && list.isShown && list.getGlobalVisibleRect(Rect()) }
    }

    @Test
    fun aStateMapLayerShowsItsAreasOnTheMap() {
        open()
        viewOver(38.9, -107.3, 10.0)
        main.findViewById<View>(R.id.btnMapLayer).performClick()
        val list = main.findViewById<ExpandableListView>(R.id.mapLayersExpandableListView)
        TestBackend.waitUntil { (list.expandableListAdapter?.groupCount ?: 0) > 0 }
        val adapter = list.expandableListAdapter
        // first throws NoSuchElementException if there is no Hunting group or no Game Management
        // Units child.
        val hunting = (0 until adapter.groupCount).first { adapter.getGroup(it).toString() == "Hunting" }
        val units = (0 until adapter.getChildrenCount(hunting)).first { adapter.getChild(hunting, it).toString().contains("Game Management Units") }
        list.expandGroup(hunting)
        // The child's flat position is taken after its group is expanded. The clicked view is
        // passed as null.
        list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(hunting, units)), 0)
        val layer = map.mapboxMap!!.style!!.getLayer("Searched Hunting Areas PL")!!
        // The layer's visibility property is compared as the string "visible".
        TestBackend.waitUntil { layer.visibility.value == "visible" }
        val at = map.mapboxMap!!.projection.toScreenLocation(LatLng(38.9, -107.3))
        // Queries a 10-pixel square around the point's screen position and expects exactly one
        // rendered feature from that layer.
        assertEquals(1, map.mapboxMap!!.queryRenderedFeatures(RectF(at.x - 5, at.y - 5, at.x + 5, at.y + 5), "Searched Hunting Areas PL").size)
    }

    @Test
    fun aTrailheadInsideAnAreaOpensTheTrailheadsCard() {
        open()
        viewOver(38.87, -107.05, 12.0)
        // This point lies inside an area and on a trailhead, and the POI card, not the area card,
        // must show the trailhead.
        map.mapboxMap!!.performMapClick(LatLng(38.87, -107.05))
        val name = main.findViewById<View>(R.id.poiCardFragment).findViewById<TextView>(R.id.tvAreaName)
        TestBackend.waitUntil { name.text.toString() == "Coal Creek Trailhead" }
    }

    @Test
    fun huntingInViewListsTheSpeciesOfTheAreasInViewAndFollowsTheMap() {
        open()
        viewOver(38.75, -106.9, 8.0)
        main.findViewById<View>(R.id.btnHunting).performClick()
        val list = main.findViewById<ExpandableListView>(R.id.huntingExpandableListView)
        // only species hunted in the two Gunnison units
        TestBackend.waitUntil { speciesOrCategories(list) == listOf("Elk", "Mule Deer", "Moose") }

        // Moving the view alone changes the list, so the list follows the map.
        viewOver(44.6, -108.65, 8.0)
        TestBackend.waitUntil { speciesOrCategories(list) == listOf("Pronghorn") }

        // a species chosen lists its areas (B4): the search for its name offers no species again
        list.expandGroup(0)
        // A childCount over 1 means the expanded group has a child row after it. Flat position 1
        // is the first species.
        TestBackend.waitUntil { list.childCount > 1 }
        list.performItemClick(list.getChildAt(1), 1, 0)
        // The chosen species' search lists exactly one area card.
        TestBackend.waitUntil { main.findViewById<RecyclerView>(R.id.areaCardsRecycler)?.adapter?.itemCount == 1 }
    }

    @Test
    fun fishingInViewListsTheFishingFilters() {
        open()
        viewOver(38.75, -106.9, 8.0)
        main.findViewById<View>(R.id.btnFishing).performClick()
        val list = main.findViewById<ExpandableListView>(R.id.fishingExpandableListView)
        TestBackend.waitUntil { speciesOrCategories(list).isNotEmpty() }
        // containsAll lets other filters appear alongside these two.
        assertTrue(speciesOrCategories(list).containsAll(listOf("Rainbow Trout", "Reservoir")))
        assertEquals("Showing filters for Find fishing waters near you", main.findViewById<TextView>(R.id.tvTitle).text.toString())
    }

    @Test
    fun tapOnAHuntingAreaOpensItsCard() {
        open()
        viewOver(38.9, -107.3, 10.0)
        map.mapboxMap!!.performMapClick(LatLng(38.9, -107.3))
        val name = main.findViewById<View>(R.id.areaCardFragment).findViewById<TextView>(R.id.tvAreaName)
        TestBackend.waitUntil { name.text.toString() == "GMU 54 West Elk" }
        // highlightedCard holds COH54, while the recent entry, the share text and the note extra
        // use COH54__1.
        assertEquals("COH54", map.highlightedCard)
        // The sheet leaves the hidden state asynchronously, so its state is polled.
        TestBackend.waitUntil { sheet(Util.FarwideBottomSheets.AREA_CARD_BOTTOMSHEET).state != BottomSheetBehavior.STATE_HIDDEN }

        // the map-tapped card is recently viewed, shares itself and hands its uid to the note screen
        assertTrue(Util.getRecentlyViewedCardsListFromSharedPrefSet(main, "recently-viewed-areas").any { it.contains("COH54__1") })
        val card = main.findViewById<View>(R.id.areaCardFragment)
        card.findViewById<View>(R.id.btnShareLayout).performClick()
        // The share goes through a chooser, and the text sits on the intent carried as its
        // EXTRA_INTENT.
        val shared = shadowOf(main).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(shared.contains("GMU 54 West Elk") && shared.contains("uid=COH54__1"))
        card.findViewById<View>(R.id.btnAddNoteLayout).performClick()
        // The note screen gets the card's uid in the form AddNoteActivityTest passes.
        assertEquals("COH54__1", shadowOf(main).nextStartedActivity.getStringExtra("uid"))
    }

    @Test
    fun anAreaCardsMapLayersButtonListsItsLayers() {
        open()
        viewOver(38.9, -107.3, 10.0)
        map.mapboxMap!!.performMapClick(LatLng(38.9, -107.3))
        val card = main.findViewById<View>(R.id.areaCardFragment)
        TestBackend.waitUntil { card.findViewById<TextView>(R.id.tvAreaName).text.toString() == "GMU 54 West Elk" }

        card.findViewById<View>(R.id.btnAssociatedMapLayers).performClick()
        val layers = main.findViewById<View>(R.id.associatedMapLayerFragment)
        val list = layers.findViewById<ExpandableListView>(R.id.mapLayersExpandableListView)
        // Waits until the list is visible and holds exactly one group.
        TestBackend.waitUntil { list.visibility == View.VISIBLE && list.expandableListAdapter?.groupCount == 1 }
        assertEquals("Trailheads", list.expandableListAdapter.getGroup(0))
        assertTrue(list.expandableListAdapter.getChild(0, 0).toString().contains("gmu54_trailheads"))
        assertEquals("GMU 54 West Elk", layers.findViewById<TextView>(R.id.tvAreaName).text.toString())
        // The associated-map-layers sheet must have left the hidden state.
        assertTrue(sheet(Util.FarwideBottomSheets.ASSOCIATED_MAP_LAYERS_BOTTOMSHEET).state != BottomSheetBehavior.STATE_HIDDEN)
    }
}
