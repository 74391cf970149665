/*
 * Shows one area card inside a bottom sheet and keeps it in step with activity-scoped view models.
 * A card arrives as JSON through the clickedAreaCardInfo or isAreaClickedOnMap observers, and
 * populateAreaCardContentNew then fills either the hunting or the fishing layout. Hunting cards
 * also get season tabs and a stacked harvest bar chart, driven by two spinners that read
 * harvestDataMap. The photo slider, the camera and gallery launchers, the upload callback and the
 * PhotoSliderDialog callback all edit the one areaCardPhotosList. closeAreaCard clears chart,
 * photo and URL state and pops Util's screen stack to decide which bottom sheet to show next.
 */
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
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.AdapterView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.bumptech.glide.Glide
import com.garverel.farwide.Injection
import com.garverel.farwide.R
import com.garverel.farwide.Util
import com.garverel.farwide.screens.activities.AddNoteActivity
import com.garverel.farwide.screens.activities.VideoPlayerActivity
import com.garverel.farwide.screens.activities.WebViewActivity
import com.garverel.farwide.screens.adapters.CustomDropDownAdapter
import kotlinx.serialization.ImplicitReflectionSerializer
import android.app.AlertDialog
import android.widget.LinearLayout
import android.widget.Toast
import androidx.core.widget.NestedScrollView
import com.squareup.picasso.Picasso
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonConfiguration
import android.text.Html
import android.widget.ImageButton
import androidx.recyclerview.widget.LinearLayoutManager
import com.garverel.farwide.screens.adapters.AreaFeaturesCardViewAdapter
import com.garverel.farwide.screens.adapters.RelatedAreaCardsAdapter
import android.util.Log
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.LegendEntry
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter
import com.github.mikephil.charting.formatter.LargeValueFormatter
import com.garverel.farwide.customviews.CustomMarker
import android.text.method.LinkMovementMethod
import android.util.DisplayMetrics
import android.view.ViewTreeObserver
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.garverel.farwide.Util.BottomNavigationMenuItemIds
import com.garverel.farwide.Util.BottomSheetFlags
import com.garverel.farwide.Util.FarwideBottomSheets
import com.garverel.farwide.screens.adapters.AreaSeasonsSliderAdapter
import android.os.Handler
import timber.log.Timber
import android.app.Activity
import android.content.ActivityNotFoundException
import android.net.Uri
import android.text.SpannableStringBuilder
import android.text.Spanned
import androidx.activity.result.ActivityResultLauncher
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.garverel.farwide.customviews.CustomSpannable
import org.json.JSONObject

/**
 * Fragment showing an area card. Photos taken or picked by the user are
 * uploaded and added to the front of the photo slider.
 */
class AreaCardHolderFragment : Fragment(), PhotoSliderDialog.AreaCardDialogListener {

