/*
 * Tests the event details sheet opened from a map pin: the host and maps row it shows, going and
 * not going, the interested popup, and sharing as a post or as a link. Before each test,
 * openFromTheMap signs in, adds EventsNewDetail to a bare activity and passes it an event map id
 * through the activity's SearchResultViewModel. resetRsvp clears the user's answer on the server,
 * so counts start from a known state. Bottom sheets are reached as the latest dialog Robolectric
 * recorded.
 */
package com.garverel.farwide.screens.fragments

import android.content.Intent
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.garverel.farwide.BackendAPIController
import com.garverel.farwide.BackendApiHandler
import com.garverel.farwide.R
import com.garverel.farwide.TestBackend
import com.garverel.farwide.Util
import com.garverel.farwide.screens.viewmodels.SearchResultViewModel
import com.google.android.material.bottomsheet.BottomSheetDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class EventsNewDetailTest {
    private lateinit var detail: EventsNewDetail

    @Before
    fun openFromTheMap() {
        TestBackend.signIn()
        val main = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        detail = EventsNewDetail()
        main.supportFragmentManager.beginTransaction().add(android.R.id.content, detail).commitNow()
        // a tap on an event pin of the map hands the event's map id to the details sheet
        ViewModelProvider(main)[SearchResultViewModel::class.java].setInitFromEventsFromMap("EVT1001")
        // The wait also requires two content rows, so no test starts before the content list is
        // bound as well as the title.
        TestBackend.waitUntil { detail.tvEventName.text.toString() == "Poudre River Cleanup" && detail.contentData().size == 2 }
    }

    /**
     * Builds a list as long as the adapter's item count, or an empty one when there is no adapter,
     * so its size can be compared.
     */
    private fun EventsNewDetail.contentData() = (contentRecycler.adapter?.itemCount ?: 0).let { List(it) { 0 } }

    private fun resetRsvp() {
        var done = false
        BackendAPIController(BackendApiHandler()).post("event",
            mapOf("cmd" to "cancelEventActivity", "event_id" to detail.eventIdFromEventComingFromMap), "reset") { done = true }
        TestBackend.waitUntil { done }
    }

    /**
     * Casts the latest dialog to BottomSheetDialog, so it is only valid right after an action that
     * opened a sheet.
     */
    private fun lastDialog() = ShadowDialog.getLatestDialog() as BottomSheetDialog

    @Test
    fun showsTheEventFromItsMapId() {
        assertEquals("Sam Angler", detail.tvHostName.text.toString())
        assertEquals(View.VISIBLE, detail.llMaps.visibility)
    }

    @Test
    fun goingThenNotGoing() {
        resetRsvp()
        // Expected counts are relative to the count read after the reset. For example, starting at
        // 3, going must show 4, and not going must show 3 again.
        val before = detail.tvGoingCount.text.toString().toInt()
        detail.btnGoing.performClick()
        TestBackend.waitUntil { detail.tvGoingCount.text.toString() == "${before + 1}" }
        // After going, the popup button for changing the answer is visible, and the sheet that
        // opened alongside it is dismissed.
        assertEquals(View.VISIBLE, detail.btnGoingPopup.visibility)
        lastDialog().dismiss()

        detail.btnGoingPopup.performClick()
        // Not going is chosen from the popup's sheet, and the popup button is expected to be
        // hidden again afterwards.
        lastDialog().findViewById<View>(R.id.tvNotGoing)!!.performClick()
        TestBackend.waitUntil { detail.tvGoingCount.text.toString() == "$before" }
        assertEquals(View.GONE, detail.btnGoingPopup.visibility)
    }

    @Test
    fun cancellingWithoutAnAnswerLeavesTheScreenAsItWas() {
        resetRsvp()
        detail.btnInterested.performClick()
        TestBackend.waitUntil { detail.btnInterestedPopup.visibility == View.VISIBLE }
        // The server answer is cleared again while the screen still shows interested, so the popup
        // choice is made against a server with no answer stored.
        resetRsvp()
        detail.btnInterestedPopup.performClick()
        lastDialog().findViewById<View>(R.id.tvInterested)!!.performClick()
        // The hidden progress bar marks the request as finished before the popup's visibility is
        // checked.
        TestBackend.waitUntil { detail.progressBar.visibility == View.GONE }
        assertEquals(View.VISIBLE, detail.btnInterestedPopup.visibility)
    }

    @Test
    fun sharesTheEventAsAPost() {
        detail.llShare.performClick()
        lastDialog().findViewById<View>(R.id.btnSharePost)!!.performClick()
        TestBackend.waitUntil { ShadowToast.getTextOfLatestToast() != null }
        // A successful share as a post shows the event_share_success string as a toast.
        assertEquals(detail.getString(R.string.event_share_success), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun sharesTheEventLinkWithFriends() {
        detail.llShare.performClick()
        lastDialog().findViewById<View>(R.id.btnShareWithFriends)!!.performClick()
        lastDialog().findViewById<View>(R.id.btnShare)!!.performClick()
        // Sharing with friends starts a chooser, and the text to share is carried by the intent
        // wrapped in EXTRA_INTENT.
        val chooser = shadowOf(detail.requireActivity()).nextStartedActivity
        val text = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        // The event name in the link is URL-encoded, with spaces as %20, and the shared text ends
        // with a newline.
        assertTrue(text.endsWith("URL - https://search.app.example/event/${detail.eventIdFromEventComingFromMap}/Poudre%20River%20Cleanup\n"))
    }
}
