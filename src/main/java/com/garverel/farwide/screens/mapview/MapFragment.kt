package com.garverel.farwide.screens.mapview

import android.content.Context
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.mapbox.android.core.permissions.PermissionsListener
import com.mapbox.android.core.permissions.PermissionsManager
import com.mapbox.geojson.Feature
import com.mapbox.geojson.Point
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.location.LocationComponent
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.offline.OfflineManager
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource
import com.garverel.farwide.BackendAPIController
import com.garverel.farwide.BackendApiHandler
import com.garverel.farwide.DeepLinkCustomAreaData
import com.garverel.farwide.DeepLinkPointData
import com.garverel.farwide.customviews.DrawView
import com.garverel.farwide.screens.viewmodels.AreaCardHolderViewModel
import com.garverel.farwide.screens.viewmodels.FeedViewModel
import com.garverel.farwide.screens.viewmodels.SearchResultViewModel
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import android.Manifest
import android.graphics.PointF
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.activity.result.ActivityResultLauncher
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.mapbox.geojson.FeatureCollection
import com.mapbox.mapboxsdk.Mapbox
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.style.expressions.Expression
import com.mapbox.mapboxsdk.style.layers.FillLayer
import com.mapbox.mapboxsdk.style.layers.LineLayer
import com.mapbox.mapboxsdk.style.layers.Property
import com.mapbox.mapboxsdk.style.layers.PropertyFactory
import com.mapbox.mapboxsdk.style.layers.SymbolLayer
import com.garverel.farwide.BackendServiceInterface
import com.garverel.farwide.Injection
import com.garverel.farwide.R
import com.garverel.farwide.Util
import kotlinx.serialization.json.JsonObject
import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.widget.EditText
import android.widget.LinearLayout
import androidx.fragment.app.FragmentActivity
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import org.json.JSONObject
import com.mapbox.geojson.LineString
import com.mapbox.geojson.Polygon
import com.mapbox.turf.TurfMeasurement
import timber.log.Timber
import android.content.Intent
import android.content.res.ColorStateList
import androidx.core.app.ActivityCompat
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.garverel.farwide.screens.activities.OfflineMapsActivity
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import android.os.Handler
import com.mapbox.mapboxsdk.style.layers.Layer
import com.mapbox.mapboxsdk.style.layers.Property.VISIBLE
import android.content.ActivityNotFoundException
import android.net.Uri
import android.util.Log
import com.mapbox.mapboxsdk.style.layers.CircleLayer
import com.mapbox.mapboxsdk.style.layers.PropertyFactory.visibility
import com.garverel.farwide.Util.getJsonObjectFromJsData
import com.garverel.farwide.Util.getStringFromJsonObject
import com.garverel.farwide.screens.viewmodels.OverlayInfo
import android.graphics.Bitmap
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import kotlin.math.roundToInt
import kotlinx.serialization.json.JsonArray
import com.mapbox.turf.TurfConstants
import kotlinx.serialization.json.content
import androidx.core.content.ContextCompat
import com.mapbox.android.gestures.MoveGestureDetector
import com.mapbox.mapboxsdk.style.expressions.Expression.Stop
import com.mapbox.mapboxsdk.style.expressions.Expression.get
import com.mapbox.mapboxsdk.style.expressions.Expression.literal
import com.mapbox.mapboxsdk.style.expressions.Expression.match
import com.mapbox.mapboxsdk.style.expressions.Expression.raw
import com.mapbox.mapboxsdk.style.expressions.Expression.stop
import com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconImage
import com.mapbox.mapboxsdk.style.layers.PropertyFactory.textColor
import com.mapbox.mapboxsdk.style.layers.PropertyFactory.textField
import com.mapbox.mapboxsdk.style.layers.PropertyFactory.textJustify
import com.mapbox.mapboxsdk.style.layers.PropertyFactory.textSize
import com.mapbox.pluginscalebar.ScaleBarOptions
import com.mapbox.pluginscalebar.ScaleBarPlugin
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.VectorDrawable
import com.mapbox.mapboxsdk.offline.OfflineRegion
import com.mapbox.mapboxsdk.offline.OfflineTilePyramidRegionDefinition
import android.content.pm.PackageManager
import android.text.InputFilter
import android.text.Layout
import android.text.SpannableString
import android.text.style.AlignmentSpan
import android.view.Gravity
import com.mapbox.mapboxsdk.location.LocationComponentActivationOptions
import com.mapbox.mapboxsdk.location.modes.CameraMode
import com.mapbox.mapboxsdk.location.modes.RenderMode

/**
 * Implements OnMapReadyCallback, whose onMapReady receives the map from getMapAsync, and
 * PermissionsListener, whose onExplanationNeeded and onPermissionResult receive the Mapbox
 * PermissionsManager results requested in enableLocationComponent.
 */
