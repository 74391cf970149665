package com.garverel.farwide.screens.viewmodels

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.garverel.farwide.BackendAPIController
import com.garverel.farwide.Util
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import timber.log.Timber

/**
 * Holds the feed, group, member and suggestion lists plus the LiveData flags that tell observers
 * when each request has finished. The public getters hand out the same ArrayList instances the
 * requests fill, so callers see the contents change after every response instead of getting a
 * snapshot.
 */
class FeedViewModel(private val apiController: BackendAPIController) : ViewModel() {

    private var joinedGroupStatus = false

    private val _getFeedClickedFlag = MutableLiveData<Boolean>()
    private val _groupInfoReceivedFlag = MutableLiveData<Boolean>()

    private val _stopExoPlayer = MutableLiveData<Boolean>()

    private val _recentTimelineFeedRequestCompletedFlag = MutableLiveData<Boolean>()
    private val _recentSelectedGroupFeedRequestCompletedFlag = MutableLiveData<Boolean>()
    private val _recentGroupActivityFeedRequestCompletedFlag = MutableLiveData<Boolean>()

    private val _recentSuggessionsRequestCompletedFlag = MutableLiveData<Boolean>()
    private val _recentMembersToInviteRequestCompletedFlag = MutableLiveData<Boolean>()
    private val _recentPendingReqRequestCompletedFlag = MutableLiveData<Boolean>()
    private val _recentPendingInviteRequestCompletedFlag = MutableLiveData<Boolean>()
    private val _olderPendingInviteRequestCompletedFlag = MutableLiveData<Boolean>()

    private val _recentTimelineFeedsList = ArrayList<JsonObject>()
    private val _UserEventDataList = ArrayList<JsonObject>()
    private val _recentSelectedgroupFeedsList = ArrayList<JsonObject>()
    private val _userGroupMappingList = ArrayList<JsonObject>()
    private val _recentGroupActivityFeedsList = ArrayList<JsonObject>()
    private val _getUserJoinedGroupInfoList = ArrayList<JsonObject>()
    private val _getEventGoingMembersList = ArrayList<JsonObject>()
    private val _getEventGoingOlderMembersList = ArrayList<JsonObject>()
    private val _getEventInterestedOlderMembersList = ArrayList<JsonObject>()
    private val _getEventInterestedMembersList = ArrayList<JsonObject>()
    private val _getUserOwnedGroupInfoList = ArrayList<JsonObject>()
    private val _recentInviteList = ArrayList<JsonObject>()
    private val _olderInviteList = ArrayList<JsonObject>()
    private val _recentGroupsList = ArrayList<JsonObject>()
    private val _recentGroupsMembers = ArrayList<JsonObject>()
    private val _getPendingGroupActivities = ArrayList<JsonObject>()
    private val _recentSuggessionsList = ArrayList<JsonObject>()
    private val _recentMembersToInviteList = ArrayList<JsonObject>()
    private val _recentPendingReqList = ArrayList<JsonObject>()
    private val _userPendingGroupActivitiesList = ArrayList<JsonObject>()
    private val _myOlderFeedsList = ArrayList<JsonObject>()
    private val _otherUserOlderFeedsList = ArrayList<JsonObject>()

    private val _olderTimelineFeedRequestCompletedFlag = MutableLiveData<Boolean>()
    private val _olderSuggessionsRequestCompletedFlag = MutableLiveData<Boolean>()
    private val _olderGroupActivityFeedRequestCompletedFlag = MutableLiveData<Boolean>()

    private val _olderSuggessionsList = ArrayList<JsonObject>()
    private val _olderTimelineFeedsList = ArrayList<JsonObject>()
    private val _olderGroupActivityFeedsList = ArrayList<JsonObject>()
    private val _olderGroupsList = ArrayList<JsonObject>()
    private val _olderPendingReqList = ArrayList<JsonObject>()

    private var _recentSuggession: String? = null
    private var _recentMemberInvite: String? = null

    private var _oldestFeed: String? = null
    private var _oldestSuggesstion: String? = null
    private var _oldestGroupFeed: String? = null



    private var _recentSuggessionsStringResult: String? = null
    private var _recentMembersToInviteResult: String? = null
    private var _recentSuggEventsList: String? = null

    private var _recentGroupSuggJson: String? = null
    private var _olderGroupSuggJson: String? = null


    val recentTimeLineFeedsList: ArrayList<JsonObject>
        get() = _recentTimelineFeedsList

