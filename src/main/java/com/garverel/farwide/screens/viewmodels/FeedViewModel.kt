/*
 * Keeps the in-memory state shared by the feed, profile, group, event and notification screens,
 * and runs all of their server calls. Each send or fetch method builds a command map and posts it
 * through apiController with a request tag (postFeedRequest, post or uploadImage). Its completion
 * lambda then parses the JSON reply, compares errorCode with 0, fills a private list or field, and
 * sets a MutableLiveData flag or value that screens observe. Screens read the filled lists through
 * getters that return the live ArrayList objects, so a list should be read after its flag fires;
 * many of these lists are emptied as soon as their request is sent. Plain setters pass click,
 * navigation and source state between screens. Once fetchNotifications is called, a Handler-driven
 * Runnable polls notifications every 60 seconds until onCleared.
 */
package com.garverel.farwide.screens.viewmodels

import android.os.Handler
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.garverel.farwide.BackendAPIController
import com.garverel.farwide.BackendApiHandler
import com.garverel.farwide.BackendServiceInterface
import com.garverel.farwide.Util
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.content
import org.json.JSONObject
import timber.log.Timber

/**
 * Extends the AndroidX ViewModel, so one instance lasts across configuration changes of its owner
 * and every list below lives only in memory for that lifetime; nothing here is persisted.
 */
class FeedViewModel : ViewModel() {
    // UI State Flags
    private var _fetchingNotifications: Boolean = false

    /**
     * Public and writable. It holds the whole raw response text of the last successful
     * getGroupInfo reply, not just its data object, and stays null until that first success.
     */
    var _selectedGroupInfo: String? = null

    /**
     * A plain field, not LiveData: setNoFeedsFoundFlag writes it and getNoFeedsFoundFlag reads it,
     * so changing it notifies no observer.
     */
    private var _noFeedsFoundFlag: Boolean = false

    /**
     * Declared without an initializer. The second init block assigns it, and its public view
     * attachEventMemAdapter is declared below that block so it reads the assigned object.
     */
    private val `_attachEventMemAdapter`: MutableLiveData<Boolean>

    private val `_resetEventMemData`: MutableLiveData<Boolean>

    /**
     * Written by setFeedIdForLikesList and by fetchCommentLikesListFromServer. It therefore names
     * the feed whose feed likes or comment likes were last requested.
     */
    private val _feedIdForLikesList: MutableLiveData<String>

    // Focused Variables for FeedData
    private val _feedLikesList: MutableLiveData<ArrayList<JsonObject>>
    /**
     * Set to true after every getAllLikesOfUser reply, whatever its errorCode, so an observer
     * learns the request ended but not whether Util's like lists were updated.
     */
    private val _allLikesListRequestCompletedFlag: MutableLiveData<Boolean>
    /**
     * Carries the JsonObject passed to setLikeCountOnOtherScreensFromHomeScreens; nothing in this
     * class reads it back.
     */
    private val _updateLikesCountonOtherScreensFromHomeScreen: MutableLiveData<JsonObject>

    /**
     * One list per discover tab, each holding that tab's newest page.
     * sendGetDiscoverFeedsRequestToServer clears and refills only the list whose request tag
     * matches the call.
     */
    private val _discoverAllFeedsList: ArrayList<JsonObject>
    private val _discoverFwTvFeedsList: ArrayList<JsonObject>
    private val _discoverHuntingFeedsList: ArrayList<JsonObject>
    private val _discoverFishingFeedsList: ArrayList<JsonObject>
    private val _discoverMyFollowsFeedsList: ArrayList<JsonObject>
    private val _discoverNearMeFeedsList: ArrayList<JsonObject>

    /**
     * The matching lists for each tab's next older page. sendGetDiscoverOlderFeedsRequestToServer
     * clears before adding, so each list holds only the last older page fetched and the screen
     * must keep its own running list.
     */
    private val _discoverAllOlderFeedsList: ArrayList<JsonObject>
    private val _discoverFwTvOlderFeedsList: ArrayList<JsonObject>
    private val _discoverHuntingOlderFeedsList: ArrayList<JsonObject>
    private val _discoverFishingOlderFeedsList: ArrayList<JsonObject>
    private val _discoverMyFollowsOlderFeedsList: ArrayList<JsonObject>
    private val _discoverNearMeOlderFeedsList: ArrayList<JsonObject>

    /**
     * Holds the last older page fetched for the user's own profile; it is cleared when the next
     * older request for the own profile is sent.
     */
    private val _myOlderFeedsList: ArrayList<JsonObject>
    /**
     * Holds the own-profile feeds from getMyProfileData, followed by every older page appended
     * after them. It is cleared when a new getMyProfileData request is sent, and setMyFeedsList
     * replaces it.
     */
    private val _myAllFeedsList: ArrayList<JsonObject>
    /**
     * Holds the last older page fetched for another user's profile. The same page is also appended
     * to _otherUserFeedsList.
     */
    private val _otherUserOlderFeedsList: ArrayList<JsonObject>
    /**
     * Index of the image chosen in a multi-image feed, as set by setSelectedImagePos. It starts at
     * 0.
     */
    private var _selectedImagePos: Int = 0

    // Focused FeedData
    private var _feedDetailData: JsonObject? = null
    private lateinit var _profileData: MutableLiveData<JsonObject>

    /**
     * Declared lateinit but assigned in the first init block, so it is set before any method can
     * run.
     */
    private lateinit var _otherUserFeedsList: ArrayList<JsonObject>

    /**
     * A copy of the tab list that a discover screen handed to the feed detail page, filled by
     * setDiscoverFeedsListForFeedDetailsPage.
     */
    private val _discoverFeedsList: ArrayList<JsonObject>
    /**
     * Built in the second init block from service. The service property is declared further up
     * than that block, so its value is already in place when the block runs.
     */
    private val apiController: BackendAPIController

    private lateinit var feedViewModel: FeedViewModel
    private var editGroupStatus: Boolean = false
    private var joinedGroupStatus: Boolean = false
    /**
     * Changed only through setMakeUserAdmin and read through makeAdminStatus or getMakeUserAdmin;
     * no server reply in this class changes it.
     */
    private var makeUserAdmin: Boolean = false

    /***
     * user parameters
     */
    private var _userId: String? = null

    /**
     * This and the next field are always set together by setUserIdForFollowerFollowing, and are
     * read back by the follower/following screens through their getters.
     */
    private var _userIdForFollowerFollowing: String? = null
    private var _userNameForFollowerFollowing: String? = null
    /**
     * The _id of the first feed in the last non-empty group-activity reply. It is compared with
     * the request's feed_id to decide whether that page holds anything new.
     */
    private var _recentGroupFeedId: String? = null
    /**
     * The _id of the first feed in the last non-empty selected-group timeline reply.
     */
    private var _recentSelectedFeedId: String? = null

    private var _recentUserGroupInfoId: String? = null

    /**
     * The _id of the first entry in the last non-empty recent pending-invitations page;
     * getRecentInviteId returns it.
     */
    private var _recentInviteId: String? = null
    /**
     * The _id of the first entry in the last non-empty older pending-invitations page, not the
     * last entry; getOlderInviteId returns it.
     */
    private var _olderInviteId: String? = null
    /**
     * The _id of the last feed in the last non-empty older timeline page. A caller passes it back
     * through getOldestFeedId as the feed_id of the next older request, so each page continues
     * from the previous one.
     */
    private var _oldestFeed: String? = null
    /**
     * Same cursor for the older group-activity pages: the last feed's _id of the newest such page,
     * read through getOldestGroupFeedId.
     */
    private var _oldestGroupFeed: String? = null

    // saving recent suggestions search id to fire pagination
    private var _oldestSuggesstion: String? = null
    /**
     * The _id of the first group in the last non-empty recent suggestions reply, read through
     * getRecentSuggessionsId.
     */
    private var _recentSuggession: String? = null

    // saving recent and older members get id for pagination
    private var _recentMemberInvite: String? = null
    /**
     * The _id of the first pending request in the last non-empty recent page, read through
     * getRecentPendingReqId.
     */
    private var _recentPendingReq: String? = null
    /**
     * The _id of the first entry in the last non-empty older pending-member page.
     */
    private var _olderPendingReq: String? = null

    /**
     * Set to true after every getRecentFeedComments reply, including failures, once
     * _feedCommentData has been updated.
     */
    private val _getFeedCommentsRequestCompletedFlag: MutableLiveData<Boolean>

    /**
     * ArrayList Variables to host Data and trigger updates
     */
    // original feed
    private val _recentTimelineFeedsList: ArrayList<JsonObject>

    /**
     * Filled by sendGetUserAllEventActivities. No completion flag accompanies it, so readers see
     * new entries only by reading userEventDataList again.
     */
    private val _UserEventDataList: ArrayList<JsonObject>

    /**
     * A String, not a list. It holds the JSON text of the data object from the last non-empty
     * getRecentSuggestedEvents reply, and is "" while a request is pending or after an empty
     * reply.
     */
    private var _recentSuggEventsList: String? = null

    /**
     * Emptied when a notification poll is sent, and refilled from the reply after the NF filtering
     * in sendGetUserNotificationsRequestToServer.
     */
    private val _notificationsList: ArrayList<JsonObject>

    /*** group feed data */

    private val _recentSelectedgroupFeedsList: ArrayList<JsonObject>

    /**
     * Emptied when a getUserGroupMapping request is sent, and filled with each data entry of a
     * successful non-empty reply.
     */
    private val _userGroupMappingList: ArrayList<JsonObject>

    // pagination group feeds
    private val _olderTimelineFeedsList: ArrayList<JsonObject>

    /***
     * User Location for new feed/post with location added
     */
    private var _newFeedLocationString: String? = null

    /**
     * The raw response text of the last successful getRecentSuggestedGroups call made by
     * sendGetRecentSuggessionsFeedsRequestToServer. It is kept even when group_data is empty.
     */
    private var _recentSuggessionsStringResult: String? = null

    /**
     * The raw response text of the last successful getRecentMembersToInvite reply.
     */
    private var _recentMembersToInviteResult: String? = null

    /**
     * The raw response text of the last successful getRecentPendingRequests reply.
     */
    private var _recentPendingReqStringResult: String? = null
    /**
     * Each of these three receives the caller's own feed JsonObject, and only after the server
     * confirms deleting the feed, disabling its comments or enabling them.
     */
    private val _feedToDelete: MutableLiveData<JsonObject>
    private val _feedToDisableComments: MutableLiveData<JsonObject>
    private val _feedToEnableComments: MutableLiveData<JsonObject>

    /**
     * The last NF notification seen in the previous poll. The poll filter compares the next reply
     * against it to avoid repeating the same new-feed notice.
     */
    private var _prevNfNotification: JsonObject? = null

    /**
     * The feed_id sent with the previous notification poll. It is null before the first poll,
     * which makes the first poll treat its NF entry as new.
     */
    private var _prevFeedId: String? = null
    /**
     * Each private MutableLiveData here is paired with a public read-only LiveData view: only this
     * class can change the value, and screens can only observe it. The same pairing repeats
     * through most of the fields below.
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
    /**
     * Set to true after every getRecentSuggestedGroups reply made by
     * sendGetRecentSuggestedGroupsRequestToServer, whether or not it succeeded.
     */
    private val _recentGroupSearchRequestCompletedFlag = MutableLiveData<Boolean>()
    val recentGroupSearchRequestCompletedFlag: LiveData<Boolean> = _recentGroupSearchRequestCompletedFlag
    /**
     * Only setStopExoPlayer writes it, and always with true; nothing in this class sets it back to
     * false.
     */
    private val _stopExoPlayer = MutableLiveData<Boolean>()
    val stopExoPlayer: LiveData<Boolean> = _stopExoPlayer

    /**
     * These flags start with no value, so an observer gets nothing until the matching request
     * first completes. Each request method sets its own flag to true when it finishes.
     */
    private val _recentAllGroupMembersRequestCompletedFlag = MutableLiveData<Boolean>()
    val recentAllGroupMembersRequestCompletedFlag: LiveData<Boolean> = _recentAllGroupMembersRequestCompletedFlag
    private val _getPendingGroupActivitiesRequestCompletedFlag = MutableLiveData<Boolean>()
    val getPendingGroupActivitiesRequestCompletedFlag: LiveData<Boolean> = _getPendingGroupActivitiesRequestCompletedFlag
    private val _joinGroupRequestCompletedFlag = MutableLiveData<Boolean>()
    val joinGroupRequestCompletedFlag: LiveData<Boolean> = _joinGroupRequestCompletedFlag
    private val _olderGroupSearchRequestCompletedFlag = MutableLiveData<Boolean>()
    val olderGroupSearchRequestCompletedFlag: LiveData<Boolean> = _olderGroupSearchRequestCompletedFlag
    private val _recentGroupActivityFeedRequestCompletedFlag = MutableLiveData<Boolean>()
    val recenGroupActFeedRequestCompletedFlag: LiveData<Boolean> = _recentGroupActivityFeedRequestCompletedFlag
    private val _olderGroupActivityFeedRequestCompletedFlag = MutableLiveData<Boolean>()
    val olderGroupActFeedRequestCompletedFlag: LiveData<Boolean> = _olderGroupActivityFeedRequestCompletedFlag
    private val _olderSuggessionsRequestCompletedFlag = MutableLiveData<Boolean>()
    val olderSuggessionsRequestCompletedFlag: LiveData<Boolean> = _olderSuggessionsRequestCompletedFlag
    private val _recentSuggessionsRequestCompletedFlag = MutableLiveData<Boolean>()
    val recentSuggessionsFeedRequestCompletedFlag: LiveData<Boolean> = _recentSuggessionsRequestCompletedFlag
    private val _recentMembersToInviteRequestCompletedFlag = MutableLiveData<Boolean>()
    val recentMembersToInviteRequestCompletedFlag: LiveData<Boolean> = _recentMembersToInviteRequestCompletedFlag
    private val _recentPendingReqRequestCompletedFlag = MutableLiveData<Boolean>()
    val recentPendingReqRequestCompletedFlag: LiveData<Boolean> = _recentPendingReqRequestCompletedFlag
    private val _userPendingGroupActivitiesRequestCompletedFlag = MutableLiveData<Boolean>()
    /**
     * Set after each getUserPendingGroupActivities reply; the items are read through
     * getuserPendingGroupActivitiesList.
     */
    val userPendingGroupActivitiesRequestCompletedFlag: LiveData<Boolean> = _userPendingGroupActivitiesRequestCompletedFlag

    private val _getEventDataList = MutableLiveData<JsonObject>()
    val getEventDataList: LiveData<JsonObject> = _getEventDataList

    /**
     * Both suggestion JSON fields start as "". They are set back to "" when their request is sent,
     * and hold the raw response text only after a reply whose group_data is non-empty.
     */
    private var _recentGroupSuggJson = ""
    private var _olderGroupSuggJson = ""

    /**
     * Runnable variables and Constants to fetch notifications periodically
     */
    private lateinit var mRunnable: Runnable
    /**
     * Time in milliseconds between notification polls, so 60000 means one poll per minute. The
     * first poll also waits this long after fetchNotifications.
     */
    private val _REQUEST_DELAY: Long = 60000

    /**
     * The click targets below carry the user JsonObject, or a user id String, from a list screen
     * to the profile screen that observes them.
     */
    private val _clickedUserForInvitesPage = MutableLiveData<JsonObject>()
    val clickedUserForInvitesPage: LiveData<JsonObject> = _clickedUserForInvitesPage
    private val _clickedUserForMyGrpReqPage = MutableLiveData<JsonObject>()
    val clickedUserForMyGrpReqPage: LiveData<JsonObject> = _clickedUserForMyGrpReqPage
    private val _clickedUserForGrpInviteMem = MutableLiveData<JsonElement>()
    val clickedUserForGrpInviteMem: LiveData<JsonElement> = _clickedUserForGrpInviteMem
    private val _clickedUserForGroupReqPage = MutableLiveData<JsonObject>()
    val clickedUserForGroupReqPage: LiveData<JsonObject> = _clickedUserForGroupReqPage
    private val _clickedUserForGroupMemPage = MutableLiveData<JsonObject>()
    val clickedUserForGroupMemPage: LiveData<JsonObject> = _clickedUserForGroupMemPage
    private val _clickedUserForEventMem = MutableLiveData<JsonObject>()
    val clickedUserForEventMem: LiveData<JsonObject> = _clickedUserForEventMem
    private val _clickedUserFromFollowingWithUserID = MutableLiveData<String>()
    val clickedUserFromFollowingWithUserID: LiveData<String> = _clickedUserFromFollowingWithUserID
    private val _clickedUserFromeventDetailsWithUserID = MutableLiveData<String>()
    val clickedUserFromeventDetailsWithUserID: LiveData<String> =
        _clickedUserFromeventDetailsWithUserID

