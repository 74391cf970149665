package com.garverel.farwide.screens.fragments

import android.view.View
import androidx.fragment.app.Fragment
import com.mapbox.android.core.permissions.PermissionsListener
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback
import com.garverel.farwide.BackendAPIController
import com.garverel.farwide.BackendServiceInterface
import com.garverel.farwide.Util
import com.garverel.farwide.customviews.PhotoSliderDialog
import com.garverel.farwide.screens.viewmodels.SearchResultViewModel

// This file shows part 9 of the EventsNewDetail fragment. This part holds the layer-map setup
// and the remote event-info loading that fills the header, counts, hosts and event areas.
// Members used here but declared in other parts:
//   private val service: BackendApiHandler
//   val progressBar: FrameLayout
//   val tvEventName: TextView
//   val tvHostInitialP: TextView
//   val tvHostName: TextView
//   val rvHosts: RecyclerView
//   val tvGoingCount: TextView
//   val tvInterestedCount: TextView
//   val tvSharedCount: TextView
//   val tvHostInitial: TextView
//   val tvHost: TextView
//   val overlayViewEvent: View
//   val hostsData: ArrayList<JsonObject>
//   fun getEventId(): String
//   var hostID: String
//   val btnViewMembersAll: MaterialButton
//   val hostsAdapter: EventsDetailsScreenHostsAdapter
//   val hostActionContainer: ConstraintLayout
//   private fun loadEventInfo(eventInfo: JsonArray, eventData: JsonObject, eventType: JsonArray, hostUserId: String, mainImageURL: String, name: String, sectedEventsAreasFromMapArray: JsonArray)
//   private fun notifyProfiles(eventActivity: JsonArray)
//   private fun loadProfiles(hostUserId: String, mainImageURL: String, eventData: JsonObject)
//   private fun highlightEventAreas(eventData: JsonObject)
class EventsNewDetail : Fragment(), PhotoSliderDialog.AreaCardDialogListener, OnMapReadyCallback,
    PermissionsListener {


    private var i = 0

    private lateinit var searchResultViewModel: SearchResultViewModel

    /**
     * Property initializers run during construction, so service must already hold a value when
     * this one runs.
     */
    private val apiController = BackendAPIController(service as BackendServiceInterface)
    private var loggedInUserId: String = ""


    private var selectFromMapAccessPoints = ArrayList<String>()
    private var selectFromMapLines = ArrayList<String>()
    private var selectFromMapHuntingPL = ArrayList<String>()
    private var selectFromMapPublicLandPG = ArrayList<String>()
    private var selectFromMapParkingPLCP = ArrayList<String>()
    private var selectFromMapFishingPG = ArrayList<String>()
    private var selectFromMapHuntingAreas = ArrayList<String>()
    private var eventLayersSelectFromMapHashmap = HashMap<String, ArrayList<String>>()

    private var eventId: String = ""
    /**
     * The map holds the list objects themselves, so later additions to any selectFromMap list show
     * through it. searchResultViewModel is lateinit and must be set before this runs.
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
     * key names the request field that carries eventId, so eventId must be set before calling.
     */
    internal fun callAPItoLoadRemainingData(key: String) {
        val params = mutableMapOf<String, String>()
        params["cmd"] = "getEventInfo"
        params[key] = eventId

        apiController.post("event", params, "getEventInfo") { responseStr ->
            val json = Util.convertStringToJson(responseStr)
            try {
                // A missing errorCode reads as -1 and takes the error branch.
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


                    // toInt throws on an empty or non-numeric count, such as a missing field's ""
                    // default. The empty catch below swallows that, so nothing after this runs and
                    // the progress bar and overlay stay as they were.
                    var intShare = totalShare.toInt();
                    var intInterest = totalInterest.toInt();
                    var intGoing = totalGoing.toInt();

                    // A response for a different event than the one shown is dropped. Only the
                    // progress bar and overlay are cleared for it.
                    if (getEventId().contentEquals(respEventId)) {
                        //Successful Case

                        val cohosts = Util.getJsonArrayFromJsData(data, "cohosts")
                        if (cohosts.size > 0) {
                            rvHosts.visibility = View.VISIBLE
                            for (i in 0 until cohosts.size) {
                                val obj = cohosts.get(i).jsonObject
                                // Cohosts are appended to what hostsData already holds, and the
                                // adapter is told to redraw after the loop.
                                hostsData.add(obj)

                                val hostUserId = Util.getStringFromJsData(obj, arrayListOf("user_id"), "")
                                // A cohost gets the same host controls as the main host. Nothing
                                // here sets them back to hidden, so a match in any cohost or the
                                // host leaves them visible.
                                if (loggedInUserId.contentEquals(hostUserId)) {
                                    hostActionContainer.visibility = View.VISIBLE
                                    btnViewMembersAll.visibility = View.GONE
                                }

                            }
                            hostsAdapter.notifyDataSetChanged()
                        } else {
                            rvHosts.visibility = View.GONE
                        }


                        // Negative counts show as zero, so "-2" going displays "0".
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
                        // The host id is kept for use after this callback returns.
                        hostID = hostUserId
                        if (loggedInUserId.contentEquals(hostUserId)) {
                            hostActionContainer.visibility = View.VISIBLE
                            btnViewMembersAll.visibility = View.GONE
                        }
                        val eventInfo = Util.getJsonArrayFromJsData(data, "event_info")
                        val eventActivity = Util.getJsonArrayFromJsData(data, "event_activity")
                        val types = Util.getJsonArrayFromJsData(data, arrayListOf("type"))




                        tvHostName.setText(hostName)
                        // Both profile-picture views show initials built from the same host name.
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

                            // highlightEventAreas gets the whole data object once per selected
                            // area. Profiles load and the loading views hide only after the last
                            // one. With 3 areas, highlight runs 3 times and loadProfiles runs
                            // once, at index 2.
                            for (index in 0..sectedEventsAreasFromMapArray.size - 1) {

                                highlightEventAreas(data)

                                if (index == sectedEventsAreasFromMapArray.size - 1) {

                                    loadProfiles(hostUserId, mainImageURL, data)
                                    progressBar.visibility = View.GONE
                                    overlayViewEvent.visibility = View.GONE
                                }

                            }


                        } else {
                            // With no selected areas, profiles load at once and the loading views
                            // are hidden.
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


}
