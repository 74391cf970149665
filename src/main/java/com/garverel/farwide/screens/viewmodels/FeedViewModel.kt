package com.garverel.farwide.screens.viewmodels

import android.os.Handler
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.garverel.farwide.BackendAPIController
import com.garverel.farwide.BackendApiHandler
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Every non-lateinit val here that has no initializer must be assigned exactly once during
 * construction, or the class will not compile. A method called from an initializer before that
 * assignment reads null, despite the non-null type. setValue on a LiveData must run on the main
 * thread. From a background callback use postValue instead; it delivers later and keeps only the
 * last value if several are posted before it runs.
 */
class FeedViewModel : ViewModel() {
    // UI State Flags
    private var _fetchingNotifications: Boolean = false
    /**
     * This is private with no public LiveData, so only this class can set or observe it.
     */
    private val _initAddNewPost: MutableLiveData<Boolean>
    /**
     * Backticks do not change the identifier; this is the same as writing _initNotificationsView.
     * Both it and the LiveData below are private, so the flag is not observable from outside the
     * class.
     */
    private val `_initNotificationsView`: MutableLiveData<Boolean>
    private val `initNotificationsView`: LiveData<Boolean>

    /**
     * Both members are private, so, as with the notifications flags above, nothing outside this
     * class can observe this flag.
     */
    private val `_initFeedDetailView`: MutableLiveData<Boolean>
    private val `initFeedDetailView`: LiveData<Boolean>


    /**
     * This is public and mutable, unlike the other underscored fields. It stays null until
     * assigned, so readers must handle null.
     */
    var _selectedGroupInfo: String? = null

    private var _noFeedsFoundFlag: Boolean = false

    /**
     * This is lateinit, so reading it before it is assigned throws
     * UninitializedPropertyAccessException rather than returning null.
     */
    private lateinit var `_goingAndInterestedCountsEevent`: MutableLiveData<String>

    private val `_attachEventMemAdapter`: MutableLiveData<Boolean>
    val `attachEventMemAdapter`: LiveData<Boolean>

    private val `_resetEventMemData`: MutableLiveData<Boolean>
    val `resetEventMemData`: LiveData<Boolean>

    /**
     * LiveData keeps its last value and hands it to every new observer. A true flag such as this
     * one is therefore delivered again when a screen re-subscribes, for example after rotation,
     * unless it has been reset first.
     */
    private val _initGroupFeedDeepLinkFlag: MutableLiveData<Boolean>
    val initGroupFeedDeepLinkFlag: LiveData<Boolean>

    private val _initFollowerView: MutableLiveData<Boolean>
    val initFollowerView: LiveData<Boolean>

    private val _initClearSearchText: MutableLiveData<Boolean>
    val initClearSearchText: LiveData<Boolean>
    private val _initFollowingView: MutableLiveData<Boolean>
    val initFollowingView: LiveData<Boolean>
    private val _shoeAddPostBtn: MutableLiveData<Boolean>
    val shoeAddPostBtn: LiveData<Boolean>

    private val _userGroupsInfoReceivedFlag: MutableLiveData<Boolean>
    val userGroupsInfoReceivedFlag: LiveData<Boolean>

    private val _goingEventMembersFlag: MutableLiveData<Boolean>
    val goingEventMembersFlag: LiveData<Boolean>

    private val _goingOlderEventMembersFlag: MutableLiveData<Boolean>
    /**
     * This LiveData is private, so outside observers cannot subscribe to it.
     */
    private val goingOlderEventMembersFlag: LiveData<Boolean>

    private val _goingInterestedEventMembersFlag: MutableLiveData<Boolean>
    val goingInterestedEventMembersFlag: LiveData<Boolean>

    private val _interestedEventMembersFlag: MutableLiveData<Boolean>
    /**
     * This LiveData is private, so outside observers cannot subscribe to it.
     */
    private val interestedEventMembersFlag: LiveData<Boolean>

    private val _getEventDataFlag: MutableLiveData<Boolean>
    val getEventDataFlag: LiveData<Boolean>

    private val _getFeedClickedFlag: MutableLiveData<Boolean>
    val getFeedClickedFlag: LiveData<Boolean>

    private val _groupInfoReceivedFlag: MutableLiveData<Boolean>
    val groupInfoReceivedFlag: LiveData<Boolean>

