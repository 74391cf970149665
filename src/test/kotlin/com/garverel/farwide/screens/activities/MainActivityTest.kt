package com.garverel.farwide.screens.activities

import android.view.View

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.garverel.farwide.R
import com.garverel.farwide.TestBackend
import com.garverel.farwide.Util

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private fun sheet(name: Util.FarwideBottomSheets) = Util.getVal(name.sheetName) as BottomSheetBehavior<*>

    @Test
    fun opensOnExploreWithBottomNavigation() {
        TestBackend.signIn()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        TestBackend.waitUntil { true }
        val navView = main.findViewById<BottomNavigationView>(R.id.nav_view)
        assertEquals(View.VISIBLE, navView.visibility)
        assertEquals(5, navView.menu.size())
        assertEquals(R.id.navigation_map, navView.selectedItemId)
        assertEquals(BottomSheetBehavior.STATE_HALF_EXPANDED, sheet(Util.FarwideBottomSheets.EXPLORE_NAV_BOTTOMSHEET).state)

        navView.selectedItemId = R.id.navigation_tools
        TestBackend.waitUntil { true }
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, sheet(Util.FarwideBottomSheets.EXPLORE_NAV_BOTTOMSHEET).state)
        assertEquals(BottomSheetBehavior.STATE_HALF_EXPANDED, sheet(Util.FarwideBottomSheets.TOOLS_NAV_BOTTOMSHEET).state)
    }

    @Test
    fun signedOutMainScreenSendsToTheSlider() {
        TestBackend.start()
        TestBackend.signOut()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(ImageSliderActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }
}
