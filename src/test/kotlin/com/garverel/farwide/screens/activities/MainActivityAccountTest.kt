/*
 * Covers account flows that begin in MainActivity or in FCMService: a password-reset link, a
 * required update, the missing-profile-picture reminder, push-token registration and messages, and
 * the in-app review request. Each test seeds shared preferences or TestBackend, builds the
 * activity or service, acts, and polls TestBackend.waitUntil for the asynchronous outcome.
 * resetScreenFromLink serves both reset tests. It captures the link TestBackend prints to standard
 * output, checks the system resolves it to MainActivity, and returns the ResetPasswordActivity
 * that MainActivity forwards to. Several tests read the stored user back through
 * TestBackend.start().userRecord to show the server record itself changed.
 */
package com.garverel.farwide.screens.activities

import android.app.Activity
import android.app.AlertDialog
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import android.os.Parcel
import android.view.View
import android.widget.EditText

import androidx.startup.InitializationProvider
import androidx.work.WorkManager

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.play.core.common.PlayCoreDialogWrapperActivity
import com.google.firebase.messaging.RemoteMessage
import com.garverel.farwide.BackendAPIController
import com.garverel.farwide.BackendApiHandler
import com.garverel.farwide.FCMService
import com.garverel.farwide.FCMWorker
import com.garverel.farwide.R
import com.garverel.farwide.TestBackend
import com.garverel.farwide.Util

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream

/** Account jobs that start at the main screen or the app's own services: A7, A11 (reminder popup), A15, A16, A17. */
@RunWith(RobolectricTestRunner::class)
class MainActivityAccountTest {

    /** The link the stub backend mails (it prints it) after a forgotten password, tapped on the phone: the system picks the activity. */
    private fun resetScreenFromLink(): ResetPasswordActivity {
        TestBackend.start()
        // The reset flow starts from a signed-out state.
        TestBackend.signOut()
        val printed = ByteArrayOutputStream()
        val stdout = System.out
        // Standard output goes into a buffer with autoflush on, so the line printed while
        // forgotPassword is handled lands in printed.
        System.setOut(PrintStream(printed, true))
        var reply: String? = null
        BackendAPIController(BackendApiHandler()).post("openapi", mapOf("cmd" to "forgotPassword", "email" to "guide@farwide.example"), "test") { reply = it }
        TestBackend.waitUntil { reply != null }
        // Standard output is restored only after the reply has arrived, so the printed link is
        // already in the buffer.
        System.setOut(stdout)
        val link = Intent(Intent.ACTION_VIEW, Uri.parse(printed.toString().substringAfter("link for guide@farwide.example: ").lines().first()))
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        // resolveActivity goes through the manifest's intent filters, so this checks that the app
        // claims the link and routes it to MainActivity.
        assertEquals(MainActivity::class.java.name, app.packageManager.resolveActivity(link, 0)?.activityInfo?.name)
        // The main screen asks for these at start; granted, as a user who answered before.
        TestBackend.grantMainScreenPermissions()
        // The link is MainActivity's starting intent, as when the system opens it.
        val main = Robolectric.buildActivity(MainActivity::class.java, link).setup().get()
        val next = shadowOf(main).nextStartedActivity
        assertEquals(ResetPasswordActivity::class.java.name, next.component!!.className)
        // MainActivity hands off to the reset screen and finishes.
        assertTrue(main.isFinishing)
        return Robolectric.buildActivity(ResetPasswordActivity::class.java, next).setup().get()
    }

    @Test
    fun resetPasswordLinkSetsThePasswordAndSignsIn() {
        // Each reset test gets its own freshly built reset screen from the helper.
        val reset = resetScreenFromLink()
        reset.findViewById<EditText>(R.id.etNewPassword).setText("guide123")
        reset.findViewById<EditText>(R.id.etConfirmPassword).setText("guide123")
        reset.findViewById<View>(R.id.btnReset).performClick()
        TestBackend.waitUntil { shadowOf(reset).peekNextStartedActivity() != null }
        val next = shadowOf(reset).nextStartedActivity
        // next.toString() is the failure message, so a wrong target shows the intent that was
        // actually started.
        assertEquals(next.toString(), MainActivity::class.java.name, next.component?.className)
        // user-info holding the email shows the reset also signed the user in.
        assertTrue(reset.getSharedPreferences("user-info", Context.MODE_PRIVATE).getString("user-info", "")!!.contains("guide@farwide.example"))
    }

