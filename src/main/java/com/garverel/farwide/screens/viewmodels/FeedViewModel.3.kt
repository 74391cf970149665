package com.garverel.farwide.screens.viewmodels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.garverel.farwide.BackendAPIController
import com.garverel.farwide.BackendApiHandler
import com.garverel.farwide.BackendServiceInterface
import kotlinx.serialization.json.JsonObject
import timber.log.Timber

/**
 * Holds feed, discover, profile, group and event state in one ViewModel. As with any ViewModel, it
 * outlives configuration changes, so values held here survive rotation. Most private
 * MutableLiveData fields are paired with a read-only LiveData of the same name without the
 * underscore, so observers can read but not write; the exceptions are noted where they are
 * declared.
 */
class FeedViewModel : ViewModel() {

    /**
     * Runnable variables and Constants to fetch notifications periodically
     */
    private lateinit var mRunnable: Runnable
    /**
     * Delay between notification fetches. Read as milliseconds, 60000 is 60 seconds.
     */
    private val _REQUEST_DELAY: Long = 60000

    /**
     * Read by mRunnable on every run; starts false.
     */
    private var _fetchingNotifications: Boolean = false

    /**
     * These click flags and user ids have no initial value, so an observer gets nothing until the
     * first set.
     */
    private val _clickedUserForInvitesPage = MutableLiveData<Boolean>()
    val clickedUserForInvitesPage: LiveData<Boolean> = _clickedUserForInvitesPage
    private val _clickedUserForMyGrpReqPage = MutableLiveData<Boolean>()
    val clickedUserForMyGrpReqPage: LiveData<Boolean> = _clickedUserForMyGrpReqPage
    private val _clickedUserForGrpInviteMem = MutableLiveData<Boolean>()
    val clickedUserForGrpInviteMem: LiveData<Boolean> = _clickedUserForGrpInviteMem
    private val _clickedUserForGroupReqPage = MutableLiveData<Boolean>()
    val clickedUserForGroupReqPage: LiveData<Boolean> = _clickedUserForGroupReqPage
    private val _clickedUserForGroupMemPage = MutableLiveData<Boolean>()
    val clickedUserForGroupMemPage: LiveData<Boolean> = _clickedUserForGroupMemPage
    private val _clickedUserForEventMem = MutableLiveData<Boolean>()
    val clickedUserForEventMem: LiveData<Boolean> = _clickedUserForEventMem
    private val _clickedUserFromFollowingWithUserID = MutableLiveData<String>()
    val clickedUserFromFollowingWithUserID: LiveData<String> = _clickedUserFromFollowingWithUserID
    private val _clickedUserFromeventDetailsWithUserID = MutableLiveData<String>()
    val clickedUserFromeventDetailsWithUserID: LiveData<String> =
        _clickedUserFromeventDetailsWithUserID


    /** Banner Notification Information Containers - json data received with push notification */
    private var _prevNfNotification: JsonObject = JsonObject(emptyMap())
    private var _prevFeedId: String = ""

    /** Necessary Live Data Variables to pass data between fragments and activities */
    private val _initAddNewPost = MutableLiveData(false)

    /**
     * Starting at false means a new observer is called at once with false. LiveData also
     * re-delivers its last value to each new observer, so a flag left true fires again when a
     * screen re-observes, for example after rotation, until it is set back to false.
     */
    private val _initNotificationsView = MutableLiveData(false)
    val initNotificationsView: LiveData<Boolean> = _initNotificationsView

    private val _initFeedDetailView = MutableLiveData(false)
    val initFeedDetailView: LiveData<Boolean> = _initFeedDetailView

    private var _goingAndInterestedCountsEevent = MutableLiveData<String>()

    private val _attachEventMemAdapter = MutableLiveData(false)
    val attachEventMemAdapter: LiveData<Boolean> = _attachEventMemAdapter

    private val _resetEventMemData = MutableLiveData(false)
    val resetEventMemData: LiveData<Boolean> = _resetEventMemData

