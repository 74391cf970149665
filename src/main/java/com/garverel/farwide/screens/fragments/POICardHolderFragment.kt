/*
 * Shows a bottom-sheet card for a selected map point of interest. The card is first filled from a
 * small click payload and then from a full backend record. Card opens arrive through LiveData
 * observers on activity-scoped view models: getCardDetailsFromJS or the map-feature observer sets
 * cardUid and requests details, and fillAreaCardContentFromJson fills the title, note, article
 * text, photo slider and contact rows. When the record has a site_no, fetchUSGSData loads water
 * statistics and builds two MPAndroidChart combined charts, whose x axis counts hours from the
 * first reading with its hour and minute set to zero and is labelled per day by
 * CustomXAxisRenderer. Photo uploads, note edits, sharing and saving reuse cardUid, cardType and
 * areaCardPhotosList, and closePOICard clears charts and view model data before returning to the
 * previous sheet.
 */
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
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import com.bumptech.glide.Glide
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.garverel.farwide.Injection
import com.garverel.farwide.R
import com.garverel.farwide.Util
import com.garverel.farwide.screens.activities.AddNoteActivity
import com.garverel.farwide.screens.activities.VideoPlayerActivity
import com.garverel.farwide.screens.activities.WebViewActivity
import androidx.core.content.ContextCompat
import com.squareup.picasso.Picasso
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonConfiguration
import timber.log.Timber
import android.widget.Toast
import android.graphics.Color
import android.graphics.Paint
import androidx.core.content.res.ResourcesCompat
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.LegendEntry
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.CombinedData
import com.github.mikephil.charting.formatter.ValueFormatter
import com.github.mikephil.charting.renderer.XAxisRenderer
import com.github.mikephil.charting.utils.Utils
import com.garverel.farwide.customviews.USGSChartMarker
import java.time.LocalDate
import java.time.Year
import java.time.format.DateTimeFormatter
import com.github.mikephil.charting.charts.ScatterChart
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.data.ScatterData
import com.github.mikephil.charting.data.ScatterDataSet
import kotlinx.serialization.json.JsonArray
import java.time.Instant
import java.time.LocalDateTime
import java.time.temporal.ChronoUnit
import java.util.TimeZone
import android.app.Activity
import android.text.Html
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.view.ViewTreeObserver
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.garverel.farwide.customviews.CustomSpannable
import java.text.SimpleDateFormat
import java.time.ZoneId
import java.util.Date
import java.util.Locale
import android.graphics.Canvas
import android.net.Uri
import androidx.activity.result.ActivityResultLauncher
import androidx.recyclerview.widget.LinearLayoutManager
import com.github.mikephil.charting.utils.MPPointF
import com.github.mikephil.charting.utils.Transformer
import com.github.mikephil.charting.utils.ViewPortHandler
import com.google.android.material.bottomsheet.BottomSheetDialog
import org.json.JSONObject
import java.io.IOException

/**
 * Fragment hosting the POI card views. It also implements PhotoSliderDialog's
 * AreaCardDialogListener, which is how photos deleted in the full-screen slider are dropped from
 * this card's list.
 */
class POICardHolderFragment: Fragment(), PhotoSliderDialog.AreaCardDialogListener {

