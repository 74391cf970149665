/*
 * Runs the solunar and weather screens in a bare AppCompatActivity with one container, and in
 * MainActivity for the unit test. setUp signs in, builds the activity, sets the theme, starts the
 * image provider and installs the container, in that order. Tests add a fragment with show, follow
 * screen changes through top(), and read dialogs through Robolectric's shadows.
 */
package com.garverel.farwide.screens.fragments

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.garverel.farwide.R
import com.garverel.farwide.TestBackend
import com.garverel.farwide.Util
import com.garverel.farwide.screens.adapters.Solunar10DaysDataAdapter
import com.garverel.farwide.screens.activities.MainActivity
import com.google.android.material.textfield.TextInputEditText
import com.garverel.farwide.screens.viewmodels.SearchResultViewModel
import com.mapbox.mapboxsdk.geometry.LatLng
import com.squareup.picasso.PicassoProvider
import androidx.lifecycle.ViewModelProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.LocalDate

/** Solunar forecast and weather for the user's place, another place and unit (H2, H3); a catch is refused without its type (H5). */
@RunWith(RobolectricTestRunner::class)
class SolunarToolsTest {
    /**
     * Replaced by a MainActivity in aPickedPlaceAndAUnitFetchTheForecast.
     */
    private lateinit var main: AppCompatActivity

    @Before
    fun setUp() {
        TestBackend.signIn()
        main = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        main.setTheme(R.style.AppTheme)
        // the framework starts Picasso's provider from its library manifest
        Robolectric.setupContentProvider(PicassoProvider::class.java, "com.garverel.farwide.com.squareup.picasso")
        main.setContentView(FrameLayout(main).apply { id = R.id.container })
    }

    private fun show(fragment: Fragment) {
        // commitNow makes the fragment's view exist before the next requireView call.
        main.supportFragmentManager.beginTransaction().add(R.id.container, fragment).commitNow()
    }

    /**
     * The last fragment in the manager's list, or null when there is none.
     */
    private fun top(): Fragment? = main.supportFragmentManager.fragments.lastOrNull()

    /**
     * Returns an empty string when no dialog has been shown, so a missing alert fails the
     * assertEquals instead of throwing.
     */
    private fun alertMessage(): String =
        (ShadowAlertDialog.getLatestDialog() as AlertDialog?)?.let { org.robolectric.Shadows.shadowOf(it).message.toString() } ?: ""

    @Test
    fun forecastForTheUsersPlaceThenItsWeather() {
        val home = SolunarHomeFragment.newInstance("", "")
        show(home)
        val days = home.requireView().findViewById<RecyclerView>(R.id.recyclerView10Days)
        TestBackend.waitUntil { (days.adapter?.itemCount ?: 0) > 0 }
        assertTrue(home.requireView().findViewById<TextView>(R.id.tvSunrise).text.isNotEmpty())
        // every day of the strip shows its moon, a new or full moon too
        for (i in 0 until days.adapter!!.itemCount) {
            // Only bound rows have view holders, so each day is scrolled into view and waited for
            // before its moon image is read.
            days.scrollToPosition(i)
            TestBackend.waitUntil { days.findViewHolderForAdapterPosition(i) != null }
            assertNotNull(days.findViewHolderForAdapterPosition(i)!!.itemView.findViewById<ImageView>(R.id.ivMoonPhase).drawable)
        }
        assertTrue(home.requireView().findViewById<TextView>(R.id.tvTemperature).text.endsWith("°"))
        // the cast info sheet reads the day's sunrise, sunset and rating
        home.requireView().findViewById<View>(R.id.ivFarwide).performClick()
        val castInfo = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tvSunRiseSetDetails).text.toString()
        // The dialog text is passed as the failure message, so a mismatch shows what was actually
        // displayed.
        assertTrue(castInfo, castInfo.matches(Regex("Sunrise \\d+:\\d\\d [AP]M, sunset \\d+:\\d\\d [AP]M\\. Day rating: \\d+")))

