package com.garverel.farwide.screens.viewmodels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Screen state shared between feed, group, event and profile screens. Because it is a ViewModel it
 * outlives configuration changes, so every value below survives rotation and is redelivered to
 * observers that attach again.
 */
class FeedViewModel : ViewModel() {

    /**
     * Plain field rather than LiveData, so changes reach no observer. Readers see only the value
     * current at the time they read it.
     */
    private var joinedGroupStatus: Boolean
    /**
     * Boolean LiveData here is sticky: a new observer receives the last value at once. A `true`
     * set once will fire again when a fragment re-subscribes unless the value is changed back.
     */
    val initNotificationsView: LiveData<Boolean>
    val initFeedDetailView: LiveData<Boolean>
    val attachEventMemAdapter: LiveData<Boolean>
    val resetEventMemData: LiveData<Boolean>
    val initGroupFeedDeepLinkFlag: LiveData<Boolean>
    val initFollowerView: LiveData<Boolean>
    val initClearSearchText: LiveData<Boolean>
    val initFollowingView: LiveData<Boolean>
    val shoeAddPostBtn: LiveData<Boolean>
    val userGroupsInfoReceivedFlag: LiveData<Boolean>
    val goingEventMembersFlag: LiveData<Boolean>
    val goingOlderEventMembersFlag: LiveData<Boolean>
    val goingInterestedEventMembersFlag: LiveData<Boolean>
    val interestedEventMembersFlag: LiveData<Boolean>
    val getEventDataFlag: LiveData<Boolean>
    val getFeedClickedFlag: LiveData<Boolean>
    val groupInfoReceivedFlag: LiveData<Boolean>
    val sourceFromUserScreen: LiveData<Boolean>
    val sourceFromCommentsToUserScreen: LiveData<Boolean>
    val sourceFromDetailsToCommentsScreen: LiveData<Boolean>
    val sourceFromFollowingsToUserScreen: LiveData<Boolean>
    val sourceFromCommentsToLikesCountScreen: LiveData<Boolean>
    val sourceFromCommentsToFollowScreen: LiveData<Boolean>
    val userGroupMappingFlag: LiveData<Boolean>
    val newFeedNotificationReceived: LiveData<Boolean>
    val newFollowerNotificationReceived: LiveData<Boolean>
    val feedNotificationsRequestCompletedFlag: LiveData<Boolean>
    /**
     * Exposed as read-only LiveData, but the ArrayList inside is mutable. Changing it in place
     * does not notify observers; only setting a new value does.
     */
    val areaFeedsList: LiveData<ArrayList<JsonObject>>
    val allLikesListRequestCompletedFlag: LiveData<Boolean>
    val updateLikesCountonOtherScreensFromHomeScreen: LiveData<JsonObject>
    val discoverAllFeedsRequestCompletedFlag: LiveData<Boolean>
    val discoverFwTvFeedsRequestCompletedFlag: LiveData<Boolean>
    val discoverHuntingFeedsRequestCompletedFlag: LiveData<Boolean>
    val discoverFishingFeedsRequestCompletedFlag: LiveData<Boolean>
    val discoverMyFollowsFeedsRequestCompletedFlag: LiveData<Boolean>
    val discoverNearMeFeedsRequestCompletedFlag: LiveData<Boolean>
    val discoverAllOlderFeedsRequestCompletedFlag: LiveData<Boolean>
    val discoverFwTvOlderFeedsRequestCompletedFlag: LiveData<Boolean>
    val discoverHuntingOlderFeedsRequestCompletedFlag: LiveData<Boolean>
    val discoverFishingOlderFeedsRequestCompletedFlag: LiveData<Boolean>
    val discoverMyFollowsOlderFeedsRequestCompletedFlag: LiveData<Boolean>
    val initRecyclerNotifyDataSetChangedFlag: LiveData<Boolean>
    val discoverNearMeOlderFeedsRequestCompletedFlag: LiveData<Boolean>
    val backToGroupDetailsFlag: LiveData<Boolean>
    val areaInfoJson: LiveData<JsonObject>
    /**
     * Stored outside LiveData, so screens must read it after it is set. Nothing signals when it
     * changes.
     */
    private var _feedDetailData: JsonObject
    val myProfileData: LiveData<JsonObject>
    val myOlderFeedsRequestCompletedFlag: LiveData<Boolean>
    val noMyFeedsFound: LiveData<Boolean>
    val otherUserProfileData: LiveData<JsonObject>
    private var _otherUserFeedsList: ArrayList<JsonObject>
    val otherUserOlderFeedsRequestCompletedFlag: LiveData<Boolean>
    val userFollowersList: LiveData<ArrayList<JsonObject>>
    val userFollowingList: LiveData<ArrayList<JsonObject>>
    /**
     * Public and mutable despite the underscore, so any holder of this ViewModel can overwrite it
     * directly.
     */
    var _selectedGroupInfo: String
    val selectedGroupInviteLink: LiveData<String>
    val hideOverlayFlag: LiveData<Boolean>
    private var _userId: String
    private var _recentSelectedFeedId: String
    private var _recentInviteId: String
    private var _olderInviteId: String
    private var _recentSuggession: String
    private var _recentMemberInvite: String
    private var _recentPendingReq: String
    private var _olderPendingReq: String
    /**
     * The only member exposed as MutableLiveData, so callers outside this class can set the tab
     * index directly.
     */
    val selectedTabIndex: MutableLiveData<Int>
    val clickedUserForUserFeedsPage: LiveData<JsonObject>
    val clickedFromGroupDetailsToUserProf: LiveData<Boolean>
    val BackToHomeFromLikesList: LiveData<Boolean>
    private var _recentSuggEventsList: String
    private var _recentSuggessionsStringResult: String
    private var _recentMembersToInviteResult: String
    private var _recentPendingReqStringResult: String
    private var _recentGroupSuggJson: String
    private var _olderGroupSuggJson: String

