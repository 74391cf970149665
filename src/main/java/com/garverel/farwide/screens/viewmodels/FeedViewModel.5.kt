package com.garverel.farwide.screens.viewmodels

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.garverel.farwide.Util
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Every setter here assigns through LiveData.value, which must run on the main thread and notifies
 * active observers before the setter returns.
 */
class FeedViewModel : ViewModel()  {

    /**
     * A plain field rather than LiveData, so changing it notifies nobody; it reads false until
     * setNoFeedsFoundFlag is called.
     */
    private var _noFeedsFoundFlag: Boolean = false
    private val _initFeedDetailView : MutableLiveData<Boolean>
    private val _initGroupFeedDeepLinkFlag : MutableLiveData<Boolean>
    private val _initFollowerView : MutableLiveData<Boolean>

    private val _initClearSearchText : MutableLiveData<Boolean>

    private val _initFollowingView : MutableLiveData<Boolean>

    private val _shoeAddPostBtn : MutableLiveData<Boolean>
    private val _newFeedNotificationReceived: MutableLiveData<Boolean>
    private val _newFollowerNotificationReceived: MutableLiveData<Boolean>
    private val _initRecyclerNotifyDataSetChangedFlag : MutableLiveData<Boolean>
    private val _backToGroupDetailsFlag : MutableLiveData<Boolean>

    private val _noMyFeedsFound : MutableLiveData<Boolean>

    private val _discoverFeedsList : ArrayList<JsonObject>
    private var _userId: String? = null

    private var _userIdForFollowerFollowing: String? = null

    private val _clickedDiscoverFeedPos : MutableLiveData<Int>

    private val _clickedUserForUserFeedsPage : MutableLiveData<JsonObject>

    private val _initCreateGroup : MutableLiveData<Boolean>

    private val _removeFromGroupResponse : MutableLiveData<Boolean>

    private val _initRefreshMyGroups : MutableLiveData<Boolean>
    private val _initMyGroupsView : MutableLiveData<Boolean>
    private val _initDiscoverGroups : MutableLiveData<Boolean>
    private val _enableMembersButton : MutableLiveData<Boolean>
    private val _initViewAllInvitations : MutableLiveData<Boolean>
    private val _initSourceFromDeepLink : MutableLiveData<Boolean>
    private val _initAttachRecyclerView : MutableLiveData<Boolean>
    private val _initViewAllComments : MutableLiveData<Boolean>
    private val _sourecBackCommentToHome : MutableLiveData<Boolean>
    private val _initSelectedGroupInfo : MutableLiveData<Boolean>

    private val _initRecentGroupMembers : MutableLiveData<Boolean>

    private val _clearFollowersFollowings : MutableLiveData<Boolean>

    private val _initRecentMembersToInvite : MutableLiveData<Boolean>

    private val _initGetPendingGroupActivities : MutableLiveData<Boolean>
    private val _initEditGroupScreen : MutableLiveData<Boolean>
    private val _initRecentPendingReq : MutableLiveData<Boolean>
    private val _initHideBottomNav : MutableLiveData<Boolean>

    private val _initUserGroupInfo : MutableLiveData<Boolean>

    private val _initSelectedGroupFeedRequest: MutableLiveData<Boolean>

    val initSelectedGroupFeedRequest: LiveData<Boolean>

    private val _initSuggFromHomeGroupFeedRequest: MutableLiveData<Boolean>

    val initSuggFromHomeGroupFeedRequest: LiveData<Boolean>

    private val _initGroupsInfo : MutableLiveData<Boolean>

    val initGroupInfo : LiveData<Boolean>


    val initFromChooseGroupScreen : LiveData<String>


    private val _initUserGroupMapping : MutableLiveData<Boolean>

    val initUserGroupMapping : LiveData<Boolean>


    private val _initInvitatiosnGroupClick : MutableLiveData<Boolean>

    val initInvitatiosnGroupClick : LiveData<Boolean>

    private val _initInvitatiosnDetailsClick : MutableLiveData<String>

    val initInvitatiosnDetailsClick : LiveData<String>

    private val _initGroupRelationType : MutableLiveData<String>

    val initGroupRelationType : LiveData<String>

    private val _initGroupRequests : MutableLiveData<String>

    val initGroupRequests : LiveData<String>

    private val _isAddPostForGroup : MutableLiveData<String>

    val isAddPostForGroup : LiveData<String>

    val recentGroupSearchRequestCompletedFlag : LiveData<Boolean>

    val stopExoPlayer : LiveData<Boolean>

    val recentAllGroupMembersRequestCompletedFlag : LiveData<Boolean>


    val getPendingGroupActivitiesRequestCompletedFlag : LiveData<Boolean>


    val joinGroupRequestCompletedFlag : LiveData<Boolean>

    val olderGroupSearchRequestCompletedFlag : LiveData<Boolean>

    val recenGroupActFeedRequestCompletedFlag : LiveData<Boolean>

    val olderGroupActFeedRequestCompletedFlag : LiveData<Boolean>

    val olderSuggessionsRequestCompletedFlag : LiveData<Boolean>

    val recentSuggessionsFeedRequestCompletedFlag : LiveData<Boolean>

    val recentMembersToInviteRequestCompletedFlag : LiveData<Boolean>

    val recentPendingReqRequestCompletedFlag : LiveData<Boolean>

    val userPendingGroupActivitiesRequestCompletedFlag : LiveData<Boolean>

