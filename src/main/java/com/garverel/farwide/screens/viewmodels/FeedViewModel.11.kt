package com.garverel.farwide.screens.viewmodels

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.garverel.farwide.BackendAPIController
import com.garverel.farwide.Util
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import timber.log.Timber

/**
 * Holds the feed results for each request type. Each request fills a plain list and then sets a
 * Boolean LiveData flag, so observers should read the list once its flag turns true.
 */
class FeedViewModel : ViewModel() {

    //LiveData API to access area feeds
    private val _areaFeedsList: MutableLiveData<ArrayList<JsonObject>> = MutableLiveData()

    // Discover feed sub-types request completion flags...
    private val _discoverAllFeedsRequestCompletedFlag: MutableLiveData<Boolean> = MutableLiveData()
    private val _discoverFwTvFeedsRequestCompletedFlag: MutableLiveData<Boolean> = MutableLiveData()
    private val _discoverHuntingFeedsRequestCompletedFlag: MutableLiveData<Boolean> = MutableLiveData()
    private val _discoverFishingFeedsRequestCompletedFlag: MutableLiveData<Boolean> = MutableLiveData()
    private val _discoverMyFollowsFeedsRequestCompletedFlag: MutableLiveData<Boolean> = MutableLiveData()
    private val _discoverNearMeFeedsRequestCompletedFlag: MutableLiveData<Boolean> = MutableLiveData()

    // Discover feed sub-types...
    private val _discoverAllFeedsList: ArrayList<JsonObject> = arrayListOf()
    private val _discoverFwTvFeedsList: ArrayList<JsonObject> = arrayListOf()
    private val _discoverHuntingFeedsList: ArrayList<JsonObject> = arrayListOf()
    private val _discoverFishingFeedsList: ArrayList<JsonObject> = arrayListOf()
    private val _discoverMyFollowsFeedsList: ArrayList<JsonObject> = arrayListOf()
    private val _discoverNearMeFeedsList: ArrayList<JsonObject> = arrayListOf()

    /**
     * This must be assigned before any send method is called. Otherwise the lateinit access
     * throws.
     */
    private lateinit var apiController: BackendAPIController

    private var _recentFeedId : String? = null
    private var _recentGroupFeedId : String? = null
    private var _recentInviteId : String? = null
    private var _olderInviteId : String? = null
    private var _recentPendingReq: String? = null
    private var _olderPendingReq: String? = null
    private var _oldestFeed: String? = null
    private var _oldestGroupFeed: String? = null
    private var _oldestSuggesstion: String? = null
    private var _recentSuggession: String? = null

    private val _olderPendingMemberRequestCompletedFlag : MutableLiveData<Boolean> = MutableLiveData()
    private var _recentPendingReqStringResult: String? = null
    private val _recentPendingReqRequestCompletedFlag : MutableLiveData<Boolean> = MutableLiveData()
    private val _userPendingGroupActivitiesRequestCompletedFlag : MutableLiveData<Boolean> = MutableLiveData()

    private val _recentPendingReqList: ArrayList<JsonObject> = arrayListOf()
    private val _userPendingGroupActivitiesList: ArrayList<JsonObject> = arrayListOf()
    private val _olderPendingReqList: ArrayList<JsonObject> = arrayListOf()