    val userEventDataList: ArrayList<JsonObject>
        get() = _UserEventDataList

    val recentSuggEventsList: String?
        get() = _recentSuggEventsList

    val recentSelectedGroupFeedsList: ArrayList<JsonObject>
        get() = _recentSelectedgroupFeedsList

    val userGroupMappingList: ArrayList<JsonObject>
        get() = _userGroupMappingList

    val recentGroupActFeedsList: ArrayList<JsonObject>
        get() = _recentGroupActivityFeedsList

    val userJoinedGroupInfoList: ArrayList<JsonObject>
        get() = _getUserJoinedGroupInfoList

    val eventGoingMembersList: ArrayList<JsonObject>
        get() = _getEventGoingMembersList

    val eventGoingOlderMembersList: ArrayList<JsonObject>
        get() = _getEventGoingOlderMembersList

    val eventInterestedOlderMembersList: ArrayList<JsonObject>
        get() = _getEventInterestedOlderMembersList

    val eventInterestedMembersList: ArrayList<JsonObject>
        get() = _getEventInterestedMembersList

    val userOwnedGroupInfoList: ArrayList<JsonObject>
        get() = _getUserOwnedGroupInfoList

    val recentInviteList: ArrayList<JsonObject>
        get() = _recentInviteList

    val olderInviteList: ArrayList<JsonObject>
        get() = _olderInviteList

    val olderPendingMemberReqList: ArrayList<JsonObject>
        get() = _olderPendingReqList

    val olderTimeLineFeedsList: ArrayList<JsonObject>
        get() = _olderTimelineFeedsList

    val recentGroupsList: ArrayList<JsonObject>
        get() = _recentGroupsList

    val recentSuggesstedGroupsJSON: String?
        get() = _recentGroupSuggJson

    val allRecentGroupMembersList: ArrayList<JsonObject>
        get() = _recentGroupsMembers

    val pendingGroupActivitiesList: ArrayList<JsonObject>
        get() = _getPendingGroupActivities

    val olderGroupsList: ArrayList<JsonObject>
        get() = _olderGroupsList

    val olderSuggGroupsJSON: String?
        get() = _olderGroupSuggJson

    val olderGroupActFeedsList: ArrayList<JsonObject>
        get() = _olderGroupActivityFeedsList

    val olderSuggessionsList: ArrayList<JsonObject>
        get() = _olderSuggessionsList

    val recentSuggessionsList: ArrayList<JsonObject>
        get() = _recentSuggessionsList

    val recentMembersToInviteList: ArrayList<JsonObject>
        get() = _recentMembersToInviteList

    val recentPendingReqList: ArrayList<JsonObject>
        get() = _recentPendingReqList

    fun getuserPendingGroupActivitiesList(): ArrayList<JsonObject> {
        return _userPendingGroupActivitiesList
    }

    val joinGroupStatus: Boolean
        get() = joinedGroupStatus

    val recentSuggessionsResultString: String?
        get() = _recentSuggessionsStringResult

    val myOlderFeedsList: ArrayList<JsonObject>
        get() = _myOlderFeedsList

    val otherUserOlderFeedsList: ArrayList<JsonObject>
        get() = _otherUserOlderFeedsList


    fun resetRecentSelectedGroupInfoRequestFlag() {
        _groupInfoReceivedFlag.value = false
    }

    fun setFeedClickedFlag(flag: Boolean) {
        _getFeedClickedFlag.value = flag
    }

    // Signals that ExoPlayer playback should stop
    fun setStopExoPlayer() {
        _stopExoPlayer.value = true
    }


    fun resetRecentTimelineFeedRequestFlag() {
        _recentTimelineFeedRequestCompletedFlag.value = false
    }

    fun resetOlderTimelineFeedRequestFlag() {
        _olderTimelineFeedRequestCompletedFlag.value = false
    }

    fun resetRecentSelectdGroupFeedRequestFlag() {
        _recentSelectedGroupFeedRequestCompletedFlag.value = false
    }

    fun resetRecentGroupActFeedRequestFlag() {
        _recentGroupActivityFeedRequestCompletedFlag.value = false
    }

    fun resetOlderGroupActFeedRequestFlag() {
        _olderGroupActivityFeedRequestCompletedFlag.value = false
    }


    fun resetOlderSuggFeedRequestFlag() {
        _olderSuggessionsRequestCompletedFlag.value = false
    }

