/*
 * Shows the detail card for a custom area picked on the map and lets the user rename it, add or
 * edit a note, save it to a collection, share it as a search URL and attach photos. onCreateView
 * binds the views and observes the clicked-area JSON from the activity-scoped
 * AreaCardHolderViewModel. Each emission refills the title, marker sequence, type, date and note,
 * and clears the photo list. The rename request, note screen, photo upload and photo dialog all
 * send the stored marker sequence, so they depend on an area having been delivered first. New
 * photos go to the front of customAreaPhotosList as local bitmaps, are uploaded, and are then
 * swapped in place for an item carrying the returned URL. Closing, from the close icon or the back
 * callback, restores the previous bottom sheet.
 */
package com.garverel.farwide.screens.fragments

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.garverel.farwide.BackendAPIController
import com.garverel.farwide.BackendApiHandler
import com.garverel.farwide.Injection
import com.garverel.farwide.R
import com.garverel.farwide.Util
import com.garverel.farwide.Util.BottomNavigationMenuItemIds
import com.garverel.farwide.Util.BottomSheetFlags
import com.garverel.farwide.Util.FarwideBottomSheets
import com.garverel.farwide.customviews.CameraPermissionsHandler
import com.garverel.farwide.customviews.PhotoSliderDialog
import com.garverel.farwide.customviews.TakePicture
import com.garverel.farwide.screens.activities.AddNoteActivity
import com.garverel.farwide.screens.adapters.PhotoVideoSliderAdapter
import com.garverel.farwide.screens.mapview.MapViewModel
import com.garverel.farwide.screens.viewmodels.AreaCardHolderViewModel
import com.garverel.farwide.screens.viewmodels.PhotoVideoThumbNail
import com.garverel.farwide.screens.viewmodels.SearchResultViewModel

import java.io.ByteArrayOutputStream
import java.net.URLEncoder
import java.time.format.DateTimeFormatter

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonConfiguration
import kotlinx.serialization.json.JsonLiteral
import kotlinx.serialization.json.JsonObject

import org.json.JSONObject

/**
 * Implements the photo dialog's listener, so the PhotoSliderDialog opened with this fragment as
 * its target can report the photos the user deleted.
 */
class CustomAreaFragment : Fragment(), PhotoSliderDialog.CustomAreaDialogListener {

    /**
     * Scoped to the activity, so the map and this card share the clicked area and the highlight
     * reset flag.
     */
    lateinit var areaCardViewModel: AreaCardHolderViewModel
    private lateinit var searchResultViewModel: SearchResultViewModel
    internal lateinit var progressBar: FrameLayout
    internal lateinit var ivCustomAreaIcon: ImageView
    private lateinit var tvReportIssue: TextView
    private lateinit var ivCloseBtn: ImageView
    lateinit var tvNoteButtonCaption: TextView
    /**
     * Assigned only in handleBackPressed, so closeCurrentScreen guards its removal in case it was
     * never set.
     */
    private lateinit var backPressedCallback: OnBackPressedCallback
    lateinit var btnGetDirections: MaterialButton
    private lateinit var btnSaveLayout: ConstraintLayout
    internal lateinit var customWayPointContentHolder: ConstraintLayout
    private lateinit var btnAddNoteLayout: ConstraintLayout
    lateinit var ivLoader: ImageView
    private lateinit var btnShareLayout: ConstraintLayout
    lateinit var ivEditName: ImageView
    lateinit var mapViewModel: MapViewModel
    private lateinit var sharePhotoLayout: CardView
    private lateinit var permissionsManager: CameraPermissionsHandler
    private lateinit var btnAddPhotoLayout: ConstraintLayout
    private lateinit var tvUpload: TextView
    /**
     * Turns create_time text in the "yyyy-MM-dd HH:mm:ss" form of inputDateFormatter into a
     * display string with the full month name, a two-digit day and the year.
     */
    val outputFormatter = DateTimeFormatter.ofPattern("MMMM dd, yyyy")
    val inputDateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

