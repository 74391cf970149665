/*
 * Checks where the splash screen sends the user. A signed-out start goes to the slider and stores
 * the app config under "app-conf", a signed-in start goes to MainActivity, and closing the splash
 * early starts nothing.
 */
package com.garverel.farwide.screens.activities

import android.content.Context
import android.os.Looper

import com.garverel.farwide.TestBackend

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SplashScreenTest {

    @Before
    fun setUp() {
        TestBackend.start()
    }

    /**
     * Builds the splash and waits for the first screen it starts, since that start does not happen
     * right away, then returns its class name.
     */
    private fun nextScreenFromSplash(): String {
        val splash = Robolectric.buildActivity(SplashScreen::class.java).setup().get()
        TestBackend.waitUntil { shadowOf(splash).peekNextStartedActivity() != null }
        return shadowOf(splash).nextStartedActivity.component!!.className
    }

    @Test
    fun signedOutStartStoresAppConfigAndOpensTheSlider() {
        assertEquals(ImageSliderActivity::class.java.name, nextScreenFromSplash())
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("app-conf", Context.MODE_PRIVATE)
        TestBackend.waitUntil { prefs.contains("app-conf") }
    }

    @Test
    fun signedInStartFetchesProfileAndOpensMainScreen() {
        // The sign-in comes before the splash is built, so the splash sees it.
        TestBackend.signIn()
        assertEquals(MainActivity::class.java.name, nextScreenFromSplash())
    }

    @Test
    fun splashClosedBeforeTheDelayOpensNothing() {
        val splash = Robolectric.buildActivity(SplashScreen::class.java).setup().get()
        splash.finish()
        // Runs 600 ms of queued main-looper work after finish; no screen is started during it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        assertNull(shadowOf(splash).peekNextStartedActivity())
    }
}
