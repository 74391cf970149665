/*
 * Runs MainActivity end to end against the test backend for custom waypoints and drawn areas.
 * start() clears cached view models, signs in, builds the activity, waits for the map style and
 * centres the camera on 38.8, -107.2 at zoom 12. Tests that seed or remove backend data first call
 * start() again, so the rebuilt screen draws the current state. The helpers find bottom sheets and
 * card fragments, post commands through one BackendAPIController and block until the reply, and
 * read the user's pins back to compare with what the cards show. Each test taps the map, recyclers
 * and dialogs, then waits on toasts, sheet states or view text.
 */
package com.garverel.farwide.screens.fragments

import android.view.View
import android.widget.EditText
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.garverel.farwide.BackendAPIController
import com.garverel.farwide.BackendApiHandler
import com.garverel.farwide.R
import com.garverel.farwide.TestBackend
import com.garverel.farwide.Util
import com.garverel.farwide.ViewModelFactory
import com.garverel.farwide.screens.activities.MainActivity
import com.garverel.farwide.screens.mapview.MapFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.squareup.picasso.PicassoProvider

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.content

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Waypoints and drawn areas (jobs C1-C4) from the main screen: the map's long-press and draw tool, the two cards. */
@RunWith(RobolectricTestRunner::class)
class WaypointsTest {
    private lateinit var main: MainActivity
    private lateinit var map: MapFragment
    /**
     * One controller serves all direct backend calls in this class; call() posts through it with
     * the tag "test".
     */
    private val api = BackendAPIController(BackendApiHandler())