    private val _initGroupFeedDeepLinkFlag = MutableLiveData(false)
    val initGroupFeedDeepLinkFlag: LiveData<Boolean> = _initGroupFeedDeepLinkFlag

    private val _initFollowerView = MutableLiveData(false)
    val initFollowerView: LiveData<Boolean> = _initFollowerView

    private val _initClearSearchText = MutableLiveData(false)
    val initClearSearchText: LiveData<Boolean> = _initClearSearchText

    private val _initFollowingView = MutableLiveData(false)
    val initFollowingView: LiveData<Boolean> = _initFollowingView

    private val _shoeAddPostBtn = MutableLiveData(false)
    val shoeAddPostBtn: LiveData<Boolean> = _shoeAddPostBtn

    private val _userGroupsInfoReceivedFlag = MutableLiveData(false)
    val userGroupsInfoReceivedFlag: LiveData<Boolean> = _userGroupsInfoReceivedFlag

    private val _goingEventMembersFlag = MutableLiveData(false)
    val goingEventMembersFlag: LiveData<Boolean> = _goingEventMembersFlag

    private val _goingOlderEventMembersFlag = MutableLiveData(false)
    val goingOlderEventMembersFlag: LiveData<Boolean> = _goingOlderEventMembersFlag

    private val _goingInterestedEventMembersFlag = MutableLiveData(false)
    val goingInterestedEventMembersFlag: LiveData<Boolean> = _goingInterestedEventMembersFlag

    private val _interestedEventMembersFlag = MutableLiveData(false)
    val interestedEventMembersFlag: LiveData<Boolean> = _interestedEventMembersFlag


    private val _getEventDataFlag = MutableLiveData(false)
    val getEventDataFlag: LiveData<Boolean> = _getEventDataFlag

    private val _getFeedClickedFlag = MutableLiveData(false)
    val getFeedClickedFlag: LiveData<Boolean> = _getFeedClickedFlag

    private val _groupInfoReceivedFlag = MutableLiveData(false)
    val groupInfoReceivedFlag: LiveData<Boolean> = _groupInfoReceivedFlag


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


    private val _newFeedNotificationReceived = MutableLiveData(false)
    val newFeedNotificationReceived: LiveData<Boolean> = _newFeedNotificationReceived

    private val _newFollowerNotificationReceived = MutableLiveData(false)
    val newFollowerNotificationReceived: LiveData<Boolean> = _newFollowerNotificationReceived

    /**
     * No initial value, so observers are not called and value reads null until the first set. This
     * differs from the flags created with false, which notify a new observer immediately.
     */
    private val _feedNotificationsRequestCompletedFlag = MutableLiveData<Boolean>()
    val feedNotificationsRequestCompletedFlag: LiveData<Boolean> =
        _feedNotificationsRequestCompletedFlag

    /** Latest notification feed card json to showcase it on banner and notification item on tray */
    private val _associatedAreCardJsForNewFeed = MutableLiveData<JsonObject>(JsonObject(emptyMap()))


    /** Feed ID and list used to show all likes of a feed */

    private val _feedIdForLikesList = MutableLiveData<String>("")

    private val _feedLikesList = MutableLiveData<ArrayList<JsonObject>>(ArrayList())

    private val _showFeedLikesList = MutableLiveData(false)

    private val _feedImagesList = MutableLiveData(ArrayList<String>())
    private val _feedMediaList = MutableLiveData(ArrayList<JsonObject>())

    /** To display feeds of either an area or a fish on discover screen */
    private val _areaFeedsList = MutableLiveData<ArrayList<JsonObject>>(ArrayList())
    /**
     * Observers receive the ArrayList instance itself. Changing that list in place notifies no
     * observer; only setting or posting the LiveData does.
     */
    val areaFeedsList: LiveData<ArrayList<JsonObject>> = _areaFeedsList

    private val _allLikesListRequestCompletedFlag = MutableLiveData<Boolean>()
    val allLikesListRequestCompletedFlag: LiveData<Boolean> = _allLikesListRequestCompletedFlag

