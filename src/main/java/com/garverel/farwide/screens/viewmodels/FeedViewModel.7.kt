package com.garverel.farwide.screens.viewmodels

import android.os.Handler
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.garverel.farwide.BackendAPIController
import com.garverel.farwide.Util
import kotlinx.serialization.json.JsonObject
import timber.log.Timber

class FeedViewModel : ViewModel() {
    private var _fetchingNotifications: Boolean = false
    private val _discoverFeedsList: ArrayList<JsonObject> = ArrayList()
    private val _myFollowersList: ArrayList<String> = ArrayList()
    private val _myFollowingList: ArrayList<String> = ArrayList()
    /**
     * Must be assigned before any request method runs. Otherwise Kotlin throws
     * UninitializedPropertyAccessException.
     */
    lateinit private var apiController: BackendAPIController
    private val _getFeedDetailsRequestCompletedFlag = MutableLiveData<Boolean>()
    private val _feedDetailsRequestForCommentsCompletedFlag = MutableLiveData<Boolean>()
    private val _backToCommentsFromLikesListCompletedFlag = MutableLiveData<Boolean>()
    private val _recentTimelineFeedsList: ArrayList<JsonObject> = ArrayList()
    private val _UserEventDataList: ArrayList<JsonObject?> = ArrayList()
    private var _recentSuggEventsList: String = ""
    private val _notificationsList: ArrayList<JsonObject> = ArrayList()
    private val _userGroupMappingList: ArrayList<JsonObject> = ArrayList()
    private var _feedDetailData: JsonObject? = null
    private var _mDelayHandler: Handler? = null
    private val _reportFeedStatusFlag = MutableLiveData<Boolean>()
    private val _newNotificationCount = MutableLiveData<Int>()
    private val _REQUEST_DELAY: Long = 0
    private var _prevNfNotification: JsonObject? = null
    private var _prevFeedId: String = ""
    private val _recentSuggessionsList: ArrayList<JsonObject> = ArrayList()
    private val _recentGroupActivityFeedsList: ArrayList<JsonObject?> = ArrayList()
    private val _getUserJoinedGroupInfoList: ArrayList<JsonObject?> = ArrayList()
    private val _getEventGoingMembersList: ArrayList<JsonObject?> = ArrayList()
    private val _getEventGoingOlderMembersList: ArrayList<JsonObject?> = ArrayList()
    private val _getEventInterestedOlderMembersList: ArrayList<JsonObject?> = ArrayList()
    private val _getEventInterestedMembersList: ArrayList<JsonObject?> = ArrayList()
    private val _getUserOwnedGroupInfoList: ArrayList<JsonObject?> = ArrayList()
    private val _recentInviteList: ArrayList<JsonObject?> = ArrayList()
    private val _olderInviteList: ArrayList<JsonObject?> = ArrayList()

    fun sendLikeUnlikeFeedRequestToServer(feedId: String, isRequestTypeLike: Boolean) {
        val cmdToSend: String = if (isRequestTypeLike) {
            "likeFeed"
        } else {
            "unlikeFeed"
        }
        apiController.postFeedRequest(
            "",
            mutableMapOf<String,String>(
                "cmd" to cmdToSend,
                "feed_id" to feedId,
                "type" to "S",
            ), "getFeedLikesUnlikes"
        ) { strResponse: String ->
            val objResponse = Util.convertStringToJson(strResponse)
            // A missing "errorCode" reads as -1, which counts as failure, so local state changes
            // only on an explicit 0.
            val errorCode: Int = Util.getIntFromJsData(objResponse, "errorCode", -1)
            if (errorCode == 0) {
                if (isRequestTypeLike) {
                    // The local likes list changes only after the server confirms. The feed is
                    // then fetched again so counts come from the server.
                    Util.addFeedIdToLikesList(feedId)
                } else {
                    Util.removeFeedIdFromLikesList(feedId)
                }
                sendGetFeedInfoRequestToServer(feedId)
            }
        }
    }

    fun sendReportFeedRequestToServer(feedId: String) {
        apiController.postFeedRequest(
            "",
            mutableMapOf<String,String>(
                "cmd" to "reportFeed",
                "feed_id" to feedId
            ), "reportFeed"
        ) { strResponse: String ->
            val objResponse = Util.convertStringToJson(strResponse)
            val errorCode: Int = Util.getIntFromJsData(objResponse, "errorCode", -1)
            if (errorCode == 0) {
                // Only ever set to true here. Resetting it is left to the caller.
                _reportFeedStatusFlag.value = true
            }
        }
    }

