package com.garverel.farwide.screens.fragments

import android.graphics.Bitmap
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.facebook.CallbackManager
import com.google.android.flexbox.FlexboxLayout
import com.google.android.material.button.MaterialButton
import com.mapbox.android.core.permissions.PermissionsListener
import com.mapbox.android.core.permissions.PermissionsManager
import com.mapbox.geojson.Feature
import com.mapbox.mapboxsdk.location.LocationComponent
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback
import com.mapbox.mapboxsdk.snapshotter.MapSnapshotter
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource
import com.garverel.farwide.BackendAPIController
import com.garverel.farwide.BackendApiHandler
import com.garverel.farwide.customviews.PhotoSliderDialog
import com.garverel.farwide.screens.adapters.EventsDetailsContentAdapter
import com.garverel.farwide.screens.adapters.EventsDetailsScreenAccessPointsAdapter
import com.garverel.farwide.screens.adapters.EventsDetailsScreenHostsAdapter
import com.garverel.farwide.screens.adapters.EventsDetailsScreenProfilesAdapter
import com.garverel.farwide.screens.commonutils.groupFeedItemType
import com.garverel.farwide.screens.mapview.MapViewModel
import com.garverel.farwide.screens.viewmodels.FeedViewModel
import com.garverel.farwide.screens.viewmodels.SearchResultViewModel
import kotlinx.serialization.json.JsonObject

/**
 * The fragment registers itself for map-ready callbacks, location-permission results and photo
 * slider dialog events, so those callbacks arrive on this instance and can reach its fields.
 */