    private val _sourceFromUserScreen: MutableLiveData<Boolean>
    val sourceFromUserScreen: LiveData<Boolean>
    private val _sourceFromCommentsToUserScreen: MutableLiveData<Boolean>
    val sourceFromCommentsToUserScreen: LiveData<Boolean>
    private val _sourceFromDetailsToCommentsScreen: MutableLiveData<Boolean>
    val sourceFromDetailsToCommentsScreen: LiveData<Boolean>

    private val _sourceFromFollowingsToUserScreen: MutableLiveData<Boolean>
    val sourceFromFollowingsToUserScreen: LiveData<Boolean>
    private val _sourceFromCommentsToLikesCountScreen: MutableLiveData<Boolean>
    val sourceFromCommentsToLikesCountScreen: LiveData<Boolean>

    private val _sourceFromCommentsToFollowScreen: MutableLiveData<Boolean>
    val sourceFromCommentsToFollowScreen: LiveData<Boolean>
    private val _userGroupMappingFlag: MutableLiveData<Boolean>
    val userGroupMappingFlag: LiveData<Boolean>
    private val _newFeedNotificationReceived: MutableLiveData<Boolean>
    val newFeedNotificationReceived: LiveData<Boolean>
    private val _newFollowerNotificationReceived: MutableLiveData<Boolean>
    val newFollowerNotificationReceived: LiveData<Boolean>

    private val _feedNotificationsRequestCompletedFlag: MutableLiveData<Boolean>
    val feedNotificationsRequestCompletedFlag: LiveData<Boolean>

    /**
     * JsonObject is immutable. An updated feed has to be built as a new object and set again, not
     * edited in place.
     */
    private val _associatedAreCardJsForNewFeed: MutableLiveData<JsonObject>

    private val _feedIdForLikesList: MutableLiveData<String>

    // Focused Variables for FeedData
    private val _feedLikesList: MutableLiveData<ArrayList<JsonObject>>
    private val _showFeedLikesList: MutableLiveData<Boolean>
    private val _feedImagesList: MutableLiveData<ArrayList<String>>
    private val _feedMediaList: MutableLiveData<ArrayList<JsonObject>>

    // Focused Variables for All Area Feeds
    private val _areaFeedsList: MutableLiveData<ArrayList<JsonObject>>
    val areaFeedsList: LiveData<ArrayList<JsonObject>>
    private val _allLikesListRequestCompletedFlag: MutableLiveData<Boolean>
    val allLikesListRequestCompletedFlag: LiveData<Boolean>
    private val _updateLikesCountonOtherScreensFromHomeScreen: MutableLiveData<JsonObject>
    val updateLikesCountonOtherScreensFromHomeScreen: LiveData<JsonObject>

    // Focused Variables for Discover All feeds
    private val _discoverAllFeedsRequestCompletedFlag: MutableLiveData<Boolean>
    val discoverAllFeedsRequestCompletedFlag: LiveData<Boolean>
    private val _discoverFwTvFeedsRequestCompletedFlag: MutableLiveData<Boolean>
    val discoverFwTvFeedsRequestCompletedFlag: LiveData<Boolean>
    private val _discoverHuntingFeedsRequestCompletedFlag: MutableLiveData<Boolean>
    val discoverHuntingFeedsRequestCompletedFlag: LiveData<Boolean>
    private val _discoverFishingFeedsRequestCompletedFlag: MutableLiveData<Boolean>
    val discoverFishingFeedsRequestCompletedFlag: LiveData<Boolean>
    private val _discoverMyFollowsFeedsRequestCompletedFlag: MutableLiveData<Boolean>
    val discoverMyFollowsFeedsRequestCompletedFlag: LiveData<Boolean>
    private val _discoverNearMeFeedsRequestCompletedFlag: MutableLiveData<Boolean>
    val discoverNearMeFeedsRequestCompletedFlag: LiveData<Boolean>

