package com.garverel.farwide.screens.fragments

import android.graphics.Bitmap
import android.os.Handler
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.aminography.redirectglide.GlideApp
import com.google.android.flexbox.FlexboxLayout
import com.google.android.material.button.MaterialButton
import com.mapbox.android.core.permissions.PermissionsListener
import com.mapbox.geojson.Feature
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback
import com.mapbox.mapboxsdk.snapshotter.MapSnapshotter
import com.garverel.farwide.BackendAPIController
import com.garverel.farwide.BackendServiceInterface
import com.garverel.farwide.R
import com.garverel.farwide.Util
import com.garverel.farwide.customviews.PhotoSliderDialog
import com.garverel.farwide.screens.adapters.EventsDetailsContentAdapter
import com.garverel.farwide.screens.adapters.EventsDetailsScreenProfilesAdapter
import com.garverel.farwide.screens.mapview.MapViewModel
import kotlinx.serialization.json.JsonObject

class EventsNewDetail : Fragment(), PhotoSliderDialog.AreaCardDialogListener, OnMapReadyCallback,
    PermissionsListener {
    private var currentIndex: Int = 0


    private var loadPreviousScreenData = false


    private val apiController = BackendAPIController(service as BackendServiceInterface)

    private var pointsArray = ArrayList<String>()


    // types to highlight on map of current event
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


    lateinit var mapViewVenueModel : MapViewModel
    private var lineLoaded = false
    private var symbolLoaded = false
    private var customPinJsonEventArray = ArrayList<JsonObject>()
    private var pointBitmapIdEventArray = ArrayList<String>()
    private var pointBitmapFileEventArray = ArrayList<Bitmap>()
    private val lineFeatureList = ArrayList<Feature>()
    private var allEventlayerIDs = ArrayList<String>()
    private var mapSnapshotter: MapSnapshotter? = null
    private var profilesURLS = ArrayList<JsonObject>()
    private var hostsData = ArrayList<JsonObject>()
    private var photosData = ArrayList<JsonObject>()
    private var contentData = ArrayList<JsonObject>()
    private var customImagesData = ArrayList<JsonObject>()
    private var customTextData = ArrayList<JsonObject>()
    var eventId = ""
    var eventIdFromEventComingFromMap = ""
    private var sourceFromDeepLinkEvent = false
    lateinit var hostActionContainer: ConstraintLayout
    var mapboxMap: MapboxMap? = null

    lateinit var mapViewVenue : MapView
    lateinit var ivCover : ImageView
    lateinit var tvAddress : TextView
    lateinit var tvNote : TextView
    lateinit var llChips : LinearLayout
    lateinit var llAccessPoint: LinearLayout
    lateinit var llNote: LinearLayout
    lateinit var llMaps: LinearLayout
    lateinit var ivVenueSnapshot: ImageView
    lateinit var contentAdapter: EventsDetailsContentAdapter
    lateinit var profilesAdapter: EventsDetailsScreenProfilesAdapter
    lateinit var progressBar : FrameLayout
    lateinit var overlayViewEvent: View
    lateinit var btnGoingPopup : MaterialButton
    lateinit var btnInterestedPopup : MaterialButton

    private fun highlightEventAreas(eventData: JsonObject) {
        try {
            // The bbox is two [longitude, latitude] pairs, south-west first, so index 1 of each
            // pair is the latitude. For example, [[-80.5, 39.7], [-74.7, 42.3]] gives north 42.3,
            // east -74.7, south 39.7 and west -80.5. Any parse or index error is caught below, and
            // nothing on the map changes.
            val boundsJson = Util.getJsonArrayFromJsData(eventData, "event_bbox")
            val southWestBounds =  boundsJson[0].jsonArray
            val northEastBounds =  boundsJson[1].jsonArray
            var bounds: LatLngBounds? = null

            // The progress bar and overlay are hidden inside this loop, so they are hidden only
            // when at least one layer ID is present.
            for (layerName in allEventlayerIDs) {

                when (layerName) {
                    "Hunting Areas PL" -> {
                        if (selectFromMapHuntingPL.isNotEmpty()) {
                            llMaps.visibility = View.VISIBLE
                              // Each matching layer schedules its highlight one second later.
                              // Handler() binds to the calling thread's Looper, so this must run
                              // on a thread that has one.
                              Handler().postDelayed(HighlightAreaTask5(this), 1000)

                        }

                    }

                    "Public Land PG" -> {
                        if (selectFromMapPublicLandPG.isNotEmpty()) {
                            llMaps.visibility = View.VISIBLE

                              Handler().postDelayed(HighlightAreaTask6(this), 1000)

                        }

                    }

                    "Trails, Roads & Parking PLCP" -> {
                        if (selectFromMapParkingPLCP.isNotEmpty()) {
                            llMaps.visibility = View.VISIBLE

                              Handler().postDelayed(HighlightAreaTask7(this), 1000)

                        }

                    }

                    "Hunting Areas" -> {
                        if (selectFromMapHuntingAreas.isNotEmpty()) {
                            llMaps.visibility = View.VISIBLE

                              Handler().postDelayed(HighlightAreaTask1(this), 1000)

                        }

                    }

                    "Fishing Area PL" -> {

                        // This case checks selectFromMapLines, not a list named after the layer.
                        if (selectFromMapLines.isNotEmpty()) {
                            llMaps.visibility = View.VISIBLE

                              Handler().postDelayed(HighlightAreaTask3(this), 1000)

                        }

                    }
                    "Fishing Area PG" -> {

                        if (selectFromMapFishingPG.isNotEmpty()) {
                            llMaps.visibility = View.VISIBLE

                                Handler().postDelayed(HighlightAreaTask4(this), 1000)

                        }

                    }

                    "Public Hunting Sites PGCP" -> {

                        if (selectFromMapAccessPoints.isNotEmpty()) {
                            llMaps.visibility = View.VISIBLE
                              Handler().postDelayed(HighlightAreaTask2(this), 1000)

                        }

                    }
                }

                if (boundsJson.isNotEmpty()) {
                    // LatLngBounds.from takes north latitude, east longitude, south latitude and
                    // west longitude, in that order.
                    bounds = LatLngBounds.from(
                        //northeast
                        northEastBounds[1].toString().toDouble(),
                        northEastBounds[0].toString().toDouble(),
                        //southwest
                        southWestBounds[1].toString().toDouble(),
                        southWestBounds[0].toString().toDouble(),

                        )
                    // The camera eases over 200 ms. The same bounds are applied again on every
                    // loop pass, so repeating it changes nothing.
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
     * Builds a Mapbox "in" filter on the gid property. For example, ["12", "34"] gives ["in",
     * "gid",12,34]. Entries are joined as they are, so numeric IDs stay numbers and text IDs need
     * their quotes already in the list. An empty list gives "", not an expression.
     */
    fun getRawSearchExpression(layerNamesList: ArrayList<String>): String {
        if (layerNamesList.isEmpty()) return ""
        var string = "[\"in\", \"gid\""
        layerNamesList.forEach {

                string += ",$it"


        }
        string += "]"
        return string
    }


    private fun addChipToFlexboxGroup(title: String, chipGroup: FlexboxLayout) {
        // With a null root, the chip's root layout_ attributes are not applied when it is
        // inflated.
        val chipLayout = layoutInflater.inflate(R.layout.custom_chip_event_type, null)
        val chipTextView = chipLayout.findViewById<TextView>(R.id.tvType)
        // Any code other than H, F, C or O keeps the text from the layout.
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

    private fun loadUserProfilePicUsingURL(imageUrl: String, ivUserPic: ImageView, eventData: JsonObject) {

            ivUserPic.visibility = View.VISIBLE

            GlideApp.with(requireActivity()).load(imageUrl)
                .listener(UserPicListener(ivUserPic))
                .into(ivUserPic)


            // Every profile picture load also refreshes the event layers, unless data from the
            // previous screen is being reused.
            if (!loadPreviousScreenData) {
                updateEventsLayersOnMap(eventData)
            }
        


    }


    private fun loadUserProfilePic(
        imageUrl: String,
        ivUserPic: ImageView,
        tvUserInitials: TextView
    ) {
        ivUserPic.visibility = View.VISIBLE
        // The initials are hidden before the request starts. Only the listener can change which
        // view is visible after that.
        tvUserInitials.visibility = View.GONE
        GlideApp.with(requireContext()).load(imageUrl)
            .listener(UserInitialsListener(ivUserPic, tvUserInitials))
            .into(ivUserPic)

    }

    private fun clearData() {
        // Pending requests are cancelled first, so responses for the previous event don't fill the
        // lists being cleared below.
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
        eventId = ""
        eventIdFromEventComingFromMap = ""
        lineLoaded = false
        symbolLoaded = false
        loadPreviousScreenData = false
        sourceFromDeepLinkEvent = false
        mapSnapshotter = null
        // The fragment's view must exist here, or this throws.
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
        // The cover falls back to the default image rather than being left blank.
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
        profilesURLS.clear()
        customImagesData.clear()
        customTextData.clear()
        hostsData.clear()
        accessPointsArray.clear()
        llMaps.visibility = View.GONE
        btnGoingPopup.visibility = View.GONE
        btnInterestedPopup.visibility = View.GONE
        // The adapters are notified only after every list is cleared, so they redraw with empty
        // data.
        contentAdapter.notifyDataSetChanged()
        profilesAdapter.notifyDataSetChanged()


    }


}