    fun resetRecentSuggessionsFeedRequestFlag() {
        _recentSuggessionsRequestCompletedFlag.value = false
    }

    fun resetRecentPendingReqRequestFlag() {
        _recentPendingReqRequestCompletedFlag.value = false
    }

    fun resetRecentPendingInviteRequestFlag() {
        _recentPendingInviteRequestCompletedFlag.value = false
    }

    fun resetOlderPendingInviteRequestFlag() {
        _olderPendingInviteRequestCompletedFlag.value = false
    }

    fun sendGetOlderTimeLineFeedsRequestToServer(feedId: String) {
        // Clearing happens before the request is sent, so the exposed list is empty while the call
        // is in flight. Afterwards it holds only this page of results, not pages added up from
        // earlier calls.
        _olderTimelineFeedsList.clear()
        // Items are collected locally first so the exposed list gets them in a single addAll after
        // the whole array is read.
        val feedsList = ArrayList<JsonObject>()
        val requestData: MutableMap<String, String> = mutableMapOf(
            "cmd" to "getOlderTimelineFeedDetails", "feed_id" to feedId
        )

        apiController.postFeedRequest("", requestData, "getOlderFeeds") { responseStr ->
            val response: JsonObject = Util.convertStringToJson(responseStr)
            // These older-page requests do not branch on errorCode. Only an empty or non-empty
            // data array decides what happens, unlike the recent-suggestion requests below.
            Util.getIntFromJsData(response, "errorCode", -1)
            val feeds = Util.getJsonArrayFromJsData(response, "data")

            if (feeds.isNotEmpty()) {
                for (feed in feeds) {
                    feedsList.add(feed.jsonObject)
                }
                // The last element is kept as the oldest feed id, which assumes the server returns
                // feeds newest first. An empty page leaves the previous oldest id in place.
                _oldestFeed = Util.getStringFromJsonObject(feedsList.last(), "_id")
                _olderTimelineFeedsList.addAll(feedsList)
                Timber.e(
                    "%s records received. Current oldest feed id = %s",
                    feedsList.size,
                    _oldestFeed
                )
            }

            // The flag is raised whether or not any feeds arrived, so observers also hear about an
            // empty page. resetOlderTimelineFeedRequestFlag puts it back to false. Setting value
            // must happen on the main thread, so this callback is expected to run there.
            _olderTimelineFeedRequestCompletedFlag.value = true
        }
    }

    fun sendGetOlderGroupActivityFeedsRequestToServer(feedId: String) {
        _olderGroupActivityFeedsList.clear()
        val feedsList = ArrayList<JsonObject>()
        // The filter is a JSON object sent as a plain string field. Here it limits the older feeds
        // to users' group feeds.
        val requestData: MutableMap<String, String> = mutableMapOf(
            "cmd" to "getAllOlderFeeds",
            "feed_id" to feedId,
            "filter" to "{\"users_group_feed\": true}"
        )

        apiController.postFeedRequest("", requestData, "getOlderFeeds") { responseStr ->
            val response: JsonObject = Util.convertStringToJson(responseStr)
            Util.getIntFromJsData(response, "errorCode", -1)
            val feeds = Util.getJsonArrayFromJsData(response, "data")

            if (feeds.isNotEmpty()) {
                for (feed in feeds) {
                    feedsList.add(feed.jsonObject)
                }

                // As with timeline paging, the last item of the page is taken as the oldest group
                // feed id.
                _oldestGroupFeed = Util.getStringFromJsonObject(feedsList.last(), "_id")
                _olderGroupActivityFeedsList.addAll(feedsList)
                Timber.e(
                    "%s records received. Current oldest feed id = %s",
                    feedsList.size,
                    _oldestGroupFeed
                )
            }

            // Raised even for an empty page so that a loading state tied to it can end.
            _olderGroupActivityFeedRequestCompletedFlag.value = true
        }
    }

