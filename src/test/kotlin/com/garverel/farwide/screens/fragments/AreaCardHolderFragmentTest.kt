/*
 * Hosts AreaCardHolderFragment in CardHost, selects an area card through host.cards and waits for
 * what the test backend returns. A known card fills the name, the articles and the related cards.
 * An unknown card leaves the selected uid and the articles empty.
 */
package com.garverel.farwide.screens.fragments

import android.widget.TextView
import com.garverel.farwide.R
import com.garverel.farwide.TestBackend
import com.garverel.farwide.Util
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AreaCardHolderFragmentTest {
    /**
     * Card JSON for an area the test backend knows; the second test swaps its uid for one the
     * backend does not know.
     */
    private val elk = """{"uid":"COH54__1","card_id":"101","sub_type":"H","stcd":"CO","area_name":"GMU 54 West Elk"}"""

    @Before
    fun signIn() {
        TestBackend.signIn()
    }

    @Test
    fun areaCardShowsTheSeededAreaFromTheServer() {
        val host = CardHost(AreaCardHolderFragment())
        host.cards.setClickedAreaCardInfo(Util.convertStringToJson(elk))
        // The uid is set first, and the articles text arrives afterwards from the server.
        TestBackend.waitUntil { host.cards.getSelectedCardUid() == "COH54__1" }
        TestBackend.waitUntil { host.activity.findViewById<TextView>(R.id.tvArticles).text.contains("Steep dark timber") }
        assertEquals("GMU 54 West Elk", host.activity.findViewById<TextView>(R.id.tvAreaName).text.toString())
        assertTrue(host.cards.fetchRelatedAreaCardsList().isNotEmpty())
    }

    @Test
    fun aCardTheServerDoesNotKnowStoresNothing() {
        val host = CardHost(AreaCardHolderFragment())
        host.cards.setClickedAreaCardInfo(Util.convertStringToJson(elk.replace("COH54__1", "NOPE__9")))
        // the unknown card's answer carries an errorCode, so the callback stops before the photo request
        val start = System.currentTimeMillis()
        // There is no event to wait for, so the test lets 1.5 s of wall-clock time pass before
        // checking that nothing was stored.
        TestBackend.waitUntil { System.currentTimeMillis() - start > 1500 }
        assertEquals("", host.cards.getSelectedCardUid())
        assertEquals("", host.cards.areaArticlesContent)
    }
}