    /**
     * Color resource chosen per card: fw_green_color for subtype "H", fishingThemeColor for every
     * other subtype. It tints the upload and report-issue texts, and stays 0 until the first card
     * is shown.
     */
    private var themeColorId: Int = 0
    /**
     * Made visible when a clicked card starts loading; populateAreaCardContentNew hides it again
     * once the content layout is revealed.
     */
    private lateinit var progressBar: FrameLayout
    /**
     * Receives the loader drawable through Glide in onCreateView.
     */
    private lateinit var ivLoader: ImageView
    /**
     * Shows the saved note. The section holding it is hidden whenever the note is empty.
     */
    private lateinit var tvNoteContent: TextView
    /**
     * Switches between the add-note and edit-note strings, depending on whether a note exists.
     */
    private lateinit var tvNoteButtonCaption: TextView
    /**
     * Lists the keys of harvestDataMap. Its selection decides which seasons the season spinner
     * offers.
     */
    private lateinit var areaDataSourceSpinner: Spinner
    /**
     * Linked to seasonDatesViewPager by setupWithViewPager in setupAreaSeasonsSlider, so tabs and
     * pages move together.
     */
    private lateinit var seasonNamesTabLayout: TabLayout
    private lateinit var seasonDatesViewPager: ViewPager
    /**
     * Horizontal list of related cards. Tapping one loads that card into this same fragment.
     */
    private lateinit var relatedAreaCardsRecyclerView: androidx.recyclerview.widget.RecyclerView
    /**
     * Horizontal slider over areaCardPhotosList. Its adapter is created once and then only told
     * that the list changed.
     */
    private lateinit var photoVideoSlider: androidx.recyclerview.widget.RecyclerView
    /**
     * Styled once in customizeBarChart, given new data by populateHarvestGraph on each season
     * selection, and emptied in closeAreaCard.
     */
    private lateinit var barChart: BarChart
    /**
     * Shows the selected season's disclaimer, and is hidden when that disclaimer is null or empty.
     */
    private lateinit var tvHarvestDisclaimer: TextView
    /**
     * Opens adUrl, or the details-coming-soon dialog while adUrl is empty.
     */
    private lateinit var btnRedirectToAd: MaterialButton
    /**
     * Web-device ad image. It is made visible only by the "web" branch of
     * getAdsBannerForMobileAndWeb.
     */
    private lateinit var ivWebAdImage: ImageView
    /**
     * Thumbnail of the video ad. Clicking it plays vimeoVideoId.
     */
    private lateinit var ivAdThumbNail: ImageView
    /**
     * Mobile-device ad image, made visible by the "mobile" branch of getAdsBannerForMobileAndWeb
     * and hidden again for each new card and on close.
     */
    private lateinit var ivAdBanner: ImageView
    /**
     * Checked before the photo-source sheet opens. Without camera permission, the sheet is not
     * shown at all.
     */
    private lateinit var permissionsManager: CameraPermissionsHandler
    /**
     * Copy of the view model's season list. A selected tab's position indexes into it to choose
     * the license and regulation URLs.
     */
    private val areaSeasonsList = ArrayList<AreaSeasonInfo>()
    /**
     * Backing list for the related-cards adapter, cleared and refilled from the view model each
     * time the content is populated.
     */
    private val relatedAreas = ArrayList<JsonObject>()
    /**
     * Application context, used for layout managers and the chart marker so they do not hold the
     * activity.
     */
    private lateinit var appContext: Context
    /**
     * Activity-scoped map view model. closeAreaCard uses it to tell the map which layer type to
     * hide.
     */
    lateinit var mapViewModel: MapViewModel
    /**
     * Set to true when the search view model's deep-link flag fires true. Nothing in this class
     * sets it back to false.
     */
    private var sourceFromDeepLink: Boolean = false
    /**
     * Read from the max_text_length integer resource in onCreateView.
     */
    private var maxTextContentLength = 0
    /**
     * Kotlin initializes properties in declaration order, so this exists before apiController is
     * built from it further down the class.
     */
    private val service = BackendApiHandler()
    /**
     * Label text of the chosen area-source row. The season spinner's listener reads it, so an area
     * source has to be chosen before a season can be graphed.
     */
    private var selectedAreaSource: String = ""
    /**
     * Label text of the chosen season row. It is passed to populateHarvestGraph together with
     * selectedAreaSource.
     */
    private var selectedSeasonSource: String = ""
    private lateinit var searchResultViewModel: SearchResultViewModel
    /**
     * Taken from "uid", or from "area_card_uid" when that is empty. It is passed to
     * AddNoteActivity and to the photo dialog.
     */
    private var cardUid: String = ""
    /**
     * "H" marks a hunting card. It is read from "sub_type" with "activity" as fallback in the
     * click observer, and from "activity" alone in populateAreaCardContentNew.
     */
    private var cardSubType: String = ""
    /**
     * Starts as an empty JSON object. It is internal, so other code in the module can read or
     * replace it.
     */
    internal var cardJsonData = JsonObject(emptyMap())
    /**
     * True when the clicked card's "area_info" object is empty, so the header had no nested area
     * info to start from.
     */
    internal var areaCardInfoNotReceivedFlag = false
    /**
     * Holds the full video URL built in fetchAndPopulateAreaCardAdData and sent as the "video_id"
     * extra. It is reset to "" for every newly shown card so an earlier card's video is not
     * reused.
     */
    private var vimeoVideoId: String = ""
    /**
     * An empty value makes the regulations button show the details-coming-soon dialog instead of
     * the web view. setupAreaSeasonsSlider sets it from the season list.
     */
    var regulationUrl: String = ""
    /**
     * Same empty-means-dialog rule for the license button. It follows the selected season tab and
     * is cleared in closeAreaCard.
     */
    var licenseUrl: String = ""
    /**
     * Target of the sponsored-media button, cleared in closeAreaCard.
     */
    var adUrl: String = ""
    /**
     * Click URL of the mobile image ad, set when that ad loads.
     */
    var imageAdUrl: String = ""
    /**
     * Click URL of the web image ad, set when that ad loads.
     */
    var webImageAdUrl: String = ""
    /**
     * Hidden for every new card and shown only when a video ad thumbnail URL arrives.
     */
    private lateinit var sponsoredAdContainerLayout: ConstraintLayout
    private lateinit var btnAddNoteLayout: ConstraintLayout
    /**
     * Shared by the slider adapter, which holds this same list, by both image launchers, by the
     * upload callback and by onFinishDialog. New user photos always enter at index 0.
     */
    private val areaCardPhotosList = ArrayList<PhotoVideoThumbNail>()
    /**
     * lateinit: created the first time populatePhotoVideoSlider runs, then reused for every later
     * refresh.
     */
    private lateinit var photoVideoSliderAdapter: PhotoVideoSliderAdapter
    /**
     * Placeholder card that invites an upload when the card has no photos. It is swapped with the
     * slider by the two show-layout methods.
     */
    private lateinit var sharePhotoLayout: CardView
    /**
     * Horizontal list of the area's features, built from viewModel.fetchAreaFeatures().
     */
    private lateinit var areaFeaturesRecyclerView: RecyclerView
    private lateinit var areaFeaturesBannerSeparator: View
    private lateinit var tvReportIssue: TextView
    /**
     * Registered as a property so the launcher exists before the fragment is started, which the
     * Activity Result API requires. A null bitmap means no photo was taken, and then nothing
     * happens.
     */
    private val takePictureContract = registerForActivityResult(TakePicture()) { bitmap: Bitmap? ->
        if (bitmap != null) {
            // The photo is compressed to JPEG at quality 80. The same bytes are uploaded and
            // decoded for the local preview, so the preview matches what was sent.
            val stream = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream)
            val imageData: ByteArray = stream.toByteArray()

            // Decoding the compressed bytes yields the bitmap shown at slot 0 until the upload
            // callback replaces it with the server URL.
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
     * GetContent hands back a null Uri when the user leaves the picker. createImageData returns
     * null when the stream cannot be opened, and both cases stop here. Otherwise it follows the
     * same upload, insert-at-0 and refresh flow as the camera path.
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

    /**
     * Binds the views, gets three view models scoped to the activity (so other screens of that
     * activity share the same instances), styles the chart and wires every listener. The observers
     * use viewLifecycleOwner, so they detach when this view is destroyed. The clickedAreaCardInfo
     * observer is the main way a card gets displayed.
     */
    @ImplicitReflectionSerializer
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        val areaCardHolderView =
            inflater.inflate(R.layout.fragment_area_card_holder, container, false)
        // Close runs closeAreaCard, which clears this card's state and decides the next sheet.
        val btnClose: ImageView = areaCardHolderView.findViewById(R.id.btnClose)
        relatedAreaCardsRecyclerView = areaCardHolderView.findViewById(R.id.relatedAreaCardsScrollView)
        areaFeaturesRecyclerView = areaCardHolderView.findViewById(R.id.areaFeaturesScrollView)
        areaFeaturesBannerSeparator = areaCardHolderView.findViewById(R.id.areaFeaturesBannerSeparator)
        ivAdBanner = areaCardHolderView.findViewById(R.id.ivAdBanner)
        // Opens the associated-map-layers sheet through showAssociatedMapLayers.
        val btnAssociatedMapLayers: MaterialButton = areaCardHolderView.findViewById(R.id.btnAssociatedMapLayers)
        val btnLicenseVerification: MaterialButton = areaCardHolderView.findViewById(R.id.btnLicense)
        btnRedirectToAd = areaCardHolderView.findViewById(R.id.btnRedirectToAd)
        val btnRegulationsLink: MaterialButton = areaCardHolderView.findViewById(R.id.btnRegulationsLink)
        areaDataSourceSpinner = areaCardHolderView.findViewById(R.id.areaDataSourceSpinner)
        // Kept local; only the area spinner's listener swaps its adapter.
        val seasonDataSourceSpinner: Spinner = areaCardHolderView.findViewById(R.id.seasonDataSourceSpinner)
        photoVideoSlider = areaCardHolderView.findViewById(R.id.photoVideoSlider)
        val btnShareLayout: ConstraintLayout = areaCardHolderView.findViewById(R.id.btnShareLayout)
        val btnSaveLayout: ConstraintLayout = areaCardHolderView.findViewById(R.id.btnSaveLayout)
        val btnSavePhotoLayout: ConstraintLayout = areaCardHolderView.findViewById(R.id.btnSavePhotoLayout)
        sponsoredAdContainerLayout = areaCardHolderView.findViewById(R.id.sponsoredAdContainerLayout)
        ivAdThumbNail = areaCardHolderView.findViewById(R.id.ivAdThumbNail)
        ivLoader = areaCardHolderView.findViewById(R.id.ivLoader)
        ivWebAdImage = areaCardHolderView.findViewById(R.id.ivWebAdImage)
        // Glide loads the loader drawable, so an animated resource also plays in the ImageView.
        Glide
                .with(requireContext())
                .load(R.drawable.loader)
                .into(ivLoader)
        sharePhotoLayout = areaCardHolderView.findViewById(R.id.sharePhotoLayout)
        val tvUploadPhotos: TextView = areaCardHolderView.findViewById(R.id.tvUploadPhotos)
        val ivSaveCard: ImageView = areaCardHolderView.findViewById(R.id.ivSaveCard)
        val tvSaveCard: TextView = areaCardHolderView.findViewById(R.id.tvSaveCard)
        tvReportIssue = areaCardHolderView.findViewById(R.id.tvReportIssue)
        seasonDatesViewPager = areaCardHolderView.findViewById(R.id.seasonDatesViewPager)
        seasonNamesTabLayout = areaCardHolderView.findViewById(R.id.seasonNamesTabLayout)
        tvNoteButtonCaption = areaCardHolderView.findViewById(R.id.tvNoteButtonCaption)
        btnAddNoteLayout = areaCardHolderView.findViewById(R.id.btnAddNoteLayout)
        tvNoteContent = areaCardHolderView.findViewById(R.id.tvNoteContent)
        // Read once here from resources.
        maxTextContentLength = resources.getInteger(R.integer.max_text_length)
        barChart = areaCardHolderView.findViewById(R.id.barChart)
        tvHarvestDisclaimer = areaCardHolderView.findViewById(R.id.tvHarvestDisclaimer)
        progressBar = areaCardHolderView.findViewById(R.id.progressBar)
        // AreaCardHolder ViewModel reference.
        viewModel = ViewModelProvider(requireActivity())[AreaCardHolderViewModel::class.java]
        // SearchResult ViewModel reference.
        searchResultViewModel = ViewModelProvider(requireActivity())[SearchResultViewModel::class.java]
        // MapView ViewModel reference.
        val viewModelFactory = Injection.provideViewModelFactory(requireActivity())
        // Built through the factory from Injection, with the activity as owner so it is the
        // activity's shared instance.
        mapViewModel = ViewModelProvider(
                requireActivity(), viewModelFactory
        )[MapViewModel::class.java]
        // Bound to the activity for the permission check and request.
        permissionsManager = CameraPermissionsHandler(requireActivity())
        // Cached here and later reused for layout managers and the chart marker.
        appContext = requireActivity().applicationContext
        // Customizes appearance and options for the Bar Chart
        customizeBarChart()
        // Clicking on send email redirects the user to the phone's email app.
        tvReportIssue.setOnClickListener {
            // The listener calls Util.startEmailIntent with a fixed address and subject, not this
            // class's own startEmailIntent member.
            Util.startEmailIntent(
                    requireContext(),
                    "feedback@app.example",
                    "Feedback about FarWide on Android"
            )
        }
        // Sends the current note and card uid. onActivityResult matches the reply by
        // Util._ADD_NOTE_REQUEST_CODE_.
        btnAddNoteLayout.setOnClickListener {
            val intent = Intent(context, AddNoteActivity::class.java)
            intent.putExtra("NOTE", viewModel.areaNote)
            intent.putExtra("uid", cardUid)
            startActivityForResult(intent, Util._ADD_NOTE_REQUEST_CODE_)
        }
        // These three views all open the same photo-source sheet, which first checks camera
        // permission.
        btnSavePhotoLayout.setOnClickListener {
            showPhotoSourceSelectionBottomSheetDialog()
        }
        tvUploadPhotos.setOnClickListener {
            showPhotoSourceSelectionBottomSheetDialog()
        }
        sharePhotoLayout.setOnClickListener {
            showPhotoSourceSelectionBottomSheetDialog()
        }
        // Shares the text built from viewModel.areaCardShareableUrl.
        btnShareLayout.setOnClickListener {
            shareAreaCardUrl()
        }
        // Pushes this sheet's name onto Util's screen stack before opening the save-card sheet, so
        // that a later Util.popScreen can return here.
        btnSaveLayout.setOnClickListener {
            Util.pushScreen(Util.FarwideBottomSheets.AREA_CARD_BOTTOMSHEET.sheetName)
            Util.showBottomSheet(
                    Util.FarwideBottomSheets.SAVE_CARD_BOTTOMSHEET.sheetName,
                    1,
                    BottomSheetBehavior.STATE_EXPANDED,
                    Util.BottomSheetFlags.UNCHANGED,
                    Util.BottomSheetFlags.TRUE
            )
            // Set after the sheet is shown so the view model knows a save into a collection has
            // started.
            viewModel.setInitSavesToCollectionFlag(true)
        }
        // Updates the UI appropriately according to the state of the clicked Area Card(Fav or not).
        viewModel.getIsFavorite().observe(
                viewLifecycleOwner, Observer { isFav ->
            if (isFav) {
                // The favorite icon and label follow the view model's flag after the user toggles
                // it. The initial state comes from "isFav" in the click observer.
                ivSaveCard.setImageResource(R.drawable.bookmark_fill)
                tvSaveCard.setText(R.string.str_remove)
            } else {
                ivSaveCard.setImageResource(R.drawable.bookmark)
                tvSaveCard.setText(R.string.str_save)
            }
            // Only one refresh flag is raised: the overlapping-areas list when that view is
            // active, otherwise the per-uid flag.
            if (viewModel.isOverlappingAreasViewActive()) {
                searchResultViewModel.setOverlappingAreasFavStatusChanged(true)
            } else {
                searchResultViewModel.setUidFavStatusChangedFlag(true)
            }
        })
        // Plays whatever URL is in vimeoVideoId. The thumbnail is only visible after a video ad
        // loads.
        ivAdThumbNail.setOnClickListener {
            val intent = Intent(context, VideoPlayerActivity::class.java)
            intent.putExtra("video_id", vimeoVideoId)
            startActivity(intent)
        }
        // Runs for every card handed to the view model. It expands the sheet with the content
        // INVISIBLE, resets ads and the video, resolves uid and subtype through their fallback
        // keys, fills the header and asks the server for details. A null or empty JSON is ignored,
        // so the sheet stays as it was.
        viewModel.clickedAreaCardInfo.observe(viewLifecycleOwner, Observer { areaCardJson ->
            if (areaCardJson.isNullOrEmpty())
            // Don't load the content if the JSON is empty.
                return@Observer
            // Expand the Area Card fragment.
            expandAreaCardFragment()
            // Ad views start hidden for each card. Only getAdsBannerForMobileAndWeb makes them
            // visible again, and only when an image URL arrives.
            ivAdBanner.visibility = View.GONE
            areaFeaturesBannerSeparator.visibility = View.GONE
            ivWebAdImage.visibility = View.GONE
            // Stored first, so later readers of the view model see this card's JSON.
            viewModel.setAreaCardJson(areaCardJson)
            vimeoVideoId = ""
            // Example: a card with "area_card_uid":"A7" and no "uid" key gives an empty first
            // lookup, so cardUid ends up as "A7".
            cardUid = Util.getStringFromJsonObject(areaCardJson, "uid")
            if (cardUid.isEmpty())
                cardUid = Util.getStringFromJsonObject(areaCardJson, "area_card_uid")
            val areaInfoJsonObject = Util.getJsonObjectFromJsData(areaCardJson, "area_info")
            // Records whether the nested "area_info" object came back empty.
            areaCardInfoNotReceivedFlag = areaInfoJsonObject.isEmpty()
            sponsoredAdContainerLayout.visibility = View.GONE
            // The spinner stays up until populateAreaCardContentNew hides it.
            progressBar.visibility = View.VISIBLE
            // The card type comes from "sub_type" and falls back to "activity" when that is empty.
            // Only the exact value "H" is treated as hunting below.
            cardSubType = Util.getStringFromJsonObject(areaCardJson, "sub_type")
            if (cardSubType.isEmpty()) {
                cardSubType = Util.getStringFromJsonObject(areaCardJson, "activity")
            }
            val areaState = Util.getStringFromJsonObject(areaCardJson, "stcd")
            val areaName = Util.getStringFromJsonObject(areaCardJson, "area_name")
            val species = Util.getStringFromJsonObject(areaCardJson, "species")
            val cardId = Util.getStringFromJsonObject(areaCardJson, "card_id")
            // Sets the initial bookmark state from the card JSON. Later toggles come through the
            // getIsFavorite observer.
            val isCardFavorite: Boolean = Util.getBooleanFromJsonObject(areaCardJson, "isFav")
            if (isCardFavorite) {
                ivSaveCard.setImageResource(R.drawable.bookmark_fill)
                tvSaveCard.setText(R.string.str_remove)
            } else {
                ivSaveCard.setImageResource(R.drawable.bookmark)
                tvSaveCard.setText(R.string.str_save)
            }
            // Customize the text, color and theme of the Area Card as per the subtype.
            if (cardSubType == "H") {
                // Only hunting cards set the species text. Other cards hide it, together with
                // every hunting-only section.
                val tvSpecies: TextView = requireView().findViewById(R.id.tvSpecies)
                tvSpecies.text = species
                // Green theme for hunting cards.
                themeColorId = R.color.fw_green_color
            } else {
                // Every other subtype uses the fishing color.
                themeColorId = R.color.fishingThemeColor
                hideHuntingSections()
            }

            // Change the color of the interactable items.
            tvUploadPhotos.setTextColor(ContextCompat.getColor(requireContext(), themeColorId))
            // The upload and report links are tinted here. populateAreaCardContentNew tints
            // tvUpload and the report link again once content arrives.
            tvReportIssue.setTextColor(ContextCompat.getColor(requireContext(), themeColorId))

            // Display the name and state of the card.
            val tvState: TextView = requireView().findViewById(R.id.tvState)
            // Example: "stcd":"MT" puts "MT" in the state label.
            tvState.text = areaState
            val tvAreaName: TextView = requireView().findViewById(R.id.tvAreaName)
            // This header is set straight away and may be overwritten by
            // populateAreaCardContentNew.
            tvAreaName.text = areaName

            // Fetch the Area Card content from the server.
            fetchAreaCardContentFromServer(cardUid, cardSubType, areaState, cardId)
        })
        // A map click means the card JSON is already in the view model. So only the uid is re-read
        // from it, and the content is drawn without a server request, passing false.
        viewModel.isAreaClickedOnMap().observe(viewLifecycleOwner, Observer { isAreaClickedOnMap->
            if (isAreaClickedOnMap) {
                vimeoVideoId = ""
                cardUid = Util.getStringFromJsonObject(viewModel.getAreaCardJson(), "uid")
                populateAreaCardContentNew(false)
            }
        })
        // Only a true value is copied, so a later false emission leaves sourceFromDeepLink as it
        // was.
        searchResultViewModel.initAreaCardDeepLinkFlag.observe(viewLifecycleOwner, Observer { isDeepLinkClicked->
            if (isDeepLinkClicked)
                sourceFromDeepLink = isDeepLinkClicked
        })
        // When an area source is selected, fill the season dropdown with its seasons.
        areaDataSourceSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(p0: AdapterView<*>?) {
                TODO("Not yet implemented")
            }

            // The label is read from the selected row's txtDropDownLabel view, not from the
            // position. A null row gives "" and nothing happens. Example: choosing "Unit 12" whose
            // map entry holds seasons "Rifle" and "Archery" fills the season spinner with those
            // two names.
            override fun onItemSelected(adapter: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // orEmpty turns a missing view or text into "", which the next check skips.
                selectedAreaSource = view?.findViewById<TextView>(R.id.txtDropDownLabel)?.text?.toString().orEmpty()
                if (selectedAreaSource.isNotEmpty()) {
                    // Season names are the inner map's keys, shown in that map's iteration order.
                    val areaSourceSeasons = harvestDataMap[selectedAreaSource]?.keys
                    if (!areaSourceSeasons.isNullOrEmpty()) {
                        // Replacing the adapter resets the season list. The season listener below
                        // then graphs whichever season ends up selected.
                        seasonDataSourceSpinner.adapter = CustomDropDownAdapter(
                                requireContext(),
                                areaSourceSeasons.toTypedArray()
                        )
                    }
                }
            }
        }
        // When a season is selected, draw the harvest graph for the selected area source and season.
        seasonDataSourceSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(p0: AdapterView<*>?) {
                TODO("Not yet implemented")
            }

