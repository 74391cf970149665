package com.garverel.farwide.screens.viewmodels

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.garverel.farwide.BackendAPIController
import com.garverel.farwide.Util
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import timber.log.Timber

/**
 * Holds the results of feed, group, event and invitation requests. Each request clears its own
 * result, posts through apiController, copies the parsed "data" into a private list or string, and
 * then signals completion through a LiveData flag.
 */
class FeedViewModel : ViewModel() {

    private lateinit var apiController: BackendAPIController


    /**
     * These ids are only assigned from a non-empty response. Reading one before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var _recentFeedId: String
    private lateinit var _recentGroupFeedId: String
    private lateinit var _recentSelectedFeedId: String
    private lateinit var _recentInviteId: String
    private lateinit var _olderInviteId: String

    /**
     * Flags are only ever set to true. LiveData dispatches every setValue even when the value is
     * unchanged, so each completion reaches active observers. LiveData.value may only be set on
     * the main thread.
     */
    private val _recentTimelineFeedRequestCompletedFlag = MutableLiveData<Boolean>()
    private val _recentSuggesstedEventsReqCompleteFlag = MutableLiveData<Boolean>()
    private val _rejectInviteeRequestRequestCompletedFlag = MutableLiveData<Boolean>()
    private val _recentSelectedGroupFeedRequestCompletedFlag = MutableLiveData<Boolean>()
    private val _recentPendingInviteRequestCompletedFlag = MutableLiveData<Boolean>()
    private val _olderPendingInviteRequestCompletedFlag = MutableLiveData<Boolean>()

    private val _recentTimelineFeedsList: ArrayList<JsonObject> = ArrayList<JsonObject>()
    private val _UserEventDataList: ArrayList<JsonObject> = ArrayList<JsonObject>()
    private lateinit var _recentSuggEventsList: String
    private val _recentSelectedgroupFeedsList: ArrayList<JsonObject> = ArrayList<JsonObject>()

    private val _olderGroupSearchRequestCompletedFlag = MutableLiveData<Boolean>()
    private val _recentGroupActivityFeedRequestCompletedFlag = MutableLiveData<Boolean>()
    private val _recentGroupActivityFeedsList: ArrayList<JsonObject> = ArrayList<JsonObject>()
    private val _recentInviteList: ArrayList<JsonObject> = ArrayList<JsonObject>()
    private val _olderInviteList: ArrayList<JsonObject> = ArrayList<JsonObject>()
    private val _olderGroupsList: ArrayList<JsonObject> = ArrayList<JsonObject>()
    private lateinit var _olderGroupSuggJson: String

    fun sendGetOlderSuggestedGroupsRequestToServer(
        groupDistance: String,
        oldestGroupID: String,
        oldestRadius: String,
        oldestSkip: String
    ) {
        // Results are gathered in a local list first, so the shared list gets them in a single
        // addAll.
        var groupsList: ArrayList<JsonObject> = ArrayList<JsonObject>()
        // Clearing before the request means anyone reading between the call and the flag sees an
        // empty list, not the previous page.
        _olderGroupsList.clear()

        // Resetting to "" discards the previous result and also initializes the lateinit field.
        // Without it, a read after an empty or failed response would throw.
        _olderGroupSuggJson = ""
        val params =
            mutableMapOf(
                "cmd" to "getOlderSuggestedGroups",
                "distance" to groupDistance,
                "radius" to oldestRadius,
                "skip" to oldestSkip
            )



        apiController.postFeedRequest("", params, "getOlderSuggestedGroups") { response: String ->
            val js = Util.convertStringToJson(response)
            // A missing or unreadable errorCode becomes -1, so such responses take the error
            // branch.
            val errorCode = Util.getIntFromJsData(js, "errorCode", -1)


            if (errorCode == 0) {
                val groups: JsonArray = Util.getJsonArrayFromJsData(js, arrayListOf("data", "group_data"))

                if (groups != null && groups.isNotEmpty()) {

                    for (group in groups) {
                        groupsList.add(group.jsonObject)
                    }

                    _olderGroupsList.addAll(groupsList)
                    // The raw response is kept only when at least one group came back. Otherwise
                    // it stays "".
                    _olderGroupSuggJson = response


                }

            } else {
                Timber.e("Error Occurred:: %s", Util.getStringFromJsonObject(js, "errorMsg"))
            }

            // The flag is set true on success, on an empty result and on a server error alike, so
            // observers must read the list to tell these apart. It is set after the list is
            // filled, so observers see the final contents.
            _olderGroupSearchRequestCompletedFlag.value = true
        }

    }

