/*
 * Drives offline-map flows through Robolectric against the test backend and Mapbox's
 * OfflineManager. The helpers open MainActivity and wait for its map style, then list stored
 * offline regions and pick them out by the name held in their metadata. The first test frames a
 * region from the My tab, is refused without network, downloads it, sees it listed and downloads
 * it again through Update. The other tests delete rows, follow a shared link and use the download
 * screen, and no two tests use the same region name.
 */
package com.garverel.farwide.screens.activities

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.garverel.farwide.R
import com.garverel.farwide.TestBackend
import com.garverel.farwide.Util
import com.garverel.farwide.ViewModelFactory
import com.garverel.farwide.screens.mapview.MapFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.mapbox.mapboxsdk.offline.OfflineManager
import com.mapbox.mapboxsdk.offline.OfflineRegion
import com.mapbox.mapboxsdk.offline.OfflineRegionError
import com.mapbox.mapboxsdk.offline.OfflineRegionStatus
import com.mapbox.mapboxsdk.offline.OfflineTilePyramidRegionDefinition
import com.squareup.picasso.PicassoProvider

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Offline maps (jobs C5-C7): a framed region downloaded from the My tab and updated from the list, a shared offline-map link, the fixed-region download screen. */
@RunWith(RobolectricTestRunner::class)
class OfflineMapsTest {

    @Before
    fun start() {
        // Empties the factory's static map of view models and signs in, so each test starts with
        // an empty map and a signed-in user.
        ViewModelFactory.hashMapViewModel.clear()
        TestBackend.signIn()
        // Registers Picasso's provider under the authority Picasso looks for, the app package plus
        // Picasso's suffix; Picasso takes its context from that provider.
        Robolectric.setupContentProvider(PicassoProvider::class.java, "com.garverel.farwide.com.squareup.picasso")
    }

    /**
     * Builds MainActivity, with the intent when one is given, and runs it to resumed with setup().
     * It returns the activity and its map fragment only after the Mapbox style is fully loaded,
     * because camera moves and overlay drawing need that style.
     */
    private fun open(intent: Intent? = null): Pair<MainActivity, MapFragment> {
        val main = (if (intent == null) Robolectric.buildActivity(MainActivity::class.java) else Robolectric.buildActivity(MainActivity::class.java, intent)).setup().get()
        val map = main.supportFragmentManager.findFragmentById(R.id.mapFragment) as MapFragment
        TestBackend.waitUntil { map.mapboxMap?.style?.isFullyLoaded == true }
        return main to map
    }

    /**
     * Lists every stored region and keeps those whose metadata, read as text, contains the name in
     * double quotes, so "Elk" does not match metadata holding "Elk Basin". The listing answers
     * through a callback, so the array is captured in a local var and waited for; onError leaves
     * it null.
     */
    private fun regions(name: String, context: Context): List<OfflineRegion> {
        var regions: Array<OfflineRegion>? = null
        OfflineManager.getInstance(context).listOfflineRegions(object : OfflineManager.ListOfflineRegionsCallback {
            override fun onList(offlineRegions: Array<OfflineRegion>) { regions = offlineRegions }
            override fun onError(error: String) {}
        })
        TestBackend.waitUntil { regions != null }
        return regions!!.filter { String(it.metadata).contains("\"$name\"") }
    }

    /**
     * The last region listed under the name, or null if there is none.
     */
    private fun region(name: String, context: Context) = regions(name, context).lastOrNull()

