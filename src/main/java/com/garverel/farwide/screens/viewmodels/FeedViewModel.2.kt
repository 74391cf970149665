package com.garverel.farwide.screens.viewmodels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import kotlinx.serialization.json.JsonObject

// Backing and exposed LiveData, plus the JSON lists and string state that hold
// the feed's group, event, suggestion and invitation data.
class FeedViewModel : ViewModel() {
    /**
     * Each private MutableLiveData is exposed as a LiveData view of the same object, so only this
     * class can set values while screens observe them. None starts with a value: observers receive
     * nothing, and value reads null, until the first set.
     */
    private val _initInvitatiosnGroupClick = MutableLiveData<Boolean>()
    val initInvitatiosnGroupClick: LiveData<Boolean> = _initInvitatiosnGroupClick
    private val _initInvitatiosnDetailsClick = MutableLiveData<String>()
    val initInvitatiosnDetailsClick: LiveData<String> = _initInvitatiosnDetailsClick
    private val _initGroupRelationType = MutableLiveData<String>()
    val initGroupRelationType: LiveData<String> = _initGroupRelationType
    private val _initGroupRequests = MutableLiveData<String>()
    val initGroupRequests: LiveData<String> = _initGroupRequests
    private val _isAddPostForGroup = MutableLiveData<String>()
    val isAddPostForGroup: LiveData<String> = _isAddPostForGroup
    private val _recentGroupSearchRequestCompletedFlag = MutableLiveData<Boolean>()
    val recentGroupSearchRequestCompletedFlag: LiveData<Boolean> = _recentGroupSearchRequestCompletedFlag
    private val _stopExoPlayer = MutableLiveData<Boolean>()
    val stopExoPlayer: LiveData<Boolean> = _stopExoPlayer

    private val _recentAllGroupMembersRequestCompletedFlag = MutableLiveData<Boolean>()
    val recentAllGroupMembersRequestCompletedFlag: LiveData<Boolean> = _recentAllGroupMembersRequestCompletedFlag
    private val _getPendingGroupActivitiesRequestCompletedFlag = MutableLiveData<Boolean>()
    val getPendingGroupActivitiesRequestCompletedFlag: LiveData<Boolean> = _getPendingGroupActivitiesRequestCompletedFlag
    private val _joinGroupRequestCompletedFlag = MutableLiveData<Boolean>()
    val joinGroupRequestCompletedFlag: LiveData<Boolean> = _joinGroupRequestCompletedFlag
    private val _olderGroupSearchRequestCompletedFlag = MutableLiveData<Boolean>()
    val olderGroupSearchRequestCompletedFlag: LiveData<Boolean> = _olderGroupSearchRequestCompletedFlag
    private val _recentGroupActivityFeedRequestCompletedFlag = MutableLiveData<Boolean>()
    /**
     * The public name differs from its backing field, so search for both names when tracing or
     * renaming.
     */
    val recenGroupActFeedRequestCompletedFlag: LiveData<Boolean> = _recentGroupActivityFeedRequestCompletedFlag
    private val _olderGroupActivityFeedRequestCompletedFlag = MutableLiveData<Boolean>()
    val olderGroupActFeedRequestCompletedFlag: LiveData<Boolean> = _olderGroupActivityFeedRequestCompletedFlag
    private val _olderSuggessionsRequestCompletedFlag = MutableLiveData<Boolean>()
    val olderSuggessionsRequestCompletedFlag: LiveData<Boolean> = _olderSuggessionsRequestCompletedFlag
    private val _recentSuggessionsRequestCompletedFlag = MutableLiveData<Boolean>()
    /**
     * The public name adds "Feed" to the backing field's name, so search for both when tracing
     * updates.
     */
    val recentSuggessionsFeedRequestCompletedFlag: LiveData<Boolean> = _recentSuggessionsRequestCompletedFlag
    private val _recentMembersToInviteRequestCompletedFlag = MutableLiveData<Boolean>()
    val recentMembersToInviteRequestCompletedFlag: LiveData<Boolean> = _recentMembersToInviteRequestCompletedFlag
    private val _recentPendingReqRequestCompletedFlag = MutableLiveData<Boolean>()
    val recentPendingReqRequestCompletedFlag: LiveData<Boolean> = _recentPendingReqRequestCompletedFlag
    private val _userPendingGroupActivitiesRequestCompletedFlag = MutableLiveData<Boolean>()
    val userPendingGroupActivitiesRequestCompletedFlag: LiveData<Boolean> = _userPendingGroupActivitiesRequestCompletedFlag


    /**
     * These lists are val references that live as long as the ViewModel, including across
     * configuration changes. Their contents change in place and, unlike the LiveData fields,
     * notify no observer.
     */
    private val _olderGroupActivityFeedsList = ArrayList<JsonObject>()
    private val _olderSuggessionsList = ArrayList<JsonObject>()
    private val _recentSuggessionsList = ArrayList<JsonObject>()
    private val _recentMembersToInviteList = ArrayList<JsonObject>()
    private val _recentPendingReqList = ArrayList<JsonObject>()
    private val _userPendingGroupActivitiesList = ArrayList<JsonObject>()
    private val _olderPendingReqList = ArrayList<JsonObject>()
    private val _recentGroupActivityFeedsList = ArrayList<JsonObject>()
    private val _getUserJoinedGroupInfoList = ArrayList<JsonObject>()
    private val _getEventGoingMembersList = ArrayList<JsonObject>()
    private val _getEventGoingOlderMembersList = ArrayList<JsonObject>()
    private val _getEventInterestedOlderMembersList = ArrayList<JsonObject>()
    private val _getEventInterestedMembersList = ArrayList<JsonObject>()

    /**
     * This holds a single JsonObject despite the List suffix.
     */
    private val _getEventDataList = MutableLiveData<JsonObject>()
    val getEventDataList: LiveData<JsonObject> = _getEventDataList

    private val _getUserOwnedGroupInfoList = ArrayList<JsonObject>()
    private val _recentInviteList = ArrayList<JsonObject>()
    private val _olderInviteList = ArrayList<JsonObject>()
    private val _recentGroupsList = ArrayList<JsonObject>()

    /**
     * These are plain var strings, not observable, so readers get only the value at the moment
     * they read it.
     */
    private var _recentGroupSuggJson = ""
    private val _recentGroupsMembers = ArrayList<JsonObject>()
    private val _getPendingGroupActivities = ArrayList<JsonObject>()
    private val _olderGroupsList = ArrayList<JsonObject>()
    private var _olderGroupSuggJson = ""
    private val mRunnable = Runnable { }
}
