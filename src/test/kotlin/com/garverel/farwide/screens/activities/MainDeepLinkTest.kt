/*
 * Starts MainActivity with `ACTION_VIEW` link intents under Robolectric and checks which screen
 * each link brings up. `open` signs in, registers Picasso's content provider, builds the activity
 * with the link, and waits for the map style, so each activity test starts from a loaded map. The
 * post and group tests first fetch data through `BackendAPIController` to find a real id, then
 * poll the opened views and the matching bottom sheet state. `texts` flattens a view tree into its
 * strings, so the post caption can be found anywhere in the feed list. The first test only checks
 * that the package manager resolves group and event links to MainActivity.
 */
package com.garverel.farwide.screens.activities

import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.garverel.farwide.BackendAPIController
import com.garverel.farwide.BackendApiHandler
import com.garverel.farwide.R
import com.garverel.farwide.TestBackend
import com.garverel.farwide.Util
import com.garverel.farwide.screens.mapview.MapFragment
import com.squareup.picasso.PicassoProvider

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** B16: links into the main screen, signed in, started the way the system starts MainActivity for a link. */
@RunWith(RobolectricTestRunner::class)
class MainDeepLinkTest {

    private fun sheet(name: Util.FarwideBottomSheets) = Util.getVal(name.sheetName) as BottomSheetBehavior<*>

    private fun open(link: String): MainActivity {
        TestBackend.signIn()
        // Picasso's content provider is registered by hand under this authority before the
        // activity is built.
        Robolectric.setupContentProvider(PicassoProvider::class.java, "com.garverel.farwide.com.squareup.picasso")
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get()
        val map = main.supportFragmentManager.findFragmentById(R.id.mapFragment) as MapFragment
        TestBackend.waitUntil { map.mapboxMap?.style?.isFullyLoaded == true }
        return main
    }

    /**
     * Depth-first and in child order: a TextView gives its own text, a ViewGroup its children's
     * texts, and any other view gives nothing.
     */
    private fun texts(v: View): List<String> =
        if (v is TextView) listOf(v.text.toString()) else if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) } else emptyList()

    @Test
    fun sharedGroupAndEventLinksOpenTheMainScreen() {
        val app = RuntimeEnvironment.getApplication()
        // Each link is a base URL from resources with an id appended; the event link also carries
        // a percent-encoded name.
        for (link in listOf(app.getString(R.string.group_invite_members_base_url) + "g1", app.getString(R.string.str_event_base_url) + "e1/Elk%20Camp")) {
            val view = Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE)
            // The link serves as the failure message. Resolution with a browsable view intent must
            // name MainActivity as the handling activity.
            assertEquals(link, MainActivity::class.java.name, app.packageManager.resolveActivity(view, 0)?.activityInfo?.name)
        }
    }

    @Test
    fun anAreaDetailsLinkOpensThatAreasCard() {
        val main = open("https://app.farwide.example/areadetails/COH54__1/GMU-54-West-Elk")
        val name = main.findViewById<View>(R.id.areaCardFragment).findViewById<TextView>(R.id.tvAreaName)
        TestBackend.waitUntil { name.text.toString() == "GMU 54 West Elk" }
        // The area card's sheet only has to leave the hidden state; no particular state is
        // required.
        TestBackend.waitUntil { sheet(Util.FarwideBottomSheets.AREA_CARD_BOTTOMSHEET).state != BottomSheetBehavior.STATE_HIDDEN }
    }

    @Test
    fun aSharedPostLinkOpensThatPost() {
        TestBackend.signIn()
        var timeline: String? = null
        // The timeline is fetched so the test can take the `_id` of the post whose caption starts
        // with "Opening morning"; `first` throws if there is none.
        BackendAPIController(BackendApiHandler()).postFeedRequest("", mapOf("cmd" to "getTimelineFeedDetails"), "test") { timeline = it }
        TestBackend.waitUntil { timeline != null }
        val post = Util.getJsonArrayFromJsData(Util.convertStringToJson(timeline), "data")
            .map { it as kotlinx.serialization.json.JsonObject }.first { Util.getStringFromJsonObject(it, "caption").startsWith("Opening morning") }
        val main = open("https://search.sampleapp.example/user/feeds?feed_id=${Util.getStringFromJsonObject(post, "_id")}")
        val list = main.findViewById<View>(R.id.feedDetailFragment).findViewById<RecyclerView>(R.id.homeFeedsRecycler)
        TestBackend.waitUntil {
            // Exact 480 by 4000 specs give the feed list a fixed size, so its rows lay out at that
            // width on each poll.
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 480, 4000)
            list.visibility == View.VISIBLE && texts(list).any { it.startsWith("Opening morning in the West Elks") }
        }
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheet(Util.FarwideBottomSheets.FEED_DETAIL_BOTTOMSHEET).state)
    }

    @Test
    fun aGroupLinkOpensThatGroup() {
        TestBackend.signIn()
        var mine: String? = null
        BackendAPIController(BackendApiHandler()).postFeedRequest("", mapOf("cmd" to "getUserGroupsInfo"), "test") { mine = it }
        TestBackend.waitUntil { mine != null }
        // The id comes from the first of the user's owned groups; an empty list makes `owned[0]`
        // throw.
        val owned = Util.getJsonArrayFromJsData(Util.convertStringToJson(mine), arrayListOf("data", "owned_groups"))
        val id = Util.getStringFromJsonObject(owned[0] as kotlinx.serialization.json.JsonObject, "_id")
        val main = open("https://search.sampleapp.example/groups?group_id=$id")
        val name = main.findViewById<View>(R.id.feedGroupDetailFragment).findViewById<TextView>(R.id.tvGroupName)
        TestBackend.waitUntil { name.text.toString() == "Colorado Elk Hunters" }
        TestBackend.waitUntil { sheet(Util.FarwideBottomSheets.FEED_GROUP_DETAIL_BOTTOMSHEET).state == BottomSheetBehavior.STATE_EXPANDED }
    }
}
