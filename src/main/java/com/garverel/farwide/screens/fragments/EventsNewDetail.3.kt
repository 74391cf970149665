package com.garverel.farwide.screens.fragments

import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.google.android.flexbox.FlexboxLayout
import com.google.android.material.button.MaterialButton
import com.mapbox.android.core.permissions.PermissionsListener
import com.mapbox.android.core.permissions.PermissionsManager
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback
import com.garverel.farwide.customviews.PhotoSliderDialog
import com.garverel.farwide.screens.adapters.EventsDetailsContentAdapter
import com.garverel.farwide.screens.adapters.EventsDetailsScreenAccessPointsAdapter
import com.garverel.farwide.screens.adapters.EventsDetailsScreenHostsAdapter
import com.garverel.farwide.screens.adapters.EventsDetailsScreenProfilesAdapter
import java.util.ArrayList
import kotlinx.serialization.json.JsonObject

/**
 * This fragment is its own listener for photo slider dialog events, Mapbox map readiness and
 * location permission results, so those callbacks arrive on this instance.
 */
class EventsNewDetail : Fragment(), PhotoSliderDialog.AreaCardDialogListener, OnMapReadyCallback,
    PermissionsListener {
    var sourceFromDeepLinkEvent = false
    /**
     * Every lateinit field here throws UninitializedPropertyAccessException if read before it is
     * assigned, so views and adapters must be set before any callback uses them.
     */
    lateinit var permissionsManager: PermissionsManager
    lateinit var profilesAdapter: EventsDetailsScreenProfilesAdapter
    lateinit var hostsAdapter: EventsDetailsScreenHostsAdapter
    lateinit var contentAdapter: EventsDetailsContentAdapter
    lateinit var accessPointsAdapter: EventsDetailsScreenAccessPointsAdapter
    /**
     * These lists start empty rather than null, so iterating or binding them before any data is
     * added does nothing instead of failing.
     */
    var profilesURLS: ArrayList<JsonObject> = arrayListOf()
    var hostsData: ArrayList<JsonObject> = arrayListOf()
    var photosData: ArrayList<JsonObject> = arrayListOf()
    var contentData: ArrayList<JsonObject> = arrayListOf()
    var videosData: ArrayList<JsonObject> = arrayListOf()
    var customImagesData: ArrayList<JsonObject> = arrayListOf()
    var customTextData: ArrayList<JsonObject> = arrayListOf()
    lateinit var eventDataFromList: JsonObject
    lateinit var ivWayPointIcon: ImageView
    lateinit var llMaps: LinearLayout
    lateinit var wayPointIconFrame: FrameLayout
    lateinit var ivVenueSnapshot: ImageView
    lateinit var tvSponcered: TextView
    lateinit var cvHost: CardView
    var eventId: String = ""
    lateinit var cvHostList: CardView
    lateinit var btnViewMembersAll: MaterialButton
    lateinit var llLayout: LinearLayout
    lateinit var llAccessPoint: LinearLayout
    lateinit var llNote: LinearLayout
    lateinit var tvNote: TextView
    lateinit var llEventText: LinearLayout
    lateinit var llChips: LinearLayout
    var eventIdFromEventComingFromMap = ""
    var eventName = ""
    lateinit var ivLoader: ImageView
    lateinit var tagsFlexBoxLayout: FlexboxLayout
    var hostID: String = ""
    var goingInterestedCount: String = ""
    lateinit var hostActionContainer: ConstraintLayout
    var sourceFrom: String = ""
}