    // Accessors for state whose private backing properties are declared further on in this class.

    fun getSourceHomeToLikesList(): LiveData<Boolean> = sourceHomeToLikesList

    /**
     * These getters widen private mutable state to LiveData. Callers can observe it but cannot
     * post values, so every write goes through this class.
     */
    fun getClickedUserForInvitesPage(): LiveData<JsonObject> = clickedUserForInvitesPage

    fun getClickedUserForMyGrpReqPage(): LiveData<JsonObject> = clickedUserForMyGrpReqPage

    fun getClickedUserForGroupMemPage(): LiveData<JsonObject> = clickedUserForGroupMemPage

    fun getClickedUserForEventMem(): LiveData<JsonObject> = clickedUserForEventMem

    fun getClickedUserFromeventDetailsWithUserID(): LiveData<String> = clickedUserFromeventDetailsWithUserID

    fun getClickedUserFromFollowingWithUserID(): LiveData<String> = clickedUserFromFollowingWithUserID

    /**
     * Typed as JsonElement rather than JsonObject. Observers must check that the value is an
     * object before reading fields from it.
     */
    fun getClickedUserForGrpInviteMem(): LiveData<JsonElement> = clickedUserForGrpInviteMem

    fun getClickedUserForGroupReqPage(): LiveData<JsonObject> = clickedUserForGroupReqPage

    fun getRecentTimeFeedRequestCompletedFlag(): LiveData<Boolean> = recentTimeFeedRequestCompletedFlag

    fun getRecentSuggesstedEventsReqCompleteFlag(): LiveData<Boolean> = recentSuggesstedEventsReqCompleteFlag

    fun getRejectInviteeRequestRequestCompletedFlag(): LiveData<Boolean> = rejectInviteeRequestRequestCompletedFlag

    fun getRefreshFollowingCount(): LiveData<JsonObject> = refreshFollowingCount

    fun getRecentSelectedGroupFeedRequestCompletedFlag(): LiveData<Boolean> = recentSelectedGroupFeedRequestCompletedFlag

    fun getRecentpendingInviteRequestCompletedFlag(): LiveData<Boolean> = recentpendingInviteRequestCompletedFlag

    fun getOlderPendingInviteRequestCompletedFlag(): LiveData<Boolean> = olderPendingInviteRequestCompletedFlag

    fun getOlderPendingMemberRequestCompletedFlag(): LiveData<Boolean> = olderPendingMemberRequestCompletedFlag

    fun getOlderTimelineFeedRequestCompletedFlag(): LiveData<Boolean> = olderTimelineFeedRequestCompletedFlag

