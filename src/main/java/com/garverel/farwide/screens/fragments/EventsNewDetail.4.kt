package com.garverel.farwide.screens.fragments

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestBuilder
import com.google.android.flexbox.FlexboxLayout
import com.google.android.material.button.MaterialButton
import com.mapbox.android.core.permissions.PermissionsListener
import com.mapbox.mapboxsdk.Mapbox
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback
import com.garverel.farwide.R
import com.garverel.farwide.Util
import com.garverel.farwide.customviews.PhotoSliderDialog
import com.garverel.farwide.screens.mapview.MapViewModel
import com.garverel.farwide.screens.viewmodels.FeedViewModel
import com.garverel.farwide.screens.viewmodels.SearchResultViewModel

/**
 * Event detail screen. It is the map's OnMapReadyCallback, receives location-permission results as
 * PermissionsListener, and receives callbacks from PhotoSliderDialog.
 */
class EventsNewDetail : Fragment(), OnMapReadyCallback, PermissionsListener,
    PhotoSliderDialog.AreaCardDialogListener {

    lateinit var contentRecycler: RecyclerView
    lateinit var ivVenueSnapshot: ImageView
    lateinit var mapViewVenue: MapView
    lateinit var overlayViewEvent:View

    private lateinit var mapViewVenueModel: MapViewModel
    lateinit var cvHost: CardView
    lateinit var tvHost: TextView
    lateinit var tvHostName: TextView
    lateinit var btnGoing: MaterialButton
    lateinit var btnInterested: MaterialButton
    lateinit var llAddNote: LinearLayout
    lateinit var llSave: LinearLayout
    lateinit var llShare: LinearLayout
    lateinit var btnEditEvent: MaterialButton
    lateinit var eventContentNestedView: NestedScrollView
    lateinit var tvHostInitialP: TextView
    lateinit var rvHosts: RecyclerView
    lateinit var tvHostInitial: TextView
    lateinit var llAccessPoint: LinearLayout
    lateinit var btnViewMembers: MaterialButton
    lateinit var btnViewMembersAll: MaterialButton
    lateinit var tvDate: TextView
    lateinit var tvAddress: TextView
    lateinit var tvDetails: TextView
    lateinit var tvEventName: TextView
    lateinit var llMaps: LinearLayout
    lateinit var cvHostList: CardView
    lateinit var ivHostProf: ImageView
    lateinit var profilesRecycler: RecyclerView
    lateinit var accessPointsRecycler: RecyclerView
    lateinit var llNote: LinearLayout
    lateinit var ivCover: ImageView
    lateinit var progressBar: FrameLayout
    lateinit var ivCloseBtn: ImageView
    private lateinit var feedViewModel: FeedViewModel
    private lateinit var searchResultViewModel: SearchResultViewModel
    lateinit var tvType: TextView
    lateinit var tvInterestedCount: TextView
    lateinit var tvGoingCount: TextView
    lateinit var btnGoingPopup: MaterialButton
    lateinit var btnInterestedPopup: MaterialButton
    lateinit var tagsFlexBoxLayout: FlexboxLayout
    lateinit var tvSharedCount: TextView
    lateinit var hostActionContainer: ConstraintLayout
    lateinit var llLayout: LinearLayout
    lateinit var ivWayPointIcon: ImageView
    lateinit var wayPointIconFrame: FrameLayout
    lateinit var llChips: LinearLayout
    lateinit var tvNote: TextView
    lateinit var tvReport: TextView
    lateinit var ivLoader: ImageView
    lateinit var ivHost: ImageView
    lateinit var clickedProfileCard: CardView
    /**
     * Builds the view, binds every lateinit view field, then registers the observers and click
     * listeners. If Mapbox fails to start, no view is created and nothing below runs.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Mapbox.getInstance must run before the layout is inflated, because the MapView inside it
        // needs an initialised Mapbox instance.
        try {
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
            // Returning null leaves the fragment without a view, so the view fields stay unset and
            // no observer or listener is registered.
            return null
        }

        val view = inflater.inflate(R.layout.fragment_new_events_detail, container, false)

        mapViewVenue = view.findViewById(R.id.mapViewVenue)
        // The MapView needs the fragment's lifecycle calls forwarded to it, starting with
        // onCreate, before getMapAsync is used.
        mapViewVenue.onCreate(savedInstanceState)
        // The ready map is delivered to this fragment's onMapReady.
        mapViewVenue.getMapAsync(this)

        ivCloseBtn = view.findViewById(R.id.ivCloseBtn)
        // These view models are scoped to the activity, so they are shared with other fragments of
        // that activity and keep their values when this view is rebuilt.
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

        // This must run after the recycler views above are bound, since their lateinit fields
        // throw if read before assignment.
        configureAndAttachAdapter()

        val builder: RequestBuilder<Drawable?> =
            Glide.with(requireContext()).load(R.drawable.loader)
        builder.into(ivLoader)



        // Pins are refreshed only when the flag is true. A false emission does nothing.
        mapViewVenueModel.getEventsPointsShowFlag().observe(
            viewLifecycleOwner
        ) { aBoolean ->
            if (aBoolean) {
                updateCustomEventPinsLayer()
            }
        }

        searchResultViewModel.getInitFromAccessPoint().observe(viewLifecycleOwner) { eventData ->
            if (!eventData.isNullOrEmpty()) {
                // The common data is set before the event data is attached.
                setCommonData("event_id")
                attachEventData(eventData)
            }
        }

        // An empty id is ignored, so clearing the value never triggers a request.
        searchResultViewModel.getInitFromEvents().observe(viewLifecycleOwner) { eventId ->
            if (eventId.length > 0) {
                setCommonData("event_id")
                setEventId(eventId.toString())
                sendGetEventInfoRequestToServer("event_id", eventId.toString())
            }
        }

        // The observer is bound to the activity's lifecycle rather than viewLifecycleOwner. It
        // keeps receiving updates while the activity is active, even after this view is destroyed.
        searchResultViewModel.getSourceFromDeepLinkEventsFlag()
            .observe(requireActivity()) { isSourceFromDeepLink ->
                if (isSourceFromDeepLink) {
                    setSourceFromDeepLinkEvent(isSourceFromDeepLink)
                }
            }

        searchResultViewModel.getEventDetailsFromSource().observe(viewLifecycleOwner) { source ->
            if (source.isNotEmpty()) {
                setSourceFrom(source)
            }
        }

        // A null status is ignored. Otherwise the progress bar is hidden on both success and
        // failure.
        feedViewModel.getShareEventAsFeedSuccessCodeForEventsScreen()
            .observe(viewLifecycleOwner) { statusCode ->
                if (statusCode != null) {
                    // Hide the progress bar
                    progressBar.visibility = View.GONE

                    // Only 0 counts as success. Any other code shows the share error.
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
            if (!eventId.isNullOrEmpty() && getEventId() != eventId.toString()) {
                // The id is stored before the request, so a repeat emission of the same id is
                // skipped by the check above.
                setEventId(eventId.toString())
                setLoadPreviousScreenData(false)
                setCallBackType("event_map_id")
                setCommonData("event_map_id")
                sendGetEventInfoRequestToServer("event_map_id", eventId.toString())
            }
        }

        // Re-enable the member buttons
        feedViewModel.getEnableMembersButton().observe(viewLifecycleOwner) { status ->
            if (status) {
                btnViewMembers.isEnabled = true
                btnViewMembersAll.isEnabled = true
                // clickedProfileCard is assigned only once a profile card has been clicked.
                // Reading it earlier would throw UninitializedPropertyAccessException.
                if (::clickedProfileCard.isInitialized) {
                    clickedProfileCard.isEnabled = true
                }
            }
        }

        btnGoingPopup.setOnClickListener {
            // The button is disabled at once, so a second tap cannot open another popup. Nothing
            // in this method enables it again.
            btnGoingPopup.isEnabled = false
            // "GO" and "IT" select which member list the popup shows: going or interested.
            showGroupMemberClickPopup("GO")
        }

        btnInterestedPopup.setOnClickListener {
            // Disabled for the same reason as btnGoingPopup.
            btnInterestedPopup.isEnabled = false
            showGroupMemberClickPopup("IT")
        }

        // To send user to mail for query.
        tvReport.setOnClickListener {
            Util.startEmailIntent(
                requireContext(),
                "support@mail.example",
                "Feedback about FarWide on Android"
            )
        }

        // go button
        btnGoing.setOnClickListener {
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


        // The host card, host name, host label and host list card all open the same host profile.
        cvHost.setOnClickListener {
            feedViewModel.setClickedUserFromEventsDetailsWithUserID(getHostID())
        }


        // On clicks of host name for profile
        tvHostName.setOnClickListener {
            feedViewModel.setClickedUserFromEventsDetailsWithUserID(getHostID())
        }
        tvHost.setOnClickListener {
            feedViewModel.setClickedUserFromEventsDetailsWithUserID(getHostID())
        }


        // On clicks of host list card for profile
        cvHostList.setOnClickListener {
            feedViewModel.setClickedUserFromEventsDetailsWithUserID(getHostID())
        }

        // call interested api.
        btnInterested.setOnClickListener {
            callInterestedAPI("")
        }

        // close button
        ivCloseBtn.setOnClickListener {
            closeAreaCard()
        }

        // call share popup
        llShare.setOnClickListener {
            showSharePostPopup()
        }

        return view
    }
}