    /** To update likes count on discover and my feed after successfull like call through ViewModel*/
    private val _updateLikesCountonOtherScreensFromHomeScreen = MutableLiveData<JsonObject>()
    val updateLikesCountonOtherScreensFromHomeScreen: LiveData<JsonObject> =
        _updateLikesCountonOtherScreensFromHomeScreen

    //      Flags for update recycler view data on discover screen
    private val _discoverAllFeedsRequestCompletedFlag = MutableLiveData<Boolean>()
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

    private val _initRecyclerNotifyDataSetChangedFlag = MutableLiveData<Boolean>()
    val initRecyclerNotifyDataSetChangedFlag: LiveData<Boolean> =
        _initRecyclerNotifyDataSetChangedFlag

    private val _discoverNearMeOlderFeedsRequestCompletedFlag = MutableLiveData<Boolean>()
    val discoverNearMeOlderFeedsRequestCompletedFlag: LiveData<Boolean> =
        _discoverNearMeOlderFeedsRequestCompletedFlag

    private val _backToGroupDetailsFlag = MutableLiveData<Boolean>()
    val backToGroupDetailsFlag: LiveData<Boolean> = _backToGroupDetailsFlag


    //Feed details data container
    private var _feedDetailData: JsonObject = JsonObject(emptyMap())

    /**
     * Data containers for Discover page
     */

    /** Recent data */
    private lateinit var _discoverAllFeedsList: ArrayList<JsonObject>
    private lateinit var _discoverFwTvFeedsList: ArrayList<JsonObject>
    private lateinit var _discoverHuntingFeedsList: ArrayList<JsonObject>
    private lateinit var _discoverFishingFeedsList: ArrayList<JsonObject>
    private lateinit var _discoverMyFollowsFeedsList: ArrayList<JsonObject>
    private lateinit var _discoverNearMeFeedsList: ArrayList<JsonObject>
    /** Older Data */
    private lateinit var _discoverAllOlderFeedsList: ArrayList<JsonObject>
    private lateinit var _discoverFwTvOlderFeedsList: ArrayList<JsonObject>
    private lateinit var _discoverHuntingOlderFeedsList: ArrayList<JsonObject>
    private lateinit var _discoverFishingOlderFeedsList: ArrayList<JsonObject>
    private lateinit var _discoverMyFollowsOlderFeedsList: ArrayList<JsonObject>
    private lateinit var _discoverNearMeOlderFeedsList: ArrayList<JsonObject>
    /**  Container to hold all re-requested feeds so we can update recycler view list with this container. */
    private lateinit var _myOlderFeedsList: ArrayList<JsonObject>


    /** MyFeeds (Myallfeeds, myolderfeeds) */
    private lateinit var _myAllFeedsList: ArrayList<JsonObject>

    private lateinit var _otherUserOlderFeedsList: ArrayList<JsonObject>

    /**
     * Public and mutable, so other classes can set the clicked area directly. areaInfoJson is a
     * read-only view of the same object.
     */
    val _clickedAreaInfoJson = MutableLiveData<JsonObject>()
    val areaInfoJson: LiveData<JsonObject> = _clickedAreaInfoJson


    /**
     * View Model Variables related to My Feeds, used when user click on his/her own profile pic and myfeed menu item.
     */
    private val _myProfileData = MutableLiveData<JsonObject>(JsonObject(emptyMap()))
    val myProfileData: LiveData<JsonObject> = _myProfileData

    private val _myOlderFeedsRequestCompletedFlag = MutableLiveData<Boolean>()
    val myOlderFeedsRequestCompletedFlag: LiveData<Boolean> = _myOlderFeedsRequestCompletedFlag

    private val _noMyFeedsFound = MutableLiveData<Boolean>()
    val noMyFeedsFound: LiveData<Boolean> = _noMyFeedsFound

