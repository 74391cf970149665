/*
 * Exercises collection creation on the signed-in main screen under Robolectric with TestBackend.
 * Both tests open a create-collection sheet, name and submit it through `createCollection`, then
 * poll a RecyclerView with `row` until the new name appears. `sheet` reads each bottom sheet's
 * behaviour from Util's registry so its state can be checked. The first test opens the new row
 * from Explore's list and checks the details sheet's name. The second taps a map area, creates the
 * collection from the card's save sheet, taps its row, and checks the view model and the row's
 * bookmark icon.
 */
package com.garverel.farwide.screens.activities

import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.garverel.farwide.R
import com.garverel.farwide.TestBackend
import com.garverel.farwide.Util
import com.garverel.farwide.screens.mapview.MapFragment
import com.garverel.farwide.screens.viewmodels.SearchResultViewModel
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Collections from the app's start (D2, D3, D4): Explore's create button, then the new collection opened from Explore's list; a map-tapped card saved into a collection created from its save sheet. */
@RunWith(RobolectricTestRunner::class)
class MainCollectionsTest {
    /**
     * The cast throws if the name is not registered or holds another type.
     */
    private fun sheet(name: Util.FarwideBottomSheets) = Util.getVal(name.sheetName) as BottomSheetBehavior<*>

    /** Names [name] in the open create-collection sheet and creates it. */
    private fun createCollection(main: MainActivity, name: String) {
        // Looked up on the activity, so the create sheet must already be inflated before the name
        // is typed.
        val create = main.findViewById<View>(R.id.createCollectionFragment)
        create.findViewById<EditText>(R.id.etCollectionName).setText(name)
        create.findViewById<View>(R.id.tvCreateCollection).performClick()
    }

    /** Waits until [list] shows the collection [name], then returns its row. */
    private fun row(list: RecyclerView, name: String): View {
        // Assigned inside the polling lambda, so the row from the successful poll is what gets
        // returned.
        var row: View? = null
        TestBackend.waitUntil {
            // Layout is redone on each poll because new rows arrive only after the backend
            // answers. Rows past 3000 pixels are not attached children and cannot be found.
            list.measure(0, 0); list.layout(0, 0, 1000, 3000)
            row = (0 until list.childCount).map { list.getChildAt(it) }
                .firstOrNull { it.findViewById<TextView>(R.id.tvCollectionName).text.toString() == name }
            row != null
        }
        return row!!
    }

    @Test
    fun createACollectionThenOpenIt() {
        TestBackend.signIn()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val name = "Elk camp " + System.nanoTime() % 10000
        main.findViewById<View>(R.id.createCollectionBtnLayout).performClick()
        TestBackend.waitUntil { sheet(Util.FarwideBottomSheets.CREATE_COLLECTION_BOTTOMSHEET).state == BottomSheetBehavior.STATE_EXPANDED }
        createCollection(main, name)

        val row = row(main.findViewById(R.id.savedCollectionsRecycler), name)
        // Explore's sheet must settle at half height before the row is tapped.
        TestBackend.waitUntil { sheet(Util.FarwideBottomSheets.EXPLORE_NAV_BOTTOMSHEET).state == BottomSheetBehavior.STATE_HALF_EXPANDED }
        row.performClick()
        TestBackend.waitUntil { sheet(Util.FarwideBottomSheets.COLLECTION_DETAILS_BOTTOMSHEET).state == BottomSheetBehavior.STATE_HALF_EXPANDED }
        assertEquals(name, main.findViewById<View>(R.id.collectionViewFragment).findViewById<TextView>(R.id.tvCollectionName).text.toString())
    }

    @Test
    fun saveAMapTappedCardIntoACollectionCreatedFromItsSaveSheet() {
        TestBackend.signIn()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val map = main.supportFragmentManager.findFragmentById(R.id.mapFragment) as MapFragment
        // Waits for the style to load fully, not just for the map object.
        TestBackend.waitUntil { map.mapboxMap?.style?.isFullyLoaded == true }
        map.mapboxMap!!.moveCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.Builder().target(LatLng(38.9, -107.3)).zoom(10.0).build()))
        map.mapboxMap!!.performMapClick(LatLng(38.9, -107.3))
        val card = main.findViewById<View>(R.id.areaCardFragment)
        // The card is used only once the tapped area's name is shown.
        TestBackend.waitUntil { card.findViewById<TextView>(R.id.tvAreaName).text.toString() == "GMU 54 West Elk" }
        card.findViewById<View>(R.id.btnSaveLayout).performClick()
        val save = main.findViewById<View>(R.id.saveCardFragment)
        save.findViewById<View>(R.id.createCollectionBtnLayout).performClick()
        val name = "Rut " + System.nanoTime() % 10000
        createCollection(main, name)

        // the new collection is listed in the save sheet (D3), and a tap on it saves the card there (D2)
        val list = save.findViewById<RecyclerView>(R.id.savedCollectionsRecycler)
        row(list, name).performClick()
        val vm = ViewModelProvider(main)[SearchResultViewModel::class.java]
        // The view model is the activity's own instance, obtained through
        // `ViewModelProvider(main)`. `first` throws if the new name is missing from its collection
        // list.
        val seq = vm.getCollectionNamesList().first { it.collectionName == name }.collectionSeq
        // The save counts as done once the area's uid set holds the new collection's seq.
        TestBackend.waitUntil { vm.getUidCollectionsSet("COH54__1").contains(seq) }
        // The row's icon must have been created from the filled bookmark drawable.
        assertEquals(R.drawable.bookmark_fill_1, shadowOf(row(list, name).findViewById<ImageView>(R.id.ivSaved).drawable).createdFromResId)
    }
}