    fun sendGetOlderPendingInviteRequestToServer(
        requestId: String
    ) {
        var inviteList: ArrayList<JsonObject> = ArrayList<JsonObject>()
        _olderInviteList.clear()

        val params = mutableMapOf(
            "cmd" to "getOlderPendingInvitations",
            "request_id" to requestId
        )

        apiController.postFeedRequest("", params, "getOlderPendingInvitations") { response: String ->
            val js = Util.convertStringToJson(response)
            val errorCode = Util.getIntFromJsData(js, "errorCode", -1)

            if (errorCode == 0) {
                val inviteRequests: JsonArray = Util.getJsonArrayFromJsData(js, "data")

                if (inviteRequests != null && inviteRequests.isNotEmpty()) {

                    for (invite in inviteRequests) {
                        inviteList.add(invite.jsonObject)
                    }
                    // The non-empty check above guarantees that index 0 exists. Only the first
                    // element's _id is kept.
                    _olderInviteId = Util.getStringFromJsonObject(inviteList[0], "_id")
                    _olderInviteList.addAll(inviteList)
                }

            } else {
                Timber.e("Error Occurred:: %s", Util.getStringFromJsonObject(js, "errorMsg"))
            }

            _olderPendingInviteRequestCompletedFlag.value = true
        }

    }

    fun sendGetRecentTimeLineFeedsRequestToServer(
        feedId: String
    ) {
        var feedsList: ArrayList<JsonObject> = ArrayList<JsonObject>()
        _recentTimelineFeedsList.clear()
        val params = mutableMapOf(
            "cmd" to "getRecentTimelineFeedDetails",
            "feed_id" to feedId
        )

        apiController.postFeedRequest(
            "",
            params,
            "getFeeds"
        ) { response: String ->
            val js = Util.convertStringToJson(response)
            val errorCode = Util.getIntFromJsData(js, "errorCode", -1)

            if (errorCode == 0) {
                val feeds: JsonArray = Util.getJsonArrayFromJsData(js, "data")

                if (feeds != null && feeds.isNotEmpty()) {
                    // The shared list is cleared again here because it may have changed since the
                    // request was sent. A response therefore replaces the list instead of
                    // appending to it.
                    _recentTimelineFeedsList.clear()

                    for (feed in feeds) {
                        feedsList.add(feed.jsonObject)
                    }
                    _recentFeedId = Util.getStringFromJsonObject(feedsList[0], "_id")

                    // The timeline list is filled only on a first load (empty feedId) or when the
                    // newest returned _id differs from feedId. For example, with feedId "a" and a
                    // response whose first element has _id "a", the list stays empty while
                    // _recentFeedId is still updated.
                    if (!feedId.isNullOrEmpty() && !_recentFeedId.contentEquals(feedId)) {
                        _recentTimelineFeedsList.addAll(feedsList)
                    } else if (feedId.isNullOrEmpty()) {
                        _recentTimelineFeedsList.addAll(feedsList)
                    }

                }

            } else {
                Timber.e("Error Occurred:: %s", Util.getStringFromJsonObject(js, "errorMsg"))
            }

            _recentTimelineFeedRequestCompletedFlag.value = true
        }

    }

    fun sendGetUserAllEventActivities() {
        var dataList: ArrayList<JsonObject> = ArrayList<JsonObject>()
        _UserEventDataList.clear()


        val params = mutableMapOf(
            "cmd" to "getUserAllEventActivities"
        )

        apiController.postFeedRequest(
            "event",
            params,
            "getUserAllEventActivities"
        ) { response: String ->
            val js = Util.convertStringToJson(response)
            val errorCode = Util.getIntFromJsData(js, "errorCode", -1)

            if (errorCode == 0) {
                val response: JsonArray = Util.getJsonArrayFromJsData(js, "data")

                if(response != null && response.isNotEmpty()) {
                    for(data in response){
                        dataList.add(data.jsonObject)
                    }

                    _UserEventDataList.addAll(dataList)
                }

            } else {
                Timber.e("Error Occurred:: %s", Util.getStringFromJsonObject(js, "errorMsg"))
            }

        }

    }

    fun sendGetRecentSuggesstedEventsRequestToServer(category: String) {
        var dataList: ArrayList<JsonObject> = ArrayList<JsonObject>()
        // Same reset as the group JSON, so an empty or failed response leaves "" instead of stale
        // data or an uninitialized field.
        _recentSuggEventsList = ""


        val params = mutableMapOf(
            "cmd" to "getRecentSuggestedEvents",
            "category" to category
        )

        apiController.post(
            "event",
            params,
            "getRecentSuggestedEvents"
        ) { response: String ->
            val js = Util.convertStringToJson(response)
            val errorCode = Util.getIntFromJsData(js, "errorCode", -1)

            if (errorCode == 0) {
                val response: JsonObject = Util.getJsonObjectFromJsData(js, "data")
                val suggEventData: JsonArray =
                    Util.getJsonArrayFromJsData(response, "event_data")

                if (response != null && response.isNotEmpty()) {
                    // The whole data object is stored as text, not just its event_data array.
                    _recentSuggEventsList = response.toString()
                }

            } else {
                Timber.e("Error Occurred:: %s", Util.getStringFromJsonObject(js, "errorMsg"))
            }

            _recentSuggesstedEventsReqCompleteFlag.value = true
        }

    }

