package com.garverel.farwide.screens.fragments

import android.app.AlertDialog
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import com.google.android.flexbox.FlexboxLayout
import com.google.android.material.button.MaterialButton
import com.mapbox.android.core.permissions.PermissionsListener
import com.mapbox.geojson.Feature
import com.mapbox.geojson.FeatureCollection
import com.mapbox.geojson.Point
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLngBounds
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource
import com.mapbox.turf.TurfMeasurement
import com.garverel.farwide.R
import com.garverel.farwide.Util
import com.garverel.farwide.customviews.PhotoSliderDialog
import com.garverel.farwide.screens.adapters.EventsDetailsContentAdapter
import com.garverel.farwide.screens.adapters.EventsDetailsScreenProfilesAdapter
import com.garverel.farwide.screens.commonutils.groupFeedItemType
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import timber.log.Timber

private class NoInternetDismissListener(
    private val dialog: AlertDialog
) : View.OnClickListener {
    override fun onClick(view: View) {
        dialog.dismiss()
    }
}

private class NoInternetReloadListener(
    private val dialog: AlertDialog
) : View.OnClickListener {
    override fun onClick(view: View) {
        dialog.dismiss()
    }
}

private class UpdateCustomEventPinsRunnable(
    private val host: EventsNewDetail
) : Runnable {
    override fun run() {
        host.mapboxMap?.triggerRepaint()
    }
}

private class ClearCustomAreasOnStyleLoaded(
    private val validPoints: ArrayList<Point>,
    private val listPoints: ArrayList<Feature>
) : Style.OnStyleLoaded {
    override fun onStyleLoaded(style: Style) {
        // Reset the custom area sources with the (empty) collections
        style.getSourceAs<GeoJsonSource>("custom-area-points")
            ?.setGeoJson(FeatureCollection.fromFeatures(validPoints.map { Feature.fromGeometry(it) }))
        // A missing source is skipped by the safe call instead of failing.
        style.getSourceAs<GeoJsonSource>("custom-area-polygon")
            ?.setGeoJson(FeatureCollection.fromFeatures(listPoints))
    }
}

/**
 * Event detail screen: content blocks, tag chips, attendee profiles, and the event areas on the
 * map.
 */
