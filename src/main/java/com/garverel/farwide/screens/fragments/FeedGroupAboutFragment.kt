/*
 * Drives the group "about" bottom sheet: admin, counts, member avatars, member requests, and
 * actions to view members, invite, edit or leave the group. onViewCreated binds every view and
 * then subscribes to LiveData on the activity-scoped FeedViewModel, so data arrives through
 * observers rather than direct calls. Each action first fires view-model requests or sets flags,
 * then looks up a registered CustomBottomSheet through Util.getVal and expands it. Leaving the
 * group posts straight to BackendAPIController and, on success, refreshes feed state and closes
 * this sheet with its parent sheets. closeCurrentScreen clears the per-group fields (groupId,
 * userID, ID lists, adapter) before hiding the sheet.
 */
package com.garverel.farwide.screens.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.aminography.redirectglide.GlideApp
import com.bumptech.glide.Glide
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.garverel.farwide.BackendAPIController
import com.garverel.farwide.BackendApiHandler
import com.garverel.farwide.R
import com.garverel.farwide.Util
import com.garverel.farwide.Util.FarwideBottomSheets
import com.garverel.farwide.customviews.CustomBottomSheet
import com.garverel.farwide.screens.viewmodels.FeedViewModel
import com.garverel.farwide.screens.viewmodels.SearchResultViewModel
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.GroupieViewHolder
import com.xwray.groupie.Item
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonConfiguration
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import timber.log.Timber

/**
 * Most view fields are lateinit and usable only after onViewCreated has run. The internal members
 * can be reached from other code in the module, and UserGroupInfoObserver is built with this
 * fragment.
 */
class FeedGroupAboutFragment : Fragment() {
    lateinit var groupMembersRecycler: RecyclerView
    lateinit var adminPicContainer: CardView
    lateinit var ivAdminPic: ImageView
    lateinit var tvAdminName: TextView
    private lateinit var tvAdminInitials: TextView
    lateinit var tvFollowersCount: TextView
    lateinit var tvPostsCount: TextView
    lateinit var tvJoinedDate: TextView
    lateinit var tvEdit: TextView
    lateinit var tvAboutGroup: TextView
    lateinit var tvLastWeekPosts: TextView
    lateinit var tvCreatedAgo: TextView
    lateinit var tvGroupPrivacy: TextView
    lateinit var tvGroupMembersViewAll: TextView
    lateinit var tvGroupMembersCount: TextView
    lateinit var tvMemReqCount: TextView
    lateinit var llMemberReqContainer: LinearLayout
    lateinit var llMembersCountContainer: LinearLayout
    lateinit var ivLoader: ImageView
    lateinit var btnInviteMember: MaterialButton
    lateinit var tvReportedPostCount: TextView
    internal lateinit var joinedInfoContainer: RelativeLayout
    lateinit var btnLeaveGroup: MaterialButton
    lateinit var progressBar: FrameLayout
    lateinit var overlayView: View
    /**
     * Set to true only by the initInvitatiosnGroupClick observer and set back to false in
     * closeCurrentScreen.
     */
    var navigatedFromInvitationScreen = false
    lateinit var ivRequestIndicator: ImageView
    /**
     * Cleared to false by closeCurrentScreen together with the rest of the per-group state.
     */
    var detected = false
    internal lateinit var feedViewModel : FeedViewModel
    /**
     * Holds the admin's user id once getAdminMemberData has run. While it is empty, taps on the
     * admin picture or name do nothing.
     */
    var userID = ""
    /**
     * Sent with nearly every group request below and reset to empty when the screen closes. A
     * request sent after that carries an empty id.
     */
    var groupId = ""
    /**
     * The three ID lists are emptied in closeCurrentScreen, so they never carry ids from one group
     * over to the next.
     */
    internal val allAdminsID = ArrayList<String>()
    internal val allOwnersID = ArrayList<String>()
    internal val allMembersID = ArrayList<String>()
    private lateinit var backPressedCallback : OnBackPressedCallback
    /**
     * In this file the API controller is used only by sendLeaveGroupRequestToServer; every other
     * request goes through the view models.
     */
    private val service = BackendApiHandler()
    private val apiController = BackendAPIController(service)
    private lateinit var searchResultViewModel : SearchResultViewModel

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_feed_group_about, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Scoped to the activity, so the flags and requests set here are shared with the other
        // bottom sheets that get the same FeedViewModel.
        feedViewModel = ViewModelProvider(this.requireActivity()).get(FeedViewModel::class.java)
        tvGroupMembersCount = view.findViewById(R.id.tvMemCount)
        tvGroupMembersViewAll = view.findViewById(R.id.tvGroupMembersViewAll)
        tvFollowersCount = view.findViewById(R.id.tvFollowersCount)
        tvEdit = view.findViewById(R.id.tvEdit)
        tvLastWeekPosts = view.findViewById(R.id.tvLastWeekPosts)
        llMemberReqContainer = view.findViewById(R.id.llMemberReqContainer)
        tvPostsCount = view.findViewById(R.id.tvPostsCount)
        tvGroupPrivacy = view.findViewById(R.id.tvGroupPrivacy)
        tvJoinedDate = view.findViewById(R.id.tvJoinedDate)
        overlayView = view.findViewById(R.id.overlayView)
        adminPicContainer = view.findViewById(R.id.adminPicContainer)
        ivAdminPic = view.findViewById(R.id.ivAdminPic)
        llMembersCountContainer = view.findViewById(R.id.llMembersCountContainer)
        btnInviteMember = view.findViewById(R.id.btnInviteMember)
        joinedInfoContainer = view.findViewById(R.id.joinedInfoContainer)
        tvAboutGroup = view.findViewById(R.id.tvAboutGroup)
        tvAdminName = view.findViewById(R.id.tvAdminName)
        groupMembersRecycler = view.findViewById(R.id.groupMembersRecycler)
        tvMemReqCount = view.findViewById(R.id.tvMemReqCount)
        ivLoader = view.findViewById(R.id.ivLoader)
        btnLeaveGroup = view.findViewById(R.id.btnLeaveGroup)
        progressBar = view.findViewById(R.id.progressBar)
        tvCreatedAgo = view.findViewById(R.id.tvCreatedAgo)
        tvAdminInitials = view.findViewById(R.id.tvAdminInitials)
        ivRequestIndicator = view.findViewById(R.id.ivRequestIndicator)
        searchResultViewModel = ViewModelProvider(this.requireActivity()).get(SearchResultViewModel::class.java)