    /**
     *  View Model Variables related to UserProfile details fetching from server
     */
    private val _otherUserProfileData = MutableLiveData<JsonObject>(JsonObject(emptyMap()))
    val otherUserProfileData: LiveData<JsonObject> = _otherUserProfileData

    private val _profileData = MutableLiveData<Boolean>()

    /**
     *  View Model Variables related to UserFeeds details fetching from server
     */
    private lateinit var _otherUserFeedsList: ArrayList<JsonObject>
    private val _otherUserOlderFeedsRequestCompletedFlag = MutableLiveData<Boolean>()
    val otherUserOlderFeedsRequestCompletedFlag: LiveData<Boolean> =
        _otherUserOlderFeedsRequestCompletedFlag

    private lateinit var _discoverFeedsList: ArrayList<JsonObject>


    /**
     *  View Model Variables related to feed details fetching from server
     */
    private val _feedCommentData = ArrayList<JsonObject>()


    /**
     *  View Model Variables for showing user /following followers on recycler view dialog (Unlarachy overlay)
     */
    //User Follows containers
    private val _myFollowersList = ArrayList<JsonObject>()
    /**
     * The references are fixed, but the contents change in place and no observer is told.
     */
    private val _myFollowingList = ArrayList<JsonObject>()

    //User followers and following containers === to display on Unlarchy menu
    private val _userFollowersList = MutableLiveData<ArrayList<JsonObject>>(ArrayList())
    /**
     * As with areaFeedsList, edits made in place to these lists reach no observer until the
     * LiveData is set again.
     */
    val userFollowersList: LiveData<ArrayList<JsonObject>> = _userFollowersList
    private val _userFollowingList = MutableLiveData<ArrayList<JsonObject>>(ArrayList())
    val userFollowingList: LiveData<ArrayList<JsonObject>> = _userFollowingList

    private val _followUserResponse = MutableLiveData<JsonObject>()
    val followUserResponse: LiveData<JsonObject> = _followUserResponse

    private val _unfollowUserResponse = MutableLiveData<JsonObject>()
    private val _removeFollowerResponse = MutableLiveData<JsonObject>()
    val unfollowUserResponse: LiveData<JsonObject> = _unfollowUserResponse
    val removeFollowerResponse: LiveData<JsonObject> = _removeFollowerResponse


    /**
     *  View Model Variables for showing events for user including timeline and older feeds
     */

    private val _recentTimelineFeedRequestCompletedFlag = MutableLiveData<Boolean>()
    val recentTimeFeedRequestCompletedFlag: LiveData<Boolean> =
        _recentTimelineFeedRequestCompletedFlag

    private val _recentSuggesstedEventsReqCompleteFlag = MutableLiveData<Boolean>()
    val recentSuggesstedEventsReqCompleteFlag: LiveData<Boolean> =
        _recentSuggesstedEventsReqCompleteFlag

    private val _rejectInviteeRequestRequestCompletedFlag = MutableLiveData<Boolean>()
    val rejectInviteeRequestRequestCompletedFlag: LiveData<Boolean> =
        _rejectInviteeRequestRequestCompletedFlag

    private val _refreshFollowingCount = MutableLiveData<Boolean>()
    val refreshFollowingCount: LiveData<Boolean> = _refreshFollowingCount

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
    val olderPendingMemberRequestCompletedFlag: LiveData<Boolean> =
        _olderPendingMemberRequestCompletedFlag

    private val _olderTimelineFeedRequestCompletedFlag = MutableLiveData<Boolean>()
    val olderTimelineFeedRequestCompletedFlag: LiveData<Boolean> =
        _olderTimelineFeedRequestCompletedFlag

    private val _getFeedCommentsRequestCompletedFlag = MutableLiveData<Boolean>()
    val getFeedCommentsRequestCompletedFlag: LiveData<Boolean> =
        _getFeedCommentsRequestCompletedFlag

    private val _getFeedDetailsRequestCompletedFlag = MutableLiveData<Boolean>()
    val getFeedDetailsRequestCompletedFlag: LiveData<Boolean> =
        _getFeedDetailsRequestCompletedFlag

