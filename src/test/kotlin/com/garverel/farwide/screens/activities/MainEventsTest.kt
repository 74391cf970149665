package com.garverel.farwide.screens.activities

import android.graphics.Rect
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.garverel.farwide.R
import com.garverel.farwide.TestBackend
import com.garverel.farwide.Util
import com.garverel.farwide.bottomnav.explore.ExploreNavFragment
import com.garverel.farwide.screens.fragments.EventsNewDetail
import com.garverel.farwide.screens.mapview.MapFragment
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** G1 from the app's start: Explore's events button, a category, its events, one event's details; an event's point on the map. */
@RunWith(RobolectricTestRunner::class)
class MainEventsTest {
    private fun rows(list: RecyclerView, id: Int): List<View> {
        list.measure(0, 0); list.layout(0, 0, 1000, 3000)
        return (0 until list.childCount).map { list.getChildAt(it) }.filter { it.findViewById<View>(id) != null }
    }

    @Test
    fun browseEventsFromExplore() {
        TestBackend.signIn()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.btnEvents).performClick()
        val categories = main.findViewById<RecyclerView>(R.id.eventsExpandableRecycler)
        TestBackend.waitUntil { rows(categories, R.id.rlParent).size > 1 }
        // the seeded categories carry codes the list names
        assertTrue(rows(categories, R.id.rlParent).map { it.findViewById<TextView>(R.id.tvEventTypeName).text.toString() }.containsAll(listOf("Fishing", "Hunting")))
        rows(categories, R.id.rlParent).first { it.findViewById<TextView>(R.id.tvEventTypeName).text.toString() == "View All" }
            .findViewById<View>(R.id.rlParent).performClick()

        val events = main.findViewById<RecyclerView>(R.id.eventsTabRecycler)
        TestBackend.waitUntil { events.getChildAt(0)?.isShown == true }
        // the sheet pulled up by its search bar, finger drags up the list scroll it, and it pages on until a short page,
        // with no loading row left and no event repeated
        TestBackend.dragOnScreen(main.findViewById(R.id.searchText), -300f)
        val explore = main.supportFragmentManager.findFragmentById(R.id.exploreNavFragment) as ExploreNavFragment
        TestBackend.waitUntil { TestBackend.dragOnScreen(events, -300f); explore.isEndOfFeedsReached && !explore.isFetchingOlderReq }
        val ids = explore.clickedEventsList.map { it["_id"].toString() }
        assertTrue(ids.size > 10)
        assertEquals(ids.distinct().size, ids.size)
        assertEquals(false, ids.contains("null"))
        // a row's name under the category tabs takes a tap where it is
        val event = (0 until events.childCount).mapNotNull { events.getChildAt(it).findViewById<View>(R.id.cvParent) }
            .maxByOrNull { Rect().let { r -> if (it.getGlobalVisibleRect(r)) r.height() else 0 } }!!
        val name = event.findViewById<TextView>(R.id.tvEventName).text.toString()
        TestBackend.tapOnScreen(event)

        val sheet = Util.getVal(Util.FarwideBottomSheets.EVENTS_DETAILS_BOTTOMSHEET.sheetName) as BottomSheetBehavior<*>
        val detail = main.supportFragmentManager.findFragmentById(R.id.eventsDetailsFragment) as EventsNewDetail
        TestBackend.waitUntil { sheet.state != BottomSheetBehavior.STATE_HIDDEN && detail.tvEventName.text.toString() == name }
    }

    @Test
    fun anEventsPointOnTheMapOpensItsDetails() {
        TestBackend.signIn()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val map = main.supportFragmentManager.findFragmentById(R.id.mapFragment) as MapFragment
        TestBackend.waitUntil { map.mapboxMap?.style?.getSourceAs<GeoJsonSource>("Default Event Centroids")?.querySourceFeatures(null)?.isNotEmpty() == true }
        // the pin frame the map draws pin pictures from is not left over the map (its scale bar)
        assertFalse(main.findViewById<View>(R.id.wayPointIconFrame).isShown)
        map.mapboxMap!!.moveCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.Builder().target(LatLng(38.5458, -106.9253)).zoom(12.0).build()))
        map.mapboxMap!!.performMapClick(LatLng(38.5458, -106.9253))
        val detail = main.supportFragmentManager.findFragmentById(R.id.eventsDetailsFragment) as EventsNewDetail
        TestBackend.waitUntil { detail.tvEventName.text.toString() == "Elk Calling Seminar" }
    }
}
