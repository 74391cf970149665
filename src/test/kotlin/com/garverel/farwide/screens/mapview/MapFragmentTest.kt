/*
 * Hosts MapFragment alone in a bare FragmentActivity with a local style file, then drives it
 * through its MapViewModel flags and drawing bar. host() clears cached view models, grants fine
 * location, points the active_map_style preference at the local style, stores empty views under
 * the Util keys the fragment reads, adds the fragment and waits for the style to load. The tests
 * switch base maps, draw areas and lines with map clicks and the undo, save and back buttons,
 * request directions, and try the offline download at two zooms.
 */
package com.garverel.farwide.screens.mapview

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.FragmentActivity
import com.garverel.farwide.R
import com.garverel.farwide.TestBackend
import com.garverel.farwide.Util
import com.garverel.farwide.ViewModelFactory
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

/** MapFragment hosted in a bare FragmentActivity: base map switching, drawing, directions and the offline download rule (the location button and map taps run from MainActivity in MainActivityTest). */
@RunWith(RobolectricTestRunner::class)
class MapFragmentTest {

    private lateinit var activity: FragmentActivity
    private lateinit var fragment: MapFragment

    /** The app's base map styles are served remotely; the test uses a local one holding the sources the app expects. */
    private val styleFile = File("src/test/resources/map/style.json")

    /**
     * commit() writes synchronously, so the preference is stored before the fragment is added or
     * the style flag is raised.
     */
    private fun useBaseMap(uri: String) =
        activity.getSharedPreferences("active_map_style", Context.MODE_PRIVATE).edit()
            .putString("active_map_style", uri).commit()

