package com.garverel.farwide.screens.fragments

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.github.mikephil.charting.charts.CombinedChart
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.button.MaterialButton
import com.garverel.farwide.Injection
import com.garverel.farwide.R
import com.garverel.farwide.Util
import com.garverel.farwide.customviews.CameraPermissionsHandler
import com.garverel.farwide.customviews.PhotoSliderDialog
import com.garverel.farwide.screens.activities.AddNoteActivity
import com.garverel.farwide.screens.activities.VideoPlayerActivity
import com.garverel.farwide.screens.activities.WebViewActivity
import com.garverel.farwide.screens.mapview.MapViewModel
import com.garverel.farwide.screens.viewmodels.AreaCardHolderViewModel
import com.garverel.farwide.screens.viewmodels.SearchResultViewModel
import kotlinx.serialization.json.JsonObject

/**
 * Fragment behind the POI card bottom sheet. It gets its content only through activity-scoped view
 * models, so any screen on the same activity can open or refresh the card by posting to them.
 */
class POICardHolderFragment() : Fragment(), PhotoSliderDialog.AreaCardDialogListener {
    internal lateinit var viewModel: AreaCardHolderViewModel
    internal lateinit var searchResultViewModel: SearchResultViewModel
    internal lateinit var areaCardViewModel: AreaCardHolderViewModel
    lateinit var mapViewModel: MapViewModel

    private lateinit var photoVideoSlider: RecyclerView
    private lateinit var btnGetDirections: MaterialButton
    private lateinit var tvAreaName: TextView
    private lateinit var tvPOIType: TextView
    private lateinit var tvReportIssue: TextView
    internal lateinit var progressBar: FrameLayout
    private lateinit var usgsProgressBar: FrameLayout
    lateinit var ivLoader: ImageView
    lateinit var usgsivLoader: ImageView
    private lateinit var poiNoteSectionLayout: ConstraintLayout
    private lateinit var tvNoteBtnCaption: TextView
    private lateinit var tvNoteContent: TextView
    private lateinit var tvDateString: TextView
    private lateinit var tvTempDateString: TextView
    private lateinit var tvTemperature: TextView
    private lateinit var tvPercentValue: TextView
    private lateinit var tvCFS: TextView
    private lateinit var usgsGraphLayout: ConstraintLayout
    private lateinit var usgsGraph: CombinedChart
    private lateinit var usgsTemperatureGraph: CombinedChart
    private lateinit var sharePhotoLayout: CardView
    private lateinit var usgsWaterChartLayout: ConstraintLayout
    private lateinit var usgsTemperatureChartLayout: ConstraintLayout
    private lateinit var sponsoredAdContainerLayout: ConstraintLayout
    private lateinit var ivAdThumbNail: ImageView
    private var vimeoVideoId: String? = null

    private lateinit var permissionsManager: CameraPermissionsHandler
    private lateinit var appContext: Context
    private lateinit var poiCardContentLayout: ConstraintLayout

