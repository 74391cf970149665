package com.garverel.farwide.screens.viewmodels

import android.util.Log
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.garverel.farwide.BackendAPIController
import com.garverel.farwide.Util
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import timber.log.Timber

/**
 * Each request clears its shared list before sending, so a screen reading a list after a flag
 * fires sees only the latest response's items, or nothing if that response failed.
 */
class FeedViewModel : ViewModel() {

    private val apiController: BackendAPIController = BackendAPIController()
    private var joinedGroupStatus = false
    /**
     * Unlike the request flags, this LiveData is exposed directly and is written only by
     * setEventGoingInterestedCounts.
     */
    private var _goingAndInterestedCountsEevent = MutableLiveData<String>()

    //live objects
    private val _userGroupsInfoReceivedFlag = MutableLiveData<Boolean>()
    private val _goingEventMembersFlag = MutableLiveData<Boolean>()
    private val _goingOlderEventMembersFlag = MutableLiveData<Boolean>()
    private val _goingInterestedEventMembersFlag = MutableLiveData<Boolean>()
    private val _interestedEventMembersFlag = MutableLiveData<Boolean>()


    private val _recentGroupSearchRequestCompletedFlag = MutableLiveData<Boolean>()
    private val _recentAllGroupMembersRequestCompletedFlag = MutableLiveData<Boolean>()
    private val _getPendingGroupActivitiesRequestCompletedFlag = MutableLiveData<Boolean>()
    private val _joinGroupRequestCompletedFlag = MutableLiveData<Boolean>()

    //user joined groups
    private val _getUserJoinedGroupInfoList: ArrayList<JsonObject> = ArrayList<JsonObject>()

    //list for going list in events
    private val _getEventGoingMembersList: ArrayList<JsonObject> = ArrayList<JsonObject>()
    private val _getEventGoingOlderMembersList: ArrayList<JsonObject> = ArrayList<JsonObject>()

    //list for interested list in events
    private val _getEventInterestedOlderMembersList: ArrayList<JsonObject> = ArrayList<JsonObject>()
    private val _getEventInterestedMembersList: ArrayList<JsonObject> = ArrayList<JsonObject>()


    //user owned groups
    private val _getUserOwnedGroupInfoList: ArrayList<JsonObject> = ArrayList<JsonObject>()

    //recent suggested groups
    private val _recentGroupsList: ArrayList<JsonObject> = ArrayList<JsonObject>()
    /**
     * Raw response text of the last suggested-groups call that returned at least one group; it
     * stays "" after a failure or an empty result.
     */
    private var _recentGroupSuggJson = ""

    //recent all group members
    private val _recentGroupsMembers: ArrayList<JsonObject> = ArrayList<JsonObject>()

    //recent Pending Group Activities
    private val _getPendingGroupActivities: ArrayList<JsonObject> = ArrayList<JsonObject>()


    /**
     * All map values are strings, so the radius is sent exactly as the caller formatted it.
     */
    fun sendGetRecentSuggestedGroupsRequestToServer(groupRadius: String) {
        val groupsList = ArrayList<JsonObject>()
        _recentGroupsList.clear()
        _recentGroupSuggJson = ""

        //send request
        val cmdMap = mutableMapOf(
            "cmd" to "getRecentSuggestedGroups",
            "radius" to groupRadius,
            "searchAll" to "true"
        )
        // The completion flag is set after parsing on both success and error, so observers must
        // check the list rather than treat the flag as success.
        apiController.postFeedRequest("", cmdMap, "getRecentSuggestedGroups") {
            val respJs: JsonObject = Util.convertStringToJson(it)
            // A missing errorCode defaults to -1 and is handled as an error.
            val errorCode: Int = Util.getIntFromJsData(respJs, "errorCode", -1)
            if (errorCode == 0) {
                // The groups sit under data.group_data, one level deeper than the "data" arrays
                // used by the other calls.
                val dataJsonArray : JsonArray = Util.getJsonArrayFromJsData(respJs,arrayListOf("data","group_data"))
                if (dataJsonArray.isNotEmpty()){
                    for (group in dataJsonArray) {
                        // jsonObject throws if an element is not a JSON object; the shared list
                        // then stays empty and the flag is never set.
                        groupsList.add(group.jsonObject)
                    }
                    // The groups are collected in a local list first and copied once, so the
                    // shared list is never left half filled by a parse failure.
                    _recentGroupsList.addAll(groupsList)
                    _recentGroupSuggJson = it.toString()
                }
            } else {
                val errorMsg: String = Util.getStringFromJsonObject(respJs, "errorMsg")
                Timber.e("Error Occurred:: %s", errorMsg)
            }
            // Assigning .value must happen on the main thread, so this callback is expected to run
            // there.
            _recentGroupSearchRequestCompletedFlag.value = true
        }
    }

