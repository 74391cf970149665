/*
 * Opens an event's details from its map id, clears and then sets the user's going answer, opens
 * the members sheet, and checks that it shows one member and the event's link. Both fragments are
 * added to one AppCompatActivity, so they share its SearchResultViewModel. The details sheet loads
 * from setInitFromEventsFromMap, and View members fills the first page of the members fragment.
 */
package com.garverel.farwide.screens.fragments

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.garverel.farwide.BackendAPIController
import com.garverel.farwide.BackendApiHandler
import com.garverel.farwide.TestBackend
import com.garverel.farwide.screens.viewmodels.SearchResultViewModel
import com.google.android.material.bottomsheet.BottomSheetDialog
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class EventMembersTest {

    @Test
    fun viewMembersListsWhoIsGoingAndTheEventLink() {
        TestBackend.signIn()
        val main = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // the main screen holds both sheets, the event details and its members
        val detail = EventsNewDetail()
        val members = EventMembers()
        main.supportFragmentManager.beginTransaction()
            .add(android.R.id.content, detail).add(android.R.id.content, members).commitNow()
        ViewModelProvider(main)[SearchResultViewModel::class.java].setInitFromEventsFromMap("EVT1002")
        TestBackend.waitUntil { detail.tvEventName.text.toString() == "Elk Calling Seminar" }
        val id = detail.eventIdFromEventComingFromMap
        var reset = false
        // cancelEventActivity clears any earlier answer for this event on the server, so the going
        // count starts from zero and reads exactly 1 after the click.
        BackendAPIController(BackendApiHandler()).post("event",
            mapOf("cmd" to "cancelEventActivity", "event_id" to id), "reset") { reset = true }
        TestBackend.waitUntil { reset }
        detail.btnGoing.performClick()
        TestBackend.waitUntil { detail.tvGoingCount.text.toString() == "1" }
        (ShadowDialog.getLatestDialog() as BottomSheetDialog).dismiss()

        detail.btnViewMembers.performClick()
        TestBackend.waitUntil {
            // The first page has to be an added EventGoingFragment whose list holds a single row,
            // the user who just went.
            members.fragmentList.isNotEmpty() && (members.fragmentList[0] as EventGoingFragment).let {
                it.isAdded && it.membersRecycler.adapter?.itemCount == 1
            }
        }
        // The link shown in the members sheet must begin with the event address built from this
        // event's id.
        assertTrue(members.tvLink.text.toString().startsWith("https://search.app.example/event/$id/"))
    }
}