    fun getGetFeedCommentsRequestCompletedFlag(): LiveData<Boolean> = getFeedCommentsRequestCompletedFlag

    fun getGetFeedDetailsRequestCompletedFlag(): LiveData<Boolean> = getFeedDetailsRequestCompletedFlag

    fun getFeedDetailsRequestForCommentsCompletedFlag(): LiveData<Boolean> = feedDetailsRequestForCommentsCompletedFlag

    fun getBackToCommentsFromLikesListCompletedFlag(): LiveData<Boolean> = backToCommentsFromLikesListCompletedFlag

    /**
     * Plain Boolean with a getter and setter, not LiveData. It is read on demand and keeps its
     * value until set again.
     */
    fun getMakeUserAdmin(): Boolean = makeUserAdmin

    fun setMakeUserAdmin(makeUserAdmin: Boolean) {
        this.makeUserAdmin = makeUserAdmin
    }

    fun getFeedToEnableComments(): LiveData<JsonObject> = feedToEnableComments

    fun getFeedToDelete(): LiveData<JsonObject> = feedToDelete

    fun getFeedToDisableComments(): LiveData<JsonObject> = feedToDisableComments

    fun getReportFeedStatusFlag(): LiveData<Boolean> = reportFeedStatusFlag

    fun getNewNotificationCount(): LiveData<Int> = newNotificationCount

    /**
     * Keyed by String, while the unfollow and remove-follower responses below are keyed by
     * JsonObject.
     */
    fun getFollowUserResponse(): LiveData<Map<String, Boolean>> = followUserResponse

    /**
     * kotlinx JsonObject compares by content. Two responses for users with identical JSON
     * therefore share one key, and the later one replaces the earlier.
     */
    fun getUnfollowUserResponse(): LiveData<Map<JsonObject, Boolean>> = unfollowUserResponse

    fun getRemoveFollowerResponse(): LiveData<Map<JsonObject, Boolean>> = removeFollowerResponse

    /**
     * Result reported as an Int code rather than a Boolean, so observers compare it against
     * specific values.
     */
    fun getShareFeedSuccessCode(): LiveData<Int> = shareFeedSuccessCode

    fun getShareEventAsFeedSuccessCode(): LiveData<Int> = shareEventAsFeedSuccessCode

    fun getShareEventAsFeedSuccessCodeForEventsScreen(): LiveData<Int> = shareEventAsFeedSuccessCodeForEventsScreen

    fun getInitCreateGroup(): LiveData<Boolean> = initCreateGroup

    fun getRemoveFromGroupResponse(): LiveData<Boolean> = removeFromGroupResponse

    fun getInitRefreshMyGroups(): LiveData<Boolean> = initRefreshMyGroups

    fun getInitMyGroupsView(): LiveData<Boolean> = initMyGroupsView

    fun getInitDiscoverGroups(): LiveData<Boolean> = initDiscoverGroups

    fun getEnableMembersButton(): LiveData<Boolean> = enableMembersButton

    fun getInitViewAllInviattions(): LiveData<Boolean> = initViewAllInviattions

    fun getInitSourceFromDeepLink(): LiveData<Boolean> = initSourceFromDeepLink

    fun getInitAttachRecyclerView(): LiveData<Boolean> = initAttachRecyclerView

    fun getInitViewAllComments(): LiveData<Boolean> = initViewAllComments

    fun getSourecBackCommentToHome(): LiveData<Boolean> = sourecBackCommentToHome

    fun getInitSelectedGroupInfo(): LiveData<Boolean> = initSelectedGroupInfo

    fun getInitRecentGroupMembers(): LiveData<Boolean> = initRecentGroupMembers

    fun getClearFollowersFollowings(): LiveData<Boolean> = clearFollowersFollowings

    fun getInitRecentMembersToInvite(): LiveData<Boolean> = initRecentMembersToInvite

    fun getInitGetPendingGroupActivities(): LiveData<Boolean> = initGetPendingGroupActivities

    fun getInitEditGroupScreen(): LiveData<Boolean> = initEditGroupScreen

    fun getInitRecentPendingReq(): LiveData<Boolean> = initRecentPendingReq

    fun getInitHideBottomNav(): LiveData<Boolean> = initHideBottomNav

    fun getInitUserGroupInfo(): LiveData<Boolean> = initUserGroupInfo

}
