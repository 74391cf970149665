package com.garverel.farwide.screens.fragments

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.Glide
import com.github.mikephil.charting.charts.BarChart
import com.google.android.material.button.MaterialButton
import com.google.android.material.tabs.TabLayout
import com.garverel.farwide.Injection
import com.garverel.farwide.R
import com.garverel.farwide.Util
import com.garverel.farwide.customviews.CameraPermissionsHandler
import com.garverel.farwide.customviews.PhotoSliderDialog
import com.garverel.farwide.screens.activities.AddNoteActivity
import com.garverel.farwide.screens.activities.VideoPlayerActivity
import com.garverel.farwide.screens.activities.WebViewActivity
import com.garverel.farwide.screens.adapters.CustomDropDownAdapter
import com.garverel.farwide.screens.mapview.MapViewModel
import com.garverel.farwide.screens.viewmodels.AreaCardHolderViewModel
import com.garverel.farwide.screens.viewmodels.HuntingHarvestData
import com.garverel.farwide.screens.viewmodels.SearchResultViewModel
import kotlinx.serialization.ImplicitReflectionSerializer

/**
 * This fragment shows a single area card. Its content is driven by observers on shared view
 * models, not by arguments.
 */
class AreaCardHolderFragment : Fragment(), PhotoSliderDialog.AreaCardDialogListener {
    lateinit var mapViewModel: MapViewModel
    private lateinit var viewModel: AreaCardHolderViewModel
    private lateinit var searchResultViewModel: SearchResultViewModel
    private lateinit var btnRedirectToAd: MaterialButton
    private lateinit var permissionsManager: CameraPermissionsHandler
    private lateinit var ivWebAdImage: ImageView
    private lateinit var appContext: Context
    private lateinit var sponsoredAdContainerLayout: ConstraintLayout
    private lateinit var seasonNamesTabLayout: TabLayout
    /**
     * This stays 0 until a card has loaded and a theme color has been chosen.
     */
    private var themeColorId: Int = 0
    private var sourceFromDeepLink: Boolean = false
    private lateinit var ivAdBanner: ImageView
    private lateinit var ivAdThumbNail: ImageView
    private lateinit var ivLoader: ImageView
    private lateinit var relatedAreaCardsRecyclerView: RecyclerView
    private var vimeoVideoId: String? = null
    private lateinit var progressBar: FrameLayout
    private lateinit var areaFeaturesRecyclerView: RecyclerView
    private lateinit var areaFeaturesBannerSeparator: View
    private lateinit var seasonDatesViewPager: ViewPager
    private lateinit var barChart: BarChart
    private lateinit var tvHarvestDisclaimer: TextView
    private lateinit var areaDataSourceSpinner: Spinner
    /**
     * Holds area source label, then season label, then harvest data. It starts empty, and the
     * spinners do nothing until it has entries.
     */
    private var harvestDataMap: MutableMap<String, MutableMap<String, HuntingHarvestData>> = mutableMapOf()
    /**
     * An empty string means no area source has been selected yet.
     */
    private var selectedAreaSource: String = ""
    private var selectedSeasonSource: String = ""
    private lateinit var photoVideoSlider: RecyclerView
    private lateinit var sharePhotoLayout: CardView
    private lateinit var tvNoteContent: TextView
    private lateinit var btnAddNoteLayout: ConstraintLayout
    private var maxTextContentLength: Int = 0
    private lateinit var tvNoteButtonCaption: TextView
    private lateinit var tvReportIssue: TextView
    /**
     * This stays empty until card JSON arrives. It is sent with the note and used for the content
     * fetch.
     */
    private var cardUid: String = ""
    private var cardSubType: String = ""
    /**
     * This is reset on every card load.
     */
    private var areaCardInfoNotReceivedFlag: Boolean = false
    @ImplicitReflectionSerializer
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        val areaCardHolderView =
            inflater.inflate(R.layout.fragment_area_card_holder, container, false)
        val btnClose: ImageView = areaCardHolderView.findViewById(R.id.btnClose)
        relatedAreaCardsRecyclerView = areaCardHolderView.findViewById(R.id.relatedAreaCardsScrollView)
        areaFeaturesRecyclerView = areaCardHolderView.findViewById(R.id.areaFeaturesScrollView)
        areaFeaturesBannerSeparator = areaCardHolderView.findViewById(R.id.areaFeaturesBannerSeparator)
        ivAdBanner = areaCardHolderView.findViewById(R.id.ivAdBanner)
        val btnAssociatedMapLayers: MaterialButton = areaCardHolderView.findViewById(R.id.btnAssociatedMapLayers)
        val btnLicenseVerification: MaterialButton = areaCardHolderView.findViewById(R.id.btnLicense)
        btnRedirectToAd = areaCardHolderView.findViewById(R.id.btnRedirectToAd)
        val btnRegulationsLink: MaterialButton = areaCardHolderView.findViewById(R.id.btnRegulationsLink)
        areaDataSourceSpinner = areaCardHolderView.findViewById(R.id.areaDataSourceSpinner)
        val seasonDataSourceSpinner: Spinner = areaCardHolderView.findViewById(R.id.seasonDataSourceSpinner)
        photoVideoSlider = areaCardHolderView.findViewById(R.id.photoVideoSlider)
        val btnShareLayout: ConstraintLayout = areaCardHolderView.findViewById(R.id.btnShareLayout)
        val btnSaveLayout: ConstraintLayout = areaCardHolderView.findViewById(R.id.btnSaveLayout)
        val btnSavePhotoLayout: ConstraintLayout = areaCardHolderView.findViewById(R.id.btnSavePhotoLayout)
        sponsoredAdContainerLayout = areaCardHolderView.findViewById(R.id.sponsoredAdContainerLayout)
        ivAdThumbNail = areaCardHolderView.findViewById(R.id.ivAdThumbNail)
        ivLoader = areaCardHolderView.findViewById(R.id.ivLoader)
        ivWebAdImage = areaCardHolderView.findViewById(R.id.ivWebAdImage)
        // The loader animation is loaded once when the view is created and reused for every card.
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
        // This limit comes from resources, so it can vary by resource configuration.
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
        // All three view models are scoped to the activity, so their state is shared with other
        // screens in it and outlives this fragment's view.
        mapViewModel = ViewModelProvider(
                requireActivity(), viewModelFactory
        )[MapViewModel::class.java]
        permissionsManager = CameraPermissionsHandler(requireActivity())
        // The application context outlives the activity, so it stays valid after the fragment
        // detaches.
        appContext = requireActivity().applicationContext
        // Customizes appearance and options for the Bar Chart
        customizeBarChart()
        // Clicking on send email redirects the user to the phone's email app.
        tvReportIssue.setOnClickListener {
            Util.startEmailIntent(
                    requireContext(),
                    "feedback@app.example",
                    "Feedback about FarWide on Android"
            )
        }
        btnAddNoteLayout.setOnClickListener {
            val intent = Intent(context, AddNoteActivity::class.java)
            intent.putExtra("NOTE", viewModel.areaNote)
            intent.putExtra("uid", cardUid)
            // The result comes back to onActivityResult with request code 152, so that handler
            // must check the same number.
            startActivityForResult(intent, 152)
        }
        btnSavePhotoLayout.setOnClickListener {
            showPhotoSourceSelectionBottomSheetDialog()
        }
        tvUploadPhotos.setOnClickListener {
            showPhotoSourceSelectionBottomSheetDialog()
        }
        sharePhotoLayout.setOnClickListener {
            showPhotoSourceSelectionBottomSheetDialog()
        }
        btnShareLayout.setOnClickListener {
            shareAreaCardUrl()
        }
        btnSaveLayout.setOnClickListener {
            // The area card sheet is pushed before the save sheet is shown so the area card sheet
            // is recorded as the screen under it.
            Util.pushScreen(Util.FarwideBottomSheets.AREA_CARD_BOTTOMSHEET.sheetName)
            Util.showBottomSheet(
                    Util.FarwideBottomSheets.SAVE_CARD_BOTTOMSHEET.sheetName,
                    1,
                    3,
                    Util.BottomSheetFlags.UNCHANGED,
                    Util.BottomSheetFlags.TRUE
            )
            // Set after the save sheet is shown; it is read through the shared view model.
            viewModel.initSavesToCollectionFlag = true
        }
        // Updates the UI appropriately according to the state of the clicked Area Card(Fav or not).
        viewModel.getIsFavorite().observe(
                viewLifecycleOwner, Observer { isFav ->
            if (isFav) {
                ivSaveCard.setImageResource(R.drawable.bookmark_fill)
                tvSaveCard.setText(R.string.str_remove)
            } else {
                ivSaveCard.setImageResource(R.drawable.bookmark)
                tvSaveCard.setText(R.string.str_save)
            }
            // Only one of the two search result flags is raised, chosen by whether the
            // overlapping-areas view is active. Neither flag is cleared here.
            if (viewModel.isOverlappingAreasViewActive) {
                searchResultViewModel.overlappingAreasFavStatusChanged = true
            } else {
                searchResultViewModel.uidFavStatusChangedFlag = true
            }
        })
        ivAdThumbNail.setOnClickListener {
            val intent = Intent(context, VideoPlayerActivity::class.java)
            // The id may be an empty string, because it is cleared for every new card.
            intent.putExtra("video_id", vimeoVideoId)
            startActivity(intent)
        }
        viewModel.clickedAreaCardInfo.observe(viewLifecycleOwner, Observer { areaCardJson ->
            if (areaCardJson.isNullOrEmpty())
            // Don't load the content if the JSON is empty.
                return@Observer
            // Expand the Area Card fragment.
            expandAreaCardFragment()
            // Ad and banner views are hidden for every new card, so views from the previous card
            // don't stay on screen while the new content is fetched.
            ivAdBanner.visibility = View.GONE
            areaFeaturesBannerSeparator.visibility = View.GONE
            ivWebAdImage.visibility = View.GONE
            viewModel.areaCardJson = areaCardJson
            // Cleared for every card so the thumbnail click can't play the previous card's video.
            vimeoVideoId = ""
            // Some card JSON carries "uid" and some "area_card_uid"; if both are missing, cardUid
            // stays empty and is still passed on.
            cardUid = Util.getStringFromJsonObject(areaCardJson, "uid")
            if (cardUid.isEmpty())
                cardUid = Util.getStringFromJsonObject(areaCardJson, "area_card_uid")
            val areaInfoJsonObject = Util.getJsonObjectFromJsData(areaCardJson, "area_info")
            // True when the card JSON has no "area_info" object or an empty one.
            areaCardInfoNotReceivedFlag = areaInfoJsonObject.isEmpty()
            sponsoredAdContainerLayout.visibility = View.GONE
            progressBar.visibility = View.VISIBLE
            cardSubType = Util.getStringFromJsonObject(areaCardJson, "sub_type")
            // Falls back to "activity" when "sub_type" is missing; the result decides the card
            // theme below.
            if (cardSubType.isEmpty()) {
                cardSubType = Util.getStringFromJsonObject(areaCardJson, "activity")
            }
            val areaState = Util.getStringFromJsonObject(areaCardJson, "stcd")
            val areaName = Util.getStringFromJsonObject(areaCardJson, "area_name")
            val fishVariety = Util.getStringFromJsonObject(areaCardJson, "species")
            val cardId = Util.getStringFromJsonObject(areaCardJson, "card_id")
            // Initial bookmark state comes from the JSON; later changes arrive through the
            // getIsFavorite observer above.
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
                // requireView() is safe here because the observer is tied to viewLifecycleOwner
                // and only runs while the view exists.
                val tvSpecies: TextView = requireView().findViewById(R.id.tvSpecies)
                tvSpecies.text = fishVariety
                themeColorId = R.color.fw_green_color
            } else {
                themeColorId = R.color.fishingThemeColor
                hideHuntingSections()
            }

            // Change the color of the interactable items.
            tvUploadPhotos.setTextColor(ContextCompat.getColor(requireContext(), themeColorId))
            tvReportIssue.setTextColor(ContextCompat.getColor(requireContext(), themeColorId))

            // Display the name and state of the card.
            val tvState: TextView = requireView().findViewById(R.id.tvState)
            tvState.text = areaState
            val tvAreaName: TextView = requireView().findViewById(R.id.tvAreaName)
            tvAreaName.text = areaName

            // Fetch the Area Card content from the server.
            fetchAreaCardContentFromServer(cardUid, cardSubType, areaState, cardId)
        })
        // Only a true value repopulates the card; false is ignored.
        viewModel.isAreaClickedOnMap.observe(viewLifecycleOwner, Observer { isAreaClickedOnMap->
            if (isAreaClickedOnMap) {
                vimeoVideoId = ""
                populateAreaCardContentNew(false)
            }
        })
        // The flag is only ever set to true here and is never reset in this fragment.
        searchResultViewModel.initAreaCardDeepLinkFlag.observe(viewLifecycleOwner, Observer { isDeepLinkClicked->
            if (isDeepLinkClicked)
                sourceFromDeepLink = isDeepLinkClicked
        })
        // When an area source is selected, fill the season dropdown with its seasons.
        areaDataSourceSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(p0: AdapterView<*>?) {
                TODO("Not yet implemented")
            }

            override fun onItemSelected(adapter: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // The label is read from the selected row view; a null view or label gives an
                // empty string, and an empty selection is ignored.
                selectedAreaSource = view?.findViewById<TextView>(R.id.txtDropDownLabel)?.text?.toString().orEmpty()
                if (selectedAreaSource.isNotEmpty()) {
                    // Outer keys of harvestDataMap are area source labels and inner keys are
                    // season labels. If the selected source has no seasons, the season spinner
                    // keeps its previous adapter.
                    val areaSourceSeasons = harvestDataMap[selectedAreaSource]?.keys
                    if (!areaSourceSeasons.isNullOrEmpty()) {
                        // Setting a new adapter makes the season spinner select its first row,
                        // which calls its onItemSelected and redraws the graph for that season.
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

            override fun onItemSelected(adapter: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // The graph is drawn for whatever selectedAreaSource was set last, so the area
                // spinner must set it before the season list is rebuilt.
                selectedSeasonSource = view?.findViewById<TextView>(R.id.txtDropDownLabel)?.text?.toString().orEmpty()
                if (selectedSeasonSource.isNotEmpty()) {
                    populateHarvestGraph(selectedAreaSource, selectedSeasonSource)
                }
            }
        }
        btnClose.setOnClickListener {
            closeAreaCard()
        }
        btnAssociatedMapLayers.setOnClickListener {
            showAssociatedMapLayers()
        }
        btnLicenseVerification.setOnClickListener {
            // An empty URL shows the "coming soon" alert instead of opening an empty web view. The
            // ad, banner and web image handlers below follow the same rule, each with its own URL
            // getter.
            if (getLicenseUrl().isEmpty()) {
                showAlertDialog(
                        getString(R.string.str_details_coming_soon),
                        getString(R.string.str_visit_website_message),
                        getString(R.string.str_ok)
                )
            } else {
                val intent = Intent(context, WebViewActivity::class.java)
                intent.putExtra("TITLE", "Licenses")
                intent.putExtra("URL", getLicenseUrl())
                intent.putExtra("sourceFrom", "AreaCard")
                startActivity(intent)
            }
        }
        btnRedirectToAd.setOnClickListener {
            if (getAdUrl().isEmpty()) {
                showAlertDialog(
                        getString(R.string.str_details_coming_soon),
                        getString(R.string.str_visit_website_message),
                        getString(R.string.str_ok)
                )
            } else {
                val intent = Intent(context, WebViewActivity::class.java)
                intent.putExtra("TITLE", "Sponsored Media")
                intent.putExtra("URL", getAdUrl())
                intent.putExtra("sourceFrom", "AreaCard")
                startActivity(intent)
            }
        }
        ivAdBanner.setOnClickListener {
            // The banner uses the image ad URL, not the one behind btnRedirectToAd.
            if (getImageAdUrl().isEmpty()) {
                showAlertDialog(
                        getString(R.string.str_details_coming_soon),
                        getString(R.string.str_visit_website_message),
                        getString(R.string.str_ok)
                )
            } else {
                val intent = Intent(context, WebViewActivity::class.java)
                intent.putExtra("TITLE", "Sponsored Media")
                intent.putExtra("URL", getImageAdUrl())
                intent.putExtra("sourceFrom", "AreaCard")
                startActivity(intent)
            }
        }
        ivWebAdImage.setOnClickListener {
            // The web ad image uses its own URL getter, separate from the banner's.
            if (getWebImageAdUrl().isEmpty()) {
                showAlertDialog(
                        getString(R.string.str_details_coming_soon),
                        getString(R.string.str_visit_website_message),
                        getString(R.string.str_ok)
                )
            } else {
                val intent = Intent(context, WebViewActivity::class.java)
                intent.putExtra("TITLE", "Sponsored Media")
                intent.putExtra("URL", getWebImageAdUrl())
                intent.putExtra("sourceFrom", "AreaCard")
                startActivity(intent)
            }
        }
        btnRegulationsLink.setOnClickListener {
            if (getRegulationUrl().isEmpty()) {
                showAlertDialog(
                        getString(R.string.str_details_coming_soon),
                        getString(R.string.str_visit_website_message),
                        getString(R.string.str_ok)
                )
            } else {
                val intent = Intent(context, WebViewActivity::class.java)
                intent.putExtra("TITLE", "Regulations")
                intent.putExtra("URL", getRegulationUrl())
                intent.putExtra("sourceFrom", "AreaCard")
                startActivity(intent)
            }
        }
        return areaCardHolderView
    }


}