    /** Necessary Live Data Variables to pass data between fragments and activities */
    private val _initAddNewPost = MutableLiveData(false)

    /**
     * Created with an initial false, so a new observer receives false at once instead of waiting
     * for a first set. The flags made with MutableLiveData<Boolean>() start empty and deliver
     * nothing until first set.
     */
    private val _initNotificationsView = MutableLiveData(false)
    val initNotificationsView: LiveData<Boolean> = _initNotificationsView

    private val _initFeedDetailView = MutableLiveData(false)
    val initFeedDetailView: LiveData<Boolean> = _initFeedDetailView

    /**
     * Holds a String set by setEventGoingInterestedCounts and returned as the MutableLiveData
     * itself by getEventGoingInterestedCounts, so callers can also write it.
     */
    private var _goingAndInterestedCountsEevent = MutableLiveData<String>()

    private val _initGroupFeedDeepLinkFlag = MutableLiveData(false)
    val initGroupFeedDeepLinkFlag: LiveData<Boolean> = _initGroupFeedDeepLinkFlag

    private val _initFollowerView = MutableLiveData(false)
    val initFollowerView: LiveData<Boolean> = _initFollowerView

    private val _initClearSearchText = MutableLiveData(false)
    val initClearSearchText: LiveData<Boolean> = _initClearSearchText

    private val _initFollowingView = MutableLiveData(false)
    val initFollowingView: LiveData<Boolean> = _initFollowingView

    /**
     * Written by setAddPostFlag.
     */
    private val _shoeAddPostBtn = MutableLiveData(false)
    val shoeAddPostBtn: LiveData<Boolean> = _shoeAddPostBtn

    /**
     * Set to true after every getUserGroupsInfo reply, once the joined and owned group lists have
     * been refilled or left empty.
     */
    private val _userGroupsInfoReceivedFlag = MutableLiveData(false)
    val userGroupsInfoReceivedFlag: LiveData<Boolean> = _userGroupsInfoReceivedFlag

    /**
     * Set after a recent going-members reply, once eventGoingMembersList has been refilled.
     */
    private val _goingEventMembersFlag = MutableLiveData(false)
    val goingEventMembersFlag: LiveData<Boolean> = _goingEventMembersFlag

    /**
     * Set after an older going-members reply, once eventGoingOlderMembersList has been refilled.
     */
    private val _goingOlderEventMembersFlag = MutableLiveData(false)
    val goingOlderEventMembersFlag: LiveData<Boolean> = _goingOlderEventMembersFlag

    /**
     * Set by sendGetEventInterestedOlderMembersRequestToServer after its reply, once
     * eventInterestedOlderMembersList has been refilled.
     */
    private val _goingInterestedEventMembersFlag = MutableLiveData(false)
    val goingInterestedEventMembersFlag: LiveData<Boolean> = _goingInterestedEventMembersFlag

    /**
     * Set after a recent interested-members reply, once eventInterestedMembersList has been
     * refilled.
     */
    private val _interestedEventMembersFlag = MutableLiveData(false)
    val interestedEventMembersFlag: LiveData<Boolean> = _interestedEventMembersFlag

    private val _getEventDataFlag = MutableLiveData(false)
    val getEventDataFlag: LiveData<Boolean> = _getEventDataFlag

    private val _getFeedClickedFlag = MutableLiveData(false)
    val getFeedClickedFlag: LiveData<Boolean> = _getFeedClickedFlag

    /**
     * Set to true after every getGroupInfo reply. resetRecentSelectedGroupInfoRequestFlag puts it
     * back to false so the next reply is seen as a fresh true.
     */
    private val _groupInfoReceivedFlag = MutableLiveData(false)
    val groupInfoReceivedFlag: LiveData<Boolean> = _groupInfoReceivedFlag

    /**
     * These source flags record which screen a navigation came from; each is written only by its
     * matching sendSetSource... or set... method.
     */
    private val _sourceFromUserScreen = MutableLiveData(false)
    val sourceFromUserScreen: LiveData<Boolean> = _sourceFromUserScreen

    private val _sourceFromCommentsToUserScreen = MutableLiveData(false)
    val sourceFromCommentsToUserScreen: LiveData<Boolean> = _sourceFromCommentsToUserScreen

    private val _sourceFromDetailsToCommentsScreen = MutableLiveData(false)
    val sourceFromDetailsToCommentsScreen: LiveData<Boolean> = _sourceFromDetailsToCommentsScreen

    private val _sourceFromFollowingsToUserScreen = MutableLiveData(false)
    val sourceFromFollowingsToUserScreen: LiveData<Boolean> = _sourceFromFollowingsToUserScreen

    private val _sourceFromCommentsToLikesCountScreen = MutableLiveData(false)
    val sourceFromCommentsToLikesCountScreen: LiveData<Boolean> =
        _sourceFromCommentsToLikesCountScreen

    private val _sourceFromCommentsToFollowScreen = MutableLiveData(false)
    val sourceFromCommentsToFollowScreen: LiveData<Boolean> = _sourceFromCommentsToFollowScreen

    private val _userGroupMappingFlag = MutableLiveData(false)
    val userGroupMappingFlag: LiveData<Boolean> = _userGroupMappingFlag

    /**
     * Written by setNewFeedNotificationReceivedFlag; the notification poll itself does not set it.
     */
    private val _newFeedNotificationReceived = MutableLiveData(false)
    val newFeedNotificationReceived: LiveData<Boolean> = _newFeedNotificationReceived

    private val _newFollowerNotificationReceived = MutableLiveData(false)
    val newFollowerNotificationReceived: LiveData<Boolean> = _newFollowerNotificationReceived

    /**
     * Set to true after every notification reply, after _notificationsList and
     * newNotificationCount have both been updated.
     */
    private val _feedNotificationsRequestCompletedFlag = MutableLiveData<Boolean>()
    val feedNotificationsRequestCompletedFlag: LiveData<Boolean> =
        _feedNotificationsRequestCompletedFlag

    /** Latest notification feed card json to showcase it on banner and notification item on tray */
    private val _associatedAreCardJsForNewFeed = MutableLiveData<JsonObject>(JsonObject(emptyMap()))

    /**
     * Written by setShowFeedLikesListFlag and exposed writable through getShowFeedLikesListFlag.
     */
    private val _showFeedLikesList = MutableLiveData(false)

    /**
     * Both media holders start with an empty list. Their getters return the MutableLiveData, so a
     * screen can replace the list directly.
     */
    private val _feedImagesList = MutableLiveData(ArrayList<String>())
    private val _feedMediaList = MutableLiveData(ArrayList<JsonObject>())

    /** To display feeds of either an area or a fish on discover screen */
    private val _areaFeedsList = MutableLiveData<ArrayList<JsonObject>>(ArrayList())
    /**
     * Receives a fresh list only when an area request returns a non-empty data array. An empty or
     * failed reply leaves the previous area's feeds in place.
     */
    val areaFeedsList: LiveData<ArrayList<JsonObject>> = _areaFeedsList

    //      Flags for update recycler view data on discover screen
    private val _discoverAllFeedsRequestCompletedFlag = MutableLiveData<Boolean>()
    /**
     * Each discover-tab flag is set to true when a parsed, non-empty reply for that tab arrives,
     * even if its data array was empty and the tab list is now empty.
     */
    val discoverAllFeedsRequestCompletedFlag: LiveData<Boolean> =
        _discoverAllFeedsRequestCompletedFlag

    private val _discoverFwTvFeedsRequestCompletedFlag = MutableLiveData<Boolean>()
    val discoverFwTvFeedsRequestCompletedFlag: LiveData<Boolean> =
        _discoverFwTvFeedsRequestCompletedFlag

    private val _discoverHuntingFeedsRequestCompletedFlag = MutableLiveData<Boolean>()
    val discoverHuntingFeedsRequestCompletedFlag: LiveData<Boolean> =
        _discoverHuntingFeedsRequestCompletedFlag

    private val _discoverFishingFeedsRequestCompletedFlag = MutableLiveData<Boolean>()
    val discoverFishingFeedsRequestCompletedFlag: LiveData<Boolean> =
        _discoverFishingFeedsRequestCompletedFlag

    private val _discoverMyFollowsFeedsRequestCompletedFlag = MutableLiveData<Boolean>()
    val discoverMyFollowsFeedsRequestCompletedFlag: LiveData<Boolean> =
        _discoverMyFollowsFeedsRequestCompletedFlag

    private val _discoverNearMeFeedsRequestCompletedFlag = MutableLiveData<Boolean>()
    val discoverNearMeFeedsRequestCompletedFlag: LiveData<Boolean> =
        _discoverNearMeFeedsRequestCompletedFlag

    /**
     * The older-page flags follow the same rule for sendGetDiscoverOlderFeedsRequestToServer.
     */
    private val _discoverAllOlderFeedsRequestCompletedFlag = MutableLiveData<Boolean>()
    val discoverAllOlderFeedsRequestCompletedFlag: LiveData<Boolean> =
        _discoverAllOlderFeedsRequestCompletedFlag

    private val _discoverFwTvOlderFeedsRequestCompletedFlag = MutableLiveData<Boolean>()
    val discoverFwTvOlderFeedsRequestCompletedFlag: LiveData<Boolean> =
        _discoverFwTvOlderFeedsRequestCompletedFlag

    private val _discoverHuntingOlderFeedsRequestCompletedFlag = MutableLiveData<Boolean>()
    val discoverHuntingOlderFeedsRequestCompletedFlag: LiveData<Boolean> =
        _discoverHuntingOlderFeedsRequestCompletedFlag

    private val _discoverFishingOlderFeedsRequestCompletedFlag = MutableLiveData<Boolean>()
    val discoverFishingOlderFeedsRequestCompletedFlag: LiveData<Boolean> =
        _discoverFishingOlderFeedsRequestCompletedFlag

    private val _discoverMyFollowsOlderFeedsRequestCompletedFlag = MutableLiveData<Boolean>()
    val discoverMyFollowsOlderFeedsRequestCompletedFlag: LiveData<Boolean> =
        _discoverMyFollowsOlderFeedsRequestCompletedFlag

    /**
     * Written only by setInitRecyclerNotifyDataSetChangedFlag.
     */
    private val _initRecyclerNotifyDataSetChangedFlag = MutableLiveData<Boolean>()
    val initRecyclerNotifyDataSetChangedFlag: LiveData<Boolean> =
        _initRecyclerNotifyDataSetChangedFlag

    private val _discoverNearMeOlderFeedsRequestCompletedFlag = MutableLiveData<Boolean>()
    val discoverNearMeOlderFeedsRequestCompletedFlag: LiveData<Boolean> =
        _discoverNearMeOlderFeedsRequestCompletedFlag

    /**
     * Written by setBacktoGroupDetailsFlag.
     */
    private val _backToGroupDetailsFlag = MutableLiveData<Boolean>()
    val backToGroupDetailsFlag: LiveData<Boolean> = _backToGroupDetailsFlag

    /**
     * Public and mutable despite its leading underscore, so callers may set it directly as well as
     * through setClickedAreaJson.
     */
    val _clickedAreaInfoJson = MutableLiveData<JsonObject>()
    val areaInfoJson: LiveData<JsonObject> = _clickedAreaInfoJson

    /**
     * View Model Variables related to My Feeds, used when user click on his/her own profile pic and myfeed menu item.
     */
    private val _myProfileData = MutableLiveData<JsonObject>(JsonObject(emptyMap()))
    /**
     * Starts as an empty JsonObject and later holds the whole getMyProfileData reply, except when
     * that call was made with source "sourceFromFollowing".
     */
    val myProfileData: LiveData<JsonObject> = _myProfileData

    /**
     * Set to true after a non-empty reply to an own-profile older-feeds request, once
     * myOlderFeedsList and the own all-feeds list are updated.
     */
    private val _myOlderFeedsRequestCompletedFlag = MutableLiveData<Boolean>()
    val myOlderFeedsRequestCompletedFlag: LiveData<Boolean> = _myOlderFeedsRequestCompletedFlag

    private val _noMyFeedsFound = MutableLiveData<Boolean>()
    val noMyFeedsFound: LiveData<Boolean> = _noMyFeedsFound

    /**
     *  View Model Variables related to UserProfile details fetching from server
     */
    private val _otherUserProfileData = MutableLiveData<JsonObject>(JsonObject(emptyMap()))
    /**
     * Starts as an empty JsonObject and holds the whole reply of the last successful
     * getUserProfileData call.
     */
    val otherUserProfileData: LiveData<JsonObject> = _otherUserProfileData
    /**
     * Set to true after a non-empty reply to an other-user older-feeds request, once
     * olderFeedResponseCode and both other-user lists are updated.
     */
    private val _otherUserOlderFeedsRequestCompletedFlag = MutableLiveData<Boolean>()
    val otherUserOlderFeedsRequestCompletedFlag: LiveData<Boolean> =
        _otherUserOlderFeedsRequestCompletedFlag

    /**
     *  View Model Variables related to feed details fetching from server
     */
    private val _feedCommentData = ArrayList<JsonObject>()

    //User followers and following containers === to display on Unlarchy menu
    private val _userFollowersList = MutableLiveData<ArrayList<JsonObject>>(ArrayList())
    /**
     * Starts with an empty list and is given a new list instance on each successful followers
     * reply; a failed reply publishes nothing.
     */
    val userFollowersList: LiveData<ArrayList<JsonObject>> = _userFollowersList
    /**
     * Replaced on each successful following reply. A successful follow appends to the list it
     * already holds, without notifying observers.
     */
    private val _userFollowingList = MutableLiveData<ArrayList<JsonObject>>(ArrayList())
    val userFollowingList: LiveData<ArrayList<JsonObject>> = _userFollowingList

    /**
     *  View Model Variables for showing events for user including timeline and older feeds
     */

    private val _recentTimelineFeedRequestCompletedFlag = MutableLiveData<Boolean>()
    /**
     * Private, so Kotlin generates no JVM getter for it, and
     * getRecentTimeFeedRequestCompletedFlag() can expose it without a name clash; the other
     * private views below use the same pattern.
     */
    private val recentTimeFeedRequestCompletedFlag: LiveData<Boolean> =
        _recentTimelineFeedRequestCompletedFlag

    private val _recentSuggesstedEventsReqCompleteFlag = MutableLiveData<Boolean>()
    private val recentSuggesstedEventsReqCompleteFlag: LiveData<Boolean> =
        _recentSuggesstedEventsReqCompleteFlag

    /**
     * Shared by setInitRejectInviteReq and by the removeUserFromAdmin reply handler, so observers
     * cannot tell from it which of the two fired.
     */
    private val _rejectInviteeRequestRequestCompletedFlag = MutableLiveData<Boolean>()
    private val rejectInviteeRequestRequestCompletedFlag: LiveData<Boolean> =
        _rejectInviteeRequestRequestCompletedFlag

    /**
     * Set after every getRecentTimelineFeedDetails reply for a group, once
     * recentSelectedGroupFeedsList is refilled.
     */
    private val _recentSelectedGroupFeedRequestCompletedFlag = MutableLiveData<Boolean>()
    val recentSelectedGroupFeedRequestCompletedFlag: LiveData<Boolean> =
        _recentSelectedGroupFeedRequestCompletedFlag

    private val _recentPendingInviteRequestCompletedFlag = MutableLiveData<Boolean>()
    val recentpendingInviteRequestCompletedFlag: LiveData<Boolean> =
        _recentPendingInviteRequestCompletedFlag

    private val _olderPendingInviteRequestCompletedFlag = MutableLiveData<Boolean>()
    val olderPendingInviteRequestCompletedFlag: LiveData<Boolean> =
        _olderPendingInviteRequestCompletedFlag

    private val _olderPendingMemberRequestCompletedFlag = MutableLiveData<Boolean>()
    private val olderPendingMemberRequestCompletedFlag: LiveData<Boolean> =
        _olderPendingMemberRequestCompletedFlag

    private val _olderTimelineFeedRequestCompletedFlag = MutableLiveData<Boolean>()
    private val olderTimelineFeedRequestCompletedFlag: LiveData<Boolean> =
        _olderTimelineFeedRequestCompletedFlag

    /**
     * Set after a getFeedInfo reply only when that call used Util.UPDATE_FOR_ALL_FEED_SCREENS, the
     * default.
     */
    private val _getFeedDetailsRequestCompletedFlag = MutableLiveData<Boolean>()
    val getFeedDetailsRequestCompletedFlag: LiveData<Boolean> =
        _getFeedDetailsRequestCompletedFlag