     /**
      * The result lands in _recentPendingReqList, and _recentPendingReqRequestCompletedFlag
      * signals completion.
      */
     fun sendGetRecentPendingReqRequestToServer(groupId : String) { //To get recent pending requests form the server

        // The list is cleared before the request is sent. Until the callback runs, and after any
        // error, observers reading it see it empty.
        _recentPendingReqList.clear()
        var recentFeed : ArrayList<JsonObject> = ArrayList()
        val postData: MutableMap<String, String> = mutableMapOf()
        postData["cmd"] = "getRecentPendingRequests"
        postData["group_id"] = groupId

        apiController.postFeedRequest("", postData, "getRecentPendingRequests") {
                resultString : String ->
            val resultJsData : JsonObject? = Util.convertStringToJson(resultString)
            val errorCode : Int? = Util.getIntFromJsData(resultJsData, "errorCode", -1)

            // A missing errorCode falls back to -1, so only an explicit 0 counts as success.
            val validRequestReceived = (errorCode != null && errorCode == 0)

            if(validRequestReceived) {
                _recentPendingReqStringResult = resultString

                val itemsJsArray : JsonArray = Util.getJsonArrayFromJsData(resultJsData, "data")
                if(itemsJsArray.isNotEmpty()) {

                    for(item in itemsJsArray) {
                        recentFeed.add(item.jsonObject)
                    }

                    // Item 0 of "data" supplies _recentPendingReq. With three items, the id comes
                    // from the first one. An empty or failed response leaves the previous id in
                    // place.
                    val recentFeedJsObject = recentFeed.get(0)
                    _recentPendingReq = Util.getStringFromJsonObject(recentFeedJsObject, "_id")

                    _recentPendingReqList.addAll(recentFeed)
                }
            }
            else {
                val errorMsg : String = Util.getStringFromJsonObject(resultJsData, "errorMsg")
                Timber.e("Error Occurred:: %s", errorMsg)
            }
            // The flag is set on both the success path and the error path, so observers see
            // completion either way. It uses setValue rather than postValue, so this callback has
            // to run on the main thread.
            _recentPendingReqRequestCompletedFlag.value = true
        }
    }

    fun sendGetUserPendingGroupActivitiesRequestToServer() { //To get all group activities from server
        _userPendingGroupActivitiesList.clear()
        var groupAct : ArrayList<JsonObject> = ArrayList()
        val postData: MutableMap<String, String> = mutableMapOf()
        postData["cmd"] = "getUserPendingGroupActivities"

        apiController.postFeedRequest("", postData, "getUserPendingGroupActivities") {
                resultString : String ->

            val resultJsData : JsonObject? = Util.convertStringToJson(resultString)
            val errorCode : Int? = Util.getIntFromJsData(resultJsData, "errorCode", -1)

            val validRequestReceived = (errorCode != null && errorCode == 0)

            if(validRequestReceived) {
                val itemsJsArray : JsonArray = Util.getJsonArrayFromJsData(resultJsData, "data")
                if(itemsJsArray.isNotEmpty()) {

                    for(item in itemsJsArray) {
                        groupAct.add(item.jsonObject)
                    }
                    _userPendingGroupActivitiesList.addAll(groupAct)
                }
            }
            else {
                val errorMsg : String = Util.getStringFromJsonObject(resultJsData, "errorMsg")
                Timber.e("Error Occurred:: %s", errorMsg)
            }
            // The flag is set even when "data" is empty or errorCode is not 0. Observers must
            // check the list size rather than rely on the flag alone.
            _userPendingGroupActivitiesRequestCompletedFlag.value = true
        }
    }

    fun sendGetOlderPendingMemberRequestToServer(requestId : String) { //To get older pending requests form the server
        var olderFeed : ArrayList<JsonObject> = ArrayList()
        // The list is cleared here too, so an older-page request replaces the previous page rather
        // than appending to it.
        _olderPendingReqList.clear()
        val postData: MutableMap<String, String> = mutableMapOf()
        postData["cmd"] = "getOlderPendingRequests"
        postData["request_id"] = requestId

        apiController.postFeedRequest("", postData, "getOlderPendingRequests") {
                resultString : String ->
            val resultJsData : JsonObject? = Util.convertStringToJson(resultString)
            val errorCode : Int? = Util.getIntFromJsData(resultJsData, "errorCode", -1)

            val validRequestReceived = (errorCode != null && errorCode == 0)

            if(validRequestReceived) {
                val itemsJsArray : JsonArray = Util.getJsonArrayFromJsData(resultJsData, "data")
                if(itemsJsArray.isNotEmpty()) {

                    for(item in itemsJsArray) {
                        olderFeed.add(item.jsonObject)
                    }

                    // As with recent requests, the id is taken from item 0 and changes only when
                    // "data" is non-empty.
                    val firstFeedJsObject = olderFeed.get(0)
                    _olderPendingReq = Util.getStringFromJsonObject(firstFeedJsObject, "_id")

                    _olderPendingReqList.addAll(olderFeed)
                }
            }
            else {
                val errorMsg : String = Util.getStringFromJsonObject(resultJsData, "errorMsg")
                Timber.e("Error Occurred:: %s", errorMsg)
            }
            _olderPendingMemberRequestCompletedFlag.value = true
        }
    }

