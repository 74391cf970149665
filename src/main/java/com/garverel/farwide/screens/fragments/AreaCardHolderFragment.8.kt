package com.garverel.farwide.screens.fragments

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.garverel.farwide.BackendAPIController
import com.garverel.farwide.BackendServiceInterface
import com.garverel.farwide.R
import com.garverel.farwide.Util
import com.garverel.farwide.customviews.CameraPermissionsHandler
import com.garverel.farwide.customviews.CustomSpannable
import com.garverel.farwide.customviews.PhotoSliderDialog
import com.garverel.farwide.screens.adapters.PhotoVideoSliderAdapter
import com.garverel.farwide.screens.viewmodels.AreaCardHolderViewModel
import com.garverel.farwide.screens.viewmodels.PhotoVideoThumbNail
import com.garverel.farwide.screens.viewmodels.SearchResultViewModel
import org.json.JSONObject

class AreaCardHolderFragment : Fragment(), PhotoSliderDialog.AreaCardDialogListener {


    private lateinit var searchResultViewModel: SearchResultViewModel
    internal lateinit var viewModel: AreaCardHolderViewModel
    private lateinit var photoVideoSliderAdapter: PhotoVideoSliderAdapter
    private lateinit var tvNoteButtonCaption: TextView
    private lateinit var tvNoteContent: TextView

    private lateinit var pickImages: ActivityResultLauncher<String>

    val apiController = BackendAPIController(service as BackendServiceInterface)


