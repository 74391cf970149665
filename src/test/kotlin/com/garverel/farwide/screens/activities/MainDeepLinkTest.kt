package com.garverel.farwide.screens.activities

import android.content.Intent
import android.net.Uri
import android.widget.TextView

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.garverel.farwide.R
import com.garverel.farwide.TestBackend
import com.garverel.farwide.Util
import com.garverel.farwide.screens.mapview.MapFragment
import com.squareup.picasso.PicassoProvider

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** B16: links into the main screen, signed in, started the way the system starts MainActivity for a link. */
@RunWith(RobolectricTestRunner::class)
class MainDeepLinkTest {

    private fun sheet(name: Util.FarwideBottomSheets) = Util.getVal(name.sheetName) as BottomSheetBehavior<*>

    private fun open(link: String): MainActivity {
        TestBackend.signIn()
        Robolectric.setupContentProvider(PicassoProvider::class.java, "com.garverel.farwide.com.squareup.picasso")
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get()
        val map = main.supportFragmentManager.findFragmentById(R.id.mapFragment) as MapFragment
        TestBackend.waitUntil { map.mapboxMap?.style?.isFullyLoaded == true }
        return main
    }

    @Test
    fun anAreaDetailsLinkOpensThatAreasCard() {
        val main = open("https://app.farwide.example/areadetails/COH54__1/GMU-54-West-Elk")
        val name = main.findViewById<android.view.View>(R.id.areaCardFragment).findViewById<TextView>(R.id.tvAreaName)
        TestBackend.waitUntil { name.text.toString() == "GMU 54 West Elk" }
        TestBackend.waitUntil { sheet(Util.FarwideBottomSheets.AREA_CARD_BOTTOMSHEET).state != BottomSheetBehavior.STATE_HIDDEN }
    }
}