    /**
     * Set only after a successful getFeedInfo reply requested with Util.UPDATE_FOR_COMMENT_SCREEN,
     * after feedJsonForViewComments has been replaced.
     */
    private val _feedDetailsRequestForCommentsCompletedFlag = MutableLiveData<Boolean>()
    private val feedDetailsRequestForCommentsCompletedFlag: LiveData<Boolean> =
        _feedDetailsRequestForCommentsCompletedFlag
    /**
     * Written by setSelectedGroupInviteLink.
     */
    private var _selectedGroupInviteLink = MutableLiveData<String>()
    val selectedGroupInviteLink: LiveData<String> = _selectedGroupInviteLink

    //navigation drawer and overlay view visibility controls
    private var _hideOverlayFlag = MutableLiveData<Boolean>(false)
    /**
     * Written by setHideOverlayFlag.
     */
    val hideOverlayFlag: LiveData<Boolean> = _hideOverlayFlag

    /**
     * The backend handler that apiController wraps. It must stay declared above the second init
     * block, which reads it when building the controller.
     */
    private var service: BackendServiceInterface = BackendApiHandler()

    /**
     * Starts empty and is replaced by the first feed's _id on each successful, non-empty
     * recent-timeline reply. The notification Runnable sends this value as feed_id, so each
     * timeline refresh moves the point the poll is measured from.
     */
    private var _recentFeedId: String = ""  //sent to server to fetch most recent follow feeds

    /**
     * The three clicked-position holders start at -1, which is outside any list index, until a
     * screen records a click.
     */
    private val _clickedMyFeedPos = MutableLiveData<Int>(-1)

    private val _clickedUserFeedPos = MutableLiveData<Int>(-1)

    private val _clickedDiscoverFeedPos = MutableLiveData<Int>(-1)

    //Needed to initialize content contents tab layout fragment and also to collect tab position info
    private val _selectedTabIndex = MutableLiveData<Int>(-1)
    /**
     * Exposed as MutableLiveData, so any screen can write the tab index directly as well as
     * through setSelectedTabPos.
     */
    val selectedTabIndex: MutableLiveData<Int> = _selectedTabIndex

    /**
     * Set by setClickedUserFeedJsonForUserFeedsPage and observed by the user feeds page.
     */
    private val _clickedUserForUserFeedsPage = MutableLiveData<JsonObject>()
    val clickedUserForUserFeedsPage: LiveData<JsonObject> = _clickedUserForUserFeedsPage

    private val _clickedFromGroupDetailsToUserProf = MutableLiveData<Boolean>()
    val clickedFromGroupDetailsToUserProf: LiveData<Boolean> = _clickedFromGroupDetailsToUserProf

    /**
     * Written by setBackToHomeFromLikesList.
     */
    private val _BackToHomeFromLikesList = MutableLiveData<Boolean>(false)
    val BackToHomeFromLikesList: LiveData<Boolean> = _BackToHomeFromLikesList

    private val _backToCommentsFromLikesListCompletedFlag = MutableLiveData<Boolean>()
    private val backToCommentsFromLikesListCompletedFlag: LiveData<Boolean> =
        _backToCommentsFromLikesListCompletedFlag

    /**
     * Private and reached only through getSourceHomeToLikesList; written by
     * setsourceHomeToLikesList.
     */
    private val _sourceHomeToLikesList = MutableLiveData<Boolean>(false)
    private val sourceHomeToLikesList: LiveData<Boolean> = _sourceHomeToLikesList

    //CreateGroup Live Variables
    private val _initCreateGroup = MutableLiveData(false)
    /**
     * Written by setInitCreateGroup.
     */
    val initCreateGroup: LiveData<Boolean> = _initCreateGroup

    private val _removeFromGroupResponse = MutableLiveData(false)
    /**
     * Written by setRemovedFromGroup.
     */
    val removeFromGroupResponse: LiveData<Boolean> = _removeFromGroupResponse

    private val _initRefreshMyGroups = MutableLiveData(false)
    val initRefreshMyGroups: LiveData<Boolean> = _initRefreshMyGroups

    private val _initMyGroupsView = MutableLiveData(false)
    val initMyGroupsView: LiveData<Boolean> = _initMyGroupsView

    private val _initDiscoverGroups = MutableLiveData(false)
    val initDiscoverGroups: LiveData<Boolean> = _initDiscoverGroups

    private val _enableMembersButton = MutableLiveData(false)
    val enableMembersButton: LiveData<Boolean> = _enableMembersButton

    private val _initViewAllInvitations = MutableLiveData(false)
    val initViewAllInviattions: LiveData<Boolean> = _initViewAllInvitations

    private val _initSourceFromDeepLink = MutableLiveData<Boolean>(false)
    val initSourceFromDeepLink: LiveData<Boolean> = _initSourceFromDeepLink

    /**
     * Private and read through getInitAttachRecyclerView; written by setInitAttachRecyclerView.
     */
    private val _initAttachRecyclerView = MutableLiveData<Boolean>(false)
    private val initAttachRecyclerView: LiveData<Boolean> = _initAttachRecyclerView

    //GroupView Model Variables
    private val _initViewAllComments = MutableLiveData(false)
    val initViewAllComments: LiveData<Boolean> = _initViewAllComments

    private val _sourecBackCommentToHome = MutableLiveData(false)
    val sourecBackCommentToHome: LiveData<Boolean> = _sourecBackCommentToHome

    private val _initSelectedGroupInfo = MutableLiveData(false)
    private val initSelectedGroupInfo: LiveData<Boolean> = _initSelectedGroupInfo

    private val _initRecentGroupMembers = MutableLiveData(false)
    val initRecentGroupMembers: LiveData<Boolean> = _initRecentGroupMembers

    /**
     * Public MutableLiveData, so callers can write it directly as well as through
     * setClearFollowerFollowings.
     */
    val _clearFollowersFollowings = MutableLiveData<Boolean>(false)
    val clearFollowersFollowings: LiveData<Boolean> = _clearFollowersFollowings

    private val _initRecentMembersToInvite = MutableLiveData(false)
    val initRecentMembersToInvite: LiveData<Boolean> = _initRecentMembersToInvite

    private val _initGetPendingGroupActivities = MutableLiveData(false)
    val initGetPendingGroupActivities: LiveData<Boolean> = _initGetPendingGroupActivities

    private val _initEditGroupScreen = MutableLiveData(false)
    val initEditGroupScreen: LiveData<Boolean> = _initEditGroupScreen

    private val _initRecentPendingReq = MutableLiveData(false)
    private val initRecentPendingReq: LiveData<Boolean> = _initRecentPendingReq

    private val _initHideBottomNav = MutableLiveData(false)
    val initHideBottomNav: LiveData<Boolean> = _initHideBottomNav

    private val _initUserGroupInfo = MutableLiveData(false)
    val initUserGroupInfo: LiveData<Boolean> = _initUserGroupInfo

    private val _initSelectedGroupFeedRequest = MutableLiveData(false)
    val initSelectedGroupFeedRequest: LiveData<Boolean> = _initSelectedGroupFeedRequest

    private val _initSuggFromHomeGroupFeedRequest = MutableLiveData<Boolean>(false)
    val initSuggFromHomeGroupFeedRequest: LiveData<Boolean> = _initSuggFromHomeGroupFeedRequest

    private val _initGroupsInfo = MutableLiveData(false)
    val initGroupInfo: LiveData<Boolean> = _initGroupsInfo

    /**
     * Starts as "" and is not written anywhere in this class.
     */
    private val _initFromChooseGroupScreen = MutableLiveData("")
    val initFromChooseGroupScreen: LiveData<String> = _initFromChooseGroupScreen

    private val _initUserGroupMapping = MutableLiveData(false)
    val initUserGroupMapping: LiveData<Boolean> = _initUserGroupMapping

    /**
     * Declared lateinit but assigned in the first init block, so the getters that return these
     * lists never see them uninitialized.
     */
    private lateinit var _olderGroupActivityFeedsList: ArrayList<JsonObject>
    private lateinit var _olderSuggessionsList: ArrayList<JsonObject>
    private lateinit var _recentSuggessionsList: ArrayList<JsonObject>
    private lateinit var _recentMembersToInviteList: ArrayList<JsonObject>
    private lateinit var _recentPendingReqList: ArrayList<JsonObject>
    private lateinit var _userPendingGroupActivitiesList: ArrayList<JsonObject>
    /**
     * Not lateinit, so Kotlin requires the first init block to assign it before the object is
     * complete, which that block does.
     */
    private var _olderPendingReqList: ArrayList<JsonObject>

    /** Recent */
    private lateinit var _recentGroupActivityFeedsList: ArrayList<JsonObject>

    private lateinit var _getUserJoinedGroupInfoList: ArrayList<JsonObject>

    private lateinit var _getEventGoingMembersList: ArrayList<JsonObject>
    private lateinit var _getEventGoingOlderMembersList: ArrayList<JsonObject>
    private lateinit var _getEventInterestedOlderMembersList: ArrayList<JsonObject>
    private lateinit var _getEventInterestedMembersList: ArrayList<JsonObject>

    /** Json Arrays to hold responsed received from server */
    private lateinit var _getUserOwnedGroupInfoList: ArrayList<JsonObject>
    private lateinit var _recentInviteList: ArrayList<JsonObject>
    private lateinit var _olderInviteList: ArrayList<JsonObject>
    private lateinit var _recentGroupsList: ArrayList<JsonObject>
    private lateinit var _recentGroupsMembers: ArrayList<JsonObject>
    private lateinit var _getPendingGroupActivities: ArrayList<JsonObject>
    private lateinit var _olderGroupsList: ArrayList<JsonObject>

    /**
     * Runs in declaration order together with the property initializers. It creates every
     * container list declared above and builds the polling Runnable; the second init block further
     * down runs only after the properties between the two have been initialized.
     */
    init {

        /** Recent data */
        _discoverAllFeedsList = ArrayList()
        _discoverFwTvFeedsList = ArrayList()
        _discoverHuntingFeedsList = ArrayList()
        _discoverFishingFeedsList = ArrayList()
        _discoverMyFollowsFeedsList = ArrayList()
        _discoverNearMeFeedsList = ArrayList()
        /** Older data */
        _discoverAllOlderFeedsList = ArrayList()
        _discoverFwTvOlderFeedsList = ArrayList()
        _discoverHuntingOlderFeedsList = ArrayList()
        _discoverFishingOlderFeedsList = ArrayList()
        _discoverMyFollowsOlderFeedsList = ArrayList()
        _discoverNearMeOlderFeedsList = ArrayList()

        _myOlderFeedsList = ArrayList<JsonObject>()
        _myAllFeedsList = ArrayList<JsonObject>()
        _otherUserOlderFeedsList = ArrayList<JsonObject>()

        //User and user Feeds LiveData Variables
        _otherUserFeedsList = ArrayList()
        _discoverFeedsList = ArrayList()

        //recent group /events related vars
        _recentTimelineFeedsList = ArrayList()
        _UserEventDataList = ArrayList()
        // Starts as an empty string rather than null, so recentSuggEventsList reads "" until a
        // suggested-events reply fills it.
        _recentSuggEventsList = ""
        _notificationsList = ArrayList()
        _recentSelectedgroupFeedsList = ArrayList()

        _userGroupMappingList = ArrayList()

        _olderTimelineFeedsList = ArrayList()

        /** Group Containers */
        //GroupsView Model Variables
        _olderGroupActivityFeedsList = ArrayList()
        _olderSuggessionsList = ArrayList()
        _recentSuggessionsList = ArrayList()
        _recentMembersToInviteList = ArrayList()
        _recentPendingReqList = ArrayList()
        _userPendingGroupActivitiesList = ArrayList()
        _olderPendingReqList = ArrayList()

        //Group/event data containers
        _recentGroupActivityFeedsList = ArrayList()

        _getUserJoinedGroupInfoList = ArrayList()

        _getEventGoingMembersList = ArrayList()
        _getEventGoingOlderMembersList = ArrayList()
        _getEventInterestedOlderMembersList = ArrayList()
        _getEventInterestedMembersList = ArrayList()

        _getUserOwnedGroupInfoList = ArrayList()
        _recentInviteList = ArrayList()
        _olderInviteList = ArrayList()
        _recentGroupsList = ArrayList()
        _recentGroupSuggJson = ""
        _recentGroupsMembers = ArrayList()
        _getPendingGroupActivities = ArrayList()
        _olderGroupsList = ArrayList()
        _olderGroupSuggJson = ""

        /**
         * Helper runnable to fetch notifications
         */
        mRunnable = Runnable {
            // Skips the send while an earlier poll is unanswered but still reposts below, so
            // polling resumes on the first tick after that reply. Each send uses _recentFeedId as
            // it is at that moment.
            if (!_fetchingNotifications) {
                sendGetUserNotificationsRequestToServer(_recentFeedId)
            }
            // Logs on every tick, including ticks where the send was skipped.
            Timber.e("Fetch notification request sent to server")
            // Reposts itself, which makes a repeating 60-second loop on the handler set by
            // fetchNotifications. The handler is read at run time, so the loop stops once nothing
            // is posted to it, for example after onCleared removes the callbacks.
            _mDelayHandler?.postDelayed(mRunnable, _REQUEST_DELAY)
        }

    }

    /**
     * Declared between the two init blocks without an initializer; the second init block gives it
     * an empty JsonObject.
     */
    private var _feedJsonForViewComments:JsonObject

    /**
     * Runs after every property declared above it, so service is already set when apiController is
     * built. The LiveData assigned here must exist before the public views just below it read
     * them.
     */
    init{
        apiController = BackendAPIController(service)
        _getFeedCommentsRequestCompletedFlag = MutableLiveData()
        _allLikesListRequestCompletedFlag = MutableLiveData()
        _feedIdForLikesList = MutableLiveData()
        _feedLikesList = MutableLiveData()
        _attachEventMemAdapter = MutableLiveData()
        _resetEventMemData = MutableLiveData()
        _feedToDelete = MutableLiveData<JsonObject>()
        _feedToDisableComments =  MutableLiveData<JsonObject>()
        _feedToEnableComments = MutableLiveData<JsonObject>()

        _updateLikesCountonOtherScreensFromHomeScreen = MutableLiveData()

        // Starts as an empty object. It is replaced through the feedJsonForViewComments setter, or
        // by a successful getFeedInfo reply made for the comment screen.
        _feedJsonForViewComments = JsonObject(mapOf())

        // Repeats the null set at its declaration; getNewFeedLocationString stays null until
        // createLocationJsonForNewFeed runs.
        _newFeedLocationString = null
    }
    /**
     * These views stay below the second init block because they read fields that block assigns;
     * Kotlin rejects reading an unassigned val in an initializer, so moving them above it would
     * not compile.
     */
    val attachEventMemAdapter: LiveData<Boolean> = _attachEventMemAdapter
    val resetEventMemData: LiveData<Boolean> = _resetEventMemData
    val allLikesListRequestCompletedFlag: LiveData<Boolean> = _allLikesListRequestCompletedFlag
    val updateLikesCountonOtherScreensFromHomeScreen: LiveData<JsonObject> =
        _updateLikesCountonOtherScreensFromHomeScreen
    private val getFeedCommentsRequestCompletedFlag: LiveData<Boolean> =
        _getFeedCommentsRequestCompletedFlag
    val feedToEnableComments: LiveData<JsonObject> = _feedToEnableComments
    val feedToDelete: LiveData<JsonObject> = _feedToDelete
    val feedToDisableComments: LiveData<JsonObject> = _feedToDisableComments

    /**
     * A plain property over the backing field. sendGetFeedInfoRequestToServer writes through this
     * setter when it refreshes the feed for the comment screen.
     */
    var feedJsonForViewComments: JsonObject
        get() = _feedJsonForViewComments
        set(feedJson) {
            _feedJsonForViewComments = feedJson
        }
    /**
     * Holds follower user ids as Strings, taken from each entry's user_id. It is rebuilt by
     * updateMyFollowersList and shrunk by a successful removeFollower.
     */
    private val _myFollowersList: ArrayList<String> = ArrayList()
    /**
     * Holds followed user ids. It is rebuilt by updateMyFollowingList, grows on a successful
     * follow and shrinks on a successful unfollow.
     */
    private val _myFollowingList: ArrayList<String> = ArrayList()
    /**
     * Null until fetchNotifications creates it; onCleared removes the Runnable from it.
     */
    private var _mDelayHandler: Handler? = null
    private val _reportFeedStatusFlag = MutableLiveData<Boolean>()
    val reportFeedStatusFlag: LiveData<Boolean> = _reportFeedStatusFlag
    /**
     * Holds how many notifications the last poll kept after filtering, or 0 when the data array
     * was empty.
     */
    private val _newNotificationCount = MutableLiveData<Int>()
    val newNotificationCount: LiveData<Int> = _newNotificationCount

