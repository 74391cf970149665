/*
 * Drives the signed-in main screen under Robolectric against TestBackend, reaching the catch log
 * through the cast button, the solunar sheet and its menu. Both tests share the lateinit `main`
 * and a few helpers. `open` clicks a control and waits for the container's top fragment.
 * `catchRows` lays out the log's RecyclerView so its rows exist as children. The first test fills
 * the add form through its dialogs and a returned gallery result, saves, then follows the new row
 * through the All and Hunting tabs and its deletion. The second seeds two catches through the
 * backend controller, then checks the day rating colours and the order and time format of the
 * listed catches.
 */
package com.garverel.farwide.screens.activities

import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.garverel.farwide.BackendAPIController
import com.garverel.farwide.BackendApiHandler
import com.garverel.farwide.R
import com.garverel.farwide.TestBackend
import com.garverel.farwide.Util
import com.garverel.farwide.screens.fragments.CatchAddFragment
import com.garverel.farwide.screens.fragments.CatchLogAllFragment
import com.garverel.farwide.screens.fragments.CatchLogFragment
import com.garverel.farwide.screens.fragments.CatchLogHuntingFragment
import com.garverel.farwide.screens.fragments.SolunarMenuFragment
import com.garverel.farwide.screens.mapview.MapFragment
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** H4/H5 from the app's start: Explore's forecast button, the menu's catch log, a hunting catch added with its photo, listed in All and Hunting, deleted (gone from both), the log reopened. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the photo is decoded with ImageDecoder
class MainCatchLogTest {
    /**
     * Set at the start of each test; `top`, `open` and `page` all read this activity's fragment
     * manager.
     */
    private lateinit var main: MainActivity

    /**
     * The `!!` throws whenever `R.id.container` holds no fragment.
     */
    private fun top(): Fragment = main.supportFragmentManager.findFragmentById(R.id.container)!!

    /**
     * Clicks `click`, then waits until the top fragment is a `T` with its view created, and
     * returns that view. Because `T` is reified, the check is against the screen being opened, so
     * the caller never gets the root of the screen it clicked from.
     */
    private inline fun <reified T : Fragment> open(click: View): View {
        click.performClick()
        TestBackend.waitUntil { top() is T && top().view != null }
        return top().requireView()
    }

