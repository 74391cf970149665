package com.garverel.farwide.screens.viewmodels

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.garverel.farwide.BackendAPIController
import com.garverel.farwide.Util
import kotlinx.serialization.json.JsonObject

// This file is an excerpt of FeedViewModel. It holds the feed, follower and follow-state
// fields, the request methods that send older-feed, discover, follow, unfollow and
// follower-list requests to the server, and the getters for the discover feed lists.
// Members used here but declared in the rest of the class:
//   private fun getUserFeedsFilterString(userId: String): String
//   private fun getDiscoverFeedsFilterString(requestType: String): String
//   private fun updateMyFollowersList(followerData: ArrayList<JsonObject>)
class FeedViewModel : ViewModel() {

    /**
     * These flags start false, and this excerpt only sets them to true, once the matching
     * older-feeds response has been stored.
     */
    private val _discoverAllOlderFeedsRequestCompletedFlag = MutableLiveData<Boolean>(false)
    private val _discoverFwTvOlderFeedsRequestCompletedFlag = MutableLiveData<Boolean>(false)
    private val _discoverMyFollowsOlderFeedsRequestCompletedFlag = MutableLiveData<Boolean>(false)
    private val _discoverHuntingOlderFeedsRequestCompletedFlag = MutableLiveData<Boolean>(false)
    private val _discoverFishingOlderFeedsRequestCompletedFlag = MutableLiveData<Boolean>(false)
    private val _discoverNearMeOlderFeedsRequestCompletedFlag = MutableLiveData<Boolean>(false)

    private val _discoverAllFeedsList = ArrayList<JsonObject>()
    private val _discoverFwTvFeedsList = ArrayList<JsonObject>()
    private val _discoverHuntingFeedsList = ArrayList<JsonObject>()
    private val _discoverFishingFeedsList = ArrayList<JsonObject>()
    private val _discoverMyFollowsFeedsList = ArrayList<JsonObject>()
    private val _discoverNearMeFeedsList = ArrayList<JsonObject>()

    private val _discoverAllOlderFeedsList = ArrayList<JsonObject>()
    private val _discoverFwTvOlderFeedsList = ArrayList<JsonObject>()
    private val _discoverHuntingOlderFeedsList = ArrayList<JsonObject>()
    private val _discoverFishingOlderFeedsList = ArrayList<JsonObject>()
    private val _discoverMyFollowsOlderFeedsList = ArrayList<JsonObject>()
    private val _discoverNearMeOlderFeedsList = ArrayList<JsonObject>()

    private val _myOlderFeedsList = ArrayList<JsonObject>()
    private val _myAllFeedsList = ArrayList<JsonObject>()
    private val _otherUserOlderFeedsList = ArrayList<JsonObject>()
    private val _myOlderFeedsRequestCompletedFlag = MutableLiveData<Boolean>(false)
    private var _otherUserFeedsList = ArrayList<JsonObject>()
    private val _otherUserOlderFeedsRequestCompletedFlag = MutableLiveData<Boolean>(false)

    private val _myFollowersList = ArrayList<String>()
    private val _myFollowingList = ArrayList<String>()
    private val _userFollowersList = MutableLiveData<ArrayList<JsonObject>>()

    private val apiController = BackendAPIController()

    /**
     * The callbacks assign these through .value, which LiveData requires to happen on the main
     * thread.
     */
    private val _followUserResponse = MutableLiveData<Map<String, Boolean>>()
    private val _unfollowUserResponse = MutableLiveData<Map<JsonObject, Boolean>>()
    private val _removeFollowerResponse = MutableLiveData<Map<JsonObject, Boolean>>()

    fun sendGetOlderFeedsOfUserRequestToServer(feedId: String, userId: String, requestForUserProfileFlag: Boolean) {
        // Created per call and captured by the callback, so overlapping requests fill separate
        // lists.
        val olderFeedsList = ArrayList<JsonObject>()
        val feedFilterString = getUserFeedsFilterString(userId)
        if(requestForUserProfileFlag){
            // The older list is emptied before the request goes out. It therefore reads empty
            // while the request is in flight, and stays empty if the response is null or empty.
            _myOlderFeedsList.clear()
        }else{
            _otherUserOlderFeedsList.clear()
        }
        apiController.postFeedRequest(cmd = "",
            msgData = mutableMapOf("cmd" to "getAllOlderFeeds", "feed_id" to feedId, "filter" to feedFilterString),
            "getAllOlderFeeds",
            callback = {
                val response = Util.convertStringToJson(it)
                if (response != null && response.isNotEmpty()) {
                    val olderFeedsArray =
                        Util.getJsonArrayFromJsData(jsonObject = response, fieldName = "data")
                    if (olderFeedsArray.isNotEmpty()) {
                        for (data in olderFeedsArray) {
                            olderFeedsList.add(data.jsonObject)
                        }
                    }
                    // New items go into the older list and are also appended to the end of the
                    // accumulated list. The completed flag is set only for a non-empty response.
                    // Setting true again still notifies observers, because LiveData dispatches
                    // every value assignment.
                    if(requestForUserProfileFlag) {
                        _myOlderFeedsList.addAll(olderFeedsList)
                        _myAllFeedsList.addAll(olderFeedsList)
                        _myOlderFeedsRequestCompletedFlag.value = true
                    }else{
                        _otherUserOlderFeedsList.addAll(olderFeedsList)
                        _otherUserFeedsList.addAll(olderFeedsList)
                        _otherUserOlderFeedsRequestCompletedFlag.value = true
                    }
                }
            },)
    }