    fun getRecentFeedId() : String? { //To get recent feed id
        return _recentFeedId
    }

    fun getRecentGroupFeedId() : String? { //To get recent group activity id
        return _recentGroupFeedId
    }

    fun getRecentInviteId() : String? { //To get recent group invite id
        return _recentInviteId
    }

    fun getOlderInviteId() : String? { //To get older group invite id
        return _olderInviteId
    }

    fun getOldestFeedId() : String? { //To get oldest feed id
        return _oldestFeed
    }

    fun getOldestGroupFeedId() : String? { //To get oldest group feed id
        return _oldestGroupFeed
    }
    fun getOldestSuggId() : String? { //To get oldest suggestion id
        return _oldestSuggesstion
    }

    fun getRecentSuggessionsId(): String? {//To get recent suggestions id
        return _recentSuggession
    }

    fun getRecentPendingReqId(): String? {
        return _recentPendingReq
    }

    //**************************************************************************************************************
    //*** Area Feed Related Methods ***
    //**************************************************************************************************************

    fun sendGetAreaFeedsRequestToServer(uid : String) { //To get area feeds from the server
        var areaCardFeeds : ArrayList<JsonObject> = ArrayList()
        // uid is placed between the quotes as is. For example, abc gives {"area_card_uid":"abc"}.
        val strFilter = "{\"area_card_uid\":\"" + uid + "\"}"

        val postData: MutableMap<String, String> = mutableMapOf()
        postData["cmd"] = "getAllRecentFeeds"
        postData["filter"] = strFilter

        // This uses the same cmd as the discover feeds but a different tag.
        // cancelDiscoverPendingRequests therefore never cancels it.
        apiController.postFeedRequest("", postData, "getAreaCardFeeds") {
            resultString: String ->

            val resultJsData: JsonObject? = Util.convertStringToJson(resultString)
            if (resultJsData?.isNotEmpty() == true) {
                val itemsJsArray: JsonArray = Util.getJsonArrayFromJsData(resultJsData, "data")
                if (itemsJsArray?.isNotEmpty() == true) {

                    for (item in itemsJsArray) {
                        areaCardFeeds.add(item.jsonObject)
                    }

                    // The value is only replaced when "data" is non-empty. An empty or failed
                    // response keeps the previous list, and no completion flag exists for this
                    // request.
                    _areaFeedsList.value = areaCardFeeds
                }
            }
        }
    }

    //**************************************************************************************************************
    //*** Discover Feed Related Methods ***
    //**************************************************************************************************************
    //To get feed filter string for the feeds of the given user
    private fun getUserFeedsFilterString(userId: String): String {
        // userId is inserted between quotes as is. For example, u1 gives {"user_id":"u1"}.
        return "{\"user_id\":\"" + userId + "\"}"
    }

    //To get feed filter string based on the feed type (all, user follows, hunting, fishing...etc)
    private fun getDiscoverFeedsFilterString(requestType: String): String {

        // requestType must be one of the six tags used in cancelDiscoverPendingRequests and in the
        // callback branches. Any other value gets an empty filter here, matches no branch in the
        // callback, and so stores nothing and sets no flag.
        return if(requestType.contentEquals("discoverAllFeedsRequest")) {
            ""
        } else if(requestType.contentEquals("discoverHuntingFeedsRequest")) {
            "{\"activity_type\":\"H\"}"
        } else if(requestType.contentEquals("discoverFishingFeedsRequest")) {
            "{\"activity_type\":\"F\"}"
        } else if(requestType.contentEquals("discoverFwTvFeedsRequest")) {
            "{\"farwidetv\":true}"
        } else if(requestType.contentEquals("discoverMyFollowsFeedsRequest")) {
            "{\"following\":true}"
        } else if(requestType.contentEquals("discoverNearMeFeedsRequest")) {
            "{\"near_me\" : true, \"lat\": " + Util.getUserCurLocationLat() + ", \"lon\": " +
                    "${Util.getUserCurLocationLon()}}"
        } else {
            ""
        }
    }