    @Before
    fun host() {
        ViewModelFactory.hashMapViewModel.clear()
        val controller = Robolectric.buildActivity(FragmentActivity::class.java)
        // The theme is set before setup(), so it is already in place when onCreate inflates views.
        controller.get().setTheme(R.style.AppTheme)
        activity = controller.setup().get()
        shadowOf(activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        useBaseMap("file://" + styleFile.absolutePath)
        // MainActivity's sheet holder and bottom navigation stand empty here: the sheets are not this screen's.
        Util.putKeyVal(Util.SLIDING_FRAGMENTS_HOLDER_LAYOUT, CoordinatorLayout(activity))
        Util.putKeyVal(Util.NAV_VIEW_KEY, BottomNavigationView(activity))
        Util.putKeyVal(Util.MYFARWIDE_BOTTOMNAV_BUTTON, ImageView(activity))
        fragment = MapFragment()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        // Every test uses mapboxMap!!, which this wait guarantees is set.
        TestBackend.waitUntil { fragment.mapboxMap?.style?.isFullyLoaded == true }
    }

    private fun at(lat: Double, lng: Double, zoom: Double) =
        CameraUpdateFactory.newCameraPosition(CameraPosition.Builder().target(LatLng(lat, lng)).zoom(zoom).build())

    @Test
    fun baseMapFollowsActiveMapStylePreference() {
        // A copy of the same style under a new file name gives a different URI, so the wait can
        // tell that the switch happened.
        val satelliteFile = File.createTempFile("satellite", ".json").apply { writeText(styleFile.readText()) }
        val satellite = "file://" + satelliteFile.absolutePath
        useBaseMap(satellite)
        fragment.mapViewModel.setUpdateMapStyleFlag(true)
        // Waits for both the new URI and a full load, since the URI changes before loading
        // finishes.
        TestBackend.waitUntil { fragment.mapboxMap!!.style?.uri == satellite && fragment.mapboxMap!!.style!!.isFullyLoaded }
        assertEquals(R.color.white, fragment.textColorId)
    }

    @Test
    fun drawnShapeNeedsThreeCornersBeforeNaming() {
        val map = fragment.mapboxMap!!
        map.moveCamera(at(38.8, -107.2, 12.0))
        // Raising this flag starts area drawing and shows the bar with save, undo and back.
        fragment.mapViewModel.setInitCustomShapeDrawFlag(true)
        val save = fragment.requireView().findViewById<View>(R.id.ivSaveButton)
        map.performMapClick(LatLng(38.80, -107.20))
        map.performMapClick(LatLng(38.80, -107.18))
        // Drains the main looper so both clicks are handled before Save is tapped.
        shadowOf(Looper.getMainLooper()).idle()
        // Two corners are not yet an area, so Save shows the area error dialog.
        TestBackend.tapOnScreen(save)
        assertEquals(activity.getString(R.string.str_custom_area_error_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        ShadowAlertDialog.getLatestAlertDialog().dismiss()

        // a third corner, undone on the bar, leaves two: Save still says the area is not complete
        map.performMapClick(LatLng(38.82, -107.19))
        val size = fragment.requireView().findViewById<TextView>(R.id.tvShapeSize)
        // The size text moves off its zero value once the third corner makes an area.
        TestBackend.waitUntil { size.text.toString() != "Total Area : 0.0" }
        // Undo removes the third corner and leaves two.
        TestBackend.tapOnScreen(fragment.requireView().findViewById(R.id.ivUndoButton))
        TestBackend.tapOnScreen(save)
        assertEquals(activity.getString(R.string.str_custom_area_error_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        ShadowAlertDialog.getLatestAlertDialog().dismiss()

        // The text is kept so the wait below can see the change the re-added corner brings.
        val undone = size.text.toString()
        map.performMapClick(LatLng(38.82, -107.19))
        TestBackend.waitUntil { size.text.toString() != undone }
        TestBackend.tapOnScreen(save)
        // With three corners, Save moves on to the name prompt.
        assertEquals(activity.getString(R.string.str_enter_name), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        ShadowAlertDialog.getLatestAlertDialog().dismiss()

        // Back ends the drawing and takes the bar away
        TestBackend.tapOnScreen(fragment.requireView().findViewById(R.id.ivBackButton))
        // Once Back is pressed, the save button is no longer shown.
        assertFalse(save.isShown)
    }

    @Test
    fun drawnLineShowsItsLengthInTheUnitOfItsNumber() {
        fragment.mapboxMap!!.moveCamera(at(38.8, -107.2, 16.0))
        fragment.mapViewModel.setInitCustomLineDrawFlag(true)
        // two segments of about 100 ft along a meridian: the 200 ft line reads in yards, and once undone in feet
        for (step in 0..2) fragment.mapboxMap!!.performMapClick(LatLng(38.8 + step * 0.000274, -107.2))
        val size = fragment.requireView().findViewById<TextView>(R.id.tvShapeSize)
        // One degree of latitude is about 364,000 ft, so each 0.000274-degree step is about 100
        // ft. The line uses the same "Total Area :" label as areas.
        TestBackend.waitUntil { size.text.matches(Regex("Total Area : [0-9.]+ yd")) }
        TestBackend.tapOnScreen(fragment.requireView().findViewById(R.id.ivUndoButton))
        // Undo drops the last point; the roughly 100 ft that remain read in feet.
        TestBackend.waitUntil { size.text.matches(Regex("Total Area : [0-9.]+ ft")) }
    }

    @Test
    fun directionsOpenNavigationToTheDestination() {
        val here = Location(LocationManager.GPS_PROVIDER).apply { latitude = 38.5; longitude = -107.0 }
        // Forces a current location so the directions request has a start point.
        fragment.mapboxMap!!.locationComponent.forceLocationUpdate(here)
        fragment.mapViewModel.setDestinationLatLang("38.8", "-107.2")
        fragment.mapViewModel.setGetDirectionsFlag(true)
        val started = shadowOf(activity).nextStartedActivity
        // The navigation URI carries only the destination as lat,lng, not the forced location.
        assertEquals("google.navigation:q=38.8,-107.2", started.dataString)
        // The intent is pinned to this package.
        assertEquals("com.google.android.apps.maps", started.component!!.packageName)
    }

    @Test
    fun offlineDownloadNeedsZoomElevenOrCloser() {
        val map = fragment.mapboxMap!!
        // Zoom 9 is below the eleven the test name sets as the limit, so the tap shows the
        // too-large dialog. performMove follows each camera jump before the tap.
        map.moveCamera(at(38.8, -107.2, 9.0))
        map.performMove(5f, 5f)
        fragment.requireView().findViewById<View>(R.id.tvDownloadButton).performClick()
        val tooLarge = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Area too large to download", shadowOf(tooLarge).title)
        tooLarge.dismiss()

        map.moveCamera(at(38.8, -107.2, 12.0))
        map.performMove(5f, 5f)
        fragment.requireView().findViewById<View>(R.id.tvDownloadButton).performClick()
        val nameDialog: AlertDialog = ShadowAlertDialog.getLatestAlertDialog()
        // At zoom 12 the download goes on to a dialog holding the etName field for naming the
        // region.
        assertNotNull(nameDialog.findViewById<EditText>(R.id.etName))
    }
}