class EventsNewDetail : Fragment(), PhotoSliderDialog.AreaCardDialogListener,
    OnMapReadyCallback, PermissionsListener {

    lateinit var btnGoingPopup: MaterialButton
    lateinit var btnInterestedPopup: MaterialButton
    lateinit var contentAdapter: EventsDetailsContentAdapter
    private var foundPolygon = false
    private var i = 0
    lateinit var ivCover: ImageView
    lateinit var ivHost: ImageView
    lateinit var ivHostProf: ImageView
    lateinit var llAccessPoint: LinearLayout
    lateinit var llChips: LinearLayout
    lateinit var llMaps: LinearLayout
    private var loadPreviousScreenData = false
    var mapboxMap: MapboxMap? = null
    lateinit var profilesAdapter: EventsDetailsScreenProfilesAdapter
    lateinit var tagsFlexBoxLayout: FlexboxLayout
    lateinit var tvAddress: TextView
    lateinit var tvHostInitial: TextView
    lateinit var tvHostInitialP: TextView
    private var loggedInUserId: String = ""
    private var profilesURLS: ArrayList<JsonObject> = ArrayList()
    private var contentData: ArrayList<JsonObject> = ArrayList()
    private val typeList: ArrayList<groupFeedItemType> = ArrayList()

    private class UpdateEventsLayersRunnable(
        private val host: EventsNewDetail,
        private val eventData: JsonObject
    ) : Runnable {
        override fun run() {
            host.highlightEventAreas(eventData)
        }
    }

    private fun showNoInternetConnection() {
        val builder = AlertDialog.Builder(requireActivity())
        val view = layoutInflater.inflate(R.layout.custom_no_internet_connection, null)
        builder.setView(view)
        val dialog = builder.create()
        // A transparent window background lets the custom layout's own shape show.
        dialog.window?.setBackgroundDrawable(ColorDrawable(0))
        // Not cancelable, so only the two buttons close it; both only dismiss.
        dialog.setCancelable(false)
        view.findViewById<TextView>(R.id.tvDismiss).setOnClickListener(NoInternetDismissListener(dialog))
        view.findViewById<TextView>(R.id.tvReload).setOnClickListener(NoInternetReloadListener(dialog))
        dialog.show()
    }

    private fun showNotFoundDialog() {
        val builder = AlertDialog.Builder(requireActivity())
        builder.setTitle(resources.getString(R.string.str_events))
        builder.setMessage(resources.getString(R.string.str_event_not_found))
        // Back and outside taps are ignored; OK closes the area card before the dialog goes away.
        builder.setCancelable(false)
        builder.setNegativeButton(R.string.str_ok) { dialogInterface, _ ->
            closeAreaCard()
            dialogInterface.cancel()
        }
        builder.create().show()
    }

    private fun loadEventInfo(eventInfo: JsonArray, eventData: JsonObject, eventType: JsonArray, hostUserId: String, mainImageURL: String, name: String, sectedEventsAreasFromMapArray: JsonArray) {
        // This loop's i shadows the field of the same name. Entries with an unlisted type are
        // skipped, which keeps typeList and contentData the same length and in the same order.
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

            // Finishing runs only on the last index, so an empty eventInfo never notifies the
            // adapter or calls showTypes.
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

    private fun notifyProfiles(eventActivity: JsonArray) {
        // The request actions start visible and are hidden as soon as the logged-in user has a GO
        // or IT entry.
        requireView().findViewById<ConstraintLayout>(R.id.requestActionsContainer).visibility = View.VISIBLE
        // Cleared first so a repeated call does not duplicate profiles.
        profilesURLS.clear()
        for (i in eventActivity.indices) {
            val objects = eventActivity[i].jsonObject
            val userType = Util.getStringFromJsData(objects, arrayListOf("type"), "")
            val jsonObject = Util.getJsonObjectFromJsData(objects, "user_rec")
            val userId = Util.getStringFromJsData(jsonObject, arrayListOf("user_id"), "")

            // Only the first four entries feed the profile row, but every entry is still checked
            // against the logged-in user.
            if (i < 4) {
                profilesURLS.add(jsonObject.jsonObject)
            }

            if ((userType as String).contentEquals("GO")) {
                if ((userId as String).contentEquals(loggedInUserId)) {
                    btnGoingPopup.visibility = View.VISIBLE
                    requireView().findViewById<ConstraintLayout>(R.id.requestActionsContainer).visibility = View.GONE
                }
            } else if (userType.contentEquals("IT")) {
                if ((userId as String).contentEquals(loggedInUserId)) {
                    btnInterestedPopup.visibility = View.VISIBLE
                    requireView().findViewById<ConstraintLayout>(R.id.requestActionsContainer).visibility = View.GONE
                }
            }
        }

        profilesAdapter.notifyDataSetChanged()
    }

    private fun updateCustomEventPinsLayer() {
        // The runnable holds the fragment and does nothing if mapboxMap is null when it fires a
        // second later.
        Handler().postDelayed(UpdateCustomEventPinsRunnable(this), 1000)
    }

    private fun updateEventsLayersOnMap(eventData: JsonObject) {
        // The map container is shown at once; the areas are drawn a second later.
        llMaps.visibility = View.VISIBLE
        Handler().postDelayed(UpdateEventsLayersRunnable(this, eventData), 1000)
    }

    fun setAccessPoints(caption: String) {
        llAccessPoint.visibility = View.VISIBLE
        if (tvAddress.text.isEmpty()) {
            tvAddress.text = caption
        } else {
            // Captions accumulate, e.g. "Gate A" then "Gate B" gives "Gate A, Gate B".
            tvAddress.text = tvAddress.text.toString() + ", " + caption
        }
    }

    private fun clearCustomAreasLayer() {
        val validPoints = ArrayList<Point>()
        val listPoints = ArrayList<Feature>()
        // getStyle runs the callback once the style is loaded, so the sources exist when they are
        // reset.
        mapboxMap?.getStyle(ClearCustomAreasOnStyleLoaded(validPoints, listPoints))
    }

    fun moveCameraToCustomArea(geoJs: String) {
        foundPolygon = true
        // foundPolygon is set before parsing, so it stays true even when the GeoJSON fails to
        // parse. The try covers only parsing and the bbox; the posted block runs a second later,
        // outside it.
        try {
            // bbox is ordered west, south, east, north
            val bbox = TurfMeasurement.bbox(Feature.fromJson(geoJs))
            Handler().postDelayed({
                // Mapbox takes north, east, south, west here, so the bbox is read backwards:
                // bbox[3], bbox[2], bbox[1], bbox[0].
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
        loadUserProfilePicUsingURL(imageUrl, ivCover, eventData)
        loadUserProfilePic("https://profiles.example/profilePic?mseq=$hostUserId", ivHostProf, tvHostInitialP)
        loadUserProfilePic("https://profiles.example/profilePic?mseq=$hostUserId", ivHost, tvHostInitial)
    }

    private fun showTypes(type: JsonArray, hostUserId: String, mainImageURL: String, eventData: JsonObject, sectedEventsAreasFromMapArray: JsonArray) {
        llChips.removeAllViewsInLayout()
        // With no types the loop never runs, so profiles are loaded here instead.
        if (type.size == 0) {
            loadProfiles(hostUserId, mainImageURL, eventData)
        }
        for (i in 0 until type.size) {
            // A string element prints with its quotes, e.g. "Music" in quotes becomes Music; every
            // double quote in the text is removed.
            val title = type[i].toString().replace("\"", "")
            addChipToFlexboxGroup(title, tagsFlexBoxLayout)
            if (i == type.size - 1) {
                if (sectedEventsAreasFromMapArray.size > 0) {
                    // highlightEventAreas gets the same eventData once per selected area. Profiles
                    // load once, after the last one.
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
}