    private val _discoverAllOlderFeedsRequestCompletedFlag: MutableLiveData<Boolean>
    val discoverAllOlderFeedsRequestCompletedFlag: LiveData<Boolean>
    private val _discoverFwTvOlderFeedsRequestCompletedFlag: MutableLiveData<Boolean>
    val discoverFwTvOlderFeedsRequestCompletedFlag: LiveData<Boolean>
    private val _discoverHuntingOlderFeedsRequestCompletedFlag: MutableLiveData<Boolean>
    val discoverHuntingOlderFeedsRequestCompletedFlag: LiveData<Boolean>
    private val _discoverFishingOlderFeedsRequestCompletedFlag: MutableLiveData<Boolean>
    val discoverFishingOlderFeedsRequestCompletedFlag: LiveData<Boolean>
    private val _discoverMyFollowsOlderFeedsRequestCompletedFlag: MutableLiveData<Boolean>
    val discoverMyFollowsOlderFeedsRequestCompletedFlag: LiveData<Boolean>
    private val _initRecyclerNotifyDataSetChangedFlag: MutableLiveData<Boolean>
    val initRecyclerNotifyDataSetChangedFlag: LiveData<Boolean>

    private val _discoverNearMeOlderFeedsRequestCompletedFlag: MutableLiveData<Boolean>
    val discoverNearMeOlderFeedsRequestCompletedFlag: LiveData<Boolean>

    private val _backToGroupDetailsFlag: MutableLiveData<Boolean>
    val backToGroupDetailsFlag: LiveData<Boolean>

    /**
     * val fixes the list reference, not its contents. Each list can change in place, and anything
     * holding the same reference sees the change.
     */
    private val _discoverAllFeedsList: ArrayList<JsonObject>
    private val _discoverFwTvFeedsList: ArrayList<JsonObject>
    private val _discoverHuntingFeedsList: ArrayList<JsonObject>
    private val _discoverFishingFeedsList: ArrayList<JsonObject>
    private val _discoverMyFollowsFeedsList: ArrayList<JsonObject>
    private val _discoverNearMeFeedsList: ArrayList<JsonObject>

    private val _discoverAllOlderFeedsList: ArrayList<JsonObject>
    private val _discoverFwTvOlderFeedsList: ArrayList<JsonObject>
    private val _discoverHuntingOlderFeedsList: ArrayList<JsonObject>
    private val _discoverFishingOlderFeedsList: ArrayList<JsonObject>
    private val _discoverMyFollowsOlderFeedsList: ArrayList<JsonObject>
    private val _discoverNearMeOlderFeedsList: ArrayList<JsonObject>

    private val _myOlderFeedsList: ArrayList<JsonObject>
    private val _myAllFeedsList: ArrayList<JsonObject>
    private val _otherUserOlderFeedsList: ArrayList<JsonObject>

    // Focused Area Data
    private val _clickedAreaInfoJson: MutableLiveData<JsonObject>
    val areaInfoJson: LiveData<JsonObject>
    /**
     * This starts at 0, the first image.
     */
    private var _selectedImagePos: Int = 0

    // Focused FeedData
    private var _feedDetailData: JsonObject? = null

    // Focused Custom Data
    private val _myProfileData: MutableLiveData<JsonObject>
    val myProfileData: LiveData<JsonObject>

    private val _myOlderFeedsRequestCompletedFlag: MutableLiveData<Boolean>
    val myOlderFeedsRequestCompletedFlag: LiveData<Boolean>

    private val _noMyFeedsFound: MutableLiveData<Boolean>
    val noMyFeedsFound: LiveData<Boolean>

    private val _otherUserProfileData: MutableLiveData<JsonObject>
    val otherUserProfileData: LiveData<JsonObject>
    /**
     * Same lateinit rule: reading it before assignment throws.
     */
    private lateinit var _profileData: MutableLiveData<JsonObject>

    /**
     * Same lateinit rule: reading it before assignment throws.
     */
    private lateinit var _otherUserFeedsList: ArrayList<JsonObject>
    private val _otherUserOlderFeedsRequestCompletedFlag: MutableLiveData<Boolean>
    val otherUserOlderFeedsRequestCompletedFlag: LiveData<Boolean>

    private val _discoverFeedsList: ArrayList<JsonObject>

    private val _myFollowersList: ArrayList<String>
    private val _myFollowingList: ArrayList<String>

    /**
     * The same in-place rule applies: changing this list without setting it again sends no update.
     */
    private val _userFollowersList: MutableLiveData<ArrayList<JsonObject>>
    val userFollowersList: LiveData<ArrayList<JsonObject>>

    private val _userFollowingList: MutableLiveData<ArrayList<JsonObject>>
    val userFollowingList: LiveData<ArrayList<JsonObject>>

    private val _feedCommentData: ArrayList<JsonObject>

