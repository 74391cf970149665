/*
 * Shows one outdoor event in a bottom-sheet fragment. The event arrives either as a JSON object
 * handed over through SearchResultViewModel, or as an id that is fetched by posting getEventInfo
 * to the backend. The data then fills text views, host and attendee lists, content cards, tag
 * chips and an embedded Mapbox map with gestures turned off, whose selected areas are highlighted
 * by tasks posted with a delay. Each of the three observers that load an event first calls
 * setCommonData to reset the screen, and closeAreaCard undoes the screen state through clearData
 * before reopening the sheet the user came from. Going, interested and cancel actions post to the
 * backend and then refetch the event to refresh counts and attendees, while share actions lead to
 * a feed post, a Facebook share dialog or the system share sheet.
 */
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
import com.garverel.farwide.screens.adapters.UserPicLoadListener
import com.garverel.farwide.screens.adapters.EventsDetailsScreenAccessPointsAdapter
import com.garverel.farwide.screens.adapters.EventsDetailsScreenHostsAdapter
import com.garverel.farwide.screens.adapters.EventsDetailsScreenProfilesAdapter
import com.garverel.farwide.screens.commonutils.groupFeedItemType
import com.garverel.farwide.screens.mapview.MapViewModel
import com.garverel.farwide.screens.viewmodels.FeedViewModel
import com.garverel.farwide.screens.viewmodels.SearchResultViewModel
import kotlinx.serialization.json.JsonObject
import java.util.ArrayList
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Toast
import androidx.lifecycle.ViewModelProvider
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.mapbox.mapboxsdk.Mapbox
import com.garverel.farwide.R
import com.garverel.farwide.Util
import android.content.Intent
import android.net.Uri
import android.widget.EditText
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.share.Sharer
import com.facebook.share.model.ShareHashtag
import com.facebook.share.model.ShareLinkContent
import com.facebook.share.widget.ShareDialog
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.garverel.farwide.customviews.CustomBottomSheet
import android.app.AlertDialog
import com.garverel.farwide.BackendServiceInterface
import com.garverel.farwide.Util.getBooleanFromJsonObject
import com.garverel.farwide.Util.getJsonArrayFromJsData
import com.garverel.farwide.Util.getJsonObjectFromJsData
import com.garverel.farwide.Util.getStringFromJsData
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import com.mapbox.geojson.FeatureCollection
import com.mapbox.geojson.Point
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.turf.TurfMeasurement
import kotlinx.serialization.json.JsonArray
import timber.log.Timber
import com.aminography.redirectglide.GlideApp
import android.Manifest
import android.annotation.SuppressLint
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.mapbox.android.gestures.MoveGestureDetector
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.location.LocationComponentActivationOptions
import com.mapbox.mapboxsdk.location.modes.CameraMode
import com.mapbox.mapboxsdk.location.modes.RenderMode
import com.mapbox.pluginscalebar.ScaleBarOptions
import com.mapbox.pluginscalebar.ScaleBarPlugin
import com.garverel.farwide.screens.viewmodels.PhotoVideoThumbNail

/**
 * Click listener that closes the no-internet dialog it was built with; showNoInternetConnection
 * attaches it to the dialog's dismiss text.
 */
private class NoInternetDismissListener(
    private val dialog: AlertDialog
) : View.OnClickListener {
    override fun onClick(view: View) {
        dialog.dismiss()
    }
}

/**
 * Attached by showNoInternetConnection to the reload text of the same dialog; a click dismisses
 * the dialog it was built with.
 */
private class NoInternetReloadListener(
    private val dialog: AlertDialog
) : View.OnClickListener {
    override fun onClick(view: View) {
        dialog.dismiss()
    }
}

/**
 * Posted with a one-second delay by updateCustomEventPinsLayer. It reads the host's mapboxMap when
 * it runs, not when it is posted, so if onDestroyView has cleared the map by then, the
 * null-checked call skips the repaint.
 */
private class UpdateCustomEventPinsRunnable(
    private val host: EventsNewDetail
) : Runnable {
    override fun run() {
        host.mapboxMap?.triggerRepaint()
    }
}

/**
 * Style callback that replaces the data of the two custom area GeoJSON sources with the given
 * collections; clearCustomAreasLayer passes freshly created empty lists, so both sources end up
 * with no features.
 */
private class ClearCustomAreasOnStyleLoaded(
    private val validPoints: ArrayList<Point>,
    private val listPoints: ArrayList<Feature>
) : Style.OnStyleLoaded {
    /**
     * Runs once the style is loaded. getSourceAs returns null when the style has no source with
     * that id, and the ?. then skips that source instead of failing. Points are wrapped in
     * Features first because a FeatureCollection holds Features, not bare geometries.
     */
    override fun onStyleLoaded(style: Style) {
        // Reset the custom area sources with the (empty) collections
        style.getSourceAs<GeoJsonSource>("custom-area-points")
            ?.setGeoJson(FeatureCollection.fromFeatures(validPoints.map { Feature.fromGeometry(it) }))
        // The polygon source takes the Feature list as it is, with no wrapping step.
        style.getSourceAs<GeoJsonSource>("custom-area-polygon")
            ?.setGeoJson(FeatureCollection.fromFeatures(listPoints))
    }
}


/**
 * Implements the photo slider dialog listener, the map-ready callback and the location permission
 * listener, so Mapbox and the PermissionsManager call back into this fragment directly.
 */
