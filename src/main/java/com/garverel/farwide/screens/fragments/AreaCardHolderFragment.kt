package com.garverel.farwide.screens.fragments

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.github.mikephil.charting.charts.BarChart
import com.google.android.material.button.MaterialButton
import com.google.android.material.tabs.TabLayout
import com.garverel.farwide.BackendAPIController
import com.garverel.farwide.BackendApiHandler
import com.garverel.farwide.customviews.CameraPermissionsHandler
import com.garverel.farwide.customviews.PhotoSliderDialog
import com.garverel.farwide.customviews.TakePicture
import com.garverel.farwide.screens.adapters.PhotoVideoSliderAdapter
import com.garverel.farwide.screens.mapview.MapViewModel
import com.garverel.farwide.screens.viewmodels.AreaCardHolderViewModel
import com.garverel.farwide.screens.viewmodels.AreaSeasonInfo
import com.garverel.farwide.screens.viewmodels.HuntingHarvestData
import com.garverel.farwide.screens.viewmodels.PhotoVideoThumbNail
import com.garverel.farwide.screens.viewmodels.SearchResultViewModel
import java.io.ByteArrayOutputStream
import kotlinx.serialization.json.JsonObject

/**
 * Fragment showing an area card. Photos taken or picked by the user are
 * uploaded and added to the front of the photo slider.
 */
class AreaCardHolderFragment : Fragment(), PhotoSliderDialog.AreaCardDialogListener {

    private var themeColorId: Int = 0

    private lateinit var progressBar: FrameLayout

    private lateinit var ivLoader: ImageView

    private lateinit var tvNoteContent: TextView

    private lateinit var tvNoteButtonCaption: TextView

    private lateinit var areaDataSourceSpinner: Spinner

    private lateinit var seasonNamesTabLayout: TabLayout

    private lateinit var seasonDatesViewPager: ViewPager

    private lateinit var relatedAreaCardsRecyclerView: androidx.recyclerview.widget.RecyclerView

    private lateinit var photoVideoSlider: androidx.recyclerview.widget.RecyclerView

    private lateinit var barChart: BarChart

    private lateinit var tvHarvestDisclaimer: TextView

    private lateinit var btnRedirectToAd: MaterialButton

    private lateinit var ivWebAdImage: ImageView

    private lateinit var ivAdThumbNail: ImageView

    private lateinit var ivAdBanner: ImageView

    private lateinit var permissionsManager: CameraPermissionsHandler

    private val areaSeasonsList = ArrayList<AreaSeasonInfo>()

    private val relatedAreas = ArrayList<JsonObject>()

    private var harvestDataMap: Map<String, Map<String, HuntingHarvestData>> = mutableMapOf()

    private lateinit var appContext: Context

    lateinit var mapViewModel: MapViewModel

    private var sourceFromDeepLink: Boolean = false

    private var maxTextContentLength = 0

    private val service = BackendApiHandler()

    private val apiController = BackendAPIController(service)

    private var selectedAreaSource: String = ""
    private var selectedSeasonSource: String = ""

    private lateinit var viewModel: AreaCardHolderViewModel

    private lateinit var searchResultViewModel: SearchResultViewModel

    private var cardUid: String = ""
    private var cardSubType: String = ""
    /**
     * Starts as an empty object rather than null, so reads before the card data arrives need no
     * null check.
     */
    private var cardJsonData = JsonObject(emptyMap())
    private var areaCardInfoNotReceivedFlag = false

    private var vimeoVideoId: String = ""
    var regulationUrl: String = ""
    var licenseUrl: String = ""
    var adUrl: String = ""
    var imageAdUrl: String = ""
    var webImageAdUrl: String = ""

    private lateinit var sponsoredAdContainerLayout: ConstraintLayout
    private lateinit var btnAddNoteLayout: ConstraintLayout

    /**
     * New photos are inserted at index 0, so the newest shows first and every existing entry's
     * index shifts by one.
     */
    private val areaCardPhotosList = ArrayList<PhotoVideoThumbNail>()

    private lateinit var photoVideoSliderAdapter: PhotoVideoSliderAdapter

    private lateinit var sharePhotoLayout: CardView
    private lateinit var areaFeaturesRecyclerView: RecyclerView
    private lateinit var areaFeaturesBannerSeparator: View
    private lateinit var tvReportIssue: TextView

    /**
     * Registered as a property initializer because AndroidX requires result launchers to be
     * registered before the fragment reaches STARTED. A null bitmap means nothing was captured, so
     * nothing is uploaded or added.
     */
    private val takePictureContract = registerForActivityResult(TakePicture()) { bitmap: Bitmap? ->
        if (bitmap != null) {
            // The stream is in memory only, so it holds no resource that needs closing.
            val stream = ByteArrayOutputStream()
            // The photo is compressed once to JPEG at quality 80. These bytes are both uploaded
            // and decoded for the slider, so both use the same compressed image.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream)
            val imageData: ByteArray = stream.toByteArray()

            // The slider bitmap is decoded from the uploaded JPEG bytes rather than the camera
            // bitmap, so it shows what was actually sent.
            val newPictureBitmap: Bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.size)

            // upload user taken picture
            uploadAreaCardImage(imageData)

            // add user taken picture
            areaCardPhotosList.add(0, PhotoVideoThumbNail(0, "", newPictureBitmap))

            // update photo slider
            populatePhotoVideoSlider()
        }
    }

    /**
     * Also registered at construction time. GetContent returns a null Uri when the user backs out,
     * and createImageData may return null; either case ends without uploading or changing the
     * slider.
     */
    private val pickImages = registerForActivityResult(ActivityResultContracts.GetContent()) {
        // cancel if no image was picked
        if (it == null) { return@registerForActivityResult }

        // create image data
        val resultImageData = createImageData(it) ?: return@registerForActivityResult

        // create bitmap image from data
        val resultImageBitmap: Bitmap = BitmapFactory.decodeByteArray(resultImageData, 0, resultImageData.size)

        // upload user select picture
        uploadAreaCardImage(resultImageData)

        // add user select picture
        areaCardPhotosList.add(0, PhotoVideoThumbNail(0, "", resultImageBitmap))

        // update photo slider
        populatePhotoVideoSlider()
    }

}
