/*
 * Exercises the user-photo screens under Robolectric against the test backend. Each test signs in,
 * hosts a bare FragmentActivity and takes that activity's SearchResultViewModel. The addPhotos
 * helper writes a small JPEG into the cache, starts AddPhotosActivity with the extras the picker
 * would pass, presses Add and waits for the result dialog. From there a test follows the upload
 * back into the Recents tab, checks the message for an empty album name, or loads the user's saved
 * media into the view model before opening the Albums tab and deleting an album by long press.
 */
package com.garverel.farwide.screens.fragments

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.widget.EditText

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView

import com.garverel.farwide.BackendAPIController
import com.garverel.farwide.BackendApiHandler
import com.garverel.farwide.R
import com.garverel.farwide.TestBackend
import com.garverel.farwide.Util
import com.garverel.farwide.screens.activities.AddPhotosActivity
import com.garverel.farwide.screens.activities.PhotoPickerActivity
import com.garverel.farwide.screens.viewmodels.SearchResultViewModel
import com.squareup.picasso.PicassoProvider

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

import java.io.File

/** Private photos and albums (job D7): add photos through the picker's next screen, list them, delete an album. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class UserPhotosTest {
    private lateinit var activity: FragmentActivity
    private lateinit var searchVm: SearchResultViewModel

    @Before
    fun setUp() {
        // Sign-in comes before the activity is built, so every screen and backend call made in the
        // test runs for a signed-in user.
        TestBackend.signIn()
        // Picasso's context provider (library manifests are not merged)
        Robolectric.setupContentProvider(PicassoProvider::class.java, "com.garverel.farwide.com.squareup.picasso")
        activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        activity.setTheme(R.style.AppTheme)
        // Scoped to the activity. longPressedAlbumIsDeleted fills it before adding the Albums tab,
        // and after the delete it reads savedPhotosMap from this same instance.
        searchVm = ViewModelProvider(activity).get(SearchResultViewModel::class.java)
    }

    private fun photoUri(): String {
        val file = File(RuntimeEnvironment.getApplication().cacheDir, "pic${System.nanoTime()}.jpg")
        file.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        return Uri.fromFile(file).toString()
    }

    /** AddPhotosActivity as the picker starts it, its Add button pressed; returns the last dialog. */
    private fun addPhotos(albumName: String?): Pair<Activity, AlertDialog> {
        // A non-null albumName turns multi-selection on. With null, a single-photo upload is made
        // and no album field is touched.
        val intent = Intent(activity, AddPhotosActivity::class.java)
            .putExtra("selectedPhotos", arrayOf(photoUri()))
            .putExtra("isMultiSelectionEnabled", albumName != null)
        val add = Robolectric.buildActivity(AddPhotosActivity::class.java, intent).setup().get()
        // An empty string is still written to the field; albumNeedsAName relies on this to reach
        // the album-name message.
        albumName?.let { add.findViewById<EditText>(R.id.etAlbumName).setText(it) }
        // Both keys are reset to 0L before every press, so each call to addPhotos starts from the
        // same stored values.
        Util.putKeyVal("tvAddButton", 0L)
        Util.putKeyVal("uploadMultiPhotos", 0L)
        add.findViewById<View>(R.id.tvAddButton).performClick()
        // Waits for any dialog to be showing, whether it reports success or an error, and then
        // returns whichever was shown last.
        TestBackend.waitUntil { ShadowAlertDialog.getLatestDialog()?.isShowing == true }
        // The upload dialog is a framework android.app.AlertDialog, unlike the appcompat confirm
        // dialog in longPressedAlbumIsDeleted.
        return add to ShadowAlertDialog.getLatestDialog() as AlertDialog
    }

    @Test
    fun addedPhotoShowsOnTheRecentsTab() {
        val fragment = UserPhotosFragment.newInstance("Recents", "Recents")
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        val view = fragment.requireView()
        // With no photos yet, the tab shows its empty layout, and that layout is what opens the
        // picker.
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.noPhotosLayout).visibility)
        view.findViewById<View>(R.id.noPhotosLayout).performClick()
        val picker = shadowOf(activity).nextStartedActivity
        assertEquals(PhotoPickerActivity::class.java.name, picker.component?.className)
        // The default passed here is true, so a false result proves the tab set the extra to
        // false.
        assertFalse(picker.getBooleanExtra("isMultiSelectionEnabled", true))

        val (add, dialog) = addPhotos(null)
        assertEquals("Media uploaded successfully.", shadowOf(dialog).message)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // OK on the success dialog finishes AddPhotosActivity; its result carries
        // finishActivityFlag=true.
        TestBackend.waitUntil { add.isFinishing }
        assertTrue(shadowOf(add).resultIntent.getBooleanExtra("finishActivityFlag", false))

        // the picker passes photoAdded back; the tab refetches the photos
        fragment.onActivityResult(101, Activity.RESULT_OK, Intent().putExtra("photoAdded", true))
        val recycler = view.findViewById<RecyclerView>(R.id.myFarwidePhotosRecycler)
        // A null adapter counts as zero items, so the wait keeps going until the refetch has
        // filled the list.
        TestBackend.waitUntil { (recycler.adapter?.itemCount ?: 0) > 0 }
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.userPhotosLayout).visibility)
    }

    @Test
    fun albumNeedsAName() {
        val (_, dialog) = addPhotos("")
        assertEquals("Please provide an album name.", shadowOf(dialog).message)
    }

    @Test
    fun longPressedAlbumIsDeleted() {
        // Uploads into a new album "Elk 2026" and closes its success dialog with OK.
        addPhotos("Elk 2026").second.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        var result: String? = null
        // Saved media is fetched straight from the backend and handed to the view model, because
        // the Albums tab lists what searchVm holds.
        BackendAPIController(BackendApiHandler()).post("api", mutableMapOf("cmd" to "getSavedCardMediaAndPoiOfUser"), "t") { result = it }
        TestBackend.waitUntil { result != null }
        searchVm.processAndStoreUserSavedCardMediaAndPoiData(Util.getJsonObjectFromJsData(Util.convertStringToJson(result), "data"))

        val fragment = UserPhotosFragment.newInstance("Albums", "Albums")
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        val recycler = fragment.requireView().findViewById<RecyclerView>(R.id.myFarwidePhotosRecycler)
        // Measure and layout create the view holders. Without them,
        // findViewHolderForAdapterPosition returns null and the !! below throws.
        recycler.measure(0, 0); recycler.layout(0, 0, 1000, 200)
        val covers = recycler.adapter!!.itemCount
        // Assumes the covers follow savedPhotosMap's key order with "__home" left out. For
        // example, keys [__home, Trip, Elk 2026] filter to [Trip, Elk 2026], giving position 1.
        // first throws if no cover matches.
        val position = (0 until covers).first { searchVm.savedPhotosMap.keys.filter { it != "__home" }[it] == "Elk 2026" }
        recycler.findViewHolderForAdapterPosition(position)!!.itemView.performLongClick()
        val confirm = ShadowAlertDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Done once the adapter holds exactly one cover fewer than before the long press.
        TestBackend.waitUntil { recycler.adapter!!.itemCount == covers - 1 }
        assertFalse(searchVm.savedPhotosMap.containsKey("Elk 2026"))
    }
}