    val getEventDataList : LiveData<JsonObject>

    /**
     * LiveData hands its latest value to each new observer, so a flag set to true is seen again
     * after every re-subscription until it is set back to false.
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


    /**
     * Observers of _noMyFeedsFound are notified with true on every call, whatever flag is; the
     * passed value is read back only through getNoFeedsFoundFlag.
     */
    fun setNoFeedsFoundFlag(flag : Boolean) {
        _noFeedsFoundFlag = flag
        _noMyFeedsFound.value = true
    }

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
     * Id and name are always stored together; both getters return null until the first call.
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
     * The mutable holder itself is returned, so callers can post values without going through
     * setMyFeedsClickedFeedPos.
     */
    fun getMyFeedsClickedFeedPos(): MutableLiveData<Int>  {
        return _clickedMyFeedPos
    }

    fun setUserClickedFeedPos(pos: Int) {
        _clickedUserFeedPos.value = pos
    }

    /**
     * The mutable holder is returned, so writes by callers reach every observer of the user feed
     * position.
     */
    fun getUserClickedFeedPos(): MutableLiveData<Int>  {
        return _clickedUserFeedPos
    }

    /**
     * The same holder setDiscoverFeedsListForFeedDetailsPage writes, so it should stay in step
     * with that list.
     */
    fun getDiscoverClickedFeedPos(): MutableLiveData<Int>  {
        return _clickedDiscoverFeedPos
    }
fun getUserId(): String? {
    return _userId
}

    /**
     * The list is filled before the position is posted, so an observer reacting to the position
     * reads the matching list.
     */
    fun setDiscoverFeedsListForFeedDetailsPage(feedsList: ArrayList<JsonObject>, clickedPos: Int) {
        // Passing the list from getDiscoverFeedsListForFeedDetailsPage back in leaves it empty,
        // because clear runs first on that same instance.
        _discoverFeedsList.clear()
        // Elements are copied into this ViewModel's own list, so later changes to the caller's
        // list do not show up here.
        _discoverFeedsList.addAll(feedsList)
        _clickedDiscoverFeedPos.value = clickedPos
    }

    /**
     * The live backing list is returned, so a later call to setDiscoverFeedsListForFeedDetailsPage
     * replaces its contents under anyone still holding it.
     */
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
    /**
     * This and setClickedUserFeedJsonForGroupReq write the same holder, so its observers cannot
     * tell which of the two set the value.
     */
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

    fun getSelectedGroupInfo() : String? {
        return _selectedGroupInfo
    }

    fun setFeedImagesList(feedImages: ArrayList<String>) {
        _feedImagesList.value = feedImages
    }

    fun setSelectedGroupInviteLink(groupLink: String) {
        _selectedGroupInviteLink.value = groupLink
    }

    /**
     * The mutable holder is returned; callers can replace the image list without going through
     * setFeedImagesList.
     */
    fun getFeedImagesList(): MutableLiveData<ArrayList<String>> {
        return _feedImagesList
    }

    fun setFeedMediaList(feedMediaList: ArrayList<JsonObject>) {
        _feedMediaList.value = feedMediaList
    }

    /**
     * The mutable holder is returned; callers can replace the media list without going through
     * setFeedMediaList.
     */
    fun getFeedMediaList(): MutableLiveData<ArrayList<JsonObject>> {
        return _feedMediaList
    }

    fun setShowFeedLikesListFlag(flag: Boolean) {
        _showFeedLikesList.value = flag
    }

    /**
     * Returns the mutable holder that setShowFeedLikesListFlag writes.
     */
    fun getShowFeedLikesListFlag(): MutableLiveData<Boolean> {
        return _showFeedLikesList
    }

    /**
     * Returns the mutable holder; writing it directly skips the fetch that setFeedIdForLikesList
     * starts.
     */
    fun getFeedIdForLikesList(): MutableLiveData<String> {
        return _feedIdForLikesList
    }

    fun setFeedIdForLikesList(feedId: String) {
        // The id is published before the fetch starts, so it is already set even if the fetch
        // throws.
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
     * The mutable holder is returned, shared with setAssociatedAreaCardJsForNewFeed.
     */
    fun getAssociatedAreaCardJsForNewFeed() : MutableLiveData<JsonObject> {
        return _associatedAreCardJsForNewFeed
    }

    fun setAssociatedAreaCardJsForNewFeed(cardJs : JsonObject) {
        _associatedAreCardJsForNewFeed.value = cardJs
    }

    /**
     * The mutable holder is returned, shared with setInitAddNewPostFlag.
     */
    fun getInitAddNewPostFlag(): MutableLiveData<Boolean> {
        return _initAddNewPost
    }


    // Returns the caption, shortened when longer than 33 characters, followed by the feed's share link.
    fun getFeedShareableUrl(feedJson : JsonObject) : ArrayList<String> {
        // The share link is always the second element and the caption the first, so callers index
        // the result rather than iterate it.
        var URL = "https://search.feedshare.example/user/feeds?feed_id=${Util.getStringFromJsonObject(feedJson,"_id")}"
        // A 40-character caption becomes its first 30 characters plus "...", 33 in all; one of
        // exactly 33 is kept whole, so the first element never exceeds 33 characters.
        val title = Util.getStringFromJsonObject(feedJson,"caption")
        return arrayListOf(
            if(title.length > 33) title.take(30)+"..." else title,
            URL
        )
    }
}
