/*
 * Drives the app screen by screen in one Robolectric test. Each pass idles the main looper, saves
 * a numbered screenshot and, for the login path, clicks through sign-in. It then builds the next
 * activity from the intent the current one started, and stops when none is started within five
 * seconds.
 */
package com.garverel.farwide

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.EditText

import com.garverel.farwide.screens.activities.ImageSliderActivity
import com.garverel.farwide.screens.activities.LoginActivity
import com.garverel.farwide.screens.activities.SplashScreen

import org.junit.Assume.assumeTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

import java.io.File
import java.io.FileOutputStream

/**
 * The start command (start.sh): runs the app from SplashScreen against the stub backend, follows
 * each started activity and saves a PNG of every screen to target/screens/. Runs only when
 * farwide.start is set; its words name the path: "login" signs the seeded user in on the login
 * screen, "signedin" starts already signed in.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {

    /**
     * Relative path, so the folder is resolved against the working directory of the test run.
     */
    private val dir = File("target/screens")
    /**
     * Prefixes file names with a two-digit order, e.g. the third shot, of LoginActivity, is
     * 03-LoginActivity.png.
     */
    private var count = 0

    @Test
    fun start() {
        val path = System.getProperty("farwide.start")
        // Without the property the test is skipped rather than failed.
        assumeTrue(path != null)
        // Splitting on single spaces and dropping empties turns "login  signedin" into [login,
        // signedin].
        val words = path!!.split(" ").filter { it.isNotEmpty() }
        dir.mkdirs()
        // Removes screenshots from an earlier run so numbering starts fresh.
        dir.listFiles()?.forEach { it.delete() }
        println("stub backend: " + TestBackend.start().baseUrl())
        if ("signedin" in words) TestBackend.signIn()

        var activity: Activity = Robolectric.buildActivity(SplashScreen::class.java).setup().get()
        while (true) {
            // A condition of true returns after one 10 ms idle of the main looper, letting posted
            // work and backend replies land before the shot.
            TestBackend.waitUntil { true }
            shoot(activity)
            if (activity is ImageSliderActivity && "login" in words) {
                activity.findViewById<View>(R.id.btnLogin).performClick()
            } else if (activity is LoginActivity && "login" in words) {
                activity.findViewById<EditText>(R.id.etEmail).setText(TestBackend.EMAIL)
                activity.findViewById<EditText>(R.id.etPassword).setText(TestBackend.PASSWORD)
                // A second shot captures the filled form before the click.
                shoot(activity)
                activity.findViewById<View>(R.id.btnLogin).performClick()
            }
            // Ends the run when nothing was started, or when the intent names no component class.
            val next = nextStarted(activity) ?: break
            val name = next.component?.className ?: break
            // The started intent is passed on, so the new activity sees its extras.
            activity = Robolectric.buildActivity(Class.forName(name) as Class<out Activity>, next).setup().get()
        }
        println("screens saved in " + dir.absolutePath)
    }

    private fun nextStarted(activity: Activity): Intent? {
        return try {
            // peekNextStartedActivity does not consume the intent, so the check can repeat; on
            // timeout waitUntil's check throws IllegalStateException, which the catch turns into
            // null.
            TestBackend.waitUntil(5_000) { shadowOf(activity).peekNextStartedActivity() != null }
            shadowOf(activity).nextStartedActivity
        } catch (e: IllegalStateException) {
            null
        }
    }

    private fun shoot(activity: Activity) {
        val view = activity.window.decorView
        // Sized to the decor view as laid out under the configured screen qualifiers.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File(dir, "%02d-%s.png".format(++count, activity.javaClass.simpleName))
        // use closes the stream even if compress throws.
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: " + file.path)
    }
}
