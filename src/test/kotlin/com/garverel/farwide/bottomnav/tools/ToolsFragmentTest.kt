/*
 * Exercises the Tools tab of MainActivity against TestBackend. The first test clicks the satellite
 * and default style icons and follows three linked pieces of state: the active_map_style
 * preference, the MapViewModel update flag, and what MapFragment does with the new style. That
 * last part covers the name prefix offered for an offline region and the colour of the scale text.
 * The second test turns on private land from the Tools sheet and taps a map point to open the
 * owner card. The MapViewModel is fetched through Injection's factory with the activity as owner,
 * so it is scoped to the activity.
 */
package com.garverel.farwide.bottomnav.tools

import android.Manifest
import android.view.View
import android.widget.EditText
import android.widget.TextView

import androidx.lifecycle.ViewModelProvider

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.garverel.farwide.Injection
import com.garverel.farwide.R
import com.garverel.farwide.TestBackend
import com.garverel.farwide.Util
import com.garverel.farwide.screens.activities.MainActivity
import com.garverel.farwide.screens.mapview.MapFragment
import com.garverel.farwide.screens.mapview.MapViewModel
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** The Tools tab of the main screen: switching the base map (B3), which the map's offline naming and scale text follow; private land (B15). */
@RunWith(RobolectricTestRunner::class)
class ToolsFragmentTest {

    @Test
    fun satelliteAndBackSwitchTheMapStyleOnlyOnChange() {
        TestBackend.signIn()
        // The location permission is granted before the activity is built, so it already holds
        // when MainActivity starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Setting selectedItemId switches tabs the way a tap would. The Tools fragment's view is
        // looked up only after this.
        main.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_tools
        val mapViewModel = ViewModelProvider(main, Injection.provideViewModelFactory(main))[MapViewModel::class.java]
        // requireView throws if the Tools fragment has no view yet, so the tab switch above must
        // come first.
        val tools = main.supportFragmentManager.findFragmentById(R.id.toolsNavFragment)!!.requireView()

        val satellite = "https://data.mapservice.example/g/dev-geojson/prod_style_sat_v5.json"
        tools.findViewById<View>(R.id.ivSatelliteMapStyle).performClick()
        // After the click the preference holds the full style URL of the satellite map.
        assertEquals(satellite, Util.getStringFromSharedPreferences(main, "active_map_style"))
        // the map follows the flag (MapFragmentTest.baseMapFollowsActiveMapStylePreference)
        assertTrue(mapViewModel.getUpdateMapStyleFlag().value!!)
        // a region framed on the satellite map is named for it
        val map = main.supportFragmentManager.findFragmentById(R.id.mapFragment) as MapFragment
        // Camera moves and the download button are used only once the style is fully loaded.
        TestBackend.waitUntil { map.mapboxMap?.style?.isFullyLoaded == true }
        map.mapboxMap!!.moveCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.Builder().target(LatLng(38.8, -107.2)).zoom(12.0).build()))
        // The small move after moveCamera makes the map report its new view, the same two steps
        // MainActivityTest.viewOver takes.
        map.mapboxMap!!.performMove(5f, 5f)
        map.requireView().findViewById<View>(R.id.tvDownloadButton).performClick()
        // The latest alert dialog is the offline-download prompt. Its name field must start with
        // the satellite prefix.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().findViewById<EditText>(R.id.etName).text.startsWith("Satellite Offline"))

        // The flag is cleared by hand so the next click, on the style that is already active, can
        // show the flag stays false. Clicking the current style requests no map update.
        mapViewModel.setUpdateMapStyleFlag(false)
        tools.findViewById<View>(R.id.ivSatelliteMapStyle).performClick()
        assertFalse(mapViewModel.getUpdateMapStyleFlag().value!!)

        // Going back to the default style is a real change, so both the preference and the flag
        // move again.
        tools.findViewById<View>(R.id.ivDefaultMapStyle).performClick()
        assertEquals("https://data.mapservice.example/g/dev-geojson/prod_style_v5.json", Util.getStringFromSharedPreferences(main, "active_map_style"))
        assertTrue(mapViewModel.getUpdateMapStyleFlag().value!!)
        // the default map takes the dark scale text
        TestBackend.waitUntil { map.mapboxMap!!.style?.uri == Util.getStringFromSharedPreferences(main, "active_map_style") && map.mapboxMap!!.style!!.isFullyLoaded }
        // Compares colour resource ids, not resolved colour values.
        assertEquals(R.color.farwideTextColorDark, map.textColorId)
    }

    @Test
    fun privateLandOpensTheTappedParcelsOwner() {
        TestBackend.signIn()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val map = main.supportFragmentManager.findFragmentById(R.id.mapFragment) as MapFragment
        TestBackend.waitUntil { map.mapboxMap?.style?.isFullyLoaded == true }
        // The camera is placed at zoom 14 over the point tapped later, and this happens before
        // switching to Tools.
        map.mapboxMap!!.moveCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.Builder().target(LatLng(38.9, -107.1)).zoom(14.0).build()))
        main.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_tools
        // The Tools view is fetched fresh after the tab switch, then its private-land button is
        // clicked.
        main.supportFragmentManager.findFragmentById(R.id.toolsNavFragment)!!.requireView().findViewById<View>(R.id.btnPrivateLand).performClick()
        // the parcel lies inside GMU 54: its own card opens
        map.mapboxMap!!.performMapClick(LatLng(38.9, -107.1))
        val owner = main.findViewById<View>(R.id.privateLandCardFragment).findViewById<TextView>(R.id.tvPrivateLandName)
        // The owner name arrives asynchronously, so the test polls until the card shows it.
        TestBackend.waitUntil { owner.text.toString() == "Elk Creek Ranch LLC" }
    }
}
