package com.garverel.farwide.screens.viewmodels

import android.util.Log
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.garverel.farwide.BackendAPIController
import com.garverel.farwide.Util
import kotlinx.serialization.json.JsonObject

/**
 * Holds the feed, profile and follower/following state for the feed screens. Server replies arrive
 * as JsonObject and are published through LiveData.
 */
class FeedViewModel: ViewModel() {

    private val _myAllFeedsList = ArrayList<JsonObject>()
    private val _myProfileData = MutableLiveData<JsonObject>()
    private val _otherUserProfileData = MutableLiveData<JsonObject>()
    private var _otherUserFeedsList = ArrayList<JsonObject>()
    private val _myFollowersList = ArrayList<String>()
    private val _myFollowingList = ArrayList<String>()

    private val _userFollowersList = MutableLiveData<ArrayList<JsonObject>>()

    private val _userFollowingList = MutableLiveData<ArrayList<JsonObject>>()

     private val _hideOverlayFlag = MutableLiveData<Boolean>()
    private lateinit var apiController: BackendAPIController
    private var _userId = ""
    private val _BackToHomeFromLikesList = MutableLiveData<Boolean>()
    private val _sourceHomeToLikesList = MutableLiveData<Boolean>()
    private val _refreshFollowingCount = MutableLiveData<JsonObject>()

    private val _shareFeedSuccessCode = MutableLiveData<Int>()
    private val _shareEventAsFeedSuccessCode = MutableLiveData<Int>()
    private val _shareEventAsFeedSuccessCodeForEventsScreen = MutableLiveData<Int>()


    fun sendGetFollowersListRequestToServerOnSearch(userId:String, searchText:String) {

        val followersData  = ArrayList<JsonObject>()
        // Same tag as the post below, so any earlier search for followers is cancelled before this
        // one is sent.
        apiController.cancelRequest("getRecentFollowers")
        apiController.postFeedRequest("", mutableMapOf("cmd" to "getRecentFollowers", "user_id" to userId, "search" to searchText), "getRecentFollowers" ) { data ->
            Log.d("aaaaaaaaaaaaaaaaaaaaaaaaa",data)
            val result = Util.convertStringToJson(data)
            // Only errorCode 0 is success. A missing code reads as -1, so failed or unparsable
            // replies leave every LiveData unchanged.
            if (Util.getIntFromJsData(result,"errorCode",-1) == 0) {
                val responseData  = Util.getJsonArrayFromJsData(result,"data")
                for (item in responseData){
                    val feedData = item.jsonObject
                    followersData.add(feedData)
                }

                // An empty userId counts as the current user. A non-empty id only refreshes the
                // cached list when it matches Util.getFeedUserId().
                if (userId.isNotEmpty()) {
                    if (userId.contentEquals(Util.getFeedUserId())) {
                        updateMyFollowersList(followersData)
                    }
                }
                else{
                    updateMyFollowersList(followersData)
                }

                // LiveData.value may only be set on the main thread, so this callback must run
                // there.
                _userFollowersList.value = followersData
            }
        }
    }

    private fun updateMyFollowersList(followerData: ArrayList<JsonObject>) {
        _myFollowersList.clear()
        for (entry in followerData) {
            val userId = Util.getStringFromJsonObject(entry, "user_id")
            _myFollowersList.add(userId)
        }
    }

    private fun updateMyFollowingList(followingData: ArrayList<JsonObject>) {
        _myFollowingList.clear()
        for (entry in followingData) {
            val userId = Util.getStringFromJsonObject(entry, "user_id")
            _myFollowingList.add(userId)
        }
    }





    /**
     * Returns the live backing list: callers see later updates and can modify it.
     */
    fun getMyFollowersList(): ArrayList<String> {
        return _myFollowersList
    }

    fun getMyFollowingList(): ArrayList<String> {
        return _myFollowingList
    }

    fun sendGetFollowingListRequestToServer(userId:String) {
        val followingData  = ArrayList<JsonObject>()
        // This tag is shared with the search variant below, so a plain fetch and a search cancel
        // each other.
        apiController.cancelRequest("getFollowingList")
        apiController.postFeedRequest("", mutableMapOf("cmd" to "getRecentFollowing", "user_id" to userId), "getFollowingList") { data ->
            var result = Util.convertStringToJson(data)
            if (Util.getIntFromJsData(result,"errorCode",-1) == 0) {
                val responseData  = Util.getJsonArrayFromJsData(result,"data")
                for (item in responseData){
                    val feedData = item.jsonObject
                    followingData.add(feedData)
                }

                if (userId.isNotEmpty()) {
                    if (userId.contentEquals(Util.getFeedUserId())) {
                        updateMyFollowingList(followingData)
                    }
                }
                else{
                    updateMyFollowingList(followingData)
                }

                _userFollowingList.value = followingData
            }
        }
    }