    @Before
    fun start() {
        // Cleared on every start(), including the repeat calls inside tests, so view models cached
        // by ViewModelFactory for an earlier MainActivity are not handed to the new one.
        ViewModelFactory.hashMapViewModel.clear()
        TestBackend.signIn()
        Robolectric.setupContentProvider(PicassoProvider::class.java, "com.garverel.farwide.com.squareup.picasso")
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        map = main.supportFragmentManager.findFragmentById(R.id.mapFragment) as MapFragment
        // The camera move below needs mapboxMap, so the wait also guarantees it is non-null.
        TestBackend.waitUntil { map.mapboxMap?.style?.isFullyLoaded == true }
        // stored by the explore sheet once its search bar is measured; closing a card reads it
        if (Util.getVal("BottomSheetPeekHeight") == null) Util.putKeyVal("BottomSheetPeekHeight", 100)
        // The long-press test drops its waypoint at this same centre and checks the latitude shown
        // against 38.8.
        map.mapboxMap!!.moveCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.Builder().target(LatLng(38.8, -107.2)).zoom(12.0).build()))
    }

    /**
     * Reads the behavior stored under the sheet's name; the cast throws if nothing is stored
     * there.
     */
    private fun sheet(name: Util.FarwideBottomSheets) = Util.getVal(name.sheetName) as BottomSheetBehavior<*>

    /**
     * Fails fast through !! if no fragment sits in that container.
     */
    private fun card(id: Int): View = main.supportFragmentManager.findFragmentById(id)!!.requireView()

    /**
     * Turns the pairs into the posted parameter map and waits for the callback to set result
     * before parsing it. A reply that never comes is left to waitUntil.
     */
    private fun call(path: String, vararg params: Pair<String, String>): JsonObject {
        var result: String? = null
        api.post(path, mutableMapOf(*params), "test") { result = it }
        TestBackend.waitUntil { result != null }
        return Util.convertStringToJson(result)
    }

    /**
     * fetch_all=true asks for the user's whole favourites collection; only data.custom_pins is
     * kept, as JSON objects.
     */
    private fun myPins() = Util.getJsonArrayFromJsData(Util.getJsonObjectFromJsData(
        call("api", "cmd" to "fetchUserFavoritesCollectionDetails", "fetch_all" to "true"), "data"), "custom_pins").map { it.jsonObject }

    /**
     * A wide layout makes holders exist for the positions the tests click, up to 5. Without
     * layout, the !! on the holder throws.
     */
    private fun clickItem(recycler: RecyclerView, position: Int) {
        recycler.measure(0, 0); recycler.layout(0, 0, 2000, 300)
        recycler.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    }

    /**
     * The rename dialogs use a bare EditText as their custom view, so the cast holds only for
     * those dialogs.
     */
    private fun renameInLatestDialog(name: String, button: Int) {
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        (shadowOf(dialog).view as EditText).setText(name)
        dialog.getButton(button).performClick()
    }

    @Test
    fun longPressDropsAWaypointThatSavesRenamesAndDeletes() {
        // no other waypoint: the one dropped here is the user's last
        myPins().forEach { call("api", "cmd" to "deleteCustomPin", "pin_seq" to it["pin_seq"]!!.content) }
        // Rebuilds the screen after the deletes, so no stale pins remain drawn on the map.
        start()
        map.mapboxMap!!.performMapLongClick(LatLng(38.8, -107.2))
        // A long press on the map opens the add-waypoint card at half height.
        TestBackend.waitUntil { sheet(Util.FarwideBottomSheets.ADD_WAY_POINT_CARD_BOTTOMSHEET).state == BottomSheetBehavior.STATE_HALF_EXPANDED }
        val view = card(R.id.addWayPointCardFragment)
        // The shown latitude must be within 1e-4 of where the press was made.
        assertEquals(38.8, view.findViewById<TextView>(R.id.tvLatitude).text.toString().toDouble(), 1e-4)

        // campsite icon, red colour, then save: addCustomPin
        clickItem(view.findViewById(R.id.markerTypeRecycler), 3)
        // Position 5 of the colour list is the one stored as FarwideRed, as the assert below
        // checks.
        clickItem(view.findViewById(R.id.pointColorRecycler), 5)
        view.findViewById<View>(R.id.btnSave).performClick()
        // Only the suffix is matched, because the waypoint's default name comes from the card.
        TestBackend.waitUntil { ShadowToast.getTextOfLatestToast()?.endsWith("saved successfully.") == true }
        // single also fails if two pins share the shown name, so a leftover pin with that name
        // breaks the test.
        val pin = myPins().single { it["name"]!!.content == view.findViewById<TextView>(R.id.tvWayPointName).text.toString() }
        assertEquals("campsite", pin["pin_icon"]!!.content)
        // The colour resource string is lowercased and "#ff" is stripped to match the stored form,
        // for example "#FF123456" becoming "#123456".
        assertEquals(main.getString(R.color.FarwideRed).lowercase().replace("#ff", "#"), pin["pin_color"]!!.content)

        // rename: editCustomPin on the same pin
        view.findViewById<View>(R.id.ivEditName).performClick()
        renameInLatestDialog("Elk camp", android.app.AlertDialog.BUTTON_POSITIVE)
        TestBackend.waitUntil { ShadowToast.getTextOfLatestToast() == "Elk camp saved successfully." }
        // The rename must change the same pin, found by pin_seq, rather than add a new one.
        assertEquals("Elk camp", myPins().single { it["pin_seq"] == pin["pin_seq"] }["name"]!!.content)
        view.findViewById<View>(R.id.ivEditName).performClick()
        // An empty name is refused with an error toast, and the card keeps "Elk camp".
        renameInLatestDialog("", android.app.AlertDialog.BUTTON_POSITIVE)
        TestBackend.waitUntil { ShadowToast.getTextOfLatestToast() == main.getString(R.string.str_empty_waypoint_name_error_message) }
        assertEquals("Elk camp", view.findViewById<TextView>(R.id.tvWayPointName).text.toString())

        // delete after confirming: deleteCustomPin
        view.findViewById<View>(R.id.btnDeletePoint).performClick()
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        // Waiting on the toast confirms the positive button of the confirm dialog reached
        // deleteCustomPin.
        TestBackend.waitUntil { ShadowToast.getTextOfLatestToast() == "Waypoint deleted successfully." }
        assertFalse(myPins().any { it["pin_seq"] == pin["pin_seq"] })
        // and its pin is gone from the map
        val pins = map.mapboxMap!!.style!!.getSourceAs<com.mapbox.mapboxsdk.style.sources.GeoJsonSource>("Custom Pin PI")!!
        // querySourceFeatures(null) returns all features in the source; pin_seq is compared as its
        // string content.
        assertFalse(pins.querySourceFeatures(null).any { it.getStringProperty("pin_seq") == pin["pin_seq"]!!.content })
    }

    @Test
    fun drawnLineSavesWithItsLengthAndOpensItsCard() {
        // Switching tabs brings up the tools fragment that holds the draw-line button.
        main.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_tools
        TestBackend.waitUntil { true }
        card(R.id.toolsNavFragment).findViewById<View>(R.id.btnDrawLine).performClick()
        map.mapboxMap!!.performMapClick(LatLng(38.80, -107.20))
        TestBackend.waitUntil { true }
        // one point is not a line yet
        map.requireView().findViewById<View>(R.id.ivSaveButton).performClick()
        // Save with one point shows the line error dialog rather than the name prompt.
        assertEquals(main.getString(R.string.str_custom_line_error_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        // A second point 0.02 degrees east on the same latitude makes a two-point line.
        map.mapboxMap!!.performMapClick(LatLng(38.80, -107.18))
        TestBackend.waitUntil { true }
        map.requireView().findViewById<View>(R.id.ivSaveButton).performClick()
        // The name entered here is the one the card must show.
        renameInLatestDialog("Ridge trail", android.app.AlertDialog.BUTTON_POSITIVE)

        // After the line is saved and named, its card sheet leaves the hidden state.
        TestBackend.waitUntil { sheet(Util.FarwideBottomSheets.CUSTOM_AREA_CARD_BOTTOMSHEET).state != BottomSheetBehavior.STATE_HIDDEN }
        val view = card(R.id.customAreaFragment)
        val size = view.findViewById<TextView>(R.id.tvAreaSize)
        // The size text starts as "0.0" until the length is worked out, so the wait is for the
        // real figure.
        TestBackend.waitUntil { !size.text.startsWith("0.0") }
        assertEquals("Ridge trail", view.findViewById<TextView>(R.id.tvCustomAreaName).text.toString())
        // A line's card titles its figure as a length, while the polygon test below expects the
        // area title.
        assertEquals(main.getString(R.string.str_total_length), view.findViewById<TextView>(R.id.tvAreaSizeTitle).text.toString())
        // 0.02 degrees of longitude at 38.8 N is about 1.08 miles
        assertEquals(1.08, size.text.toString().split(" ")[0].toDouble(), 0.02)
    }

    @Test
    fun aSavedWaypointAndADrawnAreaOpenTheirCardsFromAMapTap() {
        // Seeds a public ("PU") campsite pin, with its colour in the same lowercased,
        // "#ff"-stripped form the card saves.
        call("api", "cmd" to "addCustomPin", "pin_name" to "Glassing rock", "lat" to "38.79", "lon" to "-107.21",
            "notes_json" to "", "pin_icon" to "campsite", "pin_color" to main.getString(R.color.FarwideRed).lowercase().replace("#ff", "#"), "privacy" to "PU")
        // GeoJSON puts longitude before latitude, and the ring closes by repeating its first
        // corner.
        call("api_v2", "cmd" to "saveCustomArea", "feature_type" to "Polygon", "notes" to "", "area_name" to "Saddle", "meta_info" to "{}",
            "geojson" to """{"type":"Feature","properties":{},"geometry":{"type":"Polygon","coordinates":[[[-107.2,38.8],[-107.18,38.8],[-107.19,38.82],[-107.2,38.8]]]}}""")
        start() // the main screen draws the user's saved waypoints and areas as it opens
        // both lie inside GMU 54: their own cards open, not the area's
        map.mapboxMap!!.performMapClick(LatLng(38.79, -107.21))
        // The tap on the pin opens the waypoint card, and the wait matches the seeded name.
        val pin = card(R.id.addWayPointCardFragment).findViewById<TextView>(R.id.tvWayPointName)
        TestBackend.waitUntil { pin.text.toString() == "Glassing rock" }
        // This point lies inside the seeded triangle: at latitude 38.805 the triangle spans
        // longitudes -107.1975 to -107.1825, and -107.19 falls between them.
        map.mapboxMap!!.performMapClick(LatLng(38.805, -107.19))
        val area = card(R.id.customAreaFragment).findViewById<TextView>(R.id.tvCustomAreaName)
        TestBackend.waitUntil { area.text.toString() == "Saddle" }
    }

    @Test
    fun drawnAreaCardRenamesThroughTheBackend() {
        // The same triangle shape as in the previous test, shifted north to 38.83–38.85.
        val geojson = """{"type":"Feature","properties":{},"geometry":{"type":"Polygon","coordinates":[[[-107.2,38.83],[-107.18,38.83],[-107.19,38.85],[-107.2,38.83]]]}}"""
        // saveCustomArea replies with the new area's sequence number as the string in data; later
        // lookups and the card use it.
        val seq = Util.getStringFromJsonObject(call("api_v2", "cmd" to "saveCustomArea", "feature_type" to "Polygon", "notes" to "",
            "area_name" to "Glassing knob", "geojson" to geojson, "meta_info" to """{"total_area":"0.42 sq mi"}"""), "data")
        start() // the map draws it under its first name
        // as a saved list or the map hands a clicked area to the card
        val areaVm = androidx.lifecycle.ViewModelProvider(main).get(com.garverel.farwide.screens.viewmodels.AreaCardHolderViewModel::class.java)
        // Only the sequence and name are handed over. The test then waits for the card to show the
        // total_area saved in meta_info.
        areaVm.setClickedCustomAreaJson(JsonObject(mapOf("custom_marker_seq" to JsonPrimitive(seq), "marker_name" to JsonPrimitive("Glassing knob"))))
        val view = card(R.id.customAreaFragment)
        TestBackend.waitUntil { view.findViewById<TextView>(R.id.tvAreaSize).text.toString() == "0.42 sq mi" }
        // A polygon's card titles its figure as area, where a line's card uses the length title.
        assertEquals(main.getString(R.string.str_total_area), view.findViewById<TextView>(R.id.tvAreaSizeTitle).text.toString())
        // The subtitle opens with the "created on" text followed by a space.
        assertTrue(view.findViewById<TextView>(R.id.tvSubtitle1).text.startsWith(main.getString(R.string.str_created_on) + " "))

        view.findViewById<View>(R.id.ivEditName).performClick()
        renameInLatestDialog("North knob", android.app.AlertDialog.BUTTON_POSITIVE)
        val name = view.findViewById<TextView>(R.id.tvCustomAreaName)
        TestBackend.waitUntil { name.text.toString() == "North knob" }
        // fetch_all=false asks for the single area with this sequence number, and its stored
        // marker_name must be the new one.
        val stored = call("api_v2", "cmd" to "getUserCustomArea", "custom_marker_seq" to seq, "fetch_all" to "false")
        assertEquals("North knob", Util.getStringFromJsonObject(Util.getJsonObjectFromJsData(stored, "data"), "marker_name"))
        // once the map has drawn the new name, a tap on it opens its card under that name
        val areas = map.mapboxMap!!.style!!.getSourceAs<com.mapbox.mapboxsdk.style.sources.GeoJsonSource>("Custom Area PG")!!
        // Waits until the map's area source has redrawn under the new name, so the tap below hits
        // the updated feature.
        TestBackend.waitUntil { areas.querySourceFeatures(null).any { it.getStringProperty("marker_name") == "North knob" } }
        // The current value is kept so the wait can spot a new one by identity (!==), even if its
        // content is equal.
        val opened = areaVm.getClickedCustomAreaJson().value
        // Inside the triangle: at latitude 38.835 it spans longitudes -107.1975 to -107.1825.
        map.mapboxMap!!.performMapClick(LatLng(38.835, -107.19))
        TestBackend.waitUntil { areaVm.getClickedCustomAreaJson().value !== opened }
        // After reopening from the map, the card still shows the new name.
        assertEquals("North knob", name.text.toString())

        // an empty name is refused on the phone
        view.findViewById<View>(R.id.ivEditName).performClick()
        renameInLatestDialog("", android.app.AlertDialog.BUTTON_POSITIVE)
        TestBackend.waitUntil { ShadowToast.getTextOfLatestToast() != null }
        // An empty name is refused with this toast, in contrast to the waypoint card's error
        // string resource.
        assertEquals("Name can not be empty.", ShadowToast.getTextOfLatestToast())
    }
}