    /**
     * Read-only view of makeUserAdmin, which only setMakeUserAdmin changes.
     */
    val makeAdminStatus: Boolean
        get() = this.makeUserAdmin

    /**
     * These getters hand out the internal ArrayList objects themselves, not copies. A caller
     * holding one sees it emptied when the next request for it is sent and refilled when the reply
     * arrives, so it should be read after the matching flag fires, and changes a caller makes land
     * in this class's state.
     */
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

    /**
     * Typed String? although the backing field is never null; it reads "" until a suggestions
     * reply with groups arrives.
     */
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

    /**
     * Reflects only the last joinGroup reply: true on errorCode 0 and false otherwise. It keeps
     * its old value while a new request is pending.
     */
    val joinGroupStatus: Boolean
        get() = joinedGroupStatus

    val recentSuggessionsResultString: String?
        get() = _recentSuggessionsStringResult

    val myOlderFeedsList: ArrayList<JsonObject>
        get() = _myOlderFeedsList

    val otherUserOlderFeedsList: ArrayList<JsonObject>
        get() = _otherUserOlderFeedsList
    /**
     * Set only by the other-user branch of sendGetOlderFeedsOfUserRequestToServer, to that reply's
     * errorCode; a missing code is read with the -1 fallback passed in. It starts at 0.
     */
    var olderFeedResponseCode = 0

    /**
     * Each value is a single-entry map of the user id to whether following succeeded, so one
     * observer can tell which user's follow button to update.
     */
    private val _followUserResponse = MutableLiveData<Map<String, Boolean>>()
    val followUserResponse: LiveData<Map<String, Boolean>> = _followUserResponse
    /**
     * Keyed by the user JsonObject that the screen passed in rather than by an id. The same holds
     * for removeFollowerResponse.
     */
    private val _unfollowUserResponse = MutableLiveData<Map<JsonObject, Boolean>>()
    val unfollowUserResponse: LiveData<Map<JsonObject, Boolean>> = _unfollowUserResponse
    private val _removeFollowerResponse = MutableLiveData<Map<JsonObject, Boolean>>()
    val removeFollowerResponse: LiveData<Map<JsonObject, Boolean>> = _removeFollowerResponse
    private val _refreshFollowingCount = MutableLiveData<JsonObject>()
    val refreshFollowingCount: LiveData<JsonObject> = _refreshFollowingCount

    /**
     * Receives the raw errorCode of each shareFeed reply, so 0 means success and any other value,
     * including the -1 fallback, means failure.
     */
    private val _shareFeedSuccessCode = MutableLiveData<Int>()
    val shareFeedSuccessCode: LiveData<Int> = _shareFeedSuccessCode
    /**
     * Both share-event holders receive the same errorCode from each shareEventAsFeed reply; they
     * are private and reached through their get... functions.
     */
    private val _shareEventAsFeedSuccessCode = MutableLiveData<Int>()
    private val shareEventAsFeedSuccessCode: LiveData<Int> = _shareEventAsFeedSuccessCode
    private val _shareEventAsFeedSuccessCodeForEventsScreen = MutableLiveData<Int>()
    private val shareEventAsFeedSuccessCodeForEventsScreen: LiveData<Int> =
        _shareEventAsFeedSuccessCodeForEventsScreen

    // Accessors for state whose private backing properties are declared further on in this class.

    fun getSourceHomeToLikesList(): LiveData<Boolean> = sourceHomeToLikesList

    @JvmName("getClickedUserForInvitesPageLiveData")
    fun getClickedUserForInvitesPage(): LiveData<JsonObject> = clickedUserForInvitesPage

    @JvmName("getClickedUserForMyGrpReqPageLiveData")

    fun getClickedUserForMyGrpReqPage(): LiveData<JsonObject> = clickedUserForMyGrpReqPage

    @JvmName("getClickedUserForGroupMemPageLiveData")

    fun getClickedUserForGroupMemPage(): LiveData<JsonObject> = clickedUserForGroupMemPage

    @JvmName("getClickedUserForEventMemLiveData")

    fun getClickedUserForEventMem(): LiveData<JsonObject> = clickedUserForEventMem

    @JvmName("getClickedUserFromeventDetailsWithUserIDLiveData")

    fun getClickedUserFromeventDetailsWithUserID(): LiveData<String> = clickedUserFromeventDetailsWithUserID

    @JvmName("getClickedUserFromFollowingWithUserIDLiveData")

    fun getClickedUserFromFollowingWithUserID(): LiveData<String> = clickedUserFromFollowingWithUserID

    @JvmName("getClickedUserForGrpInviteMemLiveData")
    fun getClickedUserForGrpInviteMem(): LiveData<JsonElement> = clickedUserForGrpInviteMem

    @JvmName("getClickedUserForGroupReqPageLiveData")

    fun getClickedUserForGroupReqPage(): LiveData<JsonObject> = clickedUserForGroupReqPage

    fun getRecentTimeFeedRequestCompletedFlag(): LiveData<Boolean> = recentTimeFeedRequestCompletedFlag

    fun getRecentSuggesstedEventsReqCompleteFlag(): LiveData<Boolean> = recentSuggesstedEventsReqCompleteFlag

    fun getRejectInviteeRequestRequestCompletedFlag(): LiveData<Boolean> = rejectInviteeRequestRequestCompletedFlag

    @JvmName("getRefreshFollowingCountLiveData")

    fun getRefreshFollowingCount(): LiveData<JsonObject> = refreshFollowingCount

    @JvmName("getRecentSelectedGroupFeedRequestCompletedFlagLiveData")

    fun getRecentSelectedGroupFeedRequestCompletedFlag(): LiveData<Boolean> = recentSelectedGroupFeedRequestCompletedFlag

    @JvmName("getRecentpendingInviteRequestCompletedFlagLiveData")

    fun getRecentpendingInviteRequestCompletedFlag(): LiveData<Boolean> = recentpendingInviteRequestCompletedFlag

    @JvmName("getOlderPendingInviteRequestCompletedFlagLiveData")

    fun getOlderPendingInviteRequestCompletedFlag(): LiveData<Boolean> = olderPendingInviteRequestCompletedFlag

    fun getOlderPendingMemberRequestCompletedFlag(): LiveData<Boolean> = olderPendingMemberRequestCompletedFlag

    fun getOlderTimelineFeedRequestCompletedFlag(): LiveData<Boolean> = olderTimelineFeedRequestCompletedFlag

    fun getGetFeedCommentsRequestCompletedFlag(): LiveData<Boolean> = getFeedCommentsRequestCompletedFlag

    @JvmName("getGetFeedDetailsRequestCompletedFlagLiveData")

    fun getGetFeedDetailsRequestCompletedFlag(): LiveData<Boolean> = getFeedDetailsRequestCompletedFlag

    fun getFeedDetailsRequestForCommentsCompletedFlag(): LiveData<Boolean> = feedDetailsRequestForCommentsCompletedFlag

    fun getBackToCommentsFromLikesListCompletedFlag(): LiveData<Boolean> = backToCommentsFromLikesListCompletedFlag

    fun getMakeUserAdmin(): Boolean = makeUserAdmin

    /**
     * Only changes the local flag; no request is sent to the server.
     */
    fun setMakeUserAdmin(makeUserAdmin: Boolean) {
        this.makeUserAdmin = makeUserAdmin
    }

    @JvmName("getFeedToEnableCommentsLiveData")

    fun getFeedToEnableComments(): LiveData<JsonObject> = feedToEnableComments

    @JvmName("getFeedToDeleteLiveData")

    fun getFeedToDelete(): LiveData<JsonObject> = feedToDelete

    @JvmName("getFeedToDisableCommentsLiveData")

    fun getFeedToDisableComments(): LiveData<JsonObject> = feedToDisableComments

    @JvmName("getReportFeedStatusFlagLiveData")

    fun getReportFeedStatusFlag(): LiveData<Boolean> = reportFeedStatusFlag

    @JvmName("getNewNotificationCountLiveData")

    fun getNewNotificationCount(): LiveData<Int> = newNotificationCount

    @JvmName("getFollowUserResponseLiveData")
    fun getFollowUserResponse(): LiveData<Map<String, Boolean>> = followUserResponse

    @JvmName("getUnfollowUserResponseLiveData")
    fun getUnfollowUserResponse(): LiveData<Map<JsonObject, Boolean>> = unfollowUserResponse

    @JvmName("getRemoveFollowerResponseLiveData")

    fun getRemoveFollowerResponse(): LiveData<Map<JsonObject, Boolean>> = removeFollowerResponse

    @JvmName("getShareFeedSuccessCodeLiveData")
    fun getShareFeedSuccessCode(): LiveData<Int> = shareFeedSuccessCode

    fun getShareEventAsFeedSuccessCode(): LiveData<Int> = shareEventAsFeedSuccessCode

    fun getShareEventAsFeedSuccessCodeForEventsScreen(): LiveData<Int> = shareEventAsFeedSuccessCodeForEventsScreen

    @JvmName("getInitCreateGroupLiveData")

    fun getInitCreateGroup(): LiveData<Boolean> = initCreateGroup

    @JvmName("getRemoveFromGroupResponseLiveData")

    fun getRemoveFromGroupResponse(): LiveData<Boolean> = removeFromGroupResponse

    @JvmName("getInitRefreshMyGroupsLiveData")

    fun getInitRefreshMyGroups(): LiveData<Boolean> = initRefreshMyGroups

    @JvmName("getInitMyGroupsViewLiveData")

    fun getInitMyGroupsView(): LiveData<Boolean> = initMyGroupsView

    @JvmName("getInitDiscoverGroupsLiveData")

    fun getInitDiscoverGroups(): LiveData<Boolean> = initDiscoverGroups

    @JvmName("getEnableMembersButtonLiveData")

    fun getEnableMembersButton(): LiveData<Boolean> = enableMembersButton

    @JvmName("getInitViewAllInviattionsLiveData")

    fun getInitViewAllInviattions(): LiveData<Boolean> = initViewAllInviattions

    @JvmName("getInitSourceFromDeepLinkLiveData")

    fun getInitSourceFromDeepLink(): LiveData<Boolean> = initSourceFromDeepLink

    fun getInitAttachRecyclerView(): LiveData<Boolean> = initAttachRecyclerView

    @JvmName("getInitViewAllCommentsLiveData")

    fun getInitViewAllComments(): LiveData<Boolean> = initViewAllComments

    @JvmName("getSourecBackCommentToHomeLiveData")

    fun getSourecBackCommentToHome(): LiveData<Boolean> = sourecBackCommentToHome

    fun getInitSelectedGroupInfo(): LiveData<Boolean> = initSelectedGroupInfo

    @JvmName("getInitRecentGroupMembersLiveData")

    fun getInitRecentGroupMembers(): LiveData<Boolean> = initRecentGroupMembers

    @JvmName("getClearFollowersFollowingsLiveData")

    fun getClearFollowersFollowings(): LiveData<Boolean> = clearFollowersFollowings

    @JvmName("getInitRecentMembersToInviteLiveData")

    fun getInitRecentMembersToInvite(): LiveData<Boolean> = initRecentMembersToInvite

    @JvmName("getInitGetPendingGroupActivitiesLiveData")

    fun getInitGetPendingGroupActivities(): LiveData<Boolean> = initGetPendingGroupActivities

    @JvmName("getInitEditGroupScreenLiveData")

    fun getInitEditGroupScreen(): LiveData<Boolean> = initEditGroupScreen

    fun getInitRecentPendingReq(): LiveData<Boolean> = initRecentPendingReq

    @JvmName("getInitHideBottomNavLiveData")

    fun getInitHideBottomNav(): LiveData<Boolean> = initHideBottomNav

    @JvmName("getInitUserGroupInfoLiveData")

    fun getInitUserGroupInfo(): LiveData<Boolean> = initUserGroupInfo

    /**
     * This and the following setters assign LiveData.value, which must be called on the main
     * thread. Each set is delivered to active observers even when the new value equals the old
     * one.
     */
    fun setInitDiscoverGroups(flag : Boolean) {
        _initDiscoverGroups.value = flag
    }

    fun setBacktoGroupDetailsFlag(flag : Boolean) {
        _backToGroupDetailsFlag.value = flag
    }

    fun setEnableMembersButton(flag : Boolean) {
        _enableMembersButton.value = flag
    }

    fun setInitViewAllInviattions(flag : Boolean) {
        _initViewAllInvitations.value = flag
    }

    fun setInitSourceFromDeepLink(flag : Boolean) {
        _initSourceFromDeepLink.value = flag
    }
    fun setInitAttachRecyclerView(flag : Boolean) {
        _initAttachRecyclerView.value = flag
    }
    fun setInitViewAllComments(flag : Boolean) {
        _initViewAllComments.value = flag
    }

    fun setBackCommentToHomeFlag(flag : Boolean)   {
        _sourecBackCommentToHome.value = flag
    }

    fun setInitSelectedGroupInfo(flag : Boolean)   {
        _initSelectedGroupInfo.value = flag
    }
    fun setInitEditGroupScreen(flag : Boolean)   {
        _initEditGroupScreen.value = flag
    }
    fun setInitRecentGroupMembers(flag : Boolean) {
        _initRecentGroupMembers.value = flag
    }

    fun setClearFollowerFollowings(flag : Boolean) {
        _clearFollowersFollowings.value = flag
    }
    fun setInitRecentMembersToInvite(flag : Boolean) {
        _initRecentMembersToInvite.value = flag
    }
    fun setInitGetPendingGroupActivities(flag : Boolean) {
        _initGetPendingGroupActivities.value = flag
    }
    fun setInitRecentPendingRequests(flag : Boolean) {
        _initRecentPendingReq.value = flag
    }

    fun setInitHideBottomNav(flag : Boolean)   {
        _initHideBottomNav.value = flag
    }

    fun setInitUserGroupsInfo(flag : Boolean)   {
        _initUserGroupInfo.value = flag
    }

    fun setInitGroupsInfo(flag : Boolean)   {
        _initGroupsInfo.value = flag
    }

    fun setInitUserGroupMapping(flag : Boolean)   {
        _initUserGroupMapping.value = flag
    }

    fun setInitGroupRelationType(flag : String)   {
        _initGroupRelationType.value = flag
    }

    fun setInitInvitationGroupClick(flag : Boolean)   {
        _initInvitatiosnGroupClick.value = flag
    }

    fun setInitInvitationDetailsClick(flag : String)   {
        _initInvitatiosnDetailsClick.value = flag
    }

    fun setInitGroupRequestsClick(flag : String)   {
        _initGroupRequests.value = flag
    }

    fun setAddPostForGroup(grpJsonObject : String)   {
        _isAddPostForGroup.value = grpJsonObject
    }

    fun setInitCreateGroup(flag : Boolean) {
        _initCreateGroup.value = flag
    }
    fun setRemovedFromGroup(flag : Boolean) {
        _removeFromGroupResponse.value = flag
    }
    fun setInitMyGroupSource(flag : Boolean) {
        _initRefreshMyGroups.value = flag
    }
    fun setInitMyGroupsView(flag : Boolean) {
        _initMyGroupsView.value = flag
    }
    fun setInitRecyclerNotifyDataSetChangedFlag(flag : Boolean) {
        _initRecyclerNotifyDataSetChangedFlag.value = flag
    }

    fun setNoFeedsFoundFlag(flag : Boolean) {
        _noFeedsFoundFlag = flag
        _noMyFeedsFound.value = true
    }

    /**
     * Returns the plain field, not LiveData, so reading it does not subscribe to changes.
     */
    fun getNoFeedsFoundFlag() : Boolean {
        return _noFeedsFoundFlag
    }

    fun setInitFollowerViewFlag(flag : Boolean) {
        _initFollowerView.value = flag
    }

    fun setClearSearchTextFlag(flag : Boolean) {
        _initClearSearchText.value = flag
    }
    fun setInitSelectedGroupFeed(flag : Boolean) {
        _initSelectedGroupFeedRequest.value = flag
    }

    fun setInitNavigatedFromSuggGroupFeed(flag : Boolean) {
        _initSuggFromHomeGroupFeedRequest.value = flag
    }

    fun setInitFollowingViewFlag(flag : Boolean) {
        _initFollowingView.value = flag
    }

    fun setAddPostFlag(flag : Boolean) {
        _shoeAddPostBtn.value = flag
    }

