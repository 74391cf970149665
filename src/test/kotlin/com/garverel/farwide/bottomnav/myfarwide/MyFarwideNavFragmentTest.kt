/*
 * Drives MyFarwideNavFragment inside a bare FragmentActivity for the user TestBackend signs in,
 * then checks three results in turn. The heading shows that user's first and last name. The
 * saved-items tab row selects its first tab and attaches the Recents and Hunting child fragments.
 * A click on the ad frame starts WebViewActivity with a URL that ends in the user's user_seq. The
 * Picasso provider is registered and the app theme is set before the fragment is added, so both
 * are in place when commitNow creates the fragment's view.
 */
package com.garverel.farwide.bottomnav.myfarwide

import android.view.View
import android.widget.TextView

import androidx.fragment.app.FragmentActivity

import com.google.android.material.tabs.TabLayout
import com.garverel.farwide.R
import com.garverel.farwide.TestBackend
import com.garverel.farwide.screens.activities.WebViewActivity
import com.garverel.farwide.screens.fragments.SavedItemsHolderFragment
import com.garverel.farwide.screens.fragments.UserPhotosFragment
import com.squareup.picasso.PicassoProvider

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The My tab (jobs D6, D8): header from the signed-in user, saved-data tabs, ad tile. */
@RunWith(RobolectricTestRunner::class)
class MyFarwideNavFragmentTest {
    @Test
    fun headerTabsAndAdTile() {
        // The returned JSON is the same user record that the heading and the ad URL are checked
        // against below.
        val user = TestBackend.signIn()
        Robolectric.setupContentProvider(PicassoProvider::class.java, "com.garverel.farwide.com.squareup.picasso")
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        activity.setTheme(R.style.AppTheme)
        val fragment = MyFarwideNavFragment()
        // commitNow runs the transaction at once, so requireView on the next line finds a created
        // view instead of throwing.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        val view = fragment.requireView()
        // The expected text is fname and lname joined by one space. With fname "Ann" and lname
        // "Lee" the heading must read "Ann Lee".
        assertEquals("${user.getString("fname")} ${user.getString("lname")}", view.findViewById<TextView>(R.id.tvHeading).text.toString())

        // getSavedCardMediaAndPoiOfUser answered: the first tab of each row is loaded
        val tabs = view.findViewById<TabLayout>(R.id.savedItemsTabLayout)
        // Tab position 0 and the Recents fragment appear only after the reply arrives, so both are
        // polled. The Hunting lookup is asserted directly, only after Recents is there.
        TestBackend.waitUntil { tabs.selectedTabPosition == 0 }
        TestBackend.waitUntil { activity.supportFragmentManager.findFragmentByTag("Recents") is UserPhotosFragment }
        assertTrue(activity.supportFragmentManager.findFragmentByTag("Hunting") is SavedItemsHolderFragment)

        view.findViewById<View>(R.id.adFrame).performClick()
        val web = shadowOf(activity).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, web.component?.className)
        // The !! fails the test when the URL extra is missing. Otherwise the URL must end with
        // "uid=" followed by the user's user_seq.
        assertTrue(web.getStringExtra("URL")!!.endsWith("uid=" + user.getString("user_seq")))
    }
}