        // The member-request row and its indicator start hidden. closeCurrentScreen hides them
        // again when the screen closes.
        llMemberReqContainer.visibility = View.GONE
        ivRequestIndicator.visibility = View.GONE
        Glide.with(requireContext()).load(R.drawable.loader).into(ivLoader)
        // A true value records that the screen was opened from an invitation and hides the invite
        // button. A false value leaves both as they are.
        feedViewModel.initInvitatiosnGroupClick.observe(viewLifecycleOwner, object  : Observer<Boolean>{
            override fun onChanged(receivedData: Boolean?) {
                if(receivedData!!){
                    navigatedFromInvitationScreen = receivedData
                    btnInviteMember.visibility = View.GONE
                }
            }
        })
        // Registers the observer that fills the screen whenever group info arrives.
        getUserGroupInfo()

        view.findViewById<ImageView>(R.id.ivBackButton).setOnClickListener{
            // An empty source makes closeCurrentScreen hide only this sheet and leave the parent
            // sheets open.
            closeCurrentScreen("")
        }

        tvGroupMembersViewAll.setOnClickListener{
            // Both requests go out before the members sheet opens, so that sheet can observe their
            // results.
            feedViewModel.sendGetGroupInfoRequestToServer(groupId)
            feedViewModel.sendGetAllRecentGrooupMembersRequestToServer(groupId)
            navigateToGroupMembersScreen()
        }

        btnInviteMember.setOnClickListener {
            // The follower, following and recent-member requests are sent with an empty string.
            // The two init flags are set before the group-specific requests go out.
            feedViewModel.sendGetFollowersListRequestToServer("")
            feedViewModel.sendGetFollowingListRequestToServer("")
            feedViewModel.setInitRecentMembersToInvite(true)
            feedViewModel.setInitGetPendingGroupActivities(true)
            feedViewModel.sendGetRecentMembersToInviteRequestToServer("")
            feedViewModel.sendGetGroupInfoRequestToServer(groupId)
            feedViewModel.sendGetAllRecentGrooupMembersRequestToServer(groupId)
            feedViewModel.sendGetPendingGroupActivitiesRequestToServer(groupId)
            openInviteGroupMembersScreen()
        }