    private val backendService = BackendApiHandler()
    internal val apiController = BackendAPIController(backendService)
    /**
     * Read from the observed JSON and empty until an area arrives; uploadCustomAreaPhoto sends
     * nothing while it is empty.
     */
    internal var customMarkerSeq = ""
    /**
     * Falls back to "Area" when the JSON has no type; the share URL carries it without URL
     * encoding.
     */
    internal var customMarkerType = ""
    /**
     * Keeps the raw create_time; the share URL sends this raw form, URL-encoded, not the formatted
     * date.
     */
    internal var createDate = ""
    internal var customMarkerNote = ""
    /**
     * Latest area JSON plus an added customAreaDate entry; showSaveToCollectionScreen passes it on
     * unchanged.
     */
    internal var customAreaJs = JsonObject(emptyMap())
    internal var customAreaDeepLinkJs: JsonObject = JsonObject(emptyMap())
    /**
     * Built in onCreateView; getCustomAreaPointsString parses with it, so sharing must follow view
     * creation.
     */
    internal lateinit var jsonParser: Json
    /**
     * Newest first: each new photo is inserted at index 0. The adapter and the dialog arguments
     * use this same list, so every change needs a notify on the adapter.
     */
    internal val customAreaPhotosList = ArrayList<PhotoVideoThumbNail>()
    /**
     * Created on the first populatePhotoVideoSlider call. The photo dialog that reports deletions
     * is opened only from this adapter's click handler, so the adapter exists by then.
     */
    private lateinit var photoVideoSliderAdapter: PhotoVideoSliderAdapter


