/*
 * Logs the seeded TestBackend user in along the app's own path: from ImageSliderActivity's login
 * button into LoginActivity, once with the right password and once with a wrong one. setUp starts
 * TestBackend before each test. logIn returns the LoginActivity right after the login click,
 * leaving each test to wait for the asynchronous reply. Success shows as MainActivity being
 * started and the login-status and user-info preferences being written. Failure shows as the
 * server's message, no started activity, and a login button that is still enabled.
 */
package com.garverel.farwide.screens.activities

import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.TextView

import com.garverel.farwide.R
import com.garverel.farwide.TestBackend

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {

    @Before
    fun setUp() {
        TestBackend.start()
    }

    private fun logIn(password: String): LoginActivity {
        val slider = Robolectric.buildActivity(ImageSliderActivity::class.java).setup().get()
        slider.findViewById<View>(R.id.btnLogin).performClick()
        // The slider's started intent is reused to build LoginActivity, so the login screen gets
        // whatever extras the slider passes to it.
        val intent = shadowOf(slider).nextStartedActivity
        val login = Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()
        login.findViewById<EditText>(R.id.etEmail).setText(TestBackend.EMAIL)
        login.findViewById<EditText>(R.id.etPassword).setText(password)
        login.findViewById<View>(R.id.btnLogin).performClick()
        return login
    }

    @Test
    fun seededUserLogsInAndReachesMainScreen() {
        val login = logIn(TestBackend.PASSWORD)
        // peekNextStartedActivity leaves the intent queued, so nextStartedActivity on the next
        // line can still take it.
        TestBackend.waitUntil { shadowOf(login).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
        assertTrue(login.getSharedPreferences("login-status", Context.MODE_PRIVATE).getBoolean("login-status", false))
        // The stored user-info text must contain the seeded email, showing the signed-in user was
        // saved.
        assertTrue(login.getSharedPreferences("user-info", Context.MODE_PRIVATE).getString("user-info", "")!!.contains(TestBackend.EMAIL))
    }

    @Test
    fun wrongPasswordShowsServerMessageAndStays() {
        val login = logIn("not-the-password")
        val message = login.findViewById<TextView>(R.id.tvLoginMessage)
        // The message is read only after it becomes visible, that is, once the reply has been
        // handled.
        TestBackend.waitUntil { message.visibility == View.VISIBLE }
        assertEquals("Invalid email or password.", message.text.toString())
        assertNull(shadowOf(login).peekNextStartedActivity())
        // The button being enabled again shows the user can retry after the failure.
        assertTrue(login.findViewById<View>(R.id.btnLogin).isEnabled)
    }
}