    private lateinit var appContext: Context
    private lateinit var btnAddNoteLayout: ConstraintLayout
    private lateinit var btnGetDirections: MaterialButton
    private lateinit var btnSaveLayout: ConstraintLayout
    private lateinit var btnShareLayout: ConstraintLayout
    private lateinit var btnSharePhotosLayout: ConstraintLayout
    private lateinit var ivAdThumbNail: ImageView
    private lateinit var ivCloseBtn: ImageView
    /**
     * Loader image for the card; onCreateView fills it with the loader drawable through Glide.
     */
    lateinit var ivLoader: ImageView
    private lateinit var ivSaveCard: ImageView
    /**
     * Built with the Injection factory on the activity, so other activity-scoped users get the
     * same instance; closePOICard uses it to request an area list refresh and to set the layer
     * hide type.
     */
    lateinit var mapViewModel: MapViewModel
    /**
     * Made visible by getCardDetailsFromJS and hideSearchResultFragment while a card loads;
     * internal, so other code in the module can toggle it too.
     */
    internal lateinit var progressBar: FrameLayout
    private lateinit var permissionsManager: CameraPermissionsHandler
    private lateinit var photoVideoSlider: RecyclerView
    private lateinit var photoVideoSliderAdapter: PhotoVideoSliderAdapter
    private lateinit var poiCardContentLayout: ConstraintLayout
    private lateinit var poiNoteSectionLayout: ConstraintLayout
    /**
     * Activity-scoped; it receives the favourite-changed flag from this card and supplies the
     * deep-link flag to it.
     */
    internal lateinit var searchResultViewModel: SearchResultViewModel
    private lateinit var sharePhotoLayout: CardView
    /**
     * Set true by either deep-link observer. The close button reads it to choose between returning
     * straight to the explore sheet and calling closePOICard, and the close button is also where
     * it is reset.
     */
    private var sourceFromDeepLink: Boolean = false
    /**
     * Mirrors the view model's sourceFromLIST value; when true, closing the card asks the map view
     * model to refresh the area list and resets the view model value.
     */
    var sourceFromList: Boolean = false
    private lateinit var sponsoredAdContainerLayout: ConstraintLayout
    /**
     * Colour resource for the upload and report-issue links; fillAreaCardContentFromJson sets it
     * to the green colour for every card.
     */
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
    /**
     * Discharge chart, built by prepareUSGSGraph and emptied by clearChartData.
     */
    private lateinit var usgsGraph: CombinedChart
    private lateinit var usgsGraphLayout: ConstraintLayout
    /**
     * Spinner over the chart section while fetchUSGSData waits for its response.
     */
    private lateinit var usgsProgressBar: FrameLayout
    private lateinit var usgsTemperatureChartLayout: ConstraintLayout
    /**
     * Temperature chart; its layout is made visible only after prepareTemperatureGraph assigns
     * data.
     */
    private lateinit var usgsTemperatureGraph: CombinedChart
    private lateinit var usgsWaterChartLayout: ConstraintLayout
    lateinit var usgsivLoader: ImageView
    /**
     * Backend handler wrapped by apiController; every request in this class goes through that
     * controller.
     */
    private val service = BackendApiHandler()
    /**
     * UID of the card on screen, empty until a card is opened. It is set from the click payload,
     * the map feature or the detail record, and sent with detail fetches, uploads, the note
     * editor, the share link and the photo dialog.
     */
    private var cardUid: String = ""
    /**
     * Card type used in the share link and passed to areaCardShareableUrl; payloads without
     * card_type fall back to "OC", and map clicks on records with an overlay key set "O".
     */
    private var cardType: String = ""
    /**
     * Card JSON handed to the view model when Save is pressed; it starts as an empty object and is
     * internal, so other code in the module can replace it.
     */
    internal var cardJsData: JsonObject = JsonObject(emptyMap())
    /**
     * Video id from the ad response, passed to VideoPlayerActivity when the ad thumbnail is
     * tapped; it stays empty if no ad supplied one.
     */
    private var vimeoVideoId: String = ""
    /**
     * Backing list for the photo slider. The adapter is built from this list and afterwards only
     * notified, so edits here are expected to show after notifyDataSetChanged. New photos are
     * inserted at index 0.
     */
    private val areaCardPhotosList = ArrayList<PhotoVideoThumbNail>()
    // Compresses a taken photo to JPEG, uploads it and shows it first in the slider
    private val takePictureContract = registerForActivityResult(TakePicture()) { bitmap ->
        bitmap?.let {
            // A null bitmap from the capture contract is ignored, so nothing is uploaded or added.
            val byteArrayOutputStream = ByteArrayOutputStream()
            // JPEG at quality 80. The same bytes are uploaded and also decoded back, so the
            // thumbnail shows the compressed image rather than the raw capture.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, byteArrayOutputStream)
            val byteArray = byteArrayOutputStream.toByteArray()
            val compressedBitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.size)
            // The upload callback later replaces index 0 with an entry carrying the server URL
            // when the upload succeeds.
            uploadAreaCardImage(byteArray)
            // The placeholder has an empty URL and carries the bitmap, so the photo appears before
            // the upload finishes.
            areaCardPhotosList.add(0, PhotoVideoThumbNail(0, "", compressedBitmap))
            populatePhotoVideoSlider()
        }
    }
    // Uploads a picked image and shows it first in the slider
    private val pickImages = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->

        uri?.let {
            // Uses the picked file's raw bytes without recompressing them; when the resolver gives
            // no stream the whole block is skipped.
            createImageData(it)?.let { imageData ->
                val bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.size)
                uploadAreaCardImage(imageData)
                areaCardPhotosList.add(0, PhotoVideoThumbNail(0, "", bitmap))
                populatePhotoVideoSlider()
            }
        }

    }

    internal lateinit var areaCardViewModel: AreaCardHolderViewModel
    /**
     * Inflates the card, binds its views, fetches the activity-scoped view models and wires every
     * observer and click handler. Observers use viewLifecycleOwner, so they stop when this view is
     * destroyed. Because the view models are scoped to requireActivity, the card reacts to values
     * set by any other screen that shares them.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_poi_card_holder, container, false)

        // viewModel further down is fetched the same way from the same activity, so both names
        // refer to one instance.
        areaCardViewModel =
            ViewModelProvider(requireActivity()).get(AreaCardHolderViewModel::class.java)

        poiCardContentLayout = view.findViewById(R.id.poiCardContentLayout)

        ivCloseBtn = view.findViewById(R.id.ivCloseBtn)
        tvUrl = view.findViewById(R.id.tvUrl)
        btnAddNoteLayout = view.findViewById(R.id.btnAddNoteLayout)

        photoVideoSlider = view.findViewById(R.id.photoVideoSlider)

        btnSaveLayout = view.findViewById(R.id.btnSaveLayout)
        btnShareLayout = view.findViewById(R.id.btnShareLayout)
        btnSharePhotosLayout = view.findViewById(R.id.btnSavePhotoLayout)
        ivSaveCard = view.findViewById(R.id.ivSaveCard)
        tvSaveCard = view.findViewById(R.id.tvSaveCard)
        tvUpload = view.findViewById(R.id.tvUpload)

        btnGetDirections = view.findViewById(R.id.btnGetDirections)
        tvSubtitle1 = view.findViewById(R.id.tvSubtitle1)
        tvSubtitle2 = view.findViewById(R.id.tvSubtitle2)
        sharePhotoLayout = view.findViewById(R.id.sharePhotoLayout)

        progressBar = view.findViewById(R.id.progressBar)
        usgsProgressBar = view.findViewById(R.id.usgsProgressBar)

        ivLoader = view.findViewById(R.id.ivLoader)
        usgsivLoader = view.findViewById(R.id.usgsivLoader)

        tvAreaName = view.findViewById(R.id.tvAreaName)
        tvPOIType = view.findViewById(R.id.tvPOIType)

        poiNoteSectionLayout = view.findViewById(R.id.poiNoteSectionLayout)

        tvReportIssue = view.findViewById(R.id.tvReportIssue)

        usgsGraph = view.findViewById(R.id.usgsGraph)
        usgsWaterChartLayout = view.findViewById(R.id.usgsWaterChartLayout)
        usgsTemperatureGraph = view.findViewById(R.id.usgsTemperatureGraph)
        usgsGraphLayout = view.findViewById(R.id.usgsGraphLayout)

        tvCFS = view.findViewById(R.id.tvCFS)
        tvPercentValue = view.findViewById(R.id.tvPercentValue)

        tvDateString = view.findViewById(R.id.tvDateString)
        tvTempDateString = view.findViewById(R.id.tvTempDateString)

        tvTemperature = view.findViewById(R.id.tvTemperature)

        tvNoteBtnCaption = view.findViewById(R.id.tvNoteBtnCaption)
        tvNoteContent = view.findViewById(R.id.tvNoteContent)

        sponsoredAdContainerLayout = view.findViewById(R.id.sponsoredAdContainerLayout)
        ivAdThumbNail = view.findViewById(R.id.ivAdThumbNail)
        usgsTemperatureChartLayout = view.findViewById(R.id.usgsTemperatureChartLayout)

        // Camera permission is checked through this handler before the photo source dialog opens.
        permissionsManager = CameraPermissionsHandler(requireActivity())
        viewModel = ViewModelProvider(requireActivity()).get(AreaCardHolderViewModel::class.java)
        searchResultViewModel =
            ViewModelProvider(requireActivity()).get(SearchResultViewModel::class.java)

        mapViewModel = ViewModelProvider(
            requireActivity(),
            Injection.provideViewModelFactory(requireActivity())
        )
            .get(MapViewModel::class.java)

        // The application context outlives the fragment; it is used for the slider layout manager
        // and the chart markers.
        appContext = requireActivity().applicationContext

        // Loader drawables for the card and chart progress overlays.
        Glide.with(requireContext()).load(R.drawable.loader).into(ivLoader)
        Glide.with(requireContext()).load(R.drawable.loader).into(usgsivLoader)

        // Keeps the bookmark icon and label in step with the favourite state, then raises the
        // search view model's favourite-changed flag on every change.
        viewModel.isPoiFavorite.observe(viewLifecycleOwner) {
            Log.d("aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa", it.toString())
            if (it) {
                ivSaveCard.setImageResource(R.drawable.bookmark_fill)
                tvSaveCard.setText(R.string.str_remove)
            } else {
                ivSaveCard.setImageResource(R.drawable.bookmark)
                tvSaveCard.setText(R.string.str_save)
            }
            searchResultViewModel.setUidFavStatusChangedFlag(true)
        }
        btnSaveLayout.setOnClickListener {
            // Records the POI card sheet on the screen stack before switching to the
            // save-to-collection sheet, then hands the current card JSON to the view model for
            // saving.
            Util.pushScreen(Util.FarwideBottomSheets.POI_CARD_BOTTOMSHEET.sheetName)
            val peekVal = Util.getVal("BottomSheetPeekHeight") as Int
            Util.showBottomSheet(
                Util.FarwideBottomSheets.SAVE_CARD_BOTTOMSHEET.sheetName,
                peekVal,
                BottomSheetBehavior.STATE_EXPANDED,
                Util.BottomSheetFlags.UNCHANGED,
                Util.BottomSheetFlags.TRUE
            )
            viewModel.setPoiCardJsonForSaveToCollection(cardJsData)

        }
        // Card opened from a clicked card payload. The bookmark is reset to unsaved, old data is
        // cleared and the sheet is half-expanded before the payload is parsed; a fav or isFav
        // value in the payload can then set the bookmark again.
        viewModel.pOICardDetailsFromClickedCardJson.observe(viewLifecycleOwner) {
            if (!it.isNullOrEmpty()) {
                ivSaveCard.setImageResource(R.drawable.bookmark)
                tvSaveCard.setText(R.string.str_save)
                Log.d("aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa", "gotit" + "    " + it.toString())
                viewModel.clearOldData()
                sponsoredAdContainerLayout.visibility = View.GONE
                Util.showBottomSheet(
                    Util.FarwideBottomSheets.POI_CARD_BOTTOMSHEET.sheetName,
                    1,
                    BottomSheetBehavior.STATE_HALF_EXPANDED,
                    Util.BottomSheetFlags.UNCHANGED,
                    Util.BottomSheetFlags.TRUE
                )
                getCardDetailsFromJS(it)
            }
        }
        // Same opening path for cards chosen from a collection, except that the bookmark is not
        // reset here.
        viewModel.pOICardDetailsFromClickedCardJsonFromColl.observe(viewLifecycleOwner) {
            if (!it.isNullOrEmpty()) {
                viewModel.clearOldData()
                sponsoredAdContainerLayout.visibility = View.GONE
                Util.showBottomSheet(
                    Util.FarwideBottomSheets.POI_CARD_BOTTOMSHEET.sheetName,
                    1,
                    BottomSheetBehavior.STATE_HALF_EXPANDED,
                    Util.BottomSheetFlags.UNCHANGED,
                    Util.BottomSheetFlags.TRUE
                )
                getCardDetailsFromJS(it)

            }
        }

        // Both true and false are forwarded, so a reset after closing clears the flag.
        viewModel.sourceFromLIST.observe(viewLifecycleOwner) {
            sourceFromList = it
        }
        // Only true values are copied, so the flag stays set until the close button clears it.
        searchResultViewModel.initAreaCardDeepLinkFlag.observe(viewLifecycleOwner) {
            if (it) {
                sourceFromDeepLink = it
            }
        }
        // Opens an email draft with a fixed recipient and subject through Util.
        tvReportIssue.setOnClickListener {
            Util.startEmailIntent(
                requireContext(), "service@exampleapp.example",
                "Feedback about ExampleApp on Android"
            )
        }
        // Starts the note editor with the current note and card uid; the edited note comes back
        // through onActivityResult under the same request code.
        btnAddNoteLayout.setOnClickListener {
            val intent = Intent(
                context,
                AddNoteActivity::class.java
            )
            intent.putExtra(
                "NOTE",
                viewModel.areaNote
            )
            intent.putExtra(
                "uid",
                cardUid
            )
            startActivityForResult(
                intent,
                Util._POI_ADD_NOTE_REQUEST_CODE_
            )
        }
        // This button, the upload text and the share-photo card all open the same photo source
        // dialog.
        btnSharePhotosLayout.setOnClickListener {
            showPhotoSourceSelectionBottomSheetDialog()
        }
        tvUpload.setOnClickListener {
            showPhotoSourceSelectionBottomSheetDialog()
        }
        sharePhotoLayout.setOnClickListener {
            showPhotoSourceSelectionBottomSheetDialog()
        }
        btnShareLayout.setOnClickListener {

            shareAreaCardUrl()
        }
        // The flag only triggers a refresh; the text is read from viewModel.areaNote, and an empty
        // note hides the section and offers Add Note.
        viewModel.poiNoteFlag.observe(viewLifecycleOwner) {
            val note: String = viewModel.areaNote
            if (note.isEmpty()) {
                poiNoteSectionLayout.visibility = View.GONE
                tvNoteBtnCaption.text = this.resources.getString(R.string.str_add_note)
            } else {
                poiNoteSectionLayout.visibility = View.VISIBLE
                tvNoteContent.text = note
                tvNoteBtnCaption.text = this.resources.getString(R.string.str_edit_note)

            }
        }
        // Opens the displayed URL in WebViewActivity with the card name as title.
        tvUrl.setOnClickListener {
            val intent = Intent(
                context,
                WebViewActivity::class.java
            )
            intent.putExtra("TITLE", tvAreaName.text)
            intent.putExtra("URL", tvUrl.text)
            intent.putExtra("sourceFrom", "AreaCard")
            startActivity(intent)
        }
        // Plays the ad video using the id taken from the ad response.
        ivAdThumbNail.setOnClickListener {
            val intent = Intent(
                context,
                VideoPlayerActivity::class.java
            )
            intent.putExtra("video_id", vimeoVideoId)
            startActivity(intent)
        }

        // Map click whose records are already in the view model: the sheet opens half-expanded and
        // the first stored record fills the card.
        viewModel.poiClickedOnMapFlag.observe(viewLifecycleOwner) {
            if (it) {
                sponsoredAdContainerLayout.visibility = View.GONE
                Util.showBottomSheet(
                    Util.FarwideBottomSheets.POI_CARD_BOTTOMSHEET.sheetName,
                    1,
                    BottomSheetBehavior.STATE_HALF_EXPANDED,
                    Util.BottomSheetFlags.UNCHANGED,
                    Util.BottomSheetFlags.TRUE
                )
                openPOICardClickedOnMap()
            }
        }
        // Map feature click that carries only summary fields. Title and subtitle are shown at
        // once, but only when a title exists; then full details are fetched using the gid value as
        // the card uid.
        viewModel.featureDataForPoiClickedOnMap.observe(viewLifecycleOwner) {
            if (!it.isNullOrEmpty()) {
                sponsoredAdContainerLayout.visibility = View.GONE
                val title = Util.getStringFromJsonObject(it, "title")
                val subTitle = Util.getStringFromJsonObject(it, "subTitle")
                cardUid = Util.getStringFromJsonObject(it, "gid")
                cardType = Util.getStringFromJsonObject(it, "card_type")
                if (cardType.isEmpty()) {
                    cardType = "OC"
                }
                if (title.isNotEmpty()) {
                    tvAreaName.text = title
                    tvSubtitle1.text = subTitle
                }
                Util.showBottomSheet(
                    Util.FarwideBottomSheets.POI_CARD_BOTTOMSHEET.sheetName,
                    1,
                    BottomSheetBehavior.STATE_HALF_EXPANDED,
                    Util.BottomSheetFlags.UNCHANGED,
                    Util.BottomSheetFlags.TRUE
                )
                fetchCardDetailsFromServer(cardUid)
            }
        }

        // Both branches end the card, but only the non-deep-link branch pops the screen stack and
        // clears chart and view model data, through closePOICard.
        ivCloseBtn.setOnClickListener {
            // Opened from a deep link: hide the related sheets and go back to the explore navigation sheet
            if (sourceFromDeepLink) {
                Util.hideBottomSheet(Util.FarwideBottomSheets.ASSOCIATED_REGULATIONS_BOTTOMSHEET.sheetName)
                Util.hideBottomSheet(Util.FarwideBottomSheets.ASSOCIATED_MAP_LAYERS_BOTTOMSHEET.sheetName)
                Util.hideBottomSheet(Util.FarwideBottomSheets.AREA_CARD_BOTTOMSHEET.sheetName)

                if (!Util.offlineModeFlag) {
                    Util.showBottomSheet(
                        Util.FarwideBottomSheets.EXPLORE_NAV_BOTTOMSHEET.sheetName,
                        1,
                        BottomSheetBehavior.STATE_HALF_EXPANDED,
                        Util.BottomSheetFlags.UNCHANGED,
                        Util.BottomSheetFlags.TRUE
                    )
                } else {
                    Util.showBottomSheet(
                        Util.FarwideBottomSheets.EXPLORE_NAV_BOTTOMSHEET.sheetName,
                        1,
                        BottomSheetBehavior.STATE_HALF_EXPANDED,
                        Util.BottomSheetFlags.UNCHANGED,
                        Util.BottomSheetFlags.TRUE
                    )
                    Handler().postDelayed(
                        { },
                        200
                    )
                }
                // Reset so the next card that is opened normally closes through closePOICard.
                sourceFromDeepLink = false
            } else {
                closePOICard()
            }

        }
        // A second deep-link source; like the search flag, it only ever sets sourceFromDeepLink to
        // true.
        areaCardViewModel.sourecFromDeepLinkMapLayerOCCardFlag.observe(viewLifecycleOwner) {
            if (it) {
                sourceFromDeepLink = true
            }
        }
        // Only raises a view model flag; fillAreaCardContentFromJson stored the card's latitude
        // and longitude in that view model when the card was filled.
        btnGetDirections.setOnClickListener {
            viewModel.setGetDirectionsFlag(true)
        }

        return view
    }

    // Controller used to send backend commands through the service.
    val apiController = BackendAPIController(service)
    /**
     * Configures visibility and content for optional card rows and directional CTA based on payload values.
     * All non-empty optional fields are shown; empty fields are hidden.
     */
    private fun populateCardContent(geometryType: String, url: String, address: String, phone: String, email: String) {
        // Show the primary directions action for point geometries and hide it otherwise.
        if(geometryType.isNotEmpty() && geometryType.contains("point",true)) {
            // contains ignores case, so "Point" and "MultiPoint" both show the button, while
            // "Polygon" hides it.
            btnGetDirections.visibility = View.VISIBLE
            this.requireView().findViewById<View>(R.id.poiCardOptionsSeparator).visibility = View.VISIBLE
        }
        else {
            btnGetDirections.visibility = View.GONE
            this.requireView().findViewById<View>(R.id.poiCardOptionsSeparator).visibility = View.GONE
        }

        // Track whether all optional sections are empty so the separator can be hidden.
        var hideSep = false

        // Populate website row only when url is provided.
        if(url.isNotEmpty()) {
            tvUrl.text = url
            this.requireView().findViewById<ImageView>(R.id.ivUrl).visibility = View.VISIBLE
            tvUrl.visibility = View.VISIBLE
            hideSep = false
        }
        else {
            tvUrl.visibility = View.GONE
            this.requireView().findViewById<ImageView>(R.id.ivUrl).visibility = View.GONE
            // hideSep becomes true only here, and every later non-empty row sets it back to false,
            // so the divider hides only when URL, address, phone and email are all empty.
            hideSep = true
        }

        // Populate address row only when address is provided.
        if(address.isNotEmpty()) {
            this.requireView().findViewById<TextView>(R.id.tvAddress).text  = address
            this.requireView().findViewById<TextView>(R.id.tvAddress).visibility = View.VISIBLE
            this.requireView().findViewById<ImageView>(R.id.ivAddress).visibility = View.VISIBLE
            hideSep = false
        }
        else {
            this.requireView().findViewById<ImageView>(R.id.ivAddress).visibility = View.GONE
            this.requireView().findViewById<TextView>(R.id.tvAddress).visibility = View.GONE
        }

        // Populate phone row only when phone is provided.
        if(phone.isNotEmpty()) {
            this.requireView().findViewById<TextView>(R.id.tvPhone).visibility = View.VISIBLE
            this.requireView().findViewById<ImageView>(R.id.ivPhone).visibility = View.VISIBLE
            this.requireView().findViewById<TextView>(R.id.tvPhone).text  = phone
            hideSep = false
        }
        else {
            this.requireView().findViewById<TextView>(R.id.tvPhone).visibility = View.GONE
            this.requireView().findViewById<ImageView>(R.id.ivPhone).visibility = View.GONE
        }

        // Populate email row only when email is provided.
        if(email.isNotEmpty()) {
            this.requireView().findViewById<TextView>(R.id.tvEmail).text  = email
            this.requireView().findViewById<TextView>(R.id.tvEmail).visibility = View.VISIBLE
            this.requireView().findViewById<ImageView>(R.id.ivEmail).visibility = View.VISIBLE
            hideSep = false
        }
        else {
            this.requireView().findViewById<TextView>(R.id.tvEmail).visibility = View.GONE
            this.requireView().findViewById<ImageView>(R.id.ivEmail).visibility = View.GONE
        }

        // Hide the divider row when all contact rows are hidden.
        if(hideSep) this.requireView().findViewById<View>(R.id.getDirectionsBtnSeparator).visibility = View.GONE
        else this.requireView().findViewById<View>(R.id.getDirectionsBtnSeparator).visibility = View.VISIBLE
    }
    /**
     * Extracts initial display values from the JS callback payload and kicks off backend card details fetch.
     * The title prefers the POI name, then the station, then the generic title; the subtitle prefers the site number.
     */
    private fun getCardDetailsFromJS(poiCardJsonData: JsonObject) {
        // UI updates are skipped until the fragment is attached to the host activity.
        if(!this.isAdded) return

        // The spinner stays up while details load; fetchCardDetailsFromServer also makes the
        // content invisible.
        progressBar.visibility = View.VISIBLE
        // Read the card_type field and default to "OC" when it is missing
        cardType = Util.getStringFromJsonObject(poiCardJsonData, "card_type")
        // Example: a payload without card_type is treated as type "OC".
        if (cardType.isEmpty()) {
            cardType = "OC"
        }

        // Prefer POI-specific title, then station title, then a generic title fallback.
        var title = Util.getStringFromJsonObject(poiCardJsonData, "poi")
        if(title.isEmpty()) {
            title = Util.getStringFromJsonObject(poiCardJsonData,"station")
        }
        if(title.isEmpty()) {
            title = Util.getStringFromJsonObject(poiCardJsonData,"title")
        }
        tvAreaName.text = title

        // Show site number first in the second title row and fall back to subtitle when empty.
        var subTitle = Util.getStringFromJsonObject(poiCardJsonData,"site_no")
        if(subTitle.isEmpty()) {
            subTitle = Util.getStringFromJsonObject(poiCardJsonData,"subtitle")
        }
        tvSubtitle1.text = subTitle

        tvAreaName.text = title

        val subTitle2 = Util.getStringFromJsonObject(poiCardJsonData,"subtitle_2")
        tvSubtitle2.text = subTitle2

        // Set the favorite bookmark icon and label for payloads that provide an int favorite state.
        if(poiCardJsonData.containsKey("fav")) {
            // With default 0, a missing or unreadable fav counts as not saved.
            if(Util.getIntFromJsData(poiCardJsonData,"fav",0) == 1)  {
                ivSaveCard.setImageResource(R.drawable.bookmark_fill)
                tvSaveCard.setText(R.string.str_remove)
            }
            else {
                ivSaveCard.setImageResource(R.drawable.bookmark)
                tvSaveCard.setText(R.string.str_save)
            }
        }

        // Set the favorite bookmark icon and label for payloads that provide a boolean favorite state.
        if(poiCardJsonData.containsKey("isFav")) {
            // Checked after fav, so when a payload has both keys, isFav decides the icon.
            if(Util.getBooleanFromJsonObject(poiCardJsonData,"isFav")) {
                ivSaveCard.setImageResource(R.drawable.bookmark_fill)
                tvSaveCard.setText(R.string.str_remove)
            }
            else {
                ivSaveCard.setImageResource(R.drawable.bookmark)
                tvSaveCard.setText(R.string.str_save)
            }
        }

        // Capture card UID and load detailed card JSON from backend.
        cardUid = Util.getStringFromJsonObject(poiCardJsonData,"uid")
        // Some payloads name the id area_card_uid instead of uid; when both are missing, an empty
        // uid is sent to the server.
        if(cardUid.isEmpty()) cardUid = Util.getStringFromJsonObject(poiCardJsonData,"area_card_uid")
        fetchCardDetailsFromServer(cardUid)
    }
    /**
     * Requests card details by UID and hands the response to the callback.
     */
    private fun fetchCardDetailsFromServer(cardUid: String) {
        // Build backend payload used by POI details API endpoint.
        val paramsMap = mutableMapOf(
            "cmd" to "getCardDetailsByUid",
            "uid" to cardUid)
        // Hide the card content while details are loading.
        poiCardContentLayout.visibility = View.INVISIBLE
        // Issue API request and forward the response to the callback.
        apiController.post("openapi", paramsMap,"poiCardDetails", PoiCardDetailsCallback(this, cardUid))
    }

    /**
     * Activity-scoped AreaCardHolderViewModel, the same instance as areaCardViewModel; it holds
     * the note, articles, photos, coordinates and the flags the observers watch.
     */
    lateinit var viewModel : AreaCardHolderViewModel
    // Update Area Board Content
    internal fun fillAreaCardContentFromJson(areaCardData: JsonObject) {

        // Everything runs inside one try. The first exception stops the remaining sections, but
        // the content layout is still made visible after the catch, so a partly filled card can
        // appear.
        try {
            var areaUid = ""

            themeColorId = R.color.fw_green_color

            areaUid = Util.getStringFromJsonObject(areaCardData, "uid")
            cardUid = areaUid
            // Stores the uid from the detail record in the view model as the selected card.
            viewModel.setSelectedCardUid(cardUid)

            var regionName = Util.getStringFromJsonObject(areaCardData, "region_name")
            val regionCode = Util.getStringFromJsonObject(areaCardData, "region_code")
            val stateCode =  if (regionCode.isEmpty()) Util.getStringFromJsonObject(areaCardData, "stcd") else regionCode

            tvUpload.setTextColor(ContextCompat.getColor(requireContext(), themeColorId))
            tvReportIssue.setTextColor(ContextCompat.getColor(requireContext(), themeColorId))

            var areaType = Util.getStringFromJsonObject(areaCardData, "type")

            // Directions are offered only for point geometries
            if (areaType.contains("point", true)) {
                btnGetDirections.visibility = View.VISIBLE
                requireView().findViewById<View>(R.id.poiCardOptionsSeparator).visibility =
                    View.VISIBLE
            } else {
                btnGetDirections.visibility = View.GONE
                requireView().findViewById<View>(R.id.poiCardOptionsSeparator).visibility =
                    View.GONE
            }

            // Update Area Name
            var strPOI = Util.getStringFromJsonObject(areaCardData, "poi")
            // Unlike getCardDetailsFromJS, there is no title fallback here, so a record with
            // neither poi nor station shows an empty name.
            if (strPOI.isEmpty()) {
                strPOI = Util.getStringFromJsonObject(areaCardData, "station")
            }

            tvAreaName.text = strPOI

            // Configure USGS Data And Graph
            val usgsSiteNumber = Util.getStringFromJsonObject(areaCardData, "site_no")

            // A site number marks a station with water data. Dashed placeholders are shown until
            // fetchUSGSData fills them, and the site number becomes the first subtitle.
            if (usgsSiteNumber.isNotEmpty() && usgsSiteNumber.length > 0) {

                tvCFS.text = "- -"
                tvPercentValue.text = "- - of Median daily Statistic"
                tvDateString.text = "as of - -"

                tvTemperature.text = "- -"
                tvTempDateString.text = "as of - -"

                fetchUSGSData(usgsSiteNumber)
                tvSubtitle1.text = usgsSiteNumber
            }
            else {
                // Without a site number, the whole chart section is hidden and the record's
                // subtitle is used instead.
                usgsGraphLayout.visibility = View.GONE
                tvSubtitle1.text = Util.getStringFromJsonObject(areaCardData, "subtitle")
            }

            // GONE rather than blank, so an empty subtitle takes no space.
            if (tvSubtitle1.text.isEmpty()) {
                tvSubtitle1.visibility = View.GONE
            } else {
                tvSubtitle1.visibility = View.VISIBLE
            }

            // Update Layer Icon
            val layerName = Util.getStringFromJsonObject(areaCardData, "layer")
            // A non-positive id means no icon matched the layer name, and the current icon is left
            // in place.
            val iconId = Util.getLayerIconFromLayerName(layerName)
            if (iconId > 0) {

                requireView().findViewById<ImageView>(R.id.ivOverlayCategory).setImageResource(iconId)
            }

            val areaSubtitle2 = Util.getStringFromJsonObject(areaCardData, "subtitle_2")
            var overlayName = Util.getStringFromJsonObject(areaCardData, "overlay")

            // Shown as "overlay | region" even when one side is empty, for example " | Region".
            tvPOIType.text = "${overlayName} | ${regionName}"  // overlay / region

            if (areaSubtitle2.isNotEmpty() && areaSubtitle2.isNotEmpty()) {
                tvSubtitle2.text = areaSubtitle2
                tvSubtitle2.visibility = View.VISIBLE
            }
            else {
                tvSubtitle2.visibility = View.GONE
            }

            val userDataJson = Util.getJsonObjectFromJsData(areaCardData, "userData")
            // processAreaNoteJson extracts the note from userData; a non-empty note is also saved
            // to the view model, so AddNoteActivity opens with it.
            val noteText = viewModel.processAreaNoteJson(userDataJson)
            if (noteText.isEmpty()) {

                poiNoteSectionLayout.visibility = View.GONE
                tvNoteBtnCaption.setText(resources.getString(R.string.str_add_note))

            }
            else {

                poiNoteSectionLayout.visibility = View.VISIBLE
                tvNoteContent.text = noteText
                viewModel.setAreaNote(noteText)

                tvNoteBtnCaption.setText(resources.getString(R.string.str_edit_note))
            }

            // Only the first refFileData entry is turned into article HTML; an empty result hides
            // the article view.
            val referencesJsonArray = Util.getJsonArrayFromJsData(areaCardData, arrayListOf("refFileData"))

            var hasAreaArticles = referencesJsonArray.isNotEmpty()
            var htmlContentData = ""

            if (hasAreaArticles && referencesJsonArray.isNotEmpty()) {
                val dataJsonObject = referencesJsonArray[0].jsonObject
                htmlContentData = viewModel.processAreaArticlesJson(dataJsonObject)
            }

            viewModel.setAreaArticlesContent(htmlContentData)

            if (htmlContentData.isNotEmpty() && htmlContentData.length > 0) {

                // Clearing the tag makes makeTextViewResizable store this card's full text instead
                // of the previous card's.
                requireView().findViewById<TextView>(R.id.tvAreaContent).tag = null
                requireView().findViewById<TextView>(R.id.tvAreaContent).text = viewModel.areaArticlesContent

                // Collapses the article to three lines, ending in a See More link that expands it.
                makeTextViewResizable(requireView().findViewById<TextView>(R.id.tvAreaContent), 3, "See More", true)

                requireView().findViewById<TextView>(R.id.tvAreaContent).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.tvAreaContent).visibility = View.VISIBLE
            }
            else {

                requireView().findViewById<TextView>(R.id.tvAreaContent).visibility = View.GONE

            }

            // Update Photos and Videos Section

            areaCardPhotosList.clear()

            // Replaces the slider contents with the view model's list; an empty list shows the
            // share-photo prompt instead of the slider.
            areaCardPhotosList.addAll(viewModel.fetchPhotoVideoList())

            if (areaCardPhotosList.isEmpty()) {
                showNoAreaCardPhotosLayout()
            }
            else {
                populatePhotoVideoSlider()
            }

            // Update Lat, Lng, Address, Phone, Website, Email

            val areaLatitude = Util.getStringFromJsonObject(areaCardData, "latitude")
            val areaLongitude = Util.getStringFromJsonObject(areaCardData, "longitude")
            val areaUrl = Util.getStringFromJsonObject(areaCardData, "url")
            val areaAddress = Util.getStringFromJsonObject(areaCardData, "address")
            val areaPhone = Util.getStringFromJsonObject(areaCardData, "phone")
            val areaEmail = Util.getStringFromJsonObject(areaCardData, "email")

            // Coordinates are kept as strings in the view model and are not shown on the card.
            viewModel.setAreaLatLng(areaLatitude, areaLongitude)

            populateCardContent(
                areaType,
                areaUrl,
                areaAddress,
                areaPhone,
                areaEmail
            )

        } catch (exception: Exception) {

            Timber.e("%s", exception.message)
        }

        // Runs even after a caught exception, ending the INVISIBLE state set by
        // fetchCardDetailsFromServer.
        poiCardContentLayout.visibility = View.VISIBLE
    }
    /**
     * Fills the card from the record list the view model already holds for a map click. The first
     * record is the card itself; an overlay key sets cardType to "O", otherwise the previous
     * cardType is kept. When exactly two records exist, the second goes to
     * processAreaPhotosJsonData after the card is filled. An empty list leaves the card unchanged.
     */
    private fun openPOICardClickedOnMap() {

        var jsonDataArray: ArrayList<JsonObject>
        jsonDataArray = viewModel.getPOIJsonDataList()

        if (jsonDataArray.isNotEmpty()) {

            val boardData = jsonDataArray[0]

            if (boardData.containsKey("overlay")) {
                cardType = "O"
            }

            fillAreaCardContentFromJson(boardData)

            if (jsonDataArray.size == 2) {
                val photoJsonObject = jsonDataArray[1].jsonObject
                viewModel.processAreaPhotosJsonData(photoJsonObject)
            }
        }

    }
    /**
     * Asks the ads endpoint for a video ad for the card. When one comes back, it shows the
     * sponsored block with its thumbnail and remembers the video id. An empty response, an
     * errorCode other than "0", missing or empty data, or a detached fragment leaves the ad block
     * as it was.
     */
    private fun fetchAndPopulateAreaCardAdData(areaCardUid : String) {

        val jsonFormat = Json(JsonConfiguration.Stable)
        val map = mutableMapOf<String, String>("cmd" to "getAds", "uid" to areaCardUid, "media_type" to "video")

        apiController.post(
            "ads",
            map,
            "getAds"
        ) { strResponse ->

            if (strResponse.isNullOrEmpty()) {
                return@post
            }

            // PROCESS API RESULTS
            val jsonObject = Util.convertStringToJson(strResponse)

            var errorCode = Util.getStringFromJsonObject(jsonObject, "errorCode")

            // errorCode is compared as text, so it must read exactly "0".
            if (errorCode.contentEquals("0") && jsonObject.containsKey("data")) {
                // Process Server Response Data

                // Ad Container data
                val containerDataJsonObject = jsonObject.get("data")
                val adContainerJsonObject = containerDataJsonObject?.jsonObject

                if (adContainerJsonObject != null && !adContainerJsonObject.isEmpty()) {
                    // Views are touched only while the fragment is attached, since the response
                    // can arrive after the card is gone.
                    if (isAdded) {
                        // Fragment attached to an activity.

                        val strAdThumbnailUrl = Util.getStringFromJsonObject(adContainerJsonObject, "thumbnail_url_with_play_button")
                        if (strAdThumbnailUrl.isNotEmpty() && strAdThumbnailUrl.isNotEmpty()) {
                            sponsoredAdContainerLayout.visibility = View.VISIBLE

                            var adThumbnailUrl = ""
                            // A thumbnail not starting with https: gets it prepended, so a
                            // scheme-relative value beginning with // becomes an https address.
                            if (!strAdThumbnailUrl.startsWith("https:")) {
                                adThumbnailUrl = "https:" + strAdThumbnailUrl
                            }
                            else {
                                adThumbnailUrl = strAdThumbnailUrl
                            }

                            // Picasso loads the thumbnail asynchronously into the ad image.
                            Picasso.get().load(adThumbnailUrl).into(ivAdThumbNail)

                            val videoId = Util.getStringFromJsonObject(adContainerJsonObject, "video_id")

                            if (videoId.isNotEmpty() && videoId.isNotEmpty()) {
                                vimeoVideoId = videoId
                            }

                        }

                    }
                }

            }
        }

    }

    /**
     * Shares the card as plain text through the system chooser: a heading line plus a search link
     * carrying cardUid and cardType. The heading is "name, type" when both card texts are filled,
     * otherwise the first entry from areaCardShareableUrl; name "A" and type "B | C" give "A, B |
     * C". A failure to start the chooser is shown as a long toast.
     */
    private fun shareAreaCardUrl() {
        val shareTitleAndUrl = viewModel.areaCardShareableUrl(cardType)

        val cardInfo = if(tvAreaName.text.toString().isNotEmpty()) {
            if(tvPOIType.text.toString().isNotEmpty()) {
                tvAreaName.text.toString() + ", " + tvPOIType.text.toString()
            }
            else {
                shareTitleAndUrl[0]
            }
        }
        else
            shareTitleAndUrl[0]

        try {
            val shareIntent = Intent(Intent.ACTION_SEND)
            shareIntent.type = "text/plain"
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Outland")
            var shareMessage = "\n" + cardInfo + "\n\nhttps://search.outland.example/search?uid=" + cardUid + "&card_type=" + cardType
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage)
            startActivity(Intent.createChooser(shareIntent, "choose one"))
        } catch (e: Exception) {
            Toast.makeText(context, e.message, Toast.LENGTH_LONG).show()
        }
    }
    /**
     * Loads water statistics for a site and fills the discharge and temperature rows and both
     * charts. The chart section is shown with the discharge chart invisible and its spinner on;
     * prepareUSGSGraph makes the chart visible, and the spinner is hidden once the response is
     * handled. An empty response or a non-zero errorCode hides the whole section.
     */
    private fun fetchUSGSData(siteNumber : String) {
        usgsGraphLayout.visibility = View.VISIBLE
        usgsGraph.visibility = View.INVISIBLE
        usgsProgressBar.visibility = View.VISIBLE

        val params: MutableMap<String, String> = mutableMapOf()
        params["cmd"] = "getWaterStatisticData"
        params["site_no"] = siteNumber

        apiController.post("api", params, "getWaterSiteUSGSData") { responseData ->

            val jsData = Util.convertStringToJson(responseData)

            var timezone = ""
            var timezoneOffset = ""

            // Missing or empty JSON counts as error -1.
            val errorCode = if(!jsData.isEmpty()) Util.getIntFromJsData(jsData, "errorCode", -1) else -1
            if(errorCode == 0) {
                val dataJson = Util.getJsonObjectFromJsData(jsData, "data")
                val cfsData = Util.getJsonObjectFromJsData(dataJson, "cfsData")

                if(!cfsData.isEmpty()) {
                    val cfsInstant = Util.getFloatFromJsData(cfsData, "CFSInstant", 0.0f)
                    val cfsDateString =
                        Util.getStringFromJsonObject(cfsData, "CFSDateString")

                    timezone = Util.getStringFromJsonObject(cfsData, "timezone")
                    // Prefixed with GMT so it can be used as a time zone id in
                    // generateWeeklyLineData; an empty offset gives plain "GMT".
                    timezoneOffset =
                        "GMT" + Util.getStringFromJsonObject(cfsData, "timezoneOffset")

                    val cfsHistorical =
                        Util.getFloatFromJsData(cfsData, "CFSHistorical", 0.0f)

                    var cfsPercentage = "0.0"
                    // The percentage needs both values positive: 250 CFS now against a historical
                    // 200 gives 125.0 before rounding to one decimal; otherwise "0.0" is shown.
                    if (cfsInstant > 0.0f && cfsHistorical > 0.0f) {
                        val cfsPercentageFloat = ((cfsInstant / cfsHistorical) * 100)
                        cfsPercentage = cfsPercentageFloat.toString()
                    }

                    cfsPercentage = Util.roundOffToOneDecimalPoint(cfsPercentage)
                    val percentMedianString = "% of Median Daily Statistic"

                    // set CFS value
                    tvCFS.text = "$cfsInstant CFS"

                    // set CFS Median %
                    tvPercentValue.text = cfsPercentage + percentMedianString

                    // set cfs date
                    val cfsDateTimezoneString = "as of " + cfsDateString + " " + timezone
                    tvDateString.text = cfsDateTimezoneString
                }

                // Graph data sits under the site number, at data.cfsGraphData.<site_no>.
                val cfsGraphData = Util.getJsonObjectFromJsData(
                    dataJson,
                    arrayListOf("cfsGraphData", siteNumber)
                )
                // Built before the temperature block overwrites timezoneOffset, so the discharge
                // chart uses the cfsData offset.
                if(!cfsGraphData.isEmpty())
                    prepareUSGSGraph(cfsGraphData, timezoneOffset)

                val temperatureData = Util.getJsonObjectFromJsData(dataJson, "temperatureData")
                if(!temperatureData.isEmpty()) {
                    val temperature =
                        Util.getStringFromJsonObject(temperatureData, "temperature")
                    val tempDateString = Util.getStringFromJsonObject(temperatureData, "date")
                    val tempTimezone = Util.getStringFromJsonObject(temperatureData, "timezone")
                    // the temperature graph below uses the temperature data's timezone
                    timezoneOffset = tempTimezone
                    val tempDateTimezoneString = "as of " + tempDateString + " " + tempTimezone

                    tvTempDateString.text = tempDateTimezoneString

                    // A numeric temperature is shown with a degree sign, so "12.5" shows 12.5°;
                    // anything non-numeric shows a dash.
                    val tempValue = temperature.toFloatOrNull()
                    if(tempValue != null)
                        tvTemperature.text = "$tempValue°"
                    else
                        tvTemperature.text = "-"
                }

                val temperatureGraphData = Util.getJsonObjectFromJsData(dataJson, "temperatureGraphData")
                if(!temperatureGraphData.isEmpty()) {
                    prepareTemperatureGraph(temperatureGraphData, timezoneOffset)
                }
            }
            else {
                usgsGraphLayout.visibility = View.GONE
            }
            // Runs for the success and the error path alike.
            usgsProgressBar.visibility = View.GONE
        }
    }

    // Builds the weekly temperature chart, styles it and shows its layout.
    private fun prepareTemperatureGraph(temperatureGraphDataJson: JsonObject, strTimeZone: String) {
        // Reads currentWeekly.temperatureData; when it is empty nothing changes and the
        // temperature layout keeps its current visibility.
        var weeklyTemperatureJson = Util.getJsonObjectFromJsData(
            temperatureGraphDataJson, arrayListOf("currentWeekly", "temperatureData"))

        if (weeklyTemperatureJson.isNotEmpty()) {
            try {
                var labelsList = ArrayList<String>()
                val indexList = ArrayList<Float>()
                val legendName = "temperatureData" // Specify the legend name for temperature

                // Fills labelsList with one day key per plotted day, and those keys drive the axis
                // labels below.
                val weeklyLineData = generateWeeklyLineData(weeklyTemperatureJson, labelsList, indexList, legendName, strTimeZone)

                val description = usgsTemperatureGraph.description
                description.isEnabled = true
                usgsTemperatureGraph.setBackgroundColor(Color.WHITE)
                usgsTemperatureGraph.setDrawGridBackground(false)
                usgsTemperatureGraph.setDrawBarShadow(false)
                usgsTemperatureGraph.isHighlightFullBarEnabled = false
                usgsTemperatureGraph.setPinchZoom(false)
                usgsTemperatureGraph.setDoubleTapToZoomEnabled(false)

                val drawOrders = arrayOf(
                    CombinedChart.DrawOrder.LINE,
                    CombinedChart.DrawOrder.SCATTER)

                usgsTemperatureGraph.drawOrder = drawOrders;
                // Legends
                val legend: Legend = usgsTemperatureGraph.legend
                legend.isWordWrapEnabled = true
                legend.verticalAlignment = Legend.LegendVerticalAlignment.BOTTOM
                legend.horizontalAlignment = Legend.LegendHorizontalAlignment.CENTER
                legend.orientation = Legend.LegendOrientation.HORIZONTAL
                legend.setDrawInside(false)
                val legendEntries = arrayOf(
                    LegendEntry(
                        "Temperature",
                        Legend.LegendForm.CIRCLE,
                        Utils.convertDpToPixel(4f),
                        Utils.convertDpToPixel(4f),
                        null,
                        ContextCompat.getColor(requireContext(),R.color.fw_green_color)), // Use ContextCompat.getColor() method
                )

                // The custom legend replaces the data set's own label, so only "Temperature"
                // appears.
                legend.setCustom(legendEntries)
                val rightAxis = usgsTemperatureGraph.axisRight
                rightAxis.isEnabled = false
                // offsetTopAndBottom is the View method, so this shifts the chart view itself down
                // by 20 pixels.
                usgsTemperatureGraph.offsetTopAndBottom(20)
                usgsTemperatureGraph.axisLeft.setDrawGridLines(false)
                val xAxis = usgsTemperatureGraph.xAxis // Get the X-axis of the chart

                xAxis.resetAxisMinimum()
                xAxis.resetAxisMaximum()
                // Labels are drawn at least 12 x units (half a day) apart; each label shows the
                // day its x value falls in.
                xAxis.granularity = 12f
                val data = CombinedData()
                data.setData(weeklyLineData)
                var dateList = ArrayList<String>()
                if(labelsList.isNotEmpty()){
                    val currentYear = Year.now()
                    val currentYearValue = currentYear.value

                    val originalFormatter = DateTimeFormatter.ofPattern("MM/dd/yyyy")
                    val displayFormatter = DateTimeFormatter.ofPattern("E\nMM/dd")

                    // Labels carry no year, so the current one is appended before parsing
                    labelsList.forEach {
                        // A label with neither / nor - becomes an empty string, which fails to
                        // parse; control then goes to the catch before data is assigned, leaving
                        // the chart as it was.
                        val date = LocalDate.parse(
                            if (it.contains("/"))
                                "$it/$currentYearValue"
                            else if (it.contains("-"))
                                "$it-$currentYearValue"
                            else "",
                            originalFormatter
                        )
                        val formattedDate = date.format(displayFormatter)
                        dateList.add(formattedDate)
                    }
                }
                xAxis.valueFormatter = object : ValueFormatter() {
                    override fun getFormattedValue(value: Float): String {
                        // Each day spans 24 x units, so value / 24 truncated gives its index; 36
                        // shows dateList[1]. Any index outside dateList draws an empty label
                        // instead of throwing.
                        return dateList.getOrNull((value / 24f).toInt()) ?: ""
                    }
                }

                // The custom renderer fixes seven label positions at each day's noon and draws the
                // two-line labels.
                val xRenderer: XAxisRenderer = CustomXAxisRenderer(
                    usgsTemperatureGraph.viewPortHandler,
                    usgsTemperatureGraph.xAxis,
                    usgsTemperatureGraph.getTransformer(YAxis.AxisDependency.LEFT)
                )

                usgsTemperatureGraph.setXAxisRenderer(xRenderer)
                xAxis.textSize = 10f
                xAxis.setCenterAxisLabels(true)
                xAxis.isEnabled = true
                xAxis.setDrawLabels(true)
                xAxis.setDrawGridLines(false)
                xAxis.removeAllLimitLines()
                xAxis.setDrawAxisLine(false)
                xAxis.yOffset = 50f
                usgsTemperatureGraph.setDrawMarkers(true)

                var markerView = appContext?.let { context ->
                    USGSChartMarker(context, R.layout.usgs_chart_custom_marker_view)
                }
                markerView?.chartView = usgsTemperatureGraph
                usgsTemperatureGraph.setTouchEnabled(true)
                // Touch stays on, so tapping a point shows the marker.
                usgsTemperatureGraph.marker = markerView
                xAxis.position = XAxis.XAxisPosition.TOP
                usgsTemperatureGraph.description.text = "TEMPERATURE"
                val typeface = ResourcesCompat.getFont(requireContext(), R.font.opensans_semibold)
                usgsTemperatureGraph.description.typeface = typeface
                usgsTemperatureGraph.description.textAlign = Paint.Align.LEFT
                usgsTemperatureGraph.description.setPosition(Utils.convertDpToPixel(40f), Utils.convertDpToPixel(60f))

                usgsTemperatureGraph.extraTopOffset = 20f
                usgsTemperatureGraph.extraBottomOffset = 20f
                usgsTemperatureGraph.setScaleEnabled(true)
                usgsTemperatureGraph.data = data
                usgsTemperatureGraph.invalidate()
                // Reached only after data is assigned; an exception above skips this line.
                usgsTemperatureChartLayout.visibility = View.VISIBLE
            } catch (e: Exception) {
                Timber.e("%s", e.message)
            }
        }

    }