    fun setClickedAreaJson(areaInfo : JsonObject) {
       _clickedAreaInfoJson.value = areaInfo
    }

    /**
     * Both values are stored together so the follower/following screens read a matching id and
     * display name.
     */
    fun setUserIdForFollowerFollowing(userId: String, userName : String) {
        _userIdForFollowerFollowing = userId
        _userNameForFollowerFollowing = userName
    }

    fun getUserIdForFollowerFollowing(): String?  {
        return _userIdForFollowerFollowing
    }

    fun getUserNameForFollowerFollowing(): String?  {
        return _userNameForFollowerFollowing
    }

    fun setSelectedTabPos(pos: Int) {
        _selectedTabIndex.value = pos
    }

    fun setMyFeedsClickedFeedPos(pos : Int) {
        _clickedMyFeedPos.value = pos
    }

    /**
     * Returns the MutableLiveData itself, so the caller can both observe the position and write
     * it; the same holds for the other get...FeedPos methods.
     */
    fun getMyFeedsClickedFeedPos(): MutableLiveData<Int>  {
        return _clickedMyFeedPos
    }

    fun setUserClickedFeedPos(pos: Int) {
        _clickedUserFeedPos.value = pos
    }

    fun getUserClickedFeedPos(): MutableLiveData<Int>  {
        return _clickedUserFeedPos
    }

    fun getDiscoverClickedFeedPos(): MutableLiveData<Int>  {
        return _clickedDiscoverFeedPos
    }
/**
 * Returns "" until a successful getMyProfileData reply has stored data.user_info._id.
 */
fun getUserId(): String {
    return _userId ?: ""
}

    /**
     * Copies the caller's elements into this class's own list, so later changes to the caller's
     * list do not reach the detail page. The position is published only after the copy, so an
     * observer of it finds the list already filled.
     */
    fun setDiscoverFeedsListForFeedDetailsPage(feedsList: ArrayList<JsonObject>, clickedPos: Int) {
        _discoverFeedsList.clear()
        _discoverFeedsList.addAll(feedsList)
        _clickedDiscoverFeedPos.value = clickedPos
    }

    fun getDiscoverFeedsListForFeedDetailsPage(): ArrayList<JsonObject> {
        return _discoverFeedsList
    }

    fun setNewFeedNotificationReceivedFlag(flag : Boolean) {
        _newFeedNotificationReceived.value = flag
    }

    fun setNewFollowerNotificationReceivedFlag(flag : Boolean) {
        _newFollowerNotificationReceived.value = flag
    }

    fun setInitFeedDetailViewFlag(flag : Boolean) {
        _initFeedDetailView.value = flag
    }
    fun setInitGroupFeedDeepLinkFlag(flag : Boolean) {
        _initGroupFeedDeepLinkFlag.value = flag
    }

    fun setClickedUserFeedJsonForUserFeedsPage(userFeed : JsonObject) {
        _clickedUserForUserFeedsPage.value = userFeed
    }

    fun setClickedFromGroupDetailsToUserProfPage(userFeed : Boolean) {
        _clickedFromGroupDetailsToUserProf.value = userFeed
    }
    fun setClickedUserFeedJsonForInvitesPage(userFeed: JsonObject) {
        _clickedUserForInvitesPage.value = userFeed
    }
    fun setClickedUserFeedJsonForMyGroupReq(userFeed: JsonObject) {
        _clickedUserForGroupReqPage.value = userFeed
    }

    fun setClickedUserFeedJsonForGroupMem(userFeed: JsonObject) {
        _clickedUserForGroupMemPage.value = userFeed
    }

    fun setClickedUserFeedJsonForEventMembers(userFeed: JsonObject) {
        _clickedUserForEventMem.value = userFeed
    }

    fun setClickedUserFromEventsDetailsWithUserID(userFeed: String) {
        _clickedUserFromeventDetailsWithUserID.value = userFeed
    }
    fun setClickedUserFromFollowingWithUserID(userFeed: String) {
        _clickedUserFromFollowingWithUserID.value = userFeed
    }

    fun setClickedUserFeedJsonForGrpInviteMembers(userFeed: JsonElement) {
        _clickedUserForGrpInviteMem.value = userFeed
    }

    fun setClickedUserFeedJsonForGroupReq(userFeed: JsonObject) {
        _clickedUserForGroupReqPage.value = userFeed
    }

    fun setInitRejectInviteReq(flag: Boolean) {
        _rejectInviteeRequestRequestCompletedFlag.value = flag
    }
    fun setSuggesstedEventsReqCompleteFlag(flag: Boolean) {
        _recentSuggesstedEventsReqCompleteFlag.value = flag
    }

    fun setSelectedImagePos(pos: Int) {
        _selectedImagePos = pos
    }

    fun getSelectedImagePos(): Int {
        return _selectedImagePos
    }

    /**
     * Returns the raw getGroupInfo response text, or null before the first successful reply.
     */
    fun getSelectedGroupInfo() : String? {
        return _selectedGroupInfo
    }

    fun setFeedImagesList(feedImages: ArrayList<String>) {
        _feedImagesList.value = feedImages
    }

    fun setSelectedGroupInviteLink(groupLink: String) {
        _selectedGroupInviteLink.value = groupLink
    }

    fun getFeedImagesList(): MutableLiveData<ArrayList<String>> {
        return _feedImagesList
    }

    fun setFeedMediaList(feedMediaList: ArrayList<JsonObject>) {
        _feedMediaList.value = feedMediaList
    }

    fun getFeedMediaList(): MutableLiveData<ArrayList<JsonObject>> {
        return _feedMediaList
    }

    fun setShowFeedLikesListFlag(flag: Boolean) {
        _showFeedLikesList.value = flag
    }

    fun getShowFeedLikesListFlag(): MutableLiveData<Boolean> {
        return _showFeedLikesList
    }

    fun getFeedIdForLikesList(): MutableLiveData<String> {
        return _feedIdForLikesList
    }

    /**
     * Publishes the feed id first and then requests that feed's likes. The list arrives later
     * through getFeedLikesList, and only if the reply succeeds.
     */
    fun setFeedIdForLikesList(feedId: String) {
        _feedIdForLikesList.value = feedId
        fetchFeedLikesListFromServer(feedId)
    }

    fun setInitNotificationViewFlag(flag: Boolean) {
        _initNotificationsView.value = flag
    }

    fun setInitAddNewPostFlag(flag : Boolean) {
        _initAddNewPost.value = flag
    }

    /**
     * Returns the MutableLiveData itself; it starts as an empty JsonObject until
     * setAssociatedAreaCardJsForNewFeed is called.
     */
    fun getAssociatedAreaCardJsForNewFeed() : MutableLiveData<JsonObject> {
        return _associatedAreCardJsForNewFeed
    }

    fun setAssociatedAreaCardJsForNewFeed(cardJs : JsonObject) {
        _associatedAreCardJsForNewFeed.value = cardJs
    }

    fun getInitAddNewPostFlag(): MutableLiveData<Boolean> {
        return _initAddNewPost
    }

    // Returns the caption, shortened when longer than 33 characters, followed by the feed's share link.
    fun getFeedShareableUrl(feedJson : JsonObject) : ArrayList<String> {
        // The share link carries the feed's _id as its feed_id query value; the variable is never
        // reassigned.
        var URL = "https://search.feedshare.example/user/feeds?feed_id=${Util.getStringFromJsonObject(feedJson,"_id")}"
        // Shortens only captions longer than 33 characters, to 30 characters plus "...". A
        // 40-character caption becomes 33 characters, while a 33-character caption is returned as
        // is.
        val title = Util.getStringFromJsonObject(feedJson,"caption")
        return arrayListOf(
            if(title.length > 33) title.take(30)+"..." else title,
            URL
        )
    }

    /**
     * Builds a compact area description as a JSON string from an area card, choosing the title,
     * subtitle and layer source keys by sub_type. For sub_type "U", title comes from station,
     * subtitle from header and layer from layer. An unknown sub_type leaves all three as "" but
     * still writes area_card_uid, sub_type and stcd.
     */
    fun createAreaInfoJson(areaCardJson: JsonObject): String {
        val areaCarUid = Util.getStringFromJsonObject(areaCardJson, "uid")
        val stcd = Util.getStringFromJsonObject(areaCardJson, "stcd")
        var title = ""
        var subtitle = ""
        var subTypeStr = ""
        var layer = ""

        subTypeStr = Util.getStringFromJsonObject(areaCardJson, "sub_type")
        // H and F cards take their title from area_name and carry no layer; they differ only in
        // the subtitle key, display_name for H and reg_authority for F.
        if (subTypeStr.contentEquals("H")) {
            title = Util.getStringFromJsonObject(
                areaCardJson,
                "area_name"
            )
            layer = ""
            subtitle = Util.getStringFromJsonObject(
                areaCardJson,
                "display_name"
            )

        } else if (subTypeStr.contentEquals("F")) {
            title = Util.getStringFromJsonObject(
                areaCardJson,
                "area_name"
            )
            layer = ""
            subtitle = Util.getStringFromJsonObject(
                areaCardJson,
                "reg_authority"
            )
        } else if (subTypeStr.contentEquals("U")) {
            title = Util.getStringFromJsonObject(
                areaCardJson,
                "station"
            )
            subtitle = Util.getStringFromJsonObject(
                areaCardJson,
                "header"
            )
            layer = Util.getStringFromJsonObject(
                areaCardJson,
                "layer"
            )

        } else if (subTypeStr.contentEquals("O")) {
            title = Util.getStringFromJsonObject(
                areaCardJson,
                "title"
            )
            subtitle = Util.getStringFromJsonObject(
                areaCardJson,
                "header"
            )
            layer = Util.getStringFromJsonObject(
                areaCardJson,
                "layer"
            )

        }

        // Uses org.json's JSONObject to produce the output text; all six keys are always present,
        // with empty strings where nothing matched.
        val finalJson = JSONObject()
        finalJson.put("area_card_uid", areaCarUid)
        finalJson.put("title", title)
        finalJson.put("subtitle", subtitle)
        finalJson.put("sub_type", subTypeStr)
        finalJson.put("stcd", stcd)
        finalJson.put("layer", layer)

        return finalJson.toString()
    }

    // Builds the location json of a new feed from a clicked geocoder suggestion
    // and keeps a readable address string for it.
    fun createLocationJsonForNewFeed(
        clickedSuggestion: JsonObject
    ): String
    {
        // Reads the suggestion's context array, whose entries each have an id and a text. The id's
        // prefix says which address part the text is.
        val clickedSuggestionContext = Util.getJsonArrayFromJsData(clickedSuggestion, "context")

        var district = ""
        var region = ""
        var country = ""
        var postcodeTemp = ""
        var localityTemp = ""
        var placeTemp = ""

        // Each entry fills the part named by its id prefix. A later entry with the same prefix
        // overwrites an earlier one, and entries with other prefixes are ignored.
        for(i in clickedSuggestionContext) {
            val iObj = i.jsonObject
            val id =  Util.getStringFromJsonObject(iObj, "id")

            if (id.startsWith("postcode.")) {
                postcodeTemp = Util.getStringFromJsonObject(iObj, "text")

            } else if (id.startsWith("locality.")) {
                localityTemp = Util.getStringFromJsonObject(iObj, "text")

            } else if (id.startsWith("place.")) {
                placeTemp = Util.getStringFromJsonObject(iObj, "text")

            } else if (id.startsWith("district.")) {
                district = Util.getStringFromJsonObject(iObj, "text")

            } else if (id.startsWith("region.")) {
                region = Util.getStringFromJsonObject(iObj, "text")

            } else if (id.startsWith("country.")) {
                country = Util.getStringFromJsonObject(iObj, "text")
            }
        }

        // With a single context entry and no region, the region falls back to the first
        // comma-separated part of place_name. For example "Lake X, Ohio, US" gives the region
        // "Lake X"; a place_name without a comma leaves the region empty.
        if (clickedSuggestionContext.size == 1 && region.isEmpty()) {
            val addTemp = Util.getStringFromJsonObject(clickedSuggestion, "place_name").split(",")
            if (addTemp.size > 1) {
                region = addTemp[0]
            }
        }

        // Both coordinates stay 0.0 unless center holds exactly two values.
        var latitude = 0.0
        var longitude = 0.0

        val centerCoords = Util.getJsonArrayFromJsData(clickedSuggestion, "center")
        if (centerCoords.isNotEmpty() && centerCoords.size == 2) {
            longitude = centerCoords[0].content.toDouble()
            latitude = centerCoords[1].content.toDouble()
        }

        // The district text is sent as city and the region as state; locality and place appear
        // only in the readable address string.
        val locaObj = JSONObject()
        locaObj.put("lat", latitude)
        locaObj.put("lon", longitude)
        locaObj.put("city", district)
        locaObj.put("state", region)
        locaObj.put("country", country)
        locaObj.put("zipcode", postcodeTemp)

        // Leading commas are trimmed off before the spaces, and empty middle parts remain. With
        // only place "Springfield", region "Ohio" and country "US", the joined text ",
        // Springfield, , Ohio, US" becomes "Springfield, , Ohio, US".
        val addressJoined = localityTemp+", "+placeTemp+", "+district+", "+region+", "+country
        val addressTrimmed = addressJoined.trim(',').trim()

        // Side effect: getNewFeedLocationString returns this address after the call, and the
        // latest call replaces it.
        _newFeedLocationString = addressTrimmed

        return locaObj.toString()
    }

    fun getNewFeedLocationString(): String?
    {
        return _newFeedLocationString
    }

    fun setAttachEventMemAdapter(flag: Boolean)
    {
        _attachEventMemAdapter.value = flag
    }

    fun setResetEventMemData(flag: Boolean) {
        _resetEventMemData.value = flag
    }

    fun setLikeCountOnOtherScreensFromHomeScreens(flag: JsonObject)
    {
        _updateLikesCountonOtherScreensFromHomeScreen.value = flag
    }

    /**
     * Loads every feed id and comment id the user has liked and hands them to Util, which keeps
     * them as the app-wide like sets. The completion flag fires whether or not this succeeded.
     */
    fun fetchAllLikesOfUserFromServer(userId: String) {

        val feedLikesListTemp = arrayListOf<String>()
        val commentLikesListTemp = arrayListOf<String>()

        apiController.postFeedRequest("", mutableMapOf("cmd" to "getAllLikesOfUser", "user_id" to userId ), "getAllLikesOfUser"){jsString ->
            val jsObj = Util.convertStringToJson(jsString)
            val errCode = Util.getIntFromJsData(jsObj, "errorCode", -1)

            if (errCode == 0) {

                // Feed likes and comment likes come from the nested data.feed_likes and
                // data.comment_likes arrays; each element's text content is taken as an id.
                val feedLikesArr = Util.getJsonArrayFromJsData(jsObj, arrayListOf("data", "feed_likes"))
                for (i in feedLikesArr) {
                    feedLikesListTemp.add(i.content)
                }
                // Util's feed like set is replaced only on success; a failed reply keeps the
                // previous set.
                Util.setFeedLikesList(feedLikesListTemp)

                val commentsLikesArr = Util.getJsonArrayFromJsData(jsObj, arrayListOf("data", "comment_likes"))
                for (i in commentsLikesArr) {
                    commentLikesListTemp.add(i.content)
                }
                Util.setCommentLikesList(commentLikesListTemp)

            }

            _allLikesListRequestCompletedFlag.value = true
        }
    }

    /**
     * Requests the recent likes of one feed. On success it publishes a new list instance on
     * _feedLikesList; on failure nothing is published and the previous list stays.
     */
    fun fetchFeedLikesListFromServer(feedId: String) {

        val feedllikesList: ArrayList<JsonObject> = arrayListOf()

        apiController.postFeedRequest("", mutableMapOf("cmd" to "getRecentFeedLikes", "feed_id" to feedId), "getAllLikesOfFeed") { jsString ->

            val jsObj = Util.convertStringToJson(jsString)
            val errCode = Util.getIntFromJsData(jsObj, "errorCode", -1)

            if (errCode == 0) {
                val likesArr = Util.getJsonArrayFromJsData(jsObj, "data")
                for (i in likesArr) {
                    feedllikesList.add(i.jsonObject)
                }
                _feedLikesList.value = feedllikesList
            }

        }
    }

