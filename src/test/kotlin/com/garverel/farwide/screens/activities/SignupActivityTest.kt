/*
 * Opens the sign-up screen the way the welcome slider does and drives its flows against the test
 * backend. The tests cover sign-up from the form, refusal of empty, mismatched and taken fields,
 * and a Google sign-in result handed back by hand. They also cover the Facebook path, both when
 * the Graph API fails and when an account comes back without an email. Every success goes through
 * reachesMainScreen, which needs MainActivity as the next screen and the saved user-info to hold
 * the email.
 */
package com.garverel.farwide.screens.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Base64
import android.view.View
import android.widget.EditText

import com.facebook.AccessToken
import com.facebook.FacebookActivity
import com.facebook.FacebookSdk
import com.facebook.login.LoginResult
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.Status
import com.garverel.farwide.R
import com.garverel.farwide.TestBackend

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** Sign up from the welcome slider (A4), and the Google (A5) and Facebook (A6) ways in, up to their SDKs. */
@RunWith(RobolectricTestRunner::class)
class SignupActivityTest {
    /**
     * Set anew in openFromSlider before each test.
     */
    private lateinit var signup: SignupActivity

    @Before
    fun openFromSlider() {
        TestBackend.start()
        // Signing out before the slider opens means no session from an earlier test is present.
        TestBackend.signOut()
        val slider = Robolectric.buildActivity(ImageSliderActivity::class.java).setup().get()
        slider.findViewById<View>(R.id.btnSignUp).performClick()
        // Built from the intent the slider's button queued, so it gets whatever extras the slider
        // adds.
        signup = Robolectric.buildActivity(SignupActivity::class.java, shadowOf(slider).nextStartedActivity).setup().get()
    }

    /**
     * Pairs the five field ids in order with the values given. zip stops at the shorter list, so
     * fewer values leave the later fields as they were.
     */
    private fun fill(vararg values: String) =
        listOf(R.id.fName, R.id.lName, R.id.etEmail, R.id.password, R.id.confirmPassword)
            .zip(values).forEach { (id, value) -> signup.findViewById<EditText>(id).setText(value) }

    private fun reachesMainScreen(from: Activity, email: String) {
        TestBackend.waitUntil { shadowOf(from).peekNextStartedActivity() != null }
        val next = shadowOf(from).nextStartedActivity
        // The started intent is the failure message, which shows where the screen went instead.
        assertEquals(next.toString(), MainActivity::class.java.name, next.component?.className)
        // The signed-in user is saved as text under "user-info", and finding the email there shows
        // this account was stored.
        assertTrue(from.getSharedPreferences("user-info", Context.MODE_PRIVATE).getString("user-info", "")!!.contains(email))
    }

    @Test
    fun newUserSignsUpAndReachesMainScreen() {
        // nanoTime makes the address new on each run, so the backend never finds it taken.
        val email = "robin${System.nanoTime()}@farwide.example"
        fill("Robin", "Trail", email, "trail1234", "trail1234")
        signup.findViewById<View>(R.id.btnSignUp).performClick()
        reachesMainScreen(signup, email)
        // Signing in with the same details returns the profile, whose fname is the first name
        // typed.
        assertEquals("Robin", TestBackend.signIn(email, "trail1234").getString("fname"))
    }

    @Test
    fun emptyMismatchedAndTakenFieldsAreRefused() {
        val button = signup.findViewById<View>(R.id.btnSignUp)
        fill("Robin", "Trail", "robin@farwide.example", "trail1234", "")
        // An empty confirm field keeps the button disabled. Any text in it enables the button, and
        // a mismatch is reported only on click.
        assertFalse(button.isEnabled)

        signup.findViewById<EditText>(R.id.confirmPassword).setText("trail9999")
        assertTrue(button.isEnabled)
        button.performClick()
        assertEquals("Password and Confirm Password should be same.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)

        // TestBackend.EMAIL already has an account, so the backend refuses it and no screen
        // starts.
        fill("Dana", "Hunter", TestBackend.EMAIL, "trail1234", "trail1234")
        button.performClick()
        TestBackend.waitUntil { shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message == "An account with this email already exists." }
        assertNull(shadowOf(signup).peekNextStartedActivity())
    }

    @Test
    fun googleAccountTokenSignsIn() {
        signup.findViewById<View>(R.id.googleLoginFrame).performClick()
        // The request also shows up as a plain started activity, and the assert checks it is the
        // same intent.
        val request = shadowOf(signup).nextStartedActivityForResult
        assertEquals(shadowOf(signup).nextStartedActivity, request.intent)

        // What Google's sign-in screen hands back: the account with its id token (claims only; not verified here).
        val claims = """{"sub":"g-42","email":"robin.g@farwide.example","given_name":"Robin","family_name":"Green"}"""
        // A three-part token whose middle part carries the claims, URL-safe Base64 on one line
        // with no padding, as a JWT payload is encoded.
        val idToken = "e30." + Base64.encodeToString(claims.toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING) + ".sig"
        // expirationTime is in seconds and one hour after now, so the account is not already
        // expired.
        val account = GoogleSignInAccount.zaa("""{"id":"g-42","tokenId":"$idToken","email":"robin.g@farwide.example",
            "expirationTime":"${System.currentTimeMillis() / 1000 + 3600}","obfuscatedIdentifier":"g-42","grantedScopes":["email"]}""")
        // The extras under which the screen reads the sign-in result back from the intent.
        val data = Intent().putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS)
        // Delivers the data to the screen as the result of that same request, with RESULT_OK.
        shadowOf(signup).receiveResult(request.intent, Activity.RESULT_OK, data)
        reachesMainScreen(signup, "robin.g@farwide.example")
    }

    @Test
    fun facebookLoginWithoutEmailAsksForItAndResubmits() {
        signup.findViewById<View>(R.id.fbLoginFrame).performClick()
        assertEquals(FacebookActivity::class.java.name, shadowOf(signup).nextStartedActivity.component!!.className)

        // Facebook's Graph API is unreachable here (an unresolvable domain): no account comes back, so the error shows
        FacebookSdk.setFacebookDomain("invalid")
        // Calls the callback directly with a built token that holds a token string, the app id and
        // a user id. The other fields are null and there are no granted or declined permissions.
        FacebookLoginCallback(signup).onSuccess(LoginResult(AccessToken("fb-token", FacebookSdk.getApplicationId(), "fb-77", null, null, null, null, null, null, null), setOf(), setOf()))
        TestBackend.waitUntil { ShadowToast.getLatestToast() != null }
        // Once the error toast shows, the normal domain is put back for the rest of the process.
        FacebookSdk.setFacebookDomain("facebook.com")
        assertNull(shadowOf(signup).peekNextStartedActivity())

        // Facebook's servers are not here: the app's handling of the account the Graph API would return, without an email.
        signup.loginWithFacebook("fb-77", "Robin Fern", "", "fb-token")
        TestBackend.waitUntil { shadowOf(signup).peekNextStartedActivity() != null }
        val ask = Robolectric.buildActivity(FacebookLoginActivity::class.java, shadowOf(signup).nextStartedActivity).setup().get()
        val email = "fern${System.nanoTime()}@farwide.example"
        ask.findViewById<EditText>(R.id.tvEmail).setText(email)
        // Submitting the typed email completes sign-in from that screen.
        ask.findViewById<View>(R.id.btnLogin).performClick()
        reachesMainScreen(ask, email)
    }
}