    private val _feedDetailsRequestForCommentsCompletedFlag = MutableLiveData<Boolean>()
    val feedDetailsRequestForCommentsCompletedFlag: LiveData<Boolean> =
        _feedDetailsRequestForCommentsCompletedFlag


    /**
     *  My Groups data containers
     */

    //selected group information holder
    private var _selectedGroupInfo = ""
    /**
     * A var. selectedGroupInviteLink captured the instance held here at construction, so assigning
     * a new MutableLiveData to this field would leave observers on the old one. Updates must go
     * through value or postValue.
     */
    private var _selectedGroupInviteLink = MutableLiveData<String>()
    val selectedGroupInviteLink: LiveData<String> = _selectedGroupInviteLink

    //navigation drawer and overlay view visibility controls
    private var _hideOverlayFlag = MutableLiveData<Boolean>(false)
    /**
     * Bound to the instance _hideOverlayFlag held at construction. Reassigning that var would not
     * reach observers of this one.
     */
    val hideOverlayFlag: LiveData<Boolean> = _hideOverlayFlag


    /**
     * A new handler and controller are created for each FeedViewModel instance.
     */
    private var service: BackendServiceInterface = BackendApiHandler()
    /**
     * Must stay declared after service, because property initializers run top to bottom and this
     * one reads service.
     */
    private var apiController: BackendAPIController = BackendAPIController(service)

    private var _userId: String = ""
    private var _userIdForFollowerFollowing: String = ""
    private var _userNameForFollowerFollowing: String = ""

    private var _recentFeedId: String = ""  //sent to server to fetch most recent follow feeds
    private var _recentGroupFeedId: String = ""   //sent to server to fetch most recent BY GROUP feed

    private var _recentSelectedFeedId: String = ""

    /**
     * Paging ids are plain vars, so changing one notifies no observer.
     */
    private var _recentUserGroupInfoId: String = ""
    private var _recentInviteId: String = ""
    private var _olderInviteId: String = ""
    private var _oldestFeed: String = ""
    private var _oldestGroupFeed: String = ""
    private var _oldestSuggesstion: String = ""
    private var _recentSuggession: String = ""
    private var _recentMemberInvite: String = ""
    private var _recentPendingReq: String = ""
    private var _olderPendingReq: String = ""

    /**
     * -1 until a clicked position is stored. List positions start at 0, so -1 never names an item.
     */
    private val _clickedMyFeedPos = MutableLiveData<Int>(-1)

    private val _clickedUserFeedPos = MutableLiveData<Int>(-1)

    private val _clickedDiscoverFeedPos = MutableLiveData<Int>(-1)

    //Needed to initialize content contents tab layout fragment and also to collect tab position info
    private val _selectedTabIndex = MutableLiveData<Int>(-1)
    /**
     * Exposed as MutableLiveData rather than LiveData, so any holder of the ViewModel can set the
     * tab index directly. It is -1 until a tab position is stored; real positions start at 0.
     */
    val selectedTabIndex: MutableLiveData<Int> = _selectedTabIndex

    private val _clickedUserForUserFeedsPage = MutableLiveData<Boolean>()
    val clickedUserForUserFeedsPage: LiveData<Boolean> = _clickedUserForUserFeedsPage

    private val _clickedFromGroupDetailsToUserProf = MutableLiveData<Boolean>()
    val clickedFromGroupDetailsToUserProf: LiveData<Boolean> = _clickedFromGroupDetailsToUserProf

    private val _BackToHomeFromLikesList = MutableLiveData<Boolean>(false)
    val BackToHomeFromLikesList: LiveData<Boolean> = _BackToHomeFromLikesList

    private val _backToCommentsFromLikesListCompletedFlag = MutableLiveData<Boolean>()
    val backToCommentsFromLikesListCompletedFlag: LiveData<Boolean> =
        _backToCommentsFromLikesListCompletedFlag

