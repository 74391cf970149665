/*
 * Shows and edits one custom map waypoint in a bottom-sheet card. It loads the card from the JSON
 * string that MapViewModel publishes as the clicked pin, and lets the user rename it, pick an icon
 * and color, write a note, attach photos, share it, get directions, add it to a collection or
 * delete it. currentCardDataMap is the shared state: it holds every pin field as a string. Its
 * pin_seq decides whether the pin counts as saved (a positive integer) or unsaved (empty,
 * non-numeric, zero or negative), and most actions parse it before choosing a path. Saving,
 * deleting, fetching details and uploading photos all go through BackendAPIController callbacks,
 * which update that map, the map layer and the shared view models. bitmapId carries the icon and
 * color together in the form "icon_#rrggbb", which is split on "#" wherever either part is needed.
 */
package com.garverel.farwide.screens.fragments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.text.Layout
import android.text.SpannableString
import android.text.style.AlignmentSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.garverel.farwide.BackendAPIController
import com.garverel.farwide.BackendApiHandler
import com.garverel.farwide.Injection
import com.garverel.farwide.R
import com.garverel.farwide.Util
import com.garverel.farwide.ViewModelFactory
import com.garverel.farwide.WayPointIcon
import com.garverel.farwide.WayPointIconColor
import com.garverel.farwide.customviews.CameraPermissionsHandler
import com.garverel.farwide.customviews.PhotoSliderDialog
import com.garverel.farwide.customviews.TakePicture
import com.garverel.farwide.screens.activities.AddNoteActivity
import com.garverel.farwide.screens.adapters.CustomWayPointIconColorsRecyclerAdapter
import com.garverel.farwide.screens.adapters.CustomWayPointIconsRecyclerAdapter
import com.garverel.farwide.screens.adapters.PhotoVideoSliderAdapter
import com.garverel.farwide.screens.mapview.MapViewModel
import com.garverel.farwide.screens.viewmodels.AreaCardHolderViewModel
import com.garverel.farwide.screens.viewmodels.PhotoVideoThumbNail
import com.garverel.farwide.screens.viewmodels.SearchResultViewModel

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.Serializable
import java.net.URLEncoder
import java.time.format.DateTimeFormatter
import java.util.Locale

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonConfiguration
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.content

import org.json.JSONObject

import timber.log.Timber

class AddWayPointFragment : Fragment(), PhotoSliderDialog.WaypointDialogListener {

    private lateinit var tvWayPointName: TextView
    private lateinit var markerTypeRecycler: RecyclerView
    private lateinit var pointColorRecycler: RecyclerView
    private lateinit var areaCardViewModel: AreaCardHolderViewModel
    private lateinit var mapViewModel: MapViewModel
    private lateinit var markerTypeRecyclerAdapter: CustomWayPointIconsRecyclerAdapter
    private lateinit var pointColorRecyclerAdapter: CustomWayPointIconColorsRecyclerAdapter
    private lateinit var ivWayPointIcon: ImageView
    private lateinit var ivCloseBtn: ImageView
    private lateinit var btnSave: Button
    private lateinit var tvLatitude: TextView
    private lateinit var tvLongitude: TextView
    private lateinit var tvSubtitle1: TextView
    private lateinit var wayPointIconFrame: FrameLayout
    private lateinit var ivEditName: ImageView
    private lateinit var progressBar: FrameLayout
    private lateinit var ivLoader: ImageView
    private lateinit var btnSaveLayout: ConstraintLayout
    private lateinit var btnAddNoteLayout: ConstraintLayout
    private lateinit var waypointNoteSectionLayout: ConstraintLayout
    private lateinit var tvNoteContent: TextView
    private lateinit var ivSaveCard: ImageView
    private lateinit var tvSaveCard: TextView
    private lateinit var btnAddToCollection: MaterialButton
    private lateinit var btnDeletePoint: MaterialButton
    private lateinit var btnShareLayout: ConstraintLayout
    private lateinit var sharePhotoLayout: CardView
    private lateinit var photoVideoSlider: RecyclerView
    private lateinit var btnAddPhotoLayout: ConstraintLayout
    private lateinit var btnGetDirections: MaterialButton
    private lateinit var tvUpload: TextView
    private lateinit var tvNoteButtonCaption: TextView
    private lateinit var permissionsManager: CameraPermissionsHandler
    /**
     * Scoped to the activity, so flags set here, such as refreshCollectionDataFlag, are read by
     * the other screens that share it.
     */
    lateinit var searchResultViewModel: SearchResultViewModel
    private val service = BackendApiHandler()
    /**
     * Each fragment instance gets its own controller, so cancelRequest only stops requests started
     * through this instance, matched by tag.
     */
    private val apiController = BackendAPIController(service)
    /**
     * Assigned only inside the clicked-pin observer; every other method reads currentCardDataMap
     * instead.
     */
    private lateinit var currentCardJson: JsonObject
    /**
     * Holds the same item objects as Util.wayPointIconColorsList, so isSelected flags set here
     * also change the shared items.
     */
    private var wayPointIconColorsList: MutableList<WayPointIconColor> = mutableListOf()
    /**
     * A color resource id, not a color value. It is passed to resources.getString and getColor; 0
     * means no color has been chosen yet.
     */
    private var selectedColorId = 0
    /**
     * Assigned the Util list itself, so selection and background changes made here are kept on the
     * shared icon objects.
     */
    private var wayPointIconsList: List<WayPointIcon> = listOf()
    private var iconBitmap: Bitmap? = null
    /**
     * A string copy of the current pin's fields. It is rebuilt on each clicked pin, patched by
     * saves, color and icon picks and note results, and sent to AddNoteActivity.
     */
    private var currentCardDataMap: MutableMap<String, String> = mutableMapOf()
    /**
     * Last pin_seq string read or returned by the server. Several methods reassign it, and it is
     * passed to the photo dialog.
     */
    private var strPinSeq: String = ""
    /**
     * Installed by handleBackPressed each time a pin is shown, and removed when the card closes.
     */
    private lateinit var backPressedCallback: OnBackPressedCallback
    /**
     * Raw create_time of the current pin, used only to build the share link.
     */
    private var createDate: String = ""
    /**
     * Backs the photo slider adapter directly. New local photos go in at index 0, and
     * uploadWaypointPhoto later replaces index 0 with the server copy.
     */
    private val wayPointPhotosList: ArrayList<PhotoVideoThumbNail> = arrayListOf()
    private lateinit var photoVideoSliderAdapter: PhotoVideoSliderAdapter
    /**
     * Icon and color key such as "tent_#ff0000". It is set from the pin JSON, the icon adapter
     * callback or a color pick, and is split by addUpdateCustomWaypoint.
     */
    private var bitmapId: String = ""


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Inflate the layout for this fragment
        val rootView: View = inflater.inflate(R.layout.fragment_add_way_point, container, false)
        // Every lateinit view is bound here, so any handler or callback that runs before
        // onCreateView would throw.
        tvWayPointName = rootView.findViewById(R.id.tvWayPointName)
        ivEditName = rootView.findViewById(R.id.ivEditName)
        markerTypeRecycler = rootView.findViewById(R.id.markerTypeRecycler)
        pointColorRecycler = rootView.findViewById(R.id.pointColorRecycler)
        wayPointIconFrame = rootView.findViewById(R.id.wayPointIconFrame)
        ivWayPointIcon = rootView.findViewById(R.id.ivWayPointIcon)
        ivCloseBtn = rootView.findViewById(R.id.ivCloseBtn)
        btnSave = rootView.findViewById(R.id.btnSave)
        tvLatitude = rootView.findViewById(R.id.tvLatitude)
        tvLongitude = rootView.findViewById(R.id.tvLongitude)
        tvSubtitle1 = rootView.findViewById(R.id.tvSubtitle1)
        progressBar = rootView.findViewById(R.id.progressBar)
        ivLoader = rootView.findViewById(R.id.ivLoader)
        btnSaveLayout = rootView.findViewById(R.id.btnSaveLayout)
        btnAddNoteLayout = rootView.findViewById(R.id.btnAddNoteLayout)
        waypointNoteSectionLayout = rootView.findViewById(R.id.waypointNoteSectionLayout)
        tvNoteContent = rootView.findViewById(R.id.tvNoteContent)
        ivSaveCard = rootView.findViewById(R.id.ivSaveCard)
        tvSaveCard = rootView.findViewById(R.id.tvSaveCard)
        btnAddToCollection = rootView.findViewById(R.id.btnAddToCollection)
        btnDeletePoint = rootView.findViewById(R.id.btnDeletePoint)
        btnShareLayout = rootView.findViewById(R.id.btnShareLayout)
        sharePhotoLayout = rootView.findViewById(R.id.sharePhotoLayout)
        photoVideoSlider = rootView.findViewById(R.id.photoVideoSlider)
        btnAddPhotoLayout = rootView.findViewById(R.id.btnAddPhotoLayout)
        btnGetDirections = rootView.findViewById(R.id.btnGetDirections)
        tvUpload = rootView.findViewById(R.id.tvUpload)
        tvNoteButtonCaption = rootView.findViewById(R.id.tvNoteButtonCaption)
        val reportIssue = rootView.findViewById<TextView>(R.id.tvReportIssue)
        // Activity-scoped view models, so the map, search results and this card all see the same
        // instances.
        areaCardViewModel = ViewModelProvider(requireActivity()).get(AreaCardHolderViewModel::class.java)
        val viewModelFactory: ViewModelFactory = Injection.provideViewModelFactory(requireActivity())
        // MapViewModel is the only one built through the injected factory.
        mapViewModel = ViewModelProvider(requireActivity(), viewModelFactory).get(MapViewModel::class.java)
        searchResultViewModel = ViewModelProvider(requireActivity()).get(SearchResultViewModel::class.java)
        permissionsManager = CameraPermissionsHandler(requireActivity())
        val dtfShortDate = DateTimeFormatter.ofPattern("MMMM dd, yyyy")
        val dtfFullDate = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
        // Order matters here. The icons list must be in place before updateColorInfoInIconsList
        // tints it, and selectedColorId must be set by initColorsList before that tint. Both lists
        // must be filled before the recyclers bind them.
        wayPointIconsList = Util.wayPointIconsList
        initColorsList()
        updateColorInfoInIconsList()
        setupWaypointIconColorsRecycler()
        setupWaypointIconsRecycler()
        // Loads the loader drawable into the progress overlay image once. The overlay is then only
        // shown or hidden.
        Glide.with(requireContext())
            .load(R.drawable.loader)
            .into(ivLoader)