    /**
     * Resolves three activity-scoped view models, binds the views and click handlers, and
     * registers the clicked-area observers with viewLifecycleOwner, so they stop when the view is
     * destroyed.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        areaCardViewModel = ViewModelProvider(requireActivity())[AreaCardHolderViewModel::class.java]
        searchResultViewModel = ViewModelProvider(requireActivity())[SearchResultViewModel::class.java]
        mapViewModel = ViewModelProvider(requireActivity(), Injection.provideViewModelFactory(
            requireActivity())).get(MapViewModel::class.java)

        val view = inflater.inflate(R.layout.fragment_custom_area, container, false)
        ivCustomAreaIcon = view.findViewById(R.id.ivCustomAreaIcon)
        ivCloseBtn = view.findViewById(R.id.ivCloseBtn)
        btnSaveLayout = view.findViewById(R.id.btnSaveLayout)
        customWayPointContentHolder = view.findViewById(R.id.customWayPointContentHolder)
        btnAddNoteLayout = view.findViewById(R.id.btnAddNoteLayout)
        tvReportIssue = view.findViewById(R.id.tvReportIssue)
        tvNoteButtonCaption = view.findViewById(R.id.tvNoteButtonCaption)
        btnGetDirections = view.findViewById(R.id.btnGetDirections)
        progressBar = view.findViewById(R.id.progressBar)
        ivLoader = view.findViewById(R.id.ivLoader)
        btnShareLayout = view.findViewById(R.id.btnShareLayout)
        ivEditName = view.findViewById(R.id.ivEditName)
        btnAddPhotoLayout = view.findViewById(R.id.btnAddPhotoLayout)
        tvUpload = view.findViewById(R.id.tvUpload)
        sharePhotoLayout = view.findViewById(R.id.sharePhotoLayout)
        // showPhotoSourceSelectionBottomSheetDialog checks this handler before each photo sheet.
        permissionsManager = CameraPermissionsHandler(requireActivity())

        jsonParser = Json(JsonConfiguration.Stable)

        // Loads the animated loader drawable with Glide into the spinner image.
        Glide.with(requireContext()).load(R.drawable.loader).into(ivLoader)

        // The empty-photos card, the add-photo button and the upload text all open the same photo
        // source sheet.
        sharePhotoLayout.setOnClickListener { showPhotoSourceSelectionBottomSheetDialog() }
        btnAddPhotoLayout.setOnClickListener { showPhotoSourceSelectionBottomSheetDialog() }

        tvReportIssue.setOnClickListener {
            Util.startEmailIntent(
                requireContext(),"service@app.example", "Feedback about FarWide on Android")
        }

        tvUpload.setOnClickListener { showPhotoSourceSelectionBottomSheetDialog() }

        btnSaveLayout.setOnClickListener { showSaveToCollectionScreen() }

        btnGetDirections.setOnClickListener { }

        btnShareLayout.setOnClickListener { shareCustomAreaUrl() }

        // Sends the current sequence and the displayed title and note to the note editor. The
        // result returns through onActivityResult under the same request code.
        btnAddNoteLayout.setOnClickListener{
            val intent = Intent(context, AddNoteActivity::class.java)
            intent.putExtra("custom_marker_seq", customMarkerSeq)
            val customAreaTitleTextView = requireView().findViewById<TextView>(R.id.tvCustomAreaName)
            intent.putExtra("marker_name", customAreaTitleTextView.text)
            val customAreaNoteTextView = requireView().findViewById<TextView>(R.id.tvNoteContent)
            intent.putExtra("note", customAreaNoteTextView.text.toString())
            startActivityForResult(intent, Util._ADDCUSTOMAREANOTEREQUESTCODE_)
        }

        ivEditName.setOnClickListener { showRenameCustomAreaDialog() }

        // Runs for each clicked area; a null emission leaves the card as it is.
        areaCardViewModel.getClickedCustomAreaJson().observe(viewLifecycleOwner, {
            if (it != null) {
                customAreaJs = it

                val customAreaTitle = Util.getStringFromJsonObject(customAreaJs, "custom_marker_desc")
                val customAreaTitleTextView = requireView().findViewById<TextView>(R.id.tvCustomAreaName)
                customAreaTitleTextView.text = customAreaTitle

                customMarkerSeq = Util.getStringFromJsonObject(customAreaJs, "custom_marker_seq")
                customMarkerType = Util.getStringFromJsonObject(customAreaJs, "custom_marker_type")
                // A blank type becomes "Area", so shared URLs always carry a marker_type value.
                if (customMarkerType.isBlank()) {
                    customMarkerType = "Area"
                }

                createDate = Util.getStringFromJsonObject(customAreaJs, "create_time")
                var formattedCreateDate = ""
                // A blank create_time skips parsing and leaves the formatted date empty. Non-blank
                // text that does not match the input pattern makes parse throw.
                if (createDate.isNotBlank()) {
                    val parsedCreateDate = inputDateFormatter.parse(createDate)
                    formattedCreateDate = outputFormatter.format(parsedCreateDate)
                }

                // Rebuilds the JSON with a customAreaDate entry; adding a pair to a Kotlin map
                // replaces any existing key with that name.
                customAreaJs = JsonObject(customAreaJs + ("customAreaDate" to JsonLiteral(formattedCreateDate)))
                val customAreaNoteTextView = requireView().findViewById<TextView>(R.id.tvNoteContent)
                // processUserNoteJson returns "" unless "note" is an object, and an empty note
                // hides the text view below.
                customAreaNoteTextView.text = processUserNoteJson(customAreaJs)

                val noteText = processUserNoteJson(customAreaJs)
                if (noteText.isEmpty()) {
                    customAreaNoteTextView.visibility = View.GONE
                } else {
                    customAreaNoteTextView.visibility = View.VISIBLE
                    customAreaNoteTextView.text = noteText
                }

                // Each new area starts with the empty-photos card; photos of the previous area are
                // dropped from the shared list.
                customAreaPhotosList.clear()
                showNoPhotosLayout()
            }
        })
        // Also hands each emission to CustomAreaObserver, which receives this fragment.
        areaCardViewModel.getClickedCustomAreaJson().observe(viewLifecycleOwner, CustomAreaObserver<Any>(this))

        ivCloseBtn.setOnClickListener { closeCurrentScreen() }

        return view
    }

    /**
     * Clears the note, drops the back callback and asks the map to clear its highlight. It then
     * shows the screen popped from the stack or, if the stack was empty, the sheet of the last
     * bottom-nav menu, or else the explore sheet on the map tab.
     */
    private fun closeCurrentScreen() {
        val customAreaNoteTextView = requireView().findViewById<TextView>(R.id.tvNoteContent)
        customAreaNoteTextView.text = ""
        // backPressedCallback is lateinit, and the catch absorbs the access error when closing
        // before handleBackPressed has run.
        try {
            backPressedCallback.remove()
        } catch (e: Exception) {}

        areaCardViewModel.setResetMapHighlightedArea(true)
        // An empty result means nothing was stacked, which leads to the menu-based fallback below.
        val lastScreenName = Util.popScreen()
        if (lastScreenName.isNotEmpty()) {
            Util.showBottomSheet(lastScreenName, 1, BottomSheetBehavior.STATE_HALF_EXPANDED, BottomSheetFlags.UNCHANGED, BottomSheetFlags.TRUE)
        } else {
            val lastClickedMenuItem = Util.clickedMenuItemId
            val mBottomNavigation = Util.getVal("NavView") as BottomNavigationView?
            if (lastClickedMenuItem == BottomNavigationMenuItemIds.MY_FARWIDE_NAV_MENU) {
                Util.showBottomSheet(FarwideBottomSheets.MYFARWIDE_NAV_BOTTOMSHEET.sheetName, 1, BottomSheetBehavior.STATE_HALF_EXPANDED, BottomSheetFlags.UNCHANGED, BottomSheetFlags.TRUE)
            } else if (lastClickedMenuItem == BottomNavigationMenuItemIds.TOOLS_NAV_MENU) {
                Util.showBottomSheet(FarwideBottomSheets.TOOLS_NAV_BOTTOMSHEET.sheetName, 1, BottomSheetBehavior.STATE_HALF_EXPANDED, BottomSheetFlags.UNCHANGED, BottomSheetFlags.TRUE)
            } else if (lastClickedMenuItem == BottomNavigationMenuItemIds.FEED_NAV_MENU) {
                Util.showBottomSheet(FarwideBottomSheets.FEEDS_NAV_BOTTOMSHEET.sheetName, 1, BottomSheetBehavior.STATE_HALF_EXPANDED, BottomSheetFlags.UNCHANGED, BottomSheetFlags.TRUE)
            } else {
                // Any other menu selects the map tab and reopens the explore sheet.
                mBottomNavigation?.selectedItemId = R.id.navigation_map

                // When offline, the explore sheet opens collapsed with the last flag FALSE, not
                // half-expanded with TRUE.
                if (!Util.offlineModeFlag) {
                    Util.showBottomSheet(FarwideBottomSheets.EXPLORE_NAV_BOTTOMSHEET.sheetName,
                        250, BottomSheetBehavior.STATE_HALF_EXPANDED, BottomSheetFlags.UNCHANGED, BottomSheetFlags.TRUE)
                } else {
                    Util.showBottomSheet(FarwideBottomSheets.EXPLORE_NAV_BOTTOMSHEET.sheetName,
                        250, BottomSheetBehavior.STATE_COLLAPSED, BottomSheetFlags.UNCHANGED, BottomSheetFlags.FALSE)
                    Handler().postDelayed({ }, 200)
                }
            }
        }
    }

