/*
 * Gives a hosted PrivateLandFragment a parcel id and checks the owner line: a known parcel shows
 * its owner, while an unknown parcel keeps the placeholder. The default account signs in before
 * each test.
 */
package com.garverel.farwide.screens.fragments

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
class PrivateLandFragmentTest {
    @Before
    fun signIn() {
        TestBackend.signIn()
    }

    @Test
    fun parcelCardShowsTheOwnerOfTheTappedParcel() {
        val host = CardHost(PrivateLandFragment())
        host.cards.setPrivateLandRobustId("CO-GUN-000123")
        val owner = host.activity.findViewById<TextView>(R.id.tvPrivateLandName)
        // The test passes only once the owner name shown equals the expected one.
        TestBackend.waitUntil { owner.text == "Elk Creek Ranch LLC" }
    }

    @Test
    fun parcelTheServiceDoesNotKnowKeepsThePlaceholder() {
        val host = CardHost(PrivateLandFragment())
        host.cards.setPrivateLandRobustId("CO-NONE-0")
        // A clock-based condition makes this a fixed wait of more than 1.5 seconds, giving an
        // answer time to arrive before the check that the placeholder is unchanged.
        val start = System.currentTimeMillis()
        TestBackend.waitUntil { System.currentTimeMillis() - start > 1500 }
        assertEquals("No Owner Data", host.activity.findViewById<TextView>(R.id.tvPrivateLandName).text.toString())
    }
}