    fun sendLikeUnlikeCommentRequestToServer(
        feedId: String, commentId: String,
        parentId: String, isRequestTypeLike: Boolean
    ) {
        val cmdToSend: String = if (isRequestTypeLike) {
            "likeComment"
        } else {
            "unlikeComment"
        }
        // The cmd string also serves as the request tag.
        apiController.postFeedRequest(
            "",
            mutableMapOf<String,String>(
                "cmd" to cmdToSend,
                "feed_id" to feedId,
                "comment_id" to commentId,
                "parent_id" to parentId,
                "type" to "S"
            ), cmdToSend
        ) { strResponse: String ->
            val objResponse = Util.convertStringToJson(strResponse)
            val errorCode: Int = Util.getIntFromJsData(objResponse, "errorCode", -1)
            if (errorCode == 0) {
                if (isRequestTypeLike) {
                    Util.addCommentIdToLikesList(commentId)
                } else {
                    Util.removeCommentIdFromLikesList(commentId)
                }
                // Comments are fetched again after a comment like or unlike so the list and its
                // counts match the server.
                getRecentCommentsForFeed(feedId)
            }
        }
    }

    fun sendAddCommentRequestToServer(
        feedId: String, commentText: String,
        parentId: String
    ) {
        apiController.postFeedRequest(
            "",
            mutableMapOf<String,String>(
                "cmd" to "addComment",
                "feed_id" to feedId,
                "text" to commentText,
                "parent_id" to parentId,
                "type" to "S"
            ), "addComment"
        ) { strResponse: String ->
            val objResponse = Util.convertStringToJson(strResponse)
            val errorCode: Int = Util.getIntFromJsData(objResponse, "errorCode", -1)
            if (errorCode == 0) {
                // A new comment changes both the feed's comment count and the comment list, so
                // both are fetched again.
                sendGetFeedInfoRequestToServer(feedId)
                getRecentCommentsForFeed(feedId)
            }
        }
    }

    /**
     * A screenToUpdateType of 10 (the default) raises the details flag even on error. 11 stores
     * the data for the comments view and raises its flag only on success. Any other value only
     * updates _feedDetailData.
     */
    fun sendGetFeedInfoRequestToServer(feedId: String, screenToUpdateType: Int = 10) {
        // Replaces old data with an empty object so getFeedDetailsData never returns the previous
        // feed while the request is pending. On error it stays empty.
        _feedDetailData = JsonObject(mapOf())
        apiController.postFeedRequest(
            "",
            mutableMapOf<String,String>(
                "cmd" to "getFeedInfo",
                "feed_id" to feedId,
            ), "getFeedInfo"
        ) { strResponse: String ->
            val objResponse = Util.convertStringToJson(strResponse)
            Timber.e("updated getFeedInfo -> %s", strResponse)
            val errorCode: Int = Util.getIntFromJsData(objResponse, "errorCode", -1)
            if (errorCode == 0) {
                val feedData = Util.getJsonObjectFromJsData(objResponse, "data")
                _feedDetailData = feedData
                if (screenToUpdateType == 11) {
                    setFeedJsonForViewComments(feedData)
                    _feedDetailsRequestForCommentsCompletedFlag.value = true
                }
            }
            // Raised whatever the errorCode, so an observer waiting on details is always released.
            if (screenToUpdateType == 10) {
                _getFeedDetailsRequestCompletedFlag.value = true
            }
        }
    }

    fun sendGetGroupInfoRequestToServer(groupId: String) {
        // Also empties _feedDetailData, so feed details from before this group request are not
        // returned.
        _feedDetailData = JsonObject(mapOf())
        apiController.postFeedRequest(
            "",
            mutableMapOf<String,String>(
                "cmd" to "getGroupInfo",
                "group_id" to groupId
            ), "getGroupInfo"
        ) { strResponse: String ->
            val objResponse = Util.convertStringToJson(strResponse)
            val errorCode: Int = Util.getIntFromJsData(objResponse, "errorCode", -1)
            if (errorCode == 0) {
                val data = Util.getJsonObjectFromJsData(objResponse, "data")
                set_selectedGroupInfo(strResponse)

            }
            // Raised on failure too. On failure the group info is not updated.
            _groupInfoReceivedFlag.value= true

        }
    }

    var makeUserAdmin: Boolean = false

    /**
     * Read-only view of makeUserAdmin.
     */
    val makeAdminStatus: Boolean
        get() = this.makeUserAdmin


