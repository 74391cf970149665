/*
 * Exercises the More tab of MainActivity after a sign-in: password change, sign-out, session loss,
 * profile editing with place search and picture upload, the terms text, and the feedback, contact
 * and social links. @Before opens the tab and keeps the fragment's view in more. tap clicks an
 * item there and returns the Intent that the activity recorded as started. Most tests then build
 * the target activity from that intent with Robolectric, drive its views and check dialogs, shared
 * preferences or the user record TestBackend holds.
 */
package com.garverel.farwide.bottomnav.more

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.garverel.farwide.BackendAPIController
import com.garverel.farwide.BackendApiHandler
import com.garverel.farwide.R
import com.garverel.farwide.TestBackend
import com.garverel.farwide.Util
import com.garverel.farwide.screens.activities.ChangePasswordActivity
import com.garverel.farwide.screens.activities.EditProfileActivity
import com.garverel.farwide.screens.activities.FindLocationActivity
import com.garverel.farwide.screens.activities.ImageSliderActivity
import com.garverel.farwide.screens.activities.MainActivity
import com.garverel.farwide.screens.activities.TermsOfServiceActivity
import com.garverel.farwide.screens.activities.WebViewActivity

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog

import java.io.File

/** The More tab of the main screen: account jobs A8–A14. */
@RunWith(RobolectricTestRunner::class)
class MoreNavFragmentTest {
    private lateinit var main: MainActivity
    private lateinit var more: View

    /** The main screen asks for these at start; granted, as a user who answered before. */
    @Before
    fun openMoreTab() {
        TestBackend.signIn()
        // Permissions are granted before the activity is built, so the start-up permission
        // requests are already answered.
        TestBackend.grantMainScreenPermissions()
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_more
        TestBackend.waitUntil { true }
        more = main.supportFragmentManager.findFragmentById(R.id.moreNavFragment)!!.requireView()
    }

    private fun tap(id: Int): Intent {
        more.findViewById<View>(id).performClick()
        // Waits until a started activity has been recorded, because some items start theirs only
        // after asynchronous work.
        TestBackend.waitUntil { shadowOf(main).peekNextStartedActivity() != null }
        shadowOf(main).nextStartedActivityForResult
        return shadowOf(main).nextStartedActivity
    }

    /**
     * Sets both fields to the same value and presses reset. It waits for the "Password Changed"
     * dialog and checks that the screen stays open while that dialog is showing. Only the neutral
     * button then finishes the screen.
     */
    private fun changePassword(password: String) {
        val screen = Robolectric.buildActivity(ChangePasswordActivity::class.java, tap(R.id.tvChangePassword)).setup().get()
        screen.findViewById<EditText>(R.id.etNewPassword).setText(password)
        screen.findViewById<EditText>(R.id.etConfirmPassword).setText(password)
        screen.findViewById<View>(R.id.btnReset).performClick()
        TestBackend.waitUntil { ShadowAlertDialog.getLatestAlertDialog()?.let { it.isShowing && shadowOf(it).title == "Password Changed" } == true }
        assertFalse(screen.isFinishing)
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        TestBackend.waitUntil { screen.isFinishing }
    }

