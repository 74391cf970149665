package com.garverel.farwide.screens.activities

import android.app.AlertDialog
import android.view.View
import android.widget.EditText
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.garverel.farwide.R
import com.garverel.farwide.TestBackend
import com.garverel.farwide.screens.mapview.MapFragment
import com.garverel.farwide.screens.viewmodels.FeedViewModel
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.tabs.TabLayout
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Groups from the app's start (F2): Feed, Groups tab, My Groups, create a group. */
@RunWith(RobolectricTestRunner::class)
class MainGroupsTest {
    private lateinit var main: MainActivity

    private fun sheetView(id: Int): View = main.supportFragmentManager.findFragmentById(id)!!.requireView()

    /** The main screen with the map panned to Gunnison, Colorado, then the Feed tab's Groups tab. */
    private fun openGroupsTab() {
        TestBackend.signIn()
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val map = main.supportFragmentManager.findFragmentById(R.id.mapFragment) as MapFragment
        TestBackend.waitUntil { map.mapboxMap != null }
        map.mapboxMap!!.moveCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.Builder().target(LatLng(38.5458, -106.9253)).zoom(10.0).build()))
        main.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_feed
        TestBackend.waitUntil { true }
        sheetView(R.id.feedsNavFragment).findViewById<TabLayout>(R.id.feedsTabLayout).getTabAt(1)!!.select()
    }

    @Test
    fun createAGroupFromMyGroups() {
        openGroupsTab()
        var myGroups: View? = null
        TestBackend.waitUntil {
            val home = main.findViewById<RecyclerView?>(R.id.groupsFeedsRecyclerNew)
            home?.measure(0, 0); home?.layout(0, 0, 1000, 20000)
            myGroups = home?.findViewById(R.id.btnMyGroups)
            myGroups?.isShown == true
        }
        myGroups!!.performClick()
        sheetView(R.id.feedMyGroupsFragment).findViewById<View>(R.id.ivAddNewPostGroup).performClick()

        val create = sheetView(R.id.createGroupFragment)
        val name = "Gunnison Anglers " + System.nanoTime() % 10000
        create.findViewById<EditText>(R.id.etGroupName).setText(name)
        TestBackend.waitUntil { create.findViewById<View>(R.id.locationSelectedLayout).visibility == View.VISIBLE }
        create.findViewById<View>(R.id.btnCreateGroup).performClick()
        TestBackend.waitUntil(20_000) { (ShadowDialog.getLatestDialog() as? AlertDialog)?.let { shadowOf(it).title == "Group Created" } == true }

        val feed = ViewModelProvider(main)[FeedViewModel::class.java]
        var names: List<String>? = null
        feed.userGroupsInfoReceivedFlag.observeForever { if (it) names = feed.userOwnedGroupInfoList.map { g -> g["name"].toString().trim('"') } }
        feed.sendGetUserGroupsInfoRequestToServer(38.5f, -106.9f)
        TestBackend.waitUntil { names?.contains(name) == true }
    }
}