    private val _groupInfoReceivedFlag = MutableLiveData<Boolean>()
    private val _sourceFromUserScreen = MutableLiveData<Boolean>()
    private val _sourceFromCommentsToUserScreen = MutableLiveData<Boolean>()
    private val _sourceFromDetailsToCommentsScreen = MutableLiveData<Boolean>()
    private val _sourceFromFollowingsToUserScreen = MutableLiveData<Boolean>()
    private val _sourceFromCommentsToLikesCountScreen = MutableLiveData<Boolean>()
    private val _sourceFromCommentsToFollowScreen = MutableLiveData<Boolean>()
    private val _userGroupMappingFlag = MutableLiveData<Boolean>()
    private val _feedNotificationsRequestCompletedFlag = MutableLiveData<Boolean>()

    fun sendSetSourceFromUserScreen(boolTobeSet: Boolean) {
        _sourceFromUserScreen.value = boolTobeSet
    }

    fun setbackToCommentsFromLikesListCompletedFlag(boolTobeSet: Boolean) {
        _backToCommentsFromLikesListCompletedFlag.value = boolTobeSet
    }


    fun sendSetSourceFromCommentsToUserScreen(boolTobeSet: Boolean) {
        _sourceFromCommentsToUserScreen.value = boolTobeSet
    }

    fun sendSetSourceFromDetailsToCommentsScreen(boolTobeSet: Boolean) {
        _sourceFromDetailsToCommentsScreen.value = boolTobeSet
    }

    fun sendSetSourceFromFollowingsToUserScreen(boolTobeSet: Boolean) {
        _sourceFromFollowingsToUserScreen.value = boolTobeSet
    }

    fun sendSetSourceFromCommentsToLikesCountScreen(boolTobeSet: Boolean) {
        _sourceFromCommentsToLikesCountScreen.value = boolTobeSet
    }

    fun sendSetSourceFromCommentsToFollowScreen(boolTobeSet: Boolean) {
        _sourceFromCommentsToFollowScreen.value = boolTobeSet
    }



    fun sendGetUserGroupMappingRequestToServer() {
        // Entries are gathered locally and added in one step. The shared list stays empty from the
        // request until the response.
        val list: ArrayList<JsonObject> = ArrayList()
        _userGroupMappingList.clear()
        apiController.postFeedRequest(
            "",
            mutableMapOf<String,String>(
                "cmd" to "getUserGroupMapping"
            ), "getUserGroupMapping"
        ) { strResponse: String ->
            val objResponse = Util.convertStringToJson(strResponse)
            val errorCode: Int = Util.getIntFromJsData(objResponse, "errorCode", -1)
            if (errorCode == 0) {
                val objArray: kotlinx.serialization.json.JsonArray =
                    Util.getJsonArrayFromJsData(objResponse, "data")
                if (!objArray.isEmpty()) {
                    for (index in 0 until objArray.size) {
                        val objResponse = objArray[index].jsonObject
                        list.add(objResponse)
                    }
                    _userGroupMappingList.addAll(list)
                }
            }
            // Raised whatever the errorCode, so waiting observers are always released.
            _userGroupMappingFlag.value = true
        }
    }

    fun getFeedDetailsData(): JsonObject? {
        return _feedDetailData
    }


    /**
     * Clears the list and raises the fetching flag before posting, so readers see an empty list
     * until the response arrives. No errorCode check is made; an empty or missing "data" array
     * leads to a count of zero.
     */
    fun sendGetUserNotificationsRequestToServer(feedId: String) {
        val list: ArrayList<JsonObject> = ArrayList()
        _notificationsList.clear()
        _fetchingNotifications = true
        apiController.postFeedRequest(
            "",
            mutableMapOf<String,String>(
                "cmd" to "getUserNotifications",
                "feed_id" to feedId
            ), "getUserNotifications"
        ) { strResponse: String ->
            val objResponse = Util.convertStringToJson(strResponse)
            val objArray: kotlinx.serialization.json.JsonArray =
                Util.getJsonArrayFromJsData(objResponse, "data")
            if (!objArray.isEmpty()) {
                // Only the first "NF" notification is kept, and only if it is new for this feed
                var iEnteredNFObj: Boolean = false
                for (index in 0 until objArray.size) {
                    val objResponse = objArray[index].jsonObject
                    val pushType: String = Util.getStringFromJsonObject(objResponse, "type")
                    if (pushType == "NF") {
                        if (!iEnteredNFObj) {
                            if (!_prevFeedId.contentEquals(feedId)) {
                                list.add(objResponse)
                                iEnteredNFObj = true
                            } else {
                                // For the same feed, an "NF" entry is kept only if it differs from
                                // the "NF" entry just before it. For the first "NF" in a response,
                                // that is the last one seen in the previous response. Example:
                                // previous last "NF" = A, new [A, B] gives B kept; previous last =
                                // B, new [A, B] gives A kept.
                                if (objResponse != _prevNfNotification) {
                                    list.add(objResponse)
                                    iEnteredNFObj = true
                                }
                            }
                        }
                        // Updated for every "NF" entry, including skipped ones, so the next
                        // comparison and the next call start from the latest one seen.
                        _prevNfNotification = objResponse
                    } else {
                        list.add(objResponse)
                    }
                }
                _notificationsList.addAll(list)
                // Counts only the entries kept after filtering, not the raw array size. Example: 3
                // "NF" plus 2 others gives 3.
                _newNotificationCount.value = list.size
            } else {
                _newNotificationCount.value = 0
            }
            _fetchingNotifications = false
            _feedNotificationsRequestCompletedFlag.value = true
            // Stored only after filtering, so the check above compares against the feed of the
            // previous call.
            _prevFeedId = feedId
        }
    }