    private val _sourceHomeToLikesList = MutableLiveData<Boolean>(false)
    val sourceHomeToLikesList: LiveData<Boolean> = _sourceHomeToLikesList


    //region MainNavigation

    /** To store timeline feeds data */
    private lateinit var _recentTimelineFeedsList: ArrayList<JsonObject>

    private lateinit var _UserEventDataList: ArrayList<JsonObject>
    /**
     * A lateinit String, which is allowed because String is not a primitive type. init sets it, so
     * it is never read uninitialized.
     */
    private lateinit var _recentSuggEventsList: String

    /**
     *  User Notifications container, init in ViewModel init block
     */
    private lateinit var _notificationsList: ArrayList<JsonObject>

    /** To store timeline feeds for SELECTED GROUP */
    private lateinit var _recentSelectedgroupFeedsList: ArrayList<JsonObject>

    /** To store user group mappings */
    private lateinit var _userGroupMappingList: ArrayList<JsonObject>

    private lateinit var _olderTimelineFeedsList: ArrayList<JsonObject>

    //Used to find out the location of user when uploading new feed
    var _newFeedLocationString: String = ""
    /**
     * Public plain vars, not LiveData. Setting them notifies no one, so readers get only the value
     * current when they read.
     */
    var _recentSuggessionsStringResult: String = ""
    var _recentMembersToInviteResult: String = ""
    var _recentPendingReqStringResult: String = ""

    /** To store data for comments view activity */
    private var _feedJsonForViewComments: JsonObject = JsonObject(emptyMap())
    /**
     * These three are vars exposed through the vals below, which keep the instances held at
     * construction. Change them through value, not by reassigning the field.
     */
    private var _feedToDelete = MutableLiveData<JsonObject>()
    private var _feedToDisableComments = MutableLiveData<JsonObject>()
    private var _feedToEnableComments = MutableLiveData<JsonObject>()
    val feedToEnableComments: LiveData<JsonObject> = _feedToEnableComments
    val feedToDelete: LiveData<JsonObject> = _feedToDelete
    val feedToDisableComments: LiveData<JsonObject> = _feedToDisableComments

    /**
     * Same rule as the feed vars above: reportFeedStatusFlag keeps the instance held at
     * construction.
     */
    private var _reportFeedStatusFlag = MutableLiveData<Int>()
    val reportFeedStatusFlag: LiveData<Int> = _reportFeedStatusFlag

    /** Show New Notification Indicator shown in form of red circle on notifications Icon */
    private var _newNotificationCount = MutableLiveData(0)
    /**
     * Starts at 0, so an observer is called with 0 at once. The exposed LiveData is bound to the
     * instance held at construction.
     */
    val newNotificationCount: LiveData<Int> = _newNotificationCount


    //endregion

    private val _shareFeedSuccessCode = MutableLiveData<Boolean>()
    val shareFeedSuccessCode: LiveData<Boolean> = _shareFeedSuccessCode

    private val _shareEventAsFeedSuccessCode = MutableLiveData<String>()
    val shareEventAsFeedSuccessCode: LiveData<String> = _shareEventAsFeedSuccessCode

    private val _shareEventAsFeedSuccessCodeForEventsScreen = MutableLiveData<String>()
    val shareEventAsFeedSuccessCodeForEventsScreen: LiveData<String> =
        _shareEventAsFeedSuccessCodeForEventsScreen

    //CreateGroup Live Variables
    private val _initCreateGroup = MutableLiveData(false)
    val initCreateGroup: LiveData<Boolean> = _initCreateGroup

    private val _removeFromGroupResponse = MutableLiveData(false)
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


    private val _initAttachRecyclerView = MutableLiveData<Boolean>(false)
    val initAttachRecyclerView: LiveData<Boolean> = _initAttachRecyclerView

    //GroupView Model Variables
    private val _initViewAllComments = MutableLiveData(false)
    val initViewAllComments: LiveData<Boolean> = _initViewAllComments

