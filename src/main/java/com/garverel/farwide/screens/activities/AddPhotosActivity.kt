/*
 * Shows previews of the photo URIs passed in by intent, lets the user attach a location picked in
 * FindLocationActivity and, in album mode, an album name, then uploads every decoded photo as JPEG
 * bytes in one request with caption, album name and location. onCreate reads the extras and wires
 * the listeners. The add button leads to uploadPhotos, which first calls createImageData to refill
 * imageDataArray and then sends it, and the reply decides which dialog appears. The loading
 * overlay is shown when an upload starts and is hidden when there is no data or after the reply is
 * handled. Results sent back to the caller reuse the activity's launching intent with a
 * finishActivityFlag extra.
 */
package com.garverel.farwide.screens.activities

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.text.Layout
import android.text.SpannableString
import android.text.style.AlignmentSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout

import com.bumptech.glide.Glide
import com.garverel.farwide.BackendAPIController
import com.garverel.farwide.BackendApiHandler
import com.garverel.farwide.R
import com.garverel.farwide.Util

import java.io.ByteArrayOutputStream

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonConfiguration
import kotlinx.serialization.json.JsonObject

import timber.log.Timber

class AddPhotosActivity : AppCompatActivity() {

    /**
     * Replaced in onCreate by the "selectedPhotos" extra, so it is null when the caller passed no
     * such extra; every use below checks for null or empty first.
     */
    private var selectedPhotos: Array<String>? = arrayOf()
    private val service = BackendApiHandler()
    private val apiController = BackendAPIController(service)

    private val _FIND_LOCATION_REQUEST_CODE = 1
    /**
     * In album mode the album name field is visible and must be filled before an upload is
     * allowed; otherwise the field is hidden and its empty text is still sent.
     */
    private var isAlbum = false