    //To cancel all the pending discover feeds requests....
    private fun cancelDiscoverPendingRequests() {
        apiController.cancelRequest("discoverAllFeedsRequest")
        apiController.cancelRequest("discoverHuntingFeedsRequest")
        apiController.cancelRequest("discoverFishingFeedsRequest")
        apiController.cancelRequest("discoverFwTvFeedsRequest")
        apiController.cancelRequest("discoverMyFollowsFeedsRequest")
        apiController.cancelRequest("discoverNearMeFeedsRequest")
    }

    //To get discover feeds from server
    fun sendGetDiscoverFeedsRequestToServer(requestType: String, feedId: String) {

        var discoverFeeds : ArrayList<JsonObject> = ArrayList()
        val filterStr = getDiscoverFeedsFilterString(requestType)

        // Runs before postFeedRequest, so the new request, tagged with requestType, is not among
        // the tags cancelled here.
        cancelDiscoverPendingRequests()

        val postData: MutableMap<String, String> = mutableMapOf()
        postData["cmd"] = "getAllRecentFeeds"
        postData["feed_id"] = feedId
        postData["filter"] = filterStr

        apiController.postFeedRequest("", postData, requestType) {resultString : String ->
            val resultJsData: JsonObject? = Util.convertStringToJson(resultString)
            if(resultJsData?.isNotEmpty() == true) {
                val itemsJsArray: JsonArray = Util.getJsonArrayFromJsData(resultJsData, "data")
                // discoverFeeds stays empty when "data" is missing or empty. The branch below then
                // clears the matching list instead of keeping the old entries.
                if(itemsJsArray.isNotEmpty() == true) {

                    for (item in itemsJsArray) {
                        discoverFeeds.add(item.jsonObject)
                    }
                }

                // This runs whenever the response parses to a non-empty object, even if "data" is
                // empty. In that case the sub-type list is cleared and its flag is still set. A
                // null or empty response leaves the old list and sets no flag.
                if(requestType.contentEquals("discoverAllFeedsRequest")) {
                    _discoverAllFeedsList.clear()
                    _discoverAllFeedsList.addAll(discoverFeeds)
                    _discoverAllFeedsRequestCompletedFlag.value = true
                }
                else if(requestType.contentEquals("discoverFwTvFeedsRequest")) {
                    _discoverFwTvFeedsList.clear()
                    _discoverFwTvFeedsList.addAll(discoverFeeds)
                    _discoverFwTvFeedsRequestCompletedFlag.value = true
                }
                else if(requestType.contentEquals("discoverMyFollowsFeedsRequest")) {
                    _discoverMyFollowsFeedsList.clear()
                    _discoverMyFollowsFeedsList.addAll(discoverFeeds)
                    _discoverMyFollowsFeedsRequestCompletedFlag.value = true
                }
                else if(requestType.contentEquals("discoverHuntingFeedsRequest")) {
                    _discoverHuntingFeedsList.clear()
                    _discoverHuntingFeedsList.addAll(discoverFeeds)
                    _discoverHuntingFeedsRequestCompletedFlag.value = true
                }
                else if(requestType.contentEquals("discoverFishingFeedsRequest")) {
                    _discoverFishingFeedsList.clear()
                    _discoverFishingFeedsList.addAll(discoverFeeds)
                    _discoverFishingFeedsRequestCompletedFlag.value = true
                }
                else if(requestType.contentEquals("discoverNearMeFeedsRequest")) {
                    _discoverNearMeFeedsList.clear()
                    _discoverNearMeFeedsList.addAll(discoverFeeds)
                    _discoverNearMeFeedsRequestCompletedFlag.value = true
                }
            }
        }
    }
}
