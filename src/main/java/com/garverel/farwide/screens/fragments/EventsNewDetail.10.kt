package com.garverel.farwide.screens.fragments

import android.view.View
import androidx.fragment.app.Fragment
import com.mapbox.android.core.permissions.PermissionsListener
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback
import com.garverel.farwide.BackendAPIController
import com.garverel.farwide.BackendServiceInterface
import com.garverel.farwide.Util
import com.garverel.farwide.customviews.PhotoSliderDialog
import com.garverel.farwide.screens.commonutils.groupFeedItemType

/**
 * Shows one event's details, hosts, areas and counts, loaded from the backend by event id or map
 * id.
 */
class EventsNewDetail : Fragment(), PhotoSliderDialog.AreaCardDialogListener,
    OnMapReadyCallback, PermissionsListener {

    private var currentIndex = 0
    private val apiController = BackendAPIController(service as BackendServiceInterface)
    private var loggedInUserId = ""
    private val typeList = ArrayList<groupFeedItemType>()
    var eventId = ""

    // Requests the event info by the given key ("event_id" or a map id key) and fills the screen
    // with the returned data when it belongs to the event shown here.
    private fun sendGetEventInfoRequestToServer(
        from: String,
        mapId: String
    ) {
        val parameters = mutableMapOf<String, String>()
        parameters["cmd"] = "getEventInfo"
        parameters[from] = mapId
        apiController.post("event", parameters, "getEventInfo") { result ->
            val data = Util.convertStringToJson(result)
            try {
                // A missing "errorCode" reads as -1, so only an explicit 0 counts as success.
                if (Util.getIntFromJsData(data, "errorCode", -1) == 0) {

                    // These are reset before each fill so a reload does not duplicate types or
                    // content.
                    contentData.clear()
                    typeList.clear()
                    tvType.text = ""

                    val resData = Util.getJsonObjectFromJsData(data, "data")

                    setEventDataFromList(resData)

                    // Picks the id to compare with eventId. When the request was sent with
                    // "event_id" this is the response "_id"; otherwise it is the response
                    // "event_map_id".
                    val eventIdFetched = if (from.contentEquals("event_id")) {
                        Util.getStringFromJsData(resData, arrayListOf("_id"), "")
                    } else {
                        val eventMapIdFetched =
                            Util.getStringFromJsData(resData, arrayListOf("event_map_id"), "")
                        setEventIdFromEventComingFromMap(
                            Util.getStringFromJsData(
                                resData,
                                arrayListOf("_id"),
                                ""
                            )
                        )
                        eventMapIdFetched
                    }

                    // A response for another event is dropped here. In the map branch the value
                    // compared is the response's "event_map_id", not "_id". The clears and
                    // setEventDataFromList above have already run by this point.
                    if (eventId == eventIdFetched) {

                        val eventMapId =
                            Util.getStringFromJsData(resData, arrayListOf("event_map_id"), "")
                        searchResultViewModel.setInitExploreHideEventIconOnClick(eventMapId)
                        val cohosts = Util.getJsonArrayFromJsData(resData, "cohosts")
                        val selectedEventAreas =
                            Util.getJsonArrayFromJsData(resData, "selected_event_areas")
                        val notes = Util.getJsonObjectFromJsData(resData, "notes")

                        if (notes.isNotEmpty()) {
                            accessPointsArray.add(notes)

                            // The title is only written while tvNote is empty, so the first note
                            // title shown is kept.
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

                                // Areas with an empty caption are skipped entirely. They are
                                // neither listed nor added to any layer selection.
                                if (caption.isNotEmpty()) {
                                    accessPointsArray.add(g.jsonObject)

                                    if (isAccessPoint) {
                                        setAccessPoints(caption)
                                    }

                                    // A layerId not listed here still appears in accessPointsArray
                                    // but joins no selection set.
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
                                            // Keeps only the part before the first "__", e.g.
                                            // "abc__2" becomes "abc".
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

                                // A logged-in user who is any cohost gets the same host controls
                                // as the host below.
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
                        setEventName(eventName)
                        val mainImgURL =
                            Util.getStringFromJsData(resData, arrayListOf("main_img"), "")
                        val startTime =
                            Util.getStringFromJsData(resData, arrayListOf("start_time"), "")
                        val endTime =
                            Util.getStringFromJsData(resData, arrayListOf("end_time"), "")
                        val name = Util.getStringFromJsData(resData, arrayListOf("host", "name"), "")
                        val hostUserId =
                            Util.getStringFromJsData(resData, arrayListOf("host", "user_id"), "")

                        // An empty or non-numeric count makes toInt throw. The catch at the end
                        // then ends the handler, so nothing after this line runs and the progress
                        // bar stays visible.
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


                        setHostID(hostUserId)

                        // The host check runs after the cohost loop. It can only make the host
                        // controls visible and never hides them.
                        if (loggedInUserId.contentEquals(hostUserId)) {
                            hostActionContainer.visibility = View.VISIBLE
                            btnViewMembersAll.visibility = View.GONE
                        }


                        val eventInfo = Util.getJsonArrayFromJsData(resData, "event_info")
                        val eventActivity =
                            Util.getJsonArrayFromJsData(resData, "event_activity")

                        val eventGeoJson = Util.getJsonObjectFromJsData(resData, "event_geojson")
                        val eventGeoJsonCoordinates =
                            Util.getJsonArrayFromJsData(eventGeoJson, "features")


                        searchResultViewModel.setInitEventLinesPolygons(
                            eventGeoJsonCoordinates
                        )

                        llLayout.visibility = View.VISIBLE

                        // Only geojson features whose properties carry a non-empty caption are
                        // listed.
                        if (eventGeoJsonCoordinates.size > 0) {
                            accessPointsRecycler.visibility = View.VISIBLE

                            for (g in eventGeoJsonCoordinates) {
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
                        // Shows the start and end captions joined as "start - end".
                        tvDate.text = Util.getEventSlotTimeCaption(startTime) + " - " +
                                Util.getEventSlotTimeCaption(endTime)
                        tvHostName.text = name
                        tvHostInitialP.text =
                            Util.getUserShortNameForProfilePicView(name)
                        tvHostInitial.text = Util.getUserShortNameForProfilePicView(name)
                        tvHost.text = name

                        // Negative counts are shown as 0, e.g. -1 going displays "0".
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

                        // Passed as one string, e.g. 3 going and 5 interested gives "3,5".
                        setGoingInterestedCount("$totalGoing,$totalInterest")

                        tvSharedCount.text = tS.toString()


                        tvDetails.text = summary

                        notifyProfiles(eventActivity)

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
                    progressBar.visibility = View.GONE
                    overlayViewEvent.visibility = View.GONE
                    // requireContext throws if the fragment is no longer attached. The exception
                    // is swallowed by the catch below.
                    val ct = requireContext()
                    // A failed response is reported as no connection when the network is down, and
                    // otherwise as not found.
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

}