    fun sendGetAllRecentGrooupMembersRequestToServer(groupID:String) {
        val groupsList = ArrayList<JsonObject>()
        _recentGroupsMembers.clear()
        val cmdMap = mutableMapOf(
            "cmd" to "getAllRecentGroupMembers",
            "group_id" to groupID
        )
        apiController.postFeedRequest("", cmdMap, "getAllRecentGroupMembers") {
            val respJs: JsonObject = Util.convertStringToJson(it)
            val errorCode: Int = Util.getIntFromJsData(respJs, "errorCode", -1)
            if (errorCode == 0) {
                val dataJsonArray : JsonArray = Util.getJsonArrayFromJsData(respJs,"data")
                if (dataJsonArray.isNotEmpty()){
                    for (group in dataJsonArray) {
                        groupsList.add(group.jsonObject)
                    }
                    _recentGroupsMembers.addAll(groupsList)
                }
            } else {
                val errorMsg: String = Util.getStringFromJsonObject(respJs, "errorMsg")
                Timber.e("Error Occurred:: %s", errorMsg)
            }
            _recentAllGroupMembersRequestCompletedFlag.value = true
        }
    }

    fun sendGetPendingGroupActivitiesRequestToServer(groupID:String) {
        val groupsList = ArrayList<JsonObject>()
        _getPendingGroupActivities.clear()
        val cmdMap = mutableMapOf(
            "cmd" to "getPendingGroupActivites",
            "group_id" to groupID
        )
        apiController.postFeedRequest("", cmdMap, "getPendingGroupActivites") {
            val respJs: JsonObject = Util.convertStringToJson(it)
            val errorCode: Int = Util.getIntFromJsData(respJs, "errorCode", -1)
            if (errorCode == 0) {
                val dataJsonArray : JsonArray = Util.getJsonArrayFromJsData(respJs,"data")
                if (dataJsonArray.isNotEmpty()){
                    for (group in dataJsonArray) {
                        groupsList.add(group.jsonObject)
                    }
                    _getPendingGroupActivities.addAll(groupsList)
                }
            } else {
                val errorMsg: String = Util.getStringFromJsonObject(respJs, "errorMsg")
                Timber.e("Error Occurred:: %s", errorMsg)
            }
            _getPendingGroupActivitiesRequestCompletedFlag.value = true
        }
    }

    /**
     * Coordinates go out as Float.toString, e.g. 12.5f becomes "12.5"; the result count is capped
     * at "200".
     */
    fun sendGetUserGroupsInfoRequestToServer(lat: Float, lon: Float) {
        val joinedGroupsList = ArrayList<JsonObject>()
        val ownedGroupsList = ArrayList<JsonObject>()
        _getUserJoinedGroupInfoList.clear()
        _getUserOwnedGroupInfoList.clear()
        val cmdMap = mutableMapOf(
            "cmd" to "getUserGroupsInfo",
            "lat" to lat.toString(),
            "lon" to lon.toString(),
            "limit" to "200"
        )
        apiController.postFeedRequest("", cmdMap, "getUserGroupsInfo") {
            val respJs: JsonObject = Util.convertStringToJson(it)
            val errorCode: Int = Util.getIntFromJsData(respJs, "errorCode", -1)
            if (errorCode == 0) {
                // Both arrays are read before the check, so a data object without either key
                // yields an empty array for it.
                val dataJsonObject : JsonObject = Util.getJsonObjectFromJsData(respJs,"data")
                val dataJsonArray1 : JsonArray = Util.getJsonArrayFromJsData(dataJsonObject,"joined_groups")
                val dataJsonArray2 : JsonArray = Util.getJsonArrayFromJsData(dataJsonObject,"owned_groups")
                // The guard tests the data object, not the arrays; an object with empty arrays
                // still replaces both lists with empty ones.
                if (dataJsonObject.isNotEmpty()){
                    for (group in dataJsonArray1) {
                        joinedGroupsList.add(group.jsonObject)
                    }
                    for (group in dataJsonArray2) {
                        ownedGroupsList.add(group.jsonObject)
                    }
                    // Clearing again inside the callback means that when two of these calls
                    // overlap, the last response to arrive fully replaces the lists instead of
                    // adding to them.
                    _getUserOwnedGroupInfoList.clear()
                    _getUserJoinedGroupInfoList.clear()
                    _getUserJoinedGroupInfoList.addAll(joinedGroupsList)
                    _getUserOwnedGroupInfoList.addAll(ownedGroupsList)
                }
            }
            // There is no else branch, so an error here is not logged; the flag still fires with
            // both lists empty.
            _userGroupsInfoReceivedFlag.value = true
        }
    }

    fun sendGetEventMembersRequestToServer(event_id: String) {
        val eventGoingMembersList = ArrayList<JsonObject>()
        _getEventGoingMembersList.clear()
        val cmdMap = mutableMapOf(
            "cmd" to "getRecentGoingListOfEvent",
            "event_id" to event_id
        )
        apiController.post("event", cmdMap, "getRecentGoingListOfEvent") {
            Log.d("aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa",it.toString())
            val respJs: JsonObject = Util.convertStringToJson(it)
            val errorCode: Int = Util.getIntFromJsData(respJs, "errorCode", -1)
            if (errorCode == 0) {
                val dataJsonArray : JsonArray = Util.getJsonArrayFromJsData(respJs,"data")
                if (dataJsonArray.isNotEmpty()){
                    for (group in dataJsonArray) {
                        eventGoingMembersList.add(group.jsonObject)
                    }
                    _getEventGoingMembersList.addAll(eventGoingMembersList)
                }
            }
            _goingEventMembersFlag.value = true
        }
    }