    @Test
    fun changePasswordTakesEffectAndMismatchIsRefused() {
        val screen = Robolectric.buildActivity(ChangePasswordActivity::class.java, tap(R.id.tvChangePassword)).setup().get()
        screen.findViewById<EditText>(R.id.etNewPassword).setText("newpass123")
        screen.findViewById<EditText>(R.id.etConfirmPassword).setText("newpass124")
        screen.findViewById<View>(R.id.btnReset).performClick()
        // A mismatch is refused at once: the dialog is checked without any wait, and the screen
        // does not finish.
        assertEquals("Password and Confirm Password should be same.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        assertFalse(screen.isFinishing)

        changePassword("newpass123")
        // Signing in with the new password checks that the change reached the backend. The second
        // change then sets it back to TestBackend.PASSWORD.
        TestBackend.signIn(TestBackend.EMAIL, "newpass123")
        changePassword(TestBackend.PASSWORD)
    }

    @Test
    fun signOutAfterConfirmClearsTheSessionAndOpensTheSlider() {
        more.findViewById<View>(R.id.tvLogout).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        // The confirmation names the signed-in account's email.
        assertEquals("Are you sure you want to sign out as ${TestBackend.EMAIL}?", shadowOf(dialog).message)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        TestBackend.waitUntil { shadowOf(main).peekNextStartedActivity() != null }
        assertEquals(ImageSliderActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        // After sign-out the "login-status" preferences file no longer holds its "login-status"
        // key, and the main screen is finishing.
        assertFalse(main.getSharedPreferences("login-status", Context.MODE_PRIVATE).contains("login-status"))
        assertTrue(main.isFinishing)
    }

    @Test
    fun clearedCookiesLeaveNoSessionForLaterRequests() {
        // the sign-out paths clear the session cookie through BackendVolley.clearCookies
        TestBackend.signOut()
        var reply: String? = null
        // With the session cleared, the profile request is expected to come back with errorCode
        // 401.
        BackendAPIController(BackendApiHandler()).post("api_v2", mapOf("cmd" to "getUserProfileDetails"), "test") { reply = it }
        TestBackend.waitUntil { reply != null }
        assertEquals(401, JSONObject(reply!!).getInt("errorCode"))
    }

    @Test
    fun editProfileWithLocationSearchIsSaved() {
        val edit = Robolectric.buildActivity(EditProfileActivity::class.java, tap(R.id.profileHeaderLayout)).setup().get()
        edit.findViewById<EditText>(R.id.etTitle).setText("Elk guide")

        // the stored place shows with a close icon: a tap on it clears the place, a tap on the row then opens the search
        TestBackend.tapOnScreen(edit.findViewById(R.id.ivLocation))
        assertEquals(View.GONE, edit.findViewById<View>(R.id.tvLocation).visibility)
        TestBackend.tapOnScreen(edit.findViewById(R.id.noLocationSelectedLayout))
        val pick = shadowOf(edit).nextStartedActivityForResult
        val find = Robolectric.buildActivity(FindLocationActivity::class.java, pick.intent).setup().get()
        find.findViewById<EditText>(R.id.etLocationSearch).setText("Gunnison")
        val list = find.findViewById<RecyclerView>(R.id.locSuggestionRecycler)
        TestBackend.waitUntil { (list.adapter?.itemCount ?: 0) > 0 }
        // measure(0, 0) passes UNSPECIFIED specs, and the layout that follows creates the view
        // holders so that position 0 can be clicked.
        list.measure(0, 0); list.layout(0, 0, 1000, 2000)
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertTrue(find.isFinishing)
        // The search screen's result intent is delivered back to the edit screen as the answer to
        // the request it started.
        shadowOf(edit).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(find).resultIntent)

        edit.findViewById<View>(R.id.tvSaveProfile).performClick()
        TestBackend.waitUntil { shadowOf(ShadowAlertDialog.getLatestAlertDialog())?.title == "Profile Updated" }
        val user = JSONObject(TestBackend.start().userRecord(TestBackend.EMAIL)!!)
        assertEquals("Elk guide", user.getString("profile_title"))
        // startsWith allows the stored city to carry more than the searched name. The record text
        // is the failure message.
        assertTrue(user.toString(), user.getString("city").startsWith("Gunnison"))
    }

    @Test
    fun savingOnlyTheTitleKeepsThePlaceAndZipcode() {
        // The record is read before editing, so the three place fields can be compared with what
        // is stored after a title-only save.
        val before = JSONObject(TestBackend.start().userRecord(TestBackend.EMAIL)!!)
        val edit = Robolectric.buildActivity(EditProfileActivity::class.java, tap(R.id.profileHeaderLayout)).setup().get()
        edit.findViewById<EditText>(R.id.etTitle).setText("Elk guide")
        edit.findViewById<View>(R.id.tvSaveProfile).performClick()
        TestBackend.waitUntil { shadowOf(ShadowAlertDialog.getLatestAlertDialog())?.title == "Profile Updated" }
        val user = JSONObject(TestBackend.start().userRecord(TestBackend.EMAIL)!!)
        assertEquals(listOf("city", "state", "zipcode").map { before.getString(it) }, listOf("city", "state", "zipcode").map { user.getString(it) })
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun pictureFromTheGalleryIsUploaded() {
        val edit = Robolectric.buildActivity(EditProfileActivity::class.java, tap(R.id.profileHeaderLayout)).setup().get()
        edit.findViewById<View>(R.id.ivUserPic).performClick()
        val pick = shadowOf(edit).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, pick.intent.action)
        // The app's logo is copied to a temporary PNG, and its file URI is returned as the picked
        // image.
        val png = File.createTempFile("pic", ".png").apply { writeBytes(File("src/main/res/drawable/farwide_logo.png").readBytes()) }
        shadowOf(edit).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        TestBackend.waitUntil { JSONObject(TestBackend.start().userRecord(TestBackend.EMAIL)!!).getString("profile_pic").isNotEmpty() }
        val stored = JSONObject(TestBackend.start().userRecord(TestBackend.EMAIL)!!).getString("profile_pic")
        // The locally cached profile_pic must equal the stored value with "https:" put in front.
        TestBackend.waitUntil { JSONObject(Util.getStringFromSharedPreferences(edit, "user-info")).optString("profile_pic") == "https:$stored" }
    }

    @Test
    fun termsAreFetchedAndShown() {
        // R.id.tvTerms names both the More item tapped here and the text view in the terms screen.
        val terms = Robolectric.buildActivity(TermsOfServiceActivity::class.java, tap(R.id.tvTerms)).setup().get()
        val text = terms.findViewById<TextView>(R.id.tvTerms)
        TestBackend.waitUntil { text.text.isNotEmpty() }
        assertTrue(text.text.toString().contains("Terms", ignoreCase = true))
    }

    @Test
    fun feedbackContactAndSocialPagesOpenTheirIntents() {
        // Each tap takes the next started intent, so the intents are checked in the order the
        // items are tapped.
        val feedback = tap(R.id.tvFeedback)
        assertEquals(Intent.ACTION_SENDTO, feedback.action)
        assertTrue(feedback.data.toString().startsWith("mailto:service@company.example?subject="))
        assertTrue(tap(R.id.tvContact).data.toString().startsWith("mailto:hello@company.example"))
        val page = tap(R.id.ivInstaLogo)
        assertEquals(WebViewActivity::class.java.name, page.component!!.className)
        // The web page is opened in WebViewActivity, with its address in the URL extra and its
        // heading in the TITLE extra.
        assertEquals("https://www.instagram.com/example_account/", page.getStringExtra("URL"))
        assertEquals("Facebook", tap(R.id.ivFbLogo).getStringExtra("TITLE"))
        assertEquals("Twitter", tap(R.id.ivTwitterLogo).getStringExtra("TITLE"))
    }
}