            // Draws the graph for the pair (selectedAreaSource, selectedSeasonSource). An empty
            // season label draws nothing.
            override fun onItemSelected(adapter: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Same label lookup as the area spinner. A null row view gives "".
                selectedSeasonSource = view?.findViewById<TextView>(R.id.txtDropDownLabel)?.text?.toString().orEmpty()
                if (selectedSeasonSource.isNotEmpty()) {
                    populateHarvestGraph(selectedAreaSource, selectedSeasonSource)
                }
            }
        }
        // The close button is the one place in this fragment where closeAreaCard runs.
        btnClose.setOnClickListener {
            closeAreaCard()
        }
        // Shows the associated-map-layers sheet and keeps this one on the screen stack.
        btnAssociatedMapLayers.setOnClickListener {
            showAssociatedMapLayers()
        }
        // An empty license URL shows the details-coming-soon dialog. Otherwise the URL opens in
        // WebViewActivity with a title and sourceFrom "AreaCard". The ad, banner, web-image and
        // regulations buttons below follow the same pattern with their own title and URL field.
        btnLicenseVerification.setOnClickListener {
            if (licenseUrl.isEmpty()) {
                showAlertDialog(
                        getString(R.string.str_details_coming_soon),
                        getString(R.string.str_visit_website_message),
                        getString(R.string.str_ok)
                )
            } else {
                val intent = Intent(context, WebViewActivity::class.java)
                intent.putExtra("TITLE", "Licenses")
                intent.putExtra("URL", licenseUrl)
                intent.putExtra("sourceFrom", "AreaCard")
                startActivity(intent)
            }
        }
        // Uses adUrl with the "Sponsored Media" title.
        btnRedirectToAd.setOnClickListener {
            if (adUrl.isEmpty()) {
                showAlertDialog(
                        getString(R.string.str_details_coming_soon),
                        getString(R.string.str_visit_website_message),
                        getString(R.string.str_ok)
                )
            } else {
                val intent = Intent(context, WebViewActivity::class.java)
                intent.putExtra("TITLE", "Sponsored Media")
                intent.putExtra("URL", adUrl)
                intent.putExtra("sourceFrom", "AreaCard")
                startActivity(intent)
            }
        }
        // Uses imageAdUrl, the click URL of the mobile image ad.
        ivAdBanner.setOnClickListener {
            if (imageAdUrl.isEmpty()) {
                showAlertDialog(
                        getString(R.string.str_details_coming_soon),
                        getString(R.string.str_visit_website_message),
                        getString(R.string.str_ok)
                )
            } else {
                val intent = Intent(context, WebViewActivity::class.java)
                intent.putExtra("TITLE", "Sponsored Media")
                intent.putExtra("URL", imageAdUrl)
                intent.putExtra("sourceFrom", "AreaCard")
                startActivity(intent)
            }
        }
        // Uses webImageAdUrl, the click URL of the web image ad.
        ivWebAdImage.setOnClickListener {
            if (webImageAdUrl.isEmpty()) {
                showAlertDialog(
                        getString(R.string.str_details_coming_soon),
                        getString(R.string.str_visit_website_message),
                        getString(R.string.str_ok)
                )
            } else {
                val intent = Intent(context, WebViewActivity::class.java)
                intent.putExtra("TITLE", "Sponsored Media")
                intent.putExtra("URL", webImageAdUrl)
                intent.putExtra("sourceFrom", "AreaCard")
                startActivity(intent)
            }
        }
        // Uses regulationUrl, which follows the selected season tab.
        btnRegulationsLink.setOnClickListener {
            if (regulationUrl.isEmpty()) {
                showAlertDialog(
                        getString(R.string.str_details_coming_soon),
                        getString(R.string.str_visit_website_message),
                        getString(R.string.str_ok)
                )
            } else {
                val intent = Intent(context, WebViewActivity::class.java)
                intent.putExtra("TITLE", "Regulations")
                intent.putExtra("URL", regulationUrl)
                intent.putExtra("sourceFrom", "AreaCard")
                startActivity(intent)
            }
        }
        return areaCardHolderView
    }

    /**
     * addToCache uses this string both as the SharedPreferences file name and as the key inside
     * it. The related-cards click passes the same literal to Util.
     */
    private object PrefKeys {
        const val recentlyViewedAreas = "recently-viewed-areas"
    }
    /**
     * The first two values name the endpoint given to apiController.post or uploadMultipleImages.
     * getCardDetailsByUid is sent as the "cmd" parameter.
     */
    private object ServerCmds {
        const val openApi = "openapi"
        const val ads = "ads"
        const val getCardDetailsByUid = "getCardDetailsByUid"
    }
    /**
     * "cmd" and "media_type" values for ad requests: image for banners, video for the sponsored
     * clip.
     */
    private object CmdKeys {
        const val getAds = "getAds"
        const val mediaTypeImage = "image"
        const val mediaTypeVideo = "video"
    }
    /**
     * Sent as "device_type". A mobile result fills ivAdBanner and a web result fills ivWebAdImage.
     */
    private object DeviceTypeKeys {
        const val mobile = "mobile"
        const val web = "web"
    }
    /**
     * Request tags. Both ad requests share the "getAds" tag.
     */
    private object ApiCallTag {
        const val areaCardDetails = "areaCardDetails"
        const val getAds = "getAds"
    }
    /**
     * key_succeeded is the string "0", compared as text in fetchAndPopulateAreaCardAdData, while
     * getAdsBannerForMobileAndWeb reads errorCode as an Int. key_cardSubType is "activity", not
     * the "sub_type" key tried first in the click observer.
     */
    private object JsonKeys {
        const val key_areaName = "area_name"
        const val key_mediaURL = "media_url"
        const val key_clickURL = "click_url"
        const val key_data = "data"
        const val key_errorCode = "errorCode"
        const val key_succeeded = "0"
        const val key_thumbnailUrlWithPlayButton = "thumbnail_url_with_play_button"
        const val key_areaInfo = "area_info"
        const val key_speciesName = "species_name"
        const val key_title = "title"
        const val key_station = "station"
        const val key_regionCode = "region_code"
        const val key_cardSubType = "activity"
    }
    /**
     * Builds a dialog that cannot be cancelled, with a negative button only when a caption is
     * given, so that button is the way out. Every caller in this class passes the OK string.
     */
    private fun showAlertDialog(strTitle: String, strMessage: String, negativeButtonCaption: String) {
        val builder = AlertDialog.Builder(requireActivity())

        builder.setTitle(strTitle)
        builder.setMessage(strMessage)

        // With an empty caption no button is added.
        if (negativeButtonCaption.isNotEmpty())
            builder.setNegativeButton(negativeButtonCaption) { dialogInterface, _ -> dialogInterface.dismiss() }

        val dialog = builder.create()
        // Back presses and outside taps do not close it, because it is not cancelable.
        dialog.setCancelable(false)
        // Button styling has to wait for the show listener, because an AlertDialog creates its
        // buttons only when it is shown.
        dialog.setOnShowListener { dialogInterface ->
            val context = this.requireContext()
            val dlg = dialogInterface as AlertDialog
            val window = dlg.window

            // Gets the negative button created by setNegativeButton above.
            val btnCancel = dlg.getButton(AlertDialog.BUTTON_NEGATIVE)
            val btnCancelLayoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            // Margins are in pixels: 20 on each side, none above or below.
            btnCancelLayoutParams.setMargins(20, 0, 20, 0)
            btnCancel.layoutParams = btnCancelLayoutParams
        }
        dialog.show()
    }
    // Fetch area card content from server
    private fun fetchAreaCardContentFromServer(uid: String, subType: String, stateCode: String, cardId: String) {
        // Sends cmd getCardDetailsByUid with the uid to the "openapi" endpoint. The response
        // string goes to a new AreaCardFetchCallback built with this fragment and the card's uid,
        // subtype, state code and card id. Only uid goes into the request; the other three are
        // forwarded to the callback.
        val params = mutableMapOf(
            "cmd" to ServerCmds.getCardDetailsByUid,
            "uid" to uid
        )

        // The request is tagged areaCardDetails.
        apiController.post(
            ServerCmds.openApi,
            params,
            requestTag = ApiCallTag.areaCardDetails
        ) { apiResponse: String ->
            AreaCardFetchCallback(
                this,
                uid,
                subType,
                stateCode,
                cardId
            )(apiResponse)
        }
    }
    /**
     * Requests an image ad for one device type. A successful mobile result shows the banner and
     * then requests the web ad, so the web image loads only after a mobile ad came back with a
     * non-empty media URL. The web call falls into the else branch and makes no further request,
     * so the chain stops after two calls.
     */
    internal fun getAdsBannerForMobileAndWeb(type: String, uid: String) {
        // media_type is always "image" here. The video ad is requested separately in
        // fetchAndPopulateAreaCardAdData.
        val params = mutableMapOf(
            "cmd" to CmdKeys.getAds,
            "uid" to uid,
            "media_type" to CmdKeys.mediaTypeImage,
            "device_type" to type
        )

        // Create call back
        apiController.post(
            ServerCmds.ads,
            params,
            requestTag = ApiCallTag.getAds
        ) { response: String? ->
            val jsonResponse = Util.convertStringToJson(response)
            // A missing or unreadable errorCode yields the default -1, which counts as failure.
            val errorCode = Util.getIntFromJsData(jsonResponse, JsonKeys.key_errorCode, -1)

            // Only errorCode 0 goes on. Any other value leaves the ad views hidden.
            if (errorCode == 0) {
                // The "data" object holds media_url and click_url.
                val jsonAdData = Util.getJsonObjectFromJsData(jsonResponse, JsonKeys.key_data)

                // Null or empty data shows no ad.
                if (jsonAdData != null && jsonAdData.isNotEmpty()) {
                    // Get contents from the ad data
                    val adImageUrl = Util.getStringFromJsonObject(jsonAdData, JsonKeys.key_mediaURL)

                    // A blank media URL leaves both ad views hidden.
                    if (adImageUrl.isNotEmpty()) {
                        // Exact text match against "mobile". Every other type goes to the web
                        // branch.
                        if (type.contentEquals(DeviceTypeKeys.mobile)) {
                            // The banner and its separator appear together, and closeAreaCard
                            // hides them together.
                            ivAdBanner.visibility = View.VISIBLE
                            areaFeaturesBannerSeparator.visibility = View.VISIBLE

                            val url = if (!adImageUrl.startsWith("https:"))
                                "https:$adImageUrl"
                            else
                                adImageUrl

                            // Load the image using Picasso
                            Picasso.get().load(url).into(ivAdBanner)
                            // Stored for the banner's click handler. An empty value there shows
                            // the details-coming-soon dialog.
                            imageAdUrl = Util.getStringFromJsonObject(jsonAdData, JsonKeys.key_clickURL)

                            // Now do the same for the web image
                            getAdsBannerForMobileAndWeb(DeviceTypeKeys.web, uid)
                        } else {
                            // Web result: only the web image is shown. No separator or further
                            // request follows.
                            ivWebAdImage.visibility = View.VISIBLE
                            // Same "https:" prefix rule as the mobile branch.
                            val url = if (!adImageUrl.startsWith("https:"))
                                "https:$adImageUrl"
                            else
                                adImageUrl

                            // Load the image using Picasso
                            Picasso.get().load(url).into(ivWebAdImage)
                            // Read by ivWebAdImage's click handler.
                            webImageAdUrl = Util.getStringFromJsonObject(jsonAdData, JsonKeys.key_clickURL)
                        }
                    }
                }
            }
        }
    }
    /**
     * Requests the video ad for the card, shows its thumbnail and keeps its media URL for
     * playback. Every failed step returns quietly and leaves the container hidden: a null or empty
     * response, a parse error, an errorCode other than "0", or missing or empty "data".
     */
    private fun fetchAndPopulateAreaCardAdData(uid: String) {
        // The kotlinx.serialization Json instance uses the Stable configuration and is used only
        // for this one parse.
        val jsonConfig = JsonConfiguration.Stable
        val json = Json(jsonConfig)

        // No device_type is sent for the video request.
        val params = mutableMapOf(
            "cmd" to CmdKeys.getAds,
            "uid" to uid,
            "media_type" to CmdKeys.mediaTypeVideo
        )

        // Create call back
        apiController.post(
            ServerCmds.ads,
            params,
            requestTag = ApiCallTag.getAds
        ) { response: String? ->
            if (!response.isNullOrEmpty()) {
                // Parse the JSON String to a JSON object, falling back to an empty object
                val jsonObject = try {
                    // A parse error falls back to an empty object. Its errorCode lookup then
                    // yields text other than "0", so the next check returns.
                    json
                        .parseJson(response)
                        .jsonObject
                } catch (ex: Exception) {
                    JsonObject(emptyMap())
                }

                // getAds -  retrieve key errorCode
                val errorCode = Util.getStringFromJsonObject(jsonObject, JsonKeys.key_errorCode)
                // The text must equal "0" exactly.
                if (!errorCode.contentEquals(JsonKeys.key_succeeded))
                    // return@post leaves only this callback.
                    return@post

                // getAds - retrieve object data
                if (!jsonObject.containsKey(JsonKeys.key_data))
                    return@post

                // A null or empty object ends here as well.
                val jsonData = jsonObject[JsonKeys.key_data]?.jsonObject
                if (jsonData == null || jsonData.isEmpty())
                    return@post

                // processingAdData
                val thumbNailUrlWithPlayBtn = Util.getStringFromJsonObject(jsonData, JsonKeys.key_thumbnailUrlWithPlayButton)
                // With no thumbnail the container stays hidden, and vimeoVideoId keeps the "" set
                // when the card was opened.
                if (thumbNailUrlWithPlayBtn.isNotEmpty()) {
                    // Show the container for Ad
                    sponsoredAdContainerLayout.visibility = View.VISIBLE

                    // Now load the thumbnail on the ivAdThumbnail
                    val url = if (!thumbNailUrlWithPlayBtn.startsWith("https:"))
                        "https:$thumbNailUrlWithPlayBtn"
                    else
                        thumbNailUrlWithPlayBtn

                    // Picasso loads the thumbnail asynchronously into the ad thumbnail view.
                    Picasso.get().load(url).into(ivAdThumbNail)

                    // Video URL
                    val videoUrl = Util.getStringFromJsonObject(jsonData, JsonKeys.key_mediaURL)
                    val videoFullUrl =
                        if (!videoUrl.startsWith("https:") && !videoUrl.startsWith("http:"))
                            "https:$videoUrl"
                        else
                            videoUrl

                    // The full URL is what the thumbnail click sends to VideoPlayerActivity as
                    // "video_id".
                    if (videoFullUrl.isNotEmpty()) vimeoVideoId = videoFullUrl
                }
            }
        }
    }
    /**
     * Fills the card from the JSON already stored in the view model. The header, the theme and
     * either the hunting or the fishing sections are set, then the content layout that
     * expandAreaCardFragment left INVISIBLE is revealed and the spinner hidden. Subtype is read
     * from "activity" and state from "region_code", which are different keys from those the click
     * observer uses.
     */
    internal fun populateAreaCardContentNew(cardDataFromSearchAvailable: Boolean) {
        // Scrolls back to the top so a newly shown card does not open at the previous card's
        // scroll position.
        val scrollView = requireView().findViewById<NestedScrollView>(R.id.areaCardContentNestedView)
        scrollView.fullScroll(View.FOCUS_UP)

        // Retrieve the complete card object
        val cardJson = viewModel.getAreaCardJson()

        // Retrieve the card subtype
        cardSubType = Util.getStringFromJsonObject(cardJson, JsonKeys.key_cardSubType)
        // State code for the header, from "region_code".
        val stateCode = Util.getStringFromJsonObject(cardJson, JsonKeys.key_regionCode)

        // Exact "H" means hunting. Every other subtype, including "", takes the fishing branch.
        val isHuntingCard = cardSubType.contentEquals("H")

        // Hunting branch: the area name comes only from the nested "area_info" object, and the
        // species from "species_name" at the top level.
        if (isHuntingCard) {
            // Setup color ID
            themeColorId = R.color.fw_green_color

            // Load the state name
            requireView().findViewById<TextView>(R.id.tvState).text = stateCode

            // Stays "" when "area_info" is missing or null.
            var areaName = ""
            // The key must be present before the nested object is read.
            if (cardJson.containsKey(JsonKeys.key_areaInfo)) {
                val jsonAreaInfo = cardJson[JsonKeys.key_areaInfo]?.jsonObject

                if (jsonAreaInfo != null) {
                    areaName = Util.getStringFromJsonObject(jsonAreaInfo, JsonKeys.key_areaName)
                }
            }

            // Read from the top level of the card, not from area_info.
            val speciesName = Util.getStringFromJsonObject(cardJson, JsonKeys.key_speciesName)

            requireView().findViewById<TextView>(R.id.tvAreaName).text = areaName
            requireView().findViewById<TextView>(R.id.tvSpecies).text = speciesName

            // Fills seasons, harvest, related cards, features, about, articles, photos and note
            // for a hunting card.
            showHuntingAreaCardContent()
        } else {
            // Setup color ID
            themeColorId = R.color.fishingThemeColor

            // Fishing branch: the name falls back from area_name to title to station.
            var areaName = ""
            var stationName = ""

            // When "area_info" is absent the card itself is searched. Example: {"title":"Lake
            // A","region_code":"MN"} gives name "Lake A" and state "MN".
            val jsonAreaInfo =
                if (cardJson.containsKey(JsonKeys.key_areaInfo)) {
                    cardJson[JsonKeys.key_areaInfo]?.jsonObject
                } else {
                    cardJson
                }

            // A null area_info leaves both names "" and also blanks the state below.
            if (jsonAreaInfo != null) {
                // area_name wins over title when both keys exist. With neither key the name is "".
                areaName = when {
                    jsonAreaInfo.containsKey(JsonKeys.key_areaName) -> Util.getStringFromJsonObject(jsonAreaInfo, JsonKeys.key_areaName)
                    jsonAreaInfo.containsKey(JsonKeys.key_title) -> Util.getStringFromJsonObject(jsonAreaInfo, JsonKeys.key_title)
                    else -> ""
                }

                // The station is used only when no area name or title was found.
                stationName = if (areaName == "") {
                    Util.getStringFromJsonObject(jsonAreaInfo, JsonKeys.key_station)
                } else
                    areaName
            }

            // Without area info both the state and the area name stay blank
            requireView().findViewById<TextView>(R.id.tvState).text = if (jsonAreaInfo != null) stateCode else ""
            // The header shows stationName, which holds the area name when one was found.
            requireView().findViewById<TextView>(R.id.tvAreaName).text = stationName
            // Hunting-only sections are hidden before the fishing content is filled.
            hideHuntingSections()
            // Sections are filled from both the card JSON and the view model.
            populateFishingAreaCardContent(cardJson)
        }

        // Setup the color theme
        requireView().findViewById<TextView>(R.id.tvUpload).setTextColor(
            ContextCompat.getColor(requireContext(), themeColorId)
        )

        // Both links take the color chosen above.
        tvReportIssue.setTextColor(
            ContextCompat.getColor(requireContext(), themeColorId)
        )

        // Show the layout containing all UI elements
        requireView().findViewById<ConstraintLayout>(R.id.areaCardContentLayout).visibility = View.VISIBLE
        // Hiding the spinner and showing the layout finish the load that the click observer
        // started.
        progressBar.visibility = View.GONE
    }
    /**
     * viewModel.areaCardShareableUrl returns two indexed parts, joined as "\n" + first + "\n\n" +
     * second for the share text. Any exception while building or starting the chooser, such as a
     * result with fewer than two parts, is shown as a long toast.
     */
    private fun shareAreaCardUrl() {
        val contentUrl = viewModel.areaCardShareableUrl(cardSubType)
        try {
            val i = Intent(Intent.ACTION_SEND)
            i.type = "text/plain"
            i.putExtra(Intent.EXTRA_SUBJECT, "Wildmap")

            val shareText = "\n" + contentUrl[0] + "\n\n" + contentUrl[1]
            i.putExtra(Intent.EXTRA_TEXT, shareText)
            startActivity(Intent.createChooser(i, "choose one"))
        } catch (e: Exception) {
            Toast.makeText(context, e.message, Toast.LENGTH_LONG).show()
        }
    }
    /**
     * Keeps at most 50 card JSON strings in the recently-viewed set. A string already stored is
     * removed and added again, so the size stays the same. Otherwise, while more than 49 are
     * stored, entries are dropped from the end of the set's iteration order. Example: 52 stored
     * plus one new card means 3 are dropped and 50 remain.
     */
    private fun addToCache(clickedCardJson: String) {
        // Retrieve the list of recently viewed areas from the Shared Preferences
        val sharedPref = requireActivity().getSharedPreferences(
            PrefKeys.recentlyViewedAreas, Context.MODE_PRIVATE
        )

        // An empty set is passed as the default, so a missing key gives an empty set.
        var recentSet = mutableSetOf<String>()
        val sharedPrefSet = sharedPref.getStringSet(PrefKeys.recentlyViewedAreas, recentSet)

        // The stored set is copied before editing, because the instance returned by getStringSet
        // must not be modified.
        if (sharedPrefSet != null && !sharedPrefSet.isNullOrEmpty()) {
            // Copy the stored entries into a mutable set
            recentSet = sharedPrefSet.toMutableSet()
        }

        // Strings are compared as whole JSON text, so the same card with different field order
        // counts as a different entry.
        if (recentSet.contains(clickedCardJson)) {
            // Remove the item from the set
            recentSet.remove(clickedCardJson)
        } else {
            // At most 49 are kept here, so adding the new entry gives at most 50.
            if (recentSet.size > 49) {
                // Remove the last element
                while (recentSet.size > 49) {
                    // last() follows the set's iteration order.
                    val lastEntry = recentSet.last()
                    recentSet.remove(lastEntry)
                }
            }
        }

        // Add the new area card to the set
        recentSet.add(clickedCardJson)

        // Finally update the preference
        val sharedPrefEditor = sharedPref.edit()

        // Remove the old set
        sharedPrefEditor.remove(PrefKeys.recentlyViewedAreas)
        // The key is removed first and then written with the edited set, in the same editor.
        sharedPrefEditor.putStringSet(PrefKeys.recentlyViewedAreas, recentSet)

        sharedPrefEditor.apply()
        sharedPrefEditor.commit()
    }

    //Hide hunting related area card data sections.
    private fun hideHuntingSections() {
        // Hides the species line and every hunting-only section, and re-anchors the header
        // separator. The separator goes below the area name when that name wraps onto more than
        // one line, otherwise below the image slider.
        val tvSpecies = requireView().findViewById<TextView>(R.id.tvSpecies)
        tvSpecies.visibility = View.GONE

        val headerSeparator =
            requireView().findViewById<View>(R.id.areaCardHeaderSeparator)
        // The cast assumes the separator's parent is a ConstraintLayout.
        val headerSeparatorLayoutParams = headerSeparator.layoutParams as ConstraintLayout.LayoutParams
        val tvAreaName = requireView().findViewById<TextView>(R.id.tvAreaName)
        // getLayout is null until the TextView has been laid out. Reading lineCount then throws,
        // and the catch below skips every hide step in this try block.
        val layout = tvAreaName.layout
        try {
            // Example: a two-line area name anchors the separator to tvAreaName. A one-line name
            // anchors it to areaImageSliderLayout.
            if (layout.lineCount > 1) {
                headerSeparatorLayoutParams.topToBottom = R.id.tvAreaName
            } else {
                headerSeparatorLayoutParams.topToBottom = R.id.areaImageSliderLayout
            }

            //Season and Related-Date Tabs Layout
            seasonNamesTabLayout.visibility = View.GONE
            seasonDatesViewPager.visibility = View.GONE
            val datesSeparator = requireView().findViewById<View>(R.id.seasonDatesSeparator)
            datesSeparator.visibility = View.GONE

            val tabIndicator = requireView().findViewById<ImageButton>(R.id.tabIndicator)
            tabIndicator.visibility = View.GONE

            //Harvest Data Graph Section
            val harvestSection = requireView().findViewById<View>(R.id.harvestDataGraphLayout)
            // The harvest graph, its separator and its title are hidden together.
            harvestSection.visibility = View.GONE
            val harvestSeparator = requireView().findViewById<View>(R.id.harvestSeparator)
            harvestSeparator.visibility = View.GONE
            val harvestSectionTitle = requireView().findViewById<TextView>(R.id.tvHarvestSectionTitle)
            harvestSectionTitle.visibility = View.GONE

            //Associated Regulations Section titles, button layout & separator
            val associatedRegulationsTitle =
                requireView().findViewById<TextView>(R.id.tvAssociatedRegulationsTitle)
            // Regulations title, button and separator go as one group.
            associatedRegulationsTitle.visibility = View.GONE
            val btnViewAssociatedRegulations =
                requireView().findViewById<MaterialButton>(R.id.btnAssociatedRegulations)
            btnViewAssociatedRegulations.visibility = View.GONE
            val regulationsSectionSeparator =
                requireView().findViewById<View>(R.id.associatedRegulationsSeparator)
            regulationsSectionSeparator.visibility = View.GONE

            //Licensing Section titles, button layout & separator
            val licensingSectionTitle =
                requireView().findViewById<TextView>(R.id.tvLicensingTitle)
            // Licensing title, buy/apply button and separator go as one group.
            licensingSectionTitle.visibility = View.GONE
            val btnViewOrApplyLicensing =
                requireView().findViewById<MaterialButton>(R.id.btnLicenseBuyApply)
            btnViewOrApplyLicensing.visibility = View.GONE
            val licensingSectionSeparator =
                requireView().findViewById<View>(R.id.licensingSeparator)
            licensingSectionSeparator.visibility = View.GONE
        } catch (e: Exception) {
            //If the text layout is not available yet, don't do anything
        }
    }
    // Populates the fishing area card layout from the card json and the view model
    private fun populateFishingAreaCardContent(cardInfo: JsonObject) {
        // Fills the fishing sections: related cards, fishing quality, features, about, articles,
        // photos and note. Each section is hidden when its data is empty, together with its title
        // or separator where it has one.
        populateRelatedAreaCardsFromJson()
        //Fishing Quality
        val quality = Util.getStringFromJsonObject(cardInfo, "qualitative")
        if (quality.isNotEmpty()) {
            // Commas become HTML line breaks. Example: "Bass good,Pike fair" is shown as a bold
            // heading, then "Bass good" and "Pike fair" on their own lines.
            var fishingQuality = quality.replace(",", "<br/>")
            // Legacy HTML mode renders the bold heading and the <br/> breaks.
            val tvFishingQuality = requireView().findViewById<TextView>(R.id.tvFishingQuality)
            tvFishingQuality.text =
                Html.fromHtml("<b> Fishing Quality:</b><br/>$fishingQuality", Html.FROM_HTML_MODE_LEGACY)
            tvFishingQuality.visibility = View.VISIBLE
            requireView().findViewById<View>(R.id.fishingQualitySeparator).visibility = View.VISIBLE
        } else {
            requireView().findViewById<TextView>(R.id.tvFishingQuality).visibility = View.GONE
            requireView().findViewById<View>(R.id.fishingQualitySeparator).visibility = View.GONE
        }

        //Area Features
        if (viewModel.fetchAreaFeatures().isEmpty()) {
            // With no features, the title, the list and the separator are all hidden.
            requireView().findViewById<TextView>(R.id.tvAreaFeaturesTitle).visibility = View.GONE
            areaFeaturesRecyclerView.visibility = View.GONE
            requireView().findViewById<View>(R.id.areaFeaturesSeparator).visibility = View.GONE
        } else {
            // The features list scrolls horizontally.
            val linearLayoutManager = LinearLayoutManager(appContext)
            linearLayoutManager.orientation = LinearLayoutManager.HORIZONTAL
            areaFeaturesRecyclerView.layoutManager = linearLayoutManager
            areaFeaturesRecyclerView.adapter =
                AreaFeaturesCardViewAdapter(requireContext(), viewModel.fetchAreaFeatures())
        }

        //About The Area
        val aboutAreaContent = viewModel.aboutAreaContent
        // isNotBlank hides text made only of spaces, whereas the hunting path checks isNotEmpty.
        if (aboutAreaContent.isNotBlank()) {
            requireView().findViewById<TextView>(R.id.tvAboutArea).text = aboutAreaContent
            // The about text collapses to two lines with a See More link.
            makeTextViewResizable(
                requireView().findViewById<TextView>(R.id.tvAboutArea), 2, "See More", true
            )
            // The text is set before collapsing so the layout listener measures the full text.
            requireView().findViewById<TextView>(R.id.tvAboutArea).visibility = View.VISIBLE
        } else {
            requireView().findViewById<TextView>(R.id.tvAboutArea).visibility = View.GONE
        }

        //Articles
        if (viewModel.areaArticlesContent.isNotEmpty()) {
            // Articles collapse to three lines.
            requireView().findViewById<TextView>(R.id.tvArticles).text =
                viewModel.areaArticlesContent
            makeTextViewResizable(
                requireView().findViewById<TextView>(R.id.tvArticles), 3, "See More", true
            )
            requireView().findViewById<TextView>(R.id.tvArticles).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.tvArticlesTitle).visibility = View.VISIBLE
            requireView().findViewById<View>(R.id.areaArticlesSeparator).visibility = View.VISIBLE
        } else {
            requireView().findViewById<TextView>(R.id.tvArticles).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.tvArticlesTitle).visibility = View.GONE
            requireView().findViewById<View>(R.id.areaArticlesSeparator).visibility = View.GONE
        }

        //Photos & Videos
        if (viewModel.fetchPhotoVideoList().isEmpty()) {
            // With no photos the list is emptied and the upload placeholder is shown instead of
            // the slider.
            areaCardPhotosList.clear()
            showNoAreaCardPhotosLayout()
        } else {
            // The list is rebuilt from the view model, so user photos added locally disappear when
            // the card is repopulated.
            areaCardPhotosList.clear()
            areaCardPhotosList.addAll(viewModel.fetchPhotoVideoList())
            if (areaCardPhotosList.isEmpty()) {
                areaCardPhotosList.add(
                    PhotoVideoThumbNail(R.drawable.image, null)
                )
            }
            // Switches to the slider before filling it.
            showAreaCardPhotosAvailableLayout()
            populatePhotoVideoSlider()
        }
        //User Note
        val areaNote = viewModel.areaNote
        // An empty note hides the note section and offers "add note". A non-empty note is shown,
        // with "edit note" offered.
        if (areaNote.isEmpty()) {
            requireView().findViewById<ConstraintLayout>(R.id.areaNoteSectionLayout).visibility =
                View.GONE
            tvNoteButtonCaption.text = resources.getString(R.string.str_add_note)
        } else {
            requireView().findViewById<ConstraintLayout>(R.id.areaNoteSectionLayout).visibility =
                View.VISIBLE
            tvNoteContent.text = areaNote
            tvNoteButtonCaption.text = resources.getString(R.string.str_edit_note)
        }
    }
    /**
     * Replaces the slider with the upload placeholder and moves the header separator below it.
     */
    private fun showNoAreaCardPhotosLayout() {
        val separatorParams =
            requireView().findViewById<View>(R.id.photosVideosSeparator).layoutParams as ConstraintLayout.LayoutParams

        // The placeholder shows and the slider hides, always as a pair.
        sharePhotoLayout.visibility = View.VISIBLE
        photoVideoSlider.visibility = View.GONE
        //Need to reset the layout params for the photos & videos header separator line
        separatorParams.topToBottom = R.id.sharePhotoLayout
        // requestLayout makes the changed topToBottom constraint take effect.
        requireView().findViewById<View>(R.id.photosVideosSeparator).requestLayout()

        // Both the View elevation and the CardView cardElevation are zeroed, so the placeholder
        // has no shadow.
        sharePhotoLayout.elevation = 0f
        sharePhotoLayout.cardElevation = 0f
        //Required to redraw the share photo card
        sharePhotoLayout.invalidate()
    }
    /**
     * Reverse of showNoAreaCardPhotosLayout: the slider shows, the placeholder hides, and the
     * separator is anchored below the slider.
     */
    private fun showAreaCardPhotosAvailableLayout() {
        val separatorParams =
            requireView().findViewById<View>(R.id.photosVideosSeparator).layoutParams as ConstraintLayout.LayoutParams

        sharePhotoLayout.visibility = View.GONE
        photoVideoSlider.visibility = View.VISIBLE
        //Need to reset the layout params for the photos & videos header separator line
        separatorParams.topToBottom = R.id.photoVideoSlider
        // Applies the new anchor.
        requireView().findViewById<View>(R.id.photosVideosSeparator).requestLayout()
    }

    /**
     * Area-source name, then season name, then that season's harvest data. The area spinner lists
     * its keys and populateHarvestGraph reads it, refilling it from the view model when empty.
     */
    private var harvestDataMap= mutableMapOf<String, MutableMap<String, HuntingHarvestData>>()
    /**
     * Fills the hunting sections. It hides fishing quality, shows the harvest block only when the
     * view model has harvest data, sets up seasons and related cards, then fills features, about,
     * articles, photos and note.
     */
    private fun showHuntingAreaCardContent() {
        // Cleared first so an earlier card's sources do not remain.
        harvestDataMap.clear()
        // Fishing quality never shows on a hunting card.
        requireView().findViewById<TextView>(R.id.tvFishingQuality).visibility=View.GONE
        requireView().findViewById<View>(R.id.fishingQualitySeparator).visibility=View.GONE
        //Show or hide harvest section in Hunting area cards
        if (viewModel.get_harvestDataMap().isNotEmpty()){
            // The graph layout, title and separator are shown together.
            requireView().findViewById<View>(R.id.harvestDataGraphLayout).visibility=View.VISIBLE
            requireView().findViewById<TextView>(R.id.tvHarvestSectionTitle).visibility=View.VISIBLE
            requireView().findViewById<View>(R.id.harvestSeparator).visibility=View.VISIBLE
            //Show data source(Area's seasons) spinner
            harvestDataMap.putAll(viewModel.get_harvestDataMap())
            // Setting this adapter lets the area spinner's listener fill the season spinner and,
            // through it, draw the graph.
            areaDataSourceSpinner.adapter= CustomDropDownAdapter(requireActivity().applicationContext,harvestDataMap.keys.toTypedArray())
        }
        else {
            // Without harvest data the whole graph block is hidden.
            requireView().findViewById<View>(R.id.harvestDataGraphLayout).visibility=View.GONE
            requireView().findViewById<TextView>(R.id.tvHarvestSectionTitle).visibility=View.GONE
            requireView().findViewById<View>(R.id.harvestSeparator).visibility=View.GONE
        }
        // Also sets licenseUrl and regulationUrl from the first season.
        setupAreaSeasonsSlider()
        // Related cards use the same loader as the fishing path.
        populateRelatedAreaCardsFromJson()
        // Features are shown without an emptiness check here.
        areaFeaturesRecyclerView.layoutManager=LinearLayoutManager(appContext).apply {
            orientation=LinearLayoutManager.HORIZONTAL
        }
        areaFeaturesRecyclerView.adapter=AreaFeaturesCardViewAdapter(requireContext(),viewModel.fetchAreaFeatures())
        // isNotEmpty here, unlike the fishing path's isNotBlank.
        if (viewModel.aboutAreaContent.isNotEmpty()) {
            requireView().findViewById<TextView>(R.id.tvAboutArea).text =
                viewModel.aboutAreaContent
            // Two-line collapse, the same as the fishing path.
            makeTextViewResizable(requireView().findViewById<TextView>(R.id.tvAboutArea), 2, "See More", true)
            requireView().findViewById<TextView>(R.id.tvAboutArea).visibility= View.VISIBLE

        }
        else{
            requireView().findViewById<TextView>(R.id.tvAboutArea).visibility= View.GONE
        }
        if (viewModel.areaArticlesContent.isNotEmpty()) {
            requireView().findViewById<TextView>(R.id.tvArticles).text =
                viewModel.areaArticlesContent
            // Three-line collapse for articles.
            makeTextViewResizable(requireView().findViewById<TextView>(R.id.tvArticles), 3, "See More", true)
            requireView().findViewById<TextView>(R.id.tvArticles).visibility= View.VISIBLE
            requireView().findViewById<TextView>(R.id.tvArticlesTitle).visibility= View.VISIBLE
            requireView().findViewById<View>(R.id.areaArticlesSeparator).visibility=View.VISIBLE
        }
        else{
            requireView().findViewById<TextView>(R.id.tvArticles).visibility= View.GONE
            requireView().findViewById<TextView>(R.id.tvArticlesTitle).visibility= View.GONE
            requireView().findViewById<View>(R.id.areaArticlesSeparator).visibility=View.GONE
        }

        // With photos, the list is rebuilt from the view model and shown in the slider.
        if (viewModel.fetchPhotoVideoList().isEmpty()) {
            //Show No Photo Block In Carousel Block
            showNoAreaCardPhotosLayout()
        }
        else {
            //Show Photos or Videos (or both) in Carousel
            areaCardPhotosList.clear()
            areaCardPhotosList.addAll(viewModel.fetchPhotoVideoList())
            if(areaCardPhotosList.isEmpty()){
                areaCardPhotosList.add(PhotoVideoThumbNail(R.drawable.image,null))
            }

            showAreaCardPhotosAvailableLayout()
            populatePhotoVideoSlider()
        }

        val note = viewModel.areaNote
        // The same note rules as the fishing path.
        if (note.isEmpty()){
            requireView().findViewById<ConstraintLayout>(R.id.areaNoteSectionLayout).visibility=View.GONE
            tvNoteButtonCaption.text= resources.getString(R.string.str_add_note)
        }
        else{
            requireView().findViewById<ConstraintLayout>(R.id.areaNoteSectionLayout).visibility=View.VISIBLE
            tvNoteContent.text=note
            tvNoteButtonCaption.text= resources.getString(R.string.str_edit_note)

        }
    }
    /**
     * Expands the area card sheet and makes the content INVISIBLE, not GONE, so the layout keeps
     * its space. populateAreaCardContentNew sets it VISIBLE again.
     */
    private fun expandAreaCardFragment(){
        Util.showBottomSheet(Util.FarwideBottomSheets.AREA_CARD_BOTTOMSHEET.sheetName,
                1, BottomSheetBehavior.STATE_EXPANDED,
                Util.BottomSheetFlags.UNCHANGED, Util.BottomSheetFlags.FALSE)
        requireView().findViewById<ConstraintLayout>(R.id.areaCardContentLayout).visibility=View.INVISIBLE
    }
    /**
     * Rebuilds the related-cards list from the view model and hides the list and its title when
     * there is nothing to show. Tapping a related card stores it in the recently-viewed set and
     * passes it to viewModel.setClickedAreaCardInfo.
     */
    private fun populateRelatedAreaCardsFromJson() {
        // Clearing first prevents duplicates when the same card is populated twice.
        relatedAreas.clear()
        relatedAreas.addAll(viewModel.fetchRelatedAreaCardsList())
        if(relatedAreas.isEmpty()){
            relatedAreaCardsRecyclerView.visibility=View.GONE
            requireView().findViewById<TextView>(R.id.tvRelatedAreasTitle).visibility=View.GONE
        }
        else{
            relatedAreaCardsRecyclerView.visibility=View.VISIBLE
            requireView().findViewById<TextView>(R.id.tvRelatedAreasTitle).visibility=View.VISIBLE
            // A new layout manager and adapter are made on each call.
            relatedAreaCardsRecyclerView.layoutManager=LinearLayoutManager(appContext).apply{
                orientation=LinearLayoutManager.HORIZONTAL
            }
            relatedAreaCardsRecyclerView.adapter=RelatedAreaCardsAdapter(requireContext(), relatedAreas){
                    clickedAreaCard ->
                val areaUid = Util.getStringFromJsonObject(clickedAreaCard, "uid")
                // The uid and the card's JSON text go to Util under the same preference name that
                // PrefKeys.recentlyViewedAreas holds.
                Util.addRecentlyViewedCardToSharedPrefSet(requireActivity(), areaUid, clickedAreaCard.toString(), "recently-viewed-areas")
                viewModel.setClickedAreaCardInfo(clickedAreaCard)
            }
        }
    }
    /**
     * The flag is set before the sheet is shown. This sheet is pushed onto the stack so it can be
     * returned to later.
     */
    private fun showAssociatedMapLayers() {
        viewModel.setAssociatedMapLayersFlag(true)
        Util.pushScreen(Util.FarwideBottomSheets.AREA_CARD_BOTTOMSHEET.sheetName)
        Util.showBottomSheet(Util.FarwideBottomSheets.ASSOCIATED_MAP_LAYERS_BOTTOMSHEET.sheetName,
                1, BottomSheetBehavior.STATE_EXPANDED,
                Util.BottomSheetFlags.UNCHANGED, Util.BottomSheetFlags.FALSE)
    }

    /**
     * Assigned in onCreateView. Any use before that throws UninitializedPropertyAccessException.
     */
    lateinit var viewModel: AreaCardHolderViewModel
    /**
     * Builds a stacked bar chart for one area source and season. Bar i stacks all but the last
     * value of graphData row i, and the legend lists all but the last species name. Example: rows
     * [10,20,5,35] and [12,18,6,36] give bars at x=0 and x=1 stacking [10,20,5] and [12,18,6]. Any
     * exception is logged and the chart keeps whatever state it reached.
     */
    private fun populateHarvestGraph(huntArea: String, seasonType: String) {
        // Clears child views left from the previous selection before the new data is set.
        barChart.removeAllViews()

        try {
            // An empty map is refilled from the view model. If that is empty too, nothing is
            // drawn.
            if (harvestDataMap.isEmpty()) {
                if (viewModel.get_harvestDataMap().isEmpty()) {
                    return
                }
                else {
                    harvestDataMap.putAll(viewModel.get_harvestDataMap())
                }
            }

            // A null source or season leaves huntingHarvestData null: no bars, no axis labels, no
            // legend entries.
            val huntingHarvestData: HuntingHarvestData? = harvestDataMap[huntArea]?.get(seasonType)?.copy()
            // lastIndex of the first row. With no data the default 1 makes index2 equal 0.
            val index = huntingHarvestData?.graphData?.get(0)?.lastIndex ?: 1
            // Slicing 0..index2 drops each row's last value. Example: lastIndex 3 keeps indices 0,
            // 1 and 2.
            val index2 = index - 1

            val barEntries = ArrayList<BarEntry>()
            var barIndex = 0
            // The x position is the row index, matching the year labels set below.
            huntingHarvestData?.graphData?.forEach { yVals ->
                val values = yVals.sliceArray(0..index2)
                val barEntry = BarEntry(barIndex.toFloat(), values)
                barEntries.add(barEntry)
                barIndex++
            }

            // Stacked values of each bar, keyed by its x position, for the marker view
            val yVals = mutableMapOf<Float, FloatArray>()
            var xPosition = 0
            barEntries.forEach {
                yVals[xPosition.toFloat()] = it.yVals
                xPosition++
            }

            // One data set holds all bars. Its label "Years" is replaced by the custom legend
            // below.
            val barDataSet = BarDataSet(barEntries, "Years")
            val data = BarData(barDataSet)

            barChart.setData(data)

            val speciesList = ArrayList<String>()
            huntingHarvestData?.let { data ->
                val bottomAxix = barChart.xAxis
                // Label i on the x axis is the i-th entry of yearsSet.
                bottomAxix.valueFormatter = IndexAxisValueFormatter(data.yearsSet?.toList())
                data.speciesSet?.let { speciesList.addAll(it) }
                // Drops the last species name, in step with the last value dropped from each row.
                speciesList.remove(speciesList.last())
            }

            // One color per remaining species, also used for the legend dots.
            val colors = getChartColorsArray(speciesList.size)
            barDataSet.colors = colors
            // Alpha 0 makes the tap highlight invisible, while the marker still shows.
            barDataSet.highLightAlpha = 0
            // Value text on the bars is turned off.
            barDataSet.setDrawValues(false)
            barDataSet.setDrawIcons(false)

            // The bars grow upward over 1000 ms.
            barChart.animateY(1000)

            barChart.setDrawMarkers(true)
            //To make data clickable and display a markerview
            val customMarkerView = appContext?.let { CustomMarker(it, R.layout.custom_marker_view, yVals, speciesList) }
            customMarkerView?.chartView = barChart

            // Touch must be on for taps to reach the marker. closeAreaCard turns it off again.
            barChart.setTouchEnabled(true)
            barChart.marker = customMarkerView

            //Create a legend with custom entries
            val legend = barChart.legend
            val legendEntries = mutableListOf<LegendEntry>()
            // Legend entry i pairs species i with colors[i] as an 8x8 circle.
            speciesList.forEachIndexed { index, s ->
                legendEntries.add(LegendEntry(s, Legend.LegendForm.CIRCLE, 8f, 8f, null, colors[index]))
            }
            // setCustom replaces the entries the chart would otherwise build from the data set.
            legend.setCustom(legendEntries)

            //Reset disclaimer
            if (huntingHarvestData?.seasonDisclaimer.isNullOrEmpty()) {
                tvHarvestDisclaimer.visibility = View.GONE
            } else {
                tvHarvestDisclaimer.text = huntingHarvestData?.seasonDisclaimer
                tvHarvestDisclaimer.visibility = View.VISIBLE
            }

            // Tells the chart its data changed after colors, marker and legend were set.
            barChart.notifyDataSetChanged()
        }
        catch(e: Exception) {
            // Errors are printed and logged, and the chart is left partly built.
            e.printStackTrace()
            Log.d("BARCHART ERROR--","/Error: ${e.toString()}")
        }
    }
    /**
     * Gives one color per species in order: chart_color1, chart_color2, chart_color3, chart_color1
     * again, then fw_green_color for the fifth and any later species. Example: 5 species give [c1,
     * c2, c3, c1, green]. Zero species give an empty list.
     */
    private fun getChartColorsArray(numberOfSpecies: Int) : ArrayList<Int> {
        val chartColors = ArrayList<Int>()
        for (i in 0 until numberOfSpecies) {
            val colorValue = when (i) {
                0 -> ContextCompat.getColor(requireContext(), R.color.chart_color1)
                1 -> ContextCompat.getColor(requireContext(), R.color.chart_color2)
                2 -> ContextCompat.getColor(requireContext(), R.color.chart_color3)
                3 -> ContextCompat.getColor(requireContext(), R.color.chart_color1)
                else -> ContextCompat.getColor(requireContext(), R.color.fw_green_color)
            }

            chartColors.add(colorValue)
        }

        return chartColors
    }
    /**
     * One-time styling from onCreateView: x labels inside the bottom edge, one label per index, no
     * right axis, left values shortened by LargeValueFormatter, no pinch scaling and no
     * description.
     */
    private fun customizeBarChart() {
        //Customize CHART
        val bottomAxix = barChart.xAxis
        bottomAxix.setDrawGridLines(false)
        bottomAxix.setDrawAxisLine(false)
        // Granularity 1 stops the axis from placing labels between bar indices, which
        // IndexAxisValueFormatter could not name.
        bottomAxix.granularity = 1f
        bottomAxix.yOffset = 10f
        bottomAxix.textColor =
            ContextCompat.getColor(requireContext(), R.color.farwideTextColorDark)
        bottomAxix.position = XAxis.XAxisPosition.BOTTOM_INSIDE

        val rightAxis = barChart.axisRight
        // Only the left axis shows values.
        rightAxis.isEnabled = false

        val leftAxis = barChart.axisLeft
        // Large counts are abbreviated with magnitude suffixes.
        leftAxis.valueFormatter = LargeValueFormatter()
        leftAxis.setDrawGridLines(false)
        leftAxis.setDrawAxisLine(false)
        leftAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART)
        leftAxis.setYOffset(-4f)
        leftAxis.setXOffset(0f)
        leftAxis.gridColor = ContextCompat.getColor(requireContext(),R.color.farwideSeparatorColor)
        leftAxis.setSpaceTop(1f) //adds some spacing from top

        val legend = barChart.legend
        legend.isEnabled = true
        legend.horizontalAlignment = Legend.LegendHorizontalAlignment.CENTER
        legend.form = Legend.LegendForm.CIRCLE
        legend.xEntrySpace = 30f
        legend.yEntrySpace = 5f
        legend.textSize = 12f

        // Scaling is off on both axes, so the bars stay at a fixed size.
        barChart.setScaleXEnabled(false)
        barChart.setScaleYEnabled(false)
        barChart.setExtraLeftOffset(0f)

        //remove descriptions
        barChart.description.isEnabled = false
        barChart.description.textSize = 0f
    }
    // ********************************************************************* //
    // ************************ PHOTOS & VIDEOS ***************************** //
    private fun populatePhotoVideoSlider() {
        // Always switches to the slider layout first. The adapter is created once and keeps a
        // reference to areaCardPhotosList, so later calls only need notifyDataSetChanged.
        showAreaCardPhotosAvailableLayout()

        // A non-null adapter means photoVideoSliderAdapter was already set by an earlier call.
        if (photoVideoSlider.adapter != null) {
            photoVideoSliderAdapter.notifyDataSetChanged()
        }
        else {
            photoVideoSlider.layoutManager = LinearLayoutManager(appContext).apply {
                orientation = LinearLayoutManager.HORIZONTAL
            }
            // The first callback opens PhotoSliderDialog at the tapped position.
            photoVideoSliderAdapter = PhotoVideoSliderAdapter(requireContext(), areaCardPhotosList,
                { item, position ->

                    val dialog = PhotoSliderDialog()
                    val bundle = Bundle()
                    // The dialog gets the whole list, the card uid, the position and the type
                    // "areaCard".
                    bundle.putParcelableArrayList("photos", areaCardPhotosList)
                    bundle.putString("uid", cardUid)
                    bundle.putInt("selectedPos", position)
                    bundle.putString("type", "areaCard")
                    dialog.arguments = bundle

                    val fragmentManager = requireActivity().supportFragmentManager
                    val ft = fragmentManager.beginTransaction()
                    // An existing "photo_dialog" fragment is removed in the same transaction, so
                    // only one is shown.
                    fragmentManager.findFragmentByTag("photo_dialog")?.let {
                        ft.remove(it)
                    }
                    // Back-stack entry, so Back closes the dialog.
                    ft.addToBackStack(null)
                    // Sets this fragment as the target with request code 100. The fragment
                    // implements AreaCardDialogListener, whose onFinishDialog handles deletions.
                    dialog.setTargetFragment(this, 100)
                    dialog.show(ft, "photo_dialog")
                },
                { item, position ->
                })

            photoVideoSlider.adapter = photoVideoSliderAdapter
        }
    }

    /**
     * Hides the season tabs, the tab indicator, the pager and their separator. view!! throws if
     * the fragment's view is gone.
     */
    private fun hideSeasonsSection() {
        seasonNamesTabLayout.visibility = View.GONE
        val tabScrollBtn = view!!.findViewById<ImageButton>(R.id.tabIndicator)
        tabScrollBtn.visibility = View.GONE
        seasonDatesViewPager.visibility = View.GONE
        val separator = view!!.findViewById<View>(R.id.seasonDatesSeparator)
        separator.visibility = View.GONE
    }
    /**
     * Copies the season list and either shows it as tabs over a pager or hides the section. The
     * license and regulation URLs follow the first season, then whichever tab is selected.
     */
    private fun setupAreaSeasonsSlider() {

        // Cleared before refilling so seasons from an earlier card do not remain.
        areaSeasonsList.clear()
        areaSeasonsList.addAll(viewModel.getAreaSeasonList())

        // A "0000" start date without a season type text means there are no season dates to show
        val nonSeasonIndicator = "0000"
        // Hidden only when the first season's first date starts with "0000" (ignoring case) and
        // its seasonTypeText is null or empty. Example: start "0000-00-00" with seasonTypeText "X"
        // is still shown.
        if(areaSeasonsList.isNotEmpty() &&
            areaSeasonsList[0].seasonDates?.get(0)?.get("start")?.startsWith(nonSeasonIndicator, true) == true) {
            val seasonTypeDesc = areaSeasonsList[0].seasonDates?.get(0)?.get("seasonTypeText")
            if(seasonTypeDesc.isNullOrEmpty()) {
                hideSeasonsSection()
                return
            }
        }
        
        // An empty list hides the section in the else branch.
        if(areaSeasonsList.isNotEmpty()) {
            val seasonsSliderAdapter = AreaSeasonsSliderAdapter(requireContext(),areaSeasonsList)
            seasonDatesViewPager.adapter = seasonsSliderAdapter
            // toString on a nullable URL field is used as it stands for the button handlers.
            licenseUrl = areaSeasonsList[0].licenseUrl.toString()
            regulationUrl = areaSeasonsList[0].regulationUrl.toString()
            val licenseBtn = view!!.findViewById<MaterialButton>(R.id.btnLicenseBuyApply)
            // Both buttons are made visible whenever seasons exist.
            licenseBtn.visibility = View.VISIBLE
            val regulationsBtn = view!!.findViewById<MaterialButton>(R.id.btnAssociatedRegulations)
            regulationsBtn.visibility = View.VISIBLE
            // Tab titles come from the pager adapter, so tabs match pages.
            seasonNamesTabLayout.setupWithViewPager(seasonDatesViewPager, true)
            // Selecting a tab moves the pager, scrolls the tab strip and switches URLs to that
            // season. Errors are logged with Timber.
            seasonNamesTabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener{
                override fun onTabSelected(tab: TabLayout.Tab) {
                    try {
                        // The cast assumes the TabLayout's first child is its LinearLayout tab
                        // strip. If it is not, the catch logs the error.
                        val tabLayoutSlidingTab = seasonNamesTabLayout.getChildAt(0) as LinearLayout
                        val currentTab = tabLayoutSlidingTab.getChildAt(tab.position) as LinearLayout
                        val pieces = currentTab.layoutParams as LinearLayout.LayoutParams
                        seasonDatesViewPager.currentItem = tab.position
                        val displayMetrics = DisplayMetrics()
                        activity?.windowManager?.defaultDisplay?.getMetrics(displayMetrics)
                        val width = displayMetrics.widthPixels
                        // Scrolls the strip to half the display width. Example: 1080 px gives
                        // scrollX 540.
                        seasonNamesTabLayout.scrollX = width/2
                        // Tab position indexes areaSeasonsList, which has one entry per pager
                        // page.
                        licenseUrl = areaSeasonsList[tab.position].licenseUrl.toString()
                        regulationUrl = areaSeasonsList[tab.position].regulationUrl.toString()
                    } catch (e: Exception) {
                        Timber.e("%s", e.message)
                    }
                }

                override fun onTabUnselected(tab: TabLayout.Tab) {
                }

                override fun onTabReselected(tab: TabLayout.Tab) {
                }
            })
        } else {
            hideSeasonsSection()
        }
    }
    /**
     * Resets chart, view model, photos, ad URLs and banner, then picks the next sheet. A non-empty
     * Util.popScreen result decides the sheet; with an empty stack, the overlapping-areas state
     * and Util.clickedMenuItemId decide instead. It ends by telling the map view model which layer
     * type to hide.
     */
    private fun closeAreaCard() {
        // Chart cleanup is inside a try, so a chart error cannot stop the rest of the close.
        try {
            barChart.setTouchEnabled(false)
            barChart.setDrawMarkers(false)
            // barChart.data is null until populateHarvestGraph has run once.
            if(barChart.data != null) {
                barChart.data.clearValues()
            }
            barChart.removeAllViews()
            barChart.clear()
        } catch (e: Exception) {
            Timber.e("%s", e.message)
        }
        // Clears the card data held by the view model.
        viewModel.clearOldData()

        // Empties the list the slider adapter holds.
        areaCardPhotosList.clear()

        licenseUrl = ""
        adUrl = ""
        imageAdUrl = ""
        webImageAdUrl = ""
        ivAdBanner.visibility = View.GONE
        areaFeaturesBannerSeparator.visibility = View.GONE
        // Returns the sheet pushed when this card was opened, or "" when nothing is stacked.
        val previousSheet = Util.popScreen()
        if(previousSheet.isNotEmpty()) {
            // Returning to overlapping areas opens it half-expanded.
            if (previousSheet.contentEquals(FarwideBottomSheets.OVERLAPPING_AREAS_BOTTOMSHEET.sheetName)) {
                Util.showBottomSheet(
                    previousSheet,
                    1,
                    BottomSheetBehavior.STATE_HALF_EXPANDED,
                    BottomSheetFlags.UNCHANGED,
                    BottomSheetFlags.TRUE
                )
            } else if(previousSheet.contentEquals(FarwideBottomSheets.COLLECTION_DETAILS_BOTTOMSHEET.sheetName)) {
                // Coming back from collection details opens the explore sheet half-expanded, not
                // collection details.
                Util.showBottomSheet(
                    FarwideBottomSheets.EXPLORE_NAV_BOTTOMSHEET.sheetName,
                    1,
                    BottomSheetBehavior.STATE_HALF_EXPANDED,
                    BottomSheetFlags.UNCHANGED,
                    BottomSheetFlags.TRUE
                )
            } else {
                // Every other stacked sheet comes back fully expanded.
                Util.showBottomSheet(
                    previousSheet,
                    1,
                    BottomSheetBehavior.STATE_EXPANDED,
                    BottomSheetFlags.UNCHANGED,
                    BottomSheetFlags.TRUE
                )
            }
        } else {
            // With an empty stack the choice comes from the bottom-navigation item last clicked.
            val clickedItemId = Util.clickedMenuItemId
            // The navigation view is read from Util's stored values and may be null.
            val navView = if (Util.getVal("NavView") != null) {
                Util.getVal("NavView") as BottomNavigationView
            } else {
                null
            }
            // An active overlapping-areas view takes priority over the navigation item.
            if (viewModel.isOverlappingAreasViewActive()) {
                Util.showBottomSheet(
                    FarwideBottomSheets.OVERLAPPING_AREAS_BOTTOMSHEET.sheetName,
                    1,
                    BottomSheetBehavior.STATE_HALF_EXPANDED,
                    BottomSheetFlags.UNCHANGED,
                    BottomSheetFlags.UNCHANGED
                )
            } else if(clickedItemId == BottomNavigationMenuItemIds.MY_FARWIDE_NAV_MENU) {
                Util.showBottomSheet(
                    FarwideBottomSheets.MYFARWIDE_NAV_BOTTOMSHEET.sheetName,
                    1,
                    BottomSheetBehavior.STATE_HALF_EXPANDED,
                    BottomSheetFlags.UNCHANGED,
                    BottomSheetFlags.UNCHANGED
                )
            } else  if(clickedItemId == BottomNavigationMenuItemIds.MORE_NAV_MENU) {
                Util.showBottomSheet(
                    FarwideBottomSheets.MORE_NAV_BOTTOMSHEET.sheetName,
                    1,
                    BottomSheetBehavior.STATE_EXPANDED,
                    BottomSheetFlags.UNCHANGED,
                    BottomSheetFlags.UNCHANGED
                )
            } else  {

                // Selects the map tab before the explore sheet is shown.
                if(navView != null) {
                    navView.selectedItemId = R.id.navigation_map
                }
                // Online, the explore sheet is shown once.
                if (!Util.offlineModeFlag) {
                    Util.showBottomSheet(
                        FarwideBottomSheets.EXPLORE_NAV_BOTTOMSHEET.sheetName,
                        1,
                        BottomSheetBehavior.STATE_EXPANDED,
                        BottomSheetFlags.UNCHANGED,
                        BottomSheetFlags.UNCHANGED
                    )
                } else {
                    // Offline, the same sheet is shown now and again 200 ms later.
                    Util.showBottomSheet(
                        FarwideBottomSheets.EXPLORE_NAV_BOTTOMSHEET.sheetName,
                        1,
                        BottomSheetBehavior.STATE_EXPANDED,
                        BottomSheetFlags.UNCHANGED,
                        BottomSheetFlags.UNCHANGED
                    )
                    // Handler() is bound to the looper of the thread that runs closeAreaCard.
                    Handler().postDelayed({
                        Util.showBottomSheet(
                            FarwideBottomSheets.EXPLORE_NAV_BOTTOMSHEET.sheetName,
                            1,
                            BottomSheetBehavior.STATE_EXPANDED,
                            BottomSheetFlags.UNCHANGED,
                            BottomSheetFlags.UNCHANGED
                        )
                    }, 200)
                }
            }
        }
        // The literal "Selected " is passed exactly as written.
        mapViewModel.setLayerToHideType("Selected ")
    }
    fun makeTextViewResizable(
        tv: TextView,
        maxLine: Int,
        expandText: String,
        viewMore: Boolean
    ) {
        // The tag is written only while it is null, so later calls keep the first text stored.
        if (tv.tag == null) {
            tv.tag = tv.text
        }
        // The work runs in a layout listener because tv.layout and lineCount are only available
        // after layout.
        val vto = tv.viewTreeObserver
        vto.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                
                val obs = tv.viewTreeObserver
                // Removed at once, so each call runs only once.
                obs.removeOnGlobalLayoutListener(this)
                // maxLine 0 keeps the first line, minus room for four spaces and the link text.
                if (maxLine == 0) {
                    // Index just after the first line's last character.
                    val lineEndIndex = tv.layout.getLineEnd(0)
                    val text = tv.text.subSequence(0, lineEndIndex - expandText.length - 4)
                        .toString()+"    " + expandText
                    tv.text = text
                    tv.movementMethod = LinkMovementMethod.getInstance()
                    // toString() drops any spans, and Html.fromHtml in legacy mode
                    // re-parses markup in the truncated string.
                    tv.setText(
                        addClickablePartTextViewResizable(
                            Html.fromHtml(
                                tv.text.toString(),
                                Html.FROM_HTML_MODE_LEGACY
                            ), tv, maxLine, expandText,
                            viewMore
                        ), TextView.BufferType.SPANNABLE
                    )
                } else if (maxLine > 0 && tv.lineCount >= maxLine) {
                    // End of line maxLine. Example: maxLine 3 reads line index 2.
                    val lineEndIndex = tv.layout.getLineEnd(maxLine - 1)
                    // The cut removes the link length plus 4 characters, so "... " and the link
                    // fit on the last line.
                    val text = tv.text.subSequence(0, lineEndIndex - expandText.length - 4)
                        .toString().toString()+"... " + expandText
                    tv.text = text
                    // LinkMovementMethod makes the clickable span react to taps.
                    tv.movementMethod = LinkMovementMethod.getInstance()
                    tv.setText(
                        addClickablePartTextViewResizable(
                            Html.fromHtml(
                                tv.text.toString(),
                                Html.FROM_HTML_MODE_LEGACY
                            ), tv, maxLine, expandText,
                            viewMore
                        ), TextView.BufferType.SPANNABLE
                    )
                } else {
                    // Shorter texts and the -1 case keep all lines, and add a link only if the
                    // text already contains expandText.
                    val lineEndIndex = tv.layout.getLineEnd(tv.layout.lineCount - 1)
                    // Takes the full text up to the end of the last line.
                    val text = tv.text.subSequence(0, lineEndIndex).toString()
                    tv.text = text
                    tv.movementMethod = LinkMovementMethod.getInstance()
                    tv.setText(
                        addClickablePartTextViewResizable(
                            Html.fromHtml(
                                tv.text.toString(),
                                Html.FROM_HTML_MODE_LEGACY
                            ), tv, lineEndIndex, expandText,
                            viewMore
                        ), TextView.BufferType.SPANNABLE
                    )
                }
            }
        })
    }

    /**
     * Built from service, which is initialized earlier in declaration order. It sends every
     * request and upload in this fragment.
     */
    val apiController = BackendAPIController(service)
    /**
     * Makes the first occurrence of spanableText clickable. "See More" restores the full text with
     * "See Less" (maxLine -1), and "See Less" collapses back to three lines. If the text was cut
     * so the link is missing, no span is added.
     */
    private fun addClickablePartTextViewResizable(
        strSpanned: Spanned, tv: TextView,
        maxLine: Int, spanableText: String, viewMore: Boolean
    ): SpannableStringBuilder {
        val str = strSpanned.toString()
        val ssb = SpannableStringBuilder(strSpanned)
        // Searching the plain string gives offsets that match the SpannableStringBuilder, which
        // holds the same characters.
        if (str.contains(spanableText)) {
            ssb.setSpan(object : CustomSpannable(false) {
                override fun onClick(widget: View) {
                    if (viewMore) {
                        // Setting the same layout params again makes the view request a new layout
                        // before it is measured again.
                        tv.layoutParams = tv.layoutParams
                        // The full text comes back from the tag set by makeTextViewResizable.
                        tv.setText(tv.tag.toString(), TextView.BufferType.SPANNABLE)
                        tv.invalidate()
                        makeTextViewResizable(tv, -1, "See Less", false)
                    } else {
                        tv.layoutParams = tv.layoutParams
                        tv.setText(tv.tag.toString(), TextView.BufferType.SPANNABLE)
                        tv.invalidate()
                        // Collapsing always uses three lines, whatever count the text started
                        // with.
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
    /**
     * Handles the AddNoteActivity reply. An empty "NOTE_U" hides the note section and flags the
     * collection data for refresh. A non-empty note is shown, stored in the view model, and the
     * caption becomes "edit".
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only the request code used by the add-note button is handled.
        if (requestCode == Util._ADD_NOTE_REQUEST_CODE_) {
            // A cancelled result leaves the note as it was.
            if (resultCode == Activity.RESULT_OK) {
                // A missing intent or extra gives null, which goes down the empty path.
                val areaNote = data?.getStringExtra("NOTE_U")
                if (areaNote.isNullOrEmpty()) {
                    val areaNoteSectionLayout =
                        requireView().findViewById<ConstraintLayout>(R.id.areaNoteSectionLayout)
                    areaNoteSectionLayout.visibility = View.GONE
                    // Asks the search view model to reload collection data.
                    searchResultViewModel.setRefreshCollectionDataFlag(true)
                } else {
                    val areaNoteSectionLayout =
                        requireView().findViewById<ConstraintLayout>(R.id.areaNoteSectionLayout)
                    areaNoteSectionLayout.visibility = View.VISIBLE
                    tvNoteContent.text = areaNote
                    // Stored so the next add-note tap sends the new text.
                    viewModel.setAreaNote(areaNote)
                    tvNoteButtonCaption.text = resources.getString(R.string.str_edit_note)
                }
            }
        }
    }
    /**
     * Without camera permission it only asks for permission and returns, so the user must tap
     * again. Both the camera and gallery options sit behind this check. The sheet cannot be
     * cancelled, so one of its three options closes it.
     */
    private fun showPhotoSourceSelectionBottomSheetDialog() {
        if (!permissionsManager.hasCameraPermission()) {
            permissionsManager.requestCameraPermission()
            return
        }

        // Inflated with a null parent, since the bottom sheet dialog supplies the container.
        val dialogView = layoutInflater.inflate(R.layout.select_photo_options, null)
        val dialog =
            BottomSheetDialog(requireContext(), R.style.BottomSheetDialog)
        dialog.setContentView(dialogView)
        // Dismisses before launching the camera contract.
        dialogView.findViewById<TextView>(R.id.tvTakePhoto).setOnClickListener {
            dialog.dismiss()
            takePictureContract.launch(0)
        }

        // Opens the picker for any image MIME type.
        dialogView.findViewById<TextView>(R.id.tvGallery).setOnClickListener {
            Toast.makeText(context, "Open Gallery", Toast.LENGTH_SHORT).show()
            dialog.dismiss()
            pickImages.launch("image/*")
        }

        // Closes the sheet without starting anything.
        dialogView.findViewById<TextView>(R.id.tvCancel).setOnClickListener {
            Toast.makeText(context, "Cancelled", Toast.LENGTH_SHORT).show()
            dialog.dismiss()
        }

        dialog.setCancelable(false)
        dialog.show()
    }
    /**
     * Reads the whole image behind the Uri into memory. It returns null when openInputStream
     * returns null. use closes the buffered stream after reading.
     */
    private fun createImageData(uri: Uri): ByteArray? {
        var imageData: ByteArray? = null
        val inputStream = requireContext().contentResolver.openInputStream(uri)
        inputStream?.buffered()?.use { ins ->
            imageData = ins.readBytes()
        }
        return imageData
    }
    /**
     * Uploads one image with cmd "uploadAreaCardImages" and a fixed "params" string sent as
     * written. On errorCode 0 it replaces slot 0 of the photo list with the returned URL. This
     * relies on slot 0 still holding the local photo inserted after this call.
     */
    private fun uploadAreaCardImage(imageData: ByteArray) {
        val imagesList = arrayListOf<ByteArray>(imageData)
        val paramsMap = mutableMapOf<String, String>()
        paramsMap["cmd"] = "uploadAreaCardImages"
        paramsMap["params"] = "[[\"l\",1480,1480,93,0],[\"m\",660,660,93,0],[\"t\",200,200,93,0]]"
        // The uid comes from the view model's selected card, not from cardUid. A null value
        // becomes the text "null".
        paramsMap["uid"] = viewModel.getSelectedCardUid().toString()
        apiController.uploadMultipleImages(
            "api",
            paramsMap,
            imagesList,
            "uploadAreaCardImages"
        ) {
            // An empty or null response is ignored.
            if (!it.isNullOrEmpty()) {
                // Parsed with org.json, unlike the ad responses.
                val responseObject = JSONObject(it)
                var errorCode = -1
                try {
                    // A missing or non-Int errorCode makes the cast fail, so the value stays -1
                    // and the response is ignored.
                    errorCode = responseObject["errorCode"] as Int
                } catch (e: Exception) {

                }

                if (errorCode != 0) return@uploadMultipleImages

                // Skips UI work when the fragment is no longer attached by the time the response
                // arrives.
                if (isAdded) {
                    val dataObject = responseObject.getJSONObject("data")
                    // Without "imageUrl" the local preview stays in place.
                    if (dataObject.has("imageUrl")) {
                        try {
                            val imageURL = dataObject.getString("imageUrl")
                            // Replace the first slider item with the uploaded image
                            areaCardPhotosList.removeAt(0);
                            // The server URL replaces the local bitmap at index 0 with the final
                            // flag set to true.
                            areaCardPhotosList.add(0,PhotoVideoThumbNail(0,imageURL,null,true));
                            populatePhotoVideoSlider()

                        } catch (e: Exception) {
                        }
                    }
                }
            }
        }
    }
    /**
     * Called by PhotoSliderDialog with the photos deleted there. Each one is removed from the
     * shared list by equality. An empty list afterwards swaps in the upload placeholder, otherwise
     * the adapter is refreshed. An empty set changes nothing.
     */
    override fun onFinishDialog(deletedPhotosSet: MutableSet<PhotoVideoThumbNail>) {
        if (deletedPhotosSet.isEmpty()) return

        for (photo in deletedPhotosSet) {
            try {
                // A photo that is no longer in the list is simply not removed.
                areaCardPhotosList.remove(photo)
            } catch (e: Exception) {
            }
        }

        // With photos left, photoVideoSliderAdapter was already created when the slider was first
        // shown.
        if (areaCardPhotosList.isEmpty())
            showNoAreaCardPhotosLayout()
        else
            photoVideoSliderAdapter.notifyDataSetChanged()
    }
    /**
     * Builds a mailto URI with the address, the encoded subject and the body from
     * Util.getEmailBody, then starts ACTION_SENDTO, which mail apps handle. Example: subject "Hi
     * there" is encoded as "Hi%20there". When no app can handle it, the error is shown as a toast.
     */
    fun startEmailIntent(emailId: String, subject: String) {
        val emailBody = Util.getEmailBody(requireContext())
        val uriText =
            "mailto:" + emailId +
                    "?subject=" + Uri.encode(subject) +
                    "&body=" + Uri.encode(emailBody)
        // SENDTO with a mailto URI limits the chooser to apps that handle mail.
        val emailIntent = Intent(Intent.ACTION_SENDTO)
        emailIntent.setData(Uri.parse(uriText))
        // ActivityNotFoundException is the only failure caught here.
        try {
            startActivity(emailIntent)
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(context, e.message, Toast.LENGTH_LONG).show()
        }
    }
}
