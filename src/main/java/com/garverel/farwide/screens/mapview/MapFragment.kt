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

/**
 * Hosts the Mapbox map. OnMapReadyCallback delivers the MapboxMap once it can be used, and
 * PermissionsListener receives results from PermissionsManager.
 */
class MapFragment : Fragment(),
    OnMapReadyCallback,
    PermissionsListener {
    private lateinit var mapView: MapView
    /**
     * Like the other lateinit views and the style, reading this before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mapboxMap: MapboxMap
    lateinit var permissionsManager: PermissionsManager
    var lineLoaded = false
    var symbolLoaded = false
    var lineDrawingEnabled = false
    var polygonDrawingEnabled = false
    var gotArea = false
    /**
     * This stays null until location tracking is set up and must be checked before use.
     */
    private var locationComponent: LocationComponent? = null
    lateinit var progressBar: ProgressBar
    lateinit var wayPointIconFrame: FrameLayout
    lateinit var ivWayPointIcon: ImageView
    private lateinit var tvCloseButton: CardView

    // Navigation flag is used to determine which fragment we came from and thus should navigate to
    private var navigationFlag: Int = 0
    lateinit var ivSaveButton: ImageView
    lateinit var ivUndoButton: ImageView
    lateinit var offlineMapProgressViewLayout: ConstraintLayout
    lateinit var progressBarDownloadMap: FrameLayout
    lateinit var downloadOfflineMapButtonsLayout: CardView
    private lateinit var tvDownloadButton: CardView
    lateinit var offlineManager: OfflineManager
    lateinit var appContext: Context
    lateinit var tvProgress: TextView
    lateinit var tvShapeSize: TextView
    private lateinit var addCustomShapeButtonsLayout: ConstraintLayout
    lateinit var drawView: DrawView
    lateinit var ivBackButton: ImageView
    private lateinit var mapViewModel: MapViewModel
    private lateinit var searchResultViewModel: SearchResultViewModel
    private lateinit var areaCardViewModel: AreaCardHolderViewModel
    lateinit var currentMapStyle: Style
    var rawExprClickEvent: String = ""

    var selectFromMapAccessPoints = ArrayList<String>()
    var selectFromMapLines = ArrayList<String>()
    var selectFromMapHuntingAreas = ArrayList<String>()
    var selectFromMapHuntingPL = ArrayList<String>()
    var selectFromMapPublicLandPG = ArrayList<String>()

    var highlightedCard : String = ""
    var highlightedLayerType : String = ""

    var eventLayersSelectFromMapHashmap = HashMap<String, ArrayList<String>>()

    /**
     * The list reference never changes, so the features are updated in place.
     */
    val lineFeatureList: ArrayList<Feature> = ArrayList()
    var textColorId: Int = 0

    var allEventlayerIDs = ArrayList<String>()

    var selectFromMapFishingPG: ArrayList<String> = ArrayList()

    /**
     * This is currently used for the opening the app from deep linking
     */
    var deepLinkPointAddedInList: Boolean = false
    /**
     * LatLng() is 0,0, so this placeholder pin cannot be told apart by position from a real pin at
     * that coordinate. Use deepLinkPointAddedInList instead.
     */
    var deepLinkDataPin: DeepLinkPointData = DeepLinkPointData(LatLng(), "")
    var deepLinkDataCustomArea: DeepLinkCustomAreaData =
        DeepLinkCustomAreaData("", "", "", "", "")

    private val service = BackendApiHandler()
    /**
     * The controller is built on this fragment's own handler when the fragment is constructed.
     */
    val apiController = BackendAPIController(service)

    //Variable to store the NE and SW locations
    private var neBBLatLng: LatLng = LatLng()
    /**
     * Both corners start at 0,0, so until real bounds are stored they describe a zero-size box.
     */
    private var swBBLatLng: LatLng = LatLng()

    // This contains the mapping between the layer id and the area ids it contains
    private var layerWiseAreaMapping: Map<String, Set<String>> = mutableMapOf()
    /**
     * These mappings are typed as read-only Map even though they start as mutableMapOf, so updates
     * assign a whole new map instead of changing the existing one.
     */
    private var layerNameWiseMapLayerHash: Map<String, Set<String>> = mutableMapOf()
    private var gidUidMapping: Map<String, String> = mutableMapOf()
    private var customPinsList: ArrayList<FarwideCustomPin> = ArrayList()

    private var customPinsEventsList: ArrayList<FarwideCustomPin> = ArrayList()
    private var customAccessPinsEventsList: ArrayList<FarwideCustomPin> = ArrayList()
    private var customEventsPinsList: ArrayList<String> = arrayListOf()
    private var customAreasList: ArrayList<JsonElement> = ArrayList()

    /**
     * List that would be filled with the fill layer data when user highlights a custom area
     */
    private var touchPointLayerFeatureList: List<Feature> = ArrayList()

    /**
     * List that would be filled with the fill layer data when user is drawing a new custom area
     */
    private var newCustomAreaFillLayerPointList: List<Point> = ArrayList()

    /**
     * List that would be filled with the line layer data when user is drawing a new custom area
     */
    private var newCustomAreaLineLayerPointList: List<Point> = ArrayList()

    //List containing the list of lat long points wrapped in a list of list representing the user drawn polygon area
    private var newCustomAreaPolygonPointsList: List<List<Point>> = ArrayList()

    //List containing line length text features for show on new custom area edges
    private var newCustomAreaLengthLabelsList: List<Feature> = ArrayList()

    //String variable to store the geojson string of the new custom area
    private var newCustomAreaGeoJson = ""

    // String variable to store the metainfo string of the area drawn
    private var metaInfo = ""

    private var newCustomAreaTotalSizeUnit = ""

    //First point in the custom area
    private var firstPointOfPolygon: Point? = null

    private val LENGTH_LIMIT_FOR_YARDS = 2640

    private var isEndNotified = false

    private lateinit var feedViewModel: FeedViewModel
    private lateinit var jsonParser : Json

    /**
     * Every source stays null until it is created, so each use needs a null check.
     */
    private var customAreaLineSource: GeoJsonSource? = null
    private var customAreaFillSource: GeoJsonSource? = null
    private var customAreaLengthSource: GeoJsonSource? = null
    private var newCustomAreaLineSource: GeoJsonSource? = null
    private var newCustomAreaFillSource: GeoJsonSource? = null
    private var newCustomAreaLengthLabelSource: GeoJsonSource? = null
    private var newCustomAreaTouchPointSource: GeoJsonSource? = null
    private val JSON_CHARSET: String = "UTF-8"

    // Shows a toast for every requested permission that was denied
    private val requestMultiplePermissions =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            // Empty or all-granted results show nothing. The launcher is registered while the
            // fragment is being constructed, which the Activity Result API requires before the
            // fragment reaches STARTED.
            it.entries.forEach { input ->
                if (input.value == false) {
                    // The key is the raw permission string passed to launch, so the toast shows
                    // that string unchanged.
                    Toast.makeText(
                        requireContext(),
                        "${input.key} permission not granted.",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }
}
