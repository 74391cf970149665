/*
 * Lets the user choose between taking a photo and picking an image from the gallery, then turns
 * the chosen image into JPEG bytes and uploads it with the "uploadImage" command. On a response
 * with errorCode 0, it builds a URL from data.main and writes it as profile_pic into the stored
 * user-info JSON. It then raises a flag on the activity-scoped SearchResultViewModel so other
 * screens can react. Both image paths end in uploadToServer. mContext must be set by onAttach
 * before any click or result handler runs.
 */
package com.garverel.farwide.customviews

import android.content.Context
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.ViewModelProvider

import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.garverel.farwide.BackendAPIController
import com.garverel.farwide.BackendApiHandler
import com.garverel.farwide.R
import com.garverel.farwide.Util
import com.garverel.farwide.screens.viewmodels.SearchResultViewModel

import java.io.ByteArrayOutputStream

import org.json.JSONObject

import timber.log.Timber

class CustomBottomSheetFragment : BottomSheetDialogFragment() {
    /**
     * Set in onAttach and used for the toast, the content resolver and shared preferences; reading
     * it before attach throws because it is lateinit.
     */
    lateinit var mContext:Context
    private lateinit var searchResultViewModel : SearchResultViewModel
    var statusPic=false
    var service: BackendApiHandler = BackendApiHandler()
    var apicontroller: BackendAPIController = BackendAPIController(service)
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = layoutInflater.inflate(R.layout.select_photo_options, null)
        // Scoped to the host activity rather than this fragment, so the flag set after an upload
        // is seen by other components that get the same view model from that activity.
        searchResultViewModel = ViewModelProvider(requireActivity())[SearchResultViewModel::class.java]

        view.findViewById<TextView>(R.id.tvTakePhoto).setOnClickListener {
            takePictureContract.launch(0)
        }
        view.findViewById<TextView>(R.id.tvGallery).setOnClickListener {
            Toast.makeText(mContext, "Open Gallery", Toast.LENGTH_LONG).show()
            pickImage.launch("image/*")

            }
        view.findViewById<TextView>(R.id.tvCancel).setOnClickListener {

        }

        return view
    }
    /**
     * Registered as a property initializer, so registration happens while the fragment is
     * constructed, before it is created, as registerForActivityResult requires. A null bitmap,
     * such as from a cancelled capture, uploads nothing.
     */
    private val takePictureContract = registerForActivityResult(TakePicture()) { bitmap ->
        if (bitmap != null) {
            val stream = ByteArrayOutputStream()
            // Quality 100 keeps the full captured image; any resizing is left to the params sent
            // with the upload.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)
            val byteArray = stream.toByteArray()
            uploadToServer(byteArray)
        }
    }
    /**
     * GetContent returns a content Uri, or null if the user backs out; the log line runs in both
     * cases.
     */
    private val pickImage =
        registerForActivityResult(ActivityResultContracts.GetContent()) {uri ->
            if(uri != null){
                uploadProfileDataPic(uri)
            }
            Timber.e("PickImage%s",uri)
        }

    private fun uploadProfileDataPic(uri: Uri) {
        val array = createBytes(uri)
        if (array != null) {
            uploadToServer(array)
        }
    }

    private fun uploadToServer(byteArray: ByteArray){
        val map = mutableMapOf("cmd" to "uploadImage",
            "params" to "{\"0\":[\"main\",\"400\",\"400\",\"90\"]}")
        // The callback gets the response body as a string; a null response is ignored without
        // logging.
        apicontroller.uploadImage("api", map, byteArray,"profilePicUpload") { response ->
            if (response != null) {
                val jsnobject = Util.convertStringToJson(response)
                // A missing errorCode reads as -1, so it is treated as a failure.
                val rsp_err_code = Util.getIntFromJsData(jsnobject,"errorCode",-1)
                if (rsp_err_code == 0) {
                    val imgUrl =Util.getStringFromJsData(
                        jsnobject,arrayListOf("data"), "main",)
                    if(imgUrl.isNotEmpty()){
                        val main = "https:$imgUrl"
                        updateUserProfilePicInSharedPref(profileImageUrl = main)
                        // Set only after the preference write, so an observer that rereads
                        // user-info gets the new picture URL.
                        searchResultViewModel.setUpdateProfileDataChangedFlag(true)
                    }
                }else
                    Timber.e("ErrorMsg")
            }
        }
    }

    /**
     * Does a read-modify-write of the JSON string stored under "user-info". Only profile_pic
     * changes and all other fields are kept; if nothing is stored yet, nothing is written.
     */
    private fun updateUserProfilePicInSharedPref(profileImageUrl: String){
        val userInfoString = mContext.getSharedPreferences("user-info", Context.MODE_PRIVATE)
            .getString("user-info", "") ?: ""
        if(userInfoString.isNotEmpty()) {
            // Throws JSONException if the stored string is not a valid JSON object.
            val userInfoObject = JSONObject(userInfoString)
            userInfoObject.put("profile_pic", profileImageUrl)
            Util.addStringToSharedPref(
                mContext, "user-info", userInfoObject.toString()
            )
        }
    }

    /**
     * On API 29 and above, ImageDecoder decodes the image. Older versions use MediaStore.getBitmap
     * and then pass the result through Util.rotateImageIfRequired. Returns null only when no
     * bitmap was decoded.
     */
    private fun createBytes(uri: Uri):ByteArray?{

        val bitmap: Bitmap? =
            if (Build.VERSION.SDK_INT >= 29) {
                ImageDecoder.decodeBitmap(ImageDecoder.createSource(mContext.contentResolver, uri))
            } else {
                MediaStore.Images.Media.getBitmap(mContext.contentResolver, uri)
            }

        var byteArray : ByteArray? = null
        if (bitmap != null) {
            var tempBitmap: Bitmap? = bitmap
            if (Build.VERSION.SDK_INT < 29)
                tempBitmap = Util.rotateImageIfRequired(mContext, bitmap, uri)

            val stream = ByteArrayOutputStream()
            tempBitmap?.compress(Bitmap.CompressFormat.JPEG, 100, stream)

            byteArray = stream.toByteArray()

        }


        return byteArray
    }


    /**
     * Runs before onCreateView, so mContext is ready when the click listeners and result callbacks
     * use it.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        mContext = context
    }

}
