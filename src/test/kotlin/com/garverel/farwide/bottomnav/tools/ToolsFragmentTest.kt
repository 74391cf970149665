package com.garverel.farwide.bottomnav.tools

import android.Manifest
import android.view.View

import androidx.lifecycle.ViewModelProvider

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.garverel.farwide.Injection
import com.garverel.farwide.R
import com.garverel.farwide.TestBackend
import com.garverel.farwide.Util
import com.garverel.farwide.screens.activities.MainActivity
import com.garverel.farwide.screens.mapview.MapViewModel

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The Tools tab of the main screen (B3): switching the base map. */
@RunWith(RobolectricTestRunner::class)
class ToolsFragmentTest {

    @Test
    fun satelliteAndBackSwitchTheMapStyleOnlyOnChange() {
        TestBackend.signIn()
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_tools
        val mapViewModel = ViewModelProvider(main, Injection.provideViewModelFactory(main))[MapViewModel::class.java]
        val tools = main.supportFragmentManager.findFragmentById(R.id.toolsNavFragment)!!.requireView()

        val satellite = "https://data.mapservice.example/g/dev-geojson/prod_style_sat_v5.json"
        tools.findViewById<View>(R.id.ivSatelliteMapStyle).performClick()
        assertEquals(satellite, Util.getStringFromSharedPreferences(main, "active_map_style"))
        // the map follows the flag (MapFragmentTest.baseMapFollowsActiveMapStylePreference)
        assertTrue(mapViewModel.getUpdateMapStyleFlag().value!!)

        mapViewModel.setUpdateMapStyleFlag(false)
        tools.findViewById<View>(R.id.ivSatelliteMapStyle).performClick()
        assertFalse(mapViewModel.getUpdateMapStyleFlag().value!!)

        tools.findViewById<View>(R.id.ivDefaultMapStyle).performClick()
        assertEquals("https://data.mapservice.example/g/dev-geojson/prod_style_v5.json", Util.getStringFromSharedPreferences(main, "active_map_style"))
        assertTrue(mapViewModel.getUpdateMapStyleFlag().value!!)
    }
}