    fun getNotificationsList(): ArrayList<JsonObject> {
        return _notificationsList

    }

    /**
     * Clears every cached list, not just notifications. It leaves the LiveData flags, _prevFeedId
     * and _prevNfNotification untouched, so "NF" filtering carries over.
     */
    fun resetNotificationsList() {
        _notificationsList.clear()
        _discoverFeedsList.clear()
        _myFollowersList.clear()
        _myFollowingList.clear()
        _recentTimelineFeedsList.clear()
        _UserEventDataList.clear()
        _recentSuggessionsList.clear()
        _recentSuggEventsList = ""
        _recentGroupActivityFeedsList.clear()
        _recentInviteList.clear()
        _olderInviteList.clear()
        _getUserJoinedGroupInfoList.clear()
        _getUserOwnedGroupInfoList.clear()
        //Events
        _getEventGoingMembersList.clear()
        _getEventGoingOlderMembersList.clear()
        _getEventInterestedOlderMembersList.clear()
        _getEventInterestedMembersList.clear()

    }
    /**
     * Clears only the event member lists, leaving the other caches intact.
     */
    fun resetInterestedAndgoingEvent(){
        _getEventGoingMembersList.clear()
        _getEventGoingOlderMembersList.clear()
        _getEventInterestedOlderMembersList.clear()
        _getEventInterestedMembersList.clear()
    }

    //----------------------------------------------------------------
    //             Create Group Related Methods
    //----------------------------------------------------------------
    fun sendCreateGroupRequestToServer(
        groupName: String, description: String,
        location: String,
        deviceInfo: String,
        privacy: String,
        groupImageData: ByteArray
    ) {
        val params: MutableMap<String, String> = mutableMapOf<String,String>(
            "cmd" to "createFeedGroup",
            "name" to groupName,
            "description" to description,
            "location" to location,
            "device_info" to deviceInfo,
            "privacy" to privacy
        )
        // With no image bytes the group is created by a plain post. Otherwise the same params go
        // with the image upload.
        if (groupImageData.isEmpty()) {
            apiController.postFeedRequest(
                "",
                params, "createFeedGroup"
            ) { _: String ->
                // The response needs no handling here
            }
        } else {
            apiController.uploadImage(
                "",
                params, groupImageData,
                "createFeedGroup"
            ) { _: String ->
                // The response needs no handling here
            }
        }
    }

    //----------------------------------------------------------------
    //             Comments Related Methods
    //----------------------------------------------------------------
    fun sendDeleteCommentRequestToServer(feedId: String, commentId: String, parentId: String) {
        apiController.postFeedRequest(
            "",
            mutableMapOf<String,String>(
                "cmd" to "deleteComment",
                "feed_id" to feedId,
                "comment_id" to commentId,
                "parent_id" to parentId
            ),
            "deleteComment"
        ) { strResponse: String ->
            Timber.d("deleteComment %s -> %s", commentId, strResponse)
        }
    }


    private lateinit var mRunnable: Runnable
    /**
     * mRunnable must be assigned first, or Kotlin throws UninitializedPropertyAccessException.
     * Handler() binds to the calling thread's Looper, so this must run on a Looper thread. Each
     * call replaces the handler.
     */
    fun fetchNotifications() {
        _mDelayHandler = Handler()
        // With a delay of 0 the runnable runs on the next turn of the message loop, not inline.
        _mDelayHandler?.postDelayed(mRunnable, _REQUEST_DELAY)
    }


}