    /**
     * A missing list gives no rows instead of failing, so callers can poll on the result inside
     * `waitUntil`.
     */
    private fun catchRows(log: View): List<View> {
        val list = log.findViewById<RecyclerView>(R.id.catchRecyclerview) ?: return emptyList()
        // Measuring and laying out in a 1000 by 3000 box makes the RecyclerView attach the rows
        // that fit. `getChildAt` only sees attached rows, so rows below that height are not
        // returned.
        list.measure(0, 0); list.layout(0, 0, 1000, 3000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /** The open log's tab page [T] (All, Hunting or Fishing), once it has its view. */
    private inline fun <reified T : Fragment> page(): View? = (top() as? CatchLogFragment)?.childFragmentManager?.fragments?.firstOrNull { it is T }?.view

    /**
     * An exact name match; tests check the size against 1 or 0, so a duplicated row fails them.
     */
    private fun named(log: View, name: String) = catchRows(log).filter { it.findViewById<TextView>(R.id.tvCatchName).text.toString() == name }

    @Test
    fun addListAndDeleteACatch() {
        TestBackend.signIn()
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // the user has panned the map to Gunnison, Colorado; a new catch starts out placed there
        val map = main.supportFragmentManager.findFragmentById(R.id.mapFragment) as MapFragment
        // `mapboxMap` stays null until the map has loaded, so the camera move waits for it.
        TestBackend.waitUntil { map.mapboxMap != null }
        map.mapboxMap!!.moveCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.Builder().target(LatLng(38.5458, -106.9253)).zoom(10.0).build()))
        main.findViewById<View>(R.id.farwideCastBtnLayout).performClick()
        // The solunar sheet's behaviour is read from Util's registry by its sheet name; the home
        // view is looked up only after the sheet has expanded.
        val solunar = Util.getVal(Util.FarwideBottomSheets.SOLUNAR_SCREENS_CONTAINER_BOTTOMSHEET.sheetName) as BottomSheetBehavior<*>
        TestBackend.waitUntil { solunar.state == BottomSheetBehavior.STATE_EXPANDED }
        val home = main.supportFragmentManager.findFragmentById(R.id.solunarHomeFragment)!!.requireView()
        val menu = open<SolunarMenuFragment>(home.findViewById(R.id.ivSettings))
        var log = open<CatchLogFragment>(menu.findViewById(R.id.btnCatchlog))
        // `menu`, `log` and `add` are the roots of three successive top fragments. `menu` and
        // `log` are used again later, after they have left the top.
        val add = open<CatchAddFragment>(log.findViewById(R.id.fabAddCatch))

        // The `nanoTime` suffix (0 to 9999) makes this run's catch name likely to differ from
        // catches left by earlier runs, so name matching finds this one.
        val name = "Bull elk " + System.nanoTime() % 10000
        // The later place assertion compares against this text, so it must be filled before the
        // test goes on.
        TestBackend.waitUntil { add.findViewById<TextView>(R.id.tvSelectedLocation).text.isNotEmpty() }
        // one finger tap on each picker field opens its dialog (not just focus and the keyboard)
        TestBackend.tapOnScreen(add.findViewById(R.id.etCatchType))
        // Picks the first entry in the catch type list dialog.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        add.findViewById<EditText>(R.id.etCatchName).setText(name)
        // Confirming the date opens the time picker, so the test waits until that is the latest
        // dialog before casting it.
        add.findViewById<View>(R.id.dateTimeLayout).performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestBackend.waitUntil { ShadowDialog.getLatestDialog() is TimePickerDialog }
        (ShadowDialog.getLatestDialog() as TimePickerDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        add.findViewById<EditText>(R.id.etCatchCount).setText("2")
        TestBackend.tapOnScreen(add.findViewById(R.id.etHrsSpent))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The hours field is written only once the dialog's positive button has been handled.
        TestBackend.waitUntil { add.findViewById<EditText>(R.id.etHrsSpent).text.isNotEmpty() }
        // the photo picked in the gallery
        add.findViewById<View>(R.id.ivCatchImage).performClick()
        // An 8 by 8 JPEG in the cache dir gives the picker result a real file to decode.
        val photo = File(main.cacheDir, "catch.jpg")
        photo.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // Answers the activity-for-result that the image click started, with `RESULT_OK` and the
        // file's URI as its data.
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        // With type, name, date, time, count, hours and photo all set, Save must be enabled.
        assertEquals(true, add.findViewById<View>(R.id.tvSave).isEnabled)
        add.findViewById<View>(R.id.tvSave).performClick()

        // The latest dialog may be null or a different dialog at first, so the title is read
        // through a safe call.
        TestBackend.waitUntil { (ShadowDialog.getLatestDialog() as AlertDialog?)?.let { shadowOf(it).title == "Catch Updated" } == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        // The neutral button closes the alert, and the container must then show the catch log
        // again.
        TestBackend.waitUntil { top() is CatchLogFragment }

        // the open log lists the new catch at its place, in All and in Hunting
        TestBackend.waitUntil { named(log, name).size == 1 }
        // The row's location must be non-empty and part of the add form's selected location text.
        val place = named(log, name).single().findViewById<TextView>(R.id.tvCatchLocation).text.toString()
        assertTrue(place.isNotEmpty() && add.findViewById<TextView>(R.id.tvSelectedLocation).text.contains(place))
        val tabs = log.findViewById<TabLayout>(R.id.catchLogTabLayout)
        // Tab 1 is the Hunting page; `page` returns null until that child fragment has its view,
        // hence the null-safe wait.
        tabs.getTabAt(1)!!.select()
        TestBackend.waitUntil { page<CatchLogHuntingFragment>()?.let { named(it, name).size == 1 } == true }
        // a filled list shows no "Add your hunting first catch"
        assertFalse(page<CatchLogHuntingFragment>()!!.findViewById<View>(R.id.tvNoCatchLabel).isShown)
        tabs.getTabAt(0)!!.select()
        val all = page<CatchLogAllFragment>()!!
        // The row's options control opens a bottom sheet dialog that holds the delete action.
        named(all, name).single().findViewById<View>(R.id.llCatchOptions).performClick()
        (ShadowDialog.getLatestDialog() as BottomSheetDialog).findViewById<View>(R.id.tvDelete)!!.performClick()
        // The deleted row must disappear from All first and then from Hunting.
        TestBackend.waitUntil { named(all, name).isEmpty() }
        // and it leaves the Hunting tab too
        tabs.getTabAt(1)!!.select()
        TestBackend.waitUntil { page<CatchLogHuntingFragment>()?.let { named(it, name).isEmpty() } == true }

        // back to the menu and into the log again: it opens with the deleted catch gone
        log.findViewById<View>(R.id.ivBackButton).performClick()
        TestBackend.waitUntil { top() is SolunarMenuFragment }
        // The earlier `menu` view is on top again after back, so its catch log button builds a
        // fresh log.
        log = open<CatchLogFragment>(menu.findViewById(R.id.btnCatchlog))
        TestBackend.waitUntil { log.findViewById<RecyclerView>(R.id.catchRecyclerview) != null }
        assertTrue(named(log, name).isEmpty())
    }

    @Test
    fun daysAreRatedOnTheAppsScaleAndCatchesListNewestFirstWithTheirDates() {
        TestBackend.signIn()
        // two catches logged before, their dates as the phone sends them
        var saved = 0
        // Each catch goes through `addCatch` with a four-byte image payload; its callback
        // increments `saved`.
        for ((name, date) in listOf("Autumn bull" to "Oct 12, 2025 05:15 PM", "Spring gobbler" to "Apr 03, 2026 06:40 AM"))
            BackendAPIController(BackendApiHandler()).addCatch("api", mapOf("cmd" to "addCatch", "catch_type" to "H", "catch_name" to name,
                "catch_date" to date, "catch_count" to "1", "time_spent" to "2"), byteArrayOf(1, 2, 3, 4), "t") { saved++ }
        // Both callbacks must have run before the activity is built.
        TestBackend.waitUntil { saved == 2 }
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.farwideCastBtnLayout).performClick()
        val home = main.supportFragmentManager.findFragmentById(R.id.solunarHomeFragment)!!.requireView()
        val days = home.findViewById<RecyclerView>(R.id.recyclerView10Days)
        // The day strip is ready once its adapter holds exactly ten items.
        TestBackend.waitUntil { days.adapter?.itemCount == 10 }
        // within ten days some day rates good or better
        val colours = (0 until 10).map { i ->
            days.scrollToPosition(i); days.measure(0, 0); days.layout(0, 0, 400, 300)
            // Each position is scrolled to and laid out in 400 by 300 so its view holder exists;
            // the `!!` fails if it does not.
            days.findViewHolderForAdapterPosition(i)!!.itemView.findViewById<TextView>(R.id.tvRatingText).currentTextColor
        }
        // Passes if at least one of the ten rating colours differs from the fair colour.
        assertTrue(colours.any { it != main.getColor(R.color.solunar_rating_fair) })

        val menu = open<SolunarMenuFragment>(home.findViewById(R.id.ivSettings))
        val log = open<CatchLogFragment>(menu.findViewById(R.id.btnCatchlog))
        // Pairs each visible row's name with its displayed date text.
        val shown = { catchRows(log).map { it.findViewById<TextView>(R.id.tvCatchName).text.toString() to it.findViewById<TextView>(R.id.tvCatchDateTime).text.toString() } }
        TestBackend.waitUntil { shown().size >= 2 }
        // Only the two seeded names are kept, so other catches do not matter. The later catch must
        // come first, and hours lose their leading zero: "05:15 PM" as sent shows as "5:15 PM".
        assertEquals(listOf("Spring gobbler" to "Apr 03, 2026 6:40 AM", "Autumn bull" to "Oct 12, 2025 5:15 PM"),
            shown().filter { it.first in listOf("Autumn bull", "Spring gobbler") })
    }
}