    private fun addClickablePartTextViewResizable(
        strSpanned: Spanned, tv: TextView,
        maxLine: Int, spanableText: String, viewMore: Boolean
    ): SpannableStringBuilder {
        val str = strSpanned.toString()
        val ssb = SpannableStringBuilder(strSpanned)
        // Only the first occurrence of spanableText becomes clickable, because the span bounds
        // come from indexOf.
        if (str.contains(spanableText)) {
            ssb.setSpan(object : CustomSpannable(false) {
                override fun onClick(widget: View) {
                    // A viewMore link expands the view with no line limit and a "See Less" link.
                    // Otherwise it collapses the view to 3 lines with a "See More" link. Both
                    // states rebuild from tv.tag.
                    if (viewMore) {
                        tv.layoutParams = tv.layoutParams
                        tv.setText(tv.tag.toString(), TextView.BufferType.SPANNABLE)
                        tv.invalidate()
                        makeTextViewResizable(tv, -1, "See Less", false)
                    } else {
                        tv.layoutParams = tv.layoutParams
                        tv.setText(tv.tag.toString(), TextView.BufferType.SPANNABLE)
                        tv.invalidate()
                        makeTextViewResizable(tv, 3, "See More", true)
                    }
                }
            }, str.indexOf(spanableText), str.indexOf(spanableText) + spanableText.length, 0)
        }
        return ssb
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == 152) {
            if (resultCode == Activity.RESULT_OK) {
                val areaNote = data?.getStringExtra("NOTE_U")
                // A missing or empty note hides the note section and flags the collection for a
                // refresh. A non-empty note shows the section, stores it and switches the caption
                // to edit.
                if (areaNote.isNullOrEmpty()) {
                    val areaNoteSectionLayout =
                        requireView().findViewById<ConstraintLayout>(R.id.areaNoteSectionLayout)
                    areaNoteSectionLayout.visibility = View.GONE
                    searchResultViewModel.setRefreshCollectionDataFlag(true)
                } else {
                    val areaNoteSectionLayout =
                        requireView().findViewById<ConstraintLayout>(R.id.areaNoteSectionLayout)
                    areaNoteSectionLayout.visibility = View.VISIBLE
                    tvNoteContent.text = areaNote
                    viewModel.setAreaNote(areaNote)
                    tvNoteButtonCaption.text = resources.getString(R.string.str_edit_note)
                }
            }
        }
    }

    private lateinit var takePictureContract: ActivityResultLauncher<Int>
    private lateinit var permissionsManager: CameraPermissionsHandler

    private fun showPhotoSourceSelectionBottomSheetDialog() {
        // Without camera permission this call only requests it and returns, so the sheet is not
        // shown until the next tap.
        if (!permissionsManager.hasCameraPermission()) {
            permissionsManager.requestCameraPermission()
            return
        }

        val dialogView = layoutInflater.inflate(R.layout.select_photo_options, null)
        val dialog =
            BottomSheetDialog(requireContext(), R.style.BottomSheetDialog)
        dialog.setContentView(dialogView)
        dialogView.findViewById<TextView>(R.id.tvTakePhoto).setOnClickListener {
            dialog.dismiss()
            takePictureContract.launch(0)
        }

        dialogView.findViewById<TextView>(R.id.tvGallery).setOnClickListener {
            Toast.makeText(context, "Open Gallery", Toast.LENGTH_SHORT).show()
            dialog.dismiss()
            pickImages.launch("image/*")
        }

        dialogView.findViewById<TextView>(R.id.tvCancel).setOnClickListener {
            Toast.makeText(context, "Cancelled", Toast.LENGTH_SHORT).show()
            dialog.dismiss()
        }

        // The sheet can't be dismissed by back or outside taps, only by one of its three options.
        dialog.setCancelable(false)
        dialog.show()
    }

    private val areaCardPhotosList = arrayListOf<PhotoVideoThumbNail>()

    private fun createImageData(uri: Uri): ByteArray? {
        var imageData: ByteArray? = null
        // openInputStream may return null, and then this returns null. use closes the buffered
        // stream when reading ends, even on failure.
        val inputStream = requireContext().contentResolver.openInputStream(uri)
        inputStream?.buffered()?.use { ins ->
            imageData = ins.readBytes()
        }
        return imageData
    }

    private fun uploadAreaCardImage(imageData: ByteArray) {
        // A single image is wrapped in a list because uploadMultipleImages takes a list of byte
        // arrays.
        val imagesList = arrayListOf<ByteArray>(imageData)
        val paramsMap = mutableMapOf<String, String>()
        paramsMap["cmd"] = "uploadAreaCardImages"
        paramsMap["params"] = "[[\"l\",1480,1480,93,0],[\"m\",660,660,93,0],[\"t\",200,200,93,0]]"
        paramsMap["uid"] = viewModel.selectedCardUid.toString()
        apiController.uploadMultipleImages(
            "api",
            paramsMap,
            imagesList,
            "uploadAreaCardImages"
        ) {
            if (!it.isNullOrEmpty()) {
                val responseObject = JSONObject(it)
                var errorCode = -1
                try {
                    errorCode = responseObject["errorCode"] as Int
                } catch (e: Exception) {

                }

                // errorCode stays -1 when the field is missing or not an Int, so any response
                // without a numeric zero errorCode is dropped and the slider is left unchanged.
                if (errorCode != 0) return@uploadMultipleImages

                // The upload callback can arrive after the fragment is detached, so the slider is
                // only touched while it is still added.
                if (isAdded) {
                    val dataObject = responseObject.getJSONObject("data")
                    if (dataObject.has("imageUrl")) {
                        // Any failure in this block, including removeAt(0) on an empty list, is
                        // caught and leaves the slider as it was.
                        try {
                            val imageURL = dataObject.getString("imageUrl")
                            // Replace the first slider item with the uploaded image
                            areaCardPhotosList.removeAt(0);
                            areaCardPhotosList.add(0,PhotoVideoThumbNail(0,imageURL,null,true));
                            populatePhotoVideoSlider()

                        } catch (e: Exception) {
                        }
                    }
                }
            }
        }
    }

    override fun onFinishDialog(deletedPhotosSet: Set<PhotoVideoThumbNail>) {
        // Nothing is refreshed when no photos were deleted.
        if (deletedPhotosSet.isEmpty()) return

        for (photo in deletedPhotosSet) {
            try {
                areaCardPhotosList.remove(photo)
            } catch (e: Exception) {
            }
        }

        // An emptied list switches to the empty-state layout instead of refreshing the adapter.
        if (areaCardPhotosList.isEmpty())
            showNoAreaCardPhotosLayout()
        else
            photoVideoSliderAdapter.notifyDataSetChanged()
    }


    fun startEmailIntent(emailId: String, subject: String) {
        val encodedBody = Util.getEmailBody(requireContext())
        // Subject and body are encoded with Uri.encode so that characters like & or ? can't split
        // the mailto query. For example, "a&b" becomes "a%26b". emailId is used as given.
        val uriText =
            "mailto:" + emailId +
                    "?subject=" + Uri.encode(subject) +
                    "&body=" + Uri.encode(encodedBody)
        // SENDTO with mailto data targets email apps only. If none is installed, the error message
        // is shown in a toast.
        val emailIntent = Intent(Intent.ACTION_SENDTO)
        emailIntent.setData(Uri.parse(uriText))
        try {
            startActivity(emailIntent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(context, e.message, Toast.LENGTH_LONG).show()
        }
    }

}