    fun sendGetDiscoverOlderFeedsRequestToServer(feedId: String, requestType: String) {
        val olderFeedsList = ArrayList<JsonObject>()
        // The request type also serves as the request tag passed to postFeedRequest.
        val feedName = requestType
        val feedFilterString = getDiscoverFeedsFilterString(requestType)
        apiController.postFeedRequest(cmd = "",
            msgData = mutableMapOf("cmd" to "getAllOlderFeeds", "feed_id" to feedId, "filter" to feedFilterString),
            feedName,
            callback = {
                val response = Util.convertStringToJson(it)
                if (response != null && response.isNotEmpty()) {
                    val olderFeedsArray =
                        Util.getJsonArrayFromJsData(jsonObject = response, fieldName = "data")
                    if (olderFeedsArray.isNotEmpty()) {
                        for (data in olderFeedsArray) {
                            olderFeedsList.add(data.jsonObject)
                        }
                    }
                    // Here the older list is replaced only once a response arrives, not before
                    // sending. A requestType outside these six cases stores nothing and sets no
                    // flag.
                    when (requestType) {
                        "discoverAllFeedsRequest" -> {
                            _discoverAllOlderFeedsList.clear()
                            _discoverAllOlderFeedsList.addAll(olderFeedsList)
                            _discoverAllOlderFeedsRequestCompletedFlag.value = true
                        }
                        "discoverFwTvFeedsRequest" -> {
                            _discoverFwTvOlderFeedsList.clear()
                            _discoverFwTvOlderFeedsList.addAll(olderFeedsList)
                            _discoverFwTvOlderFeedsRequestCompletedFlag.value = true
                        }
                        "discoverMyFollowsFeedsRequest" -> {
                            _discoverMyFollowsOlderFeedsList.clear()
                            _discoverMyFollowsOlderFeedsList.addAll(olderFeedsList)
                            _discoverMyFollowsOlderFeedsRequestCompletedFlag.value = true
                        }
                        "discoverHuntingFeedsRequest" -> {
                            _discoverHuntingOlderFeedsList.clear()
                            _discoverHuntingOlderFeedsList.addAll(olderFeedsList)
                            _discoverHuntingOlderFeedsRequestCompletedFlag.value = true
                        }
                        "discoverFishingFeedsRequest" -> {
                            _discoverFishingOlderFeedsList.clear()
                            _discoverFishingOlderFeedsList.addAll(olderFeedsList)
                            _discoverFishingOlderFeedsRequestCompletedFlag.value = true
                        }
                        "discoverNearMeFeedsRequest" -> {
                            _discoverNearMeOlderFeedsList.clear()
                            _discoverNearMeOlderFeedsList.addAll(olderFeedsList)
                            _discoverNearMeOlderFeedsRequestCompletedFlag.value = true
                        }
                    }
                }
            },)
    }

    /**
     * Returns the backing list itself, not a copy, so changes made by the caller change this view
     * model's state. The same holds for the getters below.
     */
    fun getDiscoverAllFeedsList():ArrayList<JsonObject>{
        return _discoverAllFeedsList
    }

    fun getDiscoverFwTvFeedsList():ArrayList<JsonObject>{
        return _discoverFwTvFeedsList
    }

    fun getDiscoverMyFollowsFeedsList():ArrayList<JsonObject>{
        return _discoverMyFollowsFeedsList
    }

    fun getDiscoverHuntingFeedsList():ArrayList<JsonObject>{
        return _discoverHuntingFeedsList
    }

    fun getDiscoverFishingFeedsList():ArrayList<JsonObject>{
        return _discoverFishingFeedsList
    }

    fun getDiscoverNearMeFeedsList():ArrayList<JsonObject>{
        return _discoverNearMeFeedsList
    }

    fun getDiscoverAllOlderFeedsList():ArrayList<JsonObject>{
        return _discoverAllOlderFeedsList
    }

    fun getDiscoverFwTvOlderFeedsList():ArrayList<JsonObject>{
        return _discoverFwTvOlderFeedsList
    }

    fun getDiscoverMyFollowsOlderFeedsList():ArrayList<JsonObject>{
        return _discoverMyFollowsOlderFeedsList
    }

    fun getDiscoverHuntingOlderFeedsList():ArrayList<JsonObject>{
        return _discoverHuntingOlderFeedsList
    }

    fun getDiscoverFishingOlderFeedsList():ArrayList<JsonObject>{
        return _discoverFishingOlderFeedsList
    }