    fun sendGetOlderSuggessionsRequestToServer(feedId: String) {
        _olderSuggessionsList.clear()
        val feedsList = ArrayList<JsonObject>()
        val requestData: MutableMap<String, String> = mutableMapOf(
            "cmd" to "getOlderSuggestedGroups"
        )

        apiController.postFeedRequest(
            "",
            requestData,
            "getOlderSuggestedGroups"
        ) { responseStr ->
            val response: JsonObject = Util.convertStringToJson(responseStr)
            Util.getIntFromJsData(response, "errorCode", -1)
            val feeds = Util.getJsonArrayFromJsData(response, "data")

            if (feeds.isNotEmpty()) {

                for (feed in feeds) {
                    feedsList.add(feed.jsonObject)
                }
                // The last suggestion's id becomes the oldest one seen. An empty response keeps
                // the earlier value.
                _oldestSuggesstion = Util.getStringFromJsonObject(feedsList.last(), "_id")
                _olderSuggessionsList.addAll(feedsList)
                Timber.e(
                    "%s records received. Current oldest feed id = %s",
                    feedsList.size,
                    _oldestSuggesstion
                )


            }

            _olderSuggessionsRequestCompletedFlag.value = true

        }
    }

    fun sendGetRecentSuggessionsFeedsRequestToServer(searchAll: String) {
        _recentSuggessionsList.clear()
        val suggList = ArrayList<JsonObject>()

        val requestData: MutableMap<String, String> = mutableMapOf(
            "cmd" to "getRecentSuggestedGroups",
            "searchAll" to searchAll
        )

        apiController.postFeedRequest(
            "",
            requestData,
            "getRecentSuggestedGroups"
        ) { responseStr ->
            val response: JsonObject = Util.convertStringToJson(responseStr)
            // A missing errorCode reads as -1 and is handled like any other non-zero code.
            val errorCode = Util.getIntFromJsData(response, "errorCode", -1)


            // Only code 0 is treated as success. Any other code logs errorMsg, leaves the list
            // empty, and keeps the previous raw result string.
            if (errorCode == 0) {
                // The raw response text is kept whole so recentSuggessionsResultString can expose
                // fields beyond the parsed group list.
                _recentSuggessionsStringResult = responseStr.toString()
                // The suggestions sit one level deeper than in the older requests, under data then
                // group_data.
                val suggestions: JsonArray = Util.getJsonArrayFromJsData(
                    response,
                    arrayListOf("data", "group_data")
                )

                if (suggestions.isNotEmpty()) {
                    for (sugg in suggestions) {
                        suggList.add(sugg.jsonObject)
                    }
                    // For recent results the first element is kept as the newest id. That is the
                    // opposite end from the older-page requests, which keep the last one.
                    _recentSuggession = Util.getStringFromJsonObject(suggList[0], "_id")
                    _recentSuggessionsList.addAll(suggList)
                }
            } else {
                val errorMsg = Util.getStringFromJsonObject(response, "errorMsg")
                Timber.e("Error Occurred:: %s", errorMsg)
            }

            // Set on success and on error alike, so observers always learn that the request ended
            // and must read the list to tell the two apart.
            _recentSuggessionsRequestCompletedFlag.value = true
        }
    }

    fun sendGetRecentMembersToInviteRequestToServer(searchText: String) {
        _recentMembersToInviteList.clear()
        val suggList = ArrayList<JsonObject>()

        val requestData: MutableMap<String, String> = mutableMapOf(
            "cmd" to "getRecentMembersToInvite",
            "search_str" to searchText
        )

        apiController.postFeedRequest(
            "",
            requestData,
            "getRecentMembersToInvite"
        ) { responseStr ->
            val response: JsonObject = Util.convertStringToJson(responseStr)
            // Same rule as the suggestions request: a missing code defaults to -1 and counts as
            // failure.
            val errorCode = Util.getIntFromJsData(response, "errorCode", -1)

            if (errorCode == 0) {
                // The full response is kept as text in _recentMembersToInviteResult, separate from
                // the parsed list.
                _recentMembersToInviteResult = responseStr.toString()
                // Unlike group suggestions, the members are read straight from data, with no
                // nested key.
                val suggestions: JsonArray = Util.getJsonArrayFromJsData(
                    response,
                    arrayListOf("data")
                )

                if (suggestions.isNotEmpty()) {
                    for (sugg in suggestions) {
                        suggList.add(sugg.jsonObject)
                    }
                    // The first member's id is kept as the most recent entry. An empty result
                    // leaves the previous id unchanged.
                    _recentMemberInvite = Util.getStringFromJsonObject(suggList[0], "_id")
                    _recentMembersToInviteList.addAll(suggList)
                }
            } else {
                val errorMsg = Util.getStringFromJsonObject(response, "errorMsg")
                Timber.e("Error Occurred:: %s", errorMsg)
            }

            // Always raised once the response is handled, whether it succeeded or failed.
            _recentMembersToInviteRequestCompletedFlag.value = true
        }
    }

}