    private val _sourecBackCommentToHome = MutableLiveData(false)
    val sourecBackCommentToHome: LiveData<Boolean> = _sourecBackCommentToHome

    private val _initSelectedGroupInfo = MutableLiveData(false)
    val initSelectedGroupInfo: LiveData<Boolean> = _initSelectedGroupInfo

    private val _initRecentGroupMembers = MutableLiveData(false)
    val initRecentGroupMembers: LiveData<Boolean> = _initRecentGroupMembers

    /**
     * Public and mutable, so code outside the ViewModel can set or clear this flag.
     * clearFollowersFollowings reads the same instance.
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
    val initRecentPendingReq: LiveData<Boolean> = _initRecentPendingReq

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

    private val _initFromChooseGroupScreen = MutableLiveData("")
    val initFromChooseGroupScreen: LiveData<String> = _initFromChooseGroupScreen

    private val _initUserGroupMapping = MutableLiveData(false)
    val initUserGroupMapping: LiveData<Boolean> = _initUserGroupMapping

    /** "init---" tags to initialize first fragment when user clicks on feed or a group on invitations page */

    private val _initInvitatiosnGroupClick = MutableLiveData(false)
    val initInvitatiosnGroupClick: LiveData<Boolean> = _initInvitatiosnGroupClick

    private val _initInvitatiosnDetailsClick = MutableLiveData("")
    val initInvitatiosnDetailsClick: LiveData<String> = _initInvitatiosnDetailsClick

    private val _initGroupRelationType = MutableLiveData("")
    val initGroupRelationType: LiveData<String> = _initGroupRelationType

    private val _initGroupRequests = MutableLiveData("")
    val initGroupRequests: LiveData<String> = _initGroupRequests

    /** "-----init" tags to initialize first fragment when user clicks on feed or a group on invitations page */

    //Live data variables for eligible sharing screens
    private val _isAddPostForGroup = MutableLiveData<String>("")
    val isAddPostForGroup: LiveData<String> = _isAddPostForGroup


    private val _recentGroupSearchRequestCompletedFlag = MutableLiveData<Boolean>()
    val recentGroupSearchRequestCompletedFlag: LiveData<Boolean> =
        _recentGroupSearchRequestCompletedFlag

    private val _stopExoPlayer = MutableLiveData<Boolean>()
    val stopExoPlayer: LiveData<Boolean> = _stopExoPlayer


    //Flags
    private val _recentAllGroupMembersRequestCompletedFlag = MutableLiveData<Boolean>()
    val recentAllGroupMembersRequestCompletedFlag: LiveData<Boolean> =
        _recentAllGroupMembersRequestCompletedFlag

    private val _getPendingGroupActivitiesRequestCompletedFlag = MutableLiveData<Boolean>()
    val getPendingGroupActivitiesRequestCompletedFlag: LiveData<Boolean> =
        _getPendingGroupActivitiesRequestCompletedFlag

    private val _joinGroupRequestCompletedFlag = MutableLiveData<Boolean>()
    val joinGroupRequestCompletedFlag: LiveData<Boolean> =
        _joinGroupRequestCompletedFlag

    /** Flags to control pagination */
    private val _olderGroupSearchRequestCompletedFlag = MutableLiveData<Boolean>()
    val olderGroupSearchRequestCompletedFlag: LiveData<Boolean> =
        _olderGroupSearchRequestCompletedFlag


    private val _recentGroupActivityFeedRequestCompletedFlag = MutableLiveData<Boolean>()
    val recenGroupActFeedRequestCompletedFlag: LiveData<Boolean> =
        _recentGroupActivityFeedRequestCompletedFlag


    private val _olderGroupActivityFeedRequestCompletedFlag = MutableLiveData<Boolean>()
    val olderGroupActFeedRequestCompletedFlag: LiveData<Boolean> =
        _olderGroupActivityFeedRequestCompletedFlag