    // Group Invite link for send invitation
    private val _selectedGroupInviteLink: MutableLiveData<String>
    val selectedGroupInviteLink: LiveData<String>

    // Variable to Control Content Available Overlay
    private val _hideOverlayFlag: MutableLiveData<Boolean>
    val hideOverlayFlag: LiveData<Boolean>

    /**
     * Both must be assigned during construction, before any request goes through them.
     */
    private val service: BackendApiHandler
    private val apiController: BackendAPIController


    private lateinit var feedViewModel: FeedViewModel
    private var editGroupStatus: Boolean = false
    private var joinedGroupStatus: Boolean = false
    private var makeUserAdmin: Boolean = false

    /***
     * user parameters
     */
    private var _userId: String? = null

    private var _userIdForFollowerFollowing: String? = null
    private var _userNameForFollowerFollowing: String? = null


    /**
     * These ids all start as null, meaning nothing has been stored yet; code reading them must
     * handle that case.
     */
    private var _recentFeedId: String? = null
    private var _recentGroupFeedId: String? = null
    private var _recentSelectedFeedId: String? = null

    private var _recentUserGroupInfoId: String? = null

    private var _recentInviteId: String? = null
    private var _olderInviteId: String? = null
    private var _oldestFeed: String? = null
    private var _oldestGroupFeed: String? = null


    // saving recent suggestions search id to fire pagination
    private var _oldestSuggesstion: String? = null
    private var _recentSuggession: String? = null

    // saving recent and older members get id for pagination
    private var _recentMemberInvite: String? = null
    private var _recentPendingReq: String? = null
    private var _olderPendingReq: String? = null


    /**
     * Clicked feed positions
     */

    private val _clickedMyFeedPos: MutableLiveData<Int>

    private val _clickedUserFeedPos: MutableLiveData<Int>

    private val _clickedDiscoverFeedPos: MutableLiveData<Int>


    /**
     * My tab clicked Index
     */

    private val _selectedTabIndex: MutableLiveData<Int>
    /**
     * This is typed MutableLiveData, unlike the other public members, so any holder of this view
     * model can set the selected tab directly.
     */
    val selectedTabIndex: MutableLiveData<Int>


    /**
     * Clicked user info
     */

    private val _clickedUserForUserFeedsPage: MutableLiveData<JsonObject>
    val clickedUserForUserFeedsPage: LiveData<JsonObject>

    private val _clickedFromGroupDetailsToUserProf: MutableLiveData<Boolean>
    val clickedFromGroupDetailsToUserProf: LiveData<Boolean>


    private val _BackToHomeFromLikesList: MutableLiveData<Boolean>
    val BackToHomeFromLikesList: LiveData<Boolean>

    private val _sourceHomeToLikesList: MutableLiveData<Boolean>
    val sourceHomeToLikesList: LiveData<Boolean>


    private val _clickedUserForInvitesPage: MutableLiveData<JsonObject>
    val clickedUserForInvitesPage: LiveData<JsonObject>

    private val _clickedUserForMyGrpReqPage: MutableLiveData<JsonObject>
    val clickedUserForMyGrpReqPage: LiveData<JsonObject>

    private val _clickedUserForGroupMemPage: MutableLiveData<JsonObject>
    val clickedUserForGroupMemPage: LiveData<JsonObject>

    private val _clickedUserForEventMem: MutableLiveData<JsonObject>
    val clickedUserForEventMem: LiveData<JsonObject>

    private val _clickedUserFromeventDetailsWithUserID: MutableLiveData<String>
    val clickedUserFromeventDetailsWithUserID: LiveData<String>

    private val _clickedUserFromFollowingWithUserID: MutableLiveData<String>
    val clickedUserFromFollowingWithUserID: LiveData<String>

    private val _clickedUserForGrpInviteMem: MutableLiveData<JsonElement>
    val clickedUserForGrpInviteMem: LiveData<JsonElement>

    private val _clickedUserForGroupReqPage: MutableLiveData<JsonObject>
    val clickedUserForGroupReqPage: LiveData<JsonObject>


    private val _recentTimelineFeedRequestCompletedFlag: MutableLiveData<Boolean>
    val recentTimeFeedRequestCompletedFlag: LiveData<Boolean>

    private val _recentSuggesstedEventsReqCompleteFlag : MutableLiveData<Boolean>
    val recentSuggesstedEventsReqCompleteFlag : LiveData<Boolean>

