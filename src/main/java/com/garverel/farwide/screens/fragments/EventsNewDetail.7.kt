package com.garverel.farwide.screens.fragments

import android.content.Intent
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.mapbox.android.core.permissions.PermissionsListener
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback
import com.garverel.farwide.BackendAPIController
import com.garverel.farwide.BackendServiceInterface
import com.garverel.farwide.R
import com.garverel.farwide.Util
import com.garverel.farwide.customviews.PhotoSliderDialog
import com.garverel.farwide.screens.adapters.EventsDetailsContentAdapter
import com.garverel.farwide.screens.adapters.EventsDetailsScreenAccessPointsAdapter
import com.garverel.farwide.screens.adapters.EventsDetailsScreenHostsAdapter
import com.garverel.farwide.screens.adapters.EventsDetailsScreenProfilesAdapter
import com.garverel.farwide.screens.commonutils.groupFeedItemType
import kotlinx.serialization.json.JsonObject

// This part of the EventsNewDetail fragment holds the request that cancels an event
// activity, the share-sheet builder and the adapter setup.
// Members used here and declared in the other parts of the class:
//   private val service: BackendApiHandler
//   private val feedViewModel: FeedViewModel
//   private val searchResultViewModel: SearchResultViewModel
//   val callBackType: String
//   var clickedProfileCard: CardView
//   val tvGoingCount: TextView
//   val tvInterestedCount: TextView
//   val btnGoingPopup: MaterialButton
//   val btnInterestedPopup: MaterialButton
//   var goingInterestedCount: String
//   private fun navigateToEventMembers()
//   private fun sendGetEventInfoRequestToServerAfterGoing(s: String)
class EventsNewDetail : Fragment(), PhotoSliderDialog.AreaCardDialogListener,
    OnMapReadyCallback, PermissionsListener {

    private val apiController = BackendAPIController(service as BackendServiceInterface)

    lateinit var overlayViewEvent: View

    lateinit var progressBar: FrameLayout

    lateinit var contentRecycler: RecyclerView
    lateinit var accessPointsRecycler: RecyclerView

    private var accessPointsArray: ArrayList<JsonObject> = ArrayList()
    lateinit var accessPointsAdapter: EventsDetailsScreenAccessPointsAdapter

    private var profilesURLS: ArrayList<JsonObject> = ArrayList()
    lateinit var profilesRecycler: RecyclerView
    lateinit var profilesAdapter: EventsDetailsScreenProfilesAdapter

    private var hostsData: ArrayList<JsonObject> = ArrayList()
    lateinit var rvHosts: RecyclerView
    lateinit var hostsAdapter: EventsDetailsScreenHostsAdapter

    lateinit var contentAdapter: EventsDetailsContentAdapter
    private var contentData: ArrayList<JsonObject> = ArrayList()
    private var videosData: ArrayList<JsonObject> = ArrayList()
    private val typeList: ArrayList<groupFeedItemType> = ArrayList()

    var eventId = ""
    var eventIdFromEventComingFromMap = ""

    lateinit var tvDate: TextView

    private var i = 0
    private fun callCancelEventAPI(type: String) {
        overlayViewEvent.visibility = View.VISIBLE
        progressBar.visibility = View.VISIBLE

        // A non-empty map-sourced id always takes priority over eventId. The same chosen id is
        // later used to refresh the event info.
        var eventIdSend = eventId
        if (eventIdFromEventComingFromMap.isNotEmpty()) {
            eventIdSend = eventIdFromEventComingFromMap
        }
        apiController.post(
            serviceType = "event",
            payload = mutableMapOf("cmd" to "cancelEventActivity", "event_id" to eventIdSend),
            type = "cancelEventActivity",
            success = {
                val response = Util.convertStringToJson(it)
                try {
                    // A missing or unreadable errorCode reads as -1, so only an explicit 0 counts
                    // as success.
                    val errorCode = Util.getIntFromJsData(response, "errorCode", -1)
                    if (errorCode == 0) {
                        // Only "GO" hides the going button. Any other type value hides the
                        // interested button. Both branches then reveal requestActionsContainer.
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
                        // After a successful cancel, three refreshes follow: the user's event
                        // activities, this event's info for the id that was sent, and the timeline
                        // feed with an empty argument.
                        feedViewModel.sendGetUserAllEventActivities()
                        sendGetEventInfoRequestToServerAfterGoing(eventIdSend)
                        feedViewModel.sendGetRecentTimeLineFeedsRequestToServer("")
                    } else {
                        // On a non-zero code, only the overlay and spinner are cleared. The button
                        // state stays as it was.
                        progressBar.visibility = View.GONE
                        overlayViewEvent.visibility = View.GONE
                    }
                } catch (_: Exception) {
                }
            }
        )
    }

    /**
     * Builds a plain-text share sheet. An empty msg gets a default invitation that includes the
     * current tvDate text. A non-empty msg is kept, and only the URL line is appended. In the URL,
     * only spaces in eventName are escaped. For example, id "42" with name "Night Walk" ends in
     * /event/42/Night%20Walk.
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
     * requireContext() throws unless the fragment is attached. The lateinit recyclers must already
     * be assigned. Each call appends one more "View All" placeholder to videosData.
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
        contentAdapter = EventsDetailsContentAdapter(requireContext(), contentData, typeList,
            onViewAllClick = {
            },
            onMediaClick = { content, position ->
                val arr = ArrayList<JsonObject>()
                for (i in content) {
                    arr.add(i.jsonObject)
                }
                feedViewModel.setSelectedImagePos(position)
                feedViewModel.setFeedMediaList(arr)
            }
            )

        accessPointsAdapter = EventsDetailsScreenAccessPointsAdapter(requireContext()
            , accessPointsArray,
            {
            })
        profilesAdapter = EventsDetailsScreenProfilesAdapter(
            requireContext(),
            profilesURLS,
            { membersData, customUserPicContainer ->
                val userID =
                    Util.getStringFromJsData(membersData, arrayListOf("user_id"), "")
                feedViewModel.setClickedUserFromEventsDetailsWithUserID(userID)

            },
            { membersData, customUserPicContainer ->
                clickedProfileCard = customUserPicContainer
                // Only callBackType "event_map_id" selects the map-sourced id, even if that id is
                // empty. This differs from the emptiness check used when cancelling.
                var useDetailsID: String = if (callBackType == "event_map_id") {
                    eventIdFromEventComingFromMap
                } else {
                    eventId
                }
                // Joins the two counts as "going,interested", for example "12,5", using whatever
                // the text views currently show.
                goingInterestedCount = "${tvGoingCount.text},${tvInterestedCount.text}"
                searchResultViewModel.initFromEventsDetailsID = useDetailsID
                // The card is disabled before the flags are set and the request is sent. Later
                // taps on it are ignored until something re-enables it.
                clickedProfileCard.isEnabled = false
                // Both flags are set before the members request and the navigation, so they are
                // already in place when either runs.
                feedViewModel.setAttachEventMemAdapter(true)
                feedViewModel.setResetEventMemData(true)
                feedViewModel.setEventGoingInterestedCounts(goingInterestedCount)
                this.feedViewModel.sendGetEventMembersRequestToServer(useDetailsID)
                navigateToEventMembers()
            })
        hostsAdapter = EventsDetailsScreenHostsAdapter(requireContext(), hostsData, {
            val userID =
                Util.getStringFromJsData(it, arrayListOf("user_id"), "")
            feedViewModel.setClickedUserFromEventsDetailsWithUserID(userID)
        })

        // Adapters are attached only after all four are built. Until this runs, each recycler
        // keeps whatever adapter it had before.
        contentRecycler.adapter = contentAdapter
        accessPointsRecycler.adapter = accessPointsAdapter
        profilesRecycler.adapter = profilesAdapter
        rvHosts.adapter = hostsAdapter
    }
}