/**
 * Builds the discharge chart from a site's graph JSON: the current week as a green line and, when
 * available, the historical percentile50 values as red triangles at each day's noon. The line step
 * fills labelsList and indexList, which the scatter step and the axis labels need, so it must run
 * first. Exceptions are logged, and the chart is still invalidated and made visible at the end,
 * clearing the INVISIBLE state set by fetchUSGSData.
 */
private fun prepareUSGSGraph(
    siteDataJson: JsonObject,
    strTimeZone: String
) {
    if (siteDataJson.isEmpty()) {
        return
    }
    try {
        val description = usgsGraph.description
        description.isEnabled = true
        usgsGraph.setBackgroundColor(Color.WHITE)
        usgsGraph.setDrawGridBackground(false)
        usgsGraph.setDrawBarShadow(false)
        usgsGraph.setHighlightFullBarEnabled(false)
        usgsGraph.setPinchZoom(false)
        usgsGraph.setDoubleTapToZoomEnabled(false)
        // Scatter comes first in the draw order, so the line is painted over the triangles.
        val drawOrder = arrayOf(
            CombinedChart.DrawOrder.SCATTER,
            CombinedChart.DrawOrder.LINE,
        )
        usgsGraph.setDrawOrder(drawOrder)

        //Legend
        val legend = usgsGraph.legend
        legend.isWordWrapEnabled = true
        legend.verticalAlignment = Legend.LegendVerticalAlignment.BOTTOM
        legend.horizontalAlignment = Legend.LegendHorizontalAlignment.CENTER
        legend.orientation = Legend.LegendOrientation.HORIZONTAL
        legend.setDrawInside(false)
        legend.xEntrySpace = Utils.convertDpToPixel(5f)
        val customLegendList = ArrayList<LegendEntry>()
        customLegendList.add(
            LegendEntry(
                "Discharge",
                Legend.LegendForm.CIRCLE, Utils.convertDpToPixel(4f),
                Utils.convertDpToPixel(4f), null,
                ContextCompat.getColor(requireContext(), R.color.fw_green_color)
            )
        )
        customLegendList.add(
            LegendEntry(
                "Historical",
                Legend.LegendForm.CIRCLE, Utils.convertDpToPixel(4f),
                Utils.convertDpToPixel(4f), null,
                ContextCompat.getColor(requireContext(), R.color.farwideTextColorRed)
            )
        )
        legend.setCustom(customLegendList)

        val rightAxis = usgsGraph.axisRight
        rightAxis.isEnabled = false
        usgsGraph.offsetTopAndBottom(20)
        val leftAxis = usgsGraph.axisLeft
        leftAxis.setDrawGridLines(false)
        val xAxis = usgsGraph.xAxis
        xAxis.resetAxisMinimum();
        xAxis.resetAxisMaximum();
        xAxis.granularity = 12f
        xAxis.setDrawAxisLine(false)
        val data = CombinedData()
        val labelsList: MutableList<String> = ArrayList()
        val indexList: MutableList<Float> = ArrayList()

        // Current Weekly Data (Line Graph)
        val currentWeekData = Util.getJsonObjectFromJsData(
            siteDataJson,
            arrayListOf("currentWeekly", "dischargeData")
        )
        if (currentWeekData.isNotEmpty()) {
            data.setData(
                generateWeeklyLineData(
                    currentWeekData,
                    labelsList,
                    indexList,
                    "Discharge",
                    strTimeZone
                )
            )
        }

        //Historical Weekly Data (Scatter Graph)
        val historicalWeekData = Util.getJsonObjectFromJsData(
            siteDataJson,
            arrayListOf("historicalWeekly", "dischargeData")
        )
        // Historical points need the day keys from the line step, so without current data no
        // scatter layer is added.
        if (labelsList.isNotEmpty() && historicalWeekData.isNotEmpty()) {
            data.setData(generateUsgsScatterData(historicalWeekData, labelsList, indexList))
        }
        usgsGraph.setDrawMarkers(true)
        val usgsMarkerView = appContext?.let {
            USGSChartMarker(
                it,
                R.layout.usgs_chart_custom_marker_view
            )
        }
        usgsMarkerView?.chartView = usgsGraph
        usgsGraph.setTouchEnabled(true)
        usgsGraph.marker = usgsMarkerView
        val dateLabels: MutableList<String> = ArrayList()
        if (labelsList.isNotEmpty()) {
            val currentYear = Year.now()
            val year = currentYear.value.toString()
            val parser = DateTimeFormatter.ofPattern("MM/dd/yyyy")
            val formatter = DateTimeFormatter.ofPattern("E\nMM/dd")
            for (label in labelsList) {
                val formattedDateStr = if (label.contains("/")) {
                    label + "/" + year
                } else if (label.contains("-")) {
                    label + "-" + year
                } else {
                    ""
                }
                // An empty string for labels with neither / nor - throws here, and the catch skips
                // the rest of the setup, including the data assignment.
                val date = LocalDate.parse(formattedDateStr, parser)
                dateLabels.add(date.format(formatter))
            }
        }
        xAxis.valueFormatter = object : ValueFormatter() {
            override fun getFormattedValue(value: Float): String {
                // Same mapping as the temperature chart: x = 84 gives 84 / 24 = 3.5, truncated to
                // index 3, the fourth day.
                return dateLabels.getOrNull((value / 24f).toInt()) ?: ""
            }
        }
        usgsGraph.setScaleEnabled(true)

        val handler = usgsGraph.viewPortHandler
        val x = usgsGraph.xAxis
        val trans = usgsGraph.getTransformer(YAxis.AxisDependency.LEFT)
        usgsGraph.setXAxisRenderer(
            CustomXAxisRenderer(
                handler,
                x,
                trans
            )
        )
        xAxis.textSize = 10f;

        xAxis.setCenterAxisLabels(true)
        xAxis.isEnabled = true
        xAxis.setDrawLabels(true)
        xAxis.setDrawGridLines(false)
        xAxis.yOffset = 50f
        xAxis.position = XAxis.XAxisPosition.TOP
        val usgsDiscription = usgsGraph.description
        usgsDiscription.text = "DISCHARGE (CUBIC FT PER SEC)"
        val typeface =
            ResourcesCompat.getFont(requireContext(), R.font.opensans_semibold)
        usgsGraph.description.setTypeface(typeface)
        usgsGraph.description.textAlign = Paint.Align.LEFT
        usgsGraph.description.setPosition(
            Utils.convertDpToPixel(50f),
            Utils.convertDpToPixel(60f)
        )
        usgsGraph.extraTopOffset = 20f
        usgsGraph.extraBottomOffset = 20f
        usgsGraph.data = data
    } catch (e: Exception) {
        Timber.e("%s", e.message)
    }
    usgsGraph.invalidate()
    usgsGraph.visibility = View.VISIBLE
}
/**
 * Turns a map of day key to readings into one line data set. Only the last seven keys are used;
 * each key is appended to labelsList and its noon position, offset * 24 + 12, to indexList. The x
 * origin is the first reading's local time in the given zone with hour and minute set to zero, and
 * each reading's x is the hours since then, so a reading 38 hours 30 minutes later lands at 38.5.
 * Readings with non-positive values are dropped, and earlier ones are clamped to 0.
 */