    private val _rejectInviteeRequestRequestCompletedFlag: MutableLiveData<Boolean>
    val rejectInviteeRequestRequestCompletedFlag: LiveData<Boolean>

    private val _refreshFollowingCount: MutableLiveData<JsonObject>
    val refreshFollowingCount: LiveData<JsonObject>

    private val _recentSelectedGroupFeedRequestCompletedFlag: MutableLiveData<Boolean>
    val recentSelectedGroupFeedRequestCompletedFlag: LiveData<Boolean>

    private val _recentPendingInviteRequestCompletedFlag: MutableLiveData<Boolean>
    val recentpendingInviteRequestCompletedFlag: LiveData<Boolean>

    private val _olderPendingInviteRequestCompletedFlag: MutableLiveData<Boolean>
    val olderPendingInviteRequestCompletedFlag: LiveData<Boolean>

    private val _olderPendingMemberRequestCompletedFlag: MutableLiveData<Boolean>
    val olderPendingMemberRequestCompletedFlag: LiveData<Boolean>

    private val _olderTimelineFeedRequestCompletedFlag: MutableLiveData<Boolean>
    val olderTimelineFeedRequestCompletedFlag: LiveData<Boolean>

    private val _getFeedCommentsRequestCompletedFlag: MutableLiveData<Boolean>
    val getFeedCommentsRequestCompletedFlag: LiveData<Boolean>

    private val _getFeedDetailsRequestCompletedFlag: MutableLiveData<Boolean>
    val getFeedDetailsRequestCompletedFlag: LiveData<Boolean>

    private val _feedDetailsRequestForCommentsCompletedFlag: MutableLiveData<Boolean>
    val feedDetailsRequestForCommentsCompletedFlag: LiveData<Boolean>

    private val _backToCommentsFromLikesListCompletedFlag: MutableLiveData<Boolean>
    val backToCommentsFromLikesListCompletedFlag: LiveData<Boolean>


    /**
     * ArrayList Variables to host Data and trigger updates
     */
    // original feed
    private val _recentTimelineFeedsList: ArrayList<JsonObject>

    private val _UserEventDataList: ArrayList<JsonObject>

    /**
     * This holds a String, not a list like its neighbours, and stays null until assigned.
     */
    private var _recentSuggEventsList: String? = null


    private val _notificationsList: ArrayList<JsonObject>


    /*** group feed data */

    private val _recentSelectedgroupFeedsList: ArrayList<JsonObject>

    private val _userGroupMappingList: ArrayList<JsonObject>

    // pagination group feeds
    private val _olderTimelineFeedsList: ArrayList<JsonObject>

    /***
     * User Location for new feed/post with location added
     */
    private var _newFeedLocationString: String? = null

    /**
     * This and the two result strings below start as null until a response is stored.
     */
    private var _recentSuggessionsStringResult: String? = null


    private var _recentMembersToInviteResult: String? = null


    private var _recentPendingReqStringResult: String? = null


    /**
     * json data recived from api methods after editing specific feed
     */

    private var _feedJsonForViewComments: JsonObject? = null
    private val _feedToDelete: MutableLiveData<JsonObject>
    private val _feedToDisableComments: MutableLiveData<JsonObject>
    private val _feedToEnableComments: MutableLiveData<JsonObject>
    val feedToEnableComments: LiveData<JsonObject>
    val feedToDelete: LiveData<JsonObject>
    val feedToDisableComments: LiveData<JsonObject>

    private val _reportFeedStatusFlag: MutableLiveData<Boolean>
    val reportFeedStatusFlag: LiveData<Boolean>

    private val _newNotificationCount: MutableLiveData<Int>
    val newNotificationCount: LiveData<Int>

    /***
     *  for follow / un-follow request respoonse
     */


    private val _followUserResponse: MutableLiveData<Map<String, Boolean>>
    val followUserResponse: LiveData<Map<String, Boolean>>
    /**
     * kotlinx JsonObject compares by content, so two objects with the same fields count as the
     * same key here. A second response for an equal object replaces the first entry.
     */
    private val _unfollowUserResponse: MutableLiveData<Map<JsonObject, Boolean>>
    private val _removeFollowerResponse: MutableLiveData<Map<JsonObject, Boolean>>
    val unfollowUserResponse: LiveData<Map<JsonObject, Boolean>>
    val removeFollowerResponse: LiveData<Map<JsonObject, Boolean>>