    private val _olderSuggessionsRequestCompletedFlag = MutableLiveData<Boolean>()
    val olderSuggessionsRequestCompletedFlag: LiveData<Boolean> =
        _olderSuggessionsRequestCompletedFlag

    private val _recentSuggessionsRequestCompletedFlag = MutableLiveData<Boolean>()
    val recentSuggessionsFeedRequestCompletedFlag: LiveData<Boolean> =
        _recentSuggessionsRequestCompletedFlag


    private val _recentMembersToInviteRequestCompletedFlag = MutableLiveData<Boolean>()
    val recentMembersToInviteRequestCompletedFlag: LiveData<Boolean> =
        _recentMembersToInviteRequestCompletedFlag


    private val _recentPendingReqRequestCompletedFlag = MutableLiveData<Boolean>()
    val recentPendingReqRequestCompletedFlag: LiveData<Boolean> =
        _recentPendingReqRequestCompletedFlag


    private val _userPendingGroupActivitiesRequestCompletedFlag = MutableLiveData<Boolean>()
    val userPendingGroupActivitiesRequestCompletedFlag: LiveData<Boolean> =
        _userPendingGroupActivitiesRequestCompletedFlag

    private lateinit var _olderGroupActivityFeedsList: ArrayList<JsonObject>
    private lateinit var _olderSuggessionsList: ArrayList<JsonObject>
    private lateinit var _recentSuggessionsList: ArrayList<JsonObject>
    private lateinit var _recentMembersToInviteList: ArrayList<JsonObject>
    private lateinit var _recentPendingReqList: ArrayList<JsonObject>
    private lateinit var _userPendingGroupActivitiesList: ArrayList<JsonObject>
    /**
     * Not lateinit and has no initializer. Kotlin accepts this only because init assigns it on
     * every path, so that assignment must stay unconditional.
     */
    private var _olderPendingReqList: ArrayList<JsonObject>


    /** Recent */
    private lateinit var _recentGroupActivityFeedsList: ArrayList<JsonObject>

    private lateinit var _getUserJoinedGroupInfoList: ArrayList<JsonObject>


    private lateinit var _getEventGoingMembersList: ArrayList<JsonObject>
    private lateinit var _getEventGoingOlderMembersList: ArrayList<JsonObject>
    private lateinit var _getEventInterestedOlderMembersList: ArrayList<JsonObject>
    private lateinit var _getEventInterestedMembersList: ArrayList<JsonObject>

    private val _getEventDataList = MutableLiveData<JsonObject>()

    val getEventDataList: LiveData<JsonObject> = _getEventDataList

    /** Json Arrays to hold responsed received from server */
    private lateinit var _getUserOwnedGroupInfoList: ArrayList<JsonObject>
    private lateinit var _recentInviteList: ArrayList<JsonObject>
    private lateinit var _olderInviteList: ArrayList<JsonObject>
    private lateinit var _recentGroupsList: ArrayList<JsonObject>
    /**
     * The lateinit Strings here and below are given their first value in init, alongside the
     * lists.
     */
    private lateinit var _recentGroupSuggJson: String
    private lateinit var _recentGroupsMembers: ArrayList<JsonObject>
    private lateinit var _getPendingGroupActivities: ArrayList<JsonObject>
    private lateinit var _olderGroupsList: ArrayList<JsonObject>
    private lateinit var _olderGroupSuggJson: String

    /**
     * Declared after every property, so it runs after all the initializers above. It gives each
     * lateinit container its first value. Reading one of them before this point would throw
     * UninitializedPropertyAccessException.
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
            // While _fetchingNotifications is true, a run sends nothing. The flag starts false, so
            // the first run always sends.
            if (!_fetchingNotifications) {
                // _recentFeedId is read each time the runnable runs, not when the runnable was
                // built, so the request uses the value stored most recently.
                sendGetUserNotificationsRequestToServer(_recentFeedId)
            }
            // Logged on every run, including runs that skipped the request above.
            Timber.e("Fetch notification request sent to server")
        }


    }


}