        // Taps on the admin picture and on the admin name take the same path. Both do nothing
        // until userID has been filled.
        adminPicContainer.setOnClickListener{
            if (userID.isNotEmpty()) {
                feedViewModel.setClickedUserFromEventsDetailsWithUserID(userID)
            }
        }
        tvAdminName.setOnClickListener{
            if (userID.isNotEmpty()) {
                feedViewModel.setClickedUserFromEventsDetailsWithUserID(userID)
            }
        }

        llMemberReqContainer.setOnClickListener {
            navigateToGroupMembersRequestsScreen()
        }

        // The group info is requested again before the create-group sheet opens in edit mode.
        tvEdit.setOnClickListener {
            feedViewModel.sendGetGroupInfoRequestToServer(groupId)
            openCreateGroupScreen()
        }

        btnLeaveGroup.setOnClickListener {
            showLeaveGroupPopupSheet()
        }
    }

    /**
     * Holds the member avatar items. It is cleared in closeCurrentScreen.
     */
    val adapter = GroupAdapter<GroupieViewHolder>()

    /**
     * Only the first mapping entry is read. If groupId is not in its member_groups array, the
     * invite button is hidden. When the list is empty or an exception is thrown, the button stays
     * as it is.
     */
    internal fun getUserMappingList() {
        feedViewModel.userGroupMappingFlag.observe(viewLifecycleOwner, object  : Observer<Boolean>{
            override fun onChanged(receivedData: Boolean?) {
                if(receivedData!!) {
                    try {
                        var userMappingList = feedViewModel.userGroupMappingList
                        if (userMappingList.isNotEmpty()) {
                            var memberGroups =
                                Util.getJsonArrayFromJsData(userMappingList[0], "member_groups")
                            var adminGroups =
                                Util.getJsonArrayFromJsData(userMappingList[0], "admin_groups")
                            var isMember = checkUserMemberOrNot(memberGroups, adminGroups)
                            if(!isMember){
                                btnInviteMember.visibility = View.GONE
                            }
                        }
                    } catch (e: Exception) {
                    }
                }
            }
        })
    }

    /**
     * Each element's toString is the JSON form of the id, including its quotes, and substring
     * drops the first and last characters. For example, an element "g42" serializes as a quoted
     * string, becomes g42, and is then compared with groupId. The method returns true if any entry
     * matches and false for an empty array.
     */
    private fun checkUserMemberOrNot(memberGroups: JsonArray,adminGroups: JsonArray): Boolean {
        var isMember = false
        for(i in 0 until memberGroups.size) {
            // strip the surrounding quotes of the serialized group id
            var str = memberGroups[i].toString().substring(1, memberGroups[i].toString().length - 1)
            if(str.contentEquals(groupId)) {
                i.equals((memberGroups.size - 1).toString())
                isMember = true
            }
        }
        return isMember
    }

    /**
     * One avatar in the overlapping member strip. Items after position 0 get a -25 left margin, so
     * each avatar overlaps the one before it. At position == size, no member data is bound. For
     * example, with size 3, positions 0 to 2 show members and position 3 keeps only its layout and
     * click handlers.
     */
    inner class MembersGroupieClass(var memberData: JsonElement, var size : Int): Item<GroupieViewHolder>() {
        val fragment get() = this@FeedGroupAboutFragment
        override fun bind(viewHolder: GroupieViewHolder, position: Int) {
            if(position != 0) {
                val layoutParams = viewHolder.itemView.layoutParams as ViewGroup.MarginLayoutParams
                layoutParams.setMargins(-25, 0, 0, 0)
                viewHolder.itemView.layoutParams = layoutParams
            }
            if(position != size) {
                var id = Util.getStringFromJsData(memberData.jsonObject, arrayListOf("user_id"), "")
                val memberName = Util.fromHtml(Util.getStringFromJsonObject(memberData.jsonObject, "name"))
                // The initials are set first. loadUserProfilePic then decides whether the picture
                // or the initials end up visible.
                viewHolder.itemView.findViewById<TextView>(R.id.tvInitials).setText(Util.getUserShortNameForProfilePicView(memberName))
                loadUserProfilePic("https://search.social.example/profilePic?mseq=$id",viewHolder.itemView.findViewById(R.id.ivGroupPic),viewHolder.itemView.findViewById(R.id.tvInitials))
            }

            // A tap on the whole item goes to MembersBindClickListener. A tap on the picture card
            // sends that member's user_id to the view model instead.
            viewHolder.itemView.setOnClickListener(MembersBindClickListener(this))
            viewHolder.itemView.findViewById<CardView>(R.id.customUserPicContainer).setOnClickListener{
                var id = Util.getStringFromJsonObject(memberData.jsonObject, "user_id")
                feedViewModel.setClickedUserFromEventsDetailsWithUserID(id)
            }
        }

        override fun getLayout(): Int = R.layout.custom_members_about_group
    }

    private fun openInviteGroupMembersScreen() {
        // The invite link is the base-URL string resource followed by groupId. It is stored in the
        // view model before the sheet lookup, so it is set even when no sheet is found.
        feedViewModel.setSelectedGroupInviteLink(resources.getString(R.string.group_invite_members_base_url)+this.groupId)
        // Util.getVal returns the registered sheet or null. On null, nothing opens.
        var sheet = Util.getVal(FarwideBottomSheets.FEED_GROUP_INVITE_MEMBERS_BOTTOMSHEET.sheetName)
        if (sheet != null) {
            var customBottomSheet = sheet as CustomBottomSheet
            customBottomSheet.setSwipeEnabled(false)
            customBottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED)
            Util.setBottomNavVisibility(FarwideBottomSheets.FEED_GROUP_INVITE_MEMBERS_BOTTOMSHEET.sheetName)
        }
    }

    /**
     * Posts the leaveGroup command. A missing errorCode reads as -1 and takes the error branch,
     * which hides the progress overlay and logs errorMsg. With errorCode 0, the refresh and close
     * run only when "data" is true.
     */
    fun sendLeaveGroupRequestToServer(groupId: String) {
        apiController.postFeedRequest("",mutableMapOf("cmd" to "leaveGroup", "group_id" to groupId),"leaveGroup"){
            var jsonObject = Util.convertStringToJson(it)
            var errorCode = Util.getIntFromJsData(jsonObject, "errorCode", -1)
            if (errorCode == 0) {
                var hasLeftGroup = Util.getBooleanFromJsonObject(jsonObject, "data")
                if(hasLeftGroup){
                    // The user-groups request uses the center of the last search location,
                    // converted to floats.
                    var searchFilterData = searchResultViewModel.getLastLocationValues()
                    feedViewModel.sendGetUserGroupsInfoRequestToServer(searchFilterData.curCenter.latitude.toFloat(),
                        searchFilterData.curCenter.longitude.toFloat())
                    feedViewModel.sendGetUserGroupMappingRequestToServer()
                    // The init flags are set next to their requests so that the observers on other
                    // sheets pick up the fresh data.
                    feedViewModel.setInitUserGroupMapping(true)
                    feedViewModel.sendGetRecentTimeLineFeedsByGroupIDRequestToServer(groupId)
                    feedViewModel.sendGetRecentGroupFeedsRequestToServer("")
                    feedViewModel.setInitSelectedGroupFeed(true)
                    feedViewModel.setInitGroupsInfo(true)
                    feedViewModel.setInitInvitationGroupClick(false)
                    feedViewModel.setInitInvitationDetailsClick("")
                    openGroupDetailScreen()
                }
            } else {
                progressBar.visibility = View.GONE
                overlayView.visibility = View.GONE
                Timber.e("Error Occurred:: %s", Util.getStringFromJsonObject(jsonObject,"errorMsg"))
            }
        }
    }

    /**
     * Hides the progress overlay that the Leave tap showed, along with the leave and edit
     * controls. It then closes with a non-empty source, so the detail and my-groups sheets close
     * too.
     */
    private fun openGroupDetailScreen() {
        progressBar.visibility = View.GONE
        overlayView.visibility = View.GONE
        btnLeaveGroup.visibility = View.GONE
        tvEdit.visibility = View.GONE
        closeCurrentScreen("Leave")
    }

    /**
     * The edit and my-group-source flags are set whether or not the sheet exists.
     * setInitCreateGroup is called only when the sheet is found.
     */
    private fun openCreateGroupScreen() {
        feedViewModel.setInitEditGroupScreen(true)
        feedViewModel.setInitMyGroupSource(true)
        var sheet = Util.getVal(FarwideBottomSheets.CREATE_GROUP_BOTTOMSHEET.sheetName)
        if (sheet != null) {
            feedViewModel.setInitCreateGroup(true)
            var customBottomSheet = sheet as CustomBottomSheet
            customBottomSheet.setSwipeEnabled(false)
            customBottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED)
            Util.setBottomNavVisibility(FarwideBottomSheets.CREATE_GROUP_BOTTOMSHEET.sheetName)
        }
    }

    /**
     * The recent-members flag is set only when the members sheet is found, just before that sheet
     * is expanded.
     */
    private fun navigateToGroupMembersScreen() {
        var sheet = Util.getVal(FarwideBottomSheets.FEED_GROUP_MEMBERS_BOTTOMSHEET.sheetName)
        if (sheet != null) {
            feedViewModel.setInitRecentGroupMembers(true)
            var customBottomSheet = sheet as CustomBottomSheet
            customBottomSheet.setSwipeEnabled(false)
            customBottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED)
            Util.setBottomNavVisibility(FarwideBottomSheets.FEED_GROUP_MEMBERS_BOTTOMSHEET.sheetName)
        }
    }

    /**
     * The pending requests are fetched and the request-click flag is set before the sheet lookup,
     * so both happen even if the sheet is missing.
     */
    private fun navigateToGroupMembersRequestsScreen() {
        feedViewModel.sendGetRecentPendingReqRequestToServer(groupId)
        feedViewModel.setInitGroupRequestsClick(groupId)
        var sheet = Util.getVal(FarwideBottomSheets.FEED_GROUP_MEMBERS_REQUESTS_BOTTOMSHEET.sheetName)
        if (sheet != null) {
            feedViewModel.setInitRecentPendingRequests(true)
            var customBottomSheet = sheet as CustomBottomSheet
            customBottomSheet.setSwipeEnabled(false)
            customBottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED)
            Util.setBottomNavVisibility(FarwideBottomSheets.FEED_GROUP_MEMBERS_REQUESTS_BOTTOMSHEET.sheetName)
        }
    }

    /**
     * A confirmation dialog built for each tap. Because it is not cancelable, it closes only
     * through Stay, which uses LeaveGroupDismissListener, or through Leave.
     */
    private fun showLeaveGroupPopupSheet(){
        val sheetView: View = this.layoutInflater.inflate(R.layout.custom_leave_about_group_popup, null)
        var mBottomSheetDialog = BottomSheetDialog(requireContext(), R.style.BottomSheetDialog)
        mBottomSheetDialog.setContentView(sheetView)
        sheetView.findViewById<TextView>(R.id.tvStay).setOnClickListener(
            LeaveGroupDismissListener(mBottomSheetDialog)
        )
        sheetView.findViewById<TextView>(R.id.tvLeave).setOnClickListener(object  : View.OnClickListener{
            override fun onClick(v: View?) {
                // The overlay is shown before the request is sent. It is hidden later, either by
                // openGroupDetailScreen or by the error branch of sendLeaveGroupRequestToServer.
                progressBar.visibility = View.VISIBLE
                overlayView.visibility = View.VISIBLE
                sendLeaveGroupRequestToServer(groupId)
                mBottomSheetDialog.dismiss()
            }
        })
        mBottomSheetDialog.setCancelable(false)
        mBottomSheetDialog.show()
    }

    private fun getUserGroupInfo() {
        // Bound to viewLifecycleOwner, so the observer stops receiving updates once the fragment's
        // view is destroyed.
        feedViewModel.groupInfoReceivedFlag.observe(viewLifecycleOwner, UserGroupInfoObserver(this))
    }

    /**
     * Parses both strings as yyyy-MM-dd in UTC and walks forward one day at a time, collecting
     * each date from start to end. It returns the number collected minus one. For dates three days
     * apart, four dates are collected, the loop runs three times and the result is 3. An end date
     * before the start collects nothing and returns 0.
     */
    fun getDiff(startDate: String, endDate: String): Int {
        val format = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        // UTC has no daylight-saving shifts, so each 24-hour step lands on the next midnight.
        format.timeZone = TimeZone.getTimeZone("UTC")

        // Parse the strings
        val startDate = format.parse(startDate)
        val endDate = format.parse(endDate)

        // Get the date difference in days
        var startTime = startDate.getTime()
        val endTime = endDate.getTime()

        val dates = mutableListOf<Date>()
        while (startTime <= endTime) {
            dates.add(Date(startTime))
            // 86,400,000 milliseconds, one day. The product fits in an Int before it is added to
            // the Long.
            startTime +=  1 * 24 * 60 * 60 * 1000
        }

        var iCount = 0;
        for(i in 0 until dates.size - 1) {
            iCount++
        }

        return iCount
    }

    /**
     * The profile data only acts as a gate: on a non-empty emission, the name, initials, userID
     * and picture all come from memberData. The name goes through Util.fromHtml before it is shown
     * and before the initials are made from it.
     */
    internal fun getAdminMemberData(memberData: JsonElement) {
        feedViewModel.otherUserProfileData.observe(viewLifecycleOwner,
            object  : Observer<JsonObject> {
                override fun onChanged(profileData: JsonObject?) {
                    if(!profileData.isNullOrEmpty()) {
                        var memberName: String = Util.fromHtml(Util.getStringFromJsData(memberData.jsonObject, arrayListOf("name"), ""))
                        tvAdminName.setText(Util.fromHtml(memberName))
                        tvAdminInitials.setText(Util.getUserShortNameForProfilePicView(Util.fromHtml(memberName)))
                        var id = Util.getStringFromJsData(memberData.jsonObject, arrayListOf("user_id"), "")
                        userID = id!!
                        loadUserProfilePic("https://search.social.example/profilePic?mseq=$id",ivAdminPic,tvAdminInitials)
                    }
                }
            })
    }

    /**
     * Reads the "user-info" JSON string from shared preferences and returns its mongo_id. An empty
     * object returns an empty string.
     */
    internal fun getUserDataFromSharedPref(): String {
        var parser = Json(JsonConfiguration.Stable)
        var userInfo =
            Util.getStringFromSharedPreferences(requireActivity(), "user-info")
        var userData = parser.parseJson(userInfo)
        var id = ""
        if (userData.jsonObject.isNotEmpty()) {
            id = Util.getStringFromJsonObject(userData.jsonObject, "mongo_id")
        }
        return id
    }

    private fun loadUserProfilePic(imageUrl : String, ivUserPic : ImageView, tvUserInitials : TextView) {
        // The picture is shown and the initials hidden up front. ProfilePicLoadListener gets both
        // views so it can change them when the load completes.
        ivUserPic.visibility = View.VISIBLE
        tvUserInitials.visibility = View.GONE
        // GlideApp.with(this) ties the request to the fragment's lifecycle. ProfilePicLoadListener
        // is attached before into().
        GlideApp.with(this)
            .load(imageUrl)
            .listener(ProfilePicLoadListener(ivUserPic, tvUserInitials))
            .into(ivUserPic)
    }

    /**
     * Requests the group info while groupId is still set, then resets the per-group state. The
     * leave button is made visible again and the edit link hidden.
     */
    private fun closeCurrentScreen(source : String) {
        tvJoinedDate.setText("")
        feedViewModel.sendGetGroupInfoRequestToServer(groupId)
        navigatedFromInvitationScreen = false
        btnLeaveGroup.visibility = View.VISIBLE
        tvEdit.visibility = View.GONE
        allAdminsID.clear()
        allOwnersID.clear()
        allMembersID.clear()
        detected = false
        adapter.clear()
        // The adapter is cleared first, and then the recycler's child views are removed as well.
        groupMembersRecycler.removeAllViews()
        groupMembersRecycler.removeAllViewsInLayout()
        groupId = ""
        userID = ""
        llMemberReqContainer.visibility = View.GONE
        ivRequestIndicator.visibility = View.GONE
        // Reading a lateinit that was never assigned throws. The try lets the close continue
        // whether or not backPressedCallback was ever set.
        try {
            backPressedCallback.remove()
        } catch (e : Exception) {}
        if (source.isEmpty()) {
            Util.hideBottomSheet(FarwideBottomSheets.FEED_GROUP_ABOUT_BOTTOMSHEET.sheetName)
        }
        else {
            Util.hideBottomSheet(FarwideBottomSheets.FEED_GROUP_ABOUT_BOTTOMSHEET.sheetName)
            Util.hideBottomSheet(FarwideBottomSheets.FEED_GROUP_DETAIL_BOTTOMSHEET.sheetName)
            Util.hideBottomSheet(FarwideBottomSheets.FEED_MY_GROUPS_BOTTOMSHEET.sheetName)
            Util.setBottomNavVisibility(FarwideBottomSheets.EXPLORE_NAV_BOTTOMSHEET.sheetName)
        }
    }

}