private fun generateWeeklyLineData(
    weeklyDataJson: JsonObject,
    labelsList: MutableList<String>,
    indexList: MutableList<Float>,
    legendName: String,
    strTimeZone: String
): LineData {
    val entries: ArrayList<Entry> = ArrayList()
    // Origin placeholder; it stays at now only while no positive first timestamp has been found.
    var dateTime = LocalDateTime.now()
    // only the last seven days are plotted
    val iniIndex: Int = if (weeklyDataJson.size > 7) weeklyDataJson.size - 7 else 0
    // count includes skipped keys, while offset counts only the days actually plotted.
    var count = 0
    var offset = 0
    // An empty zone uses the device zone; TimeZone.getTimeZone returns GMT for unknown ids instead
    // of throwing.
    val zoneId = try {
        if (strTimeZone.isEmpty()) {
            TimeZone.getDefault().toZoneId()
        } else {
            TimeZone.getTimeZone(strTimeZone).toZoneId()
        }
    } catch (e: Exception) {
        TimeZone.getDefault().toZoneId()
    }
    // the start of the day of the first timestamp is the origin of the x axis
    var firstTS = 0L

    // Relies on the order in which the JSON object iterates its keys; with nine keys, iniIndex is
    // 2 and the first two are skipped.
    weeklyDataJson.entries.forEach {
        count += 1
        if (count <= iniIndex) {
            return@forEach
        }
        if (it.value !is JsonArray) {
            return@forEach
        }
        try {
            val jsonArray = it.value.jsonArray
            labelsList.add(it.key)
            // Noon of the n-th plotted day: 12, 36, 60 and so on, matching the custom renderer's
            // label positions.
            indexList.add((offset * 24f) + 12f)
            offset += 1

            // The origin is fixed once, from the first day whose first reading has a positive
            // timestamp; a failure while reading it skips that day's readings. Timestamps are
            // epoch seconds, hence the * 1000.
            if (firstTS == 0L) {
                val origDate = dateTime
                firstTS = try {
                    Util.getLongFromJsData(jsonArray[0].jsonObject, "timeStamp", 0L)
                } catch (e: Exception) {
                    return@forEach
                }
                if (firstTS > 0L) {
                    dateTime = try {
                        LocalDateTime.ofInstant(Instant.ofEpochMilli(firstTS * 1000), zoneId)
                    } catch (e: Exception) {
                        return@forEach
                    }
                    dateTime = try {
                        // Removing the minutes and then the hours moves the origin back to hour 0
                        // and minute 0 of that day.
                        dateTime.minusMinutes(dateTime.minute.toLong())
                    } catch (e: Exception) {
                        return@forEach
                    }
                    dateTime = try {
                        dateTime.minusHours(dateTime.hour.toLong())
                    } catch (e: Exception) {
                        return@forEach
                    }
                } else {
                    dateTime = origDate
                }
            }

            // generate actual entries for the jsonArray
            jsonArray.forEach {
                val lineValObject = it.jsonObject
                val timeStamp = Util.getLongFromJsData(lineValObject,"timeStamp",0L)
                val endDate = LocalDateTime.ofInstant(Instant.ofEpochMilli(timeStamp * 1000), zoneId)
                // Minutes from the origin, turned into fractional hours below; a reading before
                // the origin gets x = 0.
                val timeDiff = dateTime.until(endDate, ChronoUnit.MINUTES)
                var xVal: Float
                if (timeDiff > 0L) {
                    xVal = timeDiff / 60f
                }
                else {
                    xVal = 0f
                }
                val chartValue = Util.getFloatFromJsData(lineValObject,"value",0f)
                // Zero, negative and missing values, which default to 0, are not plotted.
                if (chartValue > 0) {
                    val chartEntry = Entry(xVal, chartValue!!.toFloat())
                    entries.add(chartEntry)
                }
            }
        }
        catch (e:Exception) {

        }
    }
    val lineDataSet = LineDataSet(entries, legendName)
    with(lineDataSet) {
        // Style shared by the discharge and temperature lines; circles are off so only the line
        // shows.
        color = ContextCompat.getColor(requireContext(), R.color.FarwideGreen)
        lineWidth = Utils.convertDpToPixel(1f)
        setDrawCircles(false)
        axisDependency = YAxis.AxisDependency.LEFT
    }
    val lineData = LineData()
    lineData.addDataSet(lineDataSet)
    return lineData
}
/**
 * Builds the historical layer. For each day label it reads dischargeDataJson[label].percentile50
 * (0 when missing) and places it at that day's noon from indexList. Both lists come from
 * generateWeeklyLineData and have equal length; the third label's point sits at x = 60.
 */