    @Test
    fun returnToLoginFromTheResetScreenSignsOut() {
        val reset = resetScreenFromLink()
        reset.findViewById<View>(R.id.tvReturnToLogin).performClick()
        TestBackend.waitUntil { shadowOf(reset).peekNextStartedActivity() != null }
        val next = shadowOf(reset).nextStartedActivity
        // Returning to login lands on ImageSliderActivity, the same screen a signed-out
        // MainActivity sends users to in MainActivityTest.
        assertEquals(next.toString(), ImageSliderActivity::class.java.name, next.component?.className)
    }

    @Test
    fun requiredUpdateInAppConfigShowsADialogThatOnlyLeadsToTheStore() {
        TestBackend.signIn()
        // The config sets updateType to must and gives the title the dialog is found by below.
        val conf = JSONObject().put("latestVersion", "9.0.0").put("updateType", "must")
            .put("updateTitle", "Update required").put("updateMsg", "Please update to continue.")
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        // commit writes synchronously, so the config is stored before MainActivity reads it during
        // setup.
        app.getSharedPreferences("app-conf", Context.MODE_PRIVATE).edit().putString("app-conf", conf.toString()).commit()
        TestBackend.grantMainScreenPermissions()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The config is cleared once the activity is built. The checks below use only the dialog
        // that was already shown.
        app.getSharedPreferences("app-conf", Context.MODE_PRIVATE).edit().clear().commit()

        // single fails if no alert dialog, or more than one, carries that title.
        val dialog = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().single { shadowOf(it).title == "Update required" }
        assertFalse(shadowOf(dialog).isCancelable)
        // The dialog cannot be cancelled and its positive button is hidden, so the negative button
        // is the only way out.
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_POSITIVE).visibility)
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        TestBackend.waitUntil { shadowOf(main).peekNextStartedActivity() != null }
        // The store link names the app's own package id.
        assertEquals("market://details?id=com.garverel.farwide", shadowOf(main).nextStartedActivity.dataString)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun profilePictureReminderUploadsAPictureFromTheGallery() {
        // profile_pic is blanked in the signed-in user and written to user-info, so MainActivity
        // sees a user without a picture and shows the reminder.
        val user = TestBackend.signIn().put("profile_pic", "")
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        app.getSharedPreferences("user-info", Context.MODE_PRIVATE).edit().putString("user-info", user.toString()).commit()
        // stored() reads the picture from TestBackend's own record. before keeps the value from
        // before the upload so the wait can spot a new one.
        fun stored() = JSONObject(TestBackend.start().userRecord(TestBackend.EMAIL)!!).optString("profile_pic")
        val before = stored()
        TestBackend.grantMainScreenPermissions()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        // The reminder is the single alert dialog that contains ivBtnUpdateNow.
        val popup = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().single { it.findViewById<View>(R.id.ivBtnUpdateNow) != null }
        popup.findViewById<View>(R.id.ivBtnUpdateNow).performClick()
        (ShadowDialog.getLatestDialog() as BottomSheetDialog).findViewById<View>(R.id.tvGallery)!!.performClick()
        // This holds both the intent and the request, so receiveResult can answer that same
        // request.
        val pick = shadowOf(main).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        // A real PNG from the app's drawables is copied to a temp file and returned as the gallery
        // pick. NATIVE graphics mode lets Robolectric decode it.
        val png = File.createTempFile("pic", ".png").apply { writeBytes(File("src/main/res/drawable/farwide_logo.png").readBytes()) }
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        fun shown() = JSONObject(Util.getStringFromSharedPreferences(main, "user-info")).getString("profile_pic")
        // Waits for three things: the server holds a non-empty picture, it differs from before,
        // and user-info shows one too.
        TestBackend.waitUntil { stored().isNotEmpty() && stored() != before && shown().isNotEmpty() }
        assertEquals("https:" + stored(), shown())
        // The reminder popup closes once the picture is saved.
        assertFalse(popup.isShowing)
    }

    @Test
    fun newPushTokenIsSentAndARefreshReplacesIt() {
        TestBackend.signIn()
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        // The fcm-token preference is cleared so the first onNewToken counts as a new token.
        app.getSharedPreferences("fcm-token", Context.MODE_PRIVATE).edit().clear().commit()
        val service = Robolectric.buildService(FCMService::class.java).create().get()
        // tokens() serialises the server record's pn_tokens array, or gives an empty string when
        // the array is absent.
        fun tokens() = JSONObject(TestBackend.start().userRecord(TestBackend.EMAIL)!!).optJSONArray("pn_tokens")?.toString() ?: ""

        service.onNewToken("push-token-1")
        // kept on the phone once the server has taken it
        TestBackend.waitUntil { app.getSharedPreferences("fcm-token", Context.MODE_PRIVATE).getString("fcm-token", "") == "push-token-1" }
        assertTrue(tokens().contains("push-token-1"))
        service.onNewToken("push-token-2")
        TestBackend.waitUntil { tokens().contains("push-token-2") }
        // After the refresh the first token is gone from the server record, so a new token
        // replaces the old one rather than being added.
        assertFalse(tokens().contains("push-token-1"))

        // a data message schedules the worker
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.garverel.farwide.androidx-startup")
        service.onMessageReceived(RemoteMessage.Builder("farwide@fcm.example").addData("type", "feed").build())
        // Exactly one work item is tagged with FCMWorker's class name after the data message.
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosByTag(FCMWorker::class.java.name).get().size)
        // a notification message in the foreground: the app shows its body
        service.onMessageReceived(RemoteMessage(Bundle().apply { putString("gcm.n.e", "1"); putString("gcm.n.body", "New post in Colorado Elk Hunters") }))
        // single requires that exactly one notification was posted.
        val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("New post in Colorado Elk Hunters", shown.extras.getString(Notification.EXTRA_TEXT))
    }

    @Test
    fun eleventhToolsVisitAfterFourDaysAsksForAReview() {
        TestBackend.signIn()
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        // The last visit is stored as epoch seconds, five days back, which is more than four days
        // ago.
        app.getSharedPreferences("last-app-visit-date", Context.MODE_PRIVATE).edit()
            .putLong("last-app-visit-date", java.time.Instant.now().minus(java.time.Duration.ofDays(5)).epochSecond).commit()
        TestBackend.grantMainScreenPermissions()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val nav = main.findViewById<com.google.android.material.bottomnavigation.BottomNavigationView>(R.id.nav_view)
        // visits() returns -1 when no count has been stored.
        fun visits() = app.getSharedPreferences("app-visit-count", Context.MODE_PRIVATE).getLong("app-visit-count", -1)
        // Each selection passes through TestBackend.waitUntil once before the next selection.
        fun tap(id: Int) { nav.selectedItemId = id; TestBackend.waitUntil { true } }
        // Ten round trips between Tools and Map. Each Tools selection adds one visit, giving the
        // 10 checked next.
        repeat(10) { tap(R.id.navigation_tools); tap(R.id.navigation_map) }
        assertEquals(10L, visits())
        // the eleventh visit requests the review and starts counting again; the Play Store's review
        // service (played here: it answers with the screen to show) lets the app launch the flow
        val reviewScreen = PendingIntent.getActivity(app, 0, Intent("review"), PendingIntent.FLAG_IMMUTABLE)
        // Stands in for the review service's binder. It checks the request's interface token and
        // reads past the request fields, then replies one way on the callback binder the request
        // carries, with a bundle holding confirmation_intent.
        val playStore = object : Binder() {
            override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
                data.enforceInterface("com.google.android.play.core.inappreview.protocol.IInAppReviewService")
                // These reads have to happen in this order to reach the callback binder that
                // follows them in the parcel.
                data.readString(); data.readInt(); data.readBundle()
                val answer = Parcel.obtain().apply { writeInterfaceToken("com.google.android.play.core.inappreview.protocol.IInAppReviewServiceCallback") }
                answer.writeInt(1); answer.writeBundle(Bundle().apply { putParcelable("confirmation_intent", reviewScreen) })
                return data.readStrongBinder().transact(2, answer, null, IBinder.FLAG_ONEWAY)
            }
        }
        // Binding to the review-service intent for the store package is routed to the binder
        // above.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(Intent("com.google.android.finsky.BIND_IN_APP_REVIEW_SERVICE").setPackage("com.android.vending"),
            ComponentName("com.android.vending", "com.google.android.finsky.inappreviewservice.InAppReviewService"), playStore)
        tap(R.id.navigation_tools)
        // The counter is back to 0 right after the eleventh visit.
        assertEquals(0L, visits())
        TestBackend.waitUntil { shadowOf(main).peekNextStartedActivity() != null }
        val review = shadowOf(main).nextStartedActivity
        // The started intent resolves to PlayCoreDialogWrapperActivity and carries the
        // PendingIntent the binder returned.
        assertEquals(PlayCoreDialogWrapperActivity::class.java.name, app.packageManager.resolveActivity(review, 0)!!.activityInfo.name)
        assertEquals(reviewScreen, review.getParcelableExtra<PendingIntent>("confirmation_intent"))
    }
}