class EventsNewDetail: Fragment(), PhotoSliderDialog.AreaCardDialogListener,
    OnMapReadyCallback, PermissionsListener {

    private lateinit var feedViewModel: FeedViewModel
    private lateinit var searchResultViewModel: SearchResultViewModel

    /**
     * Every lateinit view reference below throws UninitializedPropertyAccessException if it is
     * read before being assigned, so views must be bound before any listener or callback touches
     * them.
     */
    lateinit var tvEventName: TextView

    lateinit var hostActionContainer: ConstraintLayout
    lateinit var ivHost: ImageView
    lateinit var ivHostProf: ImageView
    lateinit var tvHost: TextView
    lateinit var tvHostInitial: TextView
    lateinit var tvHostInitialP: TextView
    lateinit var tvHostName: TextView
    lateinit var tvType: TextView

    lateinit var tvDate: TextView
    lateinit var tvAddress: TextView
    lateinit var tvDetails: TextView

    lateinit var tvSponcered: TextView
    lateinit var tvGoingCount: TextView
    lateinit var tvInterestedCount: TextView
    lateinit var tvSharedCount: TextView

    lateinit var btnViewMembers: MaterialButton
    lateinit var btnEditEvent: MaterialButton
    lateinit var btnGoing: MaterialButton
    lateinit var btnInterested: MaterialButton
    lateinit var btnGoingPopup: MaterialButton
    lateinit var btnInterestedPopup: MaterialButton
    lateinit var btnViewMembersAll: MaterialButton

    lateinit var llSave: LinearLayout
    lateinit var llAddNote: LinearLayout
    lateinit var llShare: LinearLayout

    lateinit var llSponsered: LinearLayout
    lateinit var llEventImage: LinearLayout
    lateinit var llEventText: LinearLayout

    lateinit var ivCover: ImageView

    lateinit var llMaps: LinearLayout
    lateinit var llPhotos: LinearLayout
    lateinit var llNote: LinearLayout

    lateinit var llContacts: LinearLayout
    lateinit var tvNote: TextView
    lateinit var tvPhoto: TextView
    lateinit var tvReport: TextView

    lateinit var clickedProfileCard: CardView

    private lateinit var mapViewVenueModel: MapViewModel

    lateinit var progressBar: FrameLayout
    lateinit var llChips: LinearLayout
    lateinit var tagsFlexBoxLayout: FlexboxLayout

    lateinit var eventContentNestedView: NestedScrollView


    lateinit var profilesRecycler: RecyclerView
    lateinit var accessPointsRecycler: RecyclerView
    lateinit var mapViewVenue: MapView
    lateinit var permissionsManager: PermissionsManager
    /**
     * These are private lateinit fields. Reading mapboxMap, locationComponent or mapSnapshotter
     * before it is assigned throws UninitializedPropertyAccessException, so map work must wait
     * until they are set.
     */
    private lateinit var mapboxMap: MapboxMap
    private lateinit var locationComponent: LocationComponent
    private lateinit var mapSnapshotter: MapSnapshotter
    lateinit var ivVenueSnapshot: ImageView

    lateinit var ivWayPointIcon: ImageView
    private var textColorId: Int = 0
    lateinit var wayPointIconFrame: FrameLayout
    lateinit var eventDataFromList: JsonObject
    lateinit var llAccessPoint: LinearLayout

    lateinit var ivCloseBtn: ImageView


    lateinit var ivLoader: ImageView
    lateinit var customEventSource: GeoJsonSource

    lateinit var overlayViewEvent: View
    lateinit var llLayout: LinearLayout

    lateinit var contentRecycler: RecyclerView
    lateinit var accessPointsAdapter: EventsDetailsScreenAccessPointsAdapter

    lateinit var hostsAdapter: EventsDetailsScreenHostsAdapter

    lateinit var profilesAdapter: EventsDetailsScreenProfilesAdapter

    lateinit var contentAdapter: EventsDetailsContentAdapter

    lateinit var cvHostList: CardView

    lateinit var cvHost: CardView
    lateinit var rvHosts: RecyclerView

    lateinit var eventBbox: DoubleArray

    /**
     * Both flags start false and belong to the instance, so a newly created fragment starts with
     * neither set.
     */
    var lineLoaded = false
    var symbolLoaded = false

    var foundPolygon = false

    /**
     * Each fragment instance gets its own backend handler, and apiController on the next line is
     * built from this same handler.
     */
    private val service = BackendApiHandler()
    private val apiController = BackendAPIController(service)

    var callBackType = ""

    private var sourceFromDeepLinkEvent = false

    private var loggedInUserId = ""


    /**
     * Each var list starts empty and can be swapped for a new instance. Code that keeps an earlier
     * reference would then still see the old list.
     */
    private var pointsArray = ArrayList<String>()

    private var customPinJsonArray = ArrayList<JsonObject>()

    private var selectFromMapAccessPoints = ArrayList<String>()
    private var selectFromMapLines = ArrayList<String>()
    private var selectFromMapHuntingPL = ArrayList<String>()
    private var selectFromMapPublicLandPG = ArrayList<String>()
    private var selectFromMapParkingPLCP = ArrayList<String>()
    private var selectFromMapFishingPG = ArrayList<String>()
    private var selectFromMapHuntingAreas = ArrayList<String>()

    private var pointBitmapIdArray = ArrayList<String>()
    private var accessPointsArray = ArrayList<JsonObject>()
    private var pointBitmapFileArray = ArrayList<Bitmap>()

    private var customPinJsonEventArray = ArrayList<JsonObject>()
    private var pointBitmapIdEventArray = ArrayList<String>()
    private var pointBitmapFileEventArray = ArrayList<Bitmap>()

    private var eventLayersSelectFromMapHashmap = HashMap<String, ArrayList<String>>()
    /**
     * This is a val, so the list object is never replaced. Its contents change in place, and every
     * holder of the reference sees the same list.
     */
    private val lineFeatureList = ArrayList<Feature>()

    private var allEventlayerIDs = ArrayList<String>()

    private var profilesURLS = ArrayList<JsonObject>()
    private var hostsData = ArrayList<JsonObject>()
    private var photosData = ArrayList<JsonObject>()
    private var contentData = ArrayList<JsonObject>()
    private var videosData = ArrayList<JsonObject>()
    private var customImagesData = ArrayList<JsonObject>()
    private var customTextData = ArrayList<JsonObject>()
    /**
     * This is also a val, so the list keeps the same identity for the fragment's whole life,
     * unlike the var lists around it.
     */
    private val typeList = ArrayList<groupFeedItemType>()


    private var eventId = ""

    private var eventIdFromEventComingFromMap = ""
    private var eventName = ""
    var loadPreviousScreenData = false
    private var hostID = ""
    private var i: Int = 0


    /**
     * This is created once, when the fragment instance is constructed, so each instance of this
     * screen gets its own Facebook callback manager.
     */
    private val callbackManager = CallbackManager.Factory.create()

    private  var goingInterestedCount = ""
    private var sourceFrom = ""

}
