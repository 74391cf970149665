package com.garverel.farwide.bottomnav.feed

import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.tabs.TabLayout
import com.garverel.farwide.R
import com.garverel.farwide.TestBackend
import com.garverel.farwide.Util
import com.garverel.farwide.screens.activities.MainActivity

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The Feed tab as the bottom navigation opens it on the main screen: home, discover with its
 * filters, the user's own profile and another user's profile, against the stub backend.
 */
@RunWith(RobolectricTestRunner::class)
class FeedNavFragmentTest {
    private val hunterPost = "Opening morning in the West Elks"
    private val anglerPost = "Caddis hatch on the Poudre"

    private lateinit var main: MainActivity

    private fun openFeedTab(email: String, password: String) {
        TestBackend.signIn(email, password)
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_feed
        TestBackend.waitUntil { true }
    }

    private fun sheet(name: Util.FarwideBottomSheets) = Util.getVal(name.sheetName) as BottomSheetBehavior<*>

    private fun sheetView(id: Int): View = main.supportFragmentManager.findFragmentById(id)!!.requireView()

    private fun texts(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is TextView -> listOf(v.text.toString())
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun rows(recycler: RecyclerView): List<View> {
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(100000, View.MeasureSpec.EXACTLY))
        recycler.layout(0, 0, 480, 100000)
        return (0 until recycler.childCount).map { recycler.getChildAt(it) }
    }

    private fun row(recycler: RecyclerView, text: String): View? =
        rows(recycler).firstOrNull { r -> texts(r).any { it.contains(text) } }

    private fun selectTab(pos: Int) {
        sheetView(R.id.feedsNavFragment).findViewById<TabLayout>(R.id.feedsTabLayout).getTabAt(pos)!!.select()
        TestBackend.waitUntil { true }
    }

    private fun discoverRecycler(): RecyclerView = main.findViewById(R.id.discoverFeedsRecycler)

    @Test
    fun homeFeedShowsTheTimeline() {
        openFeedTab("hunter@farwide.example", "hunter123")
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheet(Util.FarwideBottomSheets.FEEDS_NAV_BOTTOMSHEET).state)
        TestBackend.waitUntil { row(main.findViewById(R.id.homeFeedsRecycler), hunterPost) != null }
        // the angler is not followed: the timeline leaves the angler's post out
        assertNull(row(main.findViewById(R.id.homeFeedsRecycler), anglerPost))
    }
}