    /**
     * Publishes the feed id first, so the likes screen knows which feed it shows, then fetches the
     * likes of one comment. Their result goes to the same _feedLikesList as feed likes, replacing
     * whichever list was there.
     */
    fun fetchCommentLikesListFromServer(feedId: String, parentId: String, commentId: String) {

        val commentllikesList: ArrayList<JsonObject> = arrayListOf()

        _feedIdForLikesList.value = feedId

        apiController.postFeedRequest(
            "",
            mutableMapOf("cmd" to "getRecentCommentLikes", "feed_id" to feedId, "comment_id" to commentId, "parent_id" to parentId),
            "getRecentCommentLikes") { jsString ->

            val jsObj = Util.convertStringToJson(jsString)
            val errCode = Util.getIntFromJsData(jsObj, "errorCode", -1)

            if (errCode == 0) {
                val likesArr = Util.getJsonArrayFromJsData(jsObj, "data")
                for (i in likesArr) {
                    commentllikesList.add(i.jsonObject)
                }
                _feedLikesList.value = commentllikesList
            }

        }
    }

    fun getFeedLikesList(): MutableLiveData<ArrayList<JsonObject>> {
        return _feedLikesList
    }

    /**
     * Empties the comment list at once, so a screen reading it while the request is pending sees
     * no comments. The completion flag fires after every reply, so a failed reply leaves an empty
     * list with the flag set.
     */
    fun getRecentCommentsForFeed(feedId: String) {
        _feedCommentData.clear()
        apiController.postFeedRequest("", mutableMapOf("cmd" to "getRecentFeedComments", "feed_id" to feedId), "getRecentFeedComments") { jsString ->
            val respObj: JsonObject = Util.convertStringToJson(jsString)
            Timber.e("getRecentFeedComments api response => %s", jsString)
            val statusCode = Util.getIntFromJsData(respObj, "errorCode", -1)
            if (statusCode == 0) {
                // Cleared again before filling, so if two requests overlap, only the comments of
                // the reply handled last remain.
                _feedCommentData.clear()
                val commentsArr: JsonArray = Util.getJsonArrayFromJsData(respObj, "data")
                for (i in commentsArr) {
                    val iObj = i.jsonObject
                    _feedCommentData.add(iObj)
                }
            }

            _getFeedCommentsRequestCompletedFlag.value = true
        }
    }

    /**
     * The caller's feedJson is published only after errorCode 0. A failed delete publishes
     * nothing, so the screen keeps showing the feed.
     */
    fun sendDeleteFeedRequestToServer(feedId: String, feedJson: JsonObject) {
        apiController.postFeedRequest(
            path = "",
            params = mutableMapOf("cmd" to "deleteFeed", "feed_id" to feedId),
            requestTag = "deleteFeed") { jsString ->
            val respObj: JsonObject = Util.convertStringToJson(jsString)
            val statusCode = Util.getIntFromJsData(respObj, "errorCode", -1)
            if (statusCode == 0) {
                _feedToDelete.value = feedJson
            }
        }
    }

    fun sendDisableCommentsRequestToServer(feedId: String, feedJson: JsonObject) {
        apiController.postFeedRequest(
            path = "",
            params = mutableMapOf("cmd" to "disableComments", "feed_id" to feedId),
            requestTag = "disableComments") { jsString ->
            val respObj: JsonObject = Util.convertStringToJson(jsString)
            val statusCode = Util.getIntFromJsData(respObj, "errorCode", -1)
            if (statusCode == 0) {
                _feedToDisableComments.value = feedJson
            }
        }
    }

    fun sendEnableCommentsRequestToServer(feedId: String, feedJson: JsonObject) {
        apiController.postFeedRequest(
            path = "",
            params = mutableMapOf("cmd" to "enableComments", "feed_id" to feedId),
            requestTag = "enableComments") { jsString ->
            val respObj: JsonObject = Util.convertStringToJson(jsString)
            val statusCode = Util.getIntFromJsData(respObj, "errorCode", -1)
            if (statusCode == 0) {
                _feedToEnableComments.value = feedJson
            }
        }
    }

    fun getFeedCommentData(): ArrayList<JsonObject> {
        return _feedCommentData
    }