    /**
     * Ties the back handler to the view lifecycle, so it is removed with the view. Each call
     * assigns a new callback, and closeCurrentScreen removes only the latest one.
     */
    internal fun handleBackPressed() {
        backPressedCallback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                closeCurrentScreen()
            }
        }
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, backPressedCallback)
    }


    /**
     * Prompts for a new name, prefilled with the current title. Because setCancelable(false) is
     * set, only the dialog buttons close it.
     */
    private fun showRenameCustomAreaDialog() {
        val alertDialogBuilder: AlertDialog.Builder = AlertDialog.Builder(requireContext())
        val customAreaNameEdit = EditText(requireContext())
        val lp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
        lp.setMargins(20, 10, 20, 10)

        val customAreaTitleTextView: TextView = requireView().findViewById(R.id.tvCustomAreaName)
        customAreaNameEdit.setText(customAreaTitleTextView.text)
        customAreaNameEdit.layoutParams = lp
        alertDialogBuilder.setTitle(getString(R.string.str_rename))
            .setView(customAreaNameEdit)
            .setMessage(getString(R.string.str_rename_custom_area_message))

        alertDialogBuilder.setPositiveButton("Save") { _, _ ->
            val newCustomAreaName = customAreaNameEdit.text.toString()
            // An empty name shows a toast and an unchanged name does nothing; only a different,
            // non-empty name reaches the backend.
            when {
                newCustomAreaName.isEmpty() -> Toast.makeText(requireContext(), "Name can not be empty.", Toast.LENGTH_SHORT).show()
                newCustomAreaName.contentEquals(customAreaTitleTextView.text) -> {}
                else -> createPostRequestToRenameCustomArea(newCustomAreaName)
            }

        }
        alertDialogBuilder.setNegativeButton("Cancel") {
                _, _ ->
        }
        val dialog: AlertDialog = alertDialogBuilder.create()
        dialog.setCancelable(false)
        // Sets the Cancel button margins in the show listener, because AlertDialog gives access to
        // its buttons only once it is shown.
        dialog.setOnShowListener {
            val negativeBtn = (it as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE)
            val negativeBtnLp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            negativeBtnLp.setMargins(20, 0, 20, 0)
            negativeBtn.layoutParams = negativeBtnLp
        }
        dialog.show()
    }

    /**
     * Sends editCustomArea with the note currently on screen next to the new name, so the note is
     * resent unchanged. When errorCode is "0", the title updates and the collection data is
     * flagged for refresh. In every case the progress bar is hidden.
     */
    private fun createPostRequestToRenameCustomArea(customAreaName: String) {
        progressBar.visibility = View.VISIBLE
        val customAreaNoteTextView: TextView = requireView().findViewById(R.id.tvNoteContent)

        val postRequestBody = mutableMapOf(
            "cmd" to "editCustomArea",
            "custom_marker_seq" to customMarkerSeq,
            "area_name" to customAreaName,
            "note" to customAreaNoteTextView.text.toString()
        )

        apiController.post("api_v2", postRequestBody, "updateNote") {
            var jsonObj: JSONObject
            // An unparsable reply becomes an empty object, so getString below throws and errorCode
            // stays "-1", skipping the update.
            try {
                jsonObj = JSONObject(it)
            } catch (ex: Exception) {
                jsonObj = JSONObject()
            }

            var errorCode = "-1"
            try {
                errorCode = jsonObj.getString("errorCode")
            } catch (e: Exception) {}

            if (errorCode.isNotEmpty()) {
                if (errorCode == "0") {
                    val customAreaTitleTextView: TextView =
                        requireView().findViewById(R.id.tvCustomAreaName)
                    customAreaTitleTextView.text = customAreaName

                    searchResultViewModel.setRefreshCollectionDataFlag(true)
                }
            }
            progressBar.visibility = View.GONE
        }


    }

    /**
     * Returns note_txt from inside a note object; it returns "" when note is missing or is not an
     * object, and "" is also the default passed to getStringFromJsData.
     */
    private fun processUserNoteJson(customAreaJson: JsonObject): String {
        if (!customAreaJson.containsKey("note") || customAreaJson["note"]!! !is JsonObject) {
            return ""
        }

        val keys = arrayListOf("note", "note_txt")
        return Util.getStringFromJsData(customAreaJson, keys, "")
    }

    private fun showSaveToCollectionScreen() {
        // Hands the area JSON, including customAreaDate, to the map view model before opening the
        // fully expanded save sheet that reads it.
        mapViewModel.setCustomMarkerJsForSaveToCollection(customAreaJs)

        Util.showBottomSheet(FarwideBottomSheets.SAVE_CARD_BOTTOMSHEET.sheetName, 1,
            BottomSheetBehavior.STATE_EXPANDED, BottomSheetFlags.UNCHANGED, BottomSheetFlags.TRUE)
    }

    /**
     * Handles only a RESULT_OK result from AddNoteActivity. A missing or empty NOTE_U hides the
     * note section and restores the add caption; otherwise the section shows the new note and the
     * caption switches to edit.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if(requestCode == Util._ADDCUSTOMAREANOTEREQUESTCODE_ && resultCode == Activity.RESULT_OK) {
            val userNote: String? = data?.getStringExtra("NOTE_U")

            if (userNote.isNullOrEmpty()) {
                val inputNoteContainer = requireView().findViewById<ConstraintLayout>(R.id.customAreaNoteSectionLayout)
                inputNoteContainer.visibility = View.GONE
                tvNoteButtonCaption.text = getString(R.string.str_add_note)
            }
            else {
                val inputNoteContainer = requireView().findViewById<ConstraintLayout>(R.id.customAreaNoteSectionLayout)
                inputNoteContainer.visibility = View.VISIBLE
                val inputNoteTextView = requireView().findViewById<TextView>(R.id.tvNoteContent)
                inputNoteTextView.visibility = View.VISIBLE
                inputNoteTextView.text = userNote
                tvNoteButtonCaption.text = getString(R.string.str_edit_note)
            }
        }
    }

    // Flattens the area's geometry coordinates into a comma separated list of numbers
    private fun getCustomAreaPointsString() : String {
        // A missing or unparsable geojson leaves pointsString empty. Stripping brackets from the
        // array text turns [[1.0,2.0],[3.0,4.0]] into "1.0,2.0,3.0,4.0".
        val geojsonString = Util.getStringFromJsonObject(customAreaJs, "geojson")
        val geojsonFeature: JsonObject = try {
            jsonParser.parseJson(geojsonString).jsonObject
        } catch (e: Exception) {
            JsonObject(emptyMap())
        }

        var pointsString = ""
        if (geojsonFeature.isNotEmpty() && geojsonFeature.containsKey("geometry") && geojsonFeature["geometry"] is JsonObject) {
            val geometryJson: JsonObject = Util.getJsonObjectFromJsData(geojsonFeature, "geometry")
            val areaType = Util.getStringFromJsonObject(geometryJson, "type")
            var coordinatesArray = Util.getJsonArrayFromJsData(geometryJson, "coordinates")
            if (coordinatesArray.isNotEmpty()) {
                // For a LineString the coordinates array is already the point list. Other types,
                // such as a Polygon, use the first ring at index 0. The match ignores case and
                // also accepts MultiLineString.
                if (!areaType.contains("LineString", true)) {
                    coordinatesArray = if (coordinatesArray[0] is JsonArray) {
                        coordinatesArray[0].jsonArray
                    } else {
                        JsonArray(emptyList())
                    }
                }

                if (coordinatesArray.isNotEmpty()) {
                    val coordinatesStringToParse = coordinatesArray.toString()
                    pointsString = coordinatesStringToParse.replace("[", "").replace("]", "")
                }
            }
        }

        pointsString = pointsString.removeSuffix(",")

        return pointsString
    }

    /**
     * Builds a search URL from the displayed title, the raw create date, the marker type and the
     * flattened points, with every value except the type URL-encoded. It offers the URL through
     * the share chooser, with the title on a line above it.
     */
    private fun shareCustomAreaUrl() {
        val customAreaTitleTextView: TextView = requireView().findViewById(R.id.tvCustomAreaName)
        val customAreaTitle = customAreaTitleTextView.text.toString()
        val encodedCustomAreaTitle = URLEncoder.encode(customAreaTitle, "UTF-8")
        val encodedCreateDate = URLEncoder.encode(createDate, "UTF-8")
        val pointsString = URLEncoder.encode(getCustomAreaPointsString(), "UTF-8")
        val shareUrl = "https://search.app.example/search?marker_name=$encodedCustomAreaTitle&marker_type=$customMarkerType&create_time=$encodedCreateDate&points=$pointsString&card_type=CA"

        // A failure to start the chooser is ignored, so the tap has no visible effect.
        try {
            val intent = Intent(Intent.ACTION_SEND)
            intent.type = "text/plain"
            intent.putExtra(Intent.EXTRA_SUBJECT, "Farwide")
            intent.putExtra(Intent.EXTRA_TEXT, "\n$customAreaTitle\n\n$shareUrl")
            startActivity(Intent.createChooser(intent, "choose one"))
        } catch (e: Exception) {
        }
    }

    /**
     * Without camera permission this only requests it, and the user must tap again after granting
     * to see the sheet. Both the camera and gallery options require the permission.
     */
    private fun showPhotoSourceSelectionBottomSheetDialog() {
        if (!permissionsManager.hasCameraPermission()) {
            permissionsManager.requestCameraPermission()
        } else {
            val view = layoutInflater.inflate(R.layout.select_photo_options, null)
            val bottomSheetDialog = BottomSheetDialog(
                requireContext(), R.style.BottomSheetDialog
            )
            bottomSheetDialog.setContentView(view)

            view.findViewById<TextView>(R.id.tvTakePhoto).setOnClickListener {
                bottomSheetDialog.dismiss()
                // Dismisses the sheet before launching TakePicture; the bitmap comes back through
                // takePictureContract.
                takePictureContract.launch(0)
            }

            view.findViewById<TextView>(R.id.tvGallery).setOnClickListener {
                Toast.makeText(context, "Open Gallery", Toast.LENGTH_SHORT).show()
                bottomSheetDialog.dismiss()
                pickImages.launch("image/*")
            }

            view.findViewById<TextView>(R.id.tvCancel).setOnClickListener {
                bottomSheetDialog.dismiss()
            }

            bottomSheetDialog.setCancelable(false)
            bottomSheetDialog.show()
        }
    }

    /**
     * Registered as a property initializer, which meets the rule that registerForActivityResult is
     * called before the fragment is created. It re-encodes the bitmap as JPEG at quality 80, shows
     * the decoded copy first in the slider and uploads the same bytes.
     */
    private val takePictureContract = registerForActivityResult(TakePicture()) { bitmap ->
        if (bitmap == null) {
            return@registerForActivityResult
        }

        val jpegStream = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, jpegStream)
        val image_data = jpegStream.toByteArray()
        val bmp = BitmapFactory.decodeByteArray(image_data, 0, image_data.size)

        customAreaPhotosList.add(0, PhotoVideoThumbNail(0, "", bmp))
        uploadCustomAreaPhoto(image_data)
        populatePhotoVideoSlider()
    }

    /**
     * Uploads the picked content bytes without re-encoding, then follows the same steps: insert at
     * the front, upload, refresh. A cancelled picker (null Uri) or an unreadable stream changes
     * nothing.
     */
    private val pickImages =
        registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
            if (uri == null) {
                return@registerForActivityResult
            }

            val image_data = createImageData(uri)
            if (image_data != null) {
                val bmp =
                    BitmapFactory.decodeByteArray(image_data, 0, image_data.size)
                customAreaPhotosList.add(0, PhotoVideoThumbNail(0, "", bmp))
                uploadCustomAreaPhoto(image_data)
                populatePhotoVideoSlider()
            }
        }

    /**
     * Shows the share-photo card in place of the slider and sets both elevations to zero.
     */
    internal  fun showNoPhotosLayout() {
        sharePhotoLayout.visibility = View.VISIBLE
        val photoVideoSlider = requireView().findViewById<RecyclerView>(R.id.photoVideoSlider)
        photoVideoSlider.visibility = View.GONE

        sharePhotoLayout.elevation = 0F
        sharePhotoLayout.cardElevation = 0F
        sharePhotoLayout.invalidate()
    }

    private fun showAreaCardPhotosAvailableLayout() {
        sharePhotoLayout.visibility = View.GONE
        val photoVideoSlider = requireView().findViewById<RecyclerView>(R.id.photoVideoSlider)
        photoVideoSlider.visibility = View.VISIBLE
    }

    /**
     * Shows the slider, then either notifies the existing adapter or, on first use, builds a
     * horizontal adapter over customAreaPhotosList.
     */
    internal fun populatePhotoVideoSlider() {
        showAreaCardPhotosAvailableLayout()

        val photoVideoSlider = requireView().findViewById<RecyclerView>(R.id.photoVideoSlider)
        if (photoVideoSlider.adapter != null) {
            photoVideoSliderAdapter.notifyDataSetChanged()
        } else {
            val horizontalLayoutManager = LinearLayoutManager(requireContext())
            horizontalLayoutManager.orientation = RecyclerView.HORIZONTAL
            photoVideoSlider.layoutManager = horizontalLayoutManager

            // Tapping a thumbnail opens PhotoSliderDialog at that position with the full list and
            // the marker sequence. Any fragment already tagged photo_dialog is removed first, and
            // this fragment becomes the target so deletions return to
            // onCloseCustomAreaPhotosDialog.
            val onItemClickHandler: (PhotoVideoThumbNail, Int) -> Unit = { _, position ->
                val photoSliderDialog = PhotoSliderDialog()

                val args = Bundle()
                args.putParcelableArrayList("photos", customAreaPhotosList)
                args.putInt("selectedPos", position)
                args.putString("type", "customArea")
                args.putString("custom_marker_seq", customMarkerSeq)
                photoSliderDialog.apply { arguments = args }
                val ft = requireActivity().supportFragmentManager.beginTransaction()
                val prev = requireActivity().supportFragmentManager.findFragmentByTag("photo_dialog")
                if (prev != null) {
                    ft.remove(prev)
                }
                ft.addToBackStack(null)
                photoSliderDialog.setTargetFragment(this, 100)
                photoSliderDialog.show(ft, "photo_dialog")
            }

            val onItemLongClickHandler: (PhotoVideoThumbNail, Int) -> Unit = { _, _ ->
            }

            photoVideoSliderAdapter = PhotoVideoSliderAdapter(
                requireContext(),
                customAreaPhotosList,
                onItemClickHandler,
                onItemLongClickHandler
            )
            photoVideoSlider.adapter = photoVideoSliderAdapter
        }
    }

    /**
     * Returns null when the resolver gives no stream; use closes the stream after reading it.
     */
    private fun createImageData(uri: Uri): ByteArray? {
        val inputStream = requireContext().contentResolver.openInputStream(uri)
        return inputStream?.buffered()?.use { it.readBytes() }
    }

    /**
     * Uploads only when an area sequence is known, sending the params string exactly as written.
     * The placeholder is captured before the request, so the reply replaces the exact item it
     * belongs to even if other photos were added meanwhile.
     */
    private fun uploadCustomAreaPhoto(imageData: ByteArray) {
        if (customMarkerSeq.isNotEmpty()) {
            val allFilesToUpload = arrayListOf(imageData)
            val queryParams = mutableMapOf("cmd" to "uploadCustomAreaImages", "params" to
                    "[[\"l\",1480,1480,93,0],[\"m\",660,660,93,0],[\"t\",200,200,93,0]]", "uid" to
                    customMarkerSeq)
            val placeholder = customAreaPhotosList.firstOrNull()
            apiController.uploadMultipleImages("api", queryParams, allFilesToUpload, "uploadCustomAreaImages") {

                if (!it.isNullOrEmpty()) {
                    val responseData = try {
                        JSONObject(it)
                    } catch (ex: Exception) {
                        return@uploadMultipleImages
                    }
                    var errorCode = -1
                    try {
                        // A missing or non-Int errorCode makes the cast throw, leaving -1, so the
                        // reply is ignored.
                        errorCode = responseData["errorCode"] as Int
                    } catch (e: Exception) {}

                    if (errorCode == 0) {
                        // The reply can arrive after the fragment is detached, and then neither
                        // the list nor the views change.
                        if (!isAdded) return@uploadMultipleImages
                        val dataJson = responseData.getJSONObject("data")
                        if (dataJson.has("imageUrl")) {
                            // Replaces the placeholder added for this upload with an item that
                            // carries the uploaded URL.
                            val placeholderIndex = customAreaPhotosList.indexOfFirst { p -> p === placeholder }
                            // If the placeholder is gone, for example deleted in the dialog or
                            // cleared when a new area arrived, the uploaded URL is not added to
                            // the list.
                            if (placeholderIndex >= 0) {
                                try {
                                    customAreaPhotosList.removeAt(placeholderIndex)

                                    val uploadedImageUrl = dataJson.getString("imageUrl")
                                    val newPhotoItem = PhotoVideoThumbNail(0, uploadedImageUrl, null, true)
                                    customAreaPhotosList.add(placeholderIndex, newPhotoItem)
                                    if (customAreaPhotosList.isNotEmpty()) {
                                        populatePhotoVideoSlider()
                                    } else {
                                        showNoPhotosLayout()
                                    }
                                } catch (e: Exception) {
                                }
                            } else if (customAreaPhotosList.isEmpty()) {
                                showNoPhotosLayout()
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Removes each photo the dialog deleted, matching by equals, refreshes the adapter, and shows
     * the empty-photos card when none remain. An empty set changes nothing.
     */
    override fun onCloseCustomAreaPhotosDialog(deletedPhotosSet : MutableSet<PhotoVideoThumbNail>) {
        if (deletedPhotosSet.isNotEmpty()) {
            for (photoThumbNail in deletedPhotosSet) {
                customAreaPhotosList.remove(photoThumbNail)
            }

            photoVideoSliderAdapter.notifyDataSetChanged()

            if (customAreaPhotosList.isEmpty()) {
                showNoPhotosLayout()
            }
        }
    }
}