    /*** for sharing feeds */
    private val _shareFeedSuccessCode: MutableLiveData<Int>
    val shareFeedSuccessCode: LiveData<Int>

    private val _shareEventAsFeedSuccessCode: MutableLiveData<Int>
    val shareEventAsFeedSuccessCode: LiveData<Int>

    private val _shareEventAsFeedSuccessCodeForEventsScreen: MutableLiveData<Int>
    val shareEventAsFeedSuccessCodeForEventsScreen: LiveData<Int>

    private val _REQUEST_DELAY: Long

    /**
     * Same lateinit rule: any use before a Handler is assigned throws.
     */
    private lateinit var _mDelayHandler: Handler

    private var _prevNfNotification: JsonObject? = null

    private var _prevFeedId: String? = null

    private val _initCreateGroup: MutableLiveData<Boolean>
    val initCreateGroup: LiveData<Boolean>

    private val _removeFromGroupResponse: MutableLiveData<Boolean>

    val removeFromGroupResponse: LiveData<Boolean>

    private val _initRefreshMyGroups: MutableLiveData<Boolean>
    val initRefreshMyGroups: LiveData<Boolean>

    private val _initMyGroupsView: MutableLiveData<Boolean>
    val initMyGroupsView: LiveData<Boolean>

    private val _initDiscoverGroups: MutableLiveData<Boolean>
    val initDiscoverGroups: LiveData<Boolean>

    private val _enableMembersButton: MutableLiveData<Boolean>
    val enableMembersButton: LiveData<Boolean>

    private val _initViewAllInvitations: MutableLiveData<Boolean>
    val initViewAllInviattions: LiveData<Boolean>

    private val _initSourceFromDeepLink: MutableLiveData<Boolean>
    val initSourceFromDeepLink: LiveData<Boolean>

    private val _initAttachRecyclerView: MutableLiveData<Boolean>
    val initAttachRecyclerView: LiveData<Boolean>

    private val _initViewAllComments: MutableLiveData<Boolean>
    val initViewAllComments: LiveData<Boolean>

    private val _sourecBackCommentToHome: MutableLiveData<Boolean>
    val sourecBackCommentToHome: LiveData<Boolean>

    private val _initSelectedGroupInfo: MutableLiveData<Boolean>
    val initSelectedGroupInfo: LiveData<Boolean>

    private val _initRecentGroupMembers: MutableLiveData<Boolean>
    val initRecentGroupMembers: LiveData<Boolean>

    private val _clearFollowersFollowings: MutableLiveData<Boolean>
    val clearFollowersFollowings: LiveData<Boolean>

    private val _initRecentMembersToInvite: MutableLiveData<Boolean>
    val initRecentMembersToInvite: LiveData<Boolean>

    private val _initGetPendingGroupActivities: MutableLiveData<Boolean>
    val initGetPendingGroupActivities: LiveData<Boolean>

    private val _initEditGroupScreen: MutableLiveData<Boolean>
    val initEditGroupScreen: LiveData<Boolean>

    private val _initRecentPendingReq: MutableLiveData<Boolean>
    val initRecentPendingReq: LiveData<Boolean>

    private val _initHideBottomNav: MutableLiveData<Boolean>
    val initHideBottomNav: LiveData<Boolean>

    private val _initUserGroupInfo: MutableLiveData<Boolean>
    val initUserGroupInfo: LiveData<Boolean>

    private val _initSelectedGroupFeedRequest: MutableLiveData<Boolean>
    val initSelectedGroupFeedRequest: LiveData<Boolean>

    private val _initSuggFromHomeGroupFeedRequest: MutableLiveData<Boolean>
    val initSuggFromHomeGroupFeedRequest: LiveData<Boolean>

    private val _initGroupsInfo: MutableLiveData<Boolean>
    val initGroupInfo: LiveData<Boolean>

    /**
     * This carries a String rather than a Boolean like its neighbours, so observers receive a
     * value, not just a trigger.
     */
    private val _initFromChooseGroupScreen: MutableLiveData<String>
    val initFromChooseGroupScreen: LiveData<String>

    private val _initUserGroupMapping: MutableLiveData<Boolean>
    val initUserGroupMapping: LiveData<Boolean>

}