        // the calendar opens today and the next 30 days: the last of them shows its moon phase
        home.requireView().findViewById<View>(R.id.ivSettings).performClick()
        TestBackend.waitUntil { top() is SolunarMenuFragment && top()!!.view != null }
        top()!!.requireView().findViewById<View>(R.id.btnCalender).performClick()
        TestBackend.waitUntil { top() is SolunarCalendarFragment && top()!!.view != null }
        val calendar = top()!!.requireView()
        val last = LocalDate.now().plusDays(30)
        // When the day 30 days ahead falls in the next month, the calendar moves forward one month
        // before the search.
        if (last.month != LocalDate.now().month) calendar.findViewById<View>(R.id.exFiveNextMonthImage).performClick()
        var cell: View? = null
        // The assignment inside the condition keeps the cell that was found once the wait returns.
        TestBackend.waitUntil { cell = dayCell(calendar, "${last.dayOfMonth}"); cell != null }
        // The click is sent to the nearest view, the date itself or one of its parents, that has a
        // click listener.
        generateSequence(cell) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()
        assertTrue(ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tvMoonIllum).text.endsWith("%"))

        home.requireView().findViewById<View>(R.id.layoutWeather).performClick()
        TestBackend.waitUntil { top() is WeatherFragment && top()!!.view != null }
        val weather = top()!!.requireView()
        assertTrue(weather.findViewById<TextView>(R.id.tvTemperature).text.isNotEmpty())
        // the night shows the day's low, not its high
        assertEquals(weather.findViewById<TextView>(R.id.tvDayMinTemp).text.toString(), weather.findViewById<TextView>(R.id.tvNightTemperature).text.toString())
    }

    /** The shown date of the calendar's current month that reads [day]. */
    private fun dayCell(v: View, day: String): View? = when {
        // Only shown, on-screen cells whose whole text equals the day match, so 3 does not match
        // 30, and days from the neighbouring months that are hidden are skipped.
        v.id == R.id.tvCalenderDate -> v.takeIf { it.isShown && it.getGlobalVisibleRect(android.graphics.Rect()) && (it as TextView).text == day }
        v is android.view.ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { dayCell(v.getChildAt(it), day) }
        else -> null
    }

    /** A waning moon shows its place in the cycle: a bright one is just past full, a thin one just before new. */
    @Test
    fun theWaningMoonShowsItsPlaceInTheCycle() {
        // Creates and binds one holder straight from the adapter, with no RecyclerView. It returns
        // the drawable's constant state, which lets two drawables from the same resource compare
        // equal.
        fun moon(phase: String, illumination: Int): Drawable.ConstantState? {
            val day = Util.convertStringToJson("""{"moonPhase":"$phase","illumination":$illumination,"dayTitle":"Mon 12"}""")
            val adapter = Solunar10DaysDataAdapter(main, arrayListOf(day), LocalDate.now(), null)
            val holder = adapter.onCreateViewHolder(FrameLayout(main), 0)
            adapter.onBindViewHolder(holder, 0)
            return holder.ivMoonPhase.drawable.constantState
        }
        fun image(id: Int) = ContextCompat.getDrawable(main, id)!!.constantState
        // Brighter waning moons map to earlier images: 95 gives f_3, 55 gives f_8, and a crescent
        // at 2 gives f_16.
        assertEquals(image(R.drawable.f_3), moon("Waning Gibbous", 95))
        assertEquals(image(R.drawable.f_8), moon("Waning Gibbous", 55))
        assertEquals(image(R.drawable.f_16), moon("Waning Crescent", 2))
    }

    /** From the main screen: a picked place, then Celsius in the settings, each fetch the open forecast again. */
    @Test
    fun aPickedPlaceAndAUnitFetchTheForecast() {
        // The bare activity from setUp is replaced here and is not used again.
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        fun onTop(): View? = main.supportFragmentManager.findFragmentById(R.id.container)?.view
        main.findViewById<View>(R.id.farwideCastBtnLayout).performClick()
        val home = main.supportFragmentManager.findFragmentById(R.id.solunarHomeFragment)!!.requireView()
        val temperature = home.findViewById<TextView>(R.id.tvTemperature)
        // Reads the first number in the temperature text, with an optional minus sign; the !!
        // throws if there is none.
        fun degrees() = Regex("-?[0-9.]+").find(temperature.text)!!.value.toDouble()
        val unit = home.findViewById<TextView>(R.id.tvTemperatureUnit)
        TestBackend.waitUntil { unit.text.startsWith("F") }
        val before = degrees()

        home.findViewById<View>(R.id.tvSelectLocation).performClick()
        val keyWest = """{"text":"Key West","center":[-81.78,24.55],"context":[{"id":"region.1","text":"Florida"},{"id":"country.1","text":"United States"}]}"""
        // The place button starts an activity for a result. The test answers it with RESULT_OK and
        // a LOCATION_JS place whose center is longitude, then latitude.
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().putExtra("LOCATION_JS", keyWest))
        // The wait relies on the new place having a different temperature from the first one.
        TestBackend.waitUntil { degrees() != before }
        val fahrenheit = degrees()

        home.findViewById<View>(R.id.ivSettings).performClick()
        TestBackend.waitUntil { onTop()?.findViewById<View>(R.id.btnSettings) != null }
        onTop()!!.findViewById<View>(R.id.btnSettings).performClick()
        TestBackend.waitUntil { onTop()?.findViewById<View>(R.id.tvUnitCelsius) != null }
        onTop()!!.findViewById<View>(R.id.tvUnitCelsius).performClick()
        onTop()!!.findViewById<View>(R.id.ivBackButton).performClick()
        // the same place, now in Celsius
        TestBackend.waitUntil { unit.text.startsWith("C") }
        // For example, 77 °F gives (77 - 32) * 5 / 9 = 25 °C; the 0.2 tolerance allows for
        // rounding in the shown text.
        assertEquals((fahrenheit - 32) * 5 / 9, degrees(), 0.2)
    }

    @Test
    fun aCatchNeedsItsType() {
        // the map keeps its last centre in the search view model; the catch starts out placed there
        val c = LatLng(38.5458, -106.9253)
        // The same point is passed for all three locations, with zoom 12.
        ViewModelProvider(main)[SearchResultViewModel::class.java].setLastLocationValues(c, c, c, 12.0)
        val add = CatchAddFragment.newInstance("")
        show(add)
        val view = add.requireView()
        val location = view.findViewById<TextView>(R.id.tvSelectedLocation)
        // The location line fills in from that centre before Save is pressed.
        TestBackend.waitUntil { location.text.isNotEmpty() }

        view.findViewById<View>(R.id.tvSave).performClick()
        // Saving without a catch type shows this alert.
        assertEquals("Catch type can not be empty.", alertMessage())

    }
}