        // An unsaved pin is saved first so that a photo can be attached to it. The save is
        // asynchronous, and the new pin_seq only lands in currentCardDataMap inside its callback.
        sharePhotoLayout.setOnClickListener {
            savePinIfUnsaved()
            showPhotoSourceSelectionBottomSheetDialog()
        }

        tvUpload.setOnClickListener {
            savePinIfUnsaved()
            showPhotoSourceSelectionBottomSheetDialog()
        }

        // Directions use the coordinates as currently displayed, not the values in
        // currentCardDataMap.
        btnGetDirections.setOnClickListener {
            mapViewModel.setDestinationLatLang(tvLatitude.text.toString(), tvLongitude.text.toString())
        }

        btnShareLayout.setOnClickListener {
            shareWaypointUrl()
        }

        btnAddNoteLayout.setOnClickListener {
            // The note screen receives the whole pin map. Its result comes back through
            // onActivityResult under the same request code.
            val newIntent = Intent(context, AddNoteActivity::class.java)
            newIntent.putExtra("pinData", currentCardDataMap as Serializable)
            startActivityForResult(newIntent, Util._ADDWAYPOINTNOTEREQUESTCODE_)
        }

        btnDeletePoint.setOnClickListener {
            // A blank or non-numeric pin_seq leaves pinSeq at -1. For example, "" goes to the
            // unsaved branch and "42" asks for confirmation.
            val strPinSeq = currentCardDataMap.getOrDefault("pin_seq","")
            var pinSeq = -1
            try {
                pinSeq =  strPinSeq.toInt()
            }
            catch (ex: Exception) {

            }

            ///Ask users confirmation to delete saved waypoint
            if ((strPinSeq.isNotEmpty()) && (pinSeq > 0)) {
                // Only a positive pin_seq counts as saved, so a pin_seq of 0 just clears the
                // map pin.
                showDeleteCollectionAlert(strPinSeq)
            }
            else {
                // An unsaved pin has nothing on the server, so it is only dropped by refreshing
                // the waypoint layer.
                removeUnsavedPinFromMap()
            }
            //Close the waypoint card
            closeWaypointCard()
        }

        btnAddPhotoLayout.setOnClickListener {
            showPhotoSourceSelectionBottomSheetDialog()
        }

        btnSaveLayout.setOnClickListener {
            showSaveToCollectionScreen()
        }

        btnAddToCollection.setOnClickListener {
            showSaveToCollectionScreen()
        }