class EventsNewDetail: Fragment(), PhotoSliderDialog.AreaCardDialogListener,
    OnMapReadyCallback, PermissionsListener {

    /**
     * Activity-scoped and shared with other sheets: this fragment reads flags from it, and pushes
     * requests, selected users, media and member-list state that those sheets observe.
     */
    private lateinit var feedViewModel: FeedViewModel
    /**
     * Also activity-scoped. It delivers which event to open and where it was opened from, and it
     * receives the selected layer map, the event line and polygon features and the last map
     * location.
     */
    private lateinit var searchResultViewModel: SearchResultViewModel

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

    /**
     * Set when a profile card's member-list callback fires. The card is disabled then and enabled
     * again by the getEnableMembersButton observer, which checks isInitialized first because no
     * card may have been tapped yet.
     */
    lateinit var clickedProfileCard: CardView

    /**
     * Activity-scoped map view model. Its points flag schedules a map repaint here, and it
     * receives the bounds the camera is moved to and the current zoom.
     */
    private lateinit var mapViewVenueModel: MapViewModel

    lateinit var progressBar: FrameLayout
    lateinit var llChips: LinearLayout
    lateinit var tagsFlexBoxLayout: FlexboxLayout

    lateinit var eventContentNestedView: NestedScrollView


    lateinit var profilesRecycler: RecyclerView
    lateinit var accessPointsRecycler: RecyclerView
    lateinit var mapViewVenue: MapView
    /**
     * Created in enableLocationComponent when permissions are missing, then used by
     * onRequestPermissionsResult.
     */
    lateinit var permissionsManager: PermissionsManager
    /**
     * These stay null until the map is ready, so map work must wait until they are set.
     */
    var mapboxMap: MapboxMap? = null
    /**
     * Taken from the map only after location permissions are granted and a style is loaded. It
     * stays null otherwise, so every use goes through ?.
     */
    private var locationComponent: LocationComponent? = null
    private var mapSnapshotter: MapSnapshotter? = null
    lateinit var ivVenueSnapshot: ImageView

    lateinit var ivWayPointIcon: ImageView
    /**
     * Colour resource for the scale bar text, chosen in onMapReady from the active style.
     */
    private var textColorId: Int = 0
    lateinit var wayPointIconFrame: FrameLayout
    /**
     * Latest event JSON, from attachEventData or from a successful getEventInfo response.
     * closeAreaCard hands it back to SearchResultViewModel, guarded by isInitialized because an
     * event may never have loaded.
     */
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

    var lineLoaded = false
    var symbolLoaded = false

    var foundPolygon = false

    /**
     * apiController wraps this handler. The four request types posted below carry tags, so
     * clearData can cancel pending requests by those tags.
     */
    private val service = BackendApiHandler()
    private val apiController = BackendAPIController(service)

    /**
     * Key the current event was loaded with, either "event_id" or "event_map_id". Share and member
     * actions switch to eventIdFromEventComingFromMap when it is "event_map_id".
     */
    var callBackType = ""

    /**
     * Set by the deep-link observer when the flag arrives true, and reset to false by clearData.
     */
    private var sourceFromDeepLinkEvent = false

    /**
     * Refreshed from FeedViewModel in setCommonData. It is compared with host, co-host and
     * attendee user ids to decide which action buttons show. A null id becomes an empty string.
     */
    private var loggedInUserId = ""


    private var pointsArray = ArrayList<String>()

    private var customPinJsonArray = ArrayList<JsonObject>()

    /**
     * Ids of the selected areas, one list per map layer: gid for most layers and uid for hunting
     * areas. They are filled while parsing selected_event_areas, checked by highlightEventAreas,
     * and cleared on reset.
     */
    internal var selectFromMapAccessPoints = ArrayList<String>()
    internal var selectFromMapLines = ArrayList<String>()
    internal var selectFromMapHuntingPL = ArrayList<String>()
    internal var selectFromMapPublicLandPG = ArrayList<String>()
    internal var selectFromMapParkingPLCP = ArrayList<String>()
    internal var selectFromMapFishingPG = ArrayList<String>()
    internal var selectFromMapHuntingAreas = ArrayList<String>()

    private var pointBitmapIdArray = ArrayList<String>()
    private var accessPointsArray = ArrayList<JsonObject>()
    private var pointBitmapFileArray = ArrayList<Bitmap>()

    private var customPinJsonEventArray = ArrayList<JsonObject>()
    private var pointBitmapIdEventArray = ArrayList<String>()
    private var pointBitmapFileEventArray = ArrayList<Bitmap>()

    /**
     * Maps each layer id to its selection list. addLayersToHashMap stores the same list objects as
     * values, so later clears of or additions to those lists show through this map.
     */
    private var eventLayersSelectFromMapHashmap = HashMap<String, ArrayList<String>>()
    private val lineFeatureList = ArrayList<Feature>()

    /**
     * Layer ids that highlightEventAreas walks in order. setCommonData appends six names on each
     * call, and clearData empties the list.
     */
    private var allEventlayerIDs = ArrayList<String>()

    /**
     * Backs profilesAdapter; notifyProfiles refills it with at most four attendee records.
     */
    private var profileJsonList = ArrayList<JsonObject>()
    private var hostsData = ArrayList<JsonObject>()
    private var photosData = ArrayList<JsonObject>()
    /**
     * contentData and typeList back contentAdapter together. loadEventInfo appends to both in the
     * same step, so index n in one matches index n in the other, and every load path clears both
     * together.
     */
    private var contentData = ArrayList<JsonObject>()
    private var videosData = ArrayList<JsonObject>()
    private var customImagesData = ArrayList<JsonObject>()
    private var customTextData = ArrayList<JsonObject>()
    private val typeList = ArrayList<groupFeedItemType>()


    /**
     * Id each response is matched against. For the event_id path it is the event's _id, but for a
     * map-opened event it is the event_map_id value, which is why the two paths compare different
     * response fields.
     */
    private var eventId = ""

    /**
     * Server _id of an event opened from the map, copied from the getEventInfo response. Going,
     * interested and cancel calls prefer it whenever it is non-empty; clearData empties it.
     */
    var eventIdFromEventComingFromMap = ""
    private var eventName = ""
    /**
     * True when the event JSON was handed in directly through attachEventData. loadEventInfo then
     * skips showTypes, and loadEventCoverUsingURL skips the delayed map-layer update.
     */
    var loadPreviousScreenData = false
    /**
     * Host user id from the latest response. The host card, the host name texts and the host list
     * all open this user's profile through FeedViewModel.
     */
    private var hostID = ""
    private var i: Int = 0


    /**
     * Receives Facebook share results: onActivityResult forwards results to it, and
     * showFBShareDialog registers its callback with it.
     */
    private val callbackManager = CallbackManager.Factory.create()

    /**
     * Going and interested counts joined by a comma for the members sheet; for example, 12 going
     * and 3 interested give "12,3".
     */
    private  var goingInterestedCount = ""
    /**
     * Name of the screen that opened this event, set by an observer. closeAreaCard uses it to pick
     * the sheet to reopen and then empties it.
     */
    private var sourceFrom = ""


    private var currentIndex = 0
    /**
     * Starts Mapbox, inflates and binds the views, creates the adapters, and wires the view-model
     * observers and click listeners. If Mapbox cannot start it returns null, leaving the fragment
     * with no view and mapViewVenue unassigned, which is why the lifecycle overrides check
     * isInitialized.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        try {
            // Mapbox needs its instance and access token before a MapView is inflated from the
            // layout below; a failure here shows the exception message in a toast.
            Mapbox.getInstance(
                requireContext(),
                getString(R.string.mapbox_access_token)
            )
        } catch (e: Exception) {
            Toast.makeText(
                requireActivity(),
                "Failed to instantiate MapBox. ${e.message}",
                Toast.LENGTH_SHORT
            ).show()
            return null
        }

        val view = inflater.inflate(R.layout.fragment_new_events_detail, container, false)

        mapViewVenue = view.findViewById(R.id.mapViewVenue)
        // A MapView must receive the host's lifecycle calls. This onCreate is matched by the
        // forwarding in onStart through onDestroyView.
        mapViewVenue.onCreate(savedInstanceState)
        // The map is prepared asynchronously and onMapReady stores it later. Until then mapboxMap
        // is null and the null-checked map calls elsewhere do nothing.
        mapViewVenue.getMapAsync(this)

        ivCloseBtn = view.findViewById(R.id.ivCloseBtn)
        // All three view models come from the activity's provider, so they are the same instances
        // the other sheets use.
        feedViewModel =
            ViewModelProvider(requireActivity()).get(FeedViewModel::class.java)
        searchResultViewModel =
            ViewModelProvider(requireActivity()).get(SearchResultViewModel::class.java)
        mapViewVenueModel = ViewModelProvider(requireActivity()).get(MapViewModel::class.java)

        progressBar = view.findViewById(R.id.progressBar)
        tvEventName = view.findViewById(R.id.tvAreaName)
        llChips = view.findViewById(R.id.llChips)
        llMaps = view.findViewById(R.id.llMaps)
        rvHosts = view.findViewById(R.id.rvHosts)

        llNote = view.findViewById(R.id.llNote)
        cvHostList = view.findViewById(R.id.cvHostList)
        tvNote = view.findViewById(R.id.tvNote)
        tvDetails = view.findViewById(R.id.tvDetails)
        ivLoader = view.findViewById(R.id.ivLoader)
        eventContentNestedView = view.findViewById(R.id.eventContentNestedView)

        cvHost = view.findViewById(R.id.cvHost)
        ivCover = view.findViewById(R.id.ivCover)

        btnGoing = view.findViewById(R.id.btnGoing)
        tvHost = view.findViewById(R.id.tvHost)
        ivHost = view.findViewById(R.id.ivHostList)
        ivHostProf = view.findViewById(R.id.ivHostProf)
        btnInterestedPopup = view.findViewById(R.id.btnInterestedPopup)
        hostActionContainer = view.findViewById(R.id.hostActionContainer)
        llLayout = view.findViewById(R.id.llLayout)
        wayPointIconFrame = view.findViewById(R.id.wayPointIconFrameEvent)
        ivWayPointIcon = view.findViewById(R.id.ivWayPointIcon)

        tvDate = view.findViewById(R.id.tvDate)
        profilesRecycler = view.findViewById(R.id.profilesRecycler)
        tvAddress = view.findViewById(R.id.tvAddress)
        overlayViewEvent = view.findViewById(R.id.overlayViewEvent)
        accessPointsRecycler = view.findViewById(R.id.accessPointsRecycler)
        tagsFlexBoxLayout = view.findViewById(R.id.tagsFlexBoxLayout)
        llAccessPoint = view.findViewById(R.id.llAccessPoint)
        tvHostInitial = view.findViewById(R.id.tvHostInitialList)
        tvHostInitialP = view.findViewById(R.id.tvHostInitialP)
        tvHostName = view.findViewById(R.id.tvHostName)
        tvGoingCount = view.findViewById(R.id.tvGoingCount)
        tvType = view.findViewById(R.id.tvType)
        tvInterestedCount = view.findViewById(R.id.tvInterestedCount)
        tvSharedCount = view.findViewById(R.id.tvSharedCount)
        btnGoingPopup = view.findViewById(R.id.btnGoingPopup)

        btnInterested = view.findViewById(R.id.btnInterested)
        btnEditEvent = view.findViewById(R.id.btnEditEvent)
        btnViewMembers = view.findViewById(R.id.btnViewMembers)
        btnViewMembersAll = view.findViewById(R.id.btnViewMembersAll)
        llSave = view.findViewById(R.id.llSave)
        llAddNote = view.findViewById(R.id.llAddNote)
        llShare = view.findViewById(R.id.llShare)
        tvReport = view.findViewById(R.id.tvReport)
        contentRecycler = view.findViewById(R.id.contentRecycler)
        ivVenueSnapshot = view.findViewById(R.id.ivVenueSnapshot)

        // Must run before any observer fires, because setCommonData and the loaders call
        // notifyDataSetChanged on these lateinit adapters.
        configureAndAttachAdapter()

        // Glide plays the animated loader drawable in ivLoader.
        val builder: RequestBuilder<Drawable?> =
            Glide.with(requireContext()).load(R.drawable.loader)
        builder.into(ivLoader)



        // Each true emission schedules a map repaint one second later through
        // updateCustomEventPinsLayer.
        mapViewVenueModel.getEventsPointsShowFlag().observe(
            viewLifecycleOwner
        ) { aBoolean ->
            if (aBoolean) {
                updateCustomEventPinsLayer()
            }
        }

        // An event JSON handed in from another screen is shown without a first fetch:
        // setCommonData resets the screen, then attachEventData fills it from the object.
        searchResultViewModel.getInitFromAccessPoint().observe(viewLifecycleOwner) { eventData ->
            if (!eventData.isNullOrEmpty()) {
                setCommonData("event_id")
                attachEventData(eventData)
            }
        }

        // A non-empty event id triggers a fresh fetch keyed by event_id. eventId is stored before
        // the request so the response's _id can be matched against it.
        searchResultViewModel.getInitFromEvents().observe(viewLifecycleOwner) { eventId ->
            if (eventId.length > 0) {
                setCommonData("event_id")
                this.eventId = eventId.toString()
                sendGetEventInfoRequestToServer("event_id", eventId.toString())
            }
        }

        // The observer is bound to the view's lifecycle, so it stops receiving updates once this
        // view is destroyed.
        searchResultViewModel.getSourceFromDeepLinkEventsFlag()
            .observe(viewLifecycleOwner) { isSourceFromDeepLink ->
                if (isSourceFromDeepLink) {
                    sourceFromDeepLinkEvent = isSourceFromDeepLink
                }
            }

        // Remembers where the event was opened from, for closeAreaCard. Empty values are ignored,
        // so an earlier source stays until it is used and reset.
        searchResultViewModel.getEventDetailsFromSource().observe(viewLifecycleOwner) { source ->
            if (source.isNotEmpty()) {
                sourceFrom = source
            }
        }

        // Result of sharing the event as a feed post, started from showSharePostPopup, which
        // showed the progress bar. A code of 0 means success and any other non-null value shows
        // the error toast.
        feedViewModel.getShareEventAsFeedSuccessCodeForEventsScreen()
            .observe(viewLifecycleOwner) { statusCode ->
                if (statusCode != null) {
                    // Hide the progress bar
                    progressBar.visibility = View.GONE

                    // On success the timeline, the discover feeds and the user's own feed profile
                    // are refetched so the new post can appear in them.
                    if (statusCode == 0) {
                        // Send requests to refresh timeline post data, discover feeds, and user profile
                        feedViewModel.sendGetRecentTimeLineFeedsRequestToServer("")
                        feedViewModel.sendGetDiscoverFeedsRequestToServer(
                            "discoverAllFeedsRequest",
                            ""
                        )
                        feedViewModel.sendGetMyFeedProfileDataRequestToServer("")

                        // Show success message
                        Toast.makeText(
                            requireContext(),
                            resources.getString(R.string.event_share_success),
                            Toast.LENGTH_LONG
                        ).show()
                    } else {
                        // Show error message
                        Toast.makeText(
                            requireContext(),
                            resources.getString(R.string.event_share_error),
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }



        // For Map Screen Points.
        searchResultViewModel.getInitFromEventsFromMap().observe(viewLifecycleOwner) { eventId ->
            if (!eventId.isNullOrEmpty() && this.eventId != eventId.toString()) {
                // Emissions equal to the id already shown are skipped. A new id is stored as
                // eventId and fetched with the event_map_id key, so the response is matched on its
                // event_map_id field rather than its _id.
                this.eventId = eventId.toString()
                loadPreviousScreenData = false
                callBackType = "event_map_id"
                setCommonData("event_map_id")
                sendGetEventInfoRequestToServer("event_map_id", eventId.toString())
            }
        }

        // Re-enable the member buttons
        feedViewModel.getEnableMembersButton().observe(viewLifecycleOwner) { status ->
            if (status) {
                btnViewMembers.isEnabled = true
                btnViewMembersAll.isEnabled = true
                // clickedProfileCard is assigned only after a profile card tap, so this guard
                // keeps the observer from reading an uninitialised lateinit.
                if (::clickedProfileCard.isInitialized) {
                    clickedProfileCard.isEnabled = true
                }
            }
        }

        btnGoingPopup.setOnClickListener {
            // The popup button is disabled while its sheet is open. Each of the sheet's three
            // exits enables both popup buttons again, and the sheet cannot be dismissed any other
            // way.
            btnGoingPopup.isEnabled = false
            showGroupMemberClickPopup("GO")
        }

        btnInterestedPopup.setOnClickListener {
            btnInterestedPopup.isEnabled = false
            showGroupMemberClickPopup("IT")
        }

        // To send user to mail for query.
        tvReport.setOnClickListener {
            // Hands a fixed support address and subject to Util.startEmailIntent.
            Util.startEmailIntent(
                requireContext(),
                "support@mail.example",
                "Feedback about FarWide on Android"
            )
        }

        // go button
        btnGoing.setOnClickListener {
            // Marks the user as going to the current event; callGoingAPI picks the map _id when
            // one is set.
            callGoingAPI("")
        }

        btnViewMembersAll.setOnClickListener {
            callViewAllMembers()
        }

        btnViewMembers.setOnClickListener {
            callViewAllMembers()
        }

        // edit event sheet
        btnEditEvent.setOnClickListener {
            showEditEventPopupSheet()
        }

        // call add note popup
        llAddNote.setOnClickListener {
            showEditNotePopupSheet()
        }

        // call save event popup
        llSave.setOnClickListener {
            showSaveEventPopupSheet()
        }


        // The host card, both host name texts and the host list card all open the profile of
        // hostID, which stays empty until a response sets it.
        cvHost.setOnClickListener {
            feedViewModel.setClickedUserFromEventsDetailsWithUserID(hostID)
        }


        // On clicks of host name for profile
        tvHostName.setOnClickListener {
            feedViewModel.setClickedUserFromEventsDetailsWithUserID(hostID)
        }
        tvHost.setOnClickListener {
            feedViewModel.setClickedUserFromEventsDetailsWithUserID(hostID)
        }


        // On clicks of host list card for profile
        cvHostList.setOnClickListener {
            feedViewModel.setClickedUserFromEventsDetailsWithUserID(hostID)
        }

        // call interested api.
        btnInterested.setOnClickListener {
            callInterestedAPI("")
        }

        // close button
        ivCloseBtn.setOnClickListener {
            // Returns to the previous sheet and resets this screen.
            closeAreaCard()
        }

        // call share popup
        llShare.setOnClickListener {
            showSharePostPopup()
        }

        return view
    }
    /**
     * Bottom sheet with three share options for the current event. The id is
     * eventIdFromEventComingFromMap for a map-opened event and eventId otherwise, captured when
     * the sheet opens.
     */
    private fun showSharePostPopup() {
        var newEventIdTOShare = eventId
        if (callBackType == "event_map_id"){
            newEventIdTOShare = eventIdFromEventComingFromMap
        }

        val layout = layoutInflater.inflate(R.layout.share_event_popup_layout, null)
        val bottomSheetDialog = BottomSheetDialog(requireContext(), R.style.BottomSheetDialog)
        bottomSheetDialog.setContentView(layout)

        val tvEName = layout.findViewById<TextView>(R.id.tvEName)
        tvEName.text = eventName

        val btnSharePost = layout.findViewById<MaterialButton>(R.id.btnSharePost)
        val btnShareOnFb = layout.findViewById<MaterialButton>(R.id.btnShareOnFb)
        val btnShareWithFriends = layout.findViewById<MaterialButton>(R.id.btnShareWithFriends)
        val ivCloseBtn = layout.findViewById<ImageView>(R.id.ivCloseBtn)

        btnSharePost.setOnClickListener {
            // Posts the event as a feed item. The progress bar shown next is hidden by the
            // share-result observer in onCreateView.
            feedViewModel.sendShareEventAsFeedRequestToServer(newEventIdTOShare)
            bottomSheetDialog.dismiss()
            progressBar.visibility = View.VISIBLE
        }

        btnShareOnFb.setOnClickListener {
            bottomSheetDialog.dismiss()
            // Facebook and friends sharing go through the same confirm sheet; the mode string
            // picks the final action there.
            showShareFBConfirmPopup(newEventIdTOShare, "FB")
        }

        btnShareWithFriends.setOnClickListener {
            bottomSheetDialog.dismiss()
            showShareFBConfirmPopup(newEventIdTOShare, "FRIENDS")
        }

        ivCloseBtn.setOnClickListener { bottomSheetDialog.dismiss() }
        // The sheet cannot be dismissed by back press or an outside tap, so it closes only through
        // the close icon or one of the options.
        bottomSheetDialog.setCancelable(false)
        bottomSheetDialog.show()
    }

    /**
     * Confirm sheet with an editable, pre-filled invitation. The link puts the event id and the
     * name in its path with spaces turned into %20, so a name like "Deer Camp" becomes
     * "Deer%20Camp". The date is taken from whatever tvDate shows at that moment.
     */
    private fun showShareFBConfirmPopup(eventIdTOShare : String, mode: String) {
        val url = "https://search.outdoorapp.example/event/${eventIdTOShare}/${eventName.replace(" ", "%20").trim()}"
        val msgTOShare =
            "Hi,\nI am going to this event and thought it would be fun for us to go together.\n\n" +
                    "Event Name - $eventName\n" +
                    "Time - ${tvDate.text.toString()}"

        val layout = layoutInflater.inflate(R.layout.share_fb_confirm_popup_layout, null)
        val bottomSheetDialog = BottomSheetDialog(requireContext(), R.style.BottomSheetDialog)
        bottomSheetDialog.setContentView(layout)

        // The layout's default icon is kept for Facebook; friends mode swaps in the
        // share-with-friends image.
        if(mode != "FB") {
            val ivFB = layout.findViewById<ImageView>(R.id.ivFB)
            ivFB.setImageDrawable(resources.getDrawable(R.drawable.share_with_friends))
        }

        val tvMsg = layout.findViewById<EditText>(R.id.tvMsg)
        tvMsg.setText(msgTOShare)

        val tvEName = layout.findViewById<TextView>(R.id.tvEName)
        tvEName.text = eventName

        val btnShare = layout.findViewById<MaterialButton>(R.id.btnShare)
        val ivCloseBtn = layout.findViewById<ImageView>(R.id.ivCloseBtn)

        btnShare.setOnClickListener {
            bottomSheetDialog.dismiss()
            if (mode == "FB") {
                // The edited message is read when the button is tapped. Facebook gets the message
                // plus the link as the quote, and the link alone as the content URL.
                showFBShareDialog(eventIdTOShare, layout.findViewById<EditText>(R.id.tvMsg).text.toString() + "\n" + url, url)
            } else {
                // Friends mode hands the edited text to the system share sheet, which appends its
                // own URL line.
                shareEventUrl(eventIdTOShare, eventName, layout.findViewById<EditText>(R.id.tvMsg).text.toString())
            }
        }

        ivCloseBtn.setOnClickListener { bottomSheetDialog.dismiss() }
        bottomSheetDialog.setCancelable(false)
        bottomSheetDialog.show()
    }

    /**
     * Shows the Facebook share dialog for a link, with a fixed hashtag, but only when ShareDialog
     * reports that link content can be shown; otherwise nothing happens.
     */
    private fun showFBShareDialog(eventIdTOShare : String, shareMessage: String, url: String) {
        if (ShareDialog.canShow(ShareLinkContent::class.java)) {
            val shareDialog = ShareDialog(this)
            val content = ShareLinkContent.Builder()
                .setContentUrl(Uri.parse(url)).setQuote(shareMessage).setShareHashtag(
                    ShareHashtag.Builder().setHashtag("#exampleoutdoors").build()
                ).build()

            shareDialog.show(content)
            // Results reach this callback through callbackManager, which onActivityResult feeds.
            shareDialog.registerCallback(
                callbackManager,
                object : FacebookCallback<Sharer.Result> {
                    override fun onSuccess(result: Sharer.Result?) {
                        Toast.makeText(
                            requireContext(),
                            "Shared on Facebook successfully!!",
                            Toast.LENGTH_SHORT
                        ).show()
                    }

                    // Cancelling the share shows nothing.
                    override fun onCancel() {
                    }

                    override fun onError(error: FacebookException) {
                        Toast.makeText(requireContext(), "Error", Toast.LENGTH_SHORT).show()
                    }
                })
        }

    }

    /**
     * Forwarding to callbackManager is what lets the Facebook SDK deliver share results to the
     * callback registered in showFBShareDialog.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        callbackManager.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Opens the members sheet for the current event. Both member buttons are disabled first and
     * stay disabled until the getEnableMembersButton observer receives true.
     */
    private fun callViewAllMembers() {
        val newEventIdTOShare =
            if (callBackType == "event_map_id") eventIdFromEventComingFromMap else eventId

        btnViewMembers.isEnabled = false
        btnViewMembersAll.isEnabled = false

        // The members sheet reads the event id, the reset flags and the counts from the view
        // models, so they are all set before the members request is sent and the sheet is
        // expanded.
        searchResultViewModel.setInitFromEventsDetailsID(newEventIdTOShare)
        goingInterestedCount = "${tvGoingCount.text},${tvInterestedCount.text}"
        feedViewModel.setAttachEventMemAdapter(true)
        feedViewModel.setResetEventMemData(true)
        feedViewModel.setEventGoingInterestedCounts(goingInterestedCount)
        feedViewModel.sendGetEventMembersRequestToServer(newEventIdTOShare)

        navigateToEventMembers()
    }

    /**
     * Resets the screen before a new event loads. It records the load key, hides the host actions,
     * popups, map and address, clears the data lists, and refreshes the four adapters so no rows
     * from the previous event remain. It then scrolls to the top and shows the progress bar.
     * eventIdFromEventComingFromMap is left as it is; clearData resets that.
     */
    private fun setCommonData(jsonKeyEventId: String) {
        // These layer ids are appended on every call rather than replaced; clearData empties the
        // list.
        allEventlayerIDs.add("Fishing Area PL")
        allEventlayerIDs.add("Fishing Area PG")
        allEventlayerIDs.add("Hunting Areas PL")
        allEventlayerIDs.add("Public Land PG")
        allEventlayerIDs.add("Hunting Areas")
        allEventlayerIDs.add("Public Hunting Sites PGCP")

        // A null user id becomes an empty string, which matches no non-empty host or attendee id.
        loggedInUserId = feedViewModel.getUserId() ?: ""
        loadPreviousScreenData = false
        callBackType = jsonKeyEventId

        hostActionContainer.visibility = View.GONE
        btnGoingPopup.visibility = View.GONE
        btnInterestedPopup.visibility = View.GONE
        llAccessPoint.visibility = View.GONE
        tvAddress.text = ""
        btnViewMembersAll.visibility = View.VISIBLE

        llMaps.visibility = View.GONE

        progressBar.visibility = View.VISIBLE
        btnGoingPopup.visibility = View.GONE
        btnInterestedPopup.visibility = View.GONE

        contentData.clear()
        accessPointsArray.clear()
        profileJsonList.clear()
        hostsData.clear()
        typeList.clear()

        customPinJsonArray.clear()
        selectFromMapHuntingPL.clear()
        selectFromMapPublicLandPG.clear()
        selectFromMapParkingPLCP.clear()
        selectFromMapLines.clear()
        selectFromMapFishingPG.clear()
        selectFromMapHuntingAreas.clear()
        selectFromMapAccessPoints.clear()

        pointBitmapFileEventArray.clear()
        customPinJsonEventArray.clear()

        // The adapters hold these same lists, so notifying after the clears empties the visible
        // rows.
        contentAdapter.notifyDataSetChanged()
        profilesAdapter.notifyDataSetChanged()
        accessPointsAdapter.notifyDataSetChanged()
        hostsAdapter.notifyDataSetChanged()
        eventContentNestedView.scrollTo(0, 0)
    }

    /**
     * Expands the event members sheet if one is registered under its name in Util, disables
     * swiping on it and updates bottom-nav visibility for it. If no sheet is registered nothing
     * happens.
     */
    private fun navigateToEventMembers() {
        val eventMembersBottomSheet = Util.getVal(Util.FarwideBottomSheets.EVENT_MEMBERS_BOTTOMSHEET.sheetName)
        if (eventMembersBottomSheet != null) {
            val bottomSheet = (eventMembersBottomSheet as CustomBottomSheet)
            bottomSheet.setSwipeEnabled(false)
            bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED)
            Util.setBottomNavVisibility(Util.FarwideBottomSheets.EVENT_MEMBERS_BOTTOMSHEET.sheetName)
        }
    }
    /**
     * Informational sheet about editing an event, with its title and text from resources and a
     * cancel action that closes it; it cannot be dismissed any other way.
     */
    private fun showEditEventPopupSheet(){
        val view = layoutInflater.inflate(R.layout.custom_add_event_popup, null)
        val dialog = BottomSheetDialog(requireContext(), R.style.BottomSheetDialog)
        val tvText = view.findViewById<TextView>(R.id.tvText)
        tvText.text = resources.getString(R.string.str_edit_event_text)

        val tvTitle = view.findViewById<TextView>(R.id.tvTitle)
        tvTitle.text = resources.getString(R.string.str_edit_event)

        dialog.setContentView(view)
        val cancel = view.findViewById<TextView>(R.id.tvCancel)
        cancel.setOnClickListener { dialog.dismiss() }
        dialog.setCancelable(false)
        dialog.show()
    }

    /**
     * Shown after a successful going or interested call; its share option opens showSharePostPopup
     * and closes this sheet.
     */
    private fun showSharePopupSheet(){
        val view = layoutInflater.inflate(R.layout.custom_share_event_popup, null)
        val dialog = BottomSheetDialog(requireContext(), R.style.BottomSheetDialog)
        dialog.setContentView(view)
        val shareEvent = view.findViewById<TextView>(R.id.tvShareEvent)
        shareEvent.setOnClickListener {
            showSharePostPopup()
            dialog.dismiss()
        }
        val cancel = view.findViewById<TextView>(R.id.tvCancelEvent)
        cancel.setOnClickListener { dialog.dismiss() }
        dialog.setCancelable(false)
        dialog.show()
    }

    private fun shareEvent(){
        if(callBackType == "event_map_id") {
            if(eventIdFromEventComingFromMap.isNotEmpty()){
                eventName.length
            }
        }else{
            if(eventId.isNotEmpty()){
                eventName.length
            }
        }
    }

    /**
     * Alert with a title from resources and an OK button that closes it; it cannot be dismissed
     * any other way.
     */
    private fun showEditNotePopupSheet(){
        val builder: AlertDialog.Builder = AlertDialog.Builder(requireActivity())
        builder.setTitle(resources.getString(R.string.str_save_event_popup))
        builder.setCancelable(false)
        builder.setNegativeButton(R.string.str_ok) { dialogInterface, _ -> dialogInterface.dismiss() }
        val dialog: AlertDialog = builder.create()
        dialog.show()
    }

    /**
     * Builds an alert with the same title string and OK button as showEditNotePopupSheet.
     */
    private fun showSaveEventPopupSheet(){
        val builder: AlertDialog.Builder = AlertDialog.Builder(requireActivity())
        builder.setTitle(resources.getString(R.string.str_save_event_popup))
        builder.setCancelable(false)
        builder.setNegativeButton(R.string.str_ok) { dialogInterface, _ -> dialogInterface.dismiss() }
        val dialog: AlertDialog = builder.create()
        dialog.show()
    }

    /**
     * Posts goingToEvent for the current event, using the map _id whenever it is non-empty. The
     * overlay and progress bar block the screen until the failure branches here, or the refetch in
     * sendGetEventInfoRequestToServerAfterGoing, hide them.
     */
    private fun callGoingAPI(popup: String) {

        overlayViewEvent.visibility = View.VISIBLE
        progressBar.visibility = View.VISIBLE

        var id = eventId

        if (eventIdFromEventComingFromMap.isNotEmpty())
            id = eventIdFromEventComingFromMap

        val param = mutableMapOf<String, String>(
            "cmd" to "goingToEvent",
            "event_id" to id
        )
        apiController.post("event", param,"goingToEvent"){
            // errorCode defaults to -1 when missing, and that counts as a failure.
            val jsonObject = Util.convertStringToJson(it)
            try {
                val errorCode = Util.getIntFromJsData(jsonObject, "errorCode",-1)
                if (errorCode == 0)
                {
                    // On success the going popup replaces the request buttons. Activities, event
                    // counts and the timeline are then refreshed and the share prompt is shown.
                    btnGoingPopup.visibility = View.VISIBLE
                    btnInterestedPopup.visibility = View.GONE

                    val requestLayout =
                        requireView().findViewById<ConstraintLayout>(R.id.requestActionsContainer)
                    requestLayout.visibility = View.GONE

                    feedViewModel.sendGetUserAllEventActivities()
                    sendGetEventInfoRequestToServerAfterGoing(id)
                    feedViewModel.sendGetRecentTimeLineFeedsRequestToServer("")
                    showSharePopupSheet()
                }else{
                    progressBar.visibility = View.GONE
                    overlayViewEvent.visibility = View.GONE
                }
            }catch (e:Exception){
                // A response that cannot be parsed still releases the overlay and the progress
                // bar.
                progressBar.visibility = View.GONE
                overlayViewEvent.visibility = View.GONE
            }
        }
    }

    /**
     * Refetches the event after a going, interested or cancel change. It updates only
     * eventDataFromList, the counts and the attendee avatars; text, content and map are left as
     * they are. A missing or non-numeric total makes toInt throw, and the catch then releases the
     * overlay.
     */
    private fun sendGetEventInfoRequestToServerAfterGoing(goingEventId:String) {
        val params = mutableMapOf<String, String>(
            "cmd" to "getEventInfo",
            "event_id" to goingEventId,
        )
        apiController.post("event", params, "getEventInfo"){
            val jsonObj = Util.convertStringToJson(it)
            try {
                val errorCode = Util.getIntFromJsData(jsonObj, "errorCode", -1)

                if (errorCode == 0) {
                    val dataObject = Util.getJsonObjectFromJsData(jsonObj, "data")
                    eventDataFromList = dataObject
                    val eventActivity =
                        Util.getJsonArrayFromJsData(dataObject, "event_activity")

                    // Negative totals are shown as 0; for example, -1 going displays "0", and
                    // goingInterestedCount uses the clamped values.
                    var totalGoing = Util.getStringFromJsData(dataObject,
                        arrayListOf("total_going"),"").toInt()
                    var totalInterested = Util.getStringFromJsData(dataObject,
                        arrayListOf("total_interest"),"").toInt()
                    var gCount = ""
                    var inCount = ""

                    if(totalGoing < 0)totalGoing = 0
                    if(totalInterested < 0)totalInterested = 0

                    gCount = totalGoing.toString()
                    inCount = totalInterested.toString()

                    tvGoingCount.text = totalGoing.toString()
                    tvInterestedCount.text = totalInterested.toString()
                    goingInterestedCount = "$gCount,$inCount"

                    // notifyProfiles also decides which popup button shows for the logged-in user.
                    notifyProfiles(eventActivity)

                    progressBar.visibility = View.GONE
                    overlayViewEvent.visibility = View.GONE
                } else {
                    progressBar.visibility = View.GONE
                    overlayViewEvent.visibility = View.GONE
                }
            } catch (e: Exception) {
                progressBar.visibility = View.GONE
                overlayViewEvent.visibility = View.GONE
            }
        }
    }

    /**
     * Same flow as callGoingAPI for interestedInEvent. On success the interested popup replaces
     * the request buttons and the same refreshes follow.
     */
    private fun callInterestedAPI(popup: String) {

        overlayViewEvent.visibility = View.VISIBLE
        progressBar.visibility = View.VISIBLE

        var id = eventId

        if (eventIdFromEventComingFromMap.isNotEmpty())
            id = eventIdFromEventComingFromMap

        val param = mutableMapOf<String, String>(
            "cmd" to "interestedInEvent",
            "event_id" to id
        )
        apiController.post("event", param,"interestedInEvent"){
            val jsonObject = Util.convertStringToJson(it)

            try {
                val errorCode = Util.getIntFromJsData(jsonObject, "errorCode",-1)

                if (errorCode == 0){
                    btnInterestedPopup.visibility = View.VISIBLE
                    btnGoingPopup.visibility = View.GONE

                    val requestLayout =
                        requireView().findViewById<ConstraintLayout>(R.id.requestActionsContainer)
                    requestLayout.visibility = View.GONE

                    feedViewModel.sendGetUserAllEventActivities()

                    sendGetEventInfoRequestToServerAfterGoing(id)
                    feedViewModel.sendGetRecentTimeLineFeedsRequestToServer("")
                    showSharePopupSheet()

                }else{
                    progressBar.visibility = View.GONE
                    overlayViewEvent.visibility = View.GONE
                }
            }catch (e:Exception){
                progressBar.visibility = View.GONE
                overlayViewEvent.visibility = View.GONE
            }
        }
    }

    /**
     * Sheet for changing an existing response. With "GO" the options read not going and
     * interested; with "IT" they read going and not interested. The first option cancels when the
     * user is going and makes a going call otherwise; the second cancels when the user is
     * interested and makes an interested call otherwise.
     */
    private fun showGroupMemberClickPopup(status:String) {
        val popupView = layoutInflater.inflate(R.layout.events_details_going_popup, null)
        val dialog = BottomSheetDialog(requireContext(), R.style.BottomSheetDialog)

        dialog.setContentView(popupView)

        if (status == "GO"){
            val tvNotGoing = popupView.findViewById<TextView>(R.id.tvNotGoing)
            tvNotGoing.text = resources.getString(R.string.not_going)

            val tvInterested = popupView.findViewById<TextView>(R.id.tvInterested)
            tvInterested.text = resources.getString(R.string.interested)
        }else{
            val tvNotGoing = popupView.findViewById<TextView>(R.id.tvNotGoing)
            tvNotGoing.text = resources.getString(R.string.str_going)

            val tvInterested = popupView.findViewById<TextView>(R.id.tvInterested)
            tvInterested.text = resources.getString(R.string.not_interested)
        }

        val tvNotGoing = popupView.findViewById<TextView>(R.id.tvNotGoing)
        tvNotGoing.setOnClickListener {
            btnGoingPopup.isEnabled = true
            btnInterestedPopup.isEnabled = true
            if (status == "GO")
                callCancelEventAPI("GO")
            else
                callGoingAPI(popupView.findViewById<TextView>(R.id.tvNotGoing).text.toString())
            dialog.dismiss()
        }

        val tvInterested = popupView.findViewById<TextView>(R.id.tvInterested)
        tvInterested.setOnClickListener {
            btnGoingPopup.isEnabled = true
            btnInterestedPopup.isEnabled = true
            if (status == "IT")
                callCancelEventAPI("IT")
            else
                callInterestedAPI(popupView.findViewById<TextView>(R.id.tvInterested).text.toString())
            dialog.dismiss()
        }

        val cancel = popupView.findViewById<TextView>(R.id.tvCancel)
        cancel.setOnClickListener {
            btnGoingPopup.isEnabled = true
            btnInterestedPopup.isEnabled = true
            dialog.dismiss()
        }

        // The sheet cannot be dismissed any other way, so one of its three taps closes it, and
        // each of them enables both popup buttons again.
        dialog.setCancelable(false)
        dialog.show()
    }

    /**
     * Posts cancelEventActivity for the current event. The type picks which popup button to hide,
     * the request actions container is shown again for either type, and the refetch that follows
     * releases the overlay.
     */
    private fun callCancelEventAPI(type: String) {
        overlayViewEvent.visibility = View.VISIBLE
        progressBar.visibility = View.VISIBLE

        var eventIdSend = eventId
        if (eventIdFromEventComingFromMap.isNotEmpty()) {
            eventIdSend = eventIdFromEventComingFromMap
        }
        apiController.post(
            path = "event",
            params = mutableMapOf("cmd" to "cancelEventActivity", "event_id" to eventIdSend),
            requestTag = "cancelEventActivity",
            completionHandler = {
                val response = Util.convertStringToJson(it)
                try {
                    val errorCode = Util.getIntFromJsData(response, "errorCode", -1)
                    if (errorCode == 0) {
                        // "GO" hides the going popup; any other type hides the interested popup.
                        if (type == "GO") {
                            btnGoingPopup.visibility = View.GONE
                            val constRes: ConstraintLayout =
                                requireView().findViewById(R.id.requestActionsContainer)
                            constRes.visibility = View.VISIBLE

                        } else {
                            btnInterestedPopup.visibility = View.GONE
                            val constRes: ConstraintLayout =
                                requireView().findViewById(R.id.requestActionsContainer)
                            constRes.visibility = View.VISIBLE

                        }
                        feedViewModel.sendGetUserAllEventActivities()
                        sendGetEventInfoRequestToServerAfterGoing(eventIdSend)
                        feedViewModel.sendGetRecentTimeLineFeedsRequestToServer("")
                    } else {
                        progressBar.visibility = View.GONE
                        overlayViewEvent.visibility = View.GONE
                    }
                } catch (_: Exception) {
                }
            }
        )
    }

    /**
     * Sends plain text to the system share chooser, with "Join me for" and the event name as the
     * subject. An empty message gets a default invitation with the name, the date text and a link;
     * otherwise the link line is appended to the given message. Spaces in the name become %20 in
     * the link, and any exception is dropped.
     */
    private fun shareEventUrl(id: String, eventName: String, msg: String) {
        try {
            val sendIntent = Intent()
            sendIntent.action = Intent.ACTION_SEND
            sendIntent.type = "text/plain"
            val title = "Join me for $eventName"
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, title)
            var body = msg
            if (body.isEmpty()) {
                body = "\nHi,\n\nI am going to this event and thought it would be fun for us" +
                        " to go together.\n\n" +
                        "Event Name - $eventName\n" +
                        "Time - ${tvDate.text}\n" +
                        "URL - https://search.app.example/event/$id/${
                            eventName.replace(
                                " ",
                                "%20"
                            )
                        }\n"
            }
            else{
                body = msg + "\n" +
                        "URL - https://search.app.example/event/$id/${
                            eventName.replace(
                                " ",
                                "%20"
                            )
                        }\n"
            }
            sendIntent.putExtra(Intent.EXTRA_TEXT, body)
            startActivity(Intent.createChooser(sendIntent, "choose one"))
        } catch (_: Exception) {
        }
    }

    /**
     * Creates the four adapters over the fragment's lists and attaches them to their recyclers.
     * The adapters receive the list objects, so later clear, add and notifyDataSetChanged calls on
     * those lists change what the rows show.
     */
    private fun configureAndAttachAdapter() {
        // Placeholder entry for the "View All" tile
        videosData.add(
            Util.convertStringToJson(
                """
      {
        "_id": "0",
        "category": "View All",
        "count": 2
      }
    """.trimIndent()
            )
        )
        // The content adapter gets contentData together with typeList, the row types kept
        // index-aligned with it; its view-all callback does nothing.
        contentAdapter = EventsDetailsContentAdapter(requireContext(), contentData, typeList,
            onViewAllClick = {
            },
            onMediaClick = { content, position ->
                val arr = ArrayList<JsonObject>()
                for (i in content) {
                    // Media items are unwrapped into JsonObjects and sent to FeedViewModel along
                    // with the tapped position.
                    arr.add(i.jsonObject)
                }
                feedViewModel.setSelectedImagePos(position)
                feedViewModel.setFeedMediaList(arr)
            }
            )

        // Tapping an access point row has no effect.
        accessPointsAdapter = EventsDetailsScreenAccessPointsAdapter(requireContext()
            , accessPointsArray,
            {
            })
        // The first callback opens the tapped attendee's profile. The second opens the member list
        // and disables the tapped card until FeedViewModel's enable flag turns it back on.
        profilesAdapter = EventsDetailsScreenProfilesAdapter(
            requireContext(),
            profileJsonList,
            { membersData, customUserPicContainer ->
                val userID =
                    Util.getStringFromJsData(membersData, arrayListOf("user_id"), "")
                feedViewModel.setClickedUserFromEventsDetailsWithUserID(userID)

            },
            { membersData, customUserPicContainer ->
                clickedProfileCard = customUserPicContainer
                // Same id choice as callViewAllMembers: the map _id for a map-opened event,
                // eventId otherwise.
                var useDetailsID: String = if (callBackType == "event_map_id") {
                    eventIdFromEventComingFromMap
                } else {
                    eventId
                }
                goingInterestedCount = "${tvGoingCount.text},${tvInterestedCount.text}"
                searchResultViewModel.setInitFromEventsDetailsID(useDetailsID)
                clickedProfileCard.isEnabled = false
                feedViewModel.setAttachEventMemAdapter(true)
                feedViewModel.setResetEventMemData(true)
                feedViewModel.setEventGoingInterestedCounts(goingInterestedCount)
                this.feedViewModel.sendGetEventMembersRequestToServer(useDetailsID)
                navigateToEventMembers()
            })
        // Tapping a co-host opens that user's profile.
        hostsAdapter = EventsDetailsScreenHostsAdapter(requireContext(), hostsData, {
            val userID =
                Util.getStringFromJsData(it, arrayListOf("user_id"), "")
            feedViewModel.setClickedUserFromEventsDetailsWithUserID(userID)
        })

        contentRecycler.adapter = contentAdapter
        accessPointsRecycler.adapter = accessPointsAdapter
        profilesRecycler.adapter = profilesAdapter
        rvHosts.adapter = hostsAdapter
    }
    /**
     * Fills the screen from an event JSON handed in by another screen, with no fetch. It sets
     * loadPreviousScreenData, parses counts, tags, dates, the note, selected areas and GeoJSON
     * features, and then schedules the map highlight. Unlike the fetch paths it loads no hosts,
     * co-hosts, content, attendees or cover image.
     */
    private fun attachEventData(eventdata: JsonObject) {
        loadPreviousScreenData = true

        eventDataFromList = eventdata

        contentData.clear()
        typeList.clear()

        val name = getStringFromJsData(eventdata.jsonObject, arrayListOf("name"), "")
        eventId = getStringFromJsData(eventdata.jsonObject, arrayListOf("_id"), "")
        // The counts arrive as strings, and toInt throws on empty or non-numeric text.
        var goingCount = getStringFromJsData(eventdata.jsonObject, arrayListOf("total_going"), "").toInt()
        var sharedCount = getStringFromJsData(eventdata.jsonObject, arrayListOf("total_share"), "").toInt()
        var interestedCount = getStringFromJsData(eventdata.jsonObject, arrayListOf("total_interest"), "").toInt()

        val types = getJsonArrayFromJsData(eventdata.jsonObject, arrayListOf("type"))
        val summary = getStringFromJsData(eventdata.jsonObject, arrayListOf("summary"), "")

        val startTime = getStringFromJsData(eventdata.jsonObject, arrayListOf("start_time"), "")
        val endTime = getStringFromJsData(eventdata.jsonObject, arrayListOf("end_time"), "")

        val accessPointsGEOJSON = getJsonObjectFromJsData(eventdata.jsonObject,"access_points_geojson")
        val accessPointsGEOJSONProps =  getJsonObjectFromJsData(accessPointsGEOJSON,"properties")

        val notes = getJsonObjectFromJsData(eventdata.jsonObject,"notes")

        val selectedEventAreas = getJsonArrayFromJsData(eventdata.jsonObject,"selected_event_areas")

        // The note goes first into accessPointsArray, and its title is shown only if no note text
        // is set yet.
        if (notes.isNotEmpty() && notes.containsKey("title")) {
            accessPointsArray.add(notes)

            val noteTitle = getStringFromJsData(notes, arrayListOf("title"), "")

            if (tvNote.text.isEmpty()) {
                llNote.visibility = View.VISIBLE
                tvNote.text = noteTitle
            }
        }

        // Negative counts from the server are shown as 0.
        if (goingCount < 0) {
            goingCount = 0
        }

        if (interestedCount < 0) {
            interestedCount = 0
        }

        if (sharedCount < 0) {
            sharedCount = 0
        }

        view!!.findViewById<TextView>(R.id.tvAreaName).text = name
        eventName = name

        tvGoingCount.text = goingCount.toString()
        tvSharedCount.text = sharedCount.toString()
        tvInterestedCount.text = interestedCount.toString()

        tvDetails.text = summary
        llChips.removeAllViewsInLayout()

        // Each type element is a JSON string whose toString keeps the quotes, so they are
        // stripped; "\"H\"" becomes H, which addChipToFlexboxGroup shows as Hunting.
        for (currentType in types) {
            val type = currentType.toString().replace("\"", "")
            addChipToFlexboxGroup(type, tagsFlexBoxLayout)
        }

        // The date line is the start caption, a dash, then the end caption, both formatted by
        // Util.
        val dateStr: String =
            Util.getEventSlotTimeCaption(startTime) + " - " + Util.getEventSlotTimeCaption(
                endTime
            )

        tvDate.text = dateStr

        if (selectedEventAreas.size > 0) {

            for (currentItem in selectedEventAreas) {
                val caption = getStringFromJsData(currentItem.jsonObject, arrayListOf("caption"), "")
                val isAccessPoint = getBooleanFromJsonObject(currentItem.jsonObject, "isAccessPoint")

                val layerId = getStringFromJsData(currentItem.jsonObject, arrayListOf("layerId"), "")
                val gid = getStringFromJsData(currentItem.jsonObject, arrayListOf("gid"), "")
                val uid = getStringFromJsData(currentItem.jsonObject, arrayListOf("uid"), "")

                // Areas without a caption are skipped entirely, including their layer id.
                if (caption.isNotEmpty()) {
                    accessPointsArray.add(currentItem.jsonObject)

                    // Access point captions are added to the address line through setAccessPoints.
                    if (isAccessPoint) {
                        setAccessPoints(caption)
                    }
                    // Sorts the area id into the list for its layer. A captioned area with an
                    // unknown layer id still appears in the list rows but is not highlighted.
                    if (layerId == "Fishing Area PL") {
                        selectFromMapLines.add(gid)
                    } else if (layerId == "Public Hunting Sites PGCP") {
                        selectFromMapAccessPoints.add(gid)
                    } else if (layerId == "Fishing Area PG") {
                        selectFromMapFishingPG.add(gid)
                    } else if (layerId == "Hunting Areas PL") {
                        selectFromMapHuntingPL.add(gid)
                    } else if (layerId == "Public Land PG") {
                        selectFromMapPublicLandPG.add(gid)
                    } else if (layerId == "Trails, Roads & Parking PLCP") {
                        selectFromMapParkingPLCP.add(gid)
                    } else if (layerId == "Hunting Areas") {
                        // Hunting area uids may carry a "__" suffix; only the part before it is kept
                        if (uid.contains("__")) {
                            val huntAreaArray = uid.split("__")
                            // For example, a uid of "A12__x" keeps "A12"; with several separators
                            // only the first part is kept.
                            selectFromMapHuntingAreas.add(huntAreaArray[0])
                        } else {
                            selectFromMapHuntingAreas.add(uid)
                        }
                    }

                }

            }

            accessPointsRecycler.visibility = View.VISIBLE
            accessPointsAdapter.notifyDataSetChanged()

            // The layer map is published only when there are selected areas; with none, the view
            // model keeps whatever map it had before.
            addLayersToHashMap()

        }

        val eventGEOJSON = getJsonObjectFromJsData(eventdata.jsonObject,"event_geojson")
        // eventFeatures and eventLinesPolygons read the same features array. The view model gets
        // the full list, including features without a caption.
        var eventFeatures = getJsonArrayFromJsData(eventGEOJSON, "features")
        val eventLinesPolygons = getJsonArrayFromJsData(eventGEOJSON, "features")

        searchResultViewModel.setInitEventLinesPolygons(eventLinesPolygons)

        // Captioned features join accessPointsArray after the note and the selected areas, in that
        // order.
        if (eventFeatures.size > 0) {
            accessPointsRecycler.visibility = View.VISIBLE

            for (currentFeature in eventFeatures) {
                val properties = getJsonObjectFromJsData(currentFeature.jsonObject,"properties")
                val caption = getStringFromJsData(properties, arrayListOf("caption"), "")
                if (caption.isNotEmpty()) {
                    accessPointsArray.add(currentFeature.jsonObject)
                }
            }
        }

        accessPointsAdapter.notifyDataSetChanged()

        // Walks every feature again, this time only to collect access point captions from Point
        // geometries.
        val numberOfFeatures = eventLinesPolygons.size

        for (currentIndex in 0 until numberOfFeatures) {
            val feature = eventLinesPolygons[currentIndex].jsonObject
            val geometry = getJsonObjectFromJsData(feature, "geometry")
            val properties = getJsonObjectFromJsData(feature, "properties")

            val isAccessPoint = getBooleanFromJsonObject(properties, "isAccessPoint")
            val caption = getStringFromJsData(properties, arrayListOf("caption"), "")

            val type = getStringFromJsData(geometry,arrayListOf("type"), "")
            val coordinates = getJsonArrayFromJsData(geometry, "coordinates")

            // Access point captions are collected into the address line
            if (type == "Point" && isAccessPoint) {
                llAccessPoint.visibility = View.VISIBLE

                // Uses the same separator as setAccessPoints: "North Gate" followed by "Lot B"
                // gives "North Gate, Lot B".
                if (tvAddress.text.isEmpty()) {
                    tvAddress.text = caption
                } else {
                    tvAddress.text = tvAddress.text.toString() + ", " + caption
                }
            }
        }

        // Shows the map container and posts highlightEventAreas to run one second later.
        updateEventsLayersOnMap(eventdata.jsonObject)
    }


    /**
     * Maps each of the seven layer ids to its selection list and publishes the map through
     * SearchResultViewModel.
     */
    private fun addLayersToHashMap() {
        eventLayersSelectFromMapHashmap["Fishing Area PL"] = selectFromMapLines
        eventLayersSelectFromMapHashmap["Hunting Areas PL"] = selectFromMapHuntingPL
        eventLayersSelectFromMapHashmap["Trails, Roads & Parking PLCP"] = selectFromMapParkingPLCP
        eventLayersSelectFromMapHashmap["Public Land PG"] = selectFromMapPublicLandPG
        eventLayersSelectFromMapHashmap["Fishing Area PG"] = selectFromMapFishingPG
        eventLayersSelectFromMapHashmap["Hunting Areas"] = selectFromMapHuntingAreas
        eventLayersSelectFromMapHashmap["Public Hunting Sites PGCP"] = selectFromMapAccessPoints
        searchResultViewModel.setInitEventHashmap(eventLayersSelectFromMapHashmap)

    }


    /**
     * Fetches the event with eventId under the given key and fills co-hosts, counts, host name,
     * attendees and content rows, then highlights the selected areas and loads the cover and host
     * pictures. The response is applied only when its _id equals eventId; any other id releases
     * the overlay and changes nothing. Exceptions end in an empty catch.
     */
    internal fun callAPItoLoadRemainingData(key: String) {
        val params = mutableMapOf<String, String>()
        params["cmd"] = "getEventInfo"
        params[key] = eventId

        apiController.post("event", params, "getEventInfo") { responseStr ->
            val json = Util.convertStringToJson(responseStr)
            try {
                val errorCode = Util.getIntFromJsData(json, "errorCode", -1)
                if (errorCode == 0) {

                    val data = Util.getJsonObjectFromJsData(json, "data")

                    val respEventId = Util.getStringFromJsData(data, arrayListOf("_id"), "")

                    val totalGoing =
                        Util.getStringFromJsData(
                            data, arrayListOf("total_going"),

                            ""
                        )
                    val totalShare = Util.getStringFromJsData(
                        data, arrayListOf("total_share"),
                        ""
                    )

                    val totalInterest =
                        Util.getStringFromJsData(
                            data, arrayListOf("total_interest"),
                            ""
                        )


                    // toInt throws for empty or non-numeric totals, and that path ends in the
                    // catch at the bottom.
                    var intShare = totalShare.toInt();
                    var intInterest = totalInterest.toInt();
                    var intGoing = totalGoing.toInt();

                    if (eventId.contentEquals(respEventId)) {
                        //Successful Case

                        val cohosts = Util.getJsonArrayFromJsData(data, "cohosts")
                        if (cohosts.size > 0) {
                            rvHosts.visibility = View.VISIBLE
                            // Co-hosts are appended to hostsData. If the logged-in user is one of
                            // them, the host actions replace the view-all-members button.
                            for (i in 0 until cohosts.size) {
                                val obj = cohosts.get(i).jsonObject
                                hostsData.add(obj)

                                val hostUserId = Util.getStringFromJsData(obj, arrayListOf("user_id"), "")
                                if (loggedInUserId.contentEquals(hostUserId)) {
                                    hostActionContainer.visibility = View.VISIBLE
                                    btnViewMembersAll.visibility = View.GONE
                                }

                            }
                            hostsAdapter.notifyDataSetChanged()
                        } else {
                            rvHosts.visibility = View.GONE
                        }


                        // Negative counts are shown as 0.
                        if (intGoing < 0) {
                            intGoing = 0
                        }

                        if (intInterest < 0) {
                            intInterest = 0
                        }

                        if (intShare < 0) {
                            intShare = 0
                        }
                        tvGoingCount.setText(intGoing.toString())
                        tvSharedCount.setText(intShare.toString())
                        tvInterestedCount.setText(intInterest.toString())

                        val mainImageURL = Util.getStringFromJsData(
                            data, arrayListOf("main_img"), ""
                        )
                        val hostName = Util.getStringFromJsData(
                            data, arrayListOf("host", "name"), ""
                        )
                        val hostUserId =
                            Util.getStringFromJsData(data, arrayListOf("host", "user_id"), "")
                        hostID = hostUserId
                        if (loggedInUserId.contentEquals(hostUserId)) {
                            hostActionContainer.visibility = View.VISIBLE
                            btnViewMembersAll.visibility = View.GONE
                        }
                        val eventInfo = Util.getJsonArrayFromJsData(data, "event_info")
                        val eventActivity = Util.getJsonArrayFromJsData(data, "event_activity")
                        val types = Util.getJsonArrayFromJsData(data, arrayListOf("type"))




                        tvHostName.setText(hostName)
                        tvHostInitialP.setText(Util.getUserShortNameForProfilePicView(hostName))
                        tvHostInitial.setText(Util.getUserShortNameForProfilePicView(hostName))
                        tvHost.setText(hostName)


                        notifyProfiles(eventActivity)
                        val sectedEventsAreasFromMapArray =
                            Util.getJsonArrayFromJsData(data, "selected_event_areas")

                        // Pass the retrieved data into the loadEventInfo method.
                        // This will fill the info container with event details.
                        loadEventInfo(
                            eventInfo,
                            data,
                            types,
                            hostUserId,
                            mainImageURL,
                            tvEventName.text.toString(),
                            sectedEventsAreasFromMapArray
                        )

                        // Highlight the selected event areas; profiles load after the last one.

                        if (sectedEventsAreasFromMapArray.size > 0) {

                            // highlightEventAreas runs once per selected area with the same data,
                            // and profiles load once, at the last index; three areas give three
                            // highlight calls and one loadProfiles at index 2.
                            for (index in 0..sectedEventsAreasFromMapArray.size - 1) {

                                highlightEventAreas(data)

                                if (index == sectedEventsAreasFromMapArray.size - 1) {

                                    loadProfiles(hostUserId, mainImageURL, data)
                                    progressBar.visibility = View.GONE
                                    overlayViewEvent.visibility = View.GONE
                                }

                            }


                        } else {
                            loadProfiles(hostUserId, mainImageURL, data)
                            progressBar.visibility = View.GONE
                            overlayViewEvent.visibility = View.GONE
                        }

                    } else {
                        //Response belongs to another event
                        progressBar.visibility = View.GONE
                        overlayViewEvent.visibility = View.GONE

                    }


                } else {
                    //Error Case
                    progressBar.visibility = View.GONE
                    overlayViewEvent.visibility = View.GONE
                }

            } catch (e: Exception) {

            }

        }


    }


    // Requests the event info by the given key ("event_id" or a map id key) and fills the screen
    // with the returned data when it belongs to the event shown here.
    private fun sendGetEventInfoRequestToServer(
        from: String,
        idValue: String
    ) {
        // The key decides the match rule. With "event_id" the response _id must equal eventId;
        // otherwise the response's event_map_id must match, and the response _id is saved to
        // eventIdFromEventComingFromMap for later actions.
        val parameters = mutableMapOf<String, String>()
        parameters["cmd"] = "getEventInfo"
        parameters[from] = idValue
        apiController.post("event", parameters, "getEventInfo") { result ->
            val data = Util.convertStringToJson(result)
            try {
                if (Util.getIntFromJsData(data, "errorCode", -1) == 0) {

                    // Content rows and the type text are cleared before being rebuilt from this
                    // response.
                    contentData.clear()
                    typeList.clear()
                    tvType.text = ""

                    val resData = Util.getJsonObjectFromJsData(data, "data")

                    eventDataFromList = resData

                    val eventIdFetched = if (from.contentEquals("event_id")) {
                        Util.getStringFromJsData(resData, arrayListOf("_id"), "")
                    } else {
                        val eventMapIdFetched =
                            Util.getStringFromJsData(resData, arrayListOf("event_map_id"), "")
                        // This assignment happens before the match check below, so it is kept even
                        // when the response belongs to another event.
                        eventIdFromEventComingFromMap =
                            Util.getStringFromJsData(
                                resData,
                                arrayListOf("_id"),
                                ""
                            )
                        eventMapIdFetched
                    }

                    // A response for an event other than the one now shown only releases the
                    // overlay.
                    if (eventId == eventIdFetched) {

                        val eventMapId =
                            Util.getStringFromJsData(resData, arrayListOf("event_map_id"), "")
                        // The response's event_map_id is passed on to SearchResultViewModel before
                        // the rest of the screen is filled.
                        searchResultViewModel.setInitExploreHideEventIconOnClick(eventMapId)
                        val cohosts = Util.getJsonArrayFromJsData(resData, "cohosts")
                        val selectedEventAreas =
                            Util.getJsonArrayFromJsData(resData, "selected_event_areas")
                        val notes = Util.getJsonObjectFromJsData(resData, "notes")

                        // Here any non-empty notes object is listed, but its title is shown only
                        // when the key is present and no note text exists yet.
                        if (notes.isNotEmpty()) {
                            accessPointsArray.add(notes)

                            if (notes.containsKey("title") && tvNote.text.isEmpty()) {
                                val title =
                                    Util.getStringFromJsData(notes, arrayListOf("title"), "")
                                llNote.visibility = View.VISIBLE
                                tvNote.text = title
                            }

                        }

                        if (selectedEventAreas.size > 0) {

                            for (g in selectedEventAreas) {
                                val caption =
                                    Util.getStringFromJsData(
                                        g.jsonObject,
                                        arrayListOf("caption"),
                                        ""
                                    )
                                val isAccessPoint =
                                    Util.getBooleanFromJsonObject(g.jsonObject, "isAccessPoint")
                                val layerId =
                                    Util.getStringFromJsData(
                                        g.jsonObject,
                                        arrayListOf("layerId"),
                                        ""
                                    )
                                val gid =
                                    Util.getStringFromJsData(g.jsonObject, arrayListOf("gid"), "")
                                val uid =
                                    Util.getStringFromJsData(g.jsonObject, arrayListOf("uid"), "")

                                if (caption.isNotEmpty()) {
                                    accessPointsArray.add(g.jsonObject)

                                    if (isAccessPoint) {
                                        setAccessPoints(caption)
                                    }

                                    // Same layer sorting as attachEventData; layer ids not listed
                                    // fall through the when with no effect.
                                    when (layerId) {
                                        "Fishing Area PL" -> {
                                            selectFromMapLines.add(gid)
                                        }

                                        "Public Hunting Sites PGCP" -> {
                                            selectFromMapAccessPoints.add(gid)
                                        }

                                        "Fishing Area PG" -> {
                                            selectFromMapFishingPG.add(gid)
                                        }

                                        "Hunting Areas PL" -> {
                                            selectFromMapHuntingPL.add(gid)
                                        }

                                        "Public Land PG" -> {
                                            selectFromMapPublicLandPG.add(gid)
                                        }

                                        "Trails, Roads & Parking PLCP" -> {
                                            selectFromMapParkingPLCP.add(gid)
                                        }

                                        "Hunting Areas" -> {
                                            if (uid.contains("__")) {
                                                selectFromMapHuntingAreas.add(uid.split("__")[0])
                                            } else {
                                                selectFromMapHuntingAreas.add(uid)
                                            }
                                        }
                                    }
                                }
                            }
                            accessPointsRecycler.visibility = View.VISIBLE
                            accessPointsAdapter.notifyDataSetChanged()
                            addLayersToHashMap()

                        }


                        // Co-host handling matches callAPItoLoadRemainingData: rows are appended,
                        // and a match with the logged-in user shows the host actions.
                        if (cohosts.size > 0) {
                            rvHosts.visibility = View.VISIBLE
                            for (g in cohosts) {
                                hostsData.add(g.jsonObject)
                                val userId =
                                    Util.getStringFromJsData(
                                        g.jsonObject,
                                        arrayListOf("user_id"),
                                        ""
                                    )

                                if (loggedInUserId.contentEquals(userId)) {
                                    hostActionContainer.visibility = View.VISIBLE
                                    btnViewMembersAll.visibility = View.GONE
                                }
                            }
                            hostsAdapter.notifyDataSetChanged()
                        } else {
                            rvHosts.visibility = View.GONE
                        }
                        val eventName =
                            Util.getStringFromJsData(resData, arrayListOf("name"), "")
                        this.eventName = eventName
                        val mainImgURL =
                            Util.getStringFromJsData(resData, arrayListOf("main_img"), "")
                        val startTime =
                            Util.getStringFromJsData(resData, arrayListOf("start_time"), "")
                        val endTime =
                            Util.getStringFromJsData(resData, arrayListOf("end_time"), "")
                        val name = Util.getStringFromJsData(resData, arrayListOf("host", "name"), "")
                        val hostUserId =
                            Util.getStringFromJsData(resData, arrayListOf("host", "user_id"), "")

                        // The totals are parsed with toInt, so empty or non-numeric values throw
                        // into the empty catch below.
                        var totalGoing =
                            Util.getStringFromJsData(resData, arrayListOf("total_going"), "")
                                .toInt()
                        val totalShare =
                            Util.getStringFromJsData(resData, arrayListOf("total_share"), "")
                                .toInt()
                        var totalInterest =
                            Util.getStringFromJsData(resData, arrayListOf("total_interest"), "")
                                .toInt()
                        val summary =
                            Util.getStringFromJsData(resData, arrayListOf("summary"), "")


                        hostID = hostUserId

                        if (loggedInUserId.contentEquals(hostUserId)) {
                            hostActionContainer.visibility = View.VISIBLE
                            btnViewMembersAll.visibility = View.GONE
                        }


                        val eventInfo = Util.getJsonArrayFromJsData(resData, "event_info")
                        val eventActivity =
                            Util.getJsonArrayFromJsData(resData, "event_activity")

                        val eventGeoJson = Util.getJsonObjectFromJsData(resData, "event_geojson")
                        val eventGeoJsonFeatures =
                            Util.getJsonArrayFromJsData(eventGeoJson, "features")


                        searchResultViewModel.setInitEventLinesPolygons(
                            eventGeoJsonFeatures
                        )

                        // The content layout is made visible here as well as in onResume.
                        llLayout.visibility = View.VISIBLE

                        if (eventGeoJsonFeatures.size > 0) {
                            accessPointsRecycler.visibility = View.VISIBLE

                            for (g in eventGeoJsonFeatures) {
                                val properties =
                                    Util.getJsonObjectFromJsData(g.jsonObject, "properties")
                                val capt =
                                    Util.getStringFromJsData(properties, arrayListOf("caption"), "")


                                if (capt.isNotEmpty()) {
                                    accessPointsArray.add(g.jsonObject)

                                }
                            }

                        }

                        accessPointsAdapter.notifyDataSetChanged()

                        val eventType =
                            Util.getJsonArrayFromJsData(resData, arrayListOf("type"))


                        tvEventName.text = eventName
                        tvDate.text = Util.getEventSlotTimeCaption(startTime) + " - " +
                                Util.getEventSlotTimeCaption(endTime)
                        tvHostName.text = name
                        tvHostInitialP.text =
                            Util.getUserShortNameForProfilePicView(name)
                        tvHostInitial.text = Util.getUserShortNameForProfilePicView(name)
                        tvHost.text = name

                        // Negative totals are shown as 0, and goingInterestedCount is built from
                        // the clamped values.
                        if (totalGoing < 0) {
                            totalGoing = 0
                        }
                        if (totalInterest < 0) {
                            totalInterest = 0
                        }
                        var tS = totalShare
                        if (tS < 0) {
                            tS = 0

                        }


                        tvGoingCount.text = totalGoing.toString()
                        tvInterestedCount.text = totalInterest.toString()

                        goingInterestedCount = "$totalGoing,$totalInterest"

                        tvSharedCount.text = tS.toString()


                        tvDetails.text = summary

                        // Attendee avatars and the popup button state come from event_activity.
                        notifyProfiles(eventActivity)

                        // When event_info has entries, loadEventInfo builds the content rows and,
                        // because loadPreviousScreenData is false on this path, goes on to
                        // showTypes. That loads the cover and host pictures and schedules the map
                        // highlight.
                        loadEventInfo(
                            eventInfo,
                            resData,
                            eventType,
                            hostUserId,
                            mainImgURL,
                            eventName,
                            selectedEventAreas

                        )

                        progressBar.visibility = View.GONE
                        overlayViewEvent.visibility = View.GONE


                    } else {
                        progressBar.visibility = View.GONE
                        overlayViewEvent.visibility = View.GONE
                    }

                } else {
                    // For an error code, the dialog shown depends on connectivity: no network
                    // shows the no-internet dialog, otherwise the not-found dialog, whose OK also
                    // closes the card.
                    progressBar.visibility = View.GONE
                    overlayViewEvent.visibility = View.GONE
                    val ct = requireContext()
                    if (!Util.isNetworkAvailable(ct)) {
                        showNoInternetConnection()
                    } else {
                        showNotFoundDialog()
                    }
                }

            } catch (e: Exception) {
            }
        }
    }

    /**
     * Lets the delayed layer update call highlightEventAreas with the event data captured when the
     * task was posted.
     */
    private class UpdateEventsLayersRunnable(
        private val host: EventsNewDetail,
        private val eventData: JsonObject
    ) : Runnable {
        override fun run() {
            host.highlightEventAreas(eventData)
        }
    }

    /**
     * Dialog with a transparent window background from ColorDrawable(0) that cannot be dismissed
     * except through its two texts; both of them dismiss it.
     */
    private fun showNoInternetConnection() {
        val builder = AlertDialog.Builder(requireActivity())
        val view = layoutInflater.inflate(R.layout.custom_no_internet_connection, null)
        builder.setView(view)
        val dialog = builder.create()
        dialog.window?.setBackgroundDrawable(ColorDrawable(0))
        dialog.setCancelable(false)
        view.findViewById<TextView>(R.id.tvDismiss).setOnClickListener(NoInternetDismissListener(dialog))
        view.findViewById<TextView>(R.id.tvReload).setOnClickListener(NoInternetReloadListener(dialog))
        dialog.show()
    }

    /**
     * Not-found alert; its OK button closes the event card as well as the dialog.
     */
    private fun showNotFoundDialog() {
        val builder = AlertDialog.Builder(requireActivity())
        builder.setTitle(resources.getString(R.string.str_events))
        builder.setMessage(resources.getString(R.string.str_event_not_found))
        builder.setCancelable(false)
        builder.setNegativeButton(R.string.str_ok) { dialogInterface, _ ->
            closeAreaCard()
            dialogInterface.cancel()
        }
        builder.create().show()
    }

    /**
     * Turns each event_info item into a content row, with type codes text 1, gallery 2, image 3,
     * contact 4 and sponsor 5; other types are skipped. On the last item the adapter is notified
     * and, unless the data came through attachEventData, showTypes continues the load. With an
     * empty event_info the loop body never runs, so neither step happens.
     */
    private fun loadEventInfo(eventInfo: JsonArray, eventData: JsonObject, eventType: JsonArray, hostUserId: String, mainImageURL: String, name: String, sectedEventsAreasFromMapArray: JsonArray) {
        for (i in eventInfo.indices) {
            val objects = eventInfo[i].jsonObject
            when (Util.getStringFromJsData(objects, arrayListOf("type"), "")) {
                "text" -> {
                    typeList.add(groupFeedItemType(1))
                    contentData.add(objects)
                }
                "gallery" -> {
                    typeList.add(groupFeedItemType(2))
                    contentData.add(objects)
                }
                "image" -> {
                    typeList.add(groupFeedItemType(3))
                    contentData.add(objects)
                }
                "contact" -> {
                    typeList.add(groupFeedItemType(4))
                    contentData.add(objects)
                }
                "sponsor" -> {
                    typeList.add(groupFeedItemType(5))
                    contentData.add(objects)
                }
            }

            // The index check makes the notify and the showTypes call happen once, after the final
            // item.
            if (i == eventInfo.size - 1) {
                if (!loadPreviousScreenData) {
                    contentAdapter.notifyDataSetChanged()
                    showTypes(eventType, hostUserId, mainImageURL, eventData, sectedEventsAreasFromMapArray)
                } else {
                    contentAdapter.notifyDataSetChanged()
                }
            }
        }
    }

    /**
     * Rebuilds the attendee avatars from event_activity and sets the action area for the logged-in
     * user. The request actions are shown first, then hidden again if the user appears as GO or
     * IT, which also shows the matching popup button.
     */
    private fun notifyProfiles(eventActivity: JsonArray) {
        requireView().findViewById<ConstraintLayout>(R.id.requestActionsContainer).visibility = View.VISIBLE
        profileJsonList.clear()
        for (i in eventActivity.indices) {
            val objects = eventActivity[i].jsonObject
            val userType = Util.getStringFromJsData(objects, arrayListOf("type"), "")
            val jsonObject = Util.getJsonObjectFromJsData(objects, "user_rec")
            val userId = Util.getStringFromJsData(jsonObject, arrayListOf("user_id"), "")

            // Only indexes 0 to 3 are added, so at most four avatars show. Six activities give
            // four avatars, but all six are still checked for the user.
            if (i < 4) {
                profileJsonList.add(jsonObject.jsonObject)
            }

            if (userType.contentEquals("GO")) {
                if (userId.contentEquals(loggedInUserId)) {
                    btnGoingPopup.visibility = View.VISIBLE
                    requireView().findViewById<ConstraintLayout>(R.id.requestActionsContainer).visibility = View.GONE
                }
            } else if (userType.contentEquals("IT")) {
                if (userId.contentEquals(loggedInUserId)) {
                    btnInterestedPopup.visibility = View.VISIBLE
                    requireView().findViewById<ConstraintLayout>(R.id.requestActionsContainer).visibility = View.GONE
                }
            }
        }

        profilesAdapter.notifyDataSetChanged()
    }

    /**
     * Handler() binds to the calling thread's looper, here the main thread, so the repaint runs
     * there one second later.
     */
    private fun updateCustomEventPinsLayer() {
        Handler().postDelayed(UpdateCustomEventPinsRunnable(this), 1000)
    }

    /**
     * Makes the map container visible at once and highlights the selected areas one second later
     * through UpdateEventsLayersRunnable.
     */
    private fun updateEventsLayersOnMap(eventData: JsonObject) {
        llMaps.visibility = View.VISIBLE
        Handler().postDelayed(UpdateEventsLayersRunnable(this, eventData), 1000)
    }

    /**
     * Appends a caption to the address line with ", " between captions and reveals the access
     * point row.
     */
    fun setAccessPoints(caption: String) {
        llAccessPoint.visibility = View.VISIBLE
        if (tvAddress.text.isEmpty()) {
            tvAddress.text = caption
        } else {
            tvAddress.text = tvAddress.text.toString() + ", " + caption
        }
    }

    /**
     * Empties both custom area sources on the current style; nothing happens while mapboxMap is
     * null.
     */
    private fun clearCustomAreasLayer() {
        val validPoints = ArrayList<Point>()
        val listPoints = ArrayList<Feature>()
        mapboxMap?.getStyle(ClearCustomAreasOnStyleLoaded(validPoints, listPoints))
    }

    /**
     * Fits the camera to the bounding box of a GeoJSON feature after a one-second delay, with
     * 100-pixel padding and a 200 ms ease, and shares the bounds with MapViewModel. Parse errors
     * are logged and the camera stays put. foundPolygon is set before parsing, so it is true even
     * when the parse fails.
     */
    fun moveCameraToCustomArea(geoJs: String) {
        foundPolygon = true
        try {
            // bbox is ordered west, south, east, north
            val bbox = TurfMeasurement.bbox(Feature.fromJson(geoJs))
            Handler().postDelayed({
                // LatLngBounds.from takes north, east, south and west; a bbox of [-93, 38, -92,
                // 39] gives north 39, east -92, south 38 and west -93.
                val bounds = LatLngBounds.from(bbox[3], bbox[2], bbox[1], bbox[0])
                mapboxMap?.easeCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100), 200)
                mapViewVenueModel.setEventDetailsCustomEvent(bounds)
            }, 1000L)
        } catch (e: Exception) {
            Timber.e("%s", e.message)
        }
    }

    private fun loadProfiles(hostUserId: String, mainImageURL: String, eventData: JsonObject) {
        var imageUrl = mainImageURL
        // Protocol-relative image URLs get an https scheme
        if (!imageUrl.startsWith("https:")) {
            imageUrl = "https:$imageUrl"
        }
        loadEventCoverUsingURL(imageUrl, ivCover, eventData)
        loadUserProfilePic("https://profiles.example/profilePic?mseq=$hostUserId", ivHostProf, tvHostInitialP)
        loadUserProfilePic("https://profiles.example/profilePic?mseq=$hostUserId", ivHost, tvHostInitial)
    }

    /**
     * Adds one chip per tag. After the last tag it highlights once per selected area and then
     * loads profiles; with no tags it loads profiles directly. Either way loadProfiles runs once.
     */
    private fun showTypes(type: JsonArray, hostUserId: String, mainImageURL: String, eventData: JsonObject, sectedEventsAreasFromMapArray: JsonArray) {
        llChips.removeAllViewsInLayout()
        if (type.size == 0) {
            loadProfiles(hostUserId, mainImageURL, eventData)
        }
        for (i in 0 until type.size) {
            val title = type[i].toString().replace("\"", "")
            addChipToFlexboxGroup(title, tagsFlexBoxLayout)
            if (i == type.size - 1) {
                if (sectedEventsAreasFromMapArray.size > 0) {
                    for (areaIndex in 0 until sectedEventsAreasFromMapArray.size) {
                        highlightEventAreas(eventData)
                        if (areaIndex == sectedEventsAreasFromMapArray.size - 1) {
                            loadProfiles(hostUserId, mainImageURL, eventData)
                        }
                    }
                } else {
                    loadProfiles(hostUserId, mainImageURL, eventData)
                }
            }
        }
    }
    /**
     * Posts a delayed highlight task for each listed layer that has selected ids, and eases the
     * camera to event_bbox. The bbox pair is read before the loop, so an event_bbox with fewer
     * than two entries throws and the catch ends the whole call without posting tasks or moving
     * the camera.
     */
    internal fun highlightEventAreas(eventData: JsonObject) {
        try {
            val boundsJson = Util.getJsonArrayFromJsData(eventData, "event_bbox")
            val southWestBounds =  boundsJson[0].jsonArray
            val northEastBounds =  boundsJson[1].jsonArray
            var bounds: LatLngBounds? = null

            // Camera easing, the view-model update and the overlay release sit inside this loop,
            // so they repeat once per entry in allEventlayerIDs.
            for (layerName in allEventlayerIDs) {

                when (layerName) {
                    "Hunting Areas PL" -> {
                        if (selectFromMapHuntingPL.isNotEmpty()) {
                            llMaps.visibility = View.VISIBLE
                              // Each layer task is constructed with this fragment and runs one
                              // second later.
                              Handler().postDelayed(HighlightHuntingAreasPLTask(this), 1000)

                        }

                    }

                    "Public Land PG" -> {
                        if (selectFromMapPublicLandPG.isNotEmpty()) {
                            llMaps.visibility = View.VISIBLE

                              Handler().postDelayed(HighlightPublicLandPGTask(this), 1000)

                        }

                    }

                    "Trails, Roads & Parking PLCP" -> {
                        if (selectFromMapParkingPLCP.isNotEmpty()) {
                            llMaps.visibility = View.VISIBLE

                              Handler().postDelayed(HighlightTrailsRoadsParkingTask(this), 1000)

                        }

                    }

                    "Hunting Areas" -> {
                        if (selectFromMapHuntingAreas.isNotEmpty()) {
                            llMaps.visibility = View.VISIBLE

                              Handler().postDelayed(HighlightSelectedHuntingAreasTask(this), 1000)

                        }

                    }

                    "Fishing Area PL" -> {

                        if (selectFromMapLines.isNotEmpty()) {
                            llMaps.visibility = View.VISIBLE

                              Handler().postDelayed(HighlightFishingAreaPLTask(this), 1000)

                        }

                    }
                    "Fishing Area PG" -> {

                        if (selectFromMapFishingPG.isNotEmpty()) {
                            llMaps.visibility = View.VISIBLE

                                Handler().postDelayed(HighlightFishingAreaPGTask(this), 1000)

                        }

                    }

                    "Public Hunting Sites PGCP" -> {

                        if (selectFromMapAccessPoints.isNotEmpty()) {
                            llMaps.visibility = View.VISIBLE
                              Handler().postDelayed(HighlightPublicSitesTask(this), 1000)

                        }

                    }
                }

                // event_bbox holds [southwest, northeast] as [lng, lat] pairs, while
                // LatLngBounds.from wants north latitude, east longitude, south latitude and west
                // longitude; that is why index 1 is read before index 0.
                if (boundsJson.isNotEmpty()) {
                    bounds = LatLngBounds.from(
                        //northeast
                        northEastBounds[1].toString().toDouble(),
                        northEastBounds[0].toString().toDouble(),
                        //southwest
                        southWestBounds[1].toString().toDouble(),
                        southWestBounds[0].toString().toDouble(),

                        )
                    // Padding is -50 pixels with a 200 ms ease. If the map is not ready the ease
                    // is skipped, but the view model still gets the bounds.
                    mapboxMap?.easeCamera(
                        CameraUpdateFactory.newLatLngBounds(
                            bounds,
                            - 50,
                        ),
                        200
                    )
                    mapViewVenueModel.setEventDetailsCustomEvent(
                        bounds
                    )


                }

                progressBar.visibility = View.GONE
                overlayViewEvent.visibility = View.GONE

            }


        } catch (e: Exception) {
            // malformed bounds or layer data is ignored
        }


    }

    /**
     * Builds a filter expression string that matches gid against the list; ["12", "34"] gives
     * ["in", "gid",12,34], with the ids inserted without quotes. An empty list returns an empty
     * string.
     */
    fun getRawSearchExpression(gidList: ArrayList<String>): String {
        if (gidList.isEmpty()) return ""
        var expression = "[\"in\", \"gid\""
        gidList.forEach {

                expression += ",$it"


        }
        expression += "]"
        return expression
    }


    /**
     * Inflates one chip and adds it to llChips. H, F, C and O are shown as Hunting, Fishing,
     * Camping and Others; any other code keeps the layout's default text.
     */
    private fun addChipToFlexboxGroup(title: String, chipGroup: FlexboxLayout) {
        val chipLayout = layoutInflater.inflate(R.layout.custom_chip_event_type, null)
        val chipTextView = chipLayout.findViewById<TextView>(R.id.tvType)
        when {
            title.contentEquals("H") -> {
                chipTextView.text = "Hunting"

            }
            title.contentEquals("F") -> {
                chipTextView.text = "Fishing"
            }
            title.contentEquals("C") -> {
                chipTextView.text = "Camping"
            }
            title.contentEquals("O") -> {
                chipTextView.text = "Others"
            }
        }

        llChips.addView(chipLayout)
    }

    /**
     * Shows the cover view and loads the image through Glide with UserPicListener on it. For
     * fetched events it also schedules the delayed area highlight.
     */
    private fun loadEventCoverUsingURL(imageUrl: String, ivCover: ImageView, eventData: JsonObject) {

            ivCover.visibility = View.VISIBLE

            GlideApp.with(requireActivity()).load(imageUrl)
                .listener(UserPicListener(ivCover))
                .into(ivCover)


            if (!loadPreviousScreenData) {
                updateEventsLayersOnMap(eventData)
            }
        


    }


    /**
     * Shows the image view and hides the initials before the load starts; UserPicLoadListener
     * receives both views.
     */
    private fun loadUserProfilePic(
        imageUrl: String,
        ivUserPic: ImageView,
        tvUserInitials: TextView
    ) {
        ivUserPic.visibility = View.VISIBLE
        tvUserInitials.visibility = View.GONE
        GlideApp.with(requireContext()).load(imageUrl)
            .listener(UserPicLoadListener(ivUserPic, tvUserInitials))
            .into(ivUserPic)

    }

    /**
     * Resets the screen when the card closes. It cancels pending requests under the four tags,
     * removes markers, polygons and polylines from the map, resets the ids and flags, clears the
     * lists and views, and restores the default cover image.
     */
    private fun clearData() {
        apiController.cancelRequest("getEventInfo")
        apiController.cancelRequest("goingToEvent")
        apiController.cancelRequest("interestedInEvent")
        apiController.cancelRequest("cancelEventActivity")
        mapboxMap?.markers?.forEach { marker ->
            mapboxMap?.removeMarker(marker)
        }
        mapboxMap?.polygons?.forEach { polygon ->
            mapboxMap?.removePolygon(polygon)

        }
        mapboxMap?.polylines?.forEach { polyline ->
            mapboxMap?.removePolyline(polyline)

        }
        // With eventId emptied, a later map-opened request for the same id is no longer skipped by
        // the repeat check in onCreateView.
        eventId = ""
        eventIdFromEventComingFromMap = ""
        lineLoaded = false
        symbolLoaded = false
        loadPreviousScreenData = false
        sourceFromDeepLinkEvent = false
        mapSnapshotter = null
        view!!.findViewById<TextView>(R.id.tvAreaName).text = ""
        ivVenueSnapshot.setImageBitmap(null)
        mapViewVenue.visibility = View.VISIBLE
        pointBitmapFileArray.clear()
        contentData.clear()
        tvNote.text = ""
        llChips.removeAllViewsInLayout()
        llChips.removeAllViews()
        llAccessPoint.visibility = View.GONE
        llNote.visibility = View.GONE
        tvAddress.text = ""
        customPinJsonArray.clear()
        selectFromMapHuntingPL.clear()
        selectFromMapPublicLandPG.clear()
        selectFromMapParkingPLCP.clear()
        pointBitmapFileEventArray.clear()
        customPinJsonEventArray.clear()
        pointBitmapIdArray.clear()
        ivCover.setImageDrawable(resources.getDrawable(R.drawable.def_image))
        hostActionContainer.visibility = View.GONE
        lineFeatureList.clear()
        allEventlayerIDs.clear()
        selectFromMapLines.clear()
        selectFromMapFishingPG.clear()
        selectFromMapHuntingAreas.clear()
        selectFromMapAccessPoints.clear()
        pointBitmapIdEventArray.clear()
        pointsArray.clear()
        photosData.clear()
        profileJsonList.clear()
        customImagesData.clear()
        customTextData.clear()
        hostsData.clear()
        accessPointsArray.clear()
        llMaps.visibility = View.GONE
        btnGoingPopup.visibility = View.GONE
        btnInterestedPopup.visibility = View.GONE
        contentAdapter.notifyDataSetChanged()
        profilesAdapter.notifyDataSetChanged()


    }


    /**
     * Stores the map and loads the saved style, or the default style when none is saved. Once the
     * style loads it enables location, turns off every gesture and adds a metric scale bar. A move
     * listener records the visible region after each move.
     */
    override fun onMapReady(mapboxMap: MapboxMap) {
        this.mapboxMap = mapboxMap

        val pref = Util.getStringFromSharedPreferences(requireActivity(), "active_map_style")
        val mapStyle = if (pref.isEmpty()) {
            "https://data.mapservice.example/g/dev-geojson/prod_style_v5.json"
        } else pref

        mapboxMap.setStyle(
            Style.Builder().fromUri(
                mapStyle

            ), object : Style.OnStyleLoaded {
                override fun onStyleLoaded(it: Style) {
                    enableLocationComponent(it)

                    val uiSettings = mapboxMap.uiSettings
                    uiSettings.setCompassMargins(0, 120, 0, 0)
                    // All touch gestures are off, so the user cannot pan or zoom this map; it is
                    // driven by the camera calls in this fragment.
                    uiSettings.setAllGesturesEnabled(false)

                    val scaleBarPlugin = ScaleBarPlugin(mapViewVenue, mapboxMap)

                    val scaleBarOptions = ScaleBarOptions(requireContext())
                    // Dark text on the default style, white text on any other style
                    textColorId =
                        if (mapStyle.contentEquals("https://data.mapservice.example/g/dev-geojson/prod_style_v5.json"))
                            R.color.farwideTextColorDark else R.color.white

                    scaleBarOptions.setTextSize(16F)
                        .setTextColor(textColorId)
                        .setPrimaryColor(R.color.farwideTextColorDark)
                        .setBarHeight(10.0F)
                        .setBorderWidth(2.0F)
                        .setMetricUnit(true)
                        .setRefreshInterval(15)
                        .setMarginTop(10.0F)
                        .setMarginLeft(16.0F)
                        .setTextBarMargin(15.0F)

                    scaleBarPlugin.create(scaleBarOptions)
                }
            })

        this.mapboxMap?.addOnMoveListener(object : MapboxMap.OnMoveListener {
            override fun onMoveBegin(detector: MoveGestureDetector) {
            }

            override fun onMove(detector: MoveGestureDetector) {}
            // After a move the visible region is stored, then at most one flag is raised, with
            // zero search checked before collection search.
            override fun onMoveEnd(detector: MoveGestureDetector) {
                storeLastLocationInfo()
                if (searchResultViewModel.getZeroSearchActiveFlag()) {
                    searchResultViewModel.setMapHasMovedFlag(true)
                } else if (searchResultViewModel.getCollectionSearchActiveFlag()) {
                    searchResultViewModel.setNotifyMapMovedToCollectionView(true)
                }
            }

        })

    }

    /**
     * Saves the visible bounds, centre and zoom to SearchResultViewModel and the zoom to
     * MapViewModel, but only when the map and all four values are available.
     */
    private fun storeLastLocationInfo() {
        val mapboxMap = this.mapboxMap ?: return
        val latLngBounds =
            mapboxMap.projection?.visibleRegion?.latLngBounds
        val northAlongEast = latLngBounds?.northEast
        val soutWest = latLngBounds?.southWest
        val center = latLngBounds?.center
        val zoomVal = mapboxMap.cameraPosition?.zoom
        if (northAlongEast != null && soutWest != null && center != null && zoomVal != null) {
            searchResultViewModel.setLastLocationValues(
                northAlongEast,
                soutWest,
                center,
                zoomVal
            )
            mapViewVenueModel.setCurrentZoomLevel(zoomVal)
        }
    }

    /**
     * Called by PermissionsManager after the permission request. On grant it enables location on
     * the current style; on denial it shows a toast.
     */
    override fun onPermissionResult(granted: Boolean) {
        if (granted) {
            mapboxMap?.getStyle(object : Style.OnStyleLoaded {
                override fun onStyleLoaded(style: Style) {
                    enableLocationComponent(style)
                }

            })
        } else {
            Toast.makeText(requireContext(), "permission not granted", Toast.LENGTH_LONG).show()
        }
    }

    override fun onStart() {
        super.onStart()
        // onCreateView can return before mapViewVenue is assigned when Mapbox fails to start, so
        // each lifecycle forward checks isInitialized first.
        if (::mapViewVenue.isInitialized) {
            mapViewVenue.onStart()
        }
    }

    override fun onResume() {
        super.onResume()
        if (::mapViewVenue.isInitialized) {
            mapViewVenue.onResume()
        }
        llLayout.visibility = View.VISIBLE
    }

    override fun onPause() {
        if (::mapViewVenue.isInitialized) {
            mapViewVenue.onPause()
        }
        super.onPause()
    }

    override fun onStop() {
        if (::mapViewVenue.isInitialized) {
            mapViewVenue.onStop()
        }
        super.onStop()
    }

    /**
     * Clearing mapboxMap makes the null-checked map calls in delayed tasks posted earlier skip
     * their work once the view is gone.
     */
    override fun onDestroyView() {
        if (::mapViewVenue.isInitialized) {
            mapViewVenue.onDestroy()
        }
        mapboxMap = null
        super.onDestroyView()
    }


    /**
     * Activates the location component when location permission is granted and a style is loaded,
     * turns on tracking with compass rendering, and stores the last known position. Without
     * permission it asks through PermissionsManager, whose answer comes back to
     * onPermissionResult.
     */
    @SuppressLint("MissingPermission")
    private fun enableLocationComponent(loadedMapStyle: Style?) {
        // Check if permissions are enabled and if not request
        if (PermissionsManager.areLocationPermissionsGranted(context) && loadedMapStyle != null) {

            // Get an instance of the component
            locationComponent = mapboxMap?.locationComponent

            // Activate with a built LocationComponentActivationOptions object
            locationComponent?.activateLocationComponent(
                LocationComponentActivationOptions.builder(requireContext(), loadedMapStyle)
                    .build()
            )


            // The fallback branch runs only when fine location, coarse location and phone state
            // permissions are all missing; it warns the user and moves the camera to a fixed point
            // at zoom 9.
            if (ActivityCompat.checkSelfPermission(
                    requireContext(),
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(
                    requireContext(),
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(
                    requireContext(),
                    Manifest.permission.READ_PHONE_STATE
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                Toast.makeText(
                    requireContext(),
                    "Location access permission not granted",
                    Toast.LENGTH_SHORT
                ).show()

                moveCameraToSelectedRegion(LatLng(38.573936, -92.603760), 9.00)
            } else {
                // Enable to make component visible
                locationComponent?.isLocationComponentEnabled = true
                // Set the component's camera mode
                locationComponent?.cameraMode = CameraMode.TRACKING
                // Set the component's render mode
                locationComponent?.renderMode = RenderMode.COMPASS

                val lastKnownLocation = locationComponent?.lastKnownLocation

                val lattitude = lastKnownLocation?.latitude

                val longitude = lastKnownLocation?.longitude

                // The position is stored only when both coordinates exist.
                if (lattitude != null && longitude != null) {
                    Util.storeUserCurrentLocation(lattitude, longitude)
                }

            }

        } else {
            // The manager is created here and used again in onRequestPermissionsResult.
            permissionsManager = PermissionsManager(this)
            permissionsManager.requestLocationPermissions(this.activity)
        }
    }

    /**
     * Shows a warning when the first result for request 6036 is denied, then passes every result
     * to PermissionsManager.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        if (requestCode == 6036 && grantResults.isNotEmpty() && grantResults[0] !=
            PackageManager.PERMISSION_GRANTED
        ) {
            Toast.makeText(
                requireContext(),
                "Permission Denied! Cannot load images.", Toast.LENGTH_SHORT
            ).show()
        }
        permissionsManager.onRequestPermissionsResult(requestCode, permissions, grantResults)

    }

    override fun onExplanationNeeded(permissionsToExplain: MutableList<String>?) {

    }

    /**
     * Eases to the target and zoom over 200 ms, keeping the current tilt; it does nothing when
     * there is no camera position yet.
     */
    private fun moveCameraToSelectedRegion(latLng: LatLng, zoomV: Double) {
        val currentPosition = this.mapboxMap?.cameraPosition
        if (currentPosition != null) {
            val position = CameraPosition.Builder()
                .target(latLng) // Sets the new camera position
                .zoom(zoomV) // Sets the zoom
                .tilt(currentPosition.tilt)

                .build();
            this.mapboxMap?.easeCamera(CameraUpdateFactory.newCameraPosition(position), 200);
        }
    }

    /**
     * Closes the card: it returns the last event JSON and the event id to SearchResultViewModel,
     * resets the screen through clearData, then reopens the sheet recorded in sourceFrom and hides
     * this sheet.
     */
    private fun closeAreaCard() {
        if (this::eventDataFromList.isInitialized) {
            searchResultViewModel.setInitSetEventIDForEventList(eventDataFromList)
        }

        // Must run before clearData, which empties eventId.
        searchResultViewModel.setInitResetMapEventPoints(this.eventId)

        clearData()

        searchResultViewModel.setInitSourcefromToEvent(true)
        searchResultViewModel.setInitSourcefromEvents(true)

        // Home and Notifications reopen the feeds sheet, and MyFeedPost and FeedDetailFrag also
        // expand their own sheet on top. Anything else returns to explore, expanded at 800 when
        // online or collapsed at 1 in offline mode. Each branch empties sourceFrom.
        when(sourceFrom){
            "Home" -> {
                Util.showBottomSheet(
                    Util.FarwideBottomSheets.FEEDS_NAV_BOTTOMSHEET.sheetName,
                    800,
                    BottomSheetBehavior.STATE_EXPANDED,
                    Util.BottomSheetFlags.UNCHANGED,
                    Util.BottomSheetFlags.FALSE
                )

                sourceFrom = ""
            }
            "Notifications" -> {
                Util.showBottomSheet(
                    Util.FarwideBottomSheets.FEEDS_NAV_BOTTOMSHEET.sheetName,
                    800,
                    BottomSheetBehavior.STATE_EXPANDED,
                    Util.BottomSheetFlags.UNCHANGED,
                    Util.BottomSheetFlags.FALSE
                )
                sourceFrom = ""

            }
            "MyFeedPost" -> {
                Util.showBottomSheet(
                    Util.FarwideBottomSheets.FEEDS_NAV_BOTTOMSHEET.sheetName,
                    800,
                    BottomSheetBehavior.STATE_EXPANDED,
                    Util.BottomSheetFlags.UNCHANGED,
                    Util.BottomSheetFlags.FALSE
                )
                val myFeedPostsBottomSheet = Util.getVal(
                    Util.FarwideBottomSheets.MY_FEED_POSTS_BOTTOMSHEET.sheetName
                )

                (myFeedPostsBottomSheet as CustomBottomSheet?)?.run {
                    setSwipeEnabled(false)
                    state = BottomSheetBehavior.STATE_EXPANDED
                    Util.setBottomNavVisibility(Util.FarwideBottomSheets.MY_FEED_POSTS_BOTTOMSHEET.sheetName)
                }
                sourceFrom = ""
            }
            "FeedDetailFrag" -> {
                Util.showBottomSheet(
                    Util.FarwideBottomSheets.FEEDS_NAV_BOTTOMSHEET.sheetName,
                    800,
                    BottomSheetBehavior.STATE_EXPANDED,
                    Util.BottomSheetFlags.UNCHANGED,
                    Util.BottomSheetFlags.FALSE
                )
                val feedDetailBottomSheet = Util.getVal(
                    Util.FarwideBottomSheets.FEED_DETAIL_BOTTOMSHEET.sheetName
                )

                (feedDetailBottomSheet as CustomBottomSheet?)?.run {
                    setSwipeEnabled(false)
                    state = BottomSheetBehavior.STATE_EXPANDED
                    Util.setBottomNavVisibility(Util.FarwideBottomSheets.FEED_DETAIL_BOTTOMSHEET.sheetName)
                }
                sourceFrom = ""
            }
            else -> {
                sourceFrom = ""
                if (!Util.offlineModeFlag) {
                    Util.showBottomSheet(
                        Util.FarwideBottomSheets.EXPLORE_NAV_BOTTOMSHEET.sheetName,
                        800,
                        BottomSheetBehavior.STATE_EXPANDED,
                        Util.BottomSheetFlags.UNCHANGED,
                        Util.BottomSheetFlags.FALSE
                    )
                } else {
                    Util.showBottomSheet(
                        Util.FarwideBottomSheets.EXPLORE_NAV_BOTTOMSHEET.sheetName,
                        1,
                        BottomSheetBehavior.STATE_COLLAPSED,
                        Util.BottomSheetFlags.UNCHANGED,
                        Util.BottomSheetFlags.FALSE
                    )

                    Handler().postDelayed({ }, 200)
                }
            }
        }
        Util.hideBottomSheet(Util.FarwideBottomSheets.EVENTS_DETAILS_BOTTOMSHEET.sheetName)
    }


    /**
     * Required by AreaCardDialogListener; this screen does nothing when photos are deleted.
     */
    override fun onFinishDialog(deletedPhotosSet: MutableSet<PhotoVideoThumbNail>) {
    }

}