class MapFragment : Fragment(),
    OnMapReadyCallback,
    PermissionsListener {

    //Map
    var mapView: MapView? = null
    /**
     * Stays null until onMapReady stores it. Every use goes through ?. so camera moves, style
     * reads and listeners requested earlier simply do nothing.
     */
    var mapboxMap: MapboxMap? = null
    /**
     * Assigned only in the else branch of enableLocationComponent, when location permission is
     * missing; onRequestPermissionsResult forwards every result to it.
     */
    lateinit var permissionsManager: PermissionsManager
    var lineLoaded = false
    var symbolLoaded = false
    /**
     * Line mode. The init-line observer sets it and clears polygonDrawingEnabled; the init-shape
     * observer does the reverse. drawCustomArea, undoCustomAreaDrawing, saveCustomArea and the
     * name dialog branch on these two flags.
     */
    var lineDrawingEnabled = false
    var polygonDrawingEnabled = false
    /**
     * Set once the polygon named by a deep link has had its card opened in updateCustomAreasLayer;
     * nothing in this class resets it, so that card opens at most once per fragment instance.
     */
    var gotArea = false
    /**
     * Filled by enableLocationComponent; getDirections reads its lastKnownLocation as the starting
     * point check.
     */
    private var locationComponent: LocationComponent? = null
    lateinit var progressBar: ProgressBar
    lateinit var wayPointIconFrame: FrameLayout
    lateinit var ivWayPointIcon: ImageView
    private lateinit var tvCloseButton: CardView

    // Navigation flag is used to determine which fragment we came from and thus should navigate to
    private var navigationFlag: Int = 0
    /**
     * Save, undo and back buttons live in addCustomShapeButtonsLayout, which is shown only while a
     * custom line or polygon is being drawn.
     */
    lateinit var ivSaveButton: ImageView
    lateinit var ivUndoButton: ImageView
    lateinit var offlineMapProgressViewLayout: ConstraintLayout
    lateinit var progressBarDownloadMap: FrameLayout
    /**
     * Card holding the download and close buttons for offline map selection; shown by the
     * show-only-map observer and hidden by closeOfflineMapDownloadView and showCustomDrawUI.
     */
    lateinit var downloadOfflineMapButtonsLayout: CardView
    private lateinit var tvDownloadButton: CardView

    /**
     * Set in onCreateView and used by fetchDownloadedOfflineMapsList; the two download methods
     * fetch their own instance instead.
     */
    lateinit var offlineManager: OfflineManager
    /**
     * Application context, used where the value must not hold the activity: scale bar options,
     * location component activation and permission toasts.
     */
    lateinit var appContext: Context
    lateinit var tvProgress: TextView
    /**
     * Shows the running "Total Area : …" text while drawing; drawCustomArea and
     * undoCustomAreaDrawing overwrite it, and back and a successful save reset it.
     */
    lateinit var tvShapeSize: TextView

    // Custom Drawing variables
    private lateinit var addCustomShapeButtonsLayout: ConstraintLayout
    /**
     * The rectangle the user drags for offline downloads; downloadRegion reads its corners from
     * DrawView.boundPoint1 and boundPoint2, and setCornersMovable(false) freezes them during a
     * download.
     */
    lateinit var drawView: DrawView
    lateinit var ivBackButton: ImageView
    lateinit var mapViewModel: MapViewModel
    lateinit var searchResultViewModel: SearchResultViewModel
    lateinit var areaCardViewModel: AreaCardHolderViewModel
    /**
     * Lateinit. Refreshed by most style callbacks in this class. The observers and resetLayers
     * that read it directly wrap the read in try, so an access before any style callback has run
     * ends in the catch block.
     */
    lateinit var currentMapStyle: Style
    var rawExprClickEvent: String = ""

    var selectFromMapAccessPoints = ArrayList<String>()
    var selectFromMapLines = ArrayList<String>()
    var selectFromMapHuntingAreas = ArrayList<String>()
    var selectFromMapHuntingPL = ArrayList<String>()
    var selectFromMapPublicLandPG = ArrayList<String>()

    /**
     * Custom marker seq of the area drawn highlighted by showHightedLineOnMap; resetLayers uses it
     * with highlightedLayerType to rebuild the filter and then clears both.
     */
    var highlightedCard : String = ""
    /**
     * Id of the layer holding the current highlight. resetLayers picks the filter field from it:
     * ids containing "PL" or "PG" use custom_marker_seq, ids containing "PI" use pin_seq.
     */
    var highlightedLayerType : String = ""

    // GID array for select from map highlight object
    var eventLayersSelectFromMapHashmap = HashMap<String, ArrayList<String>>()

    val lineFeatureList: ArrayList<Feature> = ArrayList()
    /**
     * Color resource id, not a color value. It stays 0 until a style callback sets it;
     * updateMapStyle chooses dark text for the default style and white for any other. The pin
     * layers resolve it through ContextCompat.getColor.
     */
    var textColorId: Int = 0

    /**
     * Layer names walked by highlightSelectFromMapEventAreas and the reset-event observer.
     * addLayersToArray appends seven names on every call without clearing, so after n calls each
     * name appears n times and the loops act on it n times.
     */
    var allEventlayerIDs = ArrayList<String>()

    var selectFromMapFishingPG: ArrayList<String> = ArrayList()

    /**
     * This is currently used for the opening the app from deep linking
     */
    var deepLinkPointAddedInList: Boolean = false
    /**
     * Pin named by a deep link. updateCustomPinsList compares each loaded pin's name, lat and lon
     * strings against it to decide whether to fly to that pin.
     */
    var deepLinkDataPin: DeepLinkPointData = DeepLinkPointData(LatLng(), "")
    /**
     * Line or polygon named by a deep link. updateCustomAreasLayer matches saved areas against its
     * markerType, markerName and points to open the area's card.
     */
    var deepLinkDataCustomArea: DeepLinkCustomAreaData =
        DeepLinkCustomAreaData("", "", "", "", "")

    private val service = BackendApiHandler()
    /**
     * Every backend call here goes through apiController.post with an endpoint, a parameter map, a
     * tag and a callback. The tag lets cancelRequest drop a pending "getAllEventsGeojson" call
     * before it is reissued.
     */
    val apiController = BackendAPIController(service)

    //Variable to store the NE and SW locations
    private var swBBLatLng: LatLng = LatLng()
    /**
     * Together with swBBLatLng, holds the last computed bounding box. The create…Mapping methods
     * and highlight methods write it, and showSearchResultAreaOnMap and the highlight style
     * callbacks read it when they build LatLngBounds.
     */
    private var neBBLatLng: LatLng = LatLng()

    /**
     * Layer name mapped to the set of gids (the uid text before "__") from the latest hunting or
     * fishing search results. It is rebuilt by createLayerWiseAreasMapping or
     * createLayerWiseFishingAreaMapping, and the fishing highlight methods search it to find which
     * layer holds a gid.
     */
    private var layerWiseAreaMapping: MutableMap<String,MutableSet<String>> = mutableMapOf()
    /**
     * Layer name mapped to gids for the associated map layers of the last search, built by
     * createLayerWiseMapLayerMapping and reused when those layers are hidden again.
     */
    var layerNameWiseMapLayerHash: MutableMap<String, MutableSet<String>> = mutableMapOf()
    /**
     * Gid mapped back to the full uid it was cut from. For "482__abc" the key is "482" and the
     * value "482__abc".
     */
    var gidUidMapping: MutableMap<String, String> = mutableMapOf()
    /**
     * Pins shown on the "Custom Pin PI" source. A pinSeq of "0" marks a pin that has not been
     * saved; removeUnsavedCustomPin drops every such entry.
     */
    private var customPinsList: ArrayList<FarwideCustomPin> = ArrayList()

    /**
     * Event pins for "Default Events Points". updateCustomEventsList clears it, and
     * updateCustomEventsPinsLayer returns early while it is empty.
     */
    private var customPinsEventsList: ArrayList<FarwideCustomPin> = ArrayList()
    /**
     * Access-point event pins for "Default Access Point", cleared with the event list and drawn by
     * updateCustomAccessEventsPinsLayer only when non-empty.
     */
    private var customAccessPinsEventsList: ArrayList<FarwideCustomPin> = ArrayList()
    private var customEventsPinsList: ArrayList<String> = arrayListOf()
    /**
     * Snapshot of mapViewModel.getCustomAreasList taken at the start of each
     * updateCustomAreasLayer pass.
     */
    private var customAreasList: ArrayList<JsonElement> = ArrayList()
    /**
     * One Point feature per tap of the shape being drawn, shown on the touch-point source. Its
     * size is the tap count, which drawCustomArea uses to decide how the outline and ring grow.
     */
    private var touchPointLayerFeatureList: MutableList<Feature> = ArrayList()
    /**
     * Polygon ring being drawn. After the third tap it always ends with a copy of the first point,
     * so three taps give [A, B, C, A].
     */
    private var newCustomAreaFillLayerPointList: MutableList<Point> = ArrayList()
    /**
     * Outline vertices. In line mode it holds one point per tap. In polygon mode it mirrors the
     * closed ring, so its last point is the first tap again.
     */
    private var newCustomAreaLineLayerPointList: MutableList<Point> = ArrayList()
    /**
     * Wraps the ring as the single outer ring that Polygon.fromLngLats expects; it is cleared and
     * refilled with the same ring list on every change.
     */
    private var newCustomAreaPolygonPointsList: MutableList<MutableList<Point>> = ArrayList()
    /**
     * One label feature per outline segment, rebuilt from consecutive outline points after each
     * tap or undo.
     */
    private var newCustomAreaLengthLabelsList: MutableList<Feature> = ArrayList()

    //String variable to store the geojson string of the new custom area
    private var newCustomAreaGeoJson = ""

    // String variable to store the metainfo string of the area drawn
    private var metaInfo = ""

    /**
     * Unit chosen for the drawing: "", "ft", "yd" or "mi". getLengthUnit only moves it upward and
     * convertAreaFromSqMtrToRequiredUnit converts into it. While it is still empty, an area
     * converts to 0.0.
     */
    private var newCustomAreaTotalSizeUnit = ""

    //First point in the custom area
    private var firstPointOfPolygon: Point? = null

    /**
     * Threshold in feet. At 2640 feet and above, lengths switch from yards to miles (2640 / 5280 =
     * 0.5 mi).
     */
    private val LENGTH_LIMIT_FOR_YARDS = 2640

    /**
     * Guards endProgress so the end of one download is handled once. startProgress clears it.
     */
    private var isEndNotified = false

    private lateinit var feedViewModel: FeedViewModel
    private lateinit var jsonParser : Json

    /**
     * Sources for saved custom areas (lines, fills, segment labels). updateCustomAreasLayer
     * fetches them from the loaded style on each pass.
     */
    private var customAreaLineSource: GeoJsonSource? = null
    private var customAreaFillSource: GeoJsonSource? = null
    private var customAreaLengthSource: GeoJsonSource? = null
    /**
     * Sources for the shape being drawn. They stay null until updateCustomDrawSources runs on a
     * loaded style, so drawing and clearing before then write nothing.
     */
    private var newCustomAreaLineSource: GeoJsonSource? = null
    private var newCustomAreaFillSource: GeoJsonSource? = null
    private var newCustomAreaLengthLabelSource: GeoJsonSource? = null
    private var newCustomAreaTouchPointSource: GeoJsonSource? = null
    /**
     * Charset name used to encode the offline region metadata JSON into bytes.
     */
    private val JSON_CHARSET: String = "UTF-8"

    // Shows a toast for every requested permission that was denied
    private val requestMultiplePermissions =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            // The result maps each requested permission to whether it was granted; only denied
            // entries produce a toast.
            it.entries.forEach { input ->
                if (input.value == false) {
                    Toast.makeText(
                        requireContext(),
                        "${input.key} permission not granted.",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }

    /**
     * Builds the whole screen. It initialises Mapbox, binds views, wires button listeners, starts
     * the asynchronous map load and registers every LiveData observer against viewLifecycleOwner
     * so they are removed with the view.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Initialize Mapbox with the access token
        try {
            // Mapbox must be initialised with the access token before the layout containing the
            // MapView is inflated.
            Mapbox.getInstance(requireContext(), getString(R.string.mapbox_access_token))
        } catch (e: Exception) {
            Toast.makeText(
                requireActivity(),
                "Failed to instantiate MapBox. " + e.message,
                Toast.LENGTH_SHORT
            )
                .show()
            // Returning a null view leaves the fragment without UI, and none of the observers
            // below are registered.
            return null
        }


        var view = inflater.inflate(R.layout.map_fragment, container, false)
        offlineManager = OfflineManager.getInstance(requireContext())
        // These two view models come from the activity, so other screens share the same instances
        // and their LiveData reach this fragment.
        searchResultViewModel = ViewModelProvider(requireActivity()).get(SearchResultViewModel::class.java)
        areaCardViewModel = ViewModelProvider(requireActivity()).get(AreaCardHolderViewModel::class.java)
        val activity = requireActivity()
        val factory = Injection.provideViewModelFactory(activity)

        // FeedViewModel is scoped to this fragment only, while MapViewModel comes from the
        // activity through the injected factory.
        feedViewModel = ViewModelProvider(this)[FeedViewModel::class.java]
        mapViewModel =
            ViewModelProvider(
                requireActivity(),
                factory
            )[MapViewModel::class.java]


        downloadOfflineMapButtonsLayout = view.findViewById(R.id.downloadOfflineMapButtonsLayout)
        tvDownloadButton = view.findViewById(R.id.tvDownloadButton)
        tvCloseButton = view.findViewById(R.id.tvCloseButton)
        progressBarDownloadMap =  view.findViewById(R.id.progressBarDownloadMap)
        progressBar = view.findViewById(R.id.progressBar)
        tvProgress = view.findViewById(R.id.tvProgress)
        wayPointIconFrame = view.findViewById(R.id.wayPointIconFrame)
        ivWayPointIcon = view.findViewById(R.id.ivWayPointIcon)
        offlineMapProgressViewLayout = view.findViewById(R.id.offlineMapProgressViewLayout)
        addCustomShapeButtonsLayout = view.findViewById(R.id.addCustomShapeButtonsLayout)
        ivBackButton = view.findViewById(R.id.ivBackButton)
        ivUndoButton = view.findViewById(R.id.ivUndoButton)
        tvShapeSize = view.findViewById(R.id.tvShapeSize)
        ivSaveButton = view.findViewById(R.id.ivSaveButton)
        drawView = view.findViewById(R.id.drawview)

        // Recenter button. With either location permission it moves to the last network-provider
        // fix and keeps the current zoom and tilt. Without permission it launches the
        // multi-permission request instead.
        val btnLatLon:FrameLayout = view.findViewById(R.id.btnLatLon)
        btnLatLon.setOnClickListener {
            val locationManager = context?.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            if (checkSelfPermission()) {
                // Only the network provider's cached fix is read; when it has none the tap does
                // nothing.
                val location: Location? = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
                if (location != null) {
                    val latitude = location.latitude
                    val longitude = location.longitude
                    var cameraPosition = mapboxMap?.getCameraPosition()
                    val currentLatLng = LatLng(latitude, longitude)
                    if (cameraPosition != null) {
                        // Keeps zoom and tilt so only the centre changes; the animation takes 1000
                        // ms.
                        cameraPosition = CameraPosition.Builder()
                            .target(currentLatLng)
                            .zoom(cameraPosition.zoom)
                            .tilt(cameraPosition.tilt)
                            .build()
                        mapboxMap?.animateCamera(
                            CameraUpdateFactory.newCameraPosition(
                                cameraPosition
                            ), 1000
                        )
                    }
                }
            } else {

                // Asks for the whole set in one launcher call; the launcher callback then toasts
                // each permission that was denied.
                requestMultiplePermissions.launch(
                    arrayOf(
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.CAMERA,
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    )
                )
            }

        }

        // Taken from the activity only after the listeners above exist; nothing before this line
        // reads appContext synchronously.
        appContext = activity.applicationContext

        // Set up the map view
        mapView = view.findViewById(R.id.mapView)
        // MapView needs its own onCreate with the saved state before getMapAsync, which later
        // calls onMapReady on this fragment.
        mapView?.onCreate(savedInstanceState)
        mapView?.getMapAsync(this)
        val btnSearchThisArea = view.findViewById<Button>(R.id.btnSearchThisArea)


        // Shows or hides the whole map. In offline mode the shape-size label is also hidden when
        // the map comes back.
        mapViewModel.getMapViewVisibility().observe(viewLifecycleOwner, Observer {
            if(it){
                mapView?.visibility = View.VISIBLE
                if(Util.offlineModeFlag)
                    tvShapeSize.visibility = View.GONE
            } else {
                mapView?.visibility = View.GONE
            }
        })


        // Fits the camera to the emitted bounds over 500 ms with padding of -50.
        mapViewModel.getEventDetailsCustomEvent().observe(viewLifecycleOwner, Observer {
            it?.let { latLngBoundsCamera ->
                mapboxMap?.easeCamera(
                    CameraUpdateFactory.newLatLngBounds(
                        latLngBoundsCamera,
                        -50
                    ), 500
                )
            }

        })





        // Registered with an empty body, so the button consumes the tap and nothing follows.
        btnSearchThisArea.setOnClickListener { }

        ivSaveButton.setOnClickListener {
            saveCustomArea()
        }

        // Download starts only above zoom 11 (the zoom storeLastLocationInfo last stored) and with
        // a network connection; otherwise an alert explains why.
        tvDownloadButton.setOnClickListener {
            // if the current zoom level is less than 11, show the error alert
            if (mapViewModel.getCurrentZoomLevel() < 11) {
                showErrorAlertDialog(
                    "Area too large to download",
                    "Please zoom in to select a smaller region for download."
                )
            } else {
                if (!requireContext().let { it1 -> Util.isNetworkAvailable(it1) }) {
                    showNoInternetConnection()
                    return@setOnClickListener
                }
                showDownloadConfirmDialogNew()
            }
        }
        // Leaves offline selection: hides the rectangle, brings back the compass and restores
        // gestures and the bottom sheet.
        tvCloseButton.setOnClickListener {
            drawView.visibility = View.INVISIBLE
            mapboxMap?.uiSettings?.isCompassEnabled = true
            closeOfflineMapDownloadView()
        }

        // Abandons any drawing, then returns to the previous bottom sheet taken from Util's screen
        // stack. With an empty stack it selects the tools tab and opens the tools sheet
        // half-expanded.
        ivBackButton.setOnClickListener {
            // Call method to navigate back from map to the previous screen.
            polygonDrawingEnabled = false
            lineDrawingEnabled = false
            tvShapeSize.text = "Total Area : 0.0"
            addCustomShapeButtonsLayout.visibility = View.GONE
            removeUnsavedCustomArea()
            val curScr = Util.popScreen()
            if(curScr.isNotEmpty()){
                Util.showBottomSheet(curScr, 1, BottomSheetBehavior.STATE_HALF_EXPANDED,
                    Util.BottomSheetFlags.UNCHANGED, Util.BottomSheetFlags.UNCHANGED)
            }else{
                val bottomNavigationView = Util.getVal("NavView") as BottomNavigationView?
                bottomNavigationView?.setSelectedItemId(R.id.navigation_tools)
                Util.showBottomSheet(Util.FarwideBottomSheets.TOOLS_NAV_BOTTOMSHEET.sheetName, 1, BottomSheetBehavior.STATE_HALF_EXPANDED,
                    Util.BottomSheetFlags.UNCHANGED, Util.BottomSheetFlags.UNCHANGED)
            }

        }

        // Removes the last tapped point; see undoCustomAreaDrawing.
        ivUndoButton.setOnClickListener {
            undoCustomAreaDrawing()
        }

        // Observed with viewLifecycleOwner, so it is removed together with this fragment's view.
        searchResultViewModel.sharedOfflineMapURI.observe(viewLifecycleOwner, Observer {
            // The shared link is split on "/": piece 5 is the map name and piece 6 the bounds. For
            // pieces [p0 … p4, "My%20Map", "-90.1,38.2,-89.9,38.4"] the name is "My%20Map" and the
            // bounds have exactly three commas. A link with fewer pieces throws, and the catch
            // shows the invalid-URL dialog.
            it?.let {
                if (it.isNullOrEmpty()) return@let
                try {
                    val offlineMapName = it.split("/")[5]
                    val offlineMapCoordinates = it.split("/")[6]
                    // Any letter in the bounds piece rejects it, so only digits, signs, dots,
                    // commas, spaces and "%20" can pass.
                    val regexCoord = Regex(".*[a-zA-Z]+.*")
                    val coordinatesContainLetters = regexCoord.matches(offlineMapCoordinates)
                    // Exactly three commas means four values; any other count is rejected.
                    if (countOccurrences(offlineMapCoordinates, ',') == 3) {
                        if (offlineMapName.isNotEmpty() && !coordinatesContainLetters) {
                            // Encoded spaces are turned into real spaces before splitting, so
                            // "-90.1,%2038.2,…" yields " 38.2" as the second value.
                            val offlineMapCoordinatesList =
                                offlineMapCoordinates.replace("%20", " ").split(",")
                            // An empty value shows the invalid-URL alert and stops the loop, so
                            // the confirm dialog opens only when every value is non-empty.
                            for (i in 0 until offlineMapCoordinatesList.size) {
                                if (offlineMapCoordinatesList[i].isEmpty()) {
                                    showInvalidURLConnection()
                                    break
                                }

                                // Reached only at the last index, after every earlier value passed
                                // the empty check. The name is URL-decoded and the raw bounds
                                // string goes to the dialog.
                                if (i == offlineMapCoordinatesList.size - 1 && offlineMapCoordinatesList[i].isNotEmpty()) {
                                    showConfirmDialogToDownload(
                                        Uri.decode(offlineMapName),
                                        offlineMapCoordinates
                                    )
                                }
                            }
                        } else {
                            showInvalidURLConnection()
                        }
                    } else {
                        showInvalidURLConnection()
                    }

                } catch (e: Exception) {
                    showInvalidURLConnection()
                }

            }
        })

        // Fits the camera to the geojson of the custom area the view model selected; an empty
        // object is ignored.
        mapViewModel.getMoveCameraToSelectedCustomArea().observe(viewLifecycleOwner,Observer{
            if(it.isNotEmpty())
                moveCameraToCustomArea(it)
        })

        // Creates a draft pin at the screen centre. Any earlier draft is dropped and redrawn away
        // first, so only one unsaved pin exists.
        mapViewModel.getCreateNewPinAtScreenCenterFlag().observe(viewLifecycleOwner, Observer { isCreateNewPinAtScreenCenter ->
            if(isCreateNewPinAtScreenCenter){
                // Remove unsaved custom pin.
                removeUnsavedCustomPin()
                // Remove unsaved custom pin icon.
                updateCustomPinsLayer()
                // The flag is lowered before the pin is built so a re-emission of true does not
                // create a second pin.
                mapViewModel.setCreateNewPinAtScreenCenterFlag(false)
                createNewPinAtScreenCenter()
            }
        })

        // Starts line drawing from empty point lists and an unset unit, shows the draw buttons and
        // sets line mode.
        mapViewModel.getInitCustomLineDrawFlag().observe(viewLifecycleOwner, Observer { isInit ->
            if(isInit){
                touchPointLayerFeatureList.clear()
                newCustomAreaFillLayerPointList.clear()
                newCustomAreaLineLayerPointList.clear()
                newCustomAreaPolygonPointsList.clear()
                newCustomAreaTotalSizeUnit = ""
                showCustomDrawUI()
                polygonDrawingEnabled = false
                lineDrawingEnabled = true
            }
        })

        // Starts polygon drawing. It is the same reset as line mode, plus the size label is shown
        // and polygon mode is set.
        mapViewModel.getInitCustomShapeDrawFlag().observe(viewLifecycleOwner, Observer { isInit ->
            if(isInit){
                tvShapeSize.visibility = View.VISIBLE
                touchPointLayerFeatureList.clear()
                newCustomAreaFillLayerPointList.clear()
                newCustomAreaLineLayerPointList.clear()
                newCustomAreaPolygonPointsList.clear()
                newCustomAreaTotalSizeUnit = ""
                showCustomDrawUI()
                polygonDrawingEnabled = true
                lineDrawingEnabled = false
            }
        })

        // Offline selection mode. It hides other overlays, shows the draggable rectangle and
        // download card, and zooms to 14 over one second.
        mapViewModel.getShowOnlyMapFlag().observe(viewLifecycleOwner, Observer { isShowOnlyMap ->
            if(isShowOnlyMap){
                mapboxMap?.uiSettings?.isCompassEnabled = false
                drawView.visibility = View.VISIBLE
                // Reset so closeOfflineMapDownloadView opens the offline maps screen once for this
                // session of selection.
                navigationFlag = 0
                try{
                    // Lowered immediately so the same emission is not handled twice; any exception
                    // in this block is swallowed.
                    mapViewModel.setShowOnlyMapFlag(false)
                    Util.hideAllBottomSheets()
                    wayPointIconFrame.visibility = View.GONE
                    addCustomShapeButtonsLayout.visibility = View.GONE
                    downloadOfflineMapButtonsLayout.visibility = View.VISIBLE

                    val position = CameraPosition.Builder()
                        .zoom(14.0) // Set the zoom level
                        .build()

                    // Animate the camera to the new position over 1000 milliseconds
                    mapboxMap?.animateCamera(CameraUpdateFactory.newCameraPosition(position), 1000)
                }catch(e:Exception){}
            }
        })

        // Consumes clicks so they do not reach the map below
        addCustomShapeButtonsLayout.setOnClickListener { }

        searchResultViewModel.showHideAssociateMapLayerFlag.observe(viewLifecycleOwner, Observer {
            // Showing redraws the associated layers from the latest search results, hiding removes
            // them, and any other value is ignored.
            when(it){
                Util.SHOW_ASSOCIATED_MAPLAYER -> {
                    // Each result's layer_name becomes a key, and its gids become the filter
                    // values of that layer.
                    val areaData = searchResultViewModel.getAssociatedMapLayerSearchResultList()
                    if (layerNameWiseMapLayerHash.isNotEmpty())
                        layerNameWiseMapLayerHash.clear()
                    // Show the searched areas on the map
                    layerNameWiseMapLayerHash = createLayerWiseMapLayerMapping(areaData)
                    // The camera is not moved for associated layers (last argument false).
                    showSearchResultAreaOnMap(layerNameWiseMapLayerHash, "Searched", "", false)
                }

                Util.HIDE_ASSOCIATED_MAPLAYER -> {
                    if (layerNameWiseMapLayerHash.isNotEmpty())
                        // Hides the layers recorded at the last show; nothing happens if none were
                        // recorded.
                        hideAssociateMapLayers(layerNameWiseMapLayerHash, "Searched")
                }
            }
        })

        searchResultViewModel.searchResultDataReadyForMapFlag.observe(
            viewLifecycleOwner,
            Observer {
                // Cards come from the current search subcategory. The first card's sub_type
                // decides the mapping for all of them.
                val mSearchCat = searchResultViewModel.getSearchSubCategory()
                val areaData : ArrayList<JsonObject>? = mSearchCat?.let{searchResultViewModel.getAreaCardsList(it)}
                if(!areaData.isNullOrEmpty())
                {
                    val firstCard = areaData[0]
                    val activity = Util.getStringFromJsonObject(firstCard, "sub_type");
                    if(activity.isNotEmpty())
                    {
                        // Hunting results go under one "Hunting Areas" key and use the " Line"
                        // suffix, so the outline layer and its fill companion are both filtered.
                        if (activity == "H"){
                            createLayerWiseAreasMapping(areaData)
                            showSearchResultAreaOnMap(layerWiseAreaMapping, "Searched", " Line", true)
                        }
                        else{
                            // Fishing results are keyed by geometry-derived layer names and use
                            // the layer ids without a suffix.
                            createLayerWiseFishingAreaMapping(areaData)
                            showSearchResultAreaOnMap(layerWiseAreaMapping, "Searched", "", true)
                        }
                    }

                }
            })
        areaCardViewModel.areaCardJsonForMap.observe(
            viewLifecycleOwner,
            Observer {
                if(!it.isNullOrEmpty())
                {
                    // The card's activity field picks the hunting or the fishing highlight;
                    // anything other than "H" is treated as fishing.
                    val activity = Util.getStringFromJsonObject(it,"activity");
                    if(activity == "H")
                        highlightSelectedHuntingAreaOnMap(it)
                    else
                        highlightSelectedFishingAreaOnMap(it)
                }
            })

        areaCardViewModel.initMapLayerOCDeepLinkTypeFlag.observe(
            viewLifecycleOwner,
            Observer {
                if(!it.isNullOrEmpty())
                {
                    // A deep link can arrive before the map is shown, so the MapView is started
                    // and the style reloaded before the area is highlighted.
                    mapView?.onStart()
                    updateMapStyle()
                    highlightSelectedDeepLinkMapLayerOCAreaOnMap(it)
                }
            })

        areaCardViewModel.initFishingDeepLinkTypeFlag.observe(
            viewLifecycleOwner,
            Observer {
                if(!it.isNullOrEmpty())
                {
                    mapView?.onStart()
                    updateMapStyle()
                    // sub_type wins; activity is used only when sub_type is empty.
                    var activity = Util.getStringFromJsonObject(it,"sub_type")
                    if(activity.isEmpty())
                        activity =  Util.getStringFromJsonObject(it,"activity");

                    if(activity == "H")
                    {
                        highlightSelectedDeepLinkHuntingAreaOnMap(it)
                    }
                    else
                    {
                        highlightSelectedDeepLinkFishingAreaOnMap(it)
                    }

                }
            })

        searchResultViewModel.initAreaShapeDeepLinkFlag.observe(
            viewLifecycleOwner,
            Observer {
                // Stored before the pins reload so updateCustomPinsList can match it; an empty
                // name skips the reload.
                deepLinkDataPin = it
                if(deepLinkDataPin.name.isNotEmpty()){
                    updateCustomPinsList()
                }
            })


        mapViewModel.getLoginSuccessFlag().observe(viewLifecycleOwner, Observer {
            if(it){
                // Only lowers the flag; no map work follows a login here.
                mapViewModel.setLoginSuccessFlagFlag(false)
            }
        })

        searchResultViewModel.initLineDeepLinkFlag.observe(
            viewLifecycleOwner,
            Observer {
                // Stored first so updateCustomAreasLayer can match saved areas against it.
                deepLinkDataCustomArea = it
                if(deepLinkDataCustomArea.markerName.isNotEmpty()){
                    updateCustomAreasLayer()
                }
            })

        searchResultViewModel.initEventHashmap.observe(
            viewLifecycleOwner,
            Observer {
                if (!it.isNullOrEmpty()) {
                    // Layer names must be present before the map is replaced, because
                    // highlightSelectFromMapEventAreas walks allEventlayerIDs.
                    addLayersToArray()
                    eventLayersSelectFromMapHashmap = it
                    highlightSelectFromMapEventAreas()
                }
            })

        searchResultViewModel.initEventLinesPolygons.observe(
            viewLifecycleOwner,
            Observer {
                if (!it.isNullOrEmpty()) {
                    // The array goes to a runnable posted one second later; see
                    // updateCustomEventsAreasLayer.
                    updateCustomEventsAreasLayer(it)
                }
            })

        searchResultViewModel.initExploreHideEventIconOnClick.observe(
            viewLifecycleOwner,
            Observer {
                if (!it.isNullOrEmpty()) {
                    // Builds a filter such as ["!=", "event_map_id",42] that hides the one
                    // centroid with that id. The value is inserted exactly as received.
                    val exploreEventFilter = "[\"!=\", \"event_map_id\"," + it + "]"
                    try {
                        val exploreEventLayer = currentMapStyle.getLayerAs<SymbolLayer>("Default Event Centroids")
                        exploreEventLayer?.setFilter(Expression.raw(exploreEventFilter))
                    } catch (e: Exception) {

                    }
                }
            })

        searchResultViewModel.initResetEventMapPoints.observe(
            viewLifecycleOwner,
            Observer {
                // Empties the event source, resets the centroid filter, then hides every known
                // event layer and sets an "event_id" membership filter from the emitted value.
                if (!it.isNullOrEmpty()) {
                    try {
                        val emptyList = ArrayList<Feature>()
                        val mapEventSource: GeoJsonSource =
                            currentMapStyle.getSource("Default Map Events") as GeoJsonSource

                        mapEventSource.setGeoJson(FeatureCollection.fromFeatures(emptyList))

                        addLayersToArray()

                        val exploreEventLayer =
                            currentMapStyle.getLayerAs<SymbolLayer>("Default Event Centroids")

                        exploreEventLayer?.setFilter(Expression.neq(Expression.literal(""), ""))

                        // The emitted value is pasted verbatim after "event_id", so for a value of
                        // 7 the filter is ["in", "event_id",7].
                        val selectedEventIdFilter = "[\"in\", \"event_id\"," + it + "]"
                        for (layerID in allEventlayerIDs) {
                            // Each known event layer is looked up under its own style id and typed
                            // as fill, line or symbol; any other entry, such as the trails name,
                            // matches no branch and is skipped.
                            when (layerID) {
                                "Hunting Areas PL" -> {
                                    val eventHAPLLayer =
                                        currentMapStyle.getLayerAs<FillLayer>("Default Event Hunting Areas PL")
                                    eventHAPLLayer?.setProperties(PropertyFactory.visibility(Property.NONE))
                                    eventHAPLLayer?.setFilter(Expression.raw(selectedEventIdFilter))
                                }
                                "Hunting Areas" -> {
                                    val eventHALayer =
                                        currentMapStyle.getLayerAs<FillLayer>("Selected Event Hunting Areas")
                                    eventHALayer?.setProperties(PropertyFactory.visibility(Property.NONE))
                                    eventHALayer?.setFilter(Expression.raw(selectedEventIdFilter))

                                }
                                "Public Land PG" -> {
                                    val eventPPLGLayer =
                                        currentMapStyle.getLayerAs<FillLayer>("Default Event Public Land PG")
                                    eventPPLGLayer?.setProperties(PropertyFactory.visibility(Property.NONE))
                                    eventPPLGLayer?.setFilter(Expression.raw(selectedEventIdFilter))
                                }
                                "Fishing Area PG" -> {
                                    val eventFAPGLayer =
                                        currentMapStyle.getLayerAs<FillLayer>("Default Event Fishing Area PG")
                                    eventFAPGLayer?.setProperties(PropertyFactory.visibility(Property.NONE))
                                    eventFAPGLayer?.setFilter(Expression.raw(selectedEventIdFilter))
                                }
                                "Fishing Area PL" -> {
                                    val eventFAPLLayer =
                                        currentMapStyle.getLayerAs<LineLayer>("Default Event Fishing Area PL")
                                    eventFAPLLayer?.setProperties(PropertyFactory.visibility(Property.NONE))
                                    eventFAPLLayer?.setFilter(Expression.raw(selectedEventIdFilter))
                                }
                                "Public Hunting Sites PGCP" -> {
                                    val eventPHSPGCPLayer =
                                        currentMapStyle.getLayerAs<SymbolLayer>("Default Event Public Hunting Sites PGCP")
                                    eventPHSPGCPLayer?.setProperties(PropertyFactory.visibility(Property.NONE))
                                    eventPHSPGCPLayer?.setFilter(Expression.raw(selectedEventIdFilter))
                                }
                            }
                        }
                    } catch (e: Exception) {

                    }
                }
            })

        searchResultViewModel.refreshedMapLayerDataFlag.observe(
            viewLifecycleOwner,
            Observer {
                if(it){
                    // Re-filters each "Searched" layer by the overlays checked in the view model
                    // for the current state.
                    val mapLayersData = searchResultViewModel.mapLayersData
                    val stateCode = searchResultViewModel.currentStateCode
                    refreshMapLayers(mapLayersData, stateCode)
                }
            })

        searchResultViewModel.moveMapToSelectedRegionFlag.observe(viewLifecycleOwner){
            if(it){
                // Flies to the region the search produced, at the zoom the search stored.
                val selectedRegionLatLng =  searchResultViewModel.searchedRegionLatLng
                val zoomLevel = searchResultViewModel.searchedRegionZoomLevel
                moveCameraToSelectedRegion(selectedRegionLatLng, zoomLevel)
            }
        }

        areaCardViewModel.pOICardDetailsFromClickedCardJsonForMap.observe(
            viewLifecycleOwner,
            Observer {
                // Highlights the point-of-interest card's feature and fits its bounding box.
                if(it.isNullOrEmpty())
                    return@Observer
                highlightSelectedPOIAreaOnMap(it)
            })

        mapViewModel.getClickedPinData().observe(
            viewLifecycleOwner,
            Observer {
                if(it.isNullOrEmpty())
                    return@Observer
                // The pin data is a JSON string with "lat" and "lon"; a value that does not parse
                // throws and the catch leaves the camera unchanged.
                val jsonObjectPointData = Util.convertStringToJson(it)
                try {
                    val lat = Util.getStringFromJsonObject(jsonObjectPointData, "lat").toDouble()
                    val lon = Util.getStringFromJsonObject(jsonObjectPointData, "lon").toDouble()
                    val latLng = LatLng(lat, lon)
                    val screenLocation = mapboxMap?.projection?.toScreenLocation(latLng)
                    // Shifts the target a quarter of the view height below the pin. With a 2000 px
                    // view and the pin at y = 900 the new centre is y = 1400, so the pin ends up
                    // 500 px above the centre and the zoom is kept.
                    val cameraF =
                        screenLocation?.let { it1 -> PointF(it1.x, it1.y + requireView().height / 4) }
                    val latlngCameraTarget = cameraF?.let { it1 ->
                        mapboxMap?.projection?.fromScreenLocation(
                            it1
                        )
                    }

                    val cameraZoomLevel = mapboxMap?.cameraPosition?.zoom

                    if (latlngCameraTarget != null && cameraZoomLevel != null) {
                        moveCameraToSelectedRegion(
                            latlngCameraTarget,
                            cameraZoomLevel
                        )
                    }
                } catch (e: Exception) {

                }
            })


        areaCardViewModel.clickedAreaCardInfo.observe(
            viewLifecycleOwner,
            Observer {

                if(it.isNullOrEmpty())
                    return@Observer

                // sub_type is preferred and activity is the fallback. Both highlight variants run
                // so the area is found whether its bounds sit at the top level or under area_info.
                var activity = Util.getStringFromJsonObject(it,"sub_type")

                if(activity.isEmpty())
                    activity =  Util.getStringFromJsonObject(it,"activity");
                if(activity == "H")
                {
                    highlightSelectedHuntingAreaOnMap(it)
                    highlightSelectedDeepLinkHuntingAreaOnMap(it)
                } else
                {
                    highlightSelectedFishingAreaOnMap(it)
                    highlightSelectedDeepLinkFishingAreaOnMap(it)
                }
            })

        areaCardViewModel.privateLandRobustId.observe(
            viewLifecycleOwner,
            Observer {
                if(!it.isNullOrEmpty())
                {
                    // Shows only the private land parcel whose robust_id matches.
                    highlightSelectedPrivateLand(it)
                }
            })

        mapViewModel.getRefreshWayPointLayerFlag().observe(viewLifecycleOwner, Observer {
            if(it){
                // The pending events request is cancelled by its tag before a new one starts. Then
                // the unsaved pin is dropped and the pin list rebuilt, refetched and redrawn.
                apiController.cancelRequest("getAllEventsGeojson")
                removeUnsavedCustomPin()
                customPinsList.clear()
                updateCustomPinsList()
                updateCustomEventsList()
                updateCustomPinsLayer()
            }
        })

        mapViewModel.getRefreshCustomAreaLayerFlag().observe(viewLifecycleOwner, Observer {
            if(it){
                // Reloads saved custom lines and polygons into their sources.
                updateCustomAreasLayer()
            }
        })

        mapViewModel.getUpdateMapStyleFlag().observe(viewLifecycleOwner, Observer {
            if(it){
                updateMapStyle()
            }
        })

        mapViewModel.getHideLayerFlag().observe(viewLifecycleOwner, Observer{
            if(it){
                val layerType = mapViewModel.getLayerTypeToHide()
                // The flag is lowered after hiding so the same request is not repeated.
                hideLayers(layerType)
                mapViewModel.setHideLayerFlag(false)
            }
        })

        // Any camera change, including animations, records the visible bounds and zoom.
        mapView?.addOnCameraDidChangeListener {
            storeLastLocationInfo()
        }
        mapView?.setOnClickListener {
            storeLastLocationInfo()
        }


        mapViewModel.getOfflinePackToOpenIndex().observe(viewLifecycleOwner, Observer {
            // A negative index means no pack is chosen.
            if(it >= 0)
                openOfflinePack(it)
        })

        mapViewModel.getShowPrivateLandLayerFlag().observe(viewLifecycleOwner, Observer{
            if(it){
                // An empty filter hides every selected and searched layer before the private land
                // layers are shown.
                hideLayers("")
                showPrivateLandLayer()
            }
        })

        areaCardViewModel.directionsFlag.observe(viewLifecycleOwner, Observer{
            if(it){
                // The flag is lowered before routing so the same destination is not opened twice.
                areaCardViewModel.setGetDirectionsFlag(false)
                val destinatinLatLon = areaCardViewModel.areaLatLng
                getDirections(destinatinLatLon)
            }
        })

        mapViewModel.getEventsPointsMapFragShowFlag().observe(viewLifecycleOwner, Observer{
            if(it){
               // Draws event pins; the draw returns early while the event list is empty.
               updateCustomEventsPinsLayer()
            }
        })

        mapViewModel.getAccessEventsPointsMapFragShowFlag().observe(viewLifecycleOwner, Observer{
            if(it){
                updateCustomAccessEventsPinsLayer()
            }
        })

        mapViewModel.getDirectionsFlag().observe(viewLifecycleOwner, Observer{
            if(it){
                mapViewModel.setGetDirectionsFlag(false)
                val destinationLatLon = mapViewModel.getDestinationLatLon()
                getDirections(destinationLatLon)
            }
        })

        // Returned with the MapView still loading; onMapReady completes the setup later.
        return view

    }
    /**
     * Both buttons of this dialog only dismiss it.
     */
    private fun showDialogToDownload(mapName: String) {
        val builder = AlertDialog.Builder(requireActivity())
        val view: View = layoutInflater.inflate(R.layout.custom_download_map_layout, null)
        builder.setView(view)
        val mapView = view.findViewById<MapView>(R.id.mapViewVenue)
        val tvTitle = view.findViewById<TextView>(R.id.tvTitle)
        tvTitle.text = mapName.replace("%20", " ")
        val alertDialog = builder.create()
        val window = alertDialog.window
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        alertDialog.setCancelable(false)
        val ivCancel = view.findViewById<ImageView>(R.id.ivCancel)
        val cvDownload = view.findViewById<CardView>(R.id.cvDownload)
        ivCancel.setOnClickListener(View.OnClickListener { alertDialog.dismiss() })
        cvDownload.setOnClickListener(View.OnClickListener { alertDialog.dismiss() })
        alertDialog.show()
    }

    /**
     * Counts matching characters: "1,2,3,4" with ',' gives 3.
     */
    fun countOccurrences(s: String, ch: Char): Int {
        return s.filter { it == ch }.count()
    }

    /**
     * Asks before downloading a shared region. The style comes from the saved "active_map_style"
     * and falls back to the default style when empty. The download itself is handed to the
     * listener object with the bounds string, dialog, name and style.
     */
    private fun showConfirmDialogToDownload(mapName: String, bounds: String) {
        val activity: FragmentActivity = requireActivity()
        var mapStyleUrl = Util.getStringFromSharedPreferences(activity, "active_map_style")
        if (mapStyleUrl.length == 0) {
            mapStyleUrl = "https://data.mapservice.example/g/dev-geojson/prod_style_v5.json"
        }
        val finalMapStyleUrl: String = mapStyleUrl
        val builder = AlertDialog.Builder(requireActivity())
        val view: View = layoutInflater.inflate(R.layout.custom_confirm_download_map_layout, null)
        builder.setView(view)
        val tvTitle = view.findViewById<TextView>(R.id.tvTitle)
        tvTitle.text = mapName.replace("%20", " ")
        val alertDialog = builder.create()
        val window = alertDialog.window
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        alertDialog.setCancelable(false)
        val ivCancel = view.findViewById<ImageView>(R.id.ivCancel)
        val cvDownload = view.findViewById<CardView>(R.id.cvDownload)
        ivCancel.setOnClickListener(View.OnClickListener { alertDialog.dismiss() })
        cvDownload.setOnClickListener(
            MapFragmentShowConfirmDialogToDownload2(this, bounds, alertDialog, mapName, finalMapStyleUrl)
        )
        alertDialog.show()
    }

    /**
     * Dismiss and retry both just close the dialog.
     */
    fun showNoInternetConnection() {
        val builder = AlertDialog.Builder(requireActivity())
        val view: View = layoutInflater.inflate(R.layout.custom_no_internet_connection, null)
        builder.setView(view)
        val alertDialog = builder.create()
        val window = alertDialog.window
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        alertDialog.setCancelable(false)
        val tvDismiss = view.findViewById<TextView>(R.id.tvDismiss)
        val tvRetry = view.findViewById<TextView>(R.id.tvReload)
        tvDismiss.setOnClickListener(View.OnClickListener { alertDialog.dismiss() })
        tvRetry.setOnClickListener(View.OnClickListener {
            alertDialog.dismiss()
        })
        alertDialog.show()
    }

    fun showOfflineMapEnabled() {
        val builder = AlertDialog.Builder(requireActivity())
        val view: View = layoutInflater.inflate(R.layout.custom_offline_mode_on, null)
        builder.setView(view)
        val alertDialog = builder.create()
        val window = alertDialog.window
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        alertDialog.setCancelable(false)
        val tvDismiss = view.findViewById<TextView>(R.id.tvDismiss)
        tvDismiss.setOnClickListener(View.OnClickListener { alertDialog.dismiss() })
        alertDialog.show()
    }

    private fun showInvalidURLConnection() {
        val builder = AlertDialog.Builder(requireActivity())
        val view: View = layoutInflater.inflate(R.layout.custom_invalid_url, null)
        builder.setView(view)
        val alertDialog = builder.create()
        val window = alertDialog.window
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        alertDialog.setCancelable(false)
        val tvOK = view.findViewById<TextView>(R.id.tvOK)
        tvOK.setOnClickListener(View.OnClickListener { alertDialog.dismiss() })
        alertDialog.show()
    }

    /**
     * Appends the seven event layer names; it does not clear the list first.
     */
    private fun addLayersToArray() {
        allEventlayerIDs.add("Fishing Area PL")
        allEventlayerIDs.add("Fishing Area PG")
        allEventlayerIDs.add("Hunting Areas PL")
        allEventlayerIDs.add("Public Land PG")
        allEventlayerIDs.add("Hunting Areas")
        allEventlayerIDs.add("Public Hunting Sites PGCP")
        allEventlayerIDs.add("Trails, Roads & Parking PLCP")
    }

    /**
     * Shows the POI feature on "Selected <layer>" filtered by its gid and fits the camera to its
     * bounding box. When "bb" is missing or does not parse, the four coordinates stay 0.0, both
     * corners become (0.0, 0.0) and the camera still eases there.
     */
    private fun highlightSelectedPOIAreaOnMap(poiData: JsonObject) {
        var strLayerName = ""
        var strBoundingBox = Util.getStringFromJsonObject(poiData, "bb")
        var longitudeLeft = 0.0
        var longitudeRight = 0.0
        var latitudeLeft = 0.0
        var latitudeRight = 0.0
        if (strBoundingBox.length > 0) {
            // Bounding box comes as "[lon,lat,lon,lat]"
            try {
                strBoundingBox = strBoundingBox.replace("[", "").replace("]", "")
                val bboxParts = strBoundingBox.split(',')
                longitudeLeft = bboxParts[0].toDouble()
                longitudeRight = bboxParts[2].toDouble()
                latitudeLeft = bboxParts[1].toDouble()
                latitudeRight = bboxParts[3].toDouble()
            } catch (e: Exception) {
            }
        }
        var strUid = Util.getStringFromJsonObject(poiData, "uid")
        // Only the part before "__" is the gid used in filters: "315__x" gives "315".
        strUid = strUid.split("__")[0]
        strLayerName = Util.getStringFromJsonObject(poiData, "layer")
        // For "[-77.1,38.8,-76.9,39.0]" this gives sw = (38.8, -77.1) and ne = (39.0, -76.9). The
        // bounds builder takes the min and max of what it includes.
        swBBLatLng = LatLng(latitudeLeft, longitudeLeft)
        neBBLatLng = LatLng(latitudeRight, longitudeRight)
        // The gid is pasted verbatim, giving ["in", "gid",315].
        val strFilter = "[\"in\", \"gid\"," + strUid + "]"
        mapboxMap?.getStyle(object : Style.OnStyleLoaded {
            override fun onStyleLoaded(style: Style) {
                currentMapStyle = style
                val strSelectedLayerName = "Selected $strLayerName"
                val mapLayer = style.getLayer(strSelectedLayerName)
                // The layer type decides which typed handle is used; a missing layer or another
                // type is left unchanged, but the camera still moves.
                if (mapLayer is LineLayer) {
                    val layer = style.getLayerAs<LineLayer>(strSelectedLayerName)
                    layer?.setProperties(PropertyFactory.visibility(Property.VISIBLE))
                    layer?.setFilter(Expression.raw(strFilter))
                } else if (mapLayer is FillLayer) {
                    val layer = style.getLayerAs<FillLayer>(strSelectedLayerName)
                    layer?.setProperties(PropertyFactory.visibility(Property.VISIBLE))
                    layer?.setFilter(Expression.raw(strFilter))
                } else if (mapLayer is SymbolLayer) {
                    val layer = style.getLayerAs<SymbolLayer>(strSelectedLayerName)
                    layer?.setProperties(PropertyFactory.visibility(Property.VISIBLE))
                    layer?.setFilter(Expression.raw(strFilter))
                }
                val latLngBounds = LatLngBounds.Builder()
                    .include(swBBLatLng)
                    .include(neBBLatLng)
                    .build()
                mapboxMap?.easeCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, 10), 1000)
            }
        })
    }

    private fun clearCustomAreasLayer() {
        // The work happens in ClearCustomAreasStyleLoaded once the style is available.
        mapboxMap?.getStyle(ClearCustomAreasStyleLoaded())
    }

    /**
     * A polygon needs a ring of at least four points, meaning three taps plus the closing copy of
     * the first. A line needs two outline points. Only then is a name asked for.
     */
    private fun saveCustomArea() {
        if (polygonDrawingEnabled && newCustomAreaFillLayerPointList.size < 4) {
            val strTitle = getString(R.string.str_custom_area_error_title)
            val strMessage = getString(R.string.str_custom_area_error_message)
            showAlertDialog(strTitle, strMessage)
        } else if (newCustomAreaLineLayerPointList.size < 2) {
            val strTitle = getString(R.string.str_custom_line_error_title)
            val strMessage = getString(R.string.str_custom_line_error_message)
            showAlertDialog(strTitle, strMessage)
        } else {
            showNameCustomAreaDialog()
        }
    }

    /**
     * The dialog's message text differs for areas and lines; both save through
     * createPostRequestToSaveNewArea.
     */
    private fun showNameCustomAreaDialog() {
        val alert = AlertDialog.Builder(requireActivity())
        val customAreaNameEdit = EditText(requireActivity())
        val lp = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT
        )
        lp.setMargins(20, 10, 20, 10)
        customAreaNameEdit.layoutParams = lp
        customAreaNameEdit.setSingleLine(true)
        if (polygonDrawingEnabled) {
            alert.setTitle(getString(R.string.str_enter_name)).setView(customAreaNameEdit)
                .setMessage(getString(R.string.str_name_area_message))
        } else {
            alert.setTitle(getString(R.string.str_enter_name)).setView(customAreaNameEdit)
                .setMessage(getString(R.string.str_name_line_message))
        }
        alert.setPositiveButton("Save", object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, id: Int) {
                val customAreaName: String = customAreaNameEdit.text.toString()
                // Builder buttons close the dialog on any click, so an empty name shows the toast,
                // the dialog closes and nothing is saved.
                if (customAreaName.length == 0) {
                    Toast.makeText(requireContext(), "Name can not be empty.", Toast.LENGTH_SHORT)
                        .show()
                } else {
                    Util.hideSoftKeyboard(requireContext(), customAreaNameEdit)
                    createPostRequestToSaveNewArea(customAreaName)
                }
            }
        })
        alert.setNegativeButton("Cancel", object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, id: Int) {
                Util.hideSoftKeyboard(requireContext(), customAreaNameEdit)
                dialog.cancel()
            }
        })
        val dialog = alert.create()
        dialog.setCancelable(false)
        // Once shown, the Cancel button gets 20 px side margins.
        dialog.setOnShowListener(object : DialogInterface.OnShowListener {
            override fun onShow(dialogInterface: DialogInterface) {
                val context = requireContext()
                val dialog = dialogInterface as AlertDialog
                val window = dialog.window
                val negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                val layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                layoutParams.setMargins(20, 0, 20, 0)
                negativeButton.setLayoutParams(layoutParams)
            }
        })
        dialog.show()
    }

    /**
     * Posts the drawn shape with cmd "saveCustomArea". The geojson string and meta_info text come
     * from the last draw or undo. On errorCode 0 with "data", drawing ends and the new area's card
     * opens.
     */
    private fun createPostRequestToSaveNewArea(customAreaName: String) {
        val type = if (polygonDrawingEnabled) "Polygon" else "line"
        val params1 = mutableMapOf<String, String>()
        params1["cmd"] = "saveCustomArea"
        params1["feature_type"] = type
        params1["notes"] = ""
        params1["area_name"] = customAreaName
        params1["geojson"] = newCustomAreaGeoJson
        params1["meta_info"] = metaInfo
        apiController.post("api_v2", params1, "saveCustomArea")
        { strResponse ->
            var jsonResponseObject = JSONObject()
            try {
                // An empty or non-JSON response leaves an empty object, so the error alert below
                // is shown.
                jsonResponseObject = if (strResponse.isNullOrEmpty()) JSONObject() else JSONObject(strResponse)
            } catch (ignored: Exception) {
            }
            var errorCode = -1
            try {
                // A missing or non-integer errorCode keeps -1, which counts as failure.
                errorCode = jsonResponseObject.getInt("errorCode")
            } catch (ignored: Exception) {
            }
            if (errorCode == 0 && jsonResponseObject.has("data")) {
                tvShapeSize!!.setText("Total Area : 0.0")
                // "data" carries the new custom marker seq; it is paired with the name to open the
                // saved area's card.
                var strMarker = jsonResponseObject.getString("data")
                val jsonObject = JSONObject()
                jsonObject.put("custom_marker_seq", strMarker)
                jsonObject.put("marker_name", customAreaName)
                strMarker = jsonObject.toString()
                val jsonClickedCustomMarker = Util.convertStringToJson(strMarker)
                lineDrawingEnabled = false
                polygonDrawingEnabled = false
                addCustomShapeButtonsLayout!!.visibility = View.GONE
                areaCardViewModel.setClickedCustomAreaJson(jsonClickedCustomMarker)
                removeUnsavedCustomArea()
                // Tells the collection screen to reload so the new area appears there.
                searchResultViewModel.refreshCollectionDataFlag = true
            } else {
                showAlert("Error", "Error occurred.")
            }
        }
    }


    /**
     * Drops every point list of the unsaved shape and empties the four new-area sources; the
     * labels list is not cleared here.
     */
    private fun removeUnsavedCustomArea() {
        touchPointLayerFeatureList.clear()
        newCustomAreaFillLayerPointList.clear()
        newCustomAreaLineLayerPointList.clear()
        newCustomAreaPolygonPointsList.clear()
        clearCustomAreaSources()
    }

    private fun clearCustomAreaSources() {
        // Each source is skipped while null, that is before updateCustomDrawSources has run.
        newCustomAreaLengthLabelSource?.setGeoJson(
            FeatureCollection.fromFeatures(
                arrayOf()
            )
        )
        newCustomAreaFillSource?.setGeoJson(FeatureCollection.fromFeatures(arrayOf()))
        newCustomAreaLineSource?.setGeoJson(FeatureCollection.fromFeatures(arrayOf()))
        newCustomAreaTouchPointSource?.setGeoJson(FeatureCollection.fromFeatures(arrayOf()))
    }

    /**
     * Removes the last tapped point and rebuilds outline, ring, labels, size text, metaInfo and
     * geojson from what is left. When either the tap list or the outline is empty, the whole
     * drawing is cleared instead.
     */
    private fun undoCustomAreaDrawing() {
        mapboxMap?.getStyle(object : Style.OnStyleLoaded {
            override fun onStyleLoaded(style: Style) {
                try {
                    currentMapStyle = style
                    if (!touchPointLayerFeatureList.isEmpty() && !newCustomAreaLineLayerPointList.isEmpty()) {
                            // Sources are emptied first and refilled below. Any exception later
                            // leaves them empty because the catch does nothing.
                            clearCustomAreaSources()
                            touchPointLayerFeatureList.removeAt(touchPointLayerFeatureList.size - 1)
                            newCustomAreaTouchPointSource?.setGeoJson(
                                FeatureCollection.fromFeatures(
                                    touchPointLayerFeatureList
                                )
                            )

                            if (polygonDrawingEnabled) {

                                // With more than four outline points the last tapped vertex sits
                                // just before the closing point. For [A,B,C,D,A], index 3 (D) is
                                // removed, giving [A,B,C,A].
                                if (newCustomAreaLineLayerPointList.size > 4) {
                                    newCustomAreaLineLayerPointList.removeAt(newCustomAreaLineLayerPointList.size - 2)
                                } else if (newCustomAreaLineLayerPointList.size == 4) {
                                    newCustomAreaLineLayerPointList.removeAt(newCustomAreaLineLayerPointList.size - 1)
                                    newCustomAreaLineLayerPointList.removeAt(newCustomAreaLineLayerPointList.size - 1)
                                } else {
                                    newCustomAreaLineLayerPointList.removeAt(newCustomAreaLineLayerPointList.size - 1)
                                }
                                // The ring follows the same three cases as the outline, so both
                                // lists stay in step.
                                if (newCustomAreaFillLayerPointList.size > 4) {
                                    newCustomAreaFillLayerPointList.removeAt(newCustomAreaFillLayerPointList.size - 2)
                                } else if (newCustomAreaFillLayerPointList.size == 4) {
                                    newCustomAreaFillLayerPointList.removeAt(newCustomAreaFillLayerPointList.size - 1)
                                    newCustomAreaFillLayerPointList.removeAt(newCustomAreaFillLayerPointList.size - 1)
                                } else {
                                    newCustomAreaFillLayerPointList.removeAt(newCustomAreaFillLayerPointList.size - 1)
                                }
                                newCustomAreaPolygonPointsList.clear()
                                newCustomAreaPolygonPointsList.add(newCustomAreaFillLayerPointList)

                                // Create the new List to hold the Feature
                                val polygonFeatureList: MutableList<Feature> = ArrayList()

                                // Add polygon features to the list
                                polygonFeatureList.add(
                                    Feature.fromGeometry(Polygon.fromLngLats(newCustomAreaPolygonPointsList))
                                )

                                // Create a new FeatureCollection using the list
                                val polygonFeatureCollection =
                                    FeatureCollection.fromFeatures(polygonFeatureList)
                                if (newCustomAreaFillSource != null) {
                                    newCustomAreaFillSource?.setGeoJson(polygonFeatureCollection)
                                    // Turf returns square metres, which are converted into the
                                    // unit the drawing has reached.
                                    val calculatedArea =
                                        TurfMeasurement.area(polygonFeatureCollection)
                                    val newCustomAreaTotal = convertAreaFromSqMtrToRequiredUnit(
                                        newCustomAreaTotalSizeUnit,
                                        calculatedArea
                                    ).toString() + " sq " + newCustomAreaTotalSizeUnit
                                    metaInfo = "{\"total_area\":\"${newCustomAreaTotal}\"}"
                                    tvShapeSize.text = "Total Area : $newCustomAreaTotal"
                                }

                                newCustomAreaGeoJson =
                                    Feature.fromGeometry(Polygon.fromLngLats(newCustomAreaPolygonPointsList))
                                        .toJson()
                                newCustomAreaLengthLabelsList.clear()
                                // Labels are rebuilt for every remaining segment, including the
                                // closing one.
                                if (!(newCustomAreaLineLayerPointList.size < 2)) {
                                    for (i in 0 until newCustomAreaLineLayerPointList.size - 1) {
                                        val startPoint: Point? = newCustomAreaLineLayerPointList[i]
                                        val endPoint: Point? = newCustomAreaLineLayerPointList[i + 1]
                                        if (startPoint != null && endPoint != null) {
                                            val labelGeoJson =
                                                getLabelGeoJsonBetweenTwoPoints(
                                                    startPoint,
                                                    endPoint
                                                )
                                            newCustomAreaLengthLabelsList.add(
                                                Feature.fromJson(
                                                    labelGeoJson
                                                )
                                            )
                                        }
                                    }
                                }
                            } else {
                                // In line mode the last point and its label go together. With a
                                // single point the label list is empty, removeAt throws, and the
                                // catch ends the call after the sources were cleared.
                                newCustomAreaLineLayerPointList.removeAt(newCustomAreaLineLayerPointList.size - 1)
                                newCustomAreaLengthLabelsList.removeAt(newCustomAreaLengthLabelsList.size - 1)


                            }
                            newCustomAreaLengthLabelSource?.setGeoJson(
                                FeatureCollection.fromFeatures(
                                    newCustomAreaLengthLabelsList
                                )
                            )
                            if (newCustomAreaLineSource != null) {
                                newCustomAreaLineSource?.setGeoJson(
                                    FeatureCollection.fromFeatures(
                                        arrayOf(
                                            Feature.fromGeometry(
                                                LineString.fromLngLats(
                                                    newCustomAreaLineLayerPointList
                                                )
                                            )
                                        )
                                    )
                                )
                                // Only line mode recomputes the geojson and total from the
                                // outline; polygon mode set them from the ring above.
                                if (lineDrawingEnabled) {
                                    newCustomAreaGeoJson =
                                        Feature.fromGeometry(LineString.fromLngLats(newCustomAreaLineLayerPointList))
                                            .toJson()
                                    val distance =
                                        TurfMeasurement.length(
                                            LineString.fromLngLats(newCustomAreaLineLayerPointList),
                                            "feet"
                                        )
                                    // The length is in feet, converted and labelled by the helpers
                                    // below; getLengthUnit may also raise the drawing's stored
                                    // unit.
                                    val newCustomLineTotal = convertDistanceToRequiredUnit(distance)
                                    val newCustomLineUnit = getLengthUnit(distance)
                                    tvShapeSize.text =
                                        "Total Area : $newCustomLineTotal $newCustomLineUnit"
                                    metaInfo =
                                        "{\"total_area\":\"$newCustomLineTotal $newCustomLineUnit\"}"
                                }

                            }

                    } else {
                        removeUnsavedCustomArea()
                    }
                } catch (ignore: Exception) {
                }
            }
        })
    }

    /**
     * Builds a label feature at the segment midpoint with the converted length, its unit and a
     * rotation. Any failure is logged and yields "".
     */
    private fun getLabelGeoJsonBetweenTwoPoints(startPoint: Point, endPoint: Point): String {
        try {
            // Calculate distance, bearing, and midpoint between two Points
            val distanceInFeet = TurfMeasurement.distance(startPoint, endPoint, "feet")
            // Side effect: getLengthUnit can raise newCustomAreaTotalSizeUnit, so labelling a long
            // segment also changes the unit later area totals use.
            val distance = convertDistanceToRequiredUnit(distanceInFeet)
            val unit = getLengthUnit(distanceInFeet)
            val bearing: Double = TurfMeasurement.bearing(startPoint, endPoint)
            // Turns the bearing by a quarter turn toward zero. A bearing of 45 gives -45, a
            // bearing of -120 gives -30, and a bearing of 0 gives 90.
            val rotationAngle = if (bearing > 0) bearing - 90 else bearing + 90
            val midpoint = TurfMeasurement.midpoint(startPoint, endPoint)

            // Create GeoJSON label geometry
            return ("{" + "'type': 'Feature'," + "'properties': {" + "'distance': \"" + distance + "\","
                    + "'unit': \"" + unit + "\"," + "'rotate': " + rotationAngle + "},"
                    + "'geometry': {" + "'type': 'Point'," + "'coordinates': [" + midpoint.longitude()
                    + ", " + midpoint.latitude() + "]}}")
        } catch (e: java.lang.Exception) {
            // Errors are logged and the empty string is returned to the caller.
            Timber.e("%s", e.message)
        }
        return ""
    }

    /**
     * Adds one tapped screen point to the shape. The point is projected to a coordinate, and the
     * touch, outline and ring lists grow; labels and sources are then rebuilt. In polygon mode the
     * outline and ring are closed back to the first tap from the third tap on.
     */
    internal fun drawCustomArea(touchPoint: PointF) {
        mapboxMap?.getStyle(object : Style.OnStyleLoaded {
            override fun onStyleLoaded(style: Style) {
                try {
                    currentMapStyle = style
                    val latLng = mapboxMap?.projection?.fromScreenLocation(touchPoint)
                    if (latLng != null) {
                        val clickPoint = Point.fromLngLat(latLng.longitude, latLng.latitude)
                        // The first tap of a drawing is remembered as the closing point.
                        if (touchPointLayerFeatureList.size == 0) {
                            firstPointOfPolygon = clickPoint
                        }
                        touchPointLayerFeatureList.add(Feature.fromGeometry(clickPoint))
                        newCustomAreaTouchPointSource?.setGeoJson(FeatureCollection.fromFeatures(touchPointLayerFeatureList))
                        // The first two taps simply append in both modes.
                        if (touchPointLayerFeatureList.size < 3) {
                            newCustomAreaLineLayerPointList.add(clickPoint)
                        } else if (touchPointLayerFeatureList.size == 3) {
                            if (polygonDrawingEnabled) {
                                newCustomAreaLineLayerPointList.add(clickPoint)
                                newCustomAreaLineLayerPointList.add(firstPointOfPolygon!!)
                            } else {
                                newCustomAreaLineLayerPointList.add(clickPoint)
                            }
                        } else {
                            if (polygonDrawingEnabled) {
                                // The index equals the position of the closing point, since the
                                // outline holds one more point than the tap count before this tap.
                                // With taps A,B,C,D the outline [A,B,C,A] drops index 3, then D
                                // and A are added to give [A,B,C,D,A].
                                newCustomAreaLineLayerPointList.removeAt(touchPointLayerFeatureList.size - 1)
                                newCustomAreaLineLayerPointList.add(clickPoint)
                                newCustomAreaLineLayerPointList.add(firstPointOfPolygon!!)
                            } else {
                                newCustomAreaLineLayerPointList.add(clickPoint)
                            }
                        }
                        // Labels are rebuilt from scratch on every tap, one per consecutive pair
                        // of outline points.
                        newCustomAreaLengthLabelsList.clear()
                        if (newCustomAreaLineLayerPointList.size >= 2) {
                            for (i in 0 until newCustomAreaLineLayerPointList.size - 1) {
                                val startPoint: Point = newCustomAreaLineLayerPointList[i]
                                val endPoint: Point = newCustomAreaLineLayerPointList[i + 1]
                                if (startPoint != null && endPoint != null) {
                                    val labelGeoJson =
                                        getLabelGeoJsonBetweenTwoPoints(startPoint, endPoint)
                                    newCustomAreaLengthLabelsList.add(
                                        Feature.fromJson(
                                            labelGeoJson
                                        )
                                    )
                                }
                            }
                        }
                        if (newCustomAreaLineSource != null) {
                            // The outline geojson is stored first. In polygon mode it is replaced
                            // by the polygon geojson further down.
                            newCustomAreaGeoJson =
                                Feature.fromGeometry(LineString.fromLngLats(newCustomAreaLineLayerPointList))
                                    .toJson()
                            newCustomAreaLineSource?.setGeoJson(
                                FeatureCollection.fromFeatures(
                                    arrayOf(
                                        Feature.fromGeometry(
                                            LineString.fromLngLats(
                                                newCustomAreaLineLayerPointList
                                            )
                                        )
                                    )
                                )
                            )
                            val distance =
                                TurfMeasurement.length(
                                    LineString.fromLngLats(newCustomAreaLineLayerPointList),
                                    "feet"
                                )
                            val newCustomLineTotal = convertDistanceToRequiredUnit(distance)
                            // Line mode picks a unit from this total. Polygon mode reuses the unit
                            // set while labelling, and its metaInfo is overwritten by the area
                            // below.
                            val newCustomLineUnit =
                                if (lineDrawingEnabled) getLengthUnit(distance) else newCustomAreaTotalSizeUnit
                            if (lineDrawingEnabled) {
                                tvShapeSize.text =
                                    "Total Area : $newCustomLineTotal $newCustomLineUnit"
                            }
                            metaInfo =
                                "{\"total_area\":\"$newCustomLineTotal $newCustomLineUnit\"}"
                        }
                        if (polygonDrawingEnabled) {
                            // The ring follows the same growth as the outline: append, close on
                            // the third tap, then reopen, add and re-close.
                            if (touchPointLayerFeatureList.size < 3) {
                                newCustomAreaFillLayerPointList.add(clickPoint)
                            } else if (touchPointLayerFeatureList.size == 3) {
                                newCustomAreaFillLayerPointList.add(clickPoint)
                                newCustomAreaFillLayerPointList.add(firstPointOfPolygon!!)
                            } else {
                                newCustomAreaFillLayerPointList.removeAt(newCustomAreaFillLayerPointList.size - 1)
                                newCustomAreaFillLayerPointList.add(clickPoint)
                                newCustomAreaFillLayerPointList.add(firstPointOfPolygon!!)
                            }
                            newCustomAreaPolygonPointsList.clear()
                            newCustomAreaPolygonPointsList.add(newCustomAreaFillLayerPointList)
                            // Create the new List to hold the Feature
                            val polygonFeatureList: MutableList<Feature> = ArrayList()

                            // Add polygon features to the list
                            polygonFeatureList.add(
                                Feature.fromGeometry(Polygon.fromLngLats(newCustomAreaPolygonPointsList))
                            )

                            // Create a new FeatureCollection using the list
                            val polygonFeatureCollection =
                                FeatureCollection.fromFeatures(polygonFeatureList)
                            if (newCustomAreaFillSource != null) {
                                newCustomAreaFillSource?.setGeoJson(polygonFeatureCollection)
                                // The area is in square metres and is shown in the unit stored by
                                // the labelling step.
                                val calculatedArea = TurfMeasurement.area(polygonFeatureCollection)
                                val newCustomAreaTotal = convertAreaFromSqMtrToRequiredUnit(
                                    newCustomAreaTotalSizeUnit,
                                    calculatedArea
                                ).toString() + " sq " + newCustomAreaTotalSizeUnit
                                metaInfo = "{\"total_area\":\"${newCustomAreaTotal}\"}"
                                tvShapeSize.text = "Total Area : $newCustomAreaTotal"
                            }
                            newCustomAreaGeoJson =
                                Feature.fromGeometry(Polygon.fromLngLats(newCustomAreaPolygonPointsList))
                                    .toJson()
                        }

                        if (newCustomAreaLengthLabelSource != null) {
                            newCustomAreaLengthLabelSource?.setGeoJson(
                                FeatureCollection.fromFeatures(
                                    newCustomAreaLengthLabelsList
                                )
                            )
                        }
                    }
                } catch (ex: java.lang.Exception) {
                    Timber.e("%s", ex.message)
                }
            }
        })
    }


    /**
     * Hides pins, sheets and the download card, then shows the draw buttons.
     */
    private fun showCustomDrawUI() {
        wayPointIconFrame.visibility = View.GONE
        Util.hideAllBottomSheets()
        downloadOfflineMapButtonsLayout.visibility = View.GONE
        addCustomShapeButtonsLayout.visibility = View.VISIBLE
    }


    private fun showPhotoSourceSelectionBottomSheetDialog() {

        val view : View = layoutInflater.inflate(R.layout.select_photo_options, null)

        val dialog : BottomSheetDialog = BottomSheetDialog(requireContext(), R.style.BottomSheetDialog)

        dialog.setContentView(view)

        val tvTakePhoto : TextView = view.findViewById(R.id.tvTakePhoto)
        tvTakePhoto.setOnClickListener { }

        val tvGallery : TextView = view.findViewById(R.id.tvGallery)
        tvGallery.setOnClickListener { }

        val tvCancel : TextView = view.findViewById(R.id.tvCancel)
        tvCancel.setOnClickListener { }

        dialog.setCancelable(false)
        dialog.show()
    }

    /**
     * Hides the offline map download controls, re-enables map gestures and
     * restores the bottom sheet of the selected menu item
     */
    internal fun closeOfflineMapDownloadView() {
        // Gestures and rectangle corners were locked by a download; both are unlocked here.
        mapboxMap?.uiSettings?.setAllGesturesEnabled(true)
        drawView.setCornersMovable(true)
        downloadOfflineMapButtonsLayout.visibility = View.GONE
        tvProgress.visibility = View.GONE
        progressBar.visibility = View.GONE
        tvDownloadButton.isEnabled = true
        progressBar.isIndeterminate = false
        progressBar.visibility = View.GONE

        // The sheet reopened follows the menu item selected last; tools opens half-expanded, the
        // other known menus and the fallback open expanded.
        when (Util.clickedMenuItemId) {
            Util.BottomNavigationMenuItemIds.TOOLS_NAV_MENU -> {
                Util.showBottomSheet(Util.FarwideBottomSheets.TOOLS_NAV_BOTTOMSHEET.sheetName, 1, BottomSheetBehavior.STATE_HALF_EXPANDED, Util.BottomSheetFlags.UNCHANGED, Util.BottomSheetFlags.UNCHANGED)
            }
            Util.BottomNavigationMenuItemIds.MY_FARWIDE_NAV_MENU -> {
                Util.showBottomSheet(Util.FarwideBottomSheets.MYFARWIDE_NAV_BOTTOMSHEET.sheetName, 1, BottomSheetBehavior.STATE_EXPANDED, Util.BottomSheetFlags.UNCHANGED, Util.BottomSheetFlags.UNCHANGED)
            }
            Util.BottomNavigationMenuItemIds.MORE_NAV_MENU -> {
                Util.showBottomSheet(Util.FarwideBottomSheets.MORE_NAV_BOTTOMSHEET.sheetName, 1, BottomSheetBehavior.STATE_EXPANDED, Util.BottomSheetFlags.UNCHANGED, Util.BottomSheetFlags.UNCHANGED)
            }
            else -> {
                Util.showBottomSheet(Util.FarwideBottomSheets.EXPLORE_NAV_BOTTOMSHEET.sheetName, 1, BottomSheetBehavior.STATE_EXPANDED, Util.BottomSheetFlags.UNCHANGED, Util.BottomSheetFlags.UNCHANGED)
            }
        }
        // Opens the offline maps screen only on the first close after the show-only-map observer
        // reset the flag to 0.
        if(navigationFlag == 0) {
            navigationFlag = 1
            startActivity(Intent(requireContext(), OfflineMapsActivity::class.java))
        }
    }

    /**
     * Alerts need the activity, so nothing is shown when the fragment is no longer attached.
     */
    private fun showErrorAlertDialog(strTitle : String, strMessage : String) {
        if(!isAdded) {
            return
        }
        val builder = AlertDialog.Builder(requireActivity())
        builder.setTitle(strTitle)
        builder.setMessage(strMessage)
        builder.setCancelable(false)
        builder.setNegativeButton(R.string.str_ok) { dialogInterface, _ -> dialogInterface.dismiss() }

        val alertDialog: AlertDialog = builder.create()
        // Once shown, the OK button gets wrap-content size with 20 px side margins.
        alertDialog.setOnShowListener {
            requireContext()
            val dialog = it as AlertDialog
            dialog.window
            val btn = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
            val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            params.setMargins(20, 0, 20, 0)
            btn.layoutParams = params
        }
        alertDialog.show()
    }

    /**
     * Records the visible bounds, centre and zoom in the search view model and the zoom in
     * MapViewModel. That stored zoom gates the download (below 11) and the private land zoom-in
     * (below 14). Nothing is stored while any value is missing.
     */
    private fun storeLastLocationInfo() {
        mapboxMap?.let { map ->
            val visibleLatLngBounds =
                map.projection?.visibleRegion?.latLngBounds
            val ne = visibleLatLngBounds?.northEast
            val sw = visibleLatLngBounds?.southWest
            val center = visibleLatLngBounds?.center
            val zoomLevel = map.cameraPosition?.zoom
            if(ne != null && sw != null && center != null && zoomLevel != null) {
                searchResultViewModel.setLastLocationValues(
                    ne, sw, center, zoomLevel
                )
                mapViewModel.setCurrentZoomLevel(zoomLevel)
            }
        }
    }

    /**
     * Uses request code 6036, the code onRequestPermissionsResult checks for its denial toast.
     */
    private fun requestPermission() {
        ActivityCompat.requestPermissions(
            requireActivity(),
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ),
            6036
        )
    }

    /**
     * Groups search results by "layer_name" into sets of gids and refills gidUidMapping. For items
     * ("Trails", "12__a") and ("Trails", "15__b") it returns {"Trails": {"12","15"}}. Repeated
     * gids collapse in the set, and the later uid wins in the mapping.
     */
    private fun createLayerWiseMapLayerMapping(mapLayerData : ArrayList<JsonElement>) : MutableMap<String, MutableSet<String>> {
        var layerWiseMapping = mutableMapOf<String, MutableSet<String>>()
        gidUidMapping.clear()
        for (item in mapLayerData) {
            val jsonObject = item.jsonObject

            val layerName = Util.getStringFromJsonObject(jsonObject, "layer_name")
            var uids = mutableSetOf<String>()
            if (layerWiseMapping.containsKey(layerName)) {
                uids = layerWiseMapping[layerName] ?: mutableSetOf()
            }
            val gid = Util.getStringFromJsonObject(jsonObject, "uid").split("__")[0]
            uids.add(gid)
            layerWiseMapping[layerName] = uids
            gidUidMapping[gid] = Util.getStringFromJsonObject(jsonObject, "uid")
        }
        return layerWiseMapping
    }

    /**
     * Puts every hunting result under the single "Hunting Areas" key and grows one bounding box
     * over all their "bb" values. Results without "bb" add only their gid. If none has one, both
     * corners end at (0.0, 0.0).
     */
    private fun createLayerWiseAreasMapping(huntingData : ArrayList<JsonObject>) {
        var currXMin = 0.0
        var currXMax = 0.0
        var currYMin = 0.0
        var currYMax = 0.0
        var baseBBVariableSet = false

        gidUidMapping.clear()
        layerWiseAreaMapping.clear()
        for (jsonObject in huntingData) {
            val bb = Util.getStringFromJsonObject(jsonObject, "bb")
            if(bb.isNotEmpty()) {
                val xyArray = bb.replace("[","").replace("]","").split(',')
                // The first box seeds the bounds, so they do not start from zero.
                if(!baseBBVariableSet) {
                    currXMin = xyArray[0].toDouble()
                    currXMax = xyArray[2].toDouble()
                    currYMin = xyArray[1].toDouble()
                    currYMax = xyArray[3].toDouble()
                    baseBBVariableSet = true
                }

                // getMinMax widens the range. Boxes [-91,38,-90,39] and [-92,38.5,-90.5,40] give
                // longitude -92 to -90 and latitude 38 to 40.
                var modifiedCurr = getMinMax(currXMin, currXMax, xyArray[0].toDouble(), xyArray[2].toDouble())
                var modifiedCurr2 = getMinMax(currYMin, currYMax, xyArray[1].toDouble(), xyArray[3].toDouble())

                currXMin = modifiedCurr[0]
                currXMax = modifiedCurr[1]
                currYMin = modifiedCurr2[0]
                currYMax = modifiedCurr2[1]
            }

            val layerName = geHuntingLayerName()
            var uids = mutableSetOf<String>()
            if (layerWiseAreaMapping.containsKey(layerName)) {
                uids = layerWiseAreaMapping[layerName]!!
            }
            val uid = Util.getStringFromJsonObject(jsonObject, "uid")
            val gid = uid.split("__")[0]
            uids.add(gid)
            layerWiseAreaMapping[layerName] = uids
            gidUidMapping[gid] = uid
        }
        // Box values are read as [lon, lat, lon, lat], so latitude comes from the Y values.
        swBBLatLng = LatLng(currYMin,currXMin)
        neBBLatLng = LatLng(currYMax,currXMax)
    }

    /**
     * Rebuilds customPinsList from the view model. Each pin's icon is made by tinting and loading
     * the hidden wayPointIconFrame and snapshotting it, so the frame is made visible for the loop
     * and hidden afterwards. It also flies to a pin matching the deep link, or else adds the
     * shared waypoint.
     */
    internal fun updateCustomPinsList() {
        val uids = mutableSetOf<String>()
        val jsonList = mapViewModel.getCustomPinsList()
        customPinsList.clear()
        wayPointIconFrame.visibility = View.VISIBLE
        for (item in jsonList) {
            val jsonObject = item.jsonObject
            val gid = Util.getStringFromJsonObject(jsonObject, "pin_seq")
            // The first entry for each pin_seq wins; later duplicates are skipped.
            if(!uids.contains(gid)) {
                uids.add(gid)
                val pinName = Util.getStringFromJsonObject(jsonObject, "name")
                val lat = Util.getStringFromJsonObject(jsonObject, "lat")
                val lng = Util.getStringFromJsonObject(jsonObject, "lon")
                val pinIcon = Util.getStringFromJsonObject(jsonObject, "pin_icon")
                // A pin without an icon name uses the default drawable.
                val pinIconResId = if(pinIcon.isNotEmpty()) {
                    Util.getPinIconFromIconName(pinIcon)
                } else {
                    R.drawable.and_default
                }
                val pinColor = Util.getStringFromJsonObject(jsonObject, "pin_color")
                val createTime = Util.getStringFromJsonObject(jsonObject, "create_time")
                val collectionSeq = Util.getStringFromJsonObject(jsonObject, "collection_seq")
                val notesJson = Util.getStringFromJsonObject(jsonObject, "notes_json")

                // The icon and color together form the style image id, so pins with the same pair
                // share one registered bitmap.
                val icon = pinIcon + "_" + pinColor

                // A non-empty color is parsed as a color string; an empty one uses dark grey.
                val pinColorInt = if(pinColor.isNotEmpty()) {
                    Color.parseColor(pinColor)
                } else {
                    requireContext().getColor(R.color.FarwideDarkGrey)
                }

                val colorStateList: ColorStateList = ColorStateList.valueOf(pinColorInt)
                wayPointIconFrame.backgroundTintList = colorStateList
                ivWayPointIcon.setImageResource(pinIconResId)
                // The snapshot is null while the frame has no size, for example before layout, and
                // such a pin is left out of the list.
                val bitmap = getBitmap(wayPointIconFrame)
                bitmap?.let {
                    var decodedDateTime = createTime
                    // "yyyy-MM-dd HH:mm:ss" becomes "MMMM dd, yyyy"; text that does not match
                    // keeps the raw create time.
                    try {
                        val outputFormatter = DateTimeFormatter.ofPattern("MMMM dd, yyyy")
                        val inputFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
                        decodedDateTime =
                            LocalDate.parse(createTime, inputFormatter).format(outputFormatter)
                        decodedDateTime = decodedDateTime.replace("%2C", ",")
                    } catch (e: Exception) {
                        // Keep the raw create time when it can't be parsed
                    }

                    customPinsList.add(FarwideCustomPin(pinName,gid,lat,lng,bitmap,icon, decodedDateTime, collectionSeq, notesJson))

                    // The match compares strings exactly, so a stored "38.5" matches a deep link
                    // latitude of 38.5 but "38.50" does not.
                    if(pinName.contentEquals(deepLinkDataPin.name)) {
                        if(lat.contentEquals(deepLinkDataPin.latlng.latitude.toString())) {
                            if(lng.contentEquals(deepLinkDataPin.latlng.longitude.toString())) {
                                deepLinkPointAddedInList = true
                                moveCameraToSelectedRegion(deepLinkDataPin.latlng, 16.0)
                            }
                        }
                    }
                }
            }
        }
        val sharedWayPointInfo = mapViewModel.getSharedWayPointInfo()
        // The shared waypoint is added and flown to only when it has a name and no deep-link pin
        // was found above.
        if(sharedWayPointInfo != null) {
            if(sharedWayPointInfo.pinName.isNotEmpty() && !deepLinkPointAddedInList) {
                customPinsList.add(sharedWayPointInfo)
                val lat = sharedWayPointInfo.latitude.toDouble()
                val lng = sharedWayPointInfo.longitude.toDouble()
                val latlng = LatLng(lat, lng)
                moveCameraToSelectedRegion(latlng, 16.0)
            }
        }

        wayPointIconFrame.visibility = View.GONE
    }

    /**
     * Requests all event geojson. For each event that has a centroid it builds a Point feature
     * carrying event_map_id and caption. After the last element it raises both event-pin flags and
     * posts the centroids. The request is asynchronous, so the frame visibility changes around it
     * do not wrap the callback.
     */
    internal fun updateCustomEventsList() {
        customPinsEventsList.clear()
        customAccessPinsEventsList.clear()
        val eventsPoints = ArrayList<JsonObject>()
        val eventsAccessPoints = ArrayList<JsonObject>()
        wayPointIconFrame.visibility= View.VISIBLE
        try {
            apiController.post("event", mutableMapOf("cmd" to "getAllEventsGeojson"), "getAllEventsGeojson"){ resp ->
                val respJs : JsonObject = Util.convertStringToJson(resp)
                // A response whose errorCode is not 0, or is missing, is ignored.
                if(Util.getIntFromJsData(respJs, "errorCode", -1) == 0) {
                    try {
                        val dataArr = Util.getJsonArrayFromJsData(respJs, "data")
                        if (dataArr.isNotEmpty()) {
                            dataArr.forEachIndexed { eventIndex, eventMapValue ->
                                val eventMapId = Util.getStringFromJsData(
                                    eventMapValue.jsonObject,
                                    arrayListOf("event_map_id"),
                                    ""
                                )
                                val eventCentroids = Util.getJsonObjectFromJsData(
                                    eventMapValue.jsonObject,
                                    "event_centroid"
                                ) //eventCentroid JSON
                                val eventAreaName = Util.getStringFromJsData(
                                    eventMapValue.jsonObject,
                                    arrayListOf("name"),
                                    ""
                                )
                                if (!eventCentroids.isNullOrEmpty()) {
                                    // The feature JSON is assembled as text. An event with
                                    // coordinates [-90.1,38.2], id "7" and name "Lake" gives
                                    // {"geometry":{"coordinates":[-90.1,38.2],"type":"Point"},"properties":{"event_map_id":"7","caption":"Lake"},"type":"Feature"}.
                                    var eventStr =
                                        "{\"geometry\":{\"coordinates\":" //Adding Start of eventStr
                                    val geometry = Util.getJsonObjectFromJsData(
                                        eventCentroids,
                                        "geometry"
                                    ) //eventCentroid->geometry JSON
                                    val coordinates = Util.getJsonArrayFromJsData(
                                        geometry,
                                        "coordinates"
                                    ) //eventCentroid->geometry->Coordinates JSONArr

                                    // Escape backslashes and quotes so the values stay valid inside the JSON strings
                                    val escapedMapId = eventMapId.replace("\\", "\\\\").replace("\"", "\\\"")
                                    val escapedAreaName = eventAreaName.replace("\\", "\\\\").replace("\"", "\\\"")
                                    eventStr =
                                        eventStr + coordinates //Adding eventCentroid->geometry->Coordinates in eventStr
                                    eventStr =
                                        eventStr + ",\"type\":\"Point\"},\"properties\":{\"event_map_id\":\"" + escapedMapId + "\",\"caption\":\"" + escapedAreaName
                                    eventStr = "$eventStr\"},\"type\":\"Feature\"}" //Adding End of eventStr
                                    eventsPoints.add(Util.convertStringToJson(eventStr))
                                }
                                // Runs on the last array element whether or not that element had a
                                // centroid, so every collected point is posted together.
                                if (eventIndex == (dataArr.size-1)) {
                                    mapViewModel.setEventsPointsMapFragShowFlag(true)
                                    mapViewModel.setAccessEventsPointsMapFragShowFlag(true)
                                    updateCentroids(
                                        eventsPoints
                                    )
                                }
                            }
                        }
                    } catch (e: Exception) {
                    }

                }
            }
        } catch (e: Exception) {
            Timber.e("%s", e.message)
        }
        wayPointIconFrame.visibility = View.GONE
    }

    /**
     * Fits the camera to a feature's box after a one-second delay. Turf's box is [west, south,
     * east, north], while LatLngBounds.from takes north, east, south, west.
     */
    private fun moveCameraToCustomEventArea(geoJs: String){
        try {
            val bbox = TurfMeasurement.bbox(Feature.fromJson(geoJs))
            val handler = Handler()
            handler.postDelayed({
                val bounds = LatLngBounds.from(bbox[3], bbox[2], bbox[1], bbox[0])
                mapboxMap?.easeCamera(
                    CameraUpdateFactory.newLatLngBounds(bounds, 20),
                    1000
                )
            }, 1000)
        }catch (e: Exception){
            Timber.e("%s",e.message)
        }

    }
    /**
     * Highlights a fishing area. Its "bb" comes from the card or from area_info, and the layer is
     * found by searching layerWiseAreaMapping for the gid. It shows "Selected <layer>" filtered to
     * that gid and fits the box.
     */
    internal fun highlightSelectedFishingAreaOnMap(fishingData: JsonObject) {
        val bb = Util.getStringFromJsonObject(fishingData, "bb")
        val areaInfo = Util.getJsonObjectFromJsData(fishingData,"area_info")
        val bb2 : String = if(bb.isEmpty()){
            if(fishingData.containsKey("area_info")){
                Util.getStringFromJsonObject(areaInfo, "bb")
            } else {
                bb
            }
        }else{
            bb
        }
        var minLon: Double = 0.0
        var maxLon : Double = 0.0
        var maxLat : Double = 0.0
        var minLat : Double = 0.0
        if (bb2.isNotEmpty()) {
            // Nested tries keep every value parsed before a failure; coordinates that never parse
            // stay 0.0.
            try {
                val bbArr = bb2
                    .replace("[", "")
                    .replace("]", "")
                    .split(',')
                minLon = bbArr[0].toDouble()
                try{
                    maxLon = bbArr[2].toDouble()
                    try{
                        minLat = bbArr[1].toDouble()
                        maxLat = bbArr[3].toDouble()
                    }catch (e: Exception){
                    }
                }catch (e: Exception){
                }
            }catch (e: Exception){
            }
        }

        val guid = Util.getStringFromJsonObject(fishingData, "uid").split("__")[0]
        var guidLayerName = ""
        // The first layer whose gid set holds this gid is used. With a non-empty mapping that
        // lacks the gid, the name stays empty.
        for ((key, value) in layerWiseAreaMapping) {
            if (value.contains(guid)) {
                guidLayerName = key
                break
            }
        }
        // Without search results the layer comes from the card's own geometry, or from its "layer"
        // field.
        if(layerWiseAreaMapping.isEmpty()){
            guidLayerName = getFishingLayerNameFromJs(fishingData)
        }
        swBBLatLng = LatLng(minLat, minLon)
        neBBLatLng = LatLng(maxLat, maxLon)
        mapboxMap?.getStyle(Style.OnStyleLoaded {
            currentMapStyle = it
            val lineLayer = "Selected $guidLayerName"
            val selectedFishingAreaLayer: Layer? =
                it.getLayer(lineLayer)
            val fishingGUidFilter : String = "[\"in\", \"gid\",$guid]"
            if (selectedFishingAreaLayer is LineLayer) {
                val selectedFishingAreaLayerEdit: LineLayer? =
                    it.getLayerAs(
                        lineLayer
                    )
                selectedFishingAreaLayerEdit?.setProperties(
                    PropertyFactory.visibility(
                        VISIBLE
                    )
                )
                selectedFishingAreaLayerEdit?.setFilter(Expression.raw(fishingGUidFilter))
            } else if (selectedFishingAreaLayer is FillLayer) {
                val selectedFishingAreaLayerEdit: FillLayer? =
                    it.getLayerAs(
                        lineLayer
                    )
                selectedFishingAreaLayerEdit?.setProperties(
                    PropertyFactory.visibility(
                        VISIBLE
                    )
                )
                selectedFishingAreaLayerEdit?.setFilter(Expression.raw(fishingGUidFilter))
            } else if (selectedFishingAreaLayer is SymbolLayer) {
                val selectedFishingAreaLayerEdit: SymbolLayer? =
                    it.getLayerAs(
                        lineLayer
                    )
                selectedFishingAreaLayerEdit?.setProperties(
                    PropertyFactory.visibility(
                        VISIBLE
                    )
                )
                selectedFishingAreaLayerEdit?.setFilter(Expression.raw(fishingGUidFilter))
            }

            val latLngBounds = LatLngBounds.Builder()
                .include(swBBLatLng)
                .include(neBBLatLng)
                .build()
            mapboxMap?.easeCamera(
                CameraUpdateFactory.newLatLngBounds(latLngBounds, 10),
                1000
            )
        })
    }

    /**
     * Highlights a hunting area from deep link or card data. "bb" is taken from area_info when
     * that key exists there, else from the top level. The gid is shown on "Selected Hunting
     * Areas". A malformed box is not caught here and throws to the caller.
     */
    private fun highlightSelectedDeepLinkHuntingAreaOnMap(huntingData: JsonObject) {
        val areaInfo = Util.getJsonObjectFromJsData(huntingData,"area_info")
        val bb = Util.getStringFromJsonObject(areaInfo, "bb")
        val bb2 : String = if(areaInfo.containsKey("bb")){
            Util.getStringFromJsonObject(areaInfo, "bb")
        } else {
            Util.getStringFromJsonObject(huntingData, "bb")
        }
        var minLon: Double = 0.0
        var maxLon : Double = 0.0
        var maxLat : Double = 0.0
        var minLat : Double = 0.0
        if (bb2.isNotEmpty()) {
            val bbArr = bb2
                .replace("[", "")
                .replace("]", "")
                .split(',')
            minLon = bbArr[0].toDouble()
            maxLon = bbArr[2].toDouble()
            minLat = bbArr[1].toDouble()
            maxLat = bbArr[3].toDouble()
        }
        val guidLayerName: String = geHuntingLayerName()

        val uid = Util.getStringFromJsonObject(huntingData, "uid").split("__")
        val guid = uid[0]
        swBBLatLng = LatLng(minLat, minLon)
        neBBLatLng = LatLng(maxLat, maxLon)
        mapboxMap?.getStyle(Style.OnStyleLoaded {
            currentMapStyle = it
            val lineLayer = "Selected $guidLayerName"
            val selectedFishingAreaLayer: Layer? =
                it.getLayer(lineLayer)
            val fishingGUidFilter : String = "[\"in\", \"gid\",$guid]"
            // Only line and fill layers are handled here; any other type is left as is while the
            // camera still moves.
            if (selectedFishingAreaLayer is LineLayer) {
                val selectedFishingAreaLayerEdit: LineLayer? =
                    it.getLayerAs(
                        lineLayer
                    )
                selectedFishingAreaLayerEdit?.setProperties(
                    PropertyFactory.visibility(
                        VISIBLE
                    )
                )
                selectedFishingAreaLayerEdit?.setFilter(Expression.raw(fishingGUidFilter))
            } else if (selectedFishingAreaLayer is FillLayer) {
                val selectedFishingAreaLayerEdit: FillLayer? =
                    it.getLayerAs(
                        lineLayer
                    )
                selectedFishingAreaLayerEdit?.setProperties(
                    PropertyFactory.visibility(
                        VISIBLE
                    )
                )
                selectedFishingAreaLayerEdit?.setFilter(Expression.raw(fishingGUidFilter))
            }

            val latLngBounds = LatLngBounds.Builder()
                .include(swBBLatLng)
                .include(neBBLatLng)
                .build()
            mapboxMap?.easeCamera(
                CameraUpdateFactory.newLatLngBounds(latLngBounds, 10),
                1000
            )
        })
    }

    /**
     * Same highlight as the hunting deep link but for map-layer cards: the gid comes from
     * "card_id" and the box from the card itself.
     */
    private fun highlightSelectedDeepLinkMapLayerOCAreaOnMap(areaInfoJs: JsonObject) {
        val bb = Util.getStringFromJsonObject(areaInfoJs, "bb")
        val bb2 : String = if(areaInfoJs.containsKey("bb")){
            Util.getStringFromJsonObject(areaInfoJs, "bb")
        } else {
            bb
        }
        var minLon: Double = 0.0
        var maxLon : Double = 0.0
        var maxLat : Double = 0.0
        var minLat : Double = 0.0
        if (bb2.isNotEmpty()) {
            val bbArr = bb2
                .replace("[", "")
                .replace("]", "")
                .split(',')
            minLon = bbArr[0].toDouble()
            maxLon = bbArr[2].toDouble()
            minLat = bbArr[1].toDouble()
            maxLat = bbArr[3].toDouble()
        }
        val guidLayerName: String = geHuntingLayerName()

        // "card_id" is cut at "__" like a uid.
        val uid = Util.getStringFromJsonObject(areaInfoJs, "card_id").split("__")
        val guid = uid[0]
        swBBLatLng = LatLng(minLat, minLon)
        neBBLatLng = LatLng(maxLat, maxLon)
        mapboxMap?.getStyle(Style.OnStyleLoaded {
            currentMapStyle = it
            val lineLayer = "Selected $guidLayerName"
            val selectedFishingAreaLayer: Layer? =
                it.getLayer(lineLayer)
            val fishingGUidFilter : String = "[\"in\", \"gid\",$guid]"
            if (selectedFishingAreaLayer is LineLayer) {
                val selectedFishingAreaLayerEdit: LineLayer? =
                    it.getLayerAs(
                        lineLayer
                    )
                selectedFishingAreaLayerEdit?.setProperties(
                    PropertyFactory.visibility(
                        VISIBLE
                    )
                )
                selectedFishingAreaLayerEdit?.setFilter(Expression.raw(fishingGUidFilter))
            } else if (selectedFishingAreaLayer is FillLayer) {
                val selectedFishingAreaLayerEdit: FillLayer? =
                    it.getLayerAs(
                        lineLayer
                    )
                selectedFishingAreaLayerEdit?.setProperties(
                    PropertyFactory.visibility(
                        VISIBLE
                    )
                )
                selectedFishingAreaLayerEdit?.setFilter(Expression.raw(fishingGUidFilter))
            }

            val latLngBounds = LatLngBounds.Builder()
                .include(swBBLatLng)
                .include(neBBLatLng)
                .build()
            mapboxMap?.easeCamera(
                CameraUpdateFactory.newLatLngBounds(latLngBounds, 10),
                1000
            )
        })
    }

    /**
     * Highlights a hunting card. "bb" comes from the card, or from area_info when the card has
     * none. The gid is shown on "Selected Hunting Areas" and the camera fits the box. A malformed
     * box is not caught here.
     */
    internal fun highlightSelectedHuntingAreaOnMap(huntingData: JsonObject) {
        val bb = Util.getStringFromJsonObject(huntingData, "bb")
        val areaInfo = Util.getJsonObjectFromJsData(huntingData,"area_info")
        val bb2 : String = if(bb.isEmpty()){
            if(huntingData.containsKey("area_info")){
                Util.getStringFromJsonObject(areaInfo, "bb")
            } else {
                bb
            }
        }else{
            bb
        }
        var minLon: Double = 0.0
        var maxLon : Double = 0.0
        var maxLat : Double = 0.0
        var minLat : Double = 0.0
        if (bb2.isNotEmpty()) {
            val bbArr = bb2
                .replace("[", "")
                .replace("]", "")
                .split(',')
            minLon = bbArr[0].toDouble()
            maxLon = bbArr[2].toDouble()
            minLat = bbArr[1].toDouble()
            maxLat = bbArr[3].toDouble()
        }
        val guidLayerName: String = geHuntingLayerName()

        val uid = Util.getStringFromJsonObject(huntingData, "uid").split("__")
        val guid = uid[0]

        swBBLatLng = LatLng(minLat, minLon)
        neBBLatLng = LatLng(maxLat, maxLon)
        mapboxMap?.getStyle(Style.OnStyleLoaded {
            currentMapStyle = it
            val lineLayer = "Selected $guidLayerName"
            val selectedFishingAreaLayer: Layer? =
                it.getLayer(lineLayer)
            val fishingGUidFilter : String = "[\"in\", \"gid\",$guid]"
            if (selectedFishingAreaLayer is LineLayer) {
                val selectedFishingAreaLayerEdit: LineLayer? =
                    it.getLayerAs(
                        lineLayer
                    )
                selectedFishingAreaLayerEdit?.setProperties(
                    PropertyFactory.visibility(
                        VISIBLE
                    )
                )
                selectedFishingAreaLayerEdit?.setFilter(Expression.raw(fishingGUidFilter))
            } else if (selectedFishingAreaLayer is FillLayer) {
                val selectedFishingAreaLayerEdit: FillLayer? =
                    it.getLayerAs(
                        lineLayer
                    )
                selectedFishingAreaLayerEdit?.setProperties(
                    PropertyFactory.visibility(
                        VISIBLE
                    )
                )
                selectedFishingAreaLayerEdit?.setFilter(Expression.raw(fishingGUidFilter))
            }

            val latLngBounds = LatLngBounds.Builder()
                .include(swBBLatLng)
                .include(neBBLatLng)
                .build()
            mapboxMap?.easeCamera(
                CameraUpdateFactory.newLatLngBounds(latLngBounds, 10),
                1000
            )
        })
    }

    /**
     * Highlights a fishing area from deep link or card data. The box comes from area_info when it
     * has "bb", else from the card. Line, fill and symbol layers are all handled.
     */
    private fun highlightSelectedDeepLinkFishingAreaOnMap(fishingData: JsonObject) {
        var layerName = ""
        val areaInfo = getJsonObjectFromJsData(fishingData, "area_info")
        val boundingBox = getStringFromJsonObject(areaInfo, "bb")
        val bb = if (areaInfo.containsKey("bb")) { getStringFromJsonObject(areaInfo, "bb") } else { getStringFromJsonObject(fishingData, "bb") }
        var minLat = 0.0
        var maxLat = 0.0
        var maxLon = 0.0
        var minLon = 0.0
        if(bb.isNotEmpty()) {
            // Bounding box is a bracketed, comma-separated list of four numbers
            val pairs = bb.replace("[","").replace("]","").split(',')

            try {
                minLon = pairs[0].toDouble()
                maxLon = pairs[2].toDouble()
                minLat = pairs[1].toDouble()
                maxLat = pairs[3].toDouble()
            } catch (e:Exception) { }
        }

        val gid = getStringFromJsonObject(fishingData, "uid")
        val sourceGid = gid.split("__")[0]

        // Without search results the layer comes from area_info's geometry. Otherwise every entry
        // is checked without stopping, so the last layer holding the gid wins.
        if(layerWiseAreaMapping.isEmpty()) {
            layerName = getFishingLayerNameFromJs(areaInfo)
        } else {
            for(i in layerWiseAreaMapping.entries) {
                if(i.value.contains(sourceGid)) {
                    layerName = i.key
                }
            }
        }

        // LatLng takes latitude first, so the bb list is read as [lon, lat, lon, lat]. For
        // "[-120.5,45.1,-119.8,45.9]" this gives sw = (45.1, -120.5) and ne = (45.9, -119.8). The
        // bounds builder below accepts the corners in either order.
        swBBLatLng = LatLng(minLat, minLon)
        neBBLatLng = LatLng(maxLat, maxLon)

        // The filter is applied inside the style callback, which runs once a style is loaded.
        mapboxMap?.getStyle { style ->
            currentMapStyle = style
            val selectedLayerName = "Selected $layerName"
            val layer = style.getLayer(selectedLayerName)
            val filter = "[\"in\", \"gid\"," + sourceGid +"]"
            if(layer is LineLayer) {
                val lineLayer = style.getLayerAs<LineLayer>(selectedLayerName)
                lineLayer?.setProperties(visibility(Property.VISIBLE))
                lineLayer?.setFilter(Expression.raw(filter))
            } else if (layer is FillLayer) {
                val fillLayer = style.getLayerAs<FillLayer>(selectedLayerName)
                fillLayer?.setProperties(visibility(Property.VISIBLE))
                fillLayer?.setFilter(Expression.raw(filter))
            } else if (layer is SymbolLayer) {
                val symbolLayer = style.getLayerAs<SymbolLayer>(selectedLayerName)
                symbolLayer?.setProperties(visibility(Property.VISIBLE))
                symbolLayer?.setFilter(Expression.raw(filter))
            }

            val latLngBounds = LatLngBounds.Builder()
                .include(swBBLatLng)
                .include(neBBLatLng)
                .build()
            mapboxMap?.easeCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, 10), 1000)
        }

    }

    /**
     * Groups fishing results by the layer derived from their geometry, records gid to uid, and
     * grows one box over all "bb" values. It clears the layer mapping but adds to gidUidMapping
     * without clearing it.
     */
    private fun createLayerWiseFishingAreaMapping(fishingData: ArrayList<JsonObject>) {
        var layersGidSet : MutableSet<String>
        layerWiseAreaMapping.clear()
        var minLat = 0.0
        var maxLat = 0.0
        var maxLon = 0.0
        var minLon = 0.0
        var isFirst = true
        for(fishingArea in fishingData) {
            val boundingBox = getStringFromJsonObject(fishingArea, "bb")
            if(boundingBox.isNotEmpty()) {
                val pairs = boundingBox.replace("[","").replace("]","").split(',')
                // The first box seeds the range so later boxes only widen it.
                if(isFirst) {
                    minLon = pairs[0].toDouble()
                    maxLon = pairs[2].toDouble()
                    minLat = pairs[1].toDouble()
                    maxLat = pairs[3].toDouble()
                    isFirst = false
                }
                // Grow the combined bounding box to cover this area
                val lonMinMax = getMinMax(minLon, maxLon, pairs[0].toDouble(), pairs[2].toDouble())
                // Latitude uses the Y positions 1 and 3 of each [lon, lat, lon, lat] box.
                val latMinMax = getMinMax(minLat, maxLat, pairs[1].toDouble(), pairs[3].toDouble())
                minLon = lonMinMax[0]
                maxLon = lonMinMax[1]
                minLat = latMinMax[0]
                maxLat = latMinMax[1]
            }

            val layer = getFishingLayerNameFromJs(fishingArea)

            if (layerWiseAreaMapping.containsKey(layer)) {
                // Existing sets are extended in place, so several areas on one layer share one
                // filter set.
                layersGidSet = layerWiseAreaMapping[layer] as MutableSet<String>
            } else {
                layersGidSet = mutableSetOf()
            }

            val gid = getStringFromJsonObject(fishingArea, "uid")
            val sourceGid = gid.split("__")[0]
            layersGidSet.add(sourceGid)
            gidUidMapping[sourceGid] = gid
            layerWiseAreaMapping[layer] = layersGidSet
        }

        swBBLatLng = LatLng(minLat, minLon)
        neBBLatLng = LatLng(maxLat, maxLon)
    }

    /**
     * "LineString" and "MultiLineString" map to the fishing line layer, "Polygon" and
     * "MultiPolygon" to the fishing polygon layer, and anything else to the record's own "layer"
     * value.
     */
    private fun getFishingLayerNameFromJs(areaInfo: JsonObject) : String {
        val geometry = getStringFromJsonObject(areaInfo, "geometry")

        return if(geometry == "MultiLineString" || geometry == "LineString") {
            "Fishing Area PL"
        } else if (geometry == "Polygon" || geometry == "MultiPolygon") {
            "Fishing Area PG"
        } else {
            getStringFromJsonObject(areaInfo, "layer")
        }
    }

    /**
     * Hides each layer whose id is the prefix and layer name joined exactly as given; the gid sets
     * are not read.
     */
    private fun hideAssociateMapLayers(layerNameToGidMapping: Map<String, Set<String>>, layerPrefix: String) {
        mapboxMap?.getStyle { style ->
            for (layerName in layerNameToGidMapping.keys) {
                style.getLayer(layerPrefix + layerName)?.setProperties(visibility(Property.NONE))
            }
        }
    }

    /**
     * With an empty filter it hides every layer whose id starts with "selected " or "searched " in
     * any letter case. Otherwise it hides layers whose id starts with the given text, also
     * ignoring case.
     */
    private fun hideLayers(removeFilter: String) {
        mapboxMap?.getStyle { style ->
            currentMapStyle = style
            val layers = style.layers
            for (layer in layers) {
                val layerName = layer.id
                if (layerName.isNotEmpty()) {
                    if(removeFilter.isEmpty()) {
                        if(layer.id.startsWith("selected ", true) || layer.id.startsWith("searched ", true) || layer.id.startsWith("Selected ", true))
                            layer.setProperties(PropertyFactory.visibility(Property.NONE))
                    } else {
                        if(layer.id.startsWith(removeFilter, true))
                            layer.setProperties(PropertyFactory.visibility(Property.NONE))
                    }
                }
            }
        }
    }

    @Suppress("MissingPermission")
    private fun getDirections(destinationPoint : LatLng) {
        // Any failure reading the location counts as no location, and an alert is shown.
        val currentLocation = try { locationComponent?.lastKnownLocation } catch (e: Exception) { null }

        if(currentLocation == null) {
            showAlertDialog(
                "Directions",
                "Failed to fetch device's current location."
            )
            return
        }

        val destination = try { Point.fromLngLat(destinationPoint.longitude, destinationPoint.latitude) } catch (e: Exception) { null }

        if(destination == null) {
            showAlertDialog(
                "Directions",
                "Error occurred while trying to fetch route to your destination point."
            )
            return
        }

        try {
            // Opens the turn-by-turn navigation activity named in the intent with the destination
            // as latitude, longitude. The current fix is only checked for presence and is not
            // sent.
            val uri = "google.navigation:q=${destination.latitude()},${destination.longitude()}"
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
            intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity")
            try {
                // When no activity handles the intent, an alert is shown instead.
                context?.startActivity(intent)
            } catch(ex: ActivityNotFoundException) {
                showAlertDialog(
                    "Error!",
                    "Map not found on your device"
                )
            }
        } catch (e : Exception) {
            showAlertDialog(
                "Error!",
                "Map not found on your device"
            )
        }
    }

    /**
     * For each layer named by the overlays it builds a fileName filter from the checked overlays
     * and shows the matching "Searched" layer. Layers with no checked overlay are hidden.
     */
    private fun refreshMapLayers(overlayNames: HashMap<String, List<OverlayInfo>>, stateCode: String) {
        val mapLayerFiltersMap = mutableMapOf<String, MutableSet <String>>()

        for (entry in overlayNames) {
            entry.value.forEach { overlayInfo ->
                if(!overlayInfo.layerName.isNullOrEmpty()) {
                    // Every named layer gets an entry, even with nothing checked, so its layer is
                    // hidden below rather than left as it was.
                    mapLayerFiltersMap.putIfAbsent(overlayInfo.layerName, mutableSetOf())
                    if (overlayInfo.isChecked == 1) {
                        mapLayerFiltersMap[overlayInfo.layerName]?.add(overlayInfo.overlayName)
                    }
                }
            }
        }

        mapboxMap?.getStyle { style ->
            currentMapStyle = style
            for (entry in mapLayerFiltersMap) {
                var applySelectedFilters = false
                val selectedLayerName = "Searched ${entry.key}"
                var filter = "[\"in\", \"fileName\""
                if(entry.value.isNotEmpty()) {
                    applySelectedFilters = true
                    for(overlayName in entry.value) {
                        val overlayNameWithUnderScore = overlayName.replace(' ','_')
                        // State code and overlay name are joined with "_", spaces become "_", and
                        // the values are appended as written. State "XX" with "Deer Zone" and
                        // "Elk" gives ["in", "fileName",XX_Deer_Zone,XX_Elk].
                        filter = "$filter,$stateCode" + "_" + overlayNameWithUnderScore
                    }
                    filter += "]"
                }

                // A style without the layer, or with a layer of another type, is left unchanged.
                val layer = style.getLayer(selectedLayerName)
                if(layer is LineLayer) {
                    val lineLayer = style.getLayerAs<LineLayer>(selectedLayerName)
                    if(applySelectedFilters) {
                        lineLayer?.setProperties(visibility(Property.VISIBLE))
                        lineLayer?.setFilter(Expression.raw(filter))
                        Log.d("MAP LAYER LOG~~~>", "Selected layer type is LineLayer, selected layer name is $selectedLayerName and applied filter $filter")
                    } else {
                        lineLayer?.setProperties(visibility(Property.NONE))
                    }

                } else if (layer is FillLayer) {
                    val fillLayer = style.getLayerAs<FillLayer>(selectedLayerName)
                    if(applySelectedFilters) {
                        fillLayer?.setProperties(visibility(Property.VISIBLE))
                        fillLayer?.setFilter(Expression.raw(filter))
                        Log.d("MAP LAYER LOG~~~>", "Selected layer type is FillLayer, selected layer name is $selectedLayerName and applied filter $filter")
                    } else {
                        fillLayer?.setProperties(visibility(Property.NONE))
                    }
                } else if (layer is SymbolLayer) {
                    val symbolLayer = style.getLayerAs<SymbolLayer>(selectedLayerName)
                    if(applySelectedFilters) {
                        symbolLayer?.setProperties(visibility(Property.VISIBLE))
                        symbolLayer?.setFilter(Expression.raw(filter))
                        Log.d("MAP LAYER LOG~~~>", "Selected layer type is SymbolLayer, selected layer name is $selectedLayerName and applied filter $filter")
                    } else {
                        symbolLayer?.setProperties(visibility(Property.NONE))
                    }
                } else if (layer is CircleLayer) {
                    val circleLayer = style.getLayerAs<CircleLayer>(selectedLayerName)
                    if(applySelectedFilters) {
                        circleLayer?.setProperties(visibility(Property.VISIBLE))
                        circleLayer?.setFilter(Expression.raw(filter))
                        Log.d("MAP LAYER LOG~~~>", "Selected layer type is CircleLayer, selected layer name is $selectedLayerName and applied filter $filter")
                    } else {
                        circleLayer?.setProperties(visibility(Property.NONE))
                    }
                }
            }
        }
    }

    /**
     * Shows the one parcel with this robust_id on "Selected Private Land". It zooms to 14 when the
     * stored zoom is lower. An empty id or a map that is not ready does nothing.
     */
    private fun highlightSelectedPrivateLand(robustId: String) {
        if (mapboxMap == null)
            return
        if(robustId.isNotEmpty()) {
            val layerNames = arrayListOf<String>("Selected Private Land")

            mapboxMap?.getStyle { style ->
                currentMapStyle = style
                for (name in layerNames) {
                    val filter = "[\"in\", \"robust_id\"," + robustId + "]"
                    val layer = style.getLayer(name)
                    if (layer is LineLayer) {
                        val lineLayer = style.getLayerAs<LineLayer>(name)
                        lineLayer?.setProperties(visibility(Property.VISIBLE))
                        lineLayer?.setFilter(Expression.raw(filter))
                    } else if (layer is FillLayer) {
                        val fillLayer = style.getLayerAs<FillLayer>(name)
                        fillLayer?.setProperties(visibility(Property.VISIBLE))
                        fillLayer?.setFilter(Expression.raw(filter))
                    } else if (layer is SymbolLayer) {
                        val symbolLayer = style.getLayerAs<SymbolLayer>(name)
                        symbolLayer?.setProperties(visibility(Property.VISIBLE))
                        symbolLayer?.setFilter(Expression.raw(filter))
                    } else if(layer is CircleLayer) {
                        val circleLayer = style.getLayerAs<CircleLayer>(name)
                        circleLayer?.setProperties(visibility(Property.VISIBLE))
                        circleLayer?.setFilter(Expression.raw(filter))
                    }
                }
            }
            if(mapViewModel.getCurrentZoomLevel() < 14.0) {
                val cameraPosition: CameraPosition = CameraPosition.Builder()
                    .zoom(14.0)
                    .build()
                mapboxMap?.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 1000)
            }

        }
    }

    private fun showPrivateLandLayer() {
        if (mapboxMap == null) {
            return
        }

        val privateLandLayerIds =
            arrayListOf("Default Private Land", "Default Private Land Line")

        // The two default private land layers are handled by PrivateLandLayerStyleLoaded once the
        // style is available.
        mapboxMap?.getStyle(PrivateLandLayerStyleLoaded(privateLandLayerIds))

        val zoomLevel = mapViewModel.getCurrentZoomLevel()

        // The zoom-in uses the zoom last stored by storeLastLocationInfo, not a fresh camera read.
        if (zoomLevel < 14) {
            val zoomCameraPosition = CameraPosition.Builder().zoom(14.0).build()
            val zoomCameraUpdate = CameraUpdateFactory.newCameraPosition(zoomCameraPosition)

            mapboxMap?.animateCamera(zoomCameraUpdate, 1000)
        }
    }

    /**
     * For each layer shows "<type> <name><suffix>" filtered to its gids. When the suffix makes the
     * id a line layer, it also filters the fill layer "<type> <name>". It then optionally fits the
     * stored bounding box.
     */
    private fun showSearchResultAreaOnMap(
        layerNameWiseGidMapping: Map<String, Set<String>>,
        layerType: String, layerSuffix: String, moveCamera: Boolean
    ) {

        mapboxMap?.getStyle(object : Style.OnStyleLoaded {
            override fun onStyleLoaded(style: Style) {
                for ((layerName, layerGIDs) in layerNameWiseGidMapping.entries) {
                    val layerId = layerType + " " + layerName + layerSuffix
                    val layerFillId = layerType + " " + layerName
                    var layerRawFilterExpression = "[\"in\", \"gid\","
                    // A comma follows each gid except the last; set members are unique, so
                    // {"12","15"} gives ["in", "gid",12,15].
                    layerGIDs.forEachIndexed { index, s ->
                        layerRawFilterExpression += s
                        if (s != layerGIDs.last()) {
                            layerRawFilterExpression += ","
                        }
                    }
                    layerRawFilterExpression += "]"
                    val layer = style.getLayer(layerId)
                    if (layer is LineLayer) {
                        style.getLayerAs<LineLayer>(layerId)?.setProperties(visibility(Property.VISIBLE))
                        style.getLayerAs<LineLayer>(layerId)
                            ?.setFilter(Expression.raw(layerRawFilterExpression))
                        // Only with a suffix do the ids differ. "Searched Hunting Areas Line" is
                        // the outline and "Searched Hunting Areas" its fill.
                        if (!layerId.contentEquals(layerFillId)) {
                            style.getLayerAs<FillLayer>(layerFillId)
                                ?.setProperties(visibility(Property.VISIBLE))
                            style.getLayerAs<FillLayer>(layerFillId)
                                ?.setFilter(Expression.raw(layerRawFilterExpression))
                        }
                    } else if (layer is FillLayer) {
                        style.getLayerAs<FillLayer>(layerId)?.setProperties(visibility(Property.VISIBLE))
                        style.getLayerAs<FillLayer>(layerId)
                            ?.setFilter(Expression.raw(layerRawFilterExpression))
                    } else if (layer is SymbolLayer) {
                        style.getLayerAs<SymbolLayer>(layerId)?.setProperties(visibility(Property.VISIBLE))
                        style.getLayerAs<SymbolLayer>(layerId)
                            ?.setFilter(Expression.raw(layerRawFilterExpression))
                    }

                    // The same bounds are applied once per layer entry, so several entries restart
                    // the same one-second ease.
                    if (moveCamera) {
                        val latLngBounds =
                            LatLngBounds.Builder()
                                .include(swBBLatLng)
                                .include(neBBLatLng)
                                .build()
                        mapboxMap?.easeCamera(
                            CameraUpdateFactory.newLatLngBounds(latLngBounds, 10), 1000
                        )
                    }
                }
            }
        })
    }

    /**
     * Moves to a point at a given zoom and keeps the current tilt; nothing happens before the map
     * exists.
     */
    private fun moveCameraToSelectedRegion(latLng: LatLng, zoomLevel: Double) {
        val currentCameraPosition = mapboxMap?.cameraPosition
        if (currentCameraPosition != null) {
            val position = CameraPosition.Builder().target(latLng).zoom(zoomLevel)
                .tilt(currentCameraPosition.tilt).build()
            mapboxMap?.easeCamera(CameraUpdateFactory.newCameraPosition(position), 1000)
        }
    }

    /**
     * Renders the default pin by showing the icon frame in dark grey with the default icon and
     * snapshotting it. When the frame has no size yet it decodes the default pin drawable instead,
     * which throws for unsupported drawable types.
     */
    private fun getDefaultBitMap(): Bitmap? {
        wayPointIconFrame.visibility = View.VISIBLE
        wayPointIconFrame.backgroundTintList =
            ColorStateList.valueOf(requireContext().getColor(R.color.FarwideDarkGrey))
        ivWayPointIcon.setImageResource(R.drawable.and_default)

        var returnBitmap = getBitmap(wayPointIconFrame)
        if (returnBitmap == null) {
            returnBitmap = getBitmap(requireContext(), R.drawable.default_pin)
        }

        wayPointIconFrame.visibility = View.GONE

        return returnBitmap
    }

    private fun createNewPinAtScreenCenter() {
        if (mapboxMap != null) {
            // Uses the camera target, which is the point under the screen centre.
            val target: LatLng? = mapboxMap?.cameraPosition?.target
            val lat = target?.latitude
            val lng = target?.longitude

            if (lat != null && lng != null) {
                createNewPin(lat, lng)
            }
        }
    }

    /**
     * Adds a draft pin with pin_seq "0" and the shared default image. It redraws the pins, then
     * publishes the pin as clicked data, which the clicked-pin observer uses to centre the map. It
     * also raises the flag for removing unsaved pins. Errors, including a failed bitmap, are
     * logged only.
     */
    fun createNewPin(lat: Double, lon: Double) {
        try {
            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            val dateStr = sdf.format(Date(System.currentTimeMillis()))

            val namePin = mapViewModel.getNewPinName()
            val bitMapId = getDefaultBitmapId()
            val customPinIcon = getDefaultBitMap()

            if (customPinIcon != null) {
                val pinCreated = FarwideCustomPin(
                    namePin,
                    "0",
                    lat.toString(),
                    lon.toString(),
                    customPinIcon,
                    bitMapId,
                    dateStr,
                    "0",
                    ""
                )
                customPinsList.add(pinCreated)
                updateCustomPinsLayer()

                val jsonObject = JSONObject()
                jsonObject.put("pin_type", bitMapId)
                jsonObject.put("pin_seq", "0")
                jsonObject.put("name", namePin)
                jsonObject.put("lat", lat.toString())
                jsonObject.put("lon", lon.toString())
                jsonObject.put("create_time", dateStr)
                jsonObject.put("collection_seq", "0")
                jsonObject.put("notes_json", "")

                val newCreatedCustomPin = jsonObject.toString()
                mapViewModel.setClickedPinData(newCreatedCustomPin)
                mapViewModel.setRemoveUnsavedCustomPinFlag(true)
            }
        } catch (e: Exception) {
            Timber.e("%s", e.message)
        }
    }

    /**
     * Adds an already-built shared pin, redraws, publishes it as clicked data with seq "0", and
     * flies to it at the current zoom.
     */
    private fun createSharedPin(sharedPinInfo: FarwideCustomPin) {
        try {
            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
            val dateStr = sdf.format(Date(System.currentTimeMillis()))

            val bitMapId = getDefaultBitmapId()
            val customPinIcon = getDefaultBitMap()

            if (customPinIcon != null) {

                customPinsList.add(sharedPinInfo)

                updateCustomPinsLayer()

                val jsonObject = JSONObject()
                jsonObject.put("pin_type", bitMapId)
                jsonObject.put("pin_seq", "0")
                jsonObject.put("name", sharedPinInfo.pinName)
                jsonObject.put("lat", sharedPinInfo.latitude)
                jsonObject.put("lon", sharedPinInfo.longitude)
                jsonObject.put("create_time", sharedPinInfo.createTime)
                jsonObject.put("collection_seq", "0")
                jsonObject.put("notes_json", "")

                val newCreatedCustomPin = jsonObject.toString()
                mapViewModel.setClickedPinData(newCreatedCustomPin)
                mapViewModel.setRemoveUnsavedCustomPinFlag(true)

                val zoomLevel = mapboxMap?.cameraPosition?.zoom

                if (zoomLevel != null) {
                    moveCameraToSelectedRegion(
                        LatLng(
                            sharedPinInfo.latitude.toDouble(),
                            sharedPinInfo.longitude.toDouble()
                        ), zoomLevel
                    )
                }
            }
        } catch (e: Exception) {
            Timber.e("%s", e.message)
        }
    }

    /**
     * Converts square metres using fixed factors for "ft", "yd" and "mi", then rounds to two
     * decimals. 1000 m² in "yd" gives 1196.0, and in "mi" gives 0.000386…, which rounds to 0.0.
     * Any other unit, including an empty one, gives 0.0.
     */
    private fun convertAreaFromSqMtrToRequiredUnit(targetUnit: String, areaSize: Double): Double {
        var result = 0.0
        if (targetUnit.contentEquals("ft")) {
            result = areaSize * 10.764
        } else if (targetUnit.contentEquals("yd")) {
            result = areaSize * 1.196
        } else if (targetUnit.contentEquals("mi")) {
            result = areaSize * 0.386102159 / 1000000
        }

        return ((result * 100).roundToInt() / 100.0)
    }

    /**
     * Fits the camera to the bounding box of the area's stored geojson with 20 px padding; a parse
     * failure is logged only.
     */
    private fun moveCameraToCustomArea(customAreaJSObject: JsonObject) {
        try {
            val boundingBox =
                TurfMeasurement.bbox(Feature.fromJson(Util.getStringFromJsonObject(customAreaJSObject, "geojson")))
            val latitudeNorth = boundingBox[3]
            val longitudeEast = boundingBox[2]
            val latitudeSouth = boundingBox[1]
            val longitudeWest = boundingBox[0]
            val filterBound = LatLngBounds.from(latitudeNorth, longitudeEast, latitudeSouth, longitudeWest)
            mapboxMap?.easeCamera(CameraUpdateFactory.newLatLngBounds(filterBound, 20), 1000)
        } catch (e: Exception) {
            Timber.e("%s", e.message)
        }
    }

    /**
     * Builds a gid membership filter from a list: ["12","15"] gives ["in", "gid",12,15]. An empty
     * list gives an empty string.
     */
    fun getRawSearchExpression(gidList: ArrayList<String>): String {
        if (gidList.isEmpty()) {
            return ""
        }
        var layerRawFilterExpression = "[\"in\", \"gid\""
        for (gid in gidList) {
            layerRawFilterExpression += ",$gid"
        }
        layerRawFilterExpression += "]"
        return layerRawFilterExpression
    }

    /**
     * For each event layer name that has a non-empty gid list, posts a one-second delayed runnable
     * that receives this fragment. A name listed several times in allEventlayerIDs posts several
     * runnables.
     */
    private fun highlightSelectFromMapEventAreas() {
        if (eventLayersSelectFromMapHashmap.isEmpty()) {
            return
        }

        for (index in allEventlayerIDs.indices) {
            if (eventLayersSelectFromMapHashmap.containsKey(allEventlayerIDs[index])) {
                when (allEventlayerIDs[index]) {
                    "Trails, Roads & Parking PLCP" -> {
                        val gidList = eventLayersSelectFromMapHashmap[allEventlayerIDs[index]]!!
                        if (gidList.isNotEmpty()) {
                            Handler().postDelayed(HighlightTrailsRoadsParkingRunnable(this), 1000)
                        }
                    }
                    "Hunting Areas PL" -> {
                        val gidList = eventLayersSelectFromMapHashmap[allEventlayerIDs[index]]!!
                        if (gidList.isNotEmpty()) {
                            Handler().postDelayed(HighlightHuntingAreasPlRunnable(this), 1000)
                        }
                    }
                    "Hunting Areas" -> {
                        val gidList = eventLayersSelectFromMapHashmap[allEventlayerIDs[index]]!!
                        if (gidList.isNotEmpty()) {
                            Handler().postDelayed(HighlightHuntingAreasRunnable(this), 1000)
                        }
                    }
                    "Public Land PG" -> {
                        val gidList = eventLayersSelectFromMapHashmap[allEventlayerIDs[index]]!!
                        if (gidList.isNotEmpty()) {
                            Handler().postDelayed(HighlightPublicLandPgRunnable(this), 1000)
                        }
                    }
                    "Fishing Area PG" -> {
                        val gidList = eventLayersSelectFromMapHashmap[allEventlayerIDs[index]]!!
                        if (gidList.isNotEmpty()) {
                            Handler().postDelayed(HighlightFishingAreaPgRunnable(this), 1000)
                        }
                    }
                    "Fishing Area PL" -> {
                        val gidList = eventLayersSelectFromMapHashmap[allEventlayerIDs[index]]!!
                        if (gidList.isNotEmpty()) {
                            Handler().postDelayed(HighlightFishingAreaPlRunnable(this), 1000)
                        }
                    }
                    "Public Hunting Sites PGCP" -> {
                        val gidList = eventLayersSelectFromMapHashmap[allEventlayerIDs[index]]!!
                        if (gidList.isNotEmpty()) {
                            Handler().postDelayed(HighlightPublicHuntingSitesRunnable(this), 1000)
                        }
                    }
                }
            }
        }
    }

    // Updates the custom event areas layer for map highlight after a short delay
    private fun updateCustomEventsAreasLayer(displayCustomAreaData: JsonArray) {
        // The empty list is handed to the runnable for it to fill; the work runs one second later.
        val updateCustomAreaGeoJSONFeature = ArrayList<Feature>()
        Handler().postDelayed(
            UpdateCustomEventsAreasRunnable(
                this,
                displayCustomAreaData,
                updateCustomAreaGeoJSONFeature
            ), 1000
        )
    }

    private fun updateCentroids(eventCentroidsArray: ArrayList<JsonObject>) {
        // The centroids are drawn one second later by the runnable, which receives this fragment.
        Handler().postDelayed(UpdateCentroidsRunnable(this, eventCentroidsArray), 1000)
    }

    /**
     * Pushes the saved custom areas' line, fill and segment length features into the map's
     * GeoJSON sources and opens the card of the area named by the deep link.
     */
    internal fun updateCustomAreasLayer() {
        // Local to one pass, so only the first matching line opens a card each time this runs.
        var deepLinkLoaded = false

        customAreasList.clear()
        customAreasList.addAll(mapViewModel.getCustomAreasList())
        if (customAreasList.isNotEmpty()) {
            mapboxMap?.getStyle { style ->
                try {
                    currentMapStyle = style
                    // The three sources are read from the style on every pass. A missing source
                    // makes the cast throw, and the catch ends the pass.
                    customAreaFillSource = style.getSource("Custom Area PG") as GeoJsonSource
                    customAreaLineSource = style.getSource("Custom Area PL") as GeoJsonSource
                    customAreaLengthSource = style.getSource("Custom Area PICP") as GeoJsonSource
                    val polyLineFeatureList: ArrayList<Feature> = arrayListOf()
                    val polygonFeatureList: ArrayList<Feature> = arrayListOf()
                    val customAreasLengthFeatureList: ArrayList<Feature> = arrayListOf()
                    for (rItem in customAreasList) {
                        // Each area starts at (0, 0). After the label loop these hold the area's
                        // last segment: the last two vertices of a line, or the final edge of a
                        // ring.
                        var point1 = Point.fromLngLat(0.0, 0.0)
                        var point2 = Point.fromLngLat(0.0, 0.0)
                        val jObj = rItem.jsonObject
                        val markerType = Util.getStringFromJsonObject(jObj, "marker_type")
                        val markerName = Util.getStringFromJsonObject(jObj, "marker_name")
                        val markerSeq = Util.getStringFromJsonObject(jObj, "custom_marker_seq")
                        val geoJsonString = Util.getStringFromJsonObject(jObj, "geojson")
                        var featureJson = Util.convertStringToJson(geoJsonString)
                        if (!featureJson.isNullOrEmpty() && featureJson.containsKey("geometry")) {
                            // Records whose geometry is not an object, or whose coordinates are
                            // missing or empty, are skipped.
                            if (featureJson["geometry"] !is JsonObject) {
                                continue
                            }
                            val geoJsonObj = Util.getJsonObjectFromJsData(featureJson, "geometry")
                            val geoJsonType = Util.getStringFromJsonObject(geoJsonObj, "type")
                            if (!geoJsonObj.containsKey("coordinates") || geoJsonObj["coordinates"] !is JsonArray) {
                                continue
                            }
                            var geoJsonObjCoordinates = Util.getJsonArrayFromJsData(geoJsonObj, "coordinates")

                            if (geoJsonObjCoordinates.isEmpty()) {
                                continue
                            }
                            // Non-line geometries keep their points one level deeper (first ring)
                            if (!geoJsonType.contains("LineString", ignoreCase = true)) {
                                geoJsonObjCoordinates = if (geoJsonObjCoordinates[0] is JsonArray) {
                                    geoJsonObjCoordinates[0].jsonArray
                                } else {
                                    JsonArray(emptyList())
                                }
                            }
                            if (geoJsonObjCoordinates.isEmpty()) {
                                continue
                            }
                            // One label per consecutive vertex pair. Labelling here also goes
                            // through getLengthUnit, so it can raise the drawing unit used for the
                            // polygon size below.
                            if (geoJsonObjCoordinates.size >= 2) {
                                for (z in 0 until geoJsonObjCoordinates.size - 1) {
                                    try {
                                        geoJsonObjCoordinates[z].jsonArray
                                            .toList()
                                            .also {
                                                point1 = Point.fromLngLat(it[0].content.toDouble(), it[1].content.toDouble())
                                            }
                                        geoJsonObjCoordinates[z + 1].jsonArray
                                            .toList()
                                            .also {
                                                point2 = Point.fromLngLat(it[0].content.toDouble(), it[1].content.toDouble())
                                            }
                                        customAreasLengthFeatureList.add(Feature.fromJson(getLabelGeoJsonBetweenTwoPoints(point1, point2)))
                                    } catch (e: Exception) {
                                        Timber.e("%s", e.message)
                                    }
                                }
                            }
                            // A geojson that does not parse here ends the whole pass in the outer
                            // catch, and no source is updated.
                            val feature = Feature.fromJson(geoJsonString)
                            feature.addStringProperty("custom_marker_seq", Util.getStringFromJsonObject(jObj, "custom_marker_seq"))
                            feature.addStringProperty("marker_name", Util.getStringFromJsonObject(jObj, "marker_name"))
                            if (markerType.contains("line", true)) {
                                polyLineFeatureList.add(feature)
                                // A line matches the deep link by type and name. The camera goes
                                // to the last vertex at zoom 16, the line is highlighted and its
                                // card opens.
                                if (markerType.contentEquals(deepLinkDataCustomArea.markerType) && markerName.contentEquals(deepLinkDataCustomArea.markerName) && !deepLinkLoaded) {
                                    deepLinkLoaded = true
                                    moveCameraToSelectedRegion(LatLng(point2.latitude(), point2.longitude()), 16.0)
                                    val customAreaJson = JSONObject()
                                    customAreaJson.put("custom_marker_seq", markerSeq)
                                    customAreaJson.put("marker_name", markerName)
                                    customAreaJson.put("marker_type", deepLinkDataCustomArea.markerType)
                                    // The deep link time arrives encoded; "%3A" becomes ":" and
                                    // "+" becomes a space.
                                    val cts: String = deepLinkDataCustomArea.createdTime.replace("%3A", ":").replace("+", " ")
                                    val routeCoordinates: MutableList<Point> = ArrayList()
                                    routeCoordinates.add(point1)
                                    routeCoordinates.add(point2)
                                    // Only the last segment is measured, in feet, and converted
                                    // for the card.
                                    val distance = TurfMeasurement.length(LineString.fromLngLats(routeCoordinates), TurfConstants.UNIT_FEET)
                                    val lengthC = convertDistanceToRequiredUnit(distance)

                                    customAreaJson.put("create_time", cts)
                                    customAreaJson.put("points", deepLinkDataCustomArea.points)
                                    customAreaJson.put("length", lengthC)
                                    customAreaJson.put("card_type", deepLinkDataCustomArea.cardType)
                                    val cj = Util.convertStringToJson(customAreaJson.toString())
                                    showHightedLineOnMap(markerSeq, "Selected Custom Area PL")
                                    areaCardViewModel.setClickedCustomAreaJson(cj)
                                }
                            } else
                                if (markerType.contains("polygon", true)) {
                                    polygonFeatureList.add(feature)
                                    // A polygon matches when the deep link's points text contains
                                    // the latitude and longitude strings of the last edge's two
                                    // points, and the type and name match as well.
                                    if (markerType.contentEquals(deepLinkDataCustomArea.markerType) && deepLinkDataCustomArea.points.contains(point1.latitude().toString()) && deepLinkDataCustomArea.points.contains(point1.longitude().toString()) && deepLinkDataCustomArea.points.contains(point2.latitude().toString()) && deepLinkDataCustomArea.points.contains(point2.longitude().toString()) && markerName.contentEquals(deepLinkDataCustomArea.markerName)) {
                                        moveCameraToSelectedRegion(LatLng(point2.latitude(), point2.longitude()), 14.0)
                                        if (!gotArea) {
                                            val cj = JSONObject()
                                            cj.put("custom_marker_seq", markerSeq)
                                            cj.put("marker_name", markerName)
                                            cj.put("marker_type", deepLinkDataCustomArea.markerType)
                                            val cts: String = deepLinkDataCustomArea.createdTime.replace("%3A", ":").replace("+", " ")
                                            // Uses the drawing's current unit; while that unit is
                                            // empty the size converts to 0.0.
                                            val totalSizeTemp = convertAreaFromSqMtrToRequiredUnit(newCustomAreaTotalSizeUnit, TurfMeasurement.area(feature))
                                            cj.put("length", "$totalSizeTemp sq $newCustomAreaTotalSizeUnit")
                                            gotArea = true
                                            showHightedLineOnMap(markerSeq, "Selected Custom Area PG")
                                            cj.put("create_time", cts)
                                            cj.put("points", deepLinkDataCustomArea.points)
                                            cj.put("card_type", deepLinkDataCustomArea.cardType)
                                            val clJson = Util.convertStringToJson(cj.toString())
                                            areaCardViewModel.setClickedCustomAreaJson(clJson)
                                        }

                                    }

                                }
                        }
                    }

                    val polylineFeatureCollection = FeatureCollection.fromFeatures(polyLineFeatureList)
                    val polygonFeatureCollection = FeatureCollection.fromFeatures(polygonFeatureList)
                    if (customAreaLineSource != null) {
                        // A source is replaced only when the new list is non-empty; an empty list
                        // leaves it as it was.
                        if ((polylineFeatureCollection.features()?.isNotEmpty() == true)) {
                            customAreaLineSource?.setGeoJson(polylineFeatureCollection)
                        }
                    }
                    if (customAreaFillSource != null) {
                        if ((polygonFeatureCollection.features()?.isNotEmpty() == true)) {
                            customAreaFillSource?.setGeoJson(polygonFeatureCollection)
                        }
                    }
                    if (customAreaLengthSource != null) {
                        if (customAreasLengthFeatureList.isNotEmpty()) {
                            customAreaLengthSource?.setGeoJson(FeatureCollection.fromFeatures(customAreasLengthFeatureList))
                        }
                    }
                } catch (e: Exception) {
                    Timber.e("%s", e.message)
                }
            }
        } else {
            // With no saved areas this empties the new-drawing sources, not the saved-area
            // sources.
            clearCustomAreaSources()
        }
    }

    /**
     * Shows only the area with this marker seq on the given layer and records both values so
     * resetLayers can undo it.
     */
    private fun showHightedLineOnMap(markerSeq: String, layer: String) {
        mapboxMap?.getStyle {
            highlightedCard = markerSeq
            highlightedLayerType = layer

            val strExp =
                """["in", "custom_marker_seq", """ + "\"" + highlightedCard + "\"]"

            val lineLayer = it.getLayerAs<LineLayer>(layer)
            lineLayer?.setProperties(visibility(Property.VISIBLE))
            lineLayer?.setFilter(raw(strExp))
        }
    }

    // The total size unit only moves upwards (ft -> yd -> mi) once it has been set.
    private fun getLengthUnit(distanceInFeet: Double): String {

        // Below 150 ft the text is feet, below 2640 ft yards, otherwise miles. 100 gives "ft",
        // 1000 gives "yd", 3000 gives "mi". The stored unit is only raised: "ft" is set only when
        // empty, and "yd" only replaces "ft" or empty.
        if (distanceInFeet < 150) {
            if (newCustomAreaTotalSizeUnit.isEmpty()) {
                newCustomAreaTotalSizeUnit = "ft"
            }

            return "ft"
        } else if (distanceInFeet < LENGTH_LIMIT_FOR_YARDS) {
            if (newCustomAreaTotalSizeUnit == "ft" || newCustomAreaTotalSizeUnit.isEmpty()) {
                newCustomAreaTotalSizeUnit = "yd"
            }
            return "yd"
        } else {
            newCustomAreaTotalSizeUnit = "mi"
            return newCustomAreaTotalSizeUnit
        }
    }

    private fun getAreaUnit(areaInFeet: Double): String {

        if (areaInFeet < 150) {
            return "sq ft"
        } else if (areaInFeet < LENGTH_LIMIT_FOR_YARDS) {
            return "sq yd"
        } else {
            return "sq mi"
        }
    }

    /**
     * Converts feet into the display unit, then rounds to two decimals. 100.456 stays feet as
     * 100.46, 1200 gives 400.0 yards, and 7920 gives 1.5 miles. Zero and negative input come back
     * unchanged and unrounded.
     */
    private fun convertDistanceToRequiredUnit(distanceInFeet: Double): Double {

        var valueToReturn = distanceInFeet

        if (distanceInFeet > 0) {

            if (distanceInFeet < 150) {
                valueToReturn = distanceInFeet
            } else {

                if (distanceInFeet < LENGTH_LIMIT_FOR_YARDS) {
                    valueToReturn = distanceInFeet / 3
                } else {
                    valueToReturn = distanceInFeet / 5280
                }
            }

            valueToReturn = (valueToReturn * 100).roundToInt() / 100.toDouble()
        }

        return valueToReturn
    }

    /**
     * Pushes every custom pin onto the "Custom Pin PI" source and picks each feature's icon
     * through its pin_type. An empty list only empties the source.
     */
    internal fun updateCustomPinsLayer() {

        // With no pins the source is emptied through the style callback and nothing else changes.
        if (customPinsList.isEmpty()) {
            mapboxMap?.getStyle { it.getSourceAs<GeoJsonSource>("Custom Pin PI")?.setGeoJson(FeatureCollection.fromFeatures(ArrayList<Feature>())) }
            return
        }
        mapboxMap?.getStyle {

            val pinsSource = it.getSourceAs<GeoJsonSource>("Custom Pin PI")

            val listOfFeatures = ArrayList<Feature>()
            val layerList = ArrayList<Stop>()

            val knownImages = mutableSetOf<String>()

            customPinsList.forEach { customPin ->

                val lonLat = Point.fromLngLat(
                    customPin.longitude.toDouble(),
                    customPin.latitude.toDouble()
                )
                val featureToAdd = Feature.fromGeometry(lonLat)
                featureToAdd.addStringProperty("pin_seq", customPin.pinSeq)
                featureToAdd.addStringProperty("pin_type", customPin.bitmapId)
                featureToAdd.addStringProperty("name", customPin.pinName)
                featureToAdd.addStringProperty("lat", customPin.latitude)
                featureToAdd.addStringProperty("lon", customPin.longitude)
                featureToAdd.addStringProperty("create_time", customPin.createTime)
                featureToAdd.addStringProperty("notes_json", customPin.notesJson)
                featureToAdd.addStringProperty("collection_seq", customPin.collectionSeq)

                listOfFeatures.add(
                    featureToAdd
                )

                // One match stop per distinct image id, mapping each id to an image of the same
                // name.
                if (!knownImages.contains(customPin.bitmapId)) {
                    knownImages.add(customPin.bitmapId)
                    layerList.add(
                        stop(
                            customPin.bitmapId,
                            customPin.bitmapId
                        )
                    )
                }

                // An image already in the style is kept, so a later bitmap under the same id does
                // not replace it.
                if (it.getImage(customPin.bitmapId) == null) {
                    it.addImage(
                        customPin.bitmapId,
                        customPin.pinIconBitmap
                    )
                }

            }

            val featureCol = FeatureCollection.fromFeatures(listOfFeatures)

            pinsSource?.setGeoJson(featureCol)

            val pinIconsLayer = it.getLayer("Default Custom Pin PI")

            // The icon is picked by the feature's pin_type. Unknown values fall back to the first
            // pin's image.
            pinIconsLayer?.setProperties(
                iconImage(
                    match(
                        get("pin_type"),
                        literal(customPinsList[0].bitmapId),
                        *layerList.toTypedArray()
                    )
                )
            )

            // Names are drawn at size 12 in the color textColorId resolves to; an unset id of 0
            // fails to resolve.
            pinIconsLayer?.setProperties(
                textField(get("name")),
                textSize(12f),
                textColor(
                    ContextCompat.getColor(
                        requireContext(),
                        textColorId
                    )
                ),
                textJustify(Property.TEXT_JUSTIFY_RIGHT)
            )
        }

    }

    /**
     * Same feature building as updateCustomPinsLayer for event pins on "Default Events Points".
     * Only text properties are set on the layer, not an icon expression.
     */
    private fun updateCustomEventsPinsLayer() {

        if (customPinsEventsList.isEmpty()) {
            return
        }

        mapboxMap?.getStyle {

            val pinsSource = it.getSourceAs<GeoJsonSource>("Default Events Points")

            val listOfFeatures = ArrayList<Feature>()
            val layerList = ArrayList<Stop>()

            val knownImages = mutableSetOf<String>()

            customPinsEventsList.forEach { customPin ->

                val lonLat = Point.fromLngLat(
                    customPin.longitude.toDouble(),
                    customPin.latitude.toDouble()
                )
                val featureToAdd = Feature.fromGeometry(lonLat)
                featureToAdd.addStringProperty("pin_seq", customPin.pinSeq)
                featureToAdd.addStringProperty("pin_type", customPin.bitmapId)
                featureToAdd.addStringProperty("name", customPin.pinName)
                featureToAdd.addStringProperty("lat", customPin.latitude)
                featureToAdd.addStringProperty("lon", customPin.longitude)
                featureToAdd.addStringProperty("create_time", customPin.createTime)
                featureToAdd.addStringProperty("notes_json", customPin.notesJson)
                featureToAdd.addStringProperty("collection_seq", customPin.collectionSeq)

                listOfFeatures.add(
                    featureToAdd
                )

                if (!knownImages.contains(customPin.bitmapId)) {
                    knownImages.add(customPin.bitmapId)
                    layerList.add(
                        stop(
                            customPin.bitmapId,
                            customPin.bitmapId
                        )
                    )
                }

                if (it.getImage(customPin.bitmapId) == null) {
                    it.addImage(
                        customPin.bitmapId,
                        customPin.pinIconBitmap
                    )
                }

            }

            val featureCol = FeatureCollection.fromFeatures(listOfFeatures)

            pinsSource?.setGeoJson(featureCol)

            val pinIconsLayer = it.getLayer("Default Events Points")

            pinIconsLayer?.setProperties(
                textField(get("name")),
                textSize(12f),
                textColor(
                    ContextCompat.getColor(
                        requireContext(),
                        textColorId
                    )
                ),
                textJustify(Property.TEXT_JUSTIFY_RIGHT)
            )
        }

    }

    /**
     * Same as the event pins but for "Default Access Point"; it also records the style in
     * currentMapStyle.
     */
    private fun updateCustomAccessEventsPinsLayer() {

        if (customAccessPinsEventsList.isEmpty()) {
            return
        }

        mapboxMap?.getStyle {

            currentMapStyle = it

            val pinsSource = it.getSourceAs<GeoJsonSource>("Default Access Point")

            val listOfFeatures = ArrayList<Feature>()
            val layerList = ArrayList<Stop>()

            val knownImages = mutableSetOf<String>()

            customAccessPinsEventsList.forEach { customPin ->

                val lonLat = Point.fromLngLat(
                    customPin.longitude.toDouble(),
                    customPin.latitude.toDouble()
                )
                val featureToAdd = Feature.fromGeometry(lonLat)
                featureToAdd.addStringProperty("pin_seq", customPin.pinSeq)
                featureToAdd.addStringProperty("pin_type", customPin.bitmapId)
                featureToAdd.addStringProperty("name", customPin.pinName)
                featureToAdd.addStringProperty("lat", customPin.latitude)
                featureToAdd.addStringProperty("lon", customPin.longitude)
                featureToAdd.addStringProperty("create_time", customPin.createTime)
                featureToAdd.addStringProperty("notes_json", customPin.notesJson)
                featureToAdd.addStringProperty("collection_seq", customPin.collectionSeq)

                listOfFeatures.add(
                    featureToAdd
                )

                if (!knownImages.contains(customPin.bitmapId)) {
                    knownImages.add(customPin.bitmapId)
                    layerList.add(
                        stop(
                            customPin.bitmapId,
                            customPin.bitmapId
                        )
                    )
                }

                if (it.getImage(customPin.bitmapId) == null) {
                    it.addImage(
                        customPin.bitmapId,
                        customPin.pinIconBitmap
                    )
                }

            }

            val featureCol = FeatureCollection.fromFeatures(listOfFeatures)

            pinsSource?.setGeoJson(featureCol)

            val pinIconsLayer = it.getLayer("Default Access Point")

            pinIconsLayer?.setProperties(
                textField(get("name")),
                textSize(12f),
                textColor(
                    ContextCompat.getColor(
                        requireContext(),
                        textColorId
                    )
                ),
                textJustify(Property.TEXT_JUSTIFY_RIGHT)
            )
        }

    }

    /**
     * Binds the four new-drawing sources from a loaded style. Each cast throws if the style lacks
     * that source, so the style must define all four.
     */
    internal fun updateCustomDrawSources(activeMapStyle: Style) {
        newCustomAreaTouchPointSource = activeMapStyle.getSource(
            "New Custom Area PI"
        ) as GeoJsonSource

        newCustomAreaFillSource = activeMapStyle.getSource(
            "New Custom Area PG"
        ) as GeoJsonSource

        newCustomAreaLineSource =
            activeMapStyle.getSource("New Custom Area PL") as GeoJsonSource

        newCustomAreaLengthLabelSource = activeMapStyle.getSource(
            "New Custom Area PICP"
        ) as GeoJsonSource
    }

    /**
     * Reloads the saved style, or the default one, rebuilds the scale bar, rebinds the draw
     * sources and raises the refresh flags. A new style starts without runtime images and GeoJSON
     * data, so those flags make the observers re-add pins and custom areas.
     */
    private fun updateMapStyle(){

        mapboxMap ?: return

        try {
            var mapStyle = Util.getStringFromSharedPreferences(
                requireActivity(),
                "active_map_style"
            )

            if (mapStyle.isEmpty()) {
                mapStyle = "https://data.mapservice.example/g/dev-geojson/prod_style_v5.json"
            }

            mapboxMap?.setStyle(
                Style.Builder()
                    .fromUri(mapStyle),

                object : Style.OnStyleLoaded {
                    override fun onStyleLoaded(style: Style) {

                        // The view can be destroyed before the style finishes loading; then
                        // nothing else runs.
                        if (mapboxMap == null || mapView == null) return

                        val pluginScalBar =
                            ScaleBarPlugin(
                                this@MapFragment.mapView!!,
                                this@MapFragment.mapboxMap!!
                            )

                        val builder = ScaleBarOptions(appContext)

                        // The default style gets dark text, any other style white.
                        textColorId = if (mapStyle == "https://data.mapservice.example/g/dev-geojson/prod_style_v5.json"){
                            R.color.farwideTextColorDark
                        }else R.color.white

                        // ScaleBarOptions receives color resource ids, not resolved colors.
                        builder
                            .setTextSize(16f)
                            .setTextColor(textColorId)
                            .setPrimaryColor(R.color.farwideTextColorDark)
                            .setBarHeight(10f)
                            .setBorderWidth(2f)
                            .setMetricUnit(true)
                            .setRefreshInterval(15)
                            .setMarginTop(10f)
                            .setMarginLeft(16f)
                            .setTextBarMargin(15f)


                        pluginScalBar.create(builder)

                        tvProgress.setTextColor(ContextCompat.getColor(requireContext(),textColorId))
                        progressBar.progressTintList = ColorStateList.valueOf(ContextCompat.getColor(requireContext(),textColorId))

                        // Must run after each style load, because the sources belong to that
                        // style.
                        updateCustomDrawSources(style)

                        mapViewModel.setRefreshWayPointLayerFlag(true)
                        mapViewModel.setRefreshCustomAreaLayerFlag(true)

                    }
                }
            )

        } catch (e: Exception) {
            Timber.e("%s", e.message)
        }

    }

    /**
     * Stores the map, loads the saved or default style through MapReadyStyleLoadedListener, and
     * adds move, long-click and click handlers. It also observes the reset-highlight flag. Nothing
     * here waits for the style, so the listeners exist before it loads.
     */
    override fun onMapReady(mapboxMap: MapboxMap) {
        this.mapboxMap = mapboxMap

        var mapStyle = Util.getStringFromSharedPreferences(
            requireActivity(),
            "active_map_style"
        )

        if (mapStyle.isEmpty()) {
            mapStyle = "https://data.mapservice.example/g/dev-geojson/prod_style_v5.json"
        }

        mapboxMap.setStyle(
            Style.Builder()
                .fromUri(mapStyle),

            MapReadyStyleLoadedListener(this, mapboxMap, mapStyle)
        )

        mapboxMap.addOnMoveListener(
            object : MapboxMap.OnMoveListener {
                // When a drag ends, the visible region is stored and the active search screen is
                // told the map moved.
                override fun onMoveEnd(detector: MoveGestureDetector) {
                    ((storeLastLocationInfo()))

                    // Zero search takes priority; collection search is told only when zero search
                    // is inactive.
                    if (searchResultViewModel.zeroSearchActiveFlag) {
                        searchResultViewModel.mapHasMovedFlag = true
                    } else if (searchResultViewModel.collectionSearchActiveFlag) {
                        searchResultViewModel.setNotifyMapMovedToCollectionView(true)
                    }
                }

                override fun onMove(detector: MoveGestureDetector) {}
                override fun onMoveBegin(detector: MoveGestureDetector) {}
            }
        )

        // Long-clicks and clicks go to handler objects that receive this fragment and the map.
        this.mapboxMap?.addOnMapLongClickListener(MapLongClickHandler(this, mapboxMap))

        // Registered here with the view lifecycle owner, so each onMapReady call adds another
        // observer for the life of the view.
        areaCardViewModel.resetMapHighlightedArea.observe(viewLifecycleOwner,
            object : Observer<Boolean> {
                override fun onChanged(resetMapHighlightedAreaFlag: Boolean) {
                    if (resetMapHighlightedAreaFlag) {
                        this@MapFragment.resetLayers()
                    }
                }
            })

        this.mapboxMap?.addOnMapClickListener(MapClickHandler(this, mapboxMap))
    }

    ///////////////////////////////////////////////////////////////////////////
    // Show the private land disclaimer only once.
    // Note: The shared preference is written when the disclaimer is shown;
    //       if that shared preference is already initialized, don't show this disclaimer
    ///////////////////////////////////////////////////////////////////////////
    fun showPrivateLandDisclaimer() {
        // The preferences file and its key share one name; only the key's presence is checked, not
        // its value.
        val prefs = requireContext().getSharedPreferences("private-land-opened-disclaimer", Context.MODE_PRIVATE)
        val privateLandOpenedDisclaimerKey = "private-land-opened-disclaimer"
        if (!prefs.contains(privateLandOpenedDisclaimerKey)) { // Not been initialized, so show disclaimer
            //  First record in that sharedPreference that the disclaimer has been shown
            val editor = prefs.edit()
            editor.putBoolean(privateLandOpenedDisclaimerKey, true)
            editor.apply()

            // Now show disclaimer

            val strMessage = getString(R.string.private_land_disclaimer)
            showDisclaimerAlertDialog("Disclaimer", strMessage)
        }
    }

    /**
     * Same pattern as showErrorAlertDialog: skipped when detached, not cancelable, OK button given
     * 20 px margins.
     */
    private fun showDisclaimerAlertDialog(strTitle: String, strMessage: String) {
        if(!isAdded)
            return

        // Create an alert dialog
        val builder = AlertDialog.Builder(requireActivity())
        builder.setTitle(strTitle)
        builder.setMessage(strMessage)
        builder.setNegativeButton(R.string.str_ok) { dialog, _ -> dialog.dismiss() }

        val alert = builder.create()

        alert.setCancelable(false)

        // Code to change the button to fit screen size
        alert.setOnShowListener(object : DialogInterface.OnShowListener {
            override fun onShow(di: DialogInterface?) {
                requireContext()
                val dialog = di as AlertDialog
                val nButton = dialog.window
                val btnNegative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)

                val negativeButtonParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                negativeButtonParams.setMargins(20, 0, 20, 0)
                btnNegative.layoutParams = negativeButtonParams
            }
        })
        alert.show()

        // End: Code to change the button to fit screen size
    }

    /**
     * The explicit iterator allows removing while walking the list; every pin with pinSeq "0" is
     * dropped.
     */
    fun removeUnsavedCustomPin() {
        val iterator = customPinsList.iterator()
        while (iterator.hasNext()) {
            val farwideCustomPin = iterator.next()
            val pinSeq = farwideCustomPin.pinSeq
            if (pinSeq.contentEquals("0")) {
                iterator.remove()
            }
        }
    }

    private fun addWayPointsLayer(style: Style) {

        val iconBitmap = mapViewModel.getIconBitmap()
        val icon_id = mapViewModel.getIconBitmapId()
        val markerIdentifier = "custom-pin-icon"

        style.addImage(markerIdentifier, iconBitmap, true)

        val layer = SymbolLayer("Selected Waypoints", "Custom Pin PI")
        layer.setSourceLayer("Custom Pin PI")

        layer.setProperties(PropertyFactory.iconImage(markerIdentifier))
        layer.setProperties(
            PropertyFactory.iconColor(
                Expression.match(
                    Expression.get("pin_color"),
                    Expression.color(Color.parseColor("#FF0000")),
                    Expression.stop("A", Expression.color(Color.parseColor("#FF8C00"))),
                    Expression.stop("B", Expression.color(Color.parseColor("#FF8C00"))),
                    Expression.stop("C", Expression.color(Color.parseColor("#FF8C00"))),
                    Expression.stop("D", Expression.color(Color.parseColor("#9ACD32"))),
                    Expression.stop("E", Expression.color(Color.parseColor("#4480FF"))),
                    Expression.stop("F", Expression.color(Color.parseColor("#008000"))),
                    Expression.stop("G", Expression.color(Color.parseColor("#008000"))),
                    Expression.stop("H", Expression.color(Color.parseColor("#008000"))),
                    Expression.stop("I", Expression.color(Color.parseColor("#008000")))
                )
            )
        )

        style.addLayer(layer)

        layer.setProperties(PropertyFactory.visibility(Property.VISIBLE))

    }


    /**
     * Snapshots a laid-out view into an ARGB bitmap of its current size; a view with zero width or
     * height returns null.
     */
    private fun getBitmap(view: FrameLayout): Bitmap? {

        var returnedBitmap: Bitmap? = null

        if (view.height > 0 && view.width > 0) {

            // Define a bitmap with the same size as the view
            returnedBitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            // Bind a canvas to it
            val canvas = Canvas(returnedBitmap)
            // Draw the view on the canvas
            view.draw(canvas)

        }
        //return the bitmap
        return returnedBitmap
    }

    /**
     * Draws a vector drawable at its intrinsic size into a new bitmap.
     */
    private fun getBitmap(vectorDrawable: VectorDrawable): Bitmap {
        val bitmap = Bitmap.createBitmap(
            vectorDrawable.getIntrinsicWidth(),
            vectorDrawable.getIntrinsicHeight(),
            Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bitmap)
        vectorDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight())
        vectorDrawable.draw(canvas)
        Log.e("TAG", "getBitmap: 1")
        return bitmap
    }

    /**
     * Decodes bitmap resources directly and rasterises vector drawables. Any other drawable type
     * throws IllegalArgumentException.
     */
    private fun getBitmap(context: Context, drawableId: Int): Bitmap? {
        Log.e("TAG", "getBitmap: 2")
        val drawable = ContextCompat.getDrawable(context, drawableId)
        return if (drawable is BitmapDrawable) {
            BitmapFactory.decodeResource(context.resources, drawableId)
        } else if (drawable is VectorDrawable) {
            getBitmap(drawable)
        } else {
            throw IllegalArgumentException("unsupported drawable type")
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // To List the Maps which are downloaded -- offline maps
    ///////////////////////////////////////////////////////////////////////////
    fun fetchDownloadedOfflineMapsList() {
        // Lists stored offline regions asynchronously and hands them to the view model. A null or
        // empty list leaves the view model unchanged, and errors are only logged.
        var offlineRegions: Array<OfflineRegion>? = arrayOf()

        // List to collect the downloaded regions
        val downloadedMapsList: MutableList<OfflineRegion> = ArrayList()

        // List offline maps
        offlineManager.listOfflineRegions(object : OfflineManager.ListOfflineRegionsCallback {
            override fun onList(regions: Array<OfflineRegion>?) {
                offlineRegions = regions
                if (offlineRegions.isNullOrEmpty()) return
                downloadedMapsList.addAll(offlineRegions!!)
                mapViewModel.setOfflineMapsList(offlineRegions!!)
            }

            override fun onError(error: String?) {
                Log.e("OFFLINE", "Error: $error")
            }
        })
    }

    /**
     * Jumps to an offline pack by list index: camera to the region centre at its minimum zoom,
     * then the map tab is selected. Outside offline mode, the explore sheet opens collapsed 100 ms
     * later. An index outside the list does nothing.
     */
    private fun openOfflinePack(pos: Int) {
        if (mapboxMap == null) return
        val offlineMapList = mapViewModel.getOfflineMapsList()
        var offlineRegion:OfflineRegion? = null
            try {
                offlineRegion = offlineMapList[pos]}
            catch (e:Exception){}

        if(offlineRegion!=null) {
            // Get the region bounds and zoom
            val bounds =
                (offlineRegion.getDefinition() as OfflineTilePyramidRegionDefinition).bounds
            // The region definition must be a tile-pyramid definition for these casts, as the
            // regions downloadRegion creates are.
            val regionZoom =
                (offlineRegion.getDefinition() as OfflineTilePyramidRegionDefinition).minZoom

            // Create new camera position
            val cameraPosition = CameraPosition.Builder()
                .target(bounds.getCenter())
                .zoom(regionZoom)
                .build()

            // Move camera to new position
            mapboxMap?.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition))
            // The navigation view is read from Util's value store; when absent, the tab is not
            // changed.
            val navView: BottomNavigationView? = if (Util.getVal("NavView") != null) {
                Util.getVal("NavView") as BottomNavigationView
            } else {
                null
            }
            navView?.selectedItemId = R.id.navigation_map
            if(!Util.offlineModeFlag) {
                Handler().postDelayed(Runnable {
                    Util.showBottomSheetShowLittle(
                        Util.FarwideBottomSheets.EXPLORE_NAV_BOTTOMSHEET.sheetName,
                        1,
                        BottomSheetBehavior.STATE_COLLAPSED,
                        Util.BottomSheetFlags.UNCHANGED,
                        Util.BottomSheetFlags.UNCHANGED,
                        requireContext()
                    )
                }, 100)
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////
    // Fetch the Clicked Area data from server
    ////////////////////////////////////////////////////////////////////////
    private fun fetchClickedAreaDataFromServer(uid: String) {
        // Requests one card's details by uid; the response goes to FetchClickedAreaDataCallback
        // with the same uid.
        val myMap = mutableMapOf<String,String>(
            "cmd" to "getCardDetailsByUid",
            "uid" to uid
        )

        apiController.post("openapi", myMap, "areaCardDetails", FetchClickedAreaDataCallback(this, uid))
    }

    ///////////////////////////////////////////////////////////////////////////
    // Now Fetch Area Card Data
    ///////////////////////////////////////////////////////////////////////////
    fun getAreaCardDataByUid(uid: String) {
        // Method-1: First check if the given uuid already exists in our search results list, if yes use that data, Else fetch data from server
        var clickedAreaDataJson: JsonObject?
        clickedAreaDataJson = searchResultViewModel.getClickedAreaJsonFromSearchResult(uid)

        // Method-2: If no such item was found, go to our server & fetch the clicked area information
        if (clickedAreaDataJson.isNullOrEmpty()) {
            // Falls back to the server only when the search results hold nothing for this uid.
            fetchClickedAreaDataFromServer(uid)
        } else {
            // Found the clicked area data information, set it and show it.
            // But first, check if the area is a overlapping area or not
            val isOverlappingArea = Util.getBooleanFromJsonObject(clickedAreaDataJson, "areas_overlapping")
            // Overlapping areas open the overlap card. Hunting or fishing areas open the area card
            // and are saved as recently viewed. Anything else opens a POI card, is saved as
            // recently viewed, and pushes the explore sheet on the screen stack.
            val subTyp = Util.getStringFromJsonObject(clickedAreaDataJson, "sub_type")
            if (isOverlappingArea) {
                Log.d("aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa", "if1")
                searchResultViewModel.setClickedOverlappingCardInfo(clickedAreaDataJson)
            } else if (subTyp.contentEquals("H") || subTyp.contentEquals("F")){
                Log.d("aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa", "if2")
                areaCardViewModel.setClickedAreaCardInfo(clickedAreaDataJson)
                val activity = requireActivity()
                val sharedPrefRecentlyViewedCardsArrSet = "recently-viewed-areas"
                Util.addRecentlyViewedCardToSharedPrefSet(activity, uid, clickedAreaDataJson.toString(), sharedPrefRecentlyViewedCardsArrSet)
            }
            else{
                Log.d("aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa", "if3")
                val activity = requireActivity()
                val sharedPrefRecentlyViewedCardsArrSet = "recently-viewed-areas"
                Util.addRecentlyViewedCardToSharedPrefSet(activity, uid, clickedAreaDataJson.toString(), sharedPrefRecentlyViewedCardsArrSet)
                areaCardViewModel.setClickedPOICardJson(clickedAreaDataJson)
                Util.pushScreen(Util.FarwideBottomSheets.EXPLORE_NAV_BOTTOMSHEET.sheetName)
            }
        }
    }

    /**
     * Hides the highlighted custom area or pin layer, restores its filter to the recorded id,
     * clears both highlight fields and lowers the reset flag. Any failure, including an unset
     * style, is swallowed and leaves the fields as they were.
     */
    fun resetLayers(){
    try {
        if (highlightedLayerType.contains("PL") or highlightedLayerType.contains("PG")) {
            val check_cards = "[\"in\", \"custom_marker_seq\", \"$highlightedCard\"]"
            val selected_layer = currentMapStyle.getLayerAs<LineLayer>(highlightedLayerType)
            selected_layer?.setProperties(PropertyFactory.visibility(Property.NONE))
            selected_layer?.setFilter(Expression.raw(check_cards))
        } else if (highlightedLayerType.contains("PI")) {
            // Pin seqs are inserted unquoted, custom marker seqs quoted, matching how each was
            // filtered when highlighted.
            val check_cards = "[\"in\", \"pin_seq\", $highlightedCard]"
            val selected_layer = currentMapStyle.getLayerAs<SymbolLayer>(highlightedLayerType)
            selected_layer?.setProperties(PropertyFactory.visibility(Property.NONE))
            selected_layer?.setFilter(Expression.raw(check_cards))
        }
        highlightedCard = ""
        highlightedLayerType = ""
        areaCardViewModel.setResetMapHighlightedArea(false)
    }catch (_:Exception){}
    }

    override fun onExplanationNeeded(permissionsToExplain: List<String>?) {
        //implement if needed
        Toast.makeText(
            appContext,
            "Permission Explanation",
            Toast.LENGTH_LONG
        ).show();
    }

    /**
     * On grant the location component is enabled once the style is available; on denial a toast is
     * shown.
     */
    override fun onPermissionResult(granted: Boolean) {
        if(granted){
            mapboxMap?.getStyle(object : Style.OnStyleLoaded {
                override fun onStyleLoaded(style: Style) {
                        enableLocationComponent(style)
                        currentMapStyle = style
                }
            })
        }else{
            Toast.makeText(
                appContext,
                "permission not granted",
                Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * Moves to a pack found by name at its minimum zoom; an index of -1 means no such pack and
     * nothing happens.
     */
    private fun showOfflineRegionOnMap(packName: String){

        val offlineList = mapViewModel.getOfflineMapsList()
        val indexOfSelectedMap = mapViewModel.getOfflineMapIndexByName(packName)
        if(indexOfSelectedMap > -1){
            val bounds = (offlineList.get(indexOfSelectedMap).definition as OfflineTilePyramidRegionDefinition).bounds
            val zoom = (offlineList.get(indexOfSelectedMap).definition as OfflineTilePyramidRegionDefinition).minZoom;
            val cameraPosition = CameraPosition.Builder()
                .target(bounds.center)
                .zoom(zoom).build()
            mapboxMap?.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition))

        }

        return;
    }

    /**
     * Either fine or coarse location counts as permission.
     */
    private fun checkSelfPermission() : Boolean {
        return ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
    }


    /**
     * With location permission and a style, activates the location component, turns on compass
     * rendering and tracking, and stores the last fix. Without permission it asks through a new
     * PermissionsManager, whose answer arrives in onPermissionResult.
     */
    @SuppressWarnings("MissingPermission")
    internal fun enableLocationComponent(loadedMapStyle: Style?) {
        if(PermissionsManager.areLocationPermissionsGranted(context) && loadedMapStyle != null){

            locationComponent = mapboxMap?.getLocationComponent()

            locationComponent?.run {
                activateLocationComponent(
                    LocationComponentActivationOptions.builder(
                        appContext,
                        loadedMapStyle
                    ).build()
                )
            }

            // If none of fine location, coarse location or phone state is granted, a toast is
            // shown and the camera goes to a fixed position at zoom 9 instead of tracking.
            if (ActivityCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_COARSE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(requireContext(), Manifest.permission.READ_PHONE_STATE) !=
                PackageManager.PERMISSION_GRANTED
            ) {

                Toast.makeText(
                    requireContext(),
                    "Location access permission not granted",
                    Toast.LENGTH_SHORT
                ).show();
                moveCameraToSelectedRegion(LatLng(38.573936, -92.60376), 9.0)
                return;
            }

            locationComponent?.setLocationComponentEnabled(true)
            // Tracking keeps the camera following the device, and compass mode draws the heading.
            locationComponent?.setCameraMode(CameraMode.TRACKING)
            locationComponent?.setRenderMode(RenderMode.COMPASS)

            val locObj = locationComponent?.lastKnownLocation;
            val lat : Double? = locObj?.latitude
            val long : Double? = locObj?.longitude

            // The fix is stored only when the component already has one.
            if(lat != null && long != null){
                Util.storeUserCurrentLocation(lat,long);
            }
        } else {
            permissionsManager = PermissionsManager(this)
            permissionsManager?.requestLocationPermissions(activity)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String?>,
        grantResults: IntArray
    ) {
        // 6036 is the code requestPermission uses; a denied first permission shows a toast.
        if(requestCode == 6036) {
            if (grantResults.size != 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(requireContext(), "Permission Denied! Cannot load images.", Toast.LENGTH_SHORT).show()
            }
        }
        // Every result is also forwarded to the Mapbox PermissionsManager, which must already have
        // been assigned by enableLocationComponent.
        permissionsManager.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    //Offline Maps Download
    private fun startProgress() {
        // Disable buttons
        tvDownloadButton.setEnabled(false)
        // Start and show the progress bar
        isEndNotified = false
        // The bar spins indeterminately until setPercentage first reports progress.
        progressBar.setIndeterminate(true)
        progressBar.setVisibility(View.VISIBLE)
    }

    /**
     * Switches the bar to determinate and shows the given percentage.
     */
    internal fun setPercentage(percentage: Int) {
        progressBar.setIndeterminate(false)
        progressBar.setProgress(percentage)
    }

    internal fun endProgress(message: String) {
        // Don't notify more than once
        try {
            // Later calls are ignored until startProgress clears the guard.
            if (isEndNotified) {
                return
            }
            tvDownloadButton.setEnabled(true)
            // Stop and hide the progress bar
            isEndNotified = true
            progressBar.setIndeterminate(false)
            progressBar.setVisibility(View.GONE)
            // Show a toast
            if (message.length > 0) {
                // Any non-empty message shows the same success toast; the message text itself is
                // not displayed.
                Toast.makeText(requireContext(), "Map downloaded successfully.", Toast.LENGTH_LONG).show()
            }
        } catch (exe: Exception) {

        }
    }

    /**
     * Generic OK alert. It is skipped when detached, is not cancelable, and its OK button gets 20
     * px margins once shown.
     */
    private fun showAlertDialog(strTitle: String, strMessage: String) {
       if(!isAdded())
           return;

        val alertDialogBuilder = AlertDialog.Builder(requireActivity())
        alertDialogBuilder.setTitle(strTitle)
        alertDialogBuilder.setMessage(strMessage)
        alertDialogBuilder.setNegativeButton(R.string.str_ok, DialogInterface.OnClickListener { dialog, _ ->
            dialog.dismiss()
        })
        var alertDialog = alertDialogBuilder.create();
        alertDialog.setCancelable(false);

        alertDialog.setOnShowListener { dialog ->
            requireContext()
            val dialog = dialog as AlertDialog
            val message = dialog.window
            val ok: Button = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
            val parms = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            val marg = 20
            parms.setMargins(marg,0, marg,0)
            ok.layoutParams = parms
        }

        alertDialog.show();
        return;
    }

    /**
     * Alert with centred title and message and a single centred OK button. The layout is changed
     * after show(), because the dialog's buttons exist only after it is shown.
     */
    private fun showAlert(strTitle: String, strMessage: String){

        val alertBuilder = androidx.appcompat.app.AlertDialog.Builder(requireActivity())
        val strTitle1 = SpannableString(strTitle)
        strTitle1.setSpan(
            AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER),
            0, strTitle1.length, 0
        )
        alertBuilder.setTitle(strTitle1)!!

        val strMessage1 = SpannableString(strMessage)
        strMessage1.setSpan(
            AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER),
            0, strMessage1.length, 0
        )

        alertBuilder.setMessage(strMessage1)
        alertBuilder.setCancelable(true)
        alertBuilder.setNeutralButton(
            android.R.string.ok,
            DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() }
        )

        val alert = alertBuilder.create()
        alert.show()
        val ok: Button = alert.getButton(AlertDialog.BUTTON_NEUTRAL)
        val parms = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        parms.weight = 1.0f
        parms.gravity = Gravity.CENTER
        val marg = 100
        parms.setMargins(marg,0, marg,0)
        val p = ok.parent as LinearLayout
        // The OK button's parent is taken as a LinearLayout, and its second child is hidden so the
        // weighted OK button can take the space.
        val v = p.getChildAt(1)
        v.visibility = View.GONE
        ok.layoutParams = parms

        return;
    }



    /**
     * Asks for a name for the region inside the drag rectangle. The name is prefilled from the
     * view model with a prefix that differs for the satellite style. An empty name shows a toast
     * and closes the dialog; otherwise the region downloads with the active style.
     */
    private fun showDownloadConfirmDialogNew() {

        if(!isAdded())
            return;
        var currentActiveMapStyle : String = Util.getStringFromSharedPreferences(requireActivity(), "active_map_style");
        if(currentActiveMapStyle.length == 0)
        {
            currentActiveMapStyle = "https://data.mapservice.example/g/dev-geojson/prod_style_v5.json";
        }

        val defaultMapPackNamePreFix = if (currentActiveMapStyle.contentEquals("https://data.mapservice.example/g/dev-geojson/prod_style_sat_v5.json")) getString(R.string.satellite_offline_map_prefix) else getString(
            R.string.default_offline_map_prefix)
        val dialogBuilder = AlertDialog.Builder(requireActivity())
        val dialogView = layoutInflater.inflate(R.layout.custom_download_confirm_dialog_offlinemap, null)
        dialogBuilder.setView(dialogView)

        val alertDownloadMap = dialogBuilder.create()
        val window = alertDownloadMap.window
        if (window != null)
        {
            window.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT));
        }

        alertDownloadMap.setCancelable(false);

        val etMapName = dialogView.findViewById<EditText>(R.id.etName)
        etMapName.setText(mapViewModel.getNewOfflineMapPackName(defaultMapPackNamePreFix))
        dialogView.findViewById<TextView>(R.id.tvDismiss).setOnClickListener(View.OnClickListener {
            (dialogView.findViewById(R.id.etName) as EditText).clearFocus()
            // Focus moves to the map so the text field releases it and the keyboard hides.
            changeKeyboardFocus()
            alertDownloadMap.dismiss()
        })

        dialogView.findViewById<TextView>(R.id.tvReload).setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View?) {
                val name = (dialogView.findViewById(R.id.etName) as EditText).text.toString();

                if(name.length == 0){
                    Toast.makeText(requireContext(), "Map name should not be empty.", Toast.LENGTH_SHORT).show()
                    alertDownloadMap.dismiss()
                } else {
                    (dialogView.findViewById(R.id.etName) as EditText).clearFocus();
                    downloadRegion(name,currentActiveMapStyle);
                    changeKeyboardFocus();
                    alertDownloadMap.dismiss()
                }
            }
        })

        alertDownloadMap.show()
    }

    /**
     * Older name prompt for an offline pack, limited to 128 characters; a non-empty name starts
     * downloadRegion with the active style.
     */
    private fun showDownloadOfflinePackDialog() {

        if(!isAdded())
            return;
        var currentActiveMapStyle : String = Util.getStringFromSharedPreferences(requireActivity(), "active_map_style");
        if(currentActiveMapStyle.length == 0)
        {
            currentActiveMapStyle = "https://data.mapservice.example/g/dev-geojson/prod_style_v5.json";
        }

        val defaultMapPackNamePreFix = if (currentActiveMapStyle.contentEquals("https://data.mapservice.example/g/dev-geojson/prod_style_sat_v5.json")) getString(R.string.satellite_offline_map_prefix) else getString(R.string.default_offline_map_prefix)

        val alertDialog = AlertDialog.Builder(requireActivity())

        // Create the EditText for the region name
        val regionNameEdit = EditText(context)
        regionNameEdit.setSingleLine()
        regionNameEdit.setFilters(arrayOf<InputFilter>(InputFilter.LengthFilter(128)))
        regionNameEdit.setText(mapViewModel.getNewOfflineMapPackName(defaultMapPackNamePreFix))

        // Build the dialog box
        val dialog = alertDialog.setTitle("Offline Map Name")
            .setView(regionNameEdit)
            .setMessage("")
            .setPositiveButton("OK",
                DialogInterface.OnClickListener { dialog, i ->
                    // Require a region name to begin the download.
                    // If the user-provided string is empty, display
                    // a toast message and do not begin download.
                    val regionName = regionNameEdit.text.toString()
                    if (regionName.length == 0) {
                        Toast.makeText(requireContext(), "Map name should not be empty.", Toast.LENGTH_SHORT).show()
                    } else {
                        // Begin download process
                        downloadRegion(regionName,currentActiveMapStyle);
                    }
                }
            )
            .setNegativeButton("Cancel", DialogInterface.OnClickListener { dialog, _ -> dialog.cancel() })

        val alert1 = dialog.create()
        alert1.setCancelable(false);
        alert1.setOnShowListener { dialog ->
            requireContext()
            val dialog = dialog as AlertDialog
            val message = dialog.window
            val cancelButton: Button = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
            val parms = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            val marg = 20
            parms.setMargins(marg,0, marg,0)
            cancelButton.layoutParams = parms
        }
        alert1.show()



    }

    /**
     * Moves focus to the MapView and hides the soft keyboard for it.
     */
    internal fun changeKeyboardFocus(){
        mapView?.isFocusableInTouchMode = true
        mapView?.isFocusable = true
        mapView?.requestFocus()
        mapView?.let { Util.hideSoftKeyboard(requireContext(), it) }
    }

    /**
     * Starts the progress bar and locks gestures and rectangle corners. It then converts the
     * rectangle's two screen corners to coordinates and creates an offline region for zoom 10 to
     * 20, with the pack name stored as JSON metadata. If the map or either corner is missing, no
     * region is created.
     */
    private fun downloadRegion(offlineMapPackName: String, mapStyleUrl: String) {
        startProgress()

        mapboxMap?.uiSettings?.setAllGesturesEnabled(false)
        drawView.setCornersMovable(false)
        val offlineManager = OfflineManager.getInstance(requireContext())
        // Nothing to download while the map has no visible region yet
        val visibleRegion = mapboxMap?.projection?.visibleRegion ?: return
        // The corners live on DrawView itself rather than on this drawView instance.
        val point1 = DrawView.boundPoint1
        val point2 = DrawView.boundPoint2

        var metadata: ByteArray? = null
        if (point1 != null && point2 != null) {
            val screenLatLng1 = mapboxMap?.projection?.fromScreenLocation(point1)
            val screenLatLng2 = mapboxMap?.projection?.fromScreenLocation(point2)
            if (screenLatLng1 != null && screenLatLng2 != null) {
                // The corners are crossed (latitude of one with longitude of the other), and the
                // builder spans both. Points (38.6, -90.3) and (38.4, -90.1) give the same box,
                // 38.4 to 38.6 by -90.3 to -90.1.
                val LATLNGBOUNDS = LatLngBounds.Builder()
                    .include(
                        LatLng(screenLatLng1.latitude, screenLatLng2.longitude)
                    )
                    .include(
                        LatLng(screenLatLng2.latitude, screenLatLng1.longitude)
                    )
                    .build()


                // The screen density is passed as the pixel ratio so tiles match the display.
                val pixelRatio = resources.displayMetrics.density

                val definition = OfflineTilePyramidRegionDefinition(
                    mapStyleUrl,
                    LATLNGBOUNDS, 10.0, 20.0, pixelRatio
                )

                try {
                    val jsonObject = JSONObject()
                    // The name is stored under "FIELD_REGION_NAME" and encoded as UTF-8.
                    jsonObject.put("FIELD_REGION_NAME", offlineMapPackName)
                    val json: String = jsonObject.toString()
                    metadata = json.toByteArray(charset(JSON_CHARSET))
                } catch (exception: Exception) {
                    Timber.e("%s. Failed to encode metadata", exception.message)
                }

                if (metadata != null) {
                    offlineManager.createOfflineRegion(
                        definition,
                        metadata,
                        DownloadRegionCallback(
                            this,
                            offlineMapPackName
                        )
                    )
                }
            }

        }
    }

    /**
     * Same download as downloadRegion, but for bounds given by the caller, with a callback for
     * deep-link downloads. Any exception is swallowed after progress has started.
     */
    internal fun downloadRegionFromDeepLink(
        offlineMapPackName: String,
        mapStyleUrl: String,
        bounds: String,
        latLngBounds1: LatLngBounds
    ) {

        startProgress()
        mapboxMap?.uiSettings?.setAllGesturesEnabled(false)
        drawView.setCornersMovable(false)
        val offlineManager = OfflineManager.getInstance(requireContext())

        try {
            val pixelRatio = resources.displayMetrics.density

            val definition = OfflineTilePyramidRegionDefinition(
                mapStyleUrl,
                latLngBounds1, 10.0, 20.0, pixelRatio
            )

            var metadata: ByteArray? = null
            try {
                val jsonObject = JSONObject()
                jsonObject.put("FIELD_REGION_NAME", offlineMapPackName)
                val json: String = jsonObject.toString()
                metadata = json.toByteArray(charset(JSON_CHARSET))
            } catch (exception: Exception) {
                Timber.e("%s. Failed to encode metadata", exception.message)
            }

            if (metadata != null) {
                offlineManager.createOfflineRegion(
                    definition,
                    metadata,
                    DownloadRegionFromDeepLinkCallback(
                        this,
                        offlineMapPackName
                    )
                )
            }

        } catch (exception: Exception) {

        }
    }

    /**
     * MapView needs each fragment lifecycle event forwarded to it.
     */
    override fun onStart() {
        super.onStart()
        mapView?.onStart()
    }

    override fun onResume() {
        super.onResume()
        mapView?.onResume()
    }

    override fun onPause() {
        super.onPause()
        mapView?.onPause()
    }

    override fun onStop() {
        super.onStop()
        mapView?.onStop()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The MapView is destroyed with the view and the field nulled, so later calls through
        // mapView do nothing.
        mapView?.onDestroy()
        mapView = null
    }

    override fun onDestroy() {
        super.onDestroy()
        // Reaches a MapView only when onDestroyView has not already cleared the field.
        mapView?.onDestroy()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mapView?.onLowMemory()
    }

    /**
     * Every hunting lookup and filter in this class uses this one layer name.
     */
    private fun geHuntingLayerName(): String {
        return "Hunting Areas"
    }

    /**
     * Image id shared by every new and shared pin, so their default bitmap is registered in the
     * style once.
     */
    private fun getDefaultBitmapId(): String {
        return "default_#2B2B2B"
    }

    /**
     * Widens the range [min, max] to include b1 and b2, in either order. (-91, -90) with -92 and
     * -90.5 gives [-92, -90], and (38, 39) with 38.5 and 40 gives [38, 40].
     */
    private fun getMinMax(min: Double, max: Double, b1: Double, b2: Double): DoubleArray {
        return doubleArrayOf(
            when {
                min > b1 -> if (b1 > b2) b2 else b1
                min > b2 -> b2
                else -> min
            },
            when {
                max < b1 -> if (b1 < b2) b2 else b1
                max < b2 -> b2
                else -> max
            }
        )
    }
}
