package com.garverel.farwide.screens.fragments

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.github.mikephil.charting.charts.CombinedChart
import com.google.android.material.button.MaterialButton
import com.garverel.farwide.BackendAPIController
import com.garverel.farwide.BackendApiHandler
import com.garverel.farwide.customviews.CameraPermissionsHandler
import com.garverel.farwide.customviews.PhotoSliderDialog
import com.garverel.farwide.customviews.TakePicture
import com.garverel.farwide.screens.adapters.PhotoVideoSliderAdapter
import com.garverel.farwide.screens.mapview.MapViewModel
import com.garverel.farwide.screens.viewmodels.AreaCardHolderViewModel
import com.garverel.farwide.screens.viewmodels.PhotoVideoThumbNail
import com.garverel.farwide.screens.viewmodels.SearchResultViewModel
import java.io.ByteArrayOutputStream
import kotlinx.serialization.json.JsonObject

/**
 * Implements the dialog listener so a PhotoSliderDialog can report back to this fragment.
 */
class POICardHolderFragment: Fragment(), PhotoSliderDialog.AreaCardDialogListener {

    private lateinit var appContext: Context
    private lateinit var areaCardViewModel: AreaCardHolderViewModel
    private lateinit var btnAddNoteLayout: ConstraintLayout
    private lateinit var btnGetDirections: MaterialButton
    private lateinit var btnSaveLayout: ConstraintLayout
    private lateinit var btnShareLayout: ConstraintLayout
    private lateinit var btnSharePhotosLayout: ConstraintLayout
    private lateinit var ivAdThumbNail: ImageView
    private lateinit var ivCloseBtn: ImageView

    lateinit var ivLoader: ImageView
    private lateinit var ivSaveCard: ImageView
    lateinit var mapViewModel: MapViewModel
    private lateinit var progressBar: FrameLayout
    private lateinit var permissionsManager: CameraPermissionsHandler
    private lateinit var photoVideoSlider: RecyclerView
    private lateinit var photoVideoSliderAdapter: PhotoVideoSliderAdapter
    private lateinit var poiCardContentLayout: ConstraintLayout
    private lateinit var poiNoteSectionLayout: ConstraintLayout
    private lateinit var searchResultViewModel: SearchResultViewModel
    private lateinit var sharePhotoLayout: CardView
    private var sourceFromDeepLink: Boolean = false
    var sourceFromList: Boolean = false
    private lateinit var sponsoredAdContainerLayout: ConstraintLayout
    private var themeColorId: Int = 0
    private lateinit var tvAreaName: TextView
    private lateinit var tvCFS: TextView
    private lateinit var tvDateString: TextView
    private lateinit var tvNoteBtnCaption: TextView
    private lateinit var tvNoteContent: TextView
    private lateinit var tvPOIType: TextView
    private lateinit var tvPercentValue: TextView
    private lateinit var tvReportIssue: TextView
    private lateinit var tvSaveCard: TextView
    private lateinit var tvSubtitle1: TextView
    private lateinit var tvSubtitle2: TextView
    private lateinit var tvTempDateString: TextView
    private lateinit var tvTemperature: TextView
    private lateinit var tvUpload: TextView
    private lateinit var tvUrl: TextView
    private lateinit var usgsGraph: CombinedChart
    private lateinit var usgsGraphLayout: ConstraintLayout
    private lateinit var usgsProgressBar: FrameLayout
    private lateinit var usgsTemperatureChartLayout: ConstraintLayout
    private lateinit var usgsTemperatureGraph: CombinedChart
    private lateinit var usgsWaterChartLayout: ConstraintLayout
    lateinit var usgsivLoader: ImageView

    private lateinit var viewModel: AreaCardHolderViewModel

    /**
     * Each fragment instance builds its own handler and controller when it is constructed.
     */
    private val service = BackendApiHandler()
    private val apiController = BackendAPIController(service)
    private var cardUid: String = ""
    private var cardType: String = ""
    /**
     * Starts as an empty object rather than null, so reads before card data arrives need no null
     * check.
     */
    private var cardJsData: JsonObject = JsonObject(emptyMap())

    private var vimeoVideoId: String = ""
    private val areaCardPhotosList = ArrayList<PhotoVideoThumbNail>()

    // Compresses a taken photo to JPEG, uploads it and shows it first in the slider
    private val takePictureContract = registerForActivityResult(TakePicture()) { bitmap ->
        bitmap?.let {
            // A null bitmap skips both the upload and the slider update.
            val byteArrayOutputStream = ByteArrayOutputStream()
            // Quality 80 of 100 trades some detail for a smaller upload. The same bytes go to both
            // the upload and the thumbnail.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, byteArrayOutputStream)
            val byteArray = byteArrayOutputStream.toByteArray()
            // Decoding the compressed bytes makes the slider show the same lossy JPEG that is
            // uploaded, not the full-quality capture.
            val compressedBitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.size)
            uploadAreaCardImage(byteArray)
            // Inserting at index 0 keeps the newest local photo first. Each add shifts the
            // existing entries right.
            areaCardPhotosList.add(0, PhotoVideoThumbNail(0, "", compressedBitmap))
            populatePhotoVideoSlider()
        }
    }

    // Uploads a picked image and shows it first in the slider
    private val pickImages = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->

        uri?.let {
            // A null uri, or image data that createImageData cannot produce, leaves the list and
            // slider unchanged and uploads nothing.
            createImageData(it)?.let { imageData ->
                val bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.size)
                uploadAreaCardImage(imageData)
                // Same front insertion as the camera path, so both sources order photos
                // identically.
                areaCardPhotosList.add(0, PhotoVideoThumbNail(0, "", bitmap))
                populatePhotoVideoSlider()
            }
        }

    }

}
