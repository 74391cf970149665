/*
 * Exercises area-card photos against the test backend: uploading images under a card uid, opening
 * them from a hosted card or from a map tap, deleting one's own photo through the full-screen
 * slider, and the rule that only the signed-in user's photos can be deleted. Each backend call
 * goes through a BackendAPIController whose callback stores the reply string. The test then waits
 * with TestBackend.waitUntil until that string is filled or the screen reaches the expected state.
 * The first two tests sign in before uploading, so the upload and the later reads run as that
 * user.
 */
package com.garverel.farwide.screens.fragments

import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.garverel.farwide.BackendAPIController
import com.garverel.farwide.BackendApiHandler
import com.garverel.farwide.R
import com.garverel.farwide.TestBackend
import com.garverel.farwide.Util
import com.garverel.farwide.customviews.PhotoSliderDialog
import com.garverel.farwide.screens.activities.MainActivity
import com.garverel.farwide.screens.mapview.MapFragment
import com.garverel.farwide.screens.viewmodels.AreaCardHolderViewModel
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
class CardPhotosTest {
    private val api = BackendAPIController(BackendApiHandler())

    /**
     * Returns the raw getAllPhotos reply for a card uid. It stays an unparsed string so the caller
     * can search it for a URL, and an empty string means no reply has arrived yet.
     */
    private fun photosOf(uid: String): String {
        var reply = ""
        api.post("api", mapOf("cmd" to "getAllPhotos", "uid" to uid), "t") { reply = it }
        TestBackend.waitUntil { reply.isNotEmpty() }
        return reply
    }

    @Test
    fun ownPhotoIsDeletedFromTheAreaCard() {
        TestBackend.signIn()
        var uploaded = ""
        api.uploadMultipleImages("api", mapOf("cmd" to "uploadAreaCardImages", "uid" to "COH54__1"),
            arrayListOf(byteArrayOf(1, 2, 3, 4)), "t") { uploaded = it }
        TestBackend.waitUntil { uploaded.isNotEmpty() }
        // The URL is read from data.imageUrl, defaulting to empty, and loses its "https:" prefix,
        // so the final check searches for the scheme-relative form of the address.
        val url = Util.getStringFromJsData(Util.convertStringToJson(uploaded), arrayListOf("data", "imageUrl"), "").removePrefix("https:")

        val host = CardHost(AreaCardHolderFragment())
        // The test relies on this clicked-card info to make the hosted fragment load the photos
        // for that card. The uid matches the one the image was uploaded under.
        host.cards.setClickedAreaCardInfo(Util.convertStringToJson(
            """{"uid":"COH54__1","card_id":"101","sub_type":"H","stcd":"CO","area_name":"GMU 54 West Elk"}"""))
        val slider = host.activity.findViewById<RecyclerView>(R.id.photoVideoSlider)
        // The wait needs the view holder at position 0 to exist, not only a non-zero item count,
        // because the click below needs a bound row.
        TestBackend.waitUntil { (slider.adapter?.itemCount ?: 0) > 0 && slider.findViewHolderForAdapterPosition(0) != null }
        slider.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // The row click opens a PhotoSliderDialog tagged "photo_dialog". Waiting for its view
        // means the pager's pages exist before they are looked up.
        TestBackend.waitUntil { host.activity.supportFragmentManager.findFragmentByTag("photo_dialog")?.view != null }

        val dialog = host.activity.supportFragmentManager.findFragmentByTag("photo_dialog") as PhotoSliderDialog
        val pager = dialog.requireView().findViewById<ViewPager>(R.id.photoSliderViewPager)
        // A long press on the first page's image raises a confirmation AlertDialog, and its
        // positive button confirms the delete.
        pager.getChildAt(0).findViewById<ImageView>(R.id.ivAlbumPhoto).performLongClick()
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Success is judged only by the backend. Every check fetches the card's photos again,
        // until the uploaded URL no longer appears.
        TestBackend.waitUntil { !photosOf("COH54__1").contains(url) }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aMapTappedCardShowsItsUploadedPhoto() {
        TestBackend.signIn()
        // A real 40x30 JPEG at quality 80 is encoded here, unlike the four raw bytes in the delete
        // test, because this test needs the thumbnail to end up as a BitmapDrawable. Native
        // graphics mode lets compress produce real image bytes.
        val jpeg = ByteArrayOutputStream().also { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, it) }.toByteArray()
        var uploaded = ""
        api.uploadMultipleImages("api", mapOf("cmd" to "uploadAreaCardImages", "uid" to "COF30__1"), arrayListOf(jpeg), "t") { uploaded = it }
        TestBackend.waitUntil { uploaded.isNotEmpty() }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val map = main.supportFragmentManager.findFragmentById(R.id.mapFragment) as MapFragment
        // mapboxMap and its style are nullable until the map is ready. Waiting for a fully loaded
        // style also guards the !! uses that follow.
        TestBackend.waitUntil { map.mapboxMap?.style?.isFullyLoaded == true }
        // The camera is centred on the point that is then clicked, at zoom 11, so the tap lands on
        // the card shape shown there.
        map.mapboxMap!!.moveCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.Builder().target(LatLng(38.485, -107.15)).zoom(11.0).build()))
        // the tapped shape names the card by its short uid, "COF30"; the picture is fetched through the backend setting
        map.mapboxMap!!.performMapClick(LatLng(38.485, -107.15))
        val slider = main.findViewById<View>(R.id.areaCardFragment).findViewById<RecyclerView>(R.id.photoVideoSlider)
        TestBackend.waitUntil {
            // Each check measures the slider and lays it out at 1000x200, so the RecyclerView can
            // bind row 0 once its adapter has data.
            slider.measure(0, 0); slider.layout(0, 0, 1000, 200)
            slider.findViewHolderForAdapterPosition(0)?.itemView?.findViewById<ImageView>(R.id.ivThumbNail)?.drawable is BitmapDrawable
        }
    }

    @Test
    fun onlyTheSignedInUsersPhotosMayBeDeleted() {
        // A user_seq of "7" counts as the signed-in user, so only rows carrying that value should
        // be deletable.
        Util.userSeq = "7"
        val cards = AreaCardHolderViewModel()
        // The first entry holds one URL under user_seq 7 and the second holds two URLs under
        // user_seq 8. Flattened, these give three items with allowDelete true, false, false, in
        // that order.
        cards.processAreaPhotosJsonData(Util.convertStringToJson(
            """{"errorCode":0,"data":[{"user_seq":"7","data_json":"[\"//p/1.jpg\"]"},{"user_seq":"8","data_json":"[\"//p/2.jpg\",\"//p/3.jpg\"]"}]}"""))
        assertEquals(listOf(true, false, false), cards.fetchPhotoVideoList().map { it.allowDelete })
        // An imageUrl containing a bracket would mean a data_json array string was kept whole
        // instead of being split into single URLs.
        assertFalse(cards.fetchPhotoVideoList().any { it.imageUrl!!.contains("[") })
    }
}