    private lateinit var ivCloseBtn: ImageView
    private lateinit var tvUrl: TextView
    private lateinit var btnAddNoteLayout: ConstraintLayout
    private lateinit var btnSaveLayout: ConstraintLayout
    private lateinit var btnShareLayout: ConstraintLayout
    private lateinit var btnSharePhotosLayout: ConstraintLayout
    private lateinit var ivSaveCard: ImageView
    private lateinit var tvSaveCard: TextView
    private lateinit var tvUpload: TextView
    private lateinit var tvSubtitle1: TextView
    private lateinit var tvSubtitle2: TextView
    private var sourceFromDeepLink = false
    private var cardUid: String = ""
    private var cardType: String = ""
    internal var cardJsData:JsonObject? = null
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_poi_card_holder, container, false)

        // Scoped to the activity, so ViewModelProvider returns the same AreaCardHolderViewModel
        // instance that viewModel gets below. Data set here is visible to every fragment of the
        // activity and outlives this view.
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

        permissionsManager = CameraPermissionsHandler(requireActivity())
        viewModel = ViewModelProvider(requireActivity()).get(AreaCardHolderViewModel::class.java)
        searchResultViewModel =
            ViewModelProvider(requireActivity()).get(SearchResultViewModel::class.java)


        // Built through the Injection factory and scoped to the activity, so it is shared with
        // other screens on this activity.
        mapViewModel = ViewModelProvider(
            requireActivity(),
            Injection.provideViewModelFactory(requireActivity())
        )
            .get(MapViewModel::class.java)

        // Application context is kept because it outlives this fragment and its activity.
        appContext = requireActivity().applicationContext

        // Both loader image views run the same drawable through Glide; each progress overlay shows
        // its own copy.
        Glide.with(requireContext()).load(R.drawable.loader).into(ivLoader)
        Glide.with(requireContext()).load(R.drawable.loader).into(usgsivLoader)

        // Observers are tied to viewLifecycleOwner, so they are dropped with the view and attached
        // again when onCreateView runs next.
        viewModel.isPoiFavorite.observe(viewLifecycleOwner) {
            Log.d("aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa", it.toString())
            if (it) {
                ivSaveCard.setImageResource(R.drawable.bookmark_fill)
                tvSaveCard.setText(R.string.str_remove)
            } else {
                ivSaveCard.setImageResource(R.drawable.bookmark)
                tvSaveCard.setText(R.string.str_save)
            }
            // Every favorite change, saved or removed, tells the search results that a favorite
            // status changed.
            searchResultViewModel.setUidFavStatusChangedFlag(true)
        }
        btnSaveLayout.setOnClickListener {
            // Records the POI card sheet before the save sheet is shown over it.
            Util.pushScreen(Util.FarwideBottomSheets.POI_CARD_BOTTOMSHEET.sheetName)
            // The cast throws if "BottomSheetPeekHeight" is absent or not an Int.
            val peekVal = Util.getVal("BottomSheetPeekHeight") as Int
            Util.showBottomSheet(
                Util.FarwideBottomSheets.SAVE_CARD_BOTTOMSHEET.sheetName,
                peekVal,
                BottomSheetBehavior.STATE_EXPANDED,
                Util.BottomSheetFlags.UNCHANGED,
                Util.BottomSheetFlags.TRUE
            )
            // Hands over the JSON of the card on screen. This is null until a card has been
            // loaded.
            viewModel.setPoiCardJsonForSaveToCollection(cardJsData)

        }
        // Empty or null payloads are ignored. Each new card resets the bookmark to its unsaved
        // look and clears the previous card's data before the sheet is shown, so stale content is
        // never displayed.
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
        // Same flow for cards opened from a collection, except that the bookmark icon is left as
        // it is.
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

        // Only true is forwarded, so a later false does not undo setSourceFromList.
        viewModel.sourceFromLIST.observe(viewLifecycleOwner) {
            if (it) {
                setSourceFromList(it)
            }
        }
        // A false value never clears the flag; only the close button does.
        searchResultViewModel.initAreaCardDeepLinkFlag.observe(viewLifecycleOwner) {
            if (it) {
                sourceFromDeepLink = it
            }
        }
        tvReportIssue.setOnClickListener {
            Util.startEmailIntent(
                requireContext(), "service@exampleapp.example",
                "Feedback about ExampleApp on Android"
            )
        }
        btnAddNoteLayout.setOnClickListener {
            val intent = Intent(
                context,
                AddNoteActivity::class.java
            )
            intent.putExtra(
                "NOTE",
                viewModel.areaNote
            )
            // cardUid is an empty string until a card id has been assigned.
            intent.putExtra(
                "uid",
                cardUid
            )
            // 150 identifies this request when the note editor returns its result.
            startActivityForResult(
                intent,
                150
            )
        }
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
        // The flag value is not read. The note text in the view model decides the layout: an empty
        // note hides the note section and offers "add", any other text shows it and offers "edit".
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
        tvUrl.setOnClickListener {
            val intent = Intent(
                context,
                WebViewActivity::class.java
            )
            intent.putExtra("TITLE", tvAreaName.text)
            // Passes the text shown in the views, as a CharSequence, for the URL and the title.
            intent.putExtra("URL", tvUrl.text)
            intent.putExtra("sourceFrom", "AreaCard")
            startActivity(intent)
        }
        ivAdThumbNail.setOnClickListener {
            val intent = Intent(
                context,
                VideoPlayerActivity::class.java
            )
            // vimeoVideoId stays null until an ad video id is set, so the player may receive a
            // null id.
            intent.putExtra("video_id", vimeoVideoId)
            startActivity(intent)
        }

        viewModel.poiClickedOnMapFlag.observe(viewLifecycleOwner) {
            if (it) {
                sponsoredAdContainerLayout.visibility = View.GONE
                // The ad container is hidden before the sheet opens so that no previous card's ad
                // stays visible.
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
        viewModel.featureDataForPoiClickedOnMap.observe(viewLifecycleOwner) {
            if (!it.isNullOrEmpty()) {
                sponsoredAdContainerLayout.visibility = View.GONE
                val title = Util.getStringFromJsonObject(it, "title")
                val subTitle = Util.getStringFromJsonObject(it, "subTitle")
                // gid becomes cardUid, which is later sent with the note editor and used for the
                // server fetch.
                cardUid = Util.getStringFromJsonObject(it, "gid")
                cardType = Util.getStringFromJsonObject(it, "card_type")
                // Cards without a card_type are treated as "OC".
                if (cardType.isEmpty()) {
                    cardType = "OC"
                }
                // An empty title leaves both the title and the first subtitle as they were.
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
                // Reset so the next close takes the normal closePOICard path.
                sourceFromDeepLink = false
            } else {
                closePOICard()
            }

        }
        // Only a true value changes state. sourceFromDeepLink is cleared only when the card is
        // closed, so one deep link affects the next close.
        areaCardViewModel.sourecFromDeepLinkMapLayerOCCardFlag.observe(viewLifecycleOwner) {
            if (it) {
                sourceFromDeepLink = true
            }
        }
        btnGetDirections.setOnClickListener {
            // Only raises the flag; the view model's observers carry out the directions.
            viewModel.setGetDirectionsFlag(true)
        }

        return view
    }

}