    @Test
    fun myTabTileFramesARegionThatDownloadsWithNetworkAndIsListed() {
        val (main, map) = open()
        // Starting at zoom 12 means the wait for zoom 14 below passes only after the tile has
        // moved the camera.
        map.mapboxMap!!.moveCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.Builder().target(LatLng(38.8, -107.2)).zoom(12.0).build()))
        main.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_myfarwide
        TestBackend.waitUntil { true }
        // the carousel ends with the download tile
        val carousel = main.findViewById<RecyclerView>(R.id.offlineMapsRecycler)
        // Robolectric gives the RecyclerView no real layout pass. Measuring it and laying it out
        // at 2000 by 400 creates the child views, and without them
        // findViewHolderForAdapterPosition returns null.
        carousel.measure(0, 0); carousel.layout(0, 0, 2000, 400)
        carousel.findViewHolderForAdapterPosition(carousel.adapter!!.itemCount - 1)!!.itemView.performClick()
        // Tapping the last tile zooms the map to 14 and shows the frame overlay.
        TestBackend.waitUntil { map.mapboxMap!!.cameraPosition.zoom == 14.0 }
        assertEquals(View.VISIBLE, map.drawView.visibility)
        // the frame's corners are placed when the overlay is drawn
        map.drawView.draw(Canvas(Bitmap.createBitmap(map.drawView.width.coerceAtLeast(1), map.drawView.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)))
        val download = map.requireView().findViewById<View>(R.id.tvDownloadButton)

        // no network: the download is refused
        val cm = shadowOf(main.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        // The mobile network info is kept before both types are cleared, so it can be put back for
        // the second tap.
        val mobile = (main.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).getNetworkInfo(ConnectivityManager.TYPE_MOBILE)
        cm.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null)
        cm.setNetworkInfo(ConnectivityManager.TYPE_WIFI, null)
        TestBackend.tapOnScreen(download)
        // With the mobile and Wi-Fi info both null, the app shows its own dialog, titled in
        // tvTitle, and does not download.
        assertEquals("No internet connection", ShadowAlertDialog.getLatestAlertDialog().findViewById<TextView>(R.id.tvTitle).text.toString())
        ShadowAlertDialog.getLatestAlertDialog().dismiss()

        // Restoring mobile alone is enough for the second tap to reach the name dialog.
        cm.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile)
        TestBackend.tapOnScreen(download)
        val nameDialog = ShadowAlertDialog.getLatestAlertDialog()
        nameDialog.findViewById<EditText>(R.id.etName).setText("Elk Basin")
        // In the name dialog, tvReload is the view that starts the download with the typed name.
        nameDialog.findViewById<View>(R.id.tvReload).performClick()
        // peek leaves the intent in the queue; nextStartedActivity on the next line takes it off.
        TestBackend.waitUntil { shadowOf(main).peekNextStartedActivity() != null }
        val started = shadowOf(main).nextStartedActivity
        assertEquals(OfflineMapsActivity::class.java.name, started.component!!.className)
        // When the download has finished, the progress text names the pack in double quotes.
        assertEquals("Offline Pack \"Elk Basin\" downloaded successfully.", map.tvProgress.text.toString())

        val list = Robolectric.buildActivity(OfflineMapsActivity::class.java, started).setup().get()
        val rows = list.findViewById<LinearLayout>(R.id.llOfflineMaps)
        TestBackend.waitUntil { (0 until rows.childCount).any { rows.getChildAt(it).findViewById<TextView>(R.id.tvMapName)?.text?.toString() == "Elk Basin" } }

        // C6: Update opens the map's details, which download the same region again (no second one under its name)
        val before = regions("Elk Basin", main)
        // downloaded turns true only when the observer on the newest "Elk Basin" region sees a
        // complete status, so the test detects the second download on the existing region.
        var downloaded = false
        before.last().setObserver(object : OfflineRegion.OfflineRegionObserver {
            override fun onStatusChanged(status: OfflineRegionStatus) { downloaded = status.isComplete }
            override fun onError(error: OfflineRegionError) {}
            override fun mapboxTileCountLimitExceeded(limit: Long) {}
        })
        (0 until rows.childCount).map { rows.getChildAt(it) }.first { it.findViewById<TextView>(R.id.tvMapName)?.text?.toString() == "Elk Basin" }
            .findViewById<View>(R.id.ivOptions).performClick()
        // The tvUpdate view in the options dialog starts OfflineMapDetails from the list screen.
        // That screen is built from the queued intent and runs the download.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvUpdate).performClick()
        Robolectric.buildActivity(OfflineMapDetails::class.java, shadowOf(list).nextStartedActivity).setup()
        TestBackend.waitUntil { downloaded }
        // The list of regions under the name equals the one taken before the update, so the update
        // added no second region.
        assertEquals(before, regions("Elk Basin", main))
    }

    @Test
    fun twoDeletesInOneVisitEachRemoveTheirOwnRow() {
        val names = listOf("Cow Creek", "Mill Gulch")
        for (name in names) {
            // Each region goes straight into OfflineManager with its name under FIELD_REGION_NAME,
            // a small box, zooms 10 to 11 and pixel ratio 1. The callbacks are empty because the
            // test waits for the rows instead.
            OfflineManager.getInstance(RuntimeEnvironment.getApplication()).createOfflineRegion(
                OfflineTilePyramidRegionDefinition("asset://style.json", LatLngBounds.from(38.81, -107.19, 38.8, -107.2), 10.0, 11.0, 1f),
                "{\"FIELD_REGION_NAME\":\"$name\"}".toByteArray(), object : OfflineManager.CreateOfflineRegionCallback {
                    override fun onCreate(offlineRegion: OfflineRegion) {}
                    override fun onError(error: String) {}
                })
        }
        val list = Robolectric.buildActivity(OfflineMapsActivity::class.java).setup().get()
        val rows = list.findViewById<LinearLayout>(R.id.llOfflineMaps)
        // Returns the row whose tvMapName shows the name, or null once that row is gone.
        fun row(name: String) = (0 until rows.childCount).map { rows.getChildAt(it) }.firstOrNull { it.findViewById<TextView>(R.id.tvMapName)?.text?.toString() == name }
        TestBackend.waitUntil { names.all { row(it) != null } }
        // Each pass taps options, then tvDelete, then the confirm button, and waits for that row
        // to vanish before the next pass. The second pass therefore checks the remaining row after
        // the first row has left the layout.
        for (name in names) {
            row(name)!!.findViewById<View>(R.id.ivOptions).performClick()
            ShadowDialog.getLatestDialog().findViewById<View>(R.id.tvDelete).performClick()
            ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
            TestBackend.waitUntil { row(name) == null }
        }
    }

    @Test
    fun sharedOfflineMapLinkAsksThenDownloadsItsBounds() {
        // The path carries the name, URL-encoded as West%20Elk, then four coordinates. By the
        // asserts below, the first becomes the north latitude and the fourth the west longitude.
        val link = Uri.parse("https://search.offlinemaps.example/offline/map/West%20Elk/38.9,-107.1,38.7,-107.3")
        val (main, _) = open(Intent(Intent.ACTION_VIEW, link))
        // the link is acted on once the map is up; the profile-picture reminder may open over it
        val confirm = ShadowDialog.getShownDialogs().single { it.findViewById<View>(R.id.cvDownload) != null }
        assertEquals("West Elk", confirm.findViewById<TextView>(R.id.tvTitle).text.toString())
        confirm.findViewById<View>(R.id.cvDownload).performClick()
        TestBackend.waitUntil { region("West Elk", main) != null }
        // The bounds are read back from the stored definition and compared as doubles within 1e-9.
        val bounds = (region("West Elk", main)!!.definition as OfflineTilePyramidRegionDefinition).bounds
        assertEquals(38.9, bounds.latNorth, 1e-9)
        assertEquals(-107.3, bounds.lonWest, 1e-9)
    }

    @Test
    fun downloadScreenNeedsANameThenDownloadsItsRegion() {
        val activity = Robolectric.buildActivity(DownloadOfflineMapActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.btnDownload).performClick()
        // Confirming with nothing typed ends in an "Error" toast.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        TestBackend.waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Error", ShadowToast.getTextOfLatestToast())

        activity.findViewById<View>(R.id.btnDownload).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        (shadowOf(dialog).view as EditText).setText("Valley floor")
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        TestBackend.waitUntil { ShadowToast.getTextOfLatestToast() == "Success" }
        // After "Success" the download button is enabled again.
        assertTrue(activity.findViewById<View>(R.id.btnDownload).isEnabled)
        // The region stored under the typed name has its north edge checked against 37.7897.
        val bounds = (region("Valley floor", activity)!!.definition as OfflineTilePyramidRegionDefinition).bounds
        assertEquals(37.7897, bounds.latNorth, 1e-9)
    }
}