    /**
     * Holds one JPEG byte array per decoded photo, in the order of selectedPhotos. It is cleared
     * and rebuilt on every upload attempt and handed directly to the upload call.
     */
    private var imageDataArray = ArrayList<ByteArray>()
    private lateinit var searchLocationLayout: ConstraintLayout
    private lateinit var locationAddedLayout: ConstraintLayout
    private lateinit var tvLocation: TextView
    private lateinit var loading: FrameLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_photos)
        supportActionBar?.hide()

        selectedPhotos = intent.getStringArrayExtra("selectedPhotos")
        isAlbum = intent.getBooleanExtra("isMultiSelectionEnabled", false)

        searchLocationLayout = findViewById(R.id.searchLocationLayout)
        locationAddedLayout = findViewById(R.id.locationAddedLayout)
        tvLocation = findViewById(R.id.tvLocation)
        val ivRemove : ImageView = findViewById(R.id.ivRemoveLocation)
        val tvAddButton : TextView = findViewById(R.id.tvAddButton)
        val etAlbumName : EditText = findViewById(R.id.etAlbumName)
        val ivClose : ImageView = findViewById(R.id.ivClose)
        val ivLoader : ImageView = findViewById(R.id.ivLoader)
        loading = findViewById(R.id.loading)
        Glide.with(this).load(R.drawable.loader).into(ivLoader);

        if(isAlbum){
            etAlbumName.visibility = View.VISIBLE
        }
        else {
            etAlbumName.visibility = View.GONE
        }

        // Previews are drawn only for a non-null, non-empty selection, so the preview views keep
        // their layout defaults otherwise.
        selectedPhotos?.let {
            if (it.isNotEmpty()){
                loadImagePreview(it)
            }
        }

        searchLocationLayout.setOnClickListener {
            val intent = Intent(applicationContext, FindLocationActivity::class.java)
            // The picked location comes back through onActivityResult under this same Util request
            // code.
            startActivityForResult(intent, Util._FIND_LOCATION_REQUEST_CODE)
        }

        // Clearing tvLocation matters because uploadPhotos reads its text as media_address, so
        // after removal an empty address is sent.
        ivRemove.setOnClickListener {
            searchLocationLayout.visibility = View.VISIBLE
            locationAddedLayout.visibility = View.GONE
            tvLocation.text = ""
        }

        tvAddButton.setOnClickListener {
            // The tap does anything only when Util.checkSetKeyTimeout returns true for this key
            // and 1000.
            if (Util.checkSetKeyTimeout("tvAddButton",1000)) {
                if(isAlbum){
                    val albumName: String = etAlbumName.text.toString()
                    if (albumName.isNotEmpty()) {
                        uploadPhotos()
                    } else {
                        showAlertDialog("Album name can not be empty", "Please provide an album name.", false)
                    }
                }
                else{
                    uploadPhotos()
                }
            }
        }

        // Both exits return RESULT_OK. This one sets finishActivityFlag to false, while the
        // invisible view below sets it to true, so the caller can tell the two apart.
        ivClose.setOnClickListener {
            intent.putExtra("finishActivityFlag", false)
            setResult(Activity.RESULT_OK, intent)
            finish()
        }

        val tvInvisible : TextView = findViewById(R.id.tvInvisible)
        tvInvisible.setOnClickListener{
            intent.putExtra("finishActivityFlag", true)
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
    }

    /**
     * Opens the picker with the current album mode and does not wait for a result.
     */
    private fun showImagePicker(){
        val intent = Intent(applicationContext, PhotoPickerActivity::class.java)
        intent.putExtra("isMultiSelectionEnabled", isAlbum)
        startActivity(intent)
    }

    /**
     * Centers the title and message with AlignmentSpan over each whole string. The neutral button
     * is looked up only after show(), because an AlertDialog creates its button views when it is
     * shown. The button then gets weight 1, centered gravity and side margins of 100, and the
     * second child of its parent layout is hidden.
     */
    private fun showAlert(strTitle: String?, strMessage: String?, closeActivityFlag: Boolean) {
        if (isFinishing) return
        var tmpBuilder: AlertDialog.Builder? = AlertDialog.Builder(this@AddPhotosActivity)
        val str1 = SpannableString(strTitle)
        str1.setSpan(AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, str1.length, 0)
        tmpBuilder!!.setTitle(str1)
        val str2 = SpannableString(strMessage)
        str2.setSpan(AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, str2.length, 0)
        tmpBuilder.setMessage(str2)
        tmpBuilder.setCancelable(true)
        tmpBuilder.setNeutralButton(android.R.string.ok) { dialog, which ->
            dialog.cancel()
            if (closeActivityFlag) {
                intent.putExtra("finishActivityFlag", true)
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
        }

        val tmpAlertDialog = tmpBuilder.create()
        tmpAlertDialog.show()
        tmpBuilder = null
        val buttonOk = tmpAlertDialog.getButton(DialogInterface.BUTTON_NEUTRAL)
        val layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
        )
        layoutParams.weight = 1F
        layoutParams.gravity = Gravity.CENTER
        layoutParams.setMargins(100, 0, 100, 0)
        val parent = buttonOk.parent as LinearLayout
        parent.getChildAt(1).visibility = View.GONE
        buttonOk.layoutParams = layoutParams
    }

    // Show alert dialog with messages.
    private fun showAlertDialog(title: String, msg: String, closeActivityFlag: Boolean) {
        // Showing a dialog on an activity that is already finishing is skipped.
        if (isFinishing) return
        val alertDialogBuilder = android.app.AlertDialog.Builder(this)
        alertDialogBuilder.setTitle(title)
        alertDialogBuilder.setMessage(msg)
        // The OK button finishes the screen with finishActivityFlag true only when
        // closeActivityFlag is set; otherwise it just dismisses the dialog.
        alertDialogBuilder.setPositiveButton(R.string.str_ok) { dialog, which ->
            if (closeActivityFlag){
                intent.putExtra("finishActivityFlag", true)
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
        }
        var dialog: android.app.AlertDialog = alertDialogBuilder.create()

        // The dialog is not cancelable, so OK is the only way out and the close decision above
        // always runs.
        dialog.setCancelable(false)
        // Button margins are set in the show listener because the positive button exists only once
        // the dialog is shown.
        dialog.setOnShowListener { dialogInterface: DialogInterface ->
            val context: Context = this
            val window: Window? = (dialogInterface as android.app.AlertDialog).window
            val button: Button = dialogInterface.getButton(DialogInterface.BUTTON_POSITIVE)
            val layoutParams: LinearLayout.LayoutParams= LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            layoutParams.setMargins(20, 0, 20, 0)
            button.layoutParams = layoutParams
        }
        dialog.show()
    }

    /**
     * Fills the four preview views in order and stops after the last one. For example, with 6 URIs
     * index 3 fills ivPreview4, 3+1 equals 4, and the loop breaks, so the 5th and 6th photos get
     * no preview. With exactly one photo, the first view's params are set to MATCH_PARENT in both
     * directions.
     */
    private fun loadImagePreview(selectedPhotos: Array<String>) {
        for ((index, photoUri) in selectedPhotos.withIndex()) {
            val imageView = findViewById<ImageView>(arrImgViewIds[index])
            imageView.visibility = View.VISIBLE
            imageView.setImageURI(Uri.parse(photoUri))
            if (index+1 == arrImgViewIds.size) {
                break
            }
        }
        if(selectedPhotos.size == 1){
            val imageView = findViewById<ImageView>(arrImgViewIds[0])
            val layoutParams = imageView.layoutParams as ConstraintLayout.LayoutParams
                layoutParams.height = ConstraintLayout.LayoutParams.MATCH_PARENT
                layoutParams.width = ConstraintLayout.LayoutParams.MATCH_PARENT
        }
    }

    private val arrImgViewIds = arrayOf<Int>(R.id.ivPreview1, R.id.ivPreview2, R.id.ivPreview3, R.id.ivPreview4)

    private fun createImageData() {
        // A null or empty selection leaves imageDataArray untouched, but uploadPhotos then still
        // finds it empty and sends nothing.
        if (selectedPhotos.isNullOrEmpty()) return

        imageDataArray.clear()

        // One try around the whole loop: the first photo that fails to decode stops the rest, the
        // user is told, and nothing is uploaded.
        try {
            selectedPhotos?.forEach { photoUri ->
                val uri:Uri = Uri.parse(photoUri)
                // On Q and above the bitmap is decoded with ImageDecoder. Older versions use
                // MediaStore.getBitmap and are the only case passed through
                // Util.rotateImageIfRequired, because API 29 is Q.
                var bitmap: Bitmap? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    val source: ImageDecoder.Source = ImageDecoder.createSource(getContentResolver(), uri)
                    ImageDecoder.decodeBitmap(source)
                } else {
                    MediaStore.Images.Media.getBitmap(getContentResolver(), uri)
                }
                // A null bitmap is skipped without error, so the array can hold fewer entries than
                // the selection.
                if (bitmap != null) {
                    if (Build.VERSION.SDK_INT < 29) {
                        bitmap = Util.rotateImageIfRequired(this, bitmap, uri)
                    }
                    val stream = ByteArrayOutputStream()
                    // Each bitmap is compressed to JPEG at quality 93 into a fresh stream.
                    bitmap?.compress(Bitmap.CompressFormat.JPEG, 93, stream)
                    val imageData = stream.toByteArray()

                    imageDataArray.add(imageData)
                }
            }
        }
        catch(e: Exception){
            Timber.e("%s", e.message)
            imageDataArray.clear()
            showAlertDialog("Error", "One of the selected photos could not be read.", false)
        }

    }

    private fun uploadPhotos() {
        // The overlay goes up before decoding, since decoding runs on this thread and can take a
        // while for several photos.
        loading.visibility = View.VISIBLE

        createImageData()
        // Nothing decoded (no photos, or one of them failed), so there is nothing to send.
        if (imageDataArray.isEmpty()){
            loading.visibility = View.GONE
            return
        }

        if (!Util.checkSetKeyTimeout("uploadMultiPhotos", 1000)) return

        val etAlbum:EditText = findViewById(R.id.etAlbumName)
        val etCaption:EditText = findViewById(R.id.etCaption)
        val albumName:String = etAlbum.text.toString()
        val mediaCaption:String = etCaption.text.toString()
        val mediaAddress:String = tvLocation.text.toString()

        // The cmd and params strings are sent verbatim. The album name is read from the field even
        // when it is hidden, and the address is whatever tvLocation shows, which is empty when no
        // location was added.
        val params = mutableMapOf<String, String>(
            "cmd" to "addUserPrivatePhotos",
            "params" to "[[\"l\",1480,1480,93,0],[\"m\",660,660,93,0],[\"t\",200,200,93,0]]",
            "album_name" to albumName,
            "media_caption" to mediaCaption,
            "media_address" to mediaAddress
        )

        // The callback parses the response and reads errorCode with a default of -1, so a missing
        // key or unparsable reply counts as a failure. Code 0 shows a success dialog that closes
        // the screen with finishActivityFlag true.
        apiController.uploadMultipleImages(
            path = "api_v2",
            params = params,
            imageDataArray = imageDataArray,
            requestTag = "AlbumPhotoUpload"
            ) { response ->
                Json(JsonConfiguration.Stable)
                var json: JsonObject? = null
            json = Util.convertStringToJson(response)
            var errorCode = Util.getIntFromJsData(json, "errorCode", -1)

            if (errorCode == 0) {
                showAlertDialog("Upload Successful", "Media uploaded successfully.", true)
            }
                else {
                    // Show error message.
                    var showMsg: String = Util.getStringFromJsonObject(json, "errorMsg")
                    if (showMsg.length == 0) showMsg = "Unexpected Error"
                    showAlertDialog("Error", showMsg, false)
                }
            // The overlay is hidden after either branch has queued its dialog.
            loading.visibility = View.GONE
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only a RESULT_OK from the location screen is handled. A missing or empty LOCATION brings
        // back the search row instead of the added-location row.
        if (requestCode == Util._FIND_LOCATION_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            val location: String? = data?.getStringExtra("LOCATION")
                if(location.isNullOrEmpty()) {
                    searchLocationLayout.visibility = View.VISIBLE
                    locationAddedLayout.visibility = View.GONE
                }
                else {
                    searchLocationLayout.visibility = View.GONE
                    locationAddedLayout.visibility = View.VISIBLE
                    tvLocation.text = location
                }
        }
    }

    override fun onResume() {
        super.onResume()
    }
}