    /**
     * Likes or unlikes one feed. On success it first updates Util's local like set and then
     * refetches the feed, so the local like state is already current when the refreshed feed
     * arrives through getFeedDetailsRequestCompletedFlag.
     */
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
            val errorCode: Int = Util.getIntFromJsData(objResponse, "errorCode", -1)
            if (errorCode == 0) {
                if (isRequestTypeLike) {
                    Util.addFeedIdToLikesList(feedId)
                } else {
                    Util.removeFeedIdFromLikesList(feedId)
                }
                sendGetFeedInfoRequestToServer(feedId)
            }
        }
    }

    /**
     * Sets reportFeedStatusFlag to true only on errorCode 0; a failed report leaves the flag as it
     * was.
     */
    fun sendReportFeedRequestToServer(feedId: String, reason: String = "") {
        apiController.postFeedRequest(
            "",
            mutableMapOf<String,String>(
                "cmd" to "reportFeed",
                "feed_id" to feedId, "reason" to reason
            ), "reportFeed"
        ) { strResponse: String ->
            val objResponse = Util.convertStringToJson(strResponse)
            val errorCode: Int = Util.getIntFromJsData(objResponse, "errorCode", -1)
            if (errorCode == 0) {
                _reportFeedStatusFlag.value = true
            }
        }
    }

    /**
     * Likes or unlikes a comment; the request tag equals the command sent. On success it updates
     * Util's comment like set and then reloads all comments of the feed, which sets
     * getFeedCommentsRequestCompletedFlag.
     */
    fun sendLikeUnlikeCommentRequestToServer(
        feedId: String, commentId: String,
        parentId: String, isRequestTypeLike: Boolean
    ) {
        val cmdToSend: String = if (isRequestTypeLike) {
            "likeComment"
        } else {
            "unlikeComment"
        }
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
                getRecentCommentsForFeed(feedId)
            }
        }
    }

    /**
     * On success it starts two independent requests, one refreshing the feed (for example its
     * comment count) and one reloading the comment list; their replies may arrive in either order.
     */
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
                sendGetFeedInfoRequestToServer(feedId)
                getRecentCommentsForFeed(feedId)
            }
        }
    }

    /**
     * Refetches one feed. The caller's screen type decides which flag fires: the all-screens type
     * (the default) fires getFeedDetailsRequestCompletedFlag on every reply, and the
     * comment-screen type fires its own flag only on success. Any other type updates
     * _feedDetailData without firing a flag.
     */
    fun sendGetFeedInfoRequestToServer(feedId: String, screenToUpdateType: Int = Util.UPDATE_FOR_ALL_FEED_SCREENS) {
        // Cleared before sending, so getFeedDetailsData returns an empty object until the reply
        // arrives, and stays empty if the reply fails.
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
                // In comment-screen mode the same feed object also replaces
                // feedJsonForViewComments, before its flag fires, so the observer reads the new
                // data.
                if (screenToUpdateType == Util.UPDATE_FOR_COMMENT_SCREEN) {
                    feedJsonForViewComments = feedData
                    _feedDetailsRequestForCommentsCompletedFlag.value = true
                }
            }
            // Checked outside the success branch, so a failed request still fires this flag, with
            // _feedDetailData left empty.
            if (screenToUpdateType == Util.UPDATE_FOR_ALL_FEED_SCREENS) {
                _getFeedDetailsRequestCompletedFlag.value = true
            }
        }
    }

    /**
     * Also clears _feedDetailData, which getGroupInfo never refills. A successful reply stores its
     * whole raw text in _selectedGroupInfo.
     */
    fun sendGetGroupInfoRequestToServer(groupId: String) {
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
                _selectedGroupInfo = strResponse

            }
            // Fires for every reply; a failed reply leaves _selectedGroupInfo holding the previous
            // group's text, or null.
            _groupInfoReceivedFlag.value= true

        }
    }

    /**
     * These source setters only record which screen started a navigation; they send nothing to the
     * server despite their send prefix.
     */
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

    /**
     * Empties the mapping list when sending and fills it from a successful non-empty reply.
     * userGroupMappingFlag fires after every reply.
     */
    fun sendGetUserGroupMappingRequestToServer() {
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
                        val mappingObj = objArray[index].jsonObject
                        list.add(mappingObj)
                    }
                    _userGroupMappingList.addAll(list)
                }
            }
            _userGroupMappingFlag.value = true
        }
    }

    fun getFeedDetailsData(): JsonObject? {
        return _feedDetailData
    }

    /**
     * Polls notifications newer than the given feed. Every entry that is not of type NF is kept,
     * while at most one NF entry per reply is kept, and only if it is new. The number kept becomes
     * newNotificationCount, so the same NF notice is not counted on every poll.
     */
    fun sendGetUserNotificationsRequestToServer(feedId: String) {
        val list: ArrayList<JsonObject> = ArrayList()
        // Cleared before the request, so the list reads empty while a poll is pending.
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
                    val notificationObj = objArray[index].jsonObject
                    val pushType: String = Util.getStringFromJsonObject(notificationObj, "type")
                    if (pushType == "NF") {
                        if (!iEnteredNFObj) {
                            // When the feed id differs from the last poll, including the first
                            // poll where _prevFeedId is null, the first NF entry is kept
                            // unconditionally.
                            if (!_prevFeedId.contentEquals(feedId)) {
                                list.add(notificationObj)
                                iEnteredNFObj = true
                            } else {
                                // With the same feed id as before, the first NF entry is kept only
                                // if its content differs from _prevNfNotification; kotlinx
                                // JsonObject compares by content.
                                if (notificationObj != _prevNfNotification) {
                                    list.add(notificationObj)
                                    iEnteredNFObj = true
                                }
                            }
                        }
                        // Updated for every NF entry, so after the loop it holds the last NF entry
                        // of this reply. The next poll compares against that one.
                        _prevNfNotification = notificationObj
                    } else {
                        list.add(notificationObj)
                    }
                }
                // Non-NF entries are all kept. For example, a reply with two NF entries and three
                // others, on a new feed id, keeps four and sets the count to 4.
                _notificationsList.addAll(list)
                _newNotificationCount.value = list.size
            } else {
                _newNotificationCount.value = 0
            }
            // Cleared only inside this callback. If a reply never arrives, the flag stays true and
            // the timer keeps skipping its sends.
            _fetchingNotifications = false
            _feedNotificationsRequestCompletedFlag.value = true
            // Recorded after the filter has run, so this poll compared against the previous poll's
            // feed id.
            _prevFeedId = feedId
        }
    }

    fun getNotificationsList(): ArrayList<JsonObject> {
        return _notificationsList

    }

    /**
     * Clears more than notifications: the discover detail copy, the cached follower and following
     * ids, timeline, event, suggestion, invite, group-info and event-member lists. Cursor ids such
     * as _recentFeedId and _prevFeedId are kept.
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
     * Clears the four event member lists without firing their flags, so screens should reload them
     * before reading.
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
        // The group's text fields and privacy are sent as plain string parameters, whichever path
        // is used below.
        val params: MutableMap<String, String> = mutableMapOf<String,String>(
            "cmd" to "createFeedGroup",
            "name" to groupName,
            "description" to description,
            "location" to location,
            "device_info" to deviceInfo,
            "privacy" to privacy
        )
        // Without image bytes the group is created by a plain request; with bytes the same
        // parameters go through uploadImage together with the image. Either way no flag is set
        // here, so screens learn nothing from this call.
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
        // The reply is only logged. The comment list is not reloaded here, so a screen must call
        // getRecentCommentsForFeed itself.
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
    /**
     * Starts, or restarts, the one-minute notification loop; the first poll runs one delay after
     * this call.
     */
    fun fetchNotifications() {
        // Removes the Runnable from any earlier handler first, so calling this again does not
        // start a second loop.
        _mDelayHandler?.removeCallbacks(mRunnable)
        // The no-argument Handler binds to the calling thread's Looper, so this must be called on
        // a thread that has one, normally the main thread, which is also where the Runnable then
        // runs.
        _mDelayHandler = Handler()
        _mDelayHandler?.postDelayed(mRunnable, _REQUEST_DELAY)
    }

    /**
     * Loads suggested groups within the given radius, with searchAll always sent as "true". Both
     * the list and the raw JSON text are emptied at once, and
     * recentGroupSearchRequestCompletedFlag fires after every reply.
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
        apiController.postFeedRequest("", cmdMap, "getRecentSuggestedGroups") {
            val respJs: JsonObject = Util.convertStringToJson(it)
            val errorCode: Int = Util.getIntFromJsData(respJs, "errorCode", -1)
            if (errorCode == 0) {
                val dataJsonArray : JsonArray = Util.getJsonArrayFromJsData(respJs,arrayListOf("data","group_data"))
                if (dataJsonArray.isNotEmpty()){
                    for (group in dataJsonArray) {
                        groupsList.add(group.jsonObject)
                    }
                    _recentGroupsList.addAll(groupsList)
                    // Keeps the whole response text, not just group_data, and only when group_data
                    // is non-empty; otherwise it stays "".
                    _recentGroupSuggJson = it.toString()
                }
            } else {
                val errorMsg: String = Util.getStringFromJsonObject(respJs, "errorMsg")
                Timber.e("Error Occurred:: %s", errorMsg)
            }
            _recentGroupSearchRequestCompletedFlag.value = true
        }
    }

    /**
     * Loads all recent members of one group. The list is emptied at once, filled only from a
     * successful non-empty reply, and its flag fires after every reply.
     */
    fun sendGetAllRecentGrooupMembersRequestToServer(groupID:String) {
        val fetchedMembers = ArrayList<JsonObject>()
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
                        fetchedMembers.add(group.jsonObject)
                    }
                    _recentGroupsMembers.addAll(fetchedMembers)
                }
            } else {
                val errorMsg: String = Util.getStringFromJsonObject(respJs, "errorMsg")
                Timber.e("Error Occurred:: %s", errorMsg)
            }
            _recentAllGroupMembersRequestCompletedFlag.value = true
        }
    }

    /**
     * Loads a group's pending activities with the same empty, fill and flag pattern.
     */
    fun sendGetPendingGroupActivitiesRequestToServer(groupID:String) {
        val fetchedActivities = ArrayList<JsonObject>()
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
                        fetchedActivities.add(group.jsonObject)
                    }
                    _getPendingGroupActivities.addAll(fetchedActivities)
                }
            } else {
                val errorMsg: String = Util.getStringFromJsonObject(respJs, "errorMsg")
                Timber.e("Error Occurred:: %s", errorMsg)
            }
            _getPendingGroupActivitiesRequestCompletedFlag.value = true
        }
    }

    /**
     * Loads the groups the user joined and owns near the given point; at most 200 are requested.
     * Float.toString turns, for example, 40.5f into "40.5".
     */
    fun sendGetUserGroupsInfoRequestToServer(lat: Float, lon: Float) {
        val joinedGroupsList = ArrayList<JsonObject>()
        val ownedGroupsList = ArrayList<JsonObject>()
        // Both lists are emptied when sending, so readers see no groups while the request is
        // pending or after it fails.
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
                val dataJsonObject : JsonObject = Util.getJsonObjectFromJsData(respJs,"data")
                val dataJsonArray1 : JsonArray = Util.getJsonArrayFromJsData(dataJsonObject,"joined_groups")
                val dataJsonArray2 : JsonArray = Util.getJsonArrayFromJsData(dataJsonObject,"owned_groups")
                // Both arrays are read before this check. A non-empty data object with missing
                // arrays still clears both lists and leaves them empty.
                if (dataJsonObject.isNotEmpty()){
                    for (group in dataJsonArray1) {
                        joinedGroupsList.add(group.jsonObject)
                    }
                    for (group in dataJsonArray2) {
                        ownedGroupsList.add(group.jsonObject)
                    }
                    // Cleared again inside the callback, so overlapping requests do not merge
                    // their groups into the same lists.
                    _getUserOwnedGroupInfoList.clear()
                    _getUserJoinedGroupInfoList.clear()
                    _getUserJoinedGroupInfoList.addAll(joinedGroupsList)
                    _getUserOwnedGroupInfoList.addAll(ownedGroupsList)
                }
            }
            _userGroupsInfoReceivedFlag.value = true
        }
    }

    /**
     * Loads the newest going members of an event through apiController.post with the "event" path,
     * not postFeedRequest. The list is emptied at once, and goingEventMembersFlag fires after
     * every reply.
     */
    fun sendGetEventMembersRequestToServer(event_id: String) {
        val fetchedMembers = ArrayList<JsonObject>()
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
                        fetchedMembers.add(group.jsonObject)
                    }
                    _getEventGoingMembersList.addAll(fetchedMembers)
                }
            }
            _goingEventMembersFlag.value = true
        }
    }

    /**
     * Loads the next older page of going members; activity_id is sent as the paging cursor. The
     * list holds only this page, not the pages before it.
     */
    fun sendGetEventGoingOlderMembersRequestToServer(event_id: String,activity_id:String) {
        val fetchedMembers = ArrayList<JsonObject>()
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
                        fetchedMembers.add(group.jsonObject)
                    }
                    _getEventGoingOlderMembersList.addAll(fetchedMembers)
                }
            }
            _goingOlderEventMembersFlag.value = true
        }
    }

    /**
     * Loads the newest interested members of an event, with the same empty, fill and flag pattern
     * as the going list.
     */
    fun sendGetEventMembersInterestedRequestToServer(event_id: String) {
        val fetchedMembers = ArrayList<JsonObject>()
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
                        fetchedMembers.add(group.jsonObject)
                    }
                    _getEventInterestedMembersList.addAll(fetchedMembers)
                }
            }
            _interestedEventMembersFlag.value = true
        }
    }

    /**
     * Loads the next older page for the interested list into eventInterestedOlderMembersList and
     * then fires goingInterestedEventMembersFlag.
     */
    fun sendGetEventInterestedOlderMembersRequestToServer(event_id: String,activity_id:String) {
        val fetchedMembers = ArrayList<JsonObject>()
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
                        fetchedMembers.add(group.jsonObject)
                    }
                    _getEventInterestedOlderMembersList.addAll(fetchedMembers)
                }
            }
            _goingInterestedEventMembersFlag.value = true
        }
    }

    /**
     * Assigns the String that screens observe through getEventGoingInterestedCounts.
     */
    fun setEventGoingInterestedCounts(flag: String) {
        this._goingAndInterestedCountsEevent.value = flag
    }

    fun getEventGoingInterestedCounts(): MutableLiveData<String> {
        return this._goingAndInterestedCountsEevent
    }

    /**
     * Asks to join a group. joinGroupStatus becomes true only on errorCode 0, and
     * joinGroupRequestCompletedFlag fires after every reply, so observers should read the status
     * when it fires.
     */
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
                this.joinedGroupStatus = true
            } else {
                this.joinedGroupStatus = false
                val errorMsg: String = Util.getStringFromJsonObject(respJs, "errorMsg")
                Timber.e("Error Occurred:: %s", errorMsg)
            }
            _joinGroupRequestCompletedFlag.value = true
        }
    }

    /**
     * Loads the next older page of suggested groups, sending distance, radius and skip. The list
     * and the raw JSON text are emptied at once, and olderGroupSearchRequestCompletedFlag fires
     * after every reply.
     */
    fun sendGetOlderSuggestedGroupsRequestToServer(
        groupDistance: String,
        oldestGroupID: String,
        oldestRadius: String,
        oldestSkip: String
    ) {
        var groupsList: ArrayList<JsonObject> = ArrayList<JsonObject>()
        _olderGroupsList.clear()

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
            val errorCode = Util.getIntFromJsData(js, "errorCode", -1)

            if (errorCode == 0) {
                val groups: JsonArray = Util.getJsonArrayFromJsData(js, arrayListOf("data", "group_data"))

                if (groups != null && groups.isNotEmpty()) {

                    for (group in groups) {
                        groupsList.add(group.jsonObject)
                    }

                    _olderGroupsList.addAll(groupsList)
                    // Keeps the whole response text, and only when group_data held groups.
                    _olderGroupSuggJson = response

                }

            } else {
                Timber.e("Error Occurred:: %s", Util.getStringFromJsonObject(js, "errorMsg"))
            }

            _olderGroupSearchRequestCompletedFlag.value = true
        }

    }

    /**
     * Loads older pending invitations after the given request id. The list holds only this page
     * and is empty until the reply arrives.
     */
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
                    _olderInviteId = Util.getStringFromJsonObject(inviteList[0], "_id")
                    _olderInviteList.addAll(inviteList)
                }

            } else {
                Timber.e("Error Occurred:: %s", Util.getStringFromJsonObject(js, "errorMsg"))
            }

            _olderPendingInviteRequestCompletedFlag.value = true
        }

    }

    /**
     * Loads the newest timeline feeds after the given feed id. The list is emptied at once, and
     * recentTimeFeedRequestCompletedFlag fires after every reply.
     */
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
                    _recentTimelineFeedsList.clear()

                    for (feed in feeds) {
                        feedsList.add(feed.jsonObject)
                    }
                    // The first feed's _id becomes the new newest-feed id, whether or not the page
                    // is kept below; the notification poll sends it from then on.
                    _recentFeedId = Util.getStringFromJsonObject(feedsList[0], "_id")

                    // An empty feedId always keeps the page. A non-empty one keeps it only when
                    // the newest id has changed: sending "A" and getting "A" first keeps nothing,
                    // while getting "B" first keeps every feed returned.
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

    /**
     * Loads all of the user's event activities through postFeedRequest with the "event" path. The
     * list is emptied at once; no flag is set afterwards.
     */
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
                val eventsArray: JsonArray = Util.getJsonArrayFromJsData(js, "data")

                if(eventsArray != null && eventsArray.isNotEmpty()) {
                    for(data in eventsArray){
                        dataList.add(data.jsonObject)
                    }

                    _UserEventDataList.addAll(dataList)
                }

            } else {
                Timber.e("Error Occurred:: %s", Util.getStringFromJsonObject(js, "errorMsg"))
            }

        }

    }

    /**
     * Loads suggested events for a category and keeps the data object as JSON text. It is "" while
     * pending or when data is empty, and the flag fires after every reply.
     */
    fun sendGetRecentSuggesstedEventsRequestToServer(category: String) {
        var dataList: ArrayList<JsonObject> = ArrayList<JsonObject>()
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
                val dataObj: JsonObject = Util.getJsonObjectFromJsData(js, "data")
                val suggEventData: JsonArray =
                    Util.getJsonArrayFromJsData(dataObj, "event_data")

                if (dataObj != null && dataObj.isNotEmpty()) {
                    _recentSuggEventsList = dataObj.toString()
                }

            } else {
                Timber.e("Error Occurred:: %s", Util.getStringFromJsonObject(js, "errorMsg"))
            }

            _recentSuggesstedEventsReqCompleteFlag.value = true
        }

    }

    /**
     * Asks to remove a user's admin role in a group. Completion, success or failure, is reported
     * through _rejectInviteeRequestRequestCompletedFlag.
     */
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

    /**
     * Uses the same timeline command as the home timeline, but with group_id instead of feed_id,
     * so it returns one group's newest feeds. The list is emptied at once, and its flag fires
     * after every reply.
     */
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

    /**
     * Loads the newest feeds from the user's groups, selected by the users_group_feed filter,
     * after the given feed id. The list is emptied at once and its flag fires after every reply.
     */
    fun sendGetRecentGroupFeedsRequestToServer(
        feedId: String
    ) {
        var feedsList: ArrayList<JsonObject> = ArrayList<JsonObject>()
        _recentGroupActivityFeedsList.clear()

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

                    // Keeps the page only when its newest _id differs from the feed id sent. An
                    // empty feedId never equals a real id, so the first load keeps the page.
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

    /**
     * Loads the newest pending group invitations; the list is emptied at once and its flag fires
     * after every reply.
     */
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

    /**
     * Filled by sendGetUserPendingGroupActivitiesRequestToServer and emptied when that request is
     * sent.
     */
    fun getuserPendingGroupActivitiesList(): ArrayList<JsonObject> {
        return _userPendingGroupActivitiesList
    }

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

    /**
     * LiveData keeps its last value and hands it to every new observer. Putting a completion flag
     * back to false stops a screen that observes again later from acting on an old true; the reset
     * methods below serve the same purpose.
     */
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

    /**
     * Loads the next older timeline page before the given feed id. The list holds only this page
     * and is empty while the request is pending.
     */
    fun sendGetOlderTimeLineFeedsRequestToServer(feedId: String) {
        _olderTimelineFeedsList.clear()
        val feedsList = ArrayList<JsonObject>()
        val requestData: MutableMap<String, String> = mutableMapOf(
            "cmd" to "getOlderTimelineFeedDetails", "feed_id" to feedId
        )

        apiController.postFeedRequest("", requestData, "getOlderFeeds") { responseStr ->
            val response: JsonObject = Util.convertStringToJson(responseStr)
            // The error code is read but not compared. Whether the page is used depends only on
            // the data array holding entries, and the completion flag fires either way.
            Util.getIntFromJsData(response, "errorCode", -1)
            val feeds = Util.getJsonArrayFromJsData(response, "data")

            if (feeds.isNotEmpty()) {
                for (feed in feeds) {
                    feedsList.add(feed.jsonObject)
                }
                // The last feed's _id becomes the cursor. With ten feeds returned, the tenth one's
                // _id is what getOldestFeedId hands to the next older request.
                _oldestFeed = Util.getStringFromJsonObject(feedsList.last(), "_id")
                _olderTimelineFeedsList.addAll(feedsList)
                Timber.e(
                    "%s records received. Current oldest feed id = %s",
                    feedsList.size,
                    _oldestFeed
                )
            }

            _olderTimelineFeedRequestCompletedFlag.value = true
        }
    }

    /**
     * The older-page counterpart of the group-activity feed, using the same users_group_feed
     * filter and updating the cursor from the last feed of the page.
     */
    fun sendGetOlderGroupActivityFeedsRequestToServer(feedId: String) {
        _olderGroupActivityFeedsList.clear()
        val feedsList = ArrayList<JsonObject>()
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

                _oldestGroupFeed = Util.getStringFromJsonObject(feedsList.last(), "_id")
                _olderGroupActivityFeedsList.addAll(feedsList)
                Timber.e(
                    "%s records received. Current oldest feed id = %s",
                    feedsList.size,
                    _oldestGroupFeed
                )
            }

            _olderGroupActivityFeedRequestCompletedFlag.value = true
        }
    }

    /**
     * Loads older suggested groups before the given id. Unlike the other suggested-groups methods,
     * it reads items directly from data rather than data.group_data, and the last item's _id
     * becomes the oldest-suggestion cursor.
     */
    fun sendGetOlderSuggessionsRequestToServer(feedId: String) {
        _olderSuggessionsList.clear()
        val feedsList = ArrayList<JsonObject>()
        val requestData: MutableMap<String, String> = mutableMapOf(
            "cmd" to "getOlderSuggestedGroups",
            "feed_id" to feedId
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

    /**
     * Loads recent suggested groups with the given searchAll value. On success the raw text is
     * kept even when group_data is empty, while the list and the first group's id are updated only
     * when groups came back.
     */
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
            val errorCode = Util.getIntFromJsData(response, "errorCode", -1)

            if (errorCode == 0) {
                _recentSuggessionsStringResult = responseStr.toString()
                val suggestions: JsonArray = Util.getJsonArrayFromJsData(
                    response,
                    arrayListOf("data", "group_data")
                )

                if (suggestions.isNotEmpty()) {
                    for (sugg in suggestions) {
                        suggList.add(sugg.jsonObject)
                    }
                    _recentSuggession = Util.getStringFromJsonObject(suggList[0], "_id")
                    _recentSuggessionsList.addAll(suggList)
                }
            } else {
                val errorMsg = Util.getStringFromJsonObject(response, "errorMsg")
                Timber.e("Error Occurred:: %s", errorMsg)
            }

            _recentSuggessionsRequestCompletedFlag.value = true
        }
    }

    /**
     * Searches users who can be invited, sending the search text as search_str. The list is
     * emptied at once, and the first result's _id is kept as the recent-member cursor.
     */
    fun sendGetRecentMembersToInviteRequestToServer(searchText: String) {
        _recentMembersToInviteList.clear()
        val fetchedMembers = ArrayList<JsonObject>()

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
            val errorCode = Util.getIntFromJsData(response, "errorCode", -1)

            if (errorCode == 0) {
                _recentMembersToInviteResult = responseStr.toString()
                val members: JsonArray = Util.getJsonArrayFromJsData(
                    response,
                    arrayListOf("data")
                )

                if (members.isNotEmpty()) {
                    for (member in members) {
                        fetchedMembers.add(member.jsonObject)
                    }
                    _recentMemberInvite = Util.getStringFromJsonObject(fetchedMembers[0], "_id")
                    _recentMembersToInviteList.addAll(fetchedMembers)
                }
            } else {
                val errorMsg = Util.getStringFromJsonObject(response, "errorMsg")
                Timber.e("Error Occurred:: %s", errorMsg)
            }

            _recentMembersToInviteRequestCompletedFlag.value = true
        }
    }

     /**
      * On a successful non-empty reply, the first request's _id becomes the value
      * getRecentPendingReqId returns.
      */
     fun sendGetRecentPendingReqRequestToServer(groupId : String) { //To get recent pending requests form the server

        _recentPendingReqList.clear()
        var pendingRequests : ArrayList<JsonObject> = ArrayList()
        val postData: MutableMap<String, String> = mutableMapOf()
        postData["cmd"] = "getRecentPendingRequests"
        postData["group_id"] = groupId

        apiController.postFeedRequest("", postData, "getRecentPendingRequests") {
                resultString : String ->
            val resultJsData : JsonObject = Util.convertStringToJson(resultString)
            val errorCode : Int? = Util.getIntFromJsData(resultJsData, "errorCode", -1)

            val validRequestReceived = (errorCode != null && errorCode == 0)

            if(validRequestReceived) {
                _recentPendingReqStringResult = resultString

                val itemsJsArray : JsonArray = Util.getJsonArrayFromJsData(resultJsData, "data")
                if(itemsJsArray.isNotEmpty()) {

                    for(item in itemsJsArray) {
                        pendingRequests.add(item.jsonObject)
                    }

                    _recentPendingReq = Util.getStringFromJsonObject(pendingRequests.get(0), "_id")

                    _recentPendingReqList.addAll(pendingRequests)
                }
            }
            else {
                val errorMsg : String = Util.getStringFromJsonObject(resultJsData, "errorMsg")
                Timber.e("Error Occurred:: %s", errorMsg)
            }
            _recentPendingReqRequestCompletedFlag.value = true
        }
    }

    /**
     * Loads every pending group activity for the user; the list is emptied at once and its flag
     * fires after every reply.
     */
    fun sendGetUserPendingGroupActivitiesRequestToServer() { //To get all group activities from server
        _userPendingGroupActivitiesList.clear()
        var groupAct : ArrayList<JsonObject> = ArrayList()
        val postData: MutableMap<String, String> = mutableMapOf()
        postData["cmd"] = "getUserPendingGroupActivities"

        apiController.postFeedRequest("", postData, "getUserPendingGroupActivities") {
                resultString : String ->

            val resultJsData : JsonObject = Util.convertStringToJson(resultString)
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
            _userPendingGroupActivitiesRequestCompletedFlag.value = true
        }
    }

    /**
     * Loads older pending member requests after requestId. The list holds only this page, and the
     * first entry's _id is kept.
     */
    fun sendGetOlderPendingMemberRequestToServer(requestId : String) { //To get older pending requests form the server
        var olderPendingRequests : ArrayList<JsonObject> = ArrayList()
        _olderPendingReqList.clear()
        val postData: MutableMap<String, String> = mutableMapOf()
        postData["cmd"] = "getOlderPendingRequests"
        postData["request_id"] = requestId

        apiController.postFeedRequest("", postData, "getOlderPendingRequests") {
                resultString : String ->
            val resultJsData : JsonObject = Util.convertStringToJson(resultString)
            val errorCode : Int? = Util.getIntFromJsData(resultJsData, "errorCode", -1)

            val validRequestReceived = (errorCode != null && errorCode == 0)

            if(validRequestReceived) {
                val itemsJsArray : JsonArray = Util.getJsonArrayFromJsData(resultJsData, "data")
                if(itemsJsArray.isNotEmpty()) {

                    for(item in itemsJsArray) {
                        olderPendingRequests.add(item.jsonObject)
                    }

                    _olderPendingReq = Util.getStringFromJsonObject(olderPendingRequests.get(0), "_id")

                    _olderPendingReqList.addAll(olderPendingRequests)
                }
            }
            else {
                val errorMsg : String = Util.getStringFromJsonObject(resultJsData, "errorMsg")
                Timber.e("Error Occurred:: %s", errorMsg)
            }
            _olderPendingMemberRequestCompletedFlag.value = true
        }
    }

    /**
     * Returns "" rather than null before the first timeline reply, since the field starts empty.
     * The other id getters below return null until their request first succeeds with items.
     */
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
        // Loads the newest feeds tied to one area card. Nothing is cleared beforehand, and an
        // empty reply leaves the previous list published.
        var areaCardFeeds : ArrayList<JsonObject> = ArrayList()
        // Builds the filter by string concatenation; for uid "X12" it is {"area_card_uid":"X12"}.
        val strFilter = "{\"area_card_uid\":\"" + uid + "\"}"

        val postData: MutableMap<String, String> = mutableMapOf()
        postData["cmd"] = "getAllRecentFeeds"
        postData["filter"] = strFilter

        apiController.postFeedRequest("", postData, "getAreaCardFeeds") {
            resultString: String ->

            val resultJsData: JsonObject? = Util.convertStringToJson(resultString)
            // Only a parsed, non-empty reply with a non-empty data array publishes a new list; no
            // completion flag exists for this request.
            if (resultJsData?.isNotEmpty() == true) {
                val itemsJsArray: JsonArray = Util.getJsonArrayFromJsData(resultJsData, "data")
                if (itemsJsArray?.isNotEmpty() == true) {

                    for (item in itemsJsArray) {
                        areaCardFeeds.add(item.jsonObject)
                    }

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
        // For user id "u1" the filter is {"user_id":"u1"}.
        return "{\"user_id\":\"" + userId + "\"}"
    }

    //To get feed filter string based on the feed type (all, user follows, hunting, fishing...etc)
    private fun getDiscoverFeedsFilterString(requestType: String): String {

        // Maps a discover request tag to its server filter. The all-feeds tag and any unknown tag
        // both give "", meaning no filter. The near-me filter embeds the current location from
        // Util at the moment of the call, so a request made before a location is known sends
        // whatever Util holds then.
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
        // Asks the controller to drop requests under all six discover tags. The older-page
        // requests reuse these tags, so a pending older page is dropped too.
        apiController.cancelRequest("discoverAllFeedsRequest")
        apiController.cancelRequest("discoverHuntingFeedsRequest")
        apiController.cancelRequest("discoverFishingFeedsRequest")
        apiController.cancelRequest("discoverFwTvFeedsRequest")
        apiController.cancelRequest("discoverMyFollowsFeedsRequest")
        apiController.cancelRequest("discoverNearMeFeedsRequest")
    }

    //To get discover feeds from server
    fun sendGetDiscoverFeedsRequestToServer(requestType: String, feedId: String) {

        // Loads the newest page for one discover tab. It sends the tag's filter after the given
        // feed id, and replaces that tab's list when the reply arrives.
        var discoverFeeds : ArrayList<JsonObject> = ArrayList()
        val filterStr = getDiscoverFeedsFilterString(requestType)

        // Runs before sending, so switching tabs quickly leaves only the newest tab's request
        // pending instead of letting earlier replies arrive later.
        cancelDiscoverPendingRequests()

        val postData: MutableMap<String, String> = mutableMapOf()
        postData["cmd"] = "getAllRecentFeeds"
        postData["feed_id"] = feedId
        postData["filter"] = filterStr

        apiController.postFeedRequest("", postData, requestType) {resultString : String ->
            val resultJsData: JsonObject? = Util.convertStringToJson(resultString)
            // A reply that parses to an empty object changes nothing and fires no flag. A parsed
            // reply with an empty data array empties the tab's list and still fires its flag.
            if(resultJsData?.isNotEmpty() == true) {
                val itemsJsArray: JsonArray = Util.getJsonArrayFromJsData(resultJsData, "data")
                if(itemsJsArray.isNotEmpty() == true) {

                    for (item in itemsJsArray) {
                        discoverFeeds.add(item.jsonObject)
                    }
                }

                // The request tag picks both the list and the flag. A tag outside these six stores
                // nothing.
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

    /**
     * Loads one older page of a user's feeds. The flag chooses the target: true means the user's
     * own profile, false means another user's profile.
     */
    fun sendGetOlderFeedsOfUserRequestToServer(feedId: String, userId: String, requestForUserProfileFlag: Boolean) {
        val olderFeedsList = ArrayList<JsonObject>()
        val feedFilterString = getUserFeedsFilterString(userId)
        // Only the older-page list for the chosen profile is cleared; the running all-feeds lists
        // are kept and appended to below.
        if(requestForUserProfileFlag){
            _myOlderFeedsList.clear()
        }else{
            _otherUserOlderFeedsList.clear()
        }
        apiController.postFeedRequest(path = "",
            params = mutableMapOf("cmd" to "getAllOlderFeeds", "feed_id" to feedId, "filter" to feedFilterString),
            "getAllOlderFeeds",
            completionHandler = {
                val response = Util.convertStringToJson(it)
                if (response != null && response.isNotEmpty()) {
                    val olderFeedsArray =
                        Util.getJsonArrayFromJsData(jsonData = response, key = "data")
                    if (olderFeedsArray.isNotEmpty()) {
                        for (data in olderFeedsArray) {
                            olderFeedsList.add(data.jsonObject)
                        }
                    }
                    // The own-profile branch does not check errorCode and appends the page to the
                    // running list. The other-user branch records errorCode in
                    // olderFeedResponseCode before appending.
                    if(requestForUserProfileFlag) {
                        _myOlderFeedsList.addAll(olderFeedsList)
                        _myAllFeedsList.addAll(olderFeedsList)
                        _myOlderFeedsRequestCompletedFlag.value = true
                    }else{
                        olderFeedResponseCode = Util.getIntFromJsData(response, "errorCode", -1)
                        _otherUserOlderFeedsList.addAll(olderFeedsList)
                        _otherUserFeedsList.addAll(olderFeedsList)
                        _otherUserOlderFeedsRequestCompletedFlag.value = true
                    }
                }
            },)
    }

    /**
     * Loads one older page for a discover tab, using the same filter as the tab's recent page,
     * after feedId. It sends no cancel first, but shares the tab's request tag, so a new recent
     * request for that tab drops it.
     */
    fun sendGetDiscoverOlderFeedsRequestToServer(feedId: String, requestType: String) {
        val olderFeedsList = ArrayList<JsonObject>()
        val feedFilterString = getDiscoverFeedsFilterString(requestType)
        apiController.postFeedRequest(path = "",
            params = mutableMapOf("cmd" to "getAllOlderFeeds", "feed_id" to feedId, "filter" to feedFilterString),
            requestType,
            completionHandler = {
                val response = Util.convertStringToJson(it)
                if (response != null && response.isNotEmpty()) {
                    val olderFeedsArray =
                        Util.getJsonArrayFromJsData(jsonData = response, key = "data")
                    if (olderFeedsArray.isNotEmpty()) {
                        for (data in olderFeedsArray) {
                            olderFeedsList.add(data.jsonObject)
                        }
                    }
                    // Replaces, rather than appends to, the tab's older list, so the screen must
                    // merge each page into its own display list before the next one arrives.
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

    /**
     * Follows a user. On errorCode 0 the data boolean is published for that user id; any other
     * code publishes false.
     */
    fun sendFollowUserRequestToServer(userId: String, userJson: JsonObject
    ) {
        apiController.postFeedRequest(path = "",
            params = mutableMapOf("cmd" to "followUser", "user_id" to userId),
            "followUser",
            completionHandler = {
                val response = Util.convertStringToJson(it)
                val status =
                    Util.getIntFromJsData(jsonData = response, key = "errorCode", -1)
                if (status == 0) {
                    val followResponse = Util.getBooleanFromJsonObject(
                        jsonObject = response,
                        key = "data"
                    )
                    _followUserResponse.value = mutableMapOf(userId to followResponse)
                    // Appends in place to the list the LiveData already holds, so observers are
                    // not notified of this add. If no following list has been loaded yet the value
                    // is null and nothing is added.
                    _userFollowingList.value?.add(userJson)
                    // The id is added on any errorCode 0 reply, even when data was false.
                    _myFollowingList.add(userId)
                } else {
                    _followUserResponse.value = mutableMapOf(userId to false)
                }
            },)
    }

    /**
     * Removes one follower. Only a reply with errorCode 0 and data true publishes true and drops
     * the follower's id from the cached list; every other outcome publishes false.
     */
    fun sendRemoveFollowerRequestToServer(followerId: String, userJson: JsonObject
    ) {
        apiController.postFeedRequest(path = "",
            params = mutableMapOf("cmd" to "removeFollower", "follower_id" to followerId),
            "removeFollower",
            completionHandler = {
                val response = Util.convertStringToJson(it)
                val status =
                    Util.getIntFromJsData(jsonData = response, key = "errorCode", -1)
                if (status == 0) {
                    val followResponse = Util.getBooleanFromJsonObject(
                        jsonObject = response,
                        key = "data"
                    )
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

    /**
     * Unfollows a user. Only errorCode 0 with data true publishes true and drops the id from the
     * cached following list.
     */
    fun sendUnfollowUserRequestToServer(userId: String, userJson: JsonObject
    ) {
        apiController.postFeedRequest(path = "",
            params = mutableMapOf("cmd" to "unFollowUser", "user_id" to userId),
            "followUser",
            completionHandler = {
                val response = Util.convertStringToJson(it)
                val status =
                    Util.getIntFromJsData(jsonData = response, key = "errorCode", -1)
                if (status == 0) {
                    val unFollowResponse = Util.getBooleanFromJsonObject(
                        jsonObject = response,
                        key = "data"
                    )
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

    /**
     * Loads the followers of userId. The cached id list is rebuilt only when userId is empty or
     * equals Util.feedUserId, so viewing someone else's followers does not overwrite the user's
     * own cache.
     */
    fun sendGetFollowersListRequestToServer(userId: String) {
        val followerList = ArrayList<JsonObject>()
        // Drop any pending followers request before sending a new one
        apiController.cancelRequest(requestTag = "getRecentFollowers")
        apiController.postFeedRequest(path = "",
            params = mutableMapOf("cmd" to "getRecentFollowers", "user_id" to userId),
            "getRecentFollowers",
            completionHandler = {
                val response = Util.convertStringToJson(it)
                val status =
                    Util.getIntFromJsData(jsonData = response, key = "errorCode", -1)
                if (status == 0) {
                    val followersArray =
                        Util.getJsonArrayFromJsData(jsonData = response, "data")
                    for (follower in followersArray) {
                        followerList.add(follower.jsonObject)
                    }
                    if (userId.isNotEmpty()) {
                        if (userId.contentEquals(Util.feedUserId)) {
                            updateMyFollowersList(followerList)
                        }
                    } else {
                        updateMyFollowersList(followerList)
                    }
                    // Publishes a new list instance.
                    _userFollowersList.value = followerList
                }
            },)
    }

    /**
     * Same as the plain followers request with a search string added. Both share the
     * getRecentFollowers tag, so each cancels the other's pending request.
     */
    fun sendGetFollowersListRequestToServerOnSearch(userId:String, searchText:String) {

        val followersData  = ArrayList<JsonObject>()
        apiController.cancelRequest("getRecentFollowers")
        apiController.postFeedRequest("", mutableMapOf("cmd" to "getRecentFollowers", "user_id" to userId, "search" to searchText), "getRecentFollowers" ) { data ->
            Log.d("aaaaaaaaaaaaaaaaaaaaaaaaa",data)
            val result = Util.convertStringToJson(data)
            if (Util.getIntFromJsData(result,"errorCode",-1) == 0) {
                val responseData  = Util.getJsonArrayFromJsData(result,"data")
                for (item in responseData){
                    val feedData = item.jsonObject
                    followersData.add(feedData)
                }

                // An empty userId counts as the current user. A non-empty id only refreshes the
                // cached list when it matches Util.feedUserId.
                if (userId.isNotEmpty()) {
                    if (userId.contentEquals(Util.feedUserId)) {
                        updateMyFollowersList(followersData)
                    }
                }
                else{
                    updateMyFollowersList(followersData)
                }

                _userFollowersList.value = followersData
            }
        }
    }

    /**
     * Replaces the cached follower ids with the user_id of each entry, in the order received.
     */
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
     * Both getters return the live cached lists, so a caller sees later follow, unfollow and
     * reload changes.
     */
    fun getMyFollowersList(): ArrayList<String> {
        return _myFollowersList
    }

    fun getMyFollowingList(): ArrayList<String> {
        return _myFollowingList
    }

    /**
     * Loads the accounts userId follows, under the getFollowingList tag, so a newer request of
     * either following kind cancels a pending one.
     */
    fun sendGetFollowingListRequestToServer(userId:String) {
        val followingData  = ArrayList<JsonObject>()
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
                    if (userId.contentEquals(Util.feedUserId)) {
                        updateMyFollowingList(followingData)
                    }
                }
                else{
                    updateMyFollowingList(followingData)
                }

                // Publishes a new list instance, which also replaces the list that follow
                // successes had been appending to.
                _userFollowingList.value = followingData
            }
        }
    }

    /**
     * Same as sendGetFollowingListRequestToServer with the search text added.
     */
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
                    if (userId.contentEquals(Util.feedUserId)) {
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

    /**
     * Shares a feed with a caption; the raw errorCode of every reply is published, so observers
     * must check it for 0.
     */
    fun sendShareFeedRequestToServer(feedId:String, caption:String) {
        apiController.postFeedRequest("", mutableMapOf("cmd" to "shareFeed", "feed_id" to feedId, "caption" to caption), "shareFeed") { data ->
            val result = Util.convertStringToJson(data)
            val errorCode = Util.getIntFromJsData(result,"errorCode",-1)
            _shareFeedSuccessCode.value = errorCode
        }
    }

    /**
     * Publishes the same errorCode on two holders, one read by the events screen and one by the
     * other screen.
     */
    fun sendShareEventAsFeedRequestToServer(eventID: String) {
        apiController.postFeedRequest("", mutableMapOf("cmd" to "shareEventAsFeed", "event_id" to eventID), "shareEventAsFeed") { data ->
            val result = Util.convertStringToJson(data)
            val errorCode = Util.getIntFromJsData(result,"errorCode",-1)
            _shareEventAsFeedSuccessCode.value = errorCode
            _shareEventAsFeedSuccessCodeForEventsScreen.value = errorCode

        }
    }

    /**
     * Loads the user's own profile and feeds. The feed list is emptied at once, and an earlier
     * pending profile request is cancelled first.
     */
    fun sendGetMyFeedProfileDataRequestToServer(source: String) {
        _myAllFeedsList.clear()

        val myFeedData  = ArrayList<JsonObject>()

        apiController.cancelRequest("getMyProfileData")
        apiController.postFeedRequest("", mutableMapOf("cmd" to "getMyProfileData", "type" to "S"), "getMyProfileData") { data ->
            var result = Util.convertStringToJson(data)
            if (Util.getIntFromJsData(result,"errorCode",-1) == 0) {
                // The user id is stored before anything else is checked, so getUserId returns it
                // even when user_info holds no other data.
                _userId = Util.getStringFromJsData(result, arrayListOf("data","user_info","_id"), "")
                val responseData  = Util.getJsonObjectFromJsData(result, arrayListOf("data","user_info"))
                // Feeds are read only when user_info is non-empty; otherwise the list stays empty.
                if (!responseData.isEmpty()) {
                    val allFeedData  = Util.getJsonArrayFromJsData(result, arrayListOf("data","feed_info"))
                    for (feedData in allFeedData) {
                        myFeedData.add(feedData.jsonObject)
                    }
                }
                _myAllFeedsList.addAll(myFeedData)

                // The same reply goes to refreshFollowingCount when called with source
                // "sourceFromFollowing", and to myProfileData otherwise, so the profile screen is
                // not redrawn by a refresh started from the following screen.
                if(source == "sourceFromFollowing") {
                    _refreshFollowingCount.value = result
                } else {
                    _myProfileData.value = result
                }
            }
        }
    }

    /**
     * Loads another user's profile, cancelling an earlier pending one first. The feeds are not
     * filled from this reply; a screen supplies them through setOtherUserFeedsList.
     */
    fun sendGetUserFeedProfileDataRequestToServer(userId: String) {
        // Cleared at once, so a profile shown next does not briefly list the previous user's
        // feeds.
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
     * Replaces the other-user feed list with the caller's elements, whereas
     * updateOtherUserFeedsList below appends to it.
     */
    fun setOtherUserFeedsList(feedsList : ArrayList<JsonObject>) {
        _otherUserFeedsList.clear()
        _otherUserFeedsList.addAll(feedsList)
    }
    fun setMyFeedsList(feedsList : ArrayList<JsonObject>) {
        _myAllFeedsList.clear()
        _myAllFeedsList.addAll(feedsList)
    }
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

    /**
     * Returns the same MutableLiveData as myProfileData, writable by the caller.
     */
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

    /**
     * Called when the ViewModel's owner is finished for good.
     */
    override fun onCleared() {
        super.onCleared()
        // Stops the notification loop, since the pending Runnable would otherwise keep firing and
        // holding this ViewModel after its owner is gone.
        _mDelayHandler?.removeCallbacks(mRunnable)
    }
}
