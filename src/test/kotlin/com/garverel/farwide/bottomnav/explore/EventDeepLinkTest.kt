/*
 * Tests deep links to events against the stub backend. One helper looks up an event's id by its
 * map id through the app's API controller; another starts MainActivity with a VIEW intent for a
 * link and attaches the explore fragment. The tests then check the result for a link with and
 * without the event's name.
 */
package com.garverel.farwide.bottomnav.explore

import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import com.garverel.farwide.BackendAPIController
import com.garverel.farwide.BackendApiHandler
import com.garverel.farwide.R
import com.garverel.farwide.TestBackend
import com.garverel.farwide.Util
import com.garverel.farwide.screens.activities.MainActivity
import com.garverel.farwide.screens.fragments.EventsNewDetail
import com.garverel.farwide.screens.viewmodels.SearchResultViewModel
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.mapbox.mapboxsdk.geometry.LatLng
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** B16/G5: a shared event link opens the main screen on that event's details. */
@RunWith(RobolectricTestRunner::class)
class EventDeepLinkTest {

    private fun eventId(mapId: String): String {
        var result: String? = null
        // The reply is delivered on the main looper, so waitUntil has to run it before result is
        // set.
        BackendAPIController(BackendApiHandler()).post("event", mapOf("cmd" to "getEventInfo", "event_map_id" to mapId), "test") { result = it }
        TestBackend.waitUntil { result != null }
        // Reads _id from the reply's data object.
        return Util.getStringFromJsData(Util.getJsonObjectFromJsData(Util.convertStringToJson(result), "data"), arrayListOf("_id"), "")
    }

    /** The main screen started from [link], with the explore sheet (still a placeholder in activity_main) added to it. */
    private fun open(link: String): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get()
        // The view model is scoped to the activity, so the fragment added next shares this
        // instance and the map bounds set here.
        ViewModelProvider(main)[SearchResultViewModel::class.java]
            .setLastLocationValues(LatLng(41.0, -105.0), LatLng(40.0, -106.0), LatLng(40.5, -105.5), 8.0)
        // commitNow attaches the fragment at once, so the test can look fragments up right after.
        main.supportFragmentManager.beginTransaction().add(android.R.id.content, ExploreNavFragment()).commitNow()
        return main
    }

    @Test
    fun anEventLinkOpensTheEventsDetails() {
        TestBackend.signIn()
        val id = eventId("EVT1001")
        val main = open("https://search.app.example/event/$id/Poudre%20River%20Cleanup")
        // The cast throws if the details container holds another fragment or none, which fails the
        // test.
        val detail = main.supportFragmentManager.findFragmentById(R.id.eventsDetailsFragment) as EventsNewDetail
        // Expects the name from the link's last path segment, decoded from %20 to spaces.
        TestBackend.waitUntil { detail.tvEventName.text.toString() == "Poudre River Cleanup" }
        // The events details sheet must not be hidden once the name shows.
        assertNotEquals(BottomSheetBehavior.STATE_HIDDEN,
            (Util.getVal(Util.FarwideBottomSheets.EVENTS_DETAILS_BOTTOMSHEET.sheetName) as BottomSheetBehavior<*>).state)
        // The view model's deep-link flag records that the event came from the link.
        assertEquals(true, ViewModelProvider(main)[SearchResultViewModel::class.java].getSourceFromDeepLinkEventsFlag().value)
    }

    @Test
    fun aLinkWithoutTheEventsNameOpensNothing() {
        TestBackend.signIn()
        val main = open("https://search.app.example/event/${eventId("EVT1001")}")
        // Runs 1.5 s of the main looper's clock with no condition to poll, since nothing is
        // expected to happen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        assertEquals("", ViewModelProvider(main)[SearchResultViewModel::class.java].getInitFromEvents().value)
    }
}
