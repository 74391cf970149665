package com.garverel.farwide.screens.fragments

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.flexbox.FlexboxLayout
import com.mapbox.android.core.permissions.PermissionsListener
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback
import com.garverel.farwide.R
import com.garverel.farwide.Util
import com.garverel.farwide.Util.getBooleanFromJsonObject
import com.garverel.farwide.Util.getJsonArrayFromJsData
import com.garverel.farwide.Util.getJsonObjectFromJsData
import com.garverel.farwide.Util.getStringFromJsData
import com.garverel.farwide.customviews.PhotoSliderDialog
import com.garverel.farwide.screens.adapters.EventsDetailsScreenAccessPointsAdapter
import com.garverel.farwide.screens.commonutils.groupFeedItemType
import com.garverel.farwide.screens.viewmodels.SearchResultViewModel
import kotlinx.serialization.json.JsonObject

class EventsNewDetail : Fragment(), PhotoSliderDialog.AreaCardDialogListener, OnMapReadyCallback,
    PermissionsListener {

    private var i: Int = 0

    lateinit var tvNote: TextView
    lateinit var tvGoingCount: TextView
    lateinit var tvInterestedCount: TextView
    lateinit var tvSharedCount: TextView
    lateinit var tvDetails: TextView
    lateinit var llChips: LinearLayout
    lateinit var tvDate: TextView
    lateinit var tvAddress: TextView
    lateinit var llAccessPoint: LinearLayout
    lateinit var llNote: LinearLayout

    private lateinit var searchResultViewModel: SearchResultViewModel

    lateinit var accessPointsRecycler: RecyclerView

    private var loadPreviousScreenData: Boolean = false

    lateinit var eventDataFromList : JsonObject

    var selectFromMapAccessPoints: ArrayList<String> = ArrayList()
    var selectFromMapLines: ArrayList<String> = ArrayList()
    var selectFromMapHuntingPL: ArrayList<String> = ArrayList()
    var selectFromMapPublicLandPG: ArrayList<String> = ArrayList()
    var selectFromMapParkingPLCP: ArrayList<String> = ArrayList()
    var selectFromMapFishingPG: ArrayList<String> = ArrayList()
    var selectFromMapHuntingAreas: ArrayList<String> = ArrayList()

    var accessPointsArray: ArrayList<JsonObject> = ArrayList()

    lateinit var tagsFlexBoxLayout: FlexboxLayout

    lateinit var accessPointsAdapter: EventsDetailsScreenAccessPointsAdapter

    private var contentData = ArrayList<JsonObject>()
    private val typeList = ArrayList<groupFeedItemType>()

    private var eventId: String = ""
    private var eventName: String = ""


    private fun attachEventData(eventdata: JsonObject) {
        loadPreviousScreenData = true

        eventDataFromList = eventdata

        // Only contentData and typeList are reset here. accessPointsArray and the selectFromMap
        // lists keep earlier entries, so a second call appends to them.
        contentData.clear()
        typeList.clear()

        val name = getStringFromJsData(eventdata.jsonObject, arrayListOf("name"), "")
        eventId = getStringFromJsData(eventdata.jsonObject, arrayListOf("_id"), "")
        // The counts must arrive as integer strings. A missing key yields the empty default, and
        // toInt() on that throws NumberFormatException before anything is shown.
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

        if (notes.isNotEmpty() && notes.containsKey("title")) {
            accessPointsArray.add(notes)

            val noteTitle = getStringFromJsData(notes, arrayListOf("title"), "")

            // The note is written only while tvNote is still blank, so when this runs repeatedly
            // the first note title stays on screen.
            if (tvNote.text.isEmpty()) {
                llNote.visibility = View.VISIBLE
                tvNote.text = noteTitle
            }
        }

        // Negative counts are clamped to zero so the counters never display below 0.
        if (goingCount < 0) {
            goingCount = 0
        }

        if (interestedCount < 0) {
            interestedCount = 0
        }

        if (sharedCount < 0) {
            sharedCount = 0
        }

        // Needs the fragment's view to exist, so this must run after onCreateView and before the
        // view is destroyed.
        view!!.findViewById<TextView>(R.id.tvAreaName).text = name
        eventName = name

        tvGoingCount.text = goingCount.toString()
        tvSharedCount.text = sharedCount.toString()
        tvInterestedCount.text = interestedCount.toString()

        tvDetails.text = summary
        llChips.removeAllViewsInLayout()

        for (currentType in types) {
            // toString() on a JSON string element keeps its quotes. Removing them turns
            // "\"Fishing\"" into Fishing for the chip label.
            val type = currentType.toString().replace("\"", "")
            addChipToFlexboxGroup(type, tagsFlexBoxLayout)
        }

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

                // Items without a caption are skipped entirely: they are not listed and their ids
                // are not routed to any map selection.
                if (caption.isNotEmpty()) {
                    accessPointsArray.add(currentItem.jsonObject)

                    if (isAccessPoint) {
                        setAccessPoints(caption)
                    }
                    // The layerId must match exactly. An unmatched layer is still listed but adds
                    // no id to any selection list.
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
                            // For example, uid "1207__3" is stored as "1207".
                            val huntAreaArray = uid.split("__")
                            selectFromMapHuntingAreas.add(huntAreaArray[0])
                        } else {
                            selectFromMapHuntingAreas.add(uid)
                        }
                    }

                }

            }

            accessPointsRecycler.visibility = View.VISIBLE
            accessPointsAdapter.notifyDataSetChanged()

            // Runs after every selected area has been routed, so the layer map is built from the
            // complete id lists.
            addLayersToHashMap()

        }

        val eventGEOJSON = getJsonObjectFromJsData(eventdata.jsonObject,"event_geojson")
        var eventFeatures = getJsonArrayFromJsData(eventGEOJSON, "features")
        // This reads the same features array a second time. The full set, including uncaptioned
        // features, goes to the view model, while only captioned ones are listed below.
        val eventLinesPolygons = getJsonArrayFromJsData(eventGEOJSON, "features")

        searchResultViewModel.setInitEventLinesPolygons(eventLinesPolygons)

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

        // Notifies unconditionally, since notes and event features may have been added even when
        // no selected areas exist.
        accessPointsAdapter.notifyDataSetChanged()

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

                // Captions are joined with ", ". Access points "North Gate" and "Lot B" give
                // "North Gate, Lot B", and existing text is extended rather than replaced.
                if (tvAddress.text.isEmpty()) {
                    tvAddress.text = caption
                } else {
                    tvAddress.text = tvAddress.text.toString() + ", " + caption
                }
            }
        }

        // The map update runs last, after the selection lists and the view model's lines and
        // polygons are populated.
        updateEventsLayersOnMap(eventdata.jsonObject)
    }

}