    /**
     * activity_id is sent with the event id for the older going list.
     */
    fun sendGetEventGoingOlderMembersRequestToServer(event_id: String,activity_id:String) {
        val eventGoingMembersList = ArrayList<JsonObject>()
        _getEventGoingOlderMembersList.clear()
        val cmdMap = mutableMapOf(
            "cmd" to "getOlderGoingListOfEvent",
            "event_id" to event_id,
            "activity_id" to activity_id
        )
        apiController.post("event", cmdMap, "getOlderGoingListOfEvent") {
            val respJs: JsonObject = Util.convertStringToJson(it)
            val errorCode: Int = Util.getIntFromJsData(respJs, "errorCode", -1)
            if (errorCode == 0) {
                val dataJsonArray : JsonArray = Util.getJsonArrayFromJsData(respJs,"data")
                if (dataJsonArray.isNotEmpty()){
                    for (group in dataJsonArray) {
                        eventGoingMembersList.add(group.jsonObject)
                    }
                    _getEventGoingOlderMembersList.addAll(eventGoingMembersList)
                }
            }
            _goingOlderEventMembersFlag.value = true
        }
    }

    fun sendGetEventMembersInterestedRequestToServer(event_id: String) {
        val eventGoingMembersList = ArrayList<JsonObject>()
        _getEventInterestedMembersList.clear()
        val cmdMap = mutableMapOf(
            "cmd" to "getRecentInterestsOfEvent",
            "event_id" to event_id
        )
        apiController.post("event", cmdMap, "getRecentInterestsOfEvent") {
            Log.d("aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa",it.toString())
            val respJs: JsonObject = Util.convertStringToJson(it)
            val errorCode: Int = Util.getIntFromJsData(respJs, "errorCode", -1)
            if (errorCode == 0) {
                val dataJsonArray : JsonArray = Util.getJsonArrayFromJsData(respJs,"data")
                if (dataJsonArray.isNotEmpty()){
                    for (group in dataJsonArray) {
                        eventGoingMembersList.add(group.jsonObject)
                    }
                    _getEventInterestedMembersList.addAll(eventGoingMembersList)
                }
            }
            _interestedEventMembersFlag.value = true
        }
    }

    /**
     * Results go into the interested-older list and raise _goingInterestedEventMembersFlag, not
     * _interestedEventMembersFlag.
     */
    fun sendGetEventInterestedOlderMembersRequestToServer(event_id: String,activity_id:String) {
        val eventGoingMembersList = ArrayList<JsonObject>()
        _getEventInterestedOlderMembersList.clear()
        val cmdMap = mutableMapOf(
            "cmd" to "getOlderGoingListOfEvent",
            "event_id" to event_id,
            "activity_id" to activity_id
        )
        apiController.post("event", cmdMap, "getOlderGoingListOfEvent") {
            val respJs: JsonObject = Util.convertStringToJson(it)
            val errorCode: Int = Util.getIntFromJsData(respJs, "errorCode", -1)
            if (errorCode == 0) {
                val dataJsonArray : JsonArray = Util.getJsonArrayFromJsData(respJs,"data")
                if (dataJsonArray.isNotEmpty()){
                    for (group in dataJsonArray) {
                        eventGoingMembersList.add(group.jsonObject)
                    }
                    _getEventInterestedOlderMembersList.addAll(eventGoingMembersList)
                }
            }
            _goingInterestedEventMembersFlag.value = true
        }
    }

    /**
     * Assigning .value here needs the main thread as well; use postValue from a background thread.
     */
    fun setEventGoingInterestedCounts(flag: String) {
        this._goingAndInterestedCountsEevent.value = flag
    }

    /**
     * The mutable LiveData itself is returned, so callers can write to it as well as observe it.
     */
    fun getEventGoingInterestedCounts(): MutableLiveData<String> {
        return this._goingAndInterestedCountsEevent
    }

    fun sendJoinGroupRequestToServer(groupId: String) {
        //send request
        val cmdMap = mutableMapOf(
            "cmd" to "joinGroup",
            "group_id" to groupId
        )
        apiController.postFeedRequest("", cmdMap, "joinGroup") {
            val respJs: JsonObject = Util.convertStringToJson(it)
            val errorCode: Int = Util.getIntFromJsData(respJs, "errorCode", -1)
            if (errorCode == 0) {
                // joinedGroupStatus holds only the outcome of the latest join call; a later
                // failure resets it to false.
                this.joinedGroupStatus = true
            } else {
                this.joinedGroupStatus = false
                val errorMsg: String = Util.getStringFromJsonObject(respJs, "errorMsg")
                Timber.e("Error Occurred:: %s", errorMsg)
            }
            // As with the other calls, completion is signalled on both success and error.
            _joinGroupRequestCompletedFlag.value = true
        }
    }




}