    fun getDiscoverNearMeOlderFeedsList():ArrayList<JsonObject>{
        return _discoverNearMeOlderFeedsList
    }

    fun sendFollowUserRequestToServer(userId: String, userJson: JsonObject
    ) {
        apiController.postFeedRequest(cmd = "",
            msgData = mutableMapOf("cmd" to "followUser", "user_id" to userId),
            "followUser",
            callback = {
                val response = Util.convertStringToJson(it)
                val status =
                    Util.getIntFromJsData(jsonObject = response, fieldName = "errorCode", -1)
                if (status == 0) {
                    val followResponse = Util.getBooleanFromJsonObject(
                        jsonObject = response,
                        fieldName = "data"
                    )
                    // Keyed by userId, whereas the unfollow and remove results are keyed by the
                    // user's JsonObject. The boolean read from "data" is published as is.
                    _followUserResponse.value = mutableMapOf(userId to followResponse)
                    // Appends in place to the list the LiveData already holds, so observers are
                    // not notified of this add. If no followers list has been loaded yet the value
                    // is null and nothing is added.
                    _userFollowersList.value?.add(userJson)
                } else {
                    // Reached on any non-zero errorCode, including the default -1 when the field
                    // is missing. In that case false is published for this userId.
                    _followUserResponse.value = mutableMapOf(userId to false)
                }
            },)
    }

    fun sendRemoveFollowerRequestToServer(followerId: String, userJson: JsonObject
    ) {
        apiController.postFeedRequest(cmd = "",
            msgData = mutableMapOf("cmd" to "removeFollower", "follower_id" to followerId),
            "removeFollower",
            callback = {
                val response = Util.convertStringToJson(it)
                val status =
                    Util.getIntFromJsData(jsonObject = response, fieldName = "errorCode", -1)
                if (status == 0) {
                    val followResponse = Util.getBooleanFromJsonObject(
                        jsonObject = response,
                        fieldName = "data"
                    )
                    // The local followers list changes only when the server reports true in
                    // "data". remove drops only the first matching id.
                    if(followResponse){
                        _removeFollowerResponse.value = mutableMapOf(userJson to followResponse)
                        _myFollowersList.remove(followerId)
                    }else {
                        _removeFollowerResponse.value = mutableMapOf(userJson to false)
                    }
                } else {
                    _removeFollowerResponse.value = mutableMapOf(userJson to false)
                }
            },)
    }

    fun sendUnfollowUserRequestToServer(userId: String, userJson: JsonObject
    ) {
        // The third argument is "followUser", the same tag the follow request uses, even though
        // the message cmd here is "unFollowUser".
        apiController.postFeedRequest(cmd = "",
            msgData = mutableMapOf("cmd" to "unFollowUser", "user_id" to userId),
            "followUser",
            callback = {
                val response = Util.convertStringToJson(it)
                val status =
                    Util.getIntFromJsData(jsonObject = response, fieldName = "errorCode", -1)
                if (status == 0) {
                    val unFollowResponse = Util.getBooleanFromJsonObject(
                        jsonObject = response,
                        fieldName = "data"
                    )
                    // The local following list changes only when the server reports true in
                    // "data". remove drops only the first matching id.
                    if(unFollowResponse){
                        _unfollowUserResponse.value = mutableMapOf(userJson to unFollowResponse)
                        _myFollowingList.remove(userId)
                    }else {
                        _unfollowUserResponse.value = mutableMapOf(userJson to false)
                    }
                } else {
                    _unfollowUserResponse.value = mutableMapOf(userJson to false)
                }
            },)
    }

    fun sendGetFollowersListRequestToServer(userId: String) {
        val followerList = ArrayList<JsonObject>()
        // Drop any pending followers request before sending a new one
        apiController.cancelRequest(cmdType = "getRecentFollowers")
        apiController.postFeedRequest(cmd = "",
            msgData = mutableMapOf("cmd" to "getRecentFollowers", "user_id" to userId),
            "getRecentFollowers",
            callback = {
                val response = Util.convertStringToJson(it)
                val status =
                    Util.getIntFromJsData(jsonObject = response, fieldName = "errorCode", -1)
                if (status == 0) {
                    // Reached only when errorCode is 0. Otherwise the previous followers list is
                    // kept and nothing is published.
                    val followersArray =
                        Util.getJsonArrayFromJsData(jsonObject = response, "data")
                    for (follower in followersArray) {
                        followerList.add(follower.jsonObject)
                    }
                    // An empty userId, or one equal to Util.feedUserId, is treated as the
                    // signed-in user's own list and also updates the local followers list. Any
                    // other user's followers only reach _userFollowersList.
                    if (userId.isNotEmpty()) {
                        if (userId.contentEquals(Util.feedUserId)) {
                            updateMyFollowersList(followerList)
                        }
                    } else {
                        updateMyFollowersList(followerList)
                    }
                    // Publishes a new list instance. Later follow successes append to this same
                    // instance in place.
                    _userFollowersList.value = followerList
                }
            },)
    }

}