    fun sendGetFollowingListRequestToServerToSearchText(userId:String, searchText: String) {
        val followingData  = ArrayList<JsonObject>()
        apiController.cancelRequest("getFollowingList")
        apiController.postFeedRequest("", mutableMapOf("cmd" to "getRecentFollowing", "user_id" to userId, "search" to searchText), "getFollowingList") { data ->
            var result = Util.convertStringToJson(data)
            if (Util.getIntFromJsData(result,"errorCode",-1) == 0) {
                val responseData  = Util.getJsonArrayFromJsData(result,"data")
                for (item in responseData){
                    val feedData = item.jsonObject
                    followingData.add(feedData)
                }

                if (userId.isNotEmpty()) {
                    if (userId.contentEquals(Util.getFeedUserId())) {
                        updateMyFollowingList(followingData)
                    }
                }
                else{
                    updateMyFollowingList(followingData)
                }

                _userFollowingList.value = followingData
            }
        }
    }





    fun sendShareFeedRequestToServer(feedId:String, caption:String) {
        apiController.postFeedRequest("", mutableMapOf("cmd" to "shareFeed", "feed_id" to feedId, "caption" to caption), "shareFeed") { data ->
            val result = Util.convertStringToJson(data)
            val errorCode = Util.getIntFromJsData(result,"errorCode",-1)
            // The raw code is published: 0 means success, -1 means no code, and any other value
            // comes from the server.
            _shareFeedSuccessCode.value = errorCode
        }
    }

    fun sendShareEventAsFeedRequestToServer(eventID: String) {
        apiController.postFeedRequest("", mutableMapOf("cmd" to "shareEventAsFeed", "event_id" to eventID), "shareEventAsFeed") { data ->
            val result = Util.convertStringToJson(data)
            val errorCode = Util.getIntFromJsData(result,"errorCode",-1)
            _shareEventAsFeedSuccessCode.value = errorCode
            // Both LiveData get the same code, so each screen observes its own copy of the result.
            _shareEventAsFeedSuccessCodeForEventsScreen.value = errorCode

        }
    }

    fun sendGetMyFeedProfileDataRequestToServer(source: String) {
        // The cached list is emptied before the reply arrives, and it stays empty if the request
        // fails.
        _myAllFeedsList.clear()

        val myFeedData  = ArrayList<JsonObject>()


        apiController.cancelRequest("getMyProfileData")
        apiController.postFeedRequest("", mutableMapOf("cmd" to "getMyProfileData", "type" to "S"), "getMyProfileData") { data ->
            var result = Util.convertStringToJson(data)
            if (Util.getIntFromJsData(result,"errorCode",-1) == 0) {
                // This falls back to "" when data.user_info._id is absent.
                _userId = Util.getStringFromJsData(result, arrayListOf("data","user_info","_id"), "")
                val responseData  = Util.getJsonObjectFromJsData(result, arrayListOf("data","user_info"))
                if (!responseData.isEmpty()) {
                    val allFeedData  = Util.getJsonArrayFromJsData(responseData, arrayListOf("data","feed_info"))
                    for (feedData in allFeedData) {
                        myFeedData.add(feedData.jsonObject)
                    }
                }

                // With "sourceFromFollowing", the full response only goes to
                // _refreshFollowingCount, and _myProfileData is not updated.
                if(source == "sourceFromFollowing") {
                    _refreshFollowingCount.value = result
                } else {
                    _myProfileData.value = result
                }
            }
        }
    }

    fun sendGetUserFeedProfileDataRequestToServer(userId: String) {
        // Emptied before the request, whether or not it succeeds.
        _otherUserFeedsList.clear()
        apiController.cancelRequest("getProfileData")
        apiController.postFeedRequest("", mutableMapOf("cmd" to "getUserProfileData", "user_id" to userId, "type" to "S"), "getProfileData") { data ->
            var result = Util.convertStringToJson(data)
            if (Util.getIntFromJsData(result,"errorCode",-1) == 0) {
                _otherUserProfileData.value = result
            }
        }
    }

    /**
     * Copies into the held list instead of swapping references, so lists already returned by the
     * getters stay the same object.
     */
    fun setOtherUserFeedsList(feedsList : ArrayList<JsonObject>) {
        _otherUserFeedsList.clear()
        _otherUserFeedsList.addAll(feedsList)
    }
    fun setMyFeedsList(feedsList : ArrayList<JsonObject>) {
        _myAllFeedsList.clear()
        _myAllFeedsList.addAll(feedsList)
    }
    /**
     * Appends without checking for duplicates, so an entry sent twice appears twice.
     */
    fun updateOtherUserFeedsList(feedsList : ArrayList<JsonObject>) {
        _otherUserFeedsList.addAll(feedsList)
    }

    fun getOtherUserFeedsList() : ArrayList<JsonObject> {
        return _otherUserFeedsList
    }

    fun getMyAllFeedsList(): ArrayList<JsonObject>
    {
        return _myAllFeedsList
    }

    fun getUserFeedProfileData(): MutableLiveData<JsonObject> {
        return _myProfileData
    }

    fun setHideOverlayFlag(flag: Boolean) {
        _hideOverlayFlag.value = flag
    }

    fun setBackToHomeFromLikesList(flag: Boolean){
        _BackToHomeFromLikesList.value = flag
    }
    fun setsourceHomeToLikesList(flag: Boolean){
        _sourceHomeToLikesList.value = flag
    }
}
