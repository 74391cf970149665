/*
 * Checks that a USGS gauge card, given its JSON as the clicked POI card, fills in its flow in CFS
 * and shows its chart. The default account signs in before each test.
 */
package com.garverel.farwide.screens.fragments

import android.view.View
import android.widget.TextView
import com.garverel.farwide.R
import com.garverel.farwide.TestBackend
import com.garverel.farwide.Util
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PoiCardHolderFragmentTest {
    @Before
    fun signIn() {
        TestBackend.signIn()
    }

    @Test
    fun usgsGaugeCardShowsItsFlowAndChart() {
        val host = CardHost(POICardHolderFragment())
        host.cards.setClickedPOICardJson(Util.convertStringToJson(
            """{"uid":"USGS06752000__1","card_id":"401","sub_type":"U","activity":"U","stcd":"CO","poi":"Cache la Poudre at Fort Collins","site_no":"06752000","latitude":40.6644,"longitude":-105.2239}"""))
        val tvCFS = host.activity.findViewById<TextView>(R.id.tvCFS)
        // The flow text arrives later, so the test polls until it ends in CFS before checking the
        // chart.
        TestBackend.waitUntil { tvCFS.text.endsWith("CFS") }
        assertEquals(View.VISIBLE, host.activity.findViewById<View>(R.id.usgsGraph).visibility)
    }
}
