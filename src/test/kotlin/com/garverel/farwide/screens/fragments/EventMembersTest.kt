package com.garverel.farwide.screens.fragments

import androidx.lifecycle.ViewModelProvider
import com.garverel.farwide.BackendAPIController
import com.garverel.farwide.BackendApiHandler
import com.garverel.farwide.TestBackend
import com.garverel.farwide.Util
import androidx.appcompat.app.AppCompatActivity
import com.garverel.farwide.screens.viewmodels.FeedViewModel
import com.garverel.farwide.screens.viewmodels.SearchResultViewModel
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EventMembersTest {
    private lateinit var main: AppCompatActivity
    private val feedVm get() = ViewModelProvider(main)[FeedViewModel::class.java]
    private val searchVm get() = ViewModelProvider(main)[SearchResultViewModel::class.java]

    private fun post(cmd: String, eventId: String): JsonObject {
        var resp: String? = null
        BackendAPIController(BackendApiHandler()).post("event", mapOf("cmd" to cmd, "event_id" to eventId), cmd) { resp = it }
        TestBackend.waitUntil { resp != null }
        return Util.convertStringToJson(resp!!)
    }

    private fun eventId(name: String): String {
        feedVm.sendGetRecentSuggesstedEventsRequestToServer("")
        TestBackend.waitUntil { !feedVm.recentSuggEventsList.isNullOrEmpty() }
        val events = Util.getJsonArrayFromJsData(Util.convertStringToJson(feedVm.recentSuggEventsList!!), "event_data")
        return events.map { it.jsonObject }.first { Util.getStringFromJsData(it, arrayListOf("name"), "") == name }
            .let { Util.getStringFromJsData(it, arrayListOf("_id"), "") }
    }

    @Test
    fun goingTabListsWhoIsGoingAndTheEventLink() {
        TestBackend.signIn()
        main = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val members = EventMembers()
        main.supportFragmentManager.beginTransaction().add(android.R.id.content, members).commitNow()
        val id = eventId("Elk Calling Seminar")
        post("cancelEventActivity", id)
        assertEquals(0, Util.getIntFromJsData(post("goingToEvent", id), "errorCode", -1))

        // what the event screen does when its attendee pictures are tapped
        searchVm.setInitFromEventName("Elk Calling Seminar")
        searchVm.setInitFromEventsDetailsID(id)
        feedVm.setAttachEventMemAdapter(true)
        feedVm.setResetEventMemData(true)
        feedVm.sendGetEventMembersRequestToServer(id)

        TestBackend.waitUntil {
            members.fragmentList.isNotEmpty() && (members.fragmentList[0] as EventGoingFragment).let {
                it.isAdded && it.membersRecycler.adapter?.itemCount == 1
            }
        }
        assertEquals("https://search.app.example/event/$id/Elk%20Calling%20Seminar", members.tvLink.text.toString())
    }
}