        // An empty string is ignored. Any other value resets the card: it re-registers the back
        // handler, clears photos, scrolls to the top and reparses all fields before showing the
        // sheet.
        mapViewModel.getClickedPinData().observe(viewLifecycleOwner) { clickedPinJsonData ->
            var pinIcon = ""
            var pinColor = ""
            if (clickedPinJsonData.isNotEmpty()) {
                handleBackPressed()
                try {
                    showNoPhotosLayout()
                    wayPointPhotosList.clear()
                    val cardScrollView = requireView().findViewById<NestedScrollView>(R.id.customWaypointContentScrollView)
                    cardScrollView.fullScroll(View.FOCUS_UP)
                    val json = Json(JsonConfiguration.Stable)
                    val convertedResultElement: JsonElement = json.parseJson(clickedPinJsonData)
                    currentCardJson = convertedResultElement.jsonObject

                    // Missing keys come back from Util.getStringFromJsonObject as the empty text
                    // that the later checks test for.
                    tvWayPointName.text = Util.getStringFromJsonObject(currentCardJson, "name")
                    createDate = Util.getStringFromJsonObject(currentCardJson, "create_time")
                    tvLatitude.text = Util.getStringFromJsonObject(currentCardJson, "lat")
                    tvLongitude.text = Util.getStringFromJsonObject(currentCardJson, "lon")
                    bitmapId = ""
                    // pin_type wins when present. Otherwise the key is built from its parts, so
                    // pin_icon "tent" with pin_color "#ff0000" gives "tent_#ff0000".
                    bitmapId = Util.getStringFromJsonObject(currentCardJson, "pin_type")
                    if(bitmapId.isEmpty()) {
                        pinIcon = Util.getStringFromJsonObject(currentCardJson, "pin_icon")
                        pinColor = Util.getStringFromJsonObject(currentCardJson, "pin_color")
                        bitmapId = pinIcon + "_" + pinColor
                    }
                    // notes_json may itself be JSON with a note.note_txt field. If it does not
                    // parse, the raw string is kept and shown as the note.
                    var waypointNote = Util.getStringFromJsonObject(currentCardJson, "notes_json")
                    if (waypointNote.isNotEmpty() && (waypointNote.isNotEmpty())) {
                        try {
                            val noteJsonObj: JsonObject =
                                json.parseJson(waypointNote).jsonObject
                            waypointNote = processUserNoteJson(noteJsonObj)
                        } catch (ex: Exception) {
                        }
                    }
                    // The note section and the button caption switch between showing a note and
                    // offering to add one.
                    if(waypointNote.isNotEmpty()){
                        waypointNoteSectionLayout.visibility = View.VISIBLE
                        tvNoteContent.text = waypointNote
                        tvNoteButtonCaption.text = this.getString(R.string.str_edit_note)
                    }
                    else {
                        tvNoteButtonCaption.text = this.getString(R.string.str_add_note)
                        waypointNoteSectionLayout.visibility = View.GONE
                    }
                    val createTimeJs = Util.getStringFromJsonObject(currentCardJson, "create_time")
                    if (createTimeJs.isNotEmpty()) {
                        createDate = createTimeJs
                        // Encoded colons ("%3A") in the stored time are shown as plain colons.
                        tvSubtitle1.text = "Created On ${(createDate.replace("%3A", ":"))}"
                    }
                    currentCardDataMap.clear()
                    if (currentCardJson != null) {
                        // Every JSON value is flattened to its content string, so pin_seq, lat and
                        // lon become text such as "42".
                        currentCardDataMap = currentCardJson.mapValues { it.value.content }.toMutableMap()
                    }
                    // A missing pin_seq reads as -1, which the rest of the card treats as unsaved.
                    val pinSeqJsData  = Util.getIntFromJsData(currentCardJson, "pin_seq", -1)
                    strPinSeq = pinSeqJsData.toString()
                    // Publishes the selection even when it is "-1", so the map knows which pin the
                    // card shows.
                    mapViewModel.setSelectedWaypointPinSeq(strPinSeq)

                    // For "tent_#ff0000" this gives ["tent_", "ff0000"], so the icon is "tent" and
                    // the color "#ff0000". A key with no "#", or with more than one, skips the
                    // icon and color highlighting.
                    val pinTypeSplits = bitmapId.split("#")
                    if(pinTypeSplits.size == 2) {
                        pinIcon = pinTypeSplits[0].removeSuffix("_")
                        val iconId = Util.getPinIconFromIconName(pinIcon)
                        pinColor = "#" + pinTypeSplits[1]
                        // Color.parseColor throws on malformed input. The outer catch then logs it
                        // and skips the rest of the setup, but the sheet is still shown.
                        var pinColorId = Color.parseColor(pinColor)
                        currentCardDataMap["pin_icon"] = pinIcon
                        currentCardDataMap["pin_color"] = pinColor
                        ivWayPointIcon.setImageResource(iconId)
                        var colorName = ""

                        wayPointIconFrame.backgroundTintList = if (pinTypeSplits[1].isNotEmpty()) {
                            ColorStateList.valueOf( pinColorId)
                        } else {
                            ColorStateList.valueOf(requireContext().getColor(R.color.FarwideDarkGrey))
                        }
                        //Select and highlight selected icon color
                        for (colorItem in wayPointIconColorsList) {
                            val clrResId: Int = colorItem.colorId
                            val colorValue = resources.getString(clrResId)
                            // Resource colors carry an opaque alpha prefix, such as "#FF2B2B2B".
                            // Lowercasing and dropping "#ff" gives "#2b2b2b", which parses to the
                            // same int as a pin color written without alpha.
                            val clrId = Color.parseColor(colorValue.lowercase(Locale.getDefault()).replace("#ff", "#"))

                            if (clrId == pinColorId) {
                                colorItem.isSelected = true
                                selectedColorId = colorItem.colorId
                                colorName = colorItem.colorName
                            } else colorItem.isSelected = false
                        }
                        //Select and highlight selected icon
                        for (iconObj in wayPointIconsList) {
                            // Only the icon whose API name equals the pin's icon is marked. Every
                            // icon is redrawn on the matched color, and keeps the previous color
                            // id if no color matched.
                            iconObj.isSelected = iconObj.iconNameInApiResult == pinIcon
                            iconObj.bgColor = selectedColorId
                            iconObj.bgColorName =  colorName
                        }
                        pointColorRecyclerAdapter.notifyDataSetChanged()
                        markerTypeRecyclerAdapter.notifyDataSetChanged()
                    }
                    //Set 'if this waypoint is saved/bookmarked' flag to UI
                    if (pinSeqJsData > 0) {
                        ivSaveCard.setImageResource(R.drawable.bookmark_fill)
                        tvSaveCard.setText(R.string.str_remove)
                        val uid = currentCardDataMap["pin_seq"]
                        if( uid != null) {
                            fetchWaypointDetails(uid)
                        }
                    }
                    else {
                        ivSaveCard.setImageResource(R.drawable.bookmark)
                        tvSaveCard.setText(R.string.str_save)
                    }
                } catch (ex: Exception) {
                    Timber.e("Exception occurred while loading waypoint. Message: %s", ex.message)
                }
                Util.showBottomSheet(Util.FarwideBottomSheets.ADD_WAY_POINT_CARD_BOTTOMSHEET.sheetName, 1, BottomSheetBehavior.STATE_HALF_EXPANDED, Util.BottomSheetFlags.UNCHANGED, Util.BottomSheetFlags.FALSE)
            }
        }

        btnSave.setOnClickListener {
            // Saves or edits with whatever name is currently displayed.
            addUpdateCustomWaypoint(tvWayPointName.text.toString())
        }

        reportIssue.setOnClickListener {
            // Opens a feedback email through the shared helper.
            val mContext = requireContext()
            val emailAddress = "service@trailhub.example"
            val mSubject = "Feedback about Trailhub on Android"

            Util.startEmailIntent(mContext, emailAddress, mSubject)
        }

        tvWayPointName.setOnClickListener {
            showRenameWayPointDialog()
        }

        ivEditName.setOnClickListener {
            showRenameWayPointDialog()
        }

        ivCloseBtn.setOnClickListener {
            closeCurrentScreen()
        }