    fun sendRemoveUserAsAdminRequestToServer(
        userId: String,
        groupId: String
    ) {
        val params = mutableMapOf(
            "cmd" to "removeUserFromAdmin",
            "group_id" to groupId,
            "user_id" to userId
        )
        apiController.postFeedRequest("", params, "removeUserFromAdmin") { response: String ->
            val js = Util.convertStringToJson(response)
            val errorCode = Util.getIntFromJsData(js, "errorCode", -1)

            if (errorCode == 0) {
                val isSuccess: Boolean = Util.getBooleanFromJsonObject(js, "data")
            } else {
                Timber.e("Error Occurred:: %s", Util.getStringFromJsonObject(js, "errorMsg"))
            }

            _rejectInviteeRequestRequestCompletedFlag.value = true
        }
    }


    fun sendGetRecentTimeLineFeedsByGroupIDRequestToServer(
        groupId: String
    ) {
        var feedsList: ArrayList<JsonObject> = ArrayList<JsonObject>()
        _recentSelectedgroupFeedsList.clear()

        val params = mutableMapOf(
            "cmd" to "getRecentTimelineFeedDetails",
            "group_id" to groupId
        )

        apiController.postFeedRequest(
            "",
            params,
            "getSelectedGroupFeeds"
        )
        { response: String ->
            val js = Util.convertStringToJson(response)
            val errorCode = Util.getIntFromJsData(js, "errorCode", -1)

            if (errorCode == 0) {
                val feeds: JsonArray = Util.getJsonArrayFromJsData(js, "data")

                if (feeds != null && feeds.isNotEmpty()) {
                    for (feed in feeds) {
                        feedsList.add(feed.jsonObject)
                    }
                    _recentSelectedFeedId = Util.getStringFromJsonObject(feedsList[0], "_id")
                    _recentSelectedgroupFeedsList.addAll(feedsList)
                }

            } else {
                Timber.e("Error Occurred:: %s", Util.getStringFromJsonObject(js, "errorMsg"))
            }

            _recentSelectedGroupFeedRequestCompletedFlag.value = true

        }

    }

    fun sendGetRecentGroupFeedsRequestToServer(
        feedId: String
    ) {
        var feedsList: ArrayList<JsonObject> = ArrayList<JsonObject>()
        _recentGroupActivityFeedsList.clear()

        // The filter goes to the server as a JSON string inside an ordinary string parameter, not
        // as a nested map.
        var filter = "{\"users_group_feed\": true}"

        val params = mutableMapOf(
            "cmd" to "getAllRecentFeeds",
            "feed_id" to feedId,
            "filter" to filter
        )

        apiController.postFeedRequest("", params, "getFeeds") { response: String ->
            val js = Util.convertStringToJson(response)
            val errorCode = Util.getIntFromJsData(js, "errorCode", -1)

            if (errorCode == 0) {
                val feeds: JsonArray = Util.getJsonArrayFromJsData(js, "data")

                if (feeds != null && feeds.isNotEmpty()) {

                    for (feed in feeds) {
                        feedsList.add(feed.jsonObject)
                    }
                    _recentGroupFeedId = Util.getStringFromJsonObject(feedsList[0], "_id")

                    // The group activity list is filled only when the first returned _id differs
                    // from feedId. Otherwise the list stays empty even though _recentGroupFeedId
                    // is updated.
                    if (!_recentGroupFeedId.contentEquals(feedId)) {
                        _recentGroupActivityFeedsList.addAll(feedsList)
                    }
                }

            } else {
                Timber.e("Error Occurred:: %s", Util.getStringFromJsonObject(js, "errorMsg"))
            }

            _recentGroupActivityFeedRequestCompletedFlag.value = true
        }

    }

    fun sendGetRecentPendingInviteRequestToServer() {
        var inviteList: ArrayList<JsonObject> = ArrayList<JsonObject>()
        _recentInviteList.clear()

        val params = mutableMapOf(
            "cmd" to "getRecentPendingInvitations"
        )
        apiController.postFeedRequest(
            "",
            params,
            "getRecentPendingInvitations"
        ) { response: String ->
            val js = Util.convertStringToJson(response)
            val errorCode = Util.getIntFromJsData(js, "errorCode", -1)

            if (errorCode == 0) {
                val invites: JsonArray = Util.getJsonArrayFromJsData(js, "data")

                if (invites != null && invites.isNotEmpty()) {

                    for (invite in invites) {
                        inviteList.add(invite.jsonObject)
                    }
                    _recentInviteId = Util.getStringFromJsonObject(inviteList[0], "_id")
                    _recentInviteList.addAll(inviteList)
                }

            } else {
                Timber.e("Error Occurred:: %s", Util.getStringFromJsonObject(js, "errorMsg"))
            }

            _recentPendingInviteRequestCompletedFlag.value = true
        }
    }
}