private fun generateUsgsScatterData(
    dischargeDataJson: JsonObject,
    labelsList: List<String>,
    indexList: List<Float>
): ScatterData {
    val entries: ArrayList<Entry> = ArrayList()
    labelsList.forEachIndexed { index, label ->
        val yVal = Util.getFloatFromJsData(dischargeDataJson,arrayListOf(label,"percentile50"),0f)
        // Index matches label order, so each point aligns with its day's axis label.
        val entry = Entry(indexList[index], yVal)
        entries.add(entry)
    }
    val scatterDataSet = ScatterDataSet(entries, "Historical")
    scatterDataSet.scatterShape = ScatterChart.ScatterShape.TRIANGLE
    scatterDataSet.scatterShapeSize = Utils.convertDpToPixel(8f)
    scatterDataSet.color = ContextCompat.getColor(requireContext(), R.color.farwideTextColorRed)
    val scatterData = ScatterData()
    scatterData.addDataSet(scatterDataSet)
    return scatterData
}

    /**
     * Returns the epoch second of midnight, in the device zone, of the day containing ts seconds;
     * any exception yields 0.
     */
    private fun getStartTimeStamp(ts:Long) : Long
    {
        return try {
            val instant: Instant = Date(ts*1000).toInstant()
            val currentDateTime = instant.atZone(ZoneId.systemDefault()).toLocalDate()
            val startOfDate: Instant = currentDateTime.atStartOfDay(ZoneId.systemDefault()).toInstant()
            startOfDate.epochSecond
        } catch (ex:Exception) {
            0
        }

    }
    private fun getTimeStampToDate(ts:Long):String
    {

        try {
            val sdf = SimpleDateFormat("MM/dd/yyyy", Locale.getDefault())
            val sdf2 = SimpleDateFormat("MM/dd/yyyy hh:mm:yy", Locale.getDefault())
            val netDate = (Date(ts*1000))
            val formattedDate = sdf2.format(sdf.format(netDate))
            LocalDate.parse(formattedDate,
                DateTimeFormatter.ofPattern("MM/dd/yyyy hh:mm:yy"))
            return netDate.toString()

        }
        catch(e: Exception){
            return e.toString()
        }
    }
    /**
     * Counts whole 30-minute steps between two epoch-second timestamps: 3600 seconds apart gives
     * 3600 / 60 / 30 = 2. Integer division drops a partial step.
     */
    private fun getXOffset(startTS:Long, currentTS: Long) : Int
    {
        return ((currentTS - startTS) / 60 / 30).toInt()
    }
    /**
     * Shows the POI card sheet half-expanded at the stored peek height, with the spinner on and
     * the content hidden, the same state used while details load.
     */
    private fun hideSearchResultFragment()
    {
        val peekHeight = Util.getVal("BottomSheetPeekHeight") as Int
        progressBar.visibility = View.VISIBLE
        poiCardContentLayout.visibility = View.INVISIBLE
        Util.showBottomSheet(
            Util.FarwideBottomSheets.POI_CARD_BOTTOMSHEET.sheetName,
            peekHeight,
            BottomSheetBehavior.STATE_HALF_EXPANDED,
            Util.BottomSheetFlags.UNCHANGED,
            Util.BottomSheetFlags.UNCHANGED)

    }
    /**
     * Empties both charts and disables their touch and markers, so the next card starts without
     * the previous site's lines or a stale marker; the prepare functions turn touch and markers
     * back on.
     */
    private fun clearChartData()
    {

        usgsGraph.setTouchEnabled(false)
        usgsGraph.setDrawMarkers(false)
        if(usgsGraph.data!=null)
        {
            usgsGraph.data.clearValues()
        }
        usgsGraph.removeAllViews()
        usgsGraph.clear()

        usgsTemperatureGraph.setTouchEnabled(false)
        usgsTemperatureGraph.setDrawMarkers(false)
        if(usgsTemperatureGraph.data!=null)
        {
            usgsTemperatureGraph.data.clearValues()
        }
        usgsTemperatureGraph.removeAllViews()
        usgsTemperatureGraph.clear()
    }
    // Reset and close the POI card.
    private fun closePOICard() {
        // Pops the screen stack and returns to that sheet expanded; when the stack is empty, the
        // bottom navigation item last clicked picks the sheet, with the map tab and explore sheet
        // as the fallback. Before that it requests a list refresh when the card came from the
        // list, and clears charts and view model data. In offline mode the explore sheet is hidden
        // rather than left showing.
        Log.d("aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa", "POI")
        val peekHeight = Util.getVal("BottomSheetPeekHeight") as Int
        // remove the latest screen from the stack and make it the current screen
        val screenName: String = Util.popScreen()

        if(sourceFromList)
        {
            mapViewModel.setRefreshAreaCardListFlag(true)  // re paining list
            areaCardViewModel.setSourceFromLIST(false) // resetting card type
        }

        // Cleared before the next sheet appears, so a later card cannot show this card's chart
        // data.
        clearChartData()

        viewModel.clearOldData()

        Log.d("aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa", screenName)

        // check if screenName is valid
        // screenName can be "" in certain circumstances
        if (screenName.isNotEmpty()) {
            // if the screen is Explore (aka POI Area List), then show this screen
            // so that in this case the state of the screen is the same as it was the last time.
            if (screenName.contentEquals(Util.FarwideBottomSheets.EXPLORE_NAV_BOTTOMSHEET.sheetName)) {
                if (!Util.offlineModeFlag) {
                    Util.showBottomSheet(
                        screenName,
                        peekHeight,
                        BottomSheetBehavior.STATE_EXPANDED,
                        Util.BottomSheetFlags.UNCHANGED,
                        Util.BottomSheetFlags.UNCHANGED
                    )
                }
                else{
                    // hide this bottom sheet as we don't want the user interaction in this screen in offline mode.
                    Util.hideBottomSheet(screenName)
                }
            }
            else {
                // for all the other screen, set the state as EXPANDED by default.
                Util.showBottomSheet(
                    screenName,
                    peekHeight,
                    BottomSheetBehavior.STATE_EXPANDED,
                    Util.BottomSheetFlags.UNCHANGED,
                    Util.BottomSheetFlags.UNCHANGED
                )
            }
        }
        else {
            // Empty stack: the sheet to show is picked from the last clicked bottom navigation
            // item.
            val bottomMenuItemId:Util.BottomNavigationMenuItemIds = Util.clickedMenuItemId
            val navView = Util.getVal("NavView") as BottomNavigationView

            if(bottomMenuItemId == Util.BottomNavigationMenuItemIds.MY_FARWIDE_NAV_MENU )
            {
                Util.showBottomSheet(
                    Util.FarwideBottomSheets.MYFARWIDE_NAV_BOTTOMSHEET.sheetName,
                    peekHeight,
                    BottomSheetBehavior.STATE_EXPANDED,
                    Util.BottomSheetFlags.UNCHANGED,
                    Util.BottomSheetFlags.UNCHANGED)
            }
            else if(bottomMenuItemId == Util.BottomNavigationMenuItemIds.MORE_NAV_MENU )
            {
                Util.showBottomSheet(
                    Util.FarwideBottomSheets.ALL_SAVED_CARDS_BOTTOMSHEET.sheetName,
                    peekHeight,
                    BottomSheetBehavior.STATE_EXPANDED,
                    Util.BottomSheetFlags.UNCHANGED,
                    Util.BottomSheetFlags.UNCHANGED)
            }
            else {
                // Any other item reselects the map tab before the explore sheet is shown.
                navView.setSelectedItemId(R.id.navigation_map)
                if (!Util.offlineModeFlag) {

                    Util.showBottomSheet(
                        Util.FarwideBottomSheets.EXPLORE_NAV_BOTTOMSHEET.sheetName,
                        peekHeight,
                        BottomSheetBehavior.STATE_EXPANDED,
                        Util.BottomSheetFlags.UNCHANGED,
                        Util.BottomSheetFlags.UNCHANGED
                    )
                } else {
                    // show this bottom sheet, then hide it shortly after as we don't want
                    // the user interaction in this screen in offline mode.
                    Util.showBottomSheet(
                        Util.FarwideBottomSheets.EXPLORE_NAV_BOTTOMSHEET.sheetName,
                        peekHeight,
                        BottomSheetBehavior.STATE_EXPANDED,
                        Util.BottomSheetFlags.UNCHANGED,
                        Util.BottomSheetFlags.UNCHANGED
                    )

                    Handler().postDelayed({
                        Util.hideBottomSheet(Util.FarwideBottomSheets.EXPLORE_NAV_BOTTOMSHEET.sheetName)
                    }, 100)

                }
            }
        }

        // Sent on every closePOICard path, including the empty-stack fallbacks.
        mapViewModel.setLayerToHideType("Selected ")
    }
    fun makeTextViewResizable(
        tv: TextView, maxLine: Int, expandText: String, viewMore: Boolean
    ) {
        // The tag holds the full text from the first call after it is cleared. Later calls rebuild
        // from it after the visible text has been cut.
        if (tv.tag == null) {
            tv.tag = tv.text
        }
        val vto = tv.viewTreeObserver
        vto.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                var line_end_index: Int
                var text: String
                val obs = tv.viewTreeObserver
                // Removed first, so rewriting the text, which causes another layout, does not run
                // this again.
                obs.removeOnGlobalLayoutListener(this)
                // maxLine 0 keeps a single line, with four spaces before the link.
                if (maxLine == 0) {
                    line_end_index = tv.layout.getLineEnd(0)
                    text = tv.text.subSequence(0, line_end_index - expandText.length - 4)
                        .toString() + "    " + expandText
                    tv.text = text
                    tv.movementMethod = LinkMovementMethod.getInstance()
                    tv.setText(
                        addClickablePartTextViewResizable(Html.fromHtml(
                            tv.text.toString(), Html.FROM_HTML_MODE_LEGACY
                        ), tv, maxLine, expandText, viewMore), TextView.BufferType.SPANNABLE)
                } else if (maxLine > 0 && tv.lineCount >= maxLine) {
                    line_end_index = tv.layout.getLineEnd(maxLine - 1)
                    text = tv.text.subSequence(0, line_end_index - expandText.length - 4)
                        .toString() + "... " + expandText
                    tv.text = text
                    tv.movementMethod = LinkMovementMethod.getInstance()
                    tv.setText(
                        addClickablePartTextViewResizable(Html.fromHtml(
                            tv.text.toString(), Html.FROM_HTML_MODE_LEGACY
                        ), tv, maxLine, expandText, viewMore), TextView.BufferType.SPANNABLE)
                } else {
                    // The text fits, so it is kept whole; expandText is appended only when the
                    // full text is shown.
                    line_end_index = tv.layout.getLineEnd(tv.layout.lineCount - 1)
                    text = tv.text.subSequence(0, line_end_index).toString()
                    if (maxLine == -1) text += " " + expandText
                    tv.text = text
                    tv.movementMethod = LinkMovementMethod.getInstance()
                    tv.setText(
                        addClickablePartTextViewResizable(Html.fromHtml(
                            tv.text.toString(), Html.FROM_HTML_MODE_LEGACY
                        ), tv, line_end_index, expandText, viewMore), TextView.BufferType.SPANNABLE)
                }
            }
        })
    }
    /**
     * Wraps the first occurrence of spanableText in a CustomSpannable. A click restores the full
     * text from the tag and calls makeTextViewResizable again: a See More link expands to all
     * lines with See Less, and a See Less link collapses back to three lines with See More. If the
     * text lacks spanableText, nothing is clickable.
     */
    private fun addClickablePartTextViewResizable(
        strSpanned: Spanned, tv: TextView,
        maxLine: Int, spanableText: String, viewMore: Boolean
    ): SpannableStringBuilder {
        val str = strSpanned.toString()
        val ssb = SpannableStringBuilder(strSpanned)
        if (str.contains(spanableText)) {
            ssb.setSpan(object : CustomSpannable(false) {
                override fun onClick(widget: View) {
                    if (viewMore) {
                        // Reassigning the same layout params requests a new layout, which fires
                        // the listener that makeTextViewResizable just added.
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
    /**
     * Handles the note editor result. An empty or missing NOTE_U hides the note section; otherwise
     * the note is shown, stored in the view model, and the button reads Edit Note. Results that
     * are not RESULT_OK change nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == Util._POI_ADD_NOTE_REQUEST_CODE_) {
            if (resultCode == Activity.RESULT_OK) {
                val newNotes = data?.getStringExtra("NOTE_U")
                if (newNotes.isNullOrEmpty()) {
                    poiNoteSectionLayout.visibility = View.GONE
                } else {
                    poiNoteSectionLayout.visibility = View.VISIBLE
                    tvNoteContent.text = newNotes
                    viewModel.setAreaNote(newNotes)
                    tvNoteBtnCaption.text = resources.getString(R.string.str_edit_note)
                }
            }
        }
    }

    /**
     * Without camera permission, it only requests it and returns, so the user has to tap again
     * after granting. The dialog is not cancelable, so only its three options close it; capture
     * and gallery results arrive in the two contracts at the top of the class.
     */
    private fun showPhotoSourceSelectionBottomSheetDialog() {
        if (!permissionsManager.hasCameraPermission()) {
            permissionsManager.requestCameraPermission()
            return
        }
        val view: View = layoutInflater.inflate(R.layout.select_photo_options,null)
        val dialog =  BottomSheetDialog(requireContext(), R.style.BottomSheetDialog)
        dialog.setContentView(view)
        view.findViewById<TextView>(R.id.tvTakePhoto).setOnClickListener {
            dialog.dismiss()
            takePictureContract.launch(0)
        }
        view.findViewById<TextView>(R.id.tvGallery).setOnClickListener {
            Toast.makeText(context, "Open Gallery", Toast.LENGTH_SHORT).show()
            dialog.dismiss()
            pickImages.launch("image/*")
        }
        view.findViewById<TextView>(R.id.tvCancel).setOnClickListener {
            Toast.makeText(context, "Cancelled", Toast.LENGTH_SHORT).show()
            dialog.dismiss()

        }
        dialog.setCancelable(false)
        dialog.show()
    }
    /**
     * Uploads one image for the current card with a fixed params value. On errorCode 0 with
     * data.imageUrl, and only while attached, index 0 of the photo list is replaced by an entry
     * carrying the server URL and the slider refreshes. Unparseable JSON, a non-integer errorCode
     * (treated as -1) or a failed list change ends silently.
     */
    private fun uploadAreaCardImage(imageData: ByteArray) {
        val images = arrayListOf<ByteArray>()
        images.add(imageData)
        val params = mutableMapOf<String, String>()
        params["cmd"] = "uploadAreaCardImages"
        params["params"] = "[[\"l\",1480,1480,93,0],[\"m\",660,660,93,0],[\"t\",200,200,93,0]]"
        params["uid"] = cardUid
        apiController.uploadMultipleImages("api", params,images, "uploadAreaCardImages") { it ->
            if (!it.isNullOrEmpty()){
                val jsonObject = try {
                    JSONObject(it)
                } catch (e: Exception) {
                    return@uploadMultipleImages
                }
                var errorCode = -1
                try {
                    errorCode = jsonObject["errorCode"] as Int
                }catch (e: Exception){}
                if (errorCode == 0 ){
                    if (isAdded){
                        val dataJsonObject = jsonObject.optJSONObject("data")
                        if(dataJsonObject != null && dataJsonObject.has("imageUrl")) {
                            val photo = dataJsonObject.getString("imageUrl")
                            try {
                                // Expects the photo added by the capture or pick callback to still
                                // be at index 0.
                                areaCardPhotosList.removeAt(0)
                                areaCardPhotosList.add(0,
                                    PhotoVideoThumbNail(
                                        0, photo, null,
                                        true
                                    )
                                )
                                populatePhotoVideoSlider()
                            }catch (e: Exception){}
                        }
                    }
                }
            }
        }
    }
    /**
     * Reads the whole content URI into memory and returns null when the resolver gives no stream.
     * use closes the stream even when reading fails, and read errors propagate as IOException.
     */
    @Throws(IOException::class)
    private fun createImageData(uri: Uri): ByteArray? {
        var bytes: ByteArray? = null
        val context = requireContext()
        context.contentResolver.openInputStream(uri)?.buffered()?.use { bufferedStream ->
            bytes = bufferedStream.readBytes()
        }
        return bytes
    }
    /**
     * Swaps the slider for the share-photo prompt and removes the prompt card's elevation.
     */
    private fun showNoAreaCardPhotosLayout(){
        sharePhotoLayout.visibility = View.VISIBLE
        photoVideoSlider.visibility = View.GONE
        // The separator is asked to lay out again because the section above it changed.
        requireView().findViewById<View>(R.id.photosVideosSeparator).requestLayout()
        sharePhotoLayout.elevation = 0f
        sharePhotoLayout.cardElevation = 0f
        sharePhotoLayout.invalidate()
    }
    private fun showAreaCardPhotosAvailableLayout(){
        sharePhotoLayout.visibility = View.GONE
        photoVideoSlider.visibility = View.VISIBLE
        requireView().findViewById<View>(R.id.photosVideosSeparator).requestLayout()
    }
    /**
     * Shows the slider and refreshes it. The adapter and horizontal layout manager are created on
     * the first call only, and later calls just notify. Tapping a photo opens PhotoSliderDialog at
     * that position with the list, uid and type, after removing any dialog already tagged
     * photo_dialog; the adapter's second callback does nothing.
     */
    private fun populatePhotoVideoSlider(){
        showAreaCardPhotosAvailableLayout()
        if (photoVideoSlider.adapter != null){
            photoVideoSliderAdapter.notifyDataSetChanged()
        }else{
            photoVideoSlider.layoutManager = LinearLayoutManager(appContext).apply {
                orientation = LinearLayoutManager.HORIZONTAL
            }
            photoVideoSliderAdapter = PhotoVideoSliderAdapter(requireContext(), areaCardPhotosList,{
                    _: PhotoVideoThumbNail, position: Int ->
                val dialog = PhotoSliderDialog()
                val bundle = Bundle()
                bundle.putParcelableArrayList("photos",  areaCardPhotosList)
                bundle.putString("uid", cardUid)
                bundle.putInt("selectedPos", position)
                bundle.putString("type", "areaCard")
                dialog.arguments = bundle
                val ft  =  requireActivity().supportFragmentManager.beginTransaction()
                val prev  = requireActivity().supportFragmentManager.findFragmentByTag("photo_dialog")
                prev?.let {
                    ft.remove(it)
                }
                ft.addToBackStack(null)
                // The dialog reports deleted photos back to this fragment
                dialog.setTargetFragment(this, 100)
                // Added to the back stack, so Back closes the dialog.
                dialog.show(ft, "photo_dialog")
            }, { _: PhotoVideoThumbNail, _: Int -> })
            photoVideoSlider.adapter = photoVideoSliderAdapter
        }

    }
    override fun onResume() {
        super.onResume()
    }
    /**
     * Receives the photos deleted in PhotoSliderDialog; each one is removed from the slider list
     * by equality, then the slider refreshes. An empty set changes nothing.
     */
    override fun onFinishDialog(deletedPhotosSet: MutableSet<PhotoVideoThumbNail>) {
        if (deletedPhotosSet.isNotEmpty()){
            for(item in deletedPhotosSet){
                try {
                    areaCardPhotosList.remove(item)
                }catch (e: Exception){}

            }
            photoVideoSliderAdapter.notifyDataSetChanged()
        }
    }
    /**
     * X axis renderer that labels seven fixed positions, the noon of days 0 to 6 on the hour-based
     * x scale, and draws each label on two lines. The positions are reset on every drawLabels
     * call, overriding what the axis computed from its granularity.
     */
    class CustomXAxisRenderer(
        viewPortHandler: ViewPortHandler?,
        xAxis: XAxis?,
        trans: Transformer?
    ) : XAxisRenderer(viewPortHandler, xAxis, trans) {

        /**
         * Draws the text before the line break centred at x and the rest one text size lower, so a
         * label like "Tue" plus month/day shows the weekday above the date. Empty labels, produced
         * for indexes outside the date list, draw nothing.
         */
        override fun drawLabel(
            c: Canvas?,
            formattedLabel: String,
            x: Float,
            y: Float,
            anchor: MPPointF?,
            angleDegrees: Float
        ) {
            if (formattedLabel != "") {
                // Split the formatted label into lines
                val lines = formattedLabel.split(Regex("\n"))
                mAxisLabelPaint.textAlign = Paint.Align.CENTER
                Utils.drawXAxisValue(c, lines[0], x, y, mAxisLabelPaint, anchor, angleDegrees)
                if (lines.size > 1) {
                    Utils.drawXAxisValue(
                        c,
                        lines[1],
                        x,
                        y + mAxisLabelPaint.textSize,
                        mAxisLabelPaint,
                        anchor,
                        angleDegrees
                    )
                }

            }
        }

        /**
         * Replaces the axis entries with 12, 36, ... 156, which is 12 + 24·n for n from 0 to 6,
         * filling both the plain and centred arrays so that centring does not move them.
         */
        private fun computeAxisValuesNew() {

            val values: Array<Int?> = arrayOf(
                12,36, 60, 84,108, 132, 156,
            )

            val axis = mAxis

            axis.mCenteredEntries = FloatArray(7)
            axis.mEntries = FloatArray(7)

            mXAxis.mEntryCount = 7
            for (i in 0 until 7) {
                axis.mEntries[i] = values[i]!!.toFloat()
                axis.mCenteredEntries[i] = axis.mEntries[i]
            }
        }

        /**
         * Converts each fixed x value to pixels through the chart's transformer, using the even
         * slots of a pair array whose y slots stay 0, and draws only labels whose pixel x is
         * inside the viewport. The formatter maps x to a day: 108 / 24 = 4.5 gives the fifth
         * label.
         */
        override fun drawLabels(c: Canvas?, pos: Float, anchor: MPPointF?) {

            computeAxisValuesNew()

            val labelRotationAngleDegrees = mXAxis.labelRotationAngle
            val centeringEnabled = mXAxis.isCenterAxisLabelsEnabled

            val positions = FloatArray(mXAxis.mEntryCount * 2)

            var i = 0
            while (i < positions.size) {

                // only fill x values
                if (centeringEnabled) {
                    positions[i] = mXAxis.mCenteredEntries[i / 2]
                } else {
                    positions[i] = mXAxis.mEntries[i / 2]
                }
                i += 2
            }

            mTrans.pointValuesToPixel(positions)

            i = 0
            while (i < positions.size) {
                val x = positions[i]
                if (mViewPortHandler.isInBoundsX(x)) {
                    val label = mXAxis.valueFormatter.getAxisLabel(mXAxis.mEntries[i / 2], mXAxis)
                    drawLabel(c, label, x, pos, anchor, labelRotationAngleDegrees)
                }
                i+=2
            }

        }
    }
}