        return rootView
    }

    private fun closeCurrentScreen() {
        // Tells the saved-items screen to refetch its waypoints tab, since this card may have
        // changed one.
        searchResultViewModel.setFetchMyFarwideSavedCardsFlag(resources.getString(R.string.tab_waypoints))
        areaCardViewModel.setResetMapHighlightedArea(true)
        // The callback is lateinit and may never have been set if no pin was shown. The resulting
        // exception is swallowed.
        try {
            backPressedCallback.remove()
        } catch (ex: Exception) {

        }
        //Check if this is an unsaved pin, then remove pin from current location
        val strPinSeq = currentCardDataMap.getOrDefault("pin_seq","")
        var pinSeq = -1
        try {
            pinSeq =  strPinSeq.toInt()
        }
        catch (ex: Exception) {

        }
        // Same saved test as elsewhere: an empty or non-positive pin_seq means the pin exists only
        // on the map.
        if ((strPinSeq.isEmpty()) || (pinSeq <= 0)) {
            ///Remove unsaved waypoint pin from present location
            removeUnsavedPinFromMap()
        }
        //Remove deeplink waypoint data from map view
        if(mapViewModel.getSharedWayPointInfo() != null) {
            mapViewModel.resetDeepLinkPointInfo()
            mapViewModel.setRefreshWayPointLayerFlag(true)
        }
        //Cancel Image upload and close fragment
        apiController.cancelRequest("uploadWaypointImages")
        closeWaypointCard()
    }

    /**
     * Only one back callback is kept active: the previous one is removed before a new one is
     * added. Tying it to viewLifecycleOwner detaches it when the view is destroyed.
     */
    private fun handleBackPressed() {
        if (::backPressedCallback.isInitialized) {
            backPressedCallback.remove()
        }
        backPressedCallback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                closeCurrentScreen()
            }
        }
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, backPressedCallback)
    }

    private fun closeWaypointCard() {
        // The stored peek height must be an Int; any other type makes the cast throw.
        val peekHeight = Util.getVal("BottomSheetPeekHeight") as Int
        // Util.popScreen returns the sheet to go back to, or an empty name when there is none. In
        // that case the sheet for the current bottom-navigation tab is opened instead.
        val previousScreen = Util.popScreen()
        if (previousScreen.isEmpty()){
            when(Util.clickedMenuItemId) {
                Util.BottomNavigationMenuItemIds.MY_FARWIDE_NAV_MENU -> {
                    Util.showBottomSheet(
                        Util.FarwideBottomSheets.MYFARWIDE_NAV_BOTTOMSHEET.sheetName,
                        peekHeight,
                        BottomSheetBehavior.STATE_HALF_EXPANDED,
                        Util.BottomSheetFlags.UNCHANGED,
                        Util.BottomSheetFlags.UNCHANGED
                    )
                }
                Util.BottomNavigationMenuItemIds.TOOLS_NAV_MENU -> {
                    Util.showBottomSheet(
                        Util.FarwideBottomSheets.TOOLS_NAV_BOTTOMSHEET.sheetName,
                        peekHeight,
                        BottomSheetBehavior.STATE_HALF_EXPANDED,
                        Util.BottomSheetFlags.UNCHANGED,
                        Util.BottomSheetFlags.UNCHANGED
                    )
                }
                Util.BottomNavigationMenuItemIds.FEED_NAV_MENU -> {
                    Util.showBottomSheet(
                        Util.FarwideBottomSheets.FEEDS_NAV_BOTTOMSHEET.sheetName,
                        peekHeight,
                        BottomSheetBehavior.STATE_HALF_EXPANDED,
                        Util.BottomSheetFlags.UNCHANGED,
                        Util.BottomSheetFlags.UNCHANGED
                    )
                }
                Util.BottomNavigationMenuItemIds.MORE_NAV_MENU -> {
                    Util.showBottomSheet(
                        Util.FarwideBottomSheets.MORE_NAV_BOTTOMSHEET.sheetName,
                        peekHeight,
                        BottomSheetBehavior.STATE_HALF_EXPANDED,
                        Util.BottomSheetFlags.UNCHANGED,
                        Util.BottomSheetFlags.UNCHANGED
                    )
                }
                else -> {
                    // The explore sheet opens half-expanded online and collapsed offline, each
                    // with a different final flag.
                    if(!Util.offlineModeFlag) {
                        Util.showBottomSheet(
                            Util.FarwideBottomSheets.EXPLORE_NAV_BOTTOMSHEET.sheetName,
                            1,
                            BottomSheetBehavior.STATE_HALF_EXPANDED,
                            Util.BottomSheetFlags.UNCHANGED,
                            Util.BottomSheetFlags.TRUE
                        )
                    }
                    else {
                        Util.showBottomSheet(
                            Util.FarwideBottomSheets.EXPLORE_NAV_BOTTOMSHEET.sheetName,
                            1,
                            BottomSheetBehavior.STATE_COLLAPSED,
                            Util.BottomSheetFlags.UNCHANGED,
                            Util.BottomSheetFlags.FALSE
                        )
                        Handler().postDelayed({ }, 500)
                    }
                }
            }
        }
        else {
            // Returning to a previous sheet always opens it fully expanded.
            Util.showBottomSheet(previousScreen, peekHeight, BottomSheetBehavior.STATE_EXPANDED, Util.BottomSheetFlags.UNCHANGED, Util.BottomSheetFlags.TRUE)
        }
    }

    /**
     * Called before photo actions. Any pin_seq that is missing, non-numeric, zero or negative
     * starts a save under the displayed name.
     */
    private fun savePinIfUnsaved() {
        //Check if it's a saved pin, If not auto save it.
        val strPinSeq = currentCardDataMap.getOrDefault("pin_seq","")
        var pinSeq = -1
        try {
            pinSeq =  strPinSeq.toInt()
        }
        catch (ex: Exception) {
            pinSeq = -1
        }
        if (pinSeq <= 0) {
            addUpdateCustomWaypoint(tvWayPointName.text.toString())
        }
    }

    /**
     * Expects a shape like {"note":{"note_txt":"Bring water"}} and returns "Bring water". Any
     * other shape, a missing key or an empty text returns "".
     */
    private fun processUserNoteJson(userData: JsonObject): String {
        var userNoteStr = ""
        if (userData.containsKey("note") && userData["note"] is JsonObject?) {
            val current =  userData["note"] as JsonObject?
            if (current != null && !current.isEmpty() && current.containsKey("note_txt") ) {
                val userObj = current["note_txt"]
                if (userObj != null) {
                    val userNoteStrTemp = userObj.content
                    if (userNoteStrTemp.isNotEmpty()) {
                        userNoteStr = userNoteStrTemp
                    }
                }
            }
        }
        return userNoteStr
    }

    /**
     * Refreshing the layer redraws it from the stored pins, so a pin that was never saved does not
     * come back.
     */
    private fun removeUnsavedPinFromMap() {
        //Refresh waypoint layer so the unsaved pin is removed from the map
        mapViewModel.setRefreshWayPointLayerFlag(true)
    }

    private fun showDeleteCollectionAlert(selSavedPinSeq: String) {

        // Returns early when the fragment is not attached, so requireActivity below cannot be
        // reached without an activity.
        if (!isAdded) {
            return
        }
        isDetached
        val builder = AlertDialog.Builder(requireActivity())

        val dialogTitle = this.getString(R.string.str_remove_waypoint)

        builder.setTitle(dialogTitle)
        builder.setMessage(this.getString(R.string.str_remove_waypoint_message))
        builder.setCancelable(true)

        // Set the neutral/cancel button
        builder.setNeutralButton("Cancel") { dialog, _ ->
            dialog.dismiss()
        }

        // Set the alert dialog positive/yes button click listener
        builder.setPositiveButton("Delete") { dialog, which ->
            dialog.cancel()
            // The delete request is sent only after the user confirms. The card itself was already
            // closed by the delete button handler.
            deleteWaypoint(selSavedPinSeq)
        }

        // Buttons exist only after show, so the layout changes below must follow it.
        val dialog: AlertDialog = builder.create()
        // Display the alert dialog on app interface
        dialog.show()
        // Center the neutral button by hiding the spacer next to it
        val btnNeutral =
            dialog.getButton(
                AlertDialog.BUTTON_NEUTRAL
            )
        val btnNeuLayout = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        btnNeuLayout.weight = 1.0f
        btnNeuLayout.setMargins(100, 0, 100, 0)
        // Relies on the neutral button's parent being a LinearLayout whose second child is the
        // spacer. Hiding that child and giving the button weight 1 centers it.
        val parent = btnNeutral.getParent() as LinearLayout
        val buttonSpacer = parent.getChildAt(1)
        buttonSpacer.visibility = View.GONE
        btnNeutral.setLayoutParams(btnNeuLayout)
    }

    /**
     * Shows the progress overlay and sends editCustomPin for a positive pin_seq, or addCustomPin
     * otherwise. The icon and color come from bitmapId, with "default" and "#2B2B2B" used when it
     * is empty.
     */
    private fun addUpdateCustomWaypoint(wayPointName: String, saveToCollectionFlag: Boolean = false) {
        progressBar.visibility = View.VISIBLE
        var pinIcon = "default"
        var pinColor = "#2B2B2B"
        if (!bitmapId.isNullOrEmpty() && bitmapId.isNotEmpty()) {
            // "tent_#ff0000" gives icon "tent" and color "#ff0000". "tent_" with no "#" keeps the
            // default color.
            val pinTypeSplits = bitmapId.split("#")
            if(pinTypeSplits.isNotEmpty()){
                pinIcon = pinTypeSplits[0].removeSuffix("_")
            }
            if(pinTypeSplits.size > 1){
                pinColor = "#" + pinTypeSplits[1]
            }
        }
        val strLat = currentCardDataMap.getOrDefault("lat","")
        val strLng = currentCardDataMap.getOrDefault("lon","")
        val notesJson = currentCardDataMap.getOrDefault("notes_json","")
        val createTimeRef = currentCardDataMap.getOrDefault("create_time","")
        val collectionUid = currentCardDataMap.getOrDefault("collection_seq","")
        strPinSeq = currentCardDataMap.getOrDefault("pin_seq","")
        var pinSeq = -1
        try {
            pinSeq =  strPinSeq.toInt()
        }
        catch (ex: Exception) {
            pinSeq = -1
        }
        // The pin_seq field is sent only on edit. On add, the server creates the id and returns
        // it.
        val urlParams : MutableMap<String, String> = if(pinSeq > 0) {
            mutableMapOf(
                "cmd" to "editCustomPin",
                "pin_name" to wayPointName,
                "lat" to strLat,
                "lon" to strLng,
                "notes_json" to notesJson,
                "pin_icon" to pinIcon,
                "pin_color" to pinColor,
                "privacy" to "PU",
                "pin_seq" to strPinSeq,
            )
        }
        else{
            mutableMapOf(
                "cmd" to "addCustomPin",
                "pin_name" to wayPointName,
                "lat" to strLat,
                "lon" to strLng,
                "notes_json" to notesJson,
                "pin_icon" to pinIcon,
                "pin_color" to pinColor,
                "privacy" to "PU",
            )
        }
        // Runs when the server answers. Only errorCode 0 updates local state; any other code, or
        // an empty body, changes nothing except the progress bar.
        apiController.post("api", urlParams,"customWayPoint") {

            if(!it.isNullOrEmpty()) {
                val json = Json(JsonConfiguration.Stable)
                val convertedResultElement: JsonElement = json.parseJson(it!!)
                val resultJsResponse = convertedResultElement.jsonObject
                val errorCode = Util.getIntFromJsData(resultJsResponse, "errorCode", -1)

                if (errorCode == 0) {
                    // It is a new pin
                    try {
                        pinSeq =  strPinSeq.toInt()
                    }
                    catch (ex: Exception) {
                        pinSeq = -1
                    }
                    // For a new pin, the server's "data" field becomes the pin_seq, and the
                    // saved-items data is told the new id.
                    if (pinSeq <= 0) {
                        strPinSeq = Util.getStringFromJsonObject(resultJsResponse, "data")
                        ///Update Uid in all Collections details list
                        searchResultViewModel.updateUserSavedItemsUidMap(strPinSeq)
                    }
                    //Update waypoint data map with new data
                    currentCardDataMap["name"] = wayPointName
                    currentCardDataMap["lat"] = strLat
                    currentCardDataMap["lon"] = strLng
                    currentCardDataMap["pin_type"] = bitmapId
                    currentCardDataMap["pin_icon"] = pinIcon
                    currentCardDataMap["pin_color"] = pinColor
                    currentCardDataMap["collection_seq"] = collectionUid
                    currentCardDataMap["create_time"] = createTimeRef
                    currentCardDataMap["notes_json"] = notesJson
                    currentCardDataMap["pin_seq"] = strPinSeq

                    ivSaveCard.setImageResource(R.drawable.bookmark_fill)
                    tvSaveCard.setText(R.string.str_remove)

                    ///Refresh waypoints layer on map
                    updatePinDataOnMapLayer()
                    ///Refresh Save data
                    searchResultViewModel.refreshCollectionDataFlag = true
                    //Show Success Toast message
                    Toast.makeText(requireContext(), "$wayPointName saved successfully.", Toast.LENGTH_SHORT).show()
                }
            }
            // The collection sheet opens only once a positive pin_seq is known. Hiding the
            // progress bar runs for every response, including empty or error ones.
            if (saveToCollectionFlag && (strPinSeq.toIntOrNull() ?: -1) > 0) {
               //Launch Save to Collection option
                expandSaveToCollectionScreen(strPinSeq)
            }
            progressBar.visibility = View.GONE

        }
    }

    /**
     * Loads the saved pin's details. Only the photo list and the map's current pin data are taken
     * from the response.
     */
    private fun fetchWaypointDetails(pinSeq: String) {
        val urlParams = "?cmd=getCustomPinDetails&pin_seq=" + pinSeq
        // Cleared when the request is made, so photos from a previous pin are gone before this
        // response appends new ones.
        wayPointPhotosList.clear()
        var params : MutableMap<String, String> = mutableMapOf("cmd" to "getCustomPinDetails", "pin_seq" to pinSeq)

        apiController.get("api", urlParams,"getCustomPinDetails") {

            if (!it.isNullOrEmpty()) {
                // Nothing happens on an empty body, a non-zero errorCode or an empty data object.
                val jsWaypointObj: JsonObject = Util.convertStringToJson(it)
                val errorCode = Util.getIntFromJsData(jsWaypointObj, "errorCode", -1)
                if (errorCode == 0) {
                    val jsResponseObj = Util.getJsonObjectFromJsData(jsWaypointObj, "data")
                    if (jsResponseObj.isNotEmpty()) {
                        // Parse data object data
                       val picUrlsStr =  Util.getStringFromJsonObject(jsResponseObj, "pics_json")
                        val waypointPhotoArray = Util.convertStringToJsonArray(picUrlsStr)
                        if (waypointPhotoArray.isNotEmpty()) {
                            for (jsItem in waypointPhotoArray) {
                                val nmObjStr: String = jsItem.content
                                // Each array entry is a string that may hold several
                                // comma-separated URLs with brackets, quotes and escapes. For
                                // example, ["a.jpg","b.jpg"] yields a.jpg and b.jpg as separate
                                // thumbnails.
                                val urlArray = nmObjStr.split(",")
                                for (url in urlArray) {
                                    val picUrlStr = url.replace("[", "").replace("]","").replace("\"","").replace("\\","")
                                    wayPointPhotosList.add(PhotoVideoThumbNail(0,picUrlStr, null))
                                }
                            }
                            //Update waypoint data in waypoint layer in map view
                            mapViewModel.setCurrentPinCardJs(jsResponseObj.jsonObject)

                            if (wayPointPhotosList.isNotEmpty()) {
                                // The slider is built only while the fragment is attached, because
                                // populatePhotoVideoSlider needs a context.
                                if (isAdded) {
                                    populatePhotoVideoSlider()
                                }
                            }
                        }
                    }
                }


            }
        }
    }

    /**
     * Sends deleteCustomPin and, on success, removes the pin from the map's pin list, redraws the
     * layer and drops its id from all collections.
     */
    private fun deleteWaypoint(pinSeq: String) {
        progressBar.visibility = View.VISIBLE
        val params : MutableMap<String, String> = mutableMapOf(
            "cmd" to "deleteCustomPin",
            "pin_seq" to pinSeq,
        )
        apiController.post("api", params,"deleteCustomPin") {
            var resultJsResponse : JSONObject = JSONObject()
            if (!it.isNullOrEmpty()) {
                resultJsResponse  = JSONObject(it)
            }
            var errorCode = -1
            try {
                // An errorCode that is missing or not an Int leaves -1, so nothing local is
                // removed. The progress bar is hidden either way.
                errorCode = resultJsResponse.get("errorCode") as Int
            } catch (ex: java.lang.Exception) { }
            if (errorCode == 0) {
                Toast.makeText(requireContext(), "Waypoint deleted successfully.", Toast.LENGTH_SHORT).show()
                mapViewModel.deletePinFromCustomPinsJsonList(pinSeq)
                mapViewModel.setRefreshWayPointLayerFlag(true)
                searchResultViewModel.removeUidFromAllCollections(pinSeq)
            }
            progressBar.visibility = View.GONE
        }
    }

    /**
     * Rebuilds the map's copy of the current pin from currentCardDataMap and triggers a redraw. A
     * missing pin_seq is sent as "0".
     */
    private fun updatePinDataOnMapLayer() {
        val json = Json(JsonConfiguration.Stable)
        val pinDataJson =JSONObject()
        val pinUid = currentCardDataMap.getOrDefault("pin_seq","0")
        pinDataJson.put("pin_seq", pinUid)
        // Keys missing from the map yield null, and JSONObject.put with a null value leaves that
        // field out of the JSON.
        pinDataJson.put("name", currentCardDataMap["name"])
        pinDataJson.put("lat", currentCardDataMap["lat"])
        pinDataJson.put("lon", currentCardDataMap["lon"])
        pinDataJson.put("pin_icon", currentCardDataMap["pin_icon"])
        pinDataJson.put("pin_color", currentCardDataMap["pin_color"])
        pinDataJson.put("collection_seq", currentCardDataMap["collection_seq"])
        pinDataJson.put("create_time", currentCardDataMap["create_time"])
        pinDataJson.put("notes_json", currentCardDataMap["notes_json"])
        // Converted to a kotlinx JsonElement because the map view model takes that type.
        val convertedResultElement: JsonElement = json.parseJson(pinDataJson.toString())
        mapViewModel.setCurrentPinCardJs(convertedResultElement.jsonObject)
        // The pin_seq string is used to find the entry to replace in the stored pin list.
        mapViewModel.updatePinDataInCustomPinsJsonList(convertedResultElement, pinUid)
        ///Refresh waypoints layer on map
        mapViewModel.setRefreshWayPointLayerFlag(true)
    }

    private fun initColorsList() {
        wayPointIconColorsList.clear()
        // Copies the shared colors into the local list, keeping the same item objects.
        val clrList = Util.wayPointIconColorsList
        wayPointIconColorsList.addAll(clrList)
        // Remember the preselected color
        for (colorItem in clrList) {
            // If several colors come preselected, the last one wins.
            if (colorItem.isSelected) {
                selectedColorId = colorItem.colorId
            }
        }
    }

    private fun setupWaypointIconColorsRecycler() {
        // The adapter is created only once per view. Later calls only refresh it.
        if (pointColorRecycler.adapter == null) {
            pointColorRecycler.layoutManager = LinearLayoutManager(requireContext()).apply {
                orientation = RecyclerView.HORIZONTAL
            }
            pointColorRecyclerAdapter = CustomWayPointIconColorsRecyclerAdapter(
                requireContext(),
                wayPointIconColorsList
            ) { position ->
                for ((index, colorItem) in wayPointIconColorsList.withIndex()) {
                    // Exactly one color stays selected: the clicked position.
                    colorItem.isSelected = index == position
                }
                selectedColorId = wayPointIconColorsList[position].colorId
                //Convert the selected color resource into the pin color string
                val resColorStr =  resources.getString(selectedColorId)
                // Same normalization as the observer, so "#FF2B2B2B" becomes "#2b2b2b".
                val pinColor = resColorStr.lowercase(Locale.getDefault()).replace("#ff", "#")
                val pinTypeSplits = bitmapId.split("#")
                currentCardDataMap["pin_color"] = pinColor
                // Keeps the icon part and swaps the color, so "tent_#ff0000" plus a pick of
                // "#2b2b2b" becomes "tent_#2b2b2b".
                bitmapId = pinTypeSplits[0] + pinColor
                //Update same in Icon data items list
                updateColorInfoInIconsList()
                pointColorRecyclerAdapter.notifyDataSetChanged()
                //Redraw icons with the color selected
                markerTypeRecyclerAdapter.notifyDataSetChanged()
            }
            pointColorRecycler.adapter = pointColorRecyclerAdapter
        } else pointColorRecyclerAdapter.notifyDataSetChanged()
    }

    /**
     * Gives every icon the selected background color. Only a selected icon updates the header
     * frame and image.
     */
    private fun updateColorInfoInIconsList() {
        for (iconObj in wayPointIconsList) {
            iconObj.bgColor = selectedColorId
            if (iconObj.isSelected) {

                // getColor throws for an id of 0 or an unknown id, in which case the frame falls
                // back to dark grey.
                wayPointIconFrame.backgroundTintList = try {
                    ColorStateList.valueOf(requireContext().getColor(selectedColorId))
                } catch (e: Exception) {
                    ColorStateList.valueOf(requireContext().getColor(R.color.FarwideDarkGrey))
                }
                ivWayPointIcon.setImageResource(iconObj.iconId)
            }
        }
    }

    private fun setupWaypointIconsRecycler() {
        if (markerTypeRecycler.adapter != null) {
            markerTypeRecyclerAdapter.notifyDataSetChanged()
        } else {
            markerTypeRecycler.layoutManager = LinearLayoutManager(requireContext()).apply {
                orientation = RecyclerView.HORIZONTAL
            }

            // The adapter reports the clicked icon, its position, a rendered bitmap and the
            // icon-and-color key. The key replaces bitmapId, which is why the field is written
            // through this.
            markerTypeRecyclerAdapter = CustomWayPointIconsRecyclerAdapter(requireContext(), wayPointIconsList) { selIconObj: WayPointIcon, position: Int, bitmap: Bitmap?, bitmapId:String ->
                ivWayPointIcon.setImageResource(selIconObj.iconId)
                for ((index, iconItem) in wayPointIconsList.withIndex()) {
                    // Exactly one icon stays selected: the clicked position.
                    iconItem.isSelected = index == position
                }
                //Update selected bitmap for map view
                iconBitmap = bitmap
                this.bitmapId = bitmapId
                currentCardDataMap["pin_icon"] = selIconObj.iconNameInApiResult
                markerTypeRecyclerAdapter.notifyDataSetChanged()
            }
            markerTypeRecycler.adapter = markerTypeRecyclerAdapter
        }
    }

    /**
     * Builds a dialog with a centered custom title, a centered message and a text field prefilled
     * with the current name. Both buttons only close the dialog.
     */
    private fun showEditWayPointNameAlert(strTitle: String, strMessage: String) {
        val alertBuilder: AlertDialog.Builder = AlertDialog.Builder(requireActivity())
        val tvTitle = TextView(requireContext())
        tvTitle.text = strTitle
        tvTitle.setPadding(10, 20, 10, 0)
        tvTitle.gravity = Gravity.CENTER
        tvTitle.textSize = 18f
        val typeFace: Typeface? = requireContext()?.let { ResourcesCompat.getFont(it, R.font.opensans_semibold) }
        tvTitle.setTypeface(typeFace)
        alertBuilder.setCustomTitle(tvTitle)
        //display dialog message
        val spannableString = SpannableString(strMessage)
        val alignmentSpan: AlignmentSpan = AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER)
        // The span covers the whole message, from 0 to its length, so every line is centered.
        spannableString.setSpan(
            alignmentSpan,
            0,
            spannableString.length,
            0
        )
        alertBuilder.setMessage(spannableString)

        alertBuilder.setCancelable(false)
        val input = EditText(requireContext())
        input.setText(tvWayPointName.text)
        alertBuilder.setView(input)
        alertBuilder.setNegativeButton(android.R.string.cancel) { dialog, _ ->
            dialog.cancel()
        }
        alertBuilder.setPositiveButton(android.R.string.ok) { dialog, _ ->
            dialog.dismiss()
        }
        val dialog: AlertDialog = alertBuilder.create()
        // Button styling waits for the show listener because getButton returns nothing until the
        // dialog has been shown.
        dialog?.setOnShowListener { dialogInterface ->
            val context = requireContext()
            val dialog = dialogInterface as AlertDialog
            val window = dialog.window
            val buttonNegative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
            val buttonPositive = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            val buttonLayoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            buttonPositive.setTextColor(
                ContextCompat.getColor(
                    context,
                    R.color.farwideBlueColor
                )
            )
            buttonPositive.setTypeface(typeFace)
            buttonPositive.isAllCaps = false
            buttonNegative.isAllCaps = false
            buttonNegative.setTextColor(
                ContextCompat.getColor(
                    context,
                    R.color.farwideBlueColor
                )
            )
            buttonNegative.setTypeface(typeFace)
            buttonLayoutParams.setMargins(20, 0, 20, 0)
            buttonLayoutParams.gravity = Gravity.CENTER
            // Equal weights on both buttons share the row evenly.
            buttonLayoutParams.weight = 10f
            buttonNegative.layoutParams = buttonLayoutParams
            buttonPositive.layoutParams = buttonLayoutParams
        }
        dialog.show()
    }

    /**
     * A saved pin goes straight to the collection sheet. An unsaved one is saved first with the
     * collection flag, and the save callback opens the sheet once it has a positive pin_seq.
     */
    private fun showSaveToCollectionScreen() {
        //Check if it's a saved pin, If not auto save it.
        strPinSeq = currentCardDataMap.getOrDefault("pin_seq","")
        var pinSeq = -1
        try {
            pinSeq =  strPinSeq.toInt()
        }
        catch (ex: Exception) {
        }
        if (strPinSeq.isNullOrEmpty() || (pinSeq <= 0)) {
            addUpdateCustomWaypoint(tvWayPointName.text.toString(), true)
        }
        else {
            expandSaveToCollectionScreen(strPinSeq)
        }
    }

    /**
     * Publishes the pin_seq both as the selection and for the collection sheet, then opens that
     * sheet expanded.
     */
    private fun expandSaveToCollectionScreen(strPinSeq: String) {
        //Launch Save to Collection option
        mapViewModel.setSelectedWaypointPinSeq(strPinSeq)
        mapViewModel.setPinSeqForSaveToCollection(strPinSeq)
        Util.showBottomSheet(Util.FarwideBottomSheets.SAVE_CARD_BOTTOMSHEET.sheetName, 1, BottomSheetBehavior.STATE_EXPANDED, Util.BottomSheetFlags.UNCHANGED, Util.BottomSheetFlags.TRUE)
    }

    private fun showRenameWayPointDialog() {
        val alertDialog = android.app.AlertDialog.Builder(requireActivity())
        val input = EditText(requireActivity())
        input.setText(tvWayPointName.text)
        input.setSingleLine(true)
        val lp = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT
        )
        lp.setMargins(20, 10, 20, 10)
        input.layoutParams = lp
        alertDialog.setTitle(getString(R.string.str_edit_name)).setView(input).setMessage(
            getString(R.string.str_rename_waypoint_message)
        )
        // An empty name only shows an error toast, and the dialog still closes. Any other name
        // updates the title and saves or edits the pin under it.
        alertDialog.setPositiveButton("OK") { _, _ ->
            val newTitle: String = input.text.toString()
            if (newTitle.isEmpty()) {
                Toast.makeText(requireContext(), getString(R.string.str_empty_waypoint_name_error_message), Toast.LENGTH_SHORT).show()
            }
            else {
                tvWayPointName.text = newTitle
                addUpdateCustomWaypoint(newTitle)
                input.clearFocus()
                hideSoftKeyboard(input)
            }
        }
        alertDialog.setNegativeButton(
            "Cancel"
        ){ dialog, _ ->
            input.clearFocus()
            hideSoftKeyboard(input)
            dialog.cancel()
        }
        val alert = alertDialog.create()
        alert.setCancelable(false)
        // Margins are applied to the negative button after show, when it exists.
        alert.setOnShowListener { dialogInterface ->
            val context = requireContext()
            val dialog = dialogInterface as android.app.AlertDialog
            val window = dialog.window
            val btnNegative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
            val params = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            params.setMargins(20, 0, 20, 0)
            btnNegative.layoutParams = params
        }

        alert.show()
    }

    // Implement the activity result method
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Handles only the note screen's result, and only on RESULT_OK.
        if (requestCode == Util._ADDWAYPOINTNOTEREQUESTCODE_) {
            if (resultCode == Activity.RESULT_OK) {
                // NOTE_U holds the note text, and PIN_SEQ the pin id that the note screen may
                // report back.
                var userNoteStr = data?.getStringExtra("NOTE_U")
                val userPinSeq = data?.getStringExtra("PIN_SEQ")
                searchResultViewModel.refreshCollectionDataFlag = true
                // An empty or missing note clears the section and stores an empty notes_json.
                if (userNoteStr.isNullOrEmpty()) {
                    waypointNoteSectionLayout.visibility = View.GONE
                    currentCardDataMap["notes_json"] = ""
                    tvNoteButtonCaption.text = resources.getString(R.string.str_add_note)
                    //Refresh saved List data
                    searchResultViewModel.refreshCollectionDataFlag = true
                }
                else{
                    waypointNoteSectionLayout.visibility = View.VISIBLE
                    // The note text replaces notes_json as given, and the map layer copy is
                    // refreshed with it.
                    currentCardDataMap["notes_json"] = userNoteStr
                    tvNoteContent.text = userNoteStr
                    updatePinDataOnMapLayer()
                    tvNoteButtonCaption.text = resources.getString(R.string.str_edit_note)
                }

                if(!userPinSeq.isNullOrBlank() && userPinSeq.isNotEmpty()) {
                    var pinSeq = -1
                    try {
                        pinSeq =  userPinSeq.toInt()
                    }
                    catch (ex: Exception) {

                    }
                    // A positive id from the note screen is adopted, so the card then treats the
                    // pin as saved.
                    if (pinSeq > 0) {
                        currentCardDataMap["pin_seq"] = userPinSeq
                    }
                }
            }
        }
    }

    /**
     * Builds a share link from the stored coordinates, the displayed name and the raw create time,
     * then opens the system share chooser.
     */
    private fun shareWaypointUrl() {
        val strLat = currentCardDataMap.getOrDefault("lat", "")
        val strLng = currentCardDataMap.getOrDefault("lon", "")

        val cardName = tvWayPointName.text.toString()
        // URLEncoder turns spaces into "+", which is then changed to "%20", so "Camp Spot" becomes
        // "Camp%20Spot".
        val encodedLabel = URLEncoder.encode(cardName, "UTF-8")
        val label = encodedLabel.replace("+", "%20")
        val sDate = URLEncoder.encode(createDate, "UTF-8")
        val createTime = sDate.replace("+", "%20")
        val shareUrl =
            "https://search.trailhub.example/search?name=$label&lat=$strLat&lon=$strLng&create_time=$createTime&card_type=CP&share=Y"
        try {
            val shareIntent: Intent = Intent().apply {
                action = Intent.ACTION_SEND
                type = "text/plain"
                putExtra(Intent.EXTRA_SUBJECT, "Trailhub")
                putExtra(Intent.EXTRA_TEXT, "\n$cardName\n\n$shareUrl")
            }
            startActivity(Intent.createChooser(shareIntent, "choose one"))
        } catch (ex: Exception) {
            // If the chooser cannot be started, the exception message is shown as a toast.
            Toast.makeText(context, ex.message, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Registered as a property initializer, so it exists before the fragment starts, as
     * registerForActivityResult requires.
     */
    private val takePictureContract = registerForActivityResult(TakePicture()) {
        // A null bitmap, such as a cancelled capture, ends the handler with no change.
        it ?: return@registerForActivityResult
        val stream = ByteArrayOutputStream()
        // Compressed to JPEG at quality 80. The same bytes are uploaded and decoded again, so the
        // thumbnail shows the image as uploaded.
        it.compress(Bitmap.CompressFormat.JPEG, 80, stream)
        val byteArray = stream.toByteArray()
        // Get Bitmap  from above bytearray
        val bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.size)
        // The upload finishes later, so the local placeholder is inserted at index 0 first. The
        // upload callback then replaces index 0 with the server URL.
        uploadWaypointPhoto(byteArray)
        //Update Photo Slider with the new photo
        wayPointPhotosList.add(0, PhotoVideoThumbNail(0, "", bitmap))
        populatePhotoVideoSlider()
    }

    private val pickImages =
        registerForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
            if (uri != null) {
                val imgData = createImageData(uri)
                // Nothing is added when the content resolver cannot open the chosen URI.
                if (imgData != null) {
                    // Get Bitmap  from above bytearray
                    val bitmap = BitmapFactory.decodeByteArray(imgData, 0, imgData.size)
                    uploadWaypointPhoto(imgData)
                    wayPointPhotosList.add(0, PhotoVideoThumbNail(0, "", bitmap))
                    populatePhotoVideoSlider()
                }
            }
        }

    private fun showPhotoSourceSelectionBottomSheetDialog() {
        // Without camera permission this only asks for it, so the user must tap again once it is
        // granted. Both the camera and gallery options wait for that permission.
        if(!permissionsManager.hasCameraPermission()) {
            permissionsManager.requestCameraPermission()
        }
        else {
            val bottomSheetView = layoutInflater.inflate(R.layout.select_photo_options, null)
            val bottomSheetDialog =
                BottomSheetDialog(requireContext(), R.style.BottomSheetDialog)
            bottomSheetDialog.setContentView(bottomSheetView)
            val tvTakePhoto = bottomSheetView.findViewById<TextView>(R.id.tvTakePhoto)
            val tvGallery = bottomSheetView.findViewById<TextView>(R.id.tvGallery)
            val tvCancel = bottomSheetView.findViewById<TextView>(R.id.tvCancel)
            tvTakePhoto.setOnClickListener {
                bottomSheetDialog.dismiss()
                // The argument passed to TakePicture is 0.
                takePictureContract.launch(0)
            }
            tvGallery.setOnClickListener {
                Toast.makeText(context, "Open Gallery", Toast.LENGTH_SHORT).show()
                bottomSheetDialog.dismiss()
                pickImages.launch("image/*")
            }
            tvCancel.setOnClickListener {
                Toast.makeText(context, "Cancel", Toast.LENGTH_SHORT).show()
                bottomSheetDialog.dismiss()
            }
            // The sheet can only be closed through its three options.
            bottomSheetDialog.setCancelable(false)
            bottomSheetDialog.show()
        }
    }


    /**
     * Shows the add-photo card instead of the slider and flattens the card's elevation.
     */
    private fun showNoPhotosLayout() {
        sharePhotoLayout.visibility = View.VISIBLE
        photoVideoSlider.visibility = View.GONE
        sharePhotoLayout.elevation = 0f
        sharePhotoLayout.cardElevation = 0f
        // to refresh the card view
        sharePhotoLayout.invalidate()
    }

    private fun showAreaCardPhotosAvailableLayout() {
        sharePhotoLayout.visibility = View.GONE
        photoVideoSlider.visibility = View.VISIBLE
    }

    /**
     * Creates the slider adapter once, bound to wayPointPhotosList itself. After that, list
     * changes only need a notify.
     */
    private fun populatePhotoVideoSlider() {
        showAreaCardPhotosAvailableLayout()
        if(photoVideoSlider.adapter != null) {
            photoVideoSliderAdapter.notifyDataSetChanged()
        }
        else {
            photoVideoSlider.layoutManager = LinearLayoutManager(requireContext()).apply {
                orientation = RecyclerView.HORIZONTAL
            }
            photoVideoSliderAdapter = PhotoVideoSliderAdapter(
                requireContext(),
                wayPointPhotosList,
                { _, position ->
                    val resultDialog = PhotoSliderDialog()

                    // Pass the photos list and the selected position as arguments
                    val args = Bundle()
                    // The dialog gets the whole list, the tapped position, the type "wayPoint" and
                    // the current pin_seq.
                    args.putParcelableArrayList("photos", wayPointPhotosList)
                    args.putInt("selectedPos", position)
                    args.putString("type", "wayPoint")
                    args.putString("pin_seq", strPinSeq)
                    resultDialog.arguments = args
                    val ft: FragmentTransaction = requireActivity().supportFragmentManager.beginTransaction()
                    val prev: Fragment? =
                        requireActivity().supportFragmentManager.findFragmentByTag("photo_dialog")
                    // An open photo dialog is removed first, so only one is tagged "photo_dialog"
                    // at a time.
                    if (prev != null) {
                        ft.remove(prev)
                    }
                    ft.addToBackStack(null)

                    // Set the target fragment and request code
                    resultDialog.setTargetFragment(this, 100)
                    resultDialog.show(ft, "photo_dialog")
                }
            ) { item, position -> }
            photoVideoSlider.adapter = photoVideoSliderAdapter

        }

    }

    /**
     * Reads the whole stream into memory. It returns null if the resolver gives no stream, and use
     * closes the stream afterwards.
     */
    private fun createImageData(uri: Uri): ByteArray? {
        var iStream: InputStream? = requireContext().contentResolver.openInputStream(uri)
        return iStream?.buffered()?.use { it.readBytes() }
    }

    private fun uploadWaypointPhoto(imageData: ByteArray)  {
        val endPoint = "api"

        // Reads the current id when the upload starts. A blank or non-numeric pin_seq means no
        // upload is sent.
        strPinSeq = currentCardDataMap.getOrDefault("pin_seq","")
        var pinSeq = -1
        try {
            pinSeq =  strPinSeq.toInt()
        }
        catch (ex: Exception) {
            pinSeq = -1
        }
        if (!strPinSeq.isNullOrEmpty() && (pinSeq >= 0)) {
            val mediaList = arrayListOf<ByteArray>(imageData)
            val urlParams = mutableMapOf(
                "cmd" to "uploadCustomPinImages",
                "params" to "[[\"l\",1480,1480,93,0],[\"m\",660,660,93,0],[\"t\",200,200,93,0]]",
                "uid" to strPinSeq,
            )
            // Sends one image under the tag that closeCurrentScreen cancels. The pin_seq is passed
            // as "uid".
            apiController.uploadMultipleImages(endPoint, urlParams, mediaList, "uploadWaypointImages") { result: String? ->
                if(!result.isNullOrEmpty()) {
                    val resultJs: JSONObject = JSONObject(result)
                    var errorCode = -1
                    try {
                        errorCode = resultJs.get("errorCode") as Int
                    } catch (ex: java.lang.Exception) {

                    }
                    // Only a zero errorCode while attached updates the slider. An errorCode that
                    // is missing or not an Int reads as -1.
                    if (errorCode == 0 && isAdded) {
                        val wayPointJsData = resultJs.getJSONObject("data")
                        if (wayPointJsData.has("imageUrl") && wayPointPhotosList.isNotEmpty()) {
                            try {
                                // Swaps the local placeholder at index 0 for a thumbnail of the
                                // server imageUrl. Any failure in that swap is ignored.
                                wayPointPhotosList.removeAt(0)
                                wayPointPhotosList.add(0, PhotoVideoThumbNail(0, wayPointJsData.getString("imageUrl"), null, true))
                                populatePhotoVideoSlider()
                            }
                            catch (ex: Exception){
                            }
                        }
                    }

                }
            }
        }
    }

    private fun hideSoftKeyboard(view1: View) {

        // The keyboard is hidden only if the view takes focus; otherwise nothing happens.
        if (view1.requestFocus()) {
            val imm: InputMethodManager = requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view1.getWindowToken(), 0)
        }
    }

    /**
     * Called with the photos deleted in the photo dialog, which removes them from the slider by
     * equality. That dialog opens only from a slider tap, so the adapter has already been created.
     */
    override fun onCloseDialog(deletedPhotosSet: MutableSet<PhotoVideoThumbNail>) {
        if (deletedPhotosSet.isNotEmpty()) {
            for (photoData in deletedPhotosSet) {
                wayPointPhotosList.remove(photoData)
            }
            photoVideoSliderAdapter.notifyDataSetChanged()
            // Now update Photo,Video Slider UI
            if (wayPointPhotosList.isEmpty()) {
                showNoPhotosLayout()
            }
        }
    }

    /**
     * No local handling. A newly granted camera permission takes effect on the next tap of a photo
     * option.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

}
