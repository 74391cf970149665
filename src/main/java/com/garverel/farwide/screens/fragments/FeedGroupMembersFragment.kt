/*
 * Shows a group's admins and members in two vertical lists inside a bottom sheet, lets the viewer
 * search members, and offers per-user actions (follow, unfollow, make or remove admin, remove from
 * group) through two stacked bottom-sheet dialogs. Most list data arrives through observers on the
 * activity-scoped FeedViewModel after it finishes its own requests. Search and the admin and
 * removal actions post directly through a local BackendAPIController and react in their callbacks.
 * Both adapters hold references to membersList and adminsList, so every refresh clears and refills
 * those same lists in place and then notifies the adapter. The progress bar and overlay are shown
 * before each request and hidden by whichever callback or observer ends it.
 */
package com.garverel.farwide.screens.fragments

import android.annotation.SuppressLint
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.aminography.redirectglide.GlideApp
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.garverel.farwide.BackendAPIController
import com.garverel.farwide.BackendApiHandler
import com.garverel.farwide.R
import com.garverel.farwide.Util
import com.garverel.farwide.customviews.CustomBottomSheet
import com.garverel.farwide.screens.adapters.GroupMembersAdminAdapter
import com.garverel.farwide.screens.adapters.GroupMembersMemberAdapter
import com.garverel.farwide.screens.viewmodels.FeedViewModel
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonConfiguration
import kotlinx.serialization.json.JsonObject
import timber.log.Timber

/**
 * Views and adapters are bound in onCreateView, and every observer is tied to viewLifecycleOwner,
 * so they all stop when the view is destroyed rather than when the fragment is.
 */
class FeedGroupMembersFragment : Fragment() {

    private val service = BackendApiHandler()
    /**
     * Requests posted here carry a tag as their third argument, and cancelRequest in the search
     * handlers uses the same tag strings to drop pending calls on this controller.
     */
    private val apiController: BackendAPIController = BackendAPIController(service)

    private lateinit var adminsRecyclerLayoutManager: LinearLayoutManager
    private lateinit var groupMembersAdminAdapter: GroupMembersAdminAdapter
    private lateinit var membersRecyclerLayoutManager: LinearLayoutManager
    private lateinit var groupMembersMembersAdapter: GroupMembersMemberAdapter
    private lateinit var feedViewModel: FeedViewModel
    /**
     * These views are assigned only in onCreateView; touching them earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var rvAdmins: RecyclerView
    lateinit var rvMembers: RecyclerView
    lateinit var etSearchList: EditText
    lateinit var ivBackButton: ImageView
    lateinit var tvMembers: TextView
    lateinit var progressBar: FrameLayout
    lateinit var ivAddButton: ImageView
    lateinit var tvAdmin: TextView
    lateinit var overlayViewGrpMem: View
    lateinit var tvNoResultFoundMembers : TextView
    lateinit var ivLoader : ImageView

    /**
     * Stays "" until a caller sets it or the group info observer overwrites it with the group's
     * "_id"; every group request sends whatever value it holds at call time.
     */
    var groupID:String = ""
    /**
     * Shared with GroupMembersMemberAdapter, so it is cleared and refilled but never reassigned.
     */
    private  val membersList = ArrayList<JsonObject>()
    /**
     * Shared with GroupMembersAdminAdapter in the same way as membersList.
     */
    private  val adminsList = ArrayList<JsonObject>()
    private  val typeList = ArrayList<JsonObject>()
    /**
     * User ids of the admins, in the same order as adminsList; showOptionsPopup checks both the
     * viewer and the tapped user against it to choose which actions the popup offers.
     */
    private val adminsListUserID = ArrayList<String>()
    /**
     * Parallel to membersList: each entry's "user_id", added in the same loop as its row.
     */
    private val membersListUserID = ArrayList<String>()
    /**
     * Ids the viewer follows; the popup shows Unfollow for users in this list and Follow for
     * everyone else.
     */
    private val followingUserIdList = ArrayList<String>()

    /**
     * Registered only by handleBackPressed, so it may still be uninitialized when
     * closeCurrentScreen tries to remove it.
     */
    private lateinit var backPressedCallback : OnBackPressedCallback

    @SuppressLint("CheckResult")
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        val rootView = inflater.inflate(R.layout.fragment_feed_group_members, container, false)
        rvAdmins = rootView.findViewById(R.id.groupAdminssRecycler)
        rvMembers = rootView.findViewById(R.id.groupMemberssRecycler)
        etSearchList = rootView.findViewById(R.id.etSearchList)
        ivBackButton = rootView.findViewById(R.id.ivBackButton)
        tvMembers = rootView.findViewById(R.id.tvMembers)
        progressBar = rootView.findViewById(R.id.progressBar)
        ivAddButton = rootView.findViewById(R.id.ivAddButtonMem)
        tvAdmin = rootView.findViewById(R.id.tvAdmin)
        overlayViewGrpMem = rootView.findViewById(R.id.overlayViewGrpMem)
        tvNoResultFoundMembers = rootView.findViewById(R.id.tvNoResultFoundMembers)
        ivLoader = rootView.findViewById(R.id.ivLoader)
        // Scoped to the activity, so this screen shares the instance, and its LiveData values,
        // with the other screens and sheets of that activity.
        feedViewModel = ViewModelProvider(requireActivity())[FeedViewModel::class.java]

        Glide.with(requireContext())
            .load(R.drawable.loader)
            .into(ivLoader)

        // Prepares the invite sheet before showing it: general follower, following and
        // recent-member data first, then the group-specific requests using the current groupID.
        // The two init flags are set before the requests they accompany.
        ivAddButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {

                feedViewModel.sendGetFollowersListRequestToServer("")
                feedViewModel.sendGetFollowingListRequestToServer("")
                feedViewModel.setInitRecentMembersToInvite(true)
                feedViewModel.setInitGetPendingGroupActivities(true)
                feedViewModel.sendGetRecentMembersToInviteRequestToServer("")

                feedViewModel.sendGetGroupInfoRequestToServer(groupID)
                feedViewModel.sendGetAllRecentGrooupMembersRequestToServer(groupID)
                feedViewModel.sendGetPendingGroupActivitiesRequestToServer(groupID)

                openInviteGroupMembersScreen()
            }
        })

        // Only a true value acts here. It clears the rendered rows, shows the loader, and is the
        // only place that registers the back-press callback, so system back is intercepted only
        // after this flag has fired.
        feedViewModel.initRecentGroupMembers.observe(viewLifecycleOwner
        ) { initRecentGroupMembers ->

            if (initRecentGroupMembers == true){

                // removeAllViewsInLayout detaches the row views without requesting a layout;
                // adapter data is untouched, so rows return on the next notify or layout pass.
                rvAdmins.removeAllViewsInLayout()
                rvMembers.removeAllViewsInLayout()
                progressBar.visibility = View.VISIBLE
                overlayViewGrpMem.visibility = View.VISIBLE
                handleBackPressed()
            }

        }
        // Hides only the overlay; the progress bar keeps whatever visibility it had.
        feedViewModel.hideOverlayFlag.observe(viewLifecycleOwner, object : Observer<Boolean>{
            override fun onChanged(t: Boolean?) {

                if (t == true){
                    overlayViewGrpMem.visibility = View.GONE
                }

            }
        })

        // A null or empty map is ignored. A non-empty one empties the member list at once, then
        // refetches profile, following and members. The getFollowingList and getGroupMembersInfo
        // observers refill the list and hide the loader shown by showConfirmDialog.
        feedViewModel.followUserResponse.observe(viewLifecycleOwner, object : Observer<Map<String, Boolean>?> {
            override fun onChanged(t: Map<String, Boolean>?) {

                if (!t.isNullOrEmpty()){

                    // The admin rows show no follow state, so only the members are reloaded.
                    membersList.clear()
                    rvMembers.removeAllViews()
                    rvMembers.removeAllViewsInLayout()
                    groupMembersMembersAdapter.notifyDataSetChanged()

                    feedViewModel.sendGetMyFeedProfileDataRequestToServer("")
                    feedViewModel.sendGetFollowingListRequestToServer("")
                    feedViewModel.sendGetAllRecentGrooupMembersRequestToServer(groupID)
                }
            }
        })

        // Same reload as after a follow, for the unfollow result, whose map is keyed by the user's
        // JsonObject.
        feedViewModel.unfollowUserResponse.observe(viewLifecycleOwner,
            object : Observer<Map<JsonObject,Boolean>?> {
                override fun onChanged(t: Map<JsonObject, Boolean>?) {

                    if (!t.isNullOrEmpty()){

                        membersList.clear()
                        rvMembers.removeAllViewsInLayout()

                        groupMembersMembersAdapter.notifyDataSetChanged()
                        feedViewModel.sendGetMyFeedProfileDataRequestToServer("")
                        feedViewModel.sendGetFollowingListRequestToServer("")

                        feedViewModel.sendGetAllRecentGrooupMembersRequestToServer(groupID)
                    }
                }

        })

        // Runs when a removal succeeded. Both lists are cleared and group info is refetched as
        // well as members, since the removed user may have been listed among the admins.
        feedViewModel.removeFromGroupResponse.observe(viewLifecycleOwner,
            object : Observer<Boolean>{

                override fun onChanged(t: Boolean?) {

                    if (t == true) {

                        membersList.clear()
                        adminsList.clear()
                        rvAdmins.removeAllViewsInLayout()
                        rvMembers.removeAllViewsInLayout()

                        feedViewModel.sendGetMyFeedProfileDataRequestToServer("")
                        feedViewModel.sendGetGroupInfoRequestToServer(groupID)
                        feedViewModel.sendGetFollowingListRequestToServer("")

                        feedViewModel.sendGetAllRecentGrooupMembersRequestToServer(groupID)

                        // Resets the flag once the reloads are sent.
                        feedViewModel.setRemovedFromGroup(false)
                    }
                }
            })


        // Only the empty-text case acts. Clearing the field, including through closeCurrentScreen,
        // reloads the unfiltered list with an empty search_str; typing does not query, and
        // searching happens on the IME search action.
        etSearchList.addTextChangedListener(object : TextWatcher {

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                if (s.toString().isEmpty()) {

                    // Drops pending calls on this controller with these tags so an older response
                    // cannot overwrite the list this search produces.
                    apiController.cancelRequest("getAllRecentGroupMembers")
                    apiController.cancelRequest("getGroupInfo")
                    progressBar.visibility = View.VISIBLE
                    overlayViewGrpMem.visibility = View.VISIBLE
                    sendGetGroupMembersRequestToServerOnSearchText(groupID,s.toString())
                }
            }

            override fun afterTextChanged(s: Editable?) {

            }
        })

        // Returning true consumes the search action; any other action returns false and keeps its
        // default handling.
        etSearchList.setOnEditorActionListener(object : TextView.OnEditorActionListener {

            override fun onEditorAction(p0: TextView?, p1: Int, p2: KeyEvent?): Boolean {

                if (p1 == EditorInfo.IME_ACTION_SEARCH) {

                    apiController.cancelRequest("getAllRecentGroupMembers")
                    apiController.cancelRequest("getGroupInfo")
                    progressBar.visibility = View.VISIBLE
                    overlayViewGrpMem.visibility = View.VISIBLE
                    sendGetGroupMembersRequestToServerOnSearchText(groupID,etSearchList.text.toString())
                    return true
                }

                return false

            }
        })

        // Same path as system back once the callback is registered.
        ivBackButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {

                closeCurrentScreen()
            }
        })

        // attachRecyclerView must run first because the observers registered next call
        // notifyDataSetChanged on the lateinit adapters. LiveData delivers to them only once the
        // view lifecycle is started, after onCreateView returns.
        attachRecyclerView()
        getFollowingList()
        getUserGroupInfo()
        getGroupMembersInfo()
        return rootView
    }

    /**
     * Publishes the invite link as the base URL string resource followed by groupID; for groupID
     * "g1" that is the base plus "g1". The sheet is looked up by its registered name. If none is
     * registered, the link is still set but nothing opens; otherwise the sheet is expanded with
     * swipe disabled.
     */
    private fun openInviteGroupMembersScreen(){

        feedViewModel.setSelectedGroupInviteLink(resources.getString(R.string.group_invite_members_base_url) + groupID)
        val existingSheet =
            Util.getVal(Util.FarwideBottomSheets.FEED_GROUP_INVITE_MEMBERS_BOTTOMSHEET.sheetName) as CustomBottomSheet?
        if (existingSheet != null) {
            existingSheet.setSwipeEnabled(false)
            existingSheet.state = BottomSheetBehavior.STATE_EXPANDED
            Util.setBottomNavVisibility(Util.FarwideBottomSheets.FEED_GROUP_INVITE_MEMBERS_BOTTOMSHEET.sheetName)
        }
    }

    /**
     * Each RecyclerView gets its own LinearLayoutManager, since a layout manager can serve only
     * one RecyclerView. Both adapters send row taps to the same view model setter and option taps
     * to showOptionsPopup.
     */
    private fun attachRecyclerView() {

        adminsRecyclerLayoutManager = LinearLayoutManager(requireContext())
        adminsRecyclerLayoutManager.orientation = RecyclerView.VERTICAL
        rvAdmins.layoutManager = adminsRecyclerLayoutManager

        groupMembersAdminAdapter = GroupMembersAdminAdapter(
            requireContext(),
            adminsList,
            memberClickCallback = { membersData ->
                feedViewModel.setClickedUserFeedJsonForGroupMem(membersData)
            },
            optionClickCallback = { membersData , tvMemberPosition ->

                showOptionsPopup(membersData, tvMemberPosition)
            }
        )

        membersRecyclerLayoutManager = LinearLayoutManager(requireContext())
        membersRecyclerLayoutManager.orientation = RecyclerView.VERTICAL
        rvMembers.layoutManager = membersRecyclerLayoutManager

        groupMembersMembersAdapter = GroupMembersMemberAdapter(
            requireContext(),
            membersList,
            memberClickCallback = { membersData ->
                feedViewModel.setClickedUserFeedJsonForGroupMem(membersData)
            },
            optionClickCallback = { membersData , tvMemberPosition ->

                showOptionsPopup(membersData, tvMemberPosition)
            }
        )

        rvAdmins.adapter = groupMembersAdminAdapter
        rvMembers.adapter = groupMembersMembersAdapter
    }

    @SuppressLint("SetTextI18n")
    private fun showOptionsPopup(membersData: JsonObject, tvMemberPosition: TextView) {

        val selectedUserId =
            Util.getStringFromJsData(membersData, arrayListOf("user_id"), "")
        val selectedAdmin =
            Util.getStringFromJsData(membersData, arrayListOf("isAdmin"), "")
        val selectedisOwner =
            Util.getStringFromJsData(membersData, arrayListOf("isOwner"), "")

        val selectedName = Util.fromHtml(Util.getStringFromJsData(membersData, arrayListOf("name"), ""))

        // The viewer's id is re-read and re-parsed from shared preferences on every tap.
        if (adminsListUserID.contains(getUserDataFromSharedPref())) {

            if (adminsListUserID.contains(selectedUserId)) {

                showGroupMemberClickPopup(selectedUserId, selectedName,membersData, isMember = false,isAdmin = true,tvMemberPosition = tvMemberPosition)
            } else {

                showGroupMemberClickPopup(selectedUserId, selectedName,membersData, isMember = false,isAdmin = false,tvMemberPosition = tvMemberPosition)
            }
        } else {

            showGroupMemberClickPopup(selectedUserId, selectedName,membersData,isMember = true, isAdmin = false,tvMemberPosition = tvMemberPosition)
        }
    }

    /**
     * Keeps followingUserIdList in sync with the view model. A null or empty list leaves the
     * previous ids in place, and the ids are taken from getMyFollowingList rather than from the
     * observed value.
     */
    private fun getFollowingList(){

        feedViewModel.userFollowingList.observe(viewLifecycleOwner,
            object : Observer<ArrayList<JsonObject>>{
                override fun onChanged(value: ArrayList<JsonObject>?) {

                    if (!value.isNullOrEmpty()) {

                        followingUserIdList.clear()
                        followingUserIdList.addAll(feedViewModel.getMyFollowingList())
                    }
                }
        })
    }

    /**
     * Posts getAllRecentGroupMembers with the search string and rebuilds membersList from the
     * reply. The reply is read as {"errorCode":0,"data":[{"members":[...]}]}, and only the first
     * element of data is used.
     */
    fun sendGetGroupMembersRequestToServerOnSearchText(groupID:String, searchText:String){

        val dataList = ArrayList<JsonObject>()
        val params = mutableMapOf<String,String>(
            "cmd" to "getAllRecentGroupMembers",
            "group_id" to groupID,
            "search_str" to searchText
        )
        apiController.postFeedRequest("",params,"getAllRecentGroupMembers"){

                responseRes->

            membersList.clear()
            // The lists are emptied before parsing, whatever the outcome.
            membersListUserID.clear()

            val resultantJsonObject = Util.convertStringToJson(responseRes)
            // A missing errorCode reads as -1 and takes the error branch.
            val errorCode = Util.getIntFromJsData(resultantJsonObject, "errorCode", -1)

            if (errorCode == 0){

                val data = Util.getJsonArrayFromJsData(resultantJsonObject, "data")
                // A non-empty data array with three members yields three rows and hides the
                // no-result text; an empty data array leaves the list empty and shows it.
                if (data.isNotEmpty()){

                    for (dataItem in data){

                        val dataItemJson = dataItem.jsonObject
                        dataList.add(dataItemJson)
                    }

                    val members = Util.getJsonArrayFromJsData(dataList[0], "members")
                    for (i in 0 until members.size) {

                        val  userId = Util.getStringFromJsData(members[i].jsonObject,arrayListOf("user_id"),"")
                        membersList.add(members[i].jsonObject)
                        membersListUserID.add(userId)
                    }

                    groupMembersMembersAdapter.notifyDataSetChanged()
                    progressBar.visibility = View.GONE
                    overlayViewGrpMem.visibility = View.GONE
                    tvNoResultFoundMembers.visibility = View.GONE

                }else{

                    groupMembersMembersAdapter.notifyDataSetChanged()
                    tvNoResultFoundMembers.visibility = View.VISIBLE
                    progressBar.visibility = View.GONE
                    overlayViewGrpMem.visibility = View.GONE
                }
            }else{

                // The error message is only logged; the user sees the loader disappear.
                val errorMsg = Util.getStringFromJsonObject(resultantJsonObject, "errorMsg")
                Timber.e("Error Occurred:: %s", errorMsg)
                progressBar.visibility = View.GONE
                overlayViewGrpMem.visibility = View.GONE
            }
        }
    }

    @SuppressLint("SetTextI18n")
    private fun getUserGroupInfo(){

        // With nested scrolling off, both lists scroll with their parent container instead of
        // separately.
        rvMembers.setNestedScrollingEnabled(false)
        rvAdmins.setNestedScrollingEnabled(false)
        feedViewModel.groupInfoReceivedFlag.observe(
            viewLifecycleOwner,
            object : Observer<Boolean> {
                @SuppressLint("NotifyDataSetChanged")
                override fun onChanged(value: Boolean?) {

                    if (value == true) {

                        try {

                            adminsListUserID.clear()
                            adminsList.clear()

                            val feedGroupInfo = feedViewModel.getSelectedGroupInfo()

                            if (!feedGroupInfo.isNullOrEmpty()) {

                                val groupDataMain = Util.convertStringToJson(feedGroupInfo)
                                val groupData = Util.getJsonObjectFromJsData(groupDataMain, "data")
                                // Overwrites the field, so later member, invite and action
                                // requests use this group's _id.
                                groupID = Util.getStringFromJsData(
                                    groupData, arrayListOf("_id"), "")

                                // Each admin_info entry becomes one row and one id, in the same
                                // order, which showOptionsPopup relies on.
                                val admins = Util.getJsonArrayFromJsData(groupData, "admin_info")

                                for (i in 0 until admins.size) {

                                    val  userId = Util.getStringFromJsData(admins[i].jsonObject,arrayListOf("user_id"),"")
                                    adminsList.add(admins[i].jsonObject)
                                    adminsListUserID.add(userId)
                                }
                                groupMembersAdminAdapter.notifyDataSetChanged()
                                progressBar.visibility = View.GONE
                                overlayViewGrpMem.visibility = View.GONE
                            }else{

                                progressBar.visibility = View.GONE
                                overlayViewGrpMem.visibility = View.GONE
                            }

                        }catch (ex : Exception){

                            progressBar.visibility = View.GONE
                            overlayViewGrpMem.visibility = View.GONE
                        }
                    }
                }
            })
    }

    /**
     * Rebuilds the member list from allRecentGroupMembersList whenever the request-completed flag
     * turns true.
     */
    private fun getGroupMembersInfo(){

        feedViewModel.recentAllGroupMembersRequestCompletedFlag.observe(viewLifecycleOwner,object :
            Observer<Boolean>{

            override fun onChanged(t: Boolean?) {

                if(t==true){

                    membersList.clear()
                    membersListUserID.clear()

                    try {

                        val allMembers = feedViewModel.allRecentGroupMembersList

                        // Only the first entry's "members" array is read. An empty
                        // allRecentGroupMembersList throws IndexOutOfBoundsException, which lands
                        // in the catch and shows the no-result text.
                        val selectedGroupMembers = Util.getJsonArrayFromJsData(allMembers[0], "members")

                        if (selectedGroupMembers.isNotEmpty()) {

                            for (i in 0 until selectedGroupMembers.size) {

                                val memberJson = selectedGroupMembers[i].jsonObject

                                val  userId = Util.getStringFromJsData(memberJson,arrayListOf("user_id"),"")
                                membersList.add(memberJson)
                                membersListUserID.add(userId)
                            }

                            // The adapter is notified only when there are rows; the empty branch
                            // swaps the header for the no-result text instead.
                            groupMembersMembersAdapter.notifyDataSetChanged()
                            tvNoResultFoundMembers.visibility = View.GONE
                            tvMembers.visibility = View.VISIBLE
                            progressBar.visibility = View.GONE
                            overlayViewGrpMem.visibility = View.GONE

                        }else {

                            tvNoResultFoundMembers.visibility = View.VISIBLE
                            tvMembers.visibility = View.GONE
                            progressBar.visibility = View.GONE
                            overlayViewGrpMem.visibility = View.GONE
                        }

                    }catch (ex : java.lang.Exception){

                        tvNoResultFoundMembers.visibility = View.VISIBLE
                        progressBar.visibility = View.GONE
                        overlayViewGrpMem.visibility = View.GONE
                    }
                }
            }

        })
    }

    /**
     * Each call removes the previous callback and registers a new one tied to viewLifecycleOwner,
     * so it also goes away with the view.
     */
    private fun handleBackPressed() {

        if (::backPressedCallback.isInitialized) backPressedCallback.remove()
        backPressedCallback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                closeCurrentScreen()
            }
        }
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner,backPressedCallback)
    }

    /**
     * Clearing the search text fires onTextChanged with empty text, which sends an unfiltered
     * member request before the sheet hides.
     */
    private fun closeCurrentScreen() {

        etSearchList.setText("")
        Util.hideSoftKeyboard(requireContext(),etSearchList)

        // If hiding throws, it is tried once more and the method returns without removing the back
        // callback.
        try {

            Util.hideBottomSheet(Util.FarwideBottomSheets.FEED_GROUP_MEMBERS_BOTTOMSHEET.sheetName)
        }catch (ex: Exception){
            Util.hideBottomSheet(Util.FarwideBottomSheets.FEED_GROUP_MEMBERS_BOTTOMSHEET.sheetName)
            return
        }

        // The empty catch also covers a backPressedCallback that was never registered, where
        // access throws UninitializedPropertyAccessException.
        try {

            backPressedCallback.remove()
        }catch (ex : Exception){}
    }

    /**
     * Builds the per-user options sheet. The !! assertions throw if name or userId is null, so
     * callers must pass non-null values.
     */
    private fun showGroupMemberClickPopup(
        userId: String?,
        name: String?,
        membersData: JsonObject,
        isMember: Boolean,
        isAdmin: Boolean,
        tvMemberPosition: TextView
    ) {

        val view = layoutInflater.inflate(R.layout.group_member_click_popup_layout, null)

        val dialog = BottomSheetDialog(requireContext(), R.style.BottomSheetDialog)
        dialog.setContentView(view)

        val tvUserName = dialog.findViewById<TextView>(R.id.tvUserName)
        tvUserName!!.setText(Util.fromHtml(name!!))

        val tvUserInitials = dialog.findViewById<TextView>(R.id.tvUserInitials)
        tvUserInitials!!.setText(Util.getUserShortNameForProfilePicView(name))

        // The picture request carries userId as a query value; loadUserProfilePic swaps to the
        // initials if it fails.
        val userPhotoPath = "https://search.example/profilePic?mseq=${userId!!}"
        // Load the image from the URL
        loadUserProfilePic(userPhotoPath, dialog.findViewById<ImageView>(R.id.ivUserPic)!!,
            dialog.findViewById<TextView>(R.id.tvUserInitials)!!)

        // A row labelled exactly "Owner, Admin" loses the admin and remove actions. The isMember
        // branch below may show them again, and the isAdmin branch hides them again for the owner.
        if (tvMemberPosition.text.equals("Owner, Admin")){

            view.findViewById<TextView>(R.id.tvMakeAdmin).visibility = View.GONE
            view.findViewById<TextView>(R.id.tvRemoveFromGroup).visibility = View.GONE
            view.findViewById<View>(R.id.separator3).visibility = View.GONE
        }

        if (followingUserIdList.contains(userId)) {

            view.findViewById<TextView>(R.id.tvFollowUnfollow).setText(resources.getString(R.string.str_unfollow))
        }else{

            view.findViewById<TextView>(R.id.tvFollowUnfollow).setText(resources.getString(R.string.str_follow))
        }

        // Plain members (viewer not an admin) never see make-admin or remove actions.
        if (isMember) {

            view.findViewById<TextView>(R.id.tvMakeAdmin).visibility = View.GONE
            view.findViewById<TextView>(R.id.tvRemoveFromGroup).visibility = View.GONE
            view.findViewById<View>(R.id.separator3).visibility = View.GONE
        } else {

            view.findViewById<TextView>(R.id.tvMakeAdmin).visibility = View.VISIBLE
            view.findViewById<TextView>(R.id.tvRemoveFromGroup).visibility = View.VISIBLE
            view.findViewById<View>(R.id.separator3).visibility = View.VISIBLE
        }

        // The label of tvMakeAdmin, not a flag, later decides whether a tap makes or removes an
        // admin.
        if (isAdmin) {

            view.findViewById<TextView>(R.id.tvMakeAdmin).setText(resources.getString(R.string.str_remove_admin))

            if (tvMemberPosition.text.equals("Owner, Admin")){

                view.findViewById<TextView>(R.id.tvMakeAdmin).visibility = View.GONE
                view.findViewById<TextView>(R.id.tvRemoveFromGroup).visibility = View.GONE
                view.findViewById<View>(R.id.separator3).visibility = View.GONE
            }
        } else {

            view.findViewById<TextView>(R.id.tvMakeAdmin).setText(resources.getString(R.string.str_marke_admin))
        }

        // The action is picked by comparing the shown label with str_follow, so it always matches
        // what the user saw. The field groupID is passed, not a parameter.
        view.findViewById<TextView>(R.id.tvFollowUnfollow).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {

                if (view.findViewById<TextView>(R.id.tvFollowUnfollow).text.equals(resources.getString(R.string.str_follow))){

                    showConfirmDialog("Are you sure you want to Follow " + name + "? ",
                        userId,groupID,membersData,"Follow")
                }else{

                    showConfirmDialog("Are you sure you want to Unfollow " + name + "? ",
                        userId,groupID,membersData,"UnFollow")
                }

                dialog.dismiss()
            }
        })

        // "Admin" when the label reads str_marke_admin, otherwise "RemoveAdmin".
        view.findViewById<TextView>(R.id.tvMakeAdmin).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {

                if (view.findViewById<TextView>(R.id.tvMakeAdmin).text.equals(resources.getString(R.string.str_marke_admin))){

                    showConfirmDialog("Are you sure you want to make " + name + " Admin ? ",
                        userId,groupID,membersData,"Admin")
                }else{

                    showConfirmDialog("Are you sure you want to remove " + name + " as Admin ? ",
                        userId,groupID,membersData,"RemoveAdmin")
                }

                dialog.dismiss()
            }
        })

        view.findViewById<TextView>(R.id.tvRemoveFromGroup).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {

                showConfirmDialog("Are you sure you want to remove " + name + " from Group ? ",
                    userId,groupID,membersData,"Remove")

                dialog.dismiss()
            }
        })

        view.findViewById<TextView>(R.id.tvCancel).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {

                dialog.dismiss()
            }
        })
        // Not cancelable, so tapping outside or back does not close it; only Cancel or an action
        // does.
        dialog.setCancelable(false)
        dialog.show()
    }

    /**
     * Shows the image view first, then falls back to the initials if Glide fails.
     */
    private fun loadUserProfilePic(imageUrl: String, ivUserPic: ImageView, tvUserInitials: TextView) {
        ivUserPic.visibility = View.VISIBLE
        tvUserInitials.visibility = View.GONE

        GlideApp.with(requireContext())
            .load(imageUrl)
            .listener(object : RequestListener<Drawable> {
                override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>?, isFirstResource: Boolean): Boolean {
                    ivUserPic.visibility = View.GONE
                    tvUserInitials.visibility = View.VISIBLE
                    // Returning true marks the failure as handled, so Glide does not apply its own
                    // error handling to the target.
                    return true
                }

                override fun onResourceReady(resource: Drawable?, model: Any?, target: Target<Drawable>?, dataSource: DataSource?, isFirstResource: Boolean): Boolean {
                    // Returning false lets Glide put the drawable into ivUserPic as usual.
                    return false
                }
            })
            .into(ivUserPic)
    }

    /**
     * Confirms one action and starts it. type must be exactly "Admin", "Remove", "RemoveAdmin",
     * "Follow" or "UnFollow", compared case-sensitively; any other value does nothing and leaves
     * the dialog open. Each branch shows the loader first, and the matching response path hides
     * it.
     */
    fun showConfirmDialog(titl: String,userId: String,groupID: String,membersData: JsonObject,type: String ) {

        // Inflate the layout for the BottomSheetDialog
        val view = layoutInflater.inflate(R.layout.remove_user_popup_layout, null)

        // Create BottomSheetDialog
        val dialog = BottomSheetDialog(requireContext(), R.style.BottomSheetDialog)
        dialog.setContentView(view)

        val  tvConfirmRemoveMessage = view.findViewById<TextView>(R.id.tvConfirmRemoveMessage)
        tvConfirmRemoveMessage.setText(titl)

        val  tvRemove = view.findViewById<TextView>(R.id.tvRemove)
        // The confirm button reads "Sure" for every action type.
        tvRemove.setText("Sure")

        view.findViewById<TextView>(R.id.tvRemove).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {

                if (type.contentEquals("Admin")){

                    progressBar.visibility = View.VISIBLE
                    overlayViewGrpMem.visibility = View.VISIBLE
                    dialog.dismiss()
                    sendMakeUserAdminRequestToServer(userId,groupID)
                }else if (type.contentEquals("Remove")){

                    progressBar.visibility = View.VISIBLE
                    overlayViewGrpMem.visibility = View.VISIBLE
                    dialog.dismiss()
                    sendRemoveMemberFromGroupRequestToServer(userId,groupID)
                }else if (type.contentEquals("RemoveAdmin")){

                    progressBar.visibility = View.VISIBLE
                    overlayViewGrpMem.visibility = View.VISIBLE
                    dialog.dismiss()
                    sendRemoveUserAdminRequestToServer(userId,groupID)
                }else if (type.contentEquals("Follow")){

                    progressBar.visibility = View.VISIBLE
                    overlayViewGrpMem.visibility = View.VISIBLE
                    // Follow and unfollow go through the view model, whose responses reach the
                    // followUserResponse and unfollowUserResponse observers registered in
                    // onCreateView.
                    feedViewModel.sendFollowUserRequestToServer(userId,membersData)
                    dialog.dismiss()
                }else if (type.contentEquals("UnFollow")){

                    progressBar.visibility = View.VISIBLE
                    overlayViewGrpMem.visibility = View.VISIBLE
                    feedViewModel.sendUnfollowUserRequestToServer(userId,membersData)
                    dialog.dismiss()
                }

            }
            })

        view.findViewById<TextView>(R.id.tvCancelRemove).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {

                dialog.dismiss()
            }
        })

        dialog.setCancelable(false)
        dialog.show()
    }

    /**
     * On errorCode 0 with data true, the rows are cleared and group info and members are
     * refetched. The loader stays up until their observers hide it. data false or an error hides
     * the loader with no change.
     */
    fun sendMakeUserAdminRequestToServer(userId : String,groupId: String){

        val params = mutableMapOf<String,String>(
            "cmd" to "makeUserAdmin",
            "group_id" to groupId,
            "user_id" to userId,
        )
        apiController.postFeedRequest("",params,"makeUserAdmin"){


                responseRes->
            val resultantJsonObject = Util.convertStringToJson(responseRes)
            val errorCode = Util.getIntFromJsData(resultantJsonObject, "errorCode", -1)
            if (errorCode == 0) {

                val isAdmin = Util.getBooleanFromJsonObject(resultantJsonObject, "data")
                if (isAdmin) {

                    rvAdmins.removeAllViewsInLayout()
                    rvMembers.removeAllViews()
                    feedViewModel.sendGetGroupInfoRequestToServer(groupId)
                    feedViewModel.sendGetAllRecentGrooupMembersRequestToServer(groupId)
                } else {
                    progressBar.visibility = View.GONE
                    overlayViewGrpMem.visibility = View.GONE
                }

            } else {
                progressBar.visibility = View.GONE
                overlayViewGrpMem.visibility = View.GONE
                val errorMsg =
                    Util.getStringFromJsonObject(resultantJsonObject, "errorMsg")
                Timber.e("Error Occurred:: %s", errorMsg)
            }
        }
    }

    /**
     * Same flow as sendMakeUserAdminRequestToServer, for the removeUserFromAdmin command.
     */
    fun sendRemoveUserAdminRequestToServer(userId : String,groupId: String){

        val params = mutableMapOf<String,String>(
            "cmd" to "removeUserFromAdmin",
            "group_id" to groupId,
            "user_id" to userId,
        )
        apiController.postFeedRequest("",params,"removeUserFromAdmin"){

                responseRes->
            val resultantJsonObject = Util.convertStringToJson(responseRes)
            val errorCode = Util.getIntFromJsData(resultantJsonObject, "errorCode", -1)
            if (errorCode == 0) {

                val isRemovedAdmin = Util.getBooleanFromJsonObject(resultantJsonObject, "data")
                if (isRemovedAdmin) {

                    rvAdmins.removeAllViewsInLayout()
                    rvMembers.removeAllViews()
                    feedViewModel.sendGetGroupInfoRequestToServer(groupId)
                    feedViewModel.sendGetAllRecentGrooupMembersRequestToServer(groupId)
                } else {
                    progressBar.visibility = View.GONE
                    overlayViewGrpMem.visibility = View.GONE
                }

            } else {
                progressBar.visibility = View.GONE
                overlayViewGrpMem.visibility = View.GONE
                val errorMsg = Util.getStringFromJsonObject(resultantJsonObject, "errorMsg")
                Timber.e("Error Occurred:: %s", errorMsg)
            }
        }
    }

    /**
     * On errorCode 0, all four lists are cleared whatever data holds, and
     * setRemovedFromGroup(true) is called; the removeFromGroupResponse observer carries out the
     * refetch.
     */
    fun sendRemoveMemberFromGroupRequestToServer(userId : String,groupId: String){

        val params = mutableMapOf<String,String>(
            "cmd" to "removeMemberFromGroup",
            "group_id" to groupId,
            "user_id" to userId,
        )
        apiController.postFeedRequest("",params,"removeMemberFromGroup"){


                responseRes->

            val resultantJsonObject = Util.convertStringToJson(responseRes)
            val errorCode = Util.getIntFromJsData(resultantJsonObject, "errorCode", -1)

            if (errorCode == 0) {

                val isUserRemovedFromGroup = Util.getBooleanFromJsonObject(resultantJsonObject, "data")
                membersList.clear()
                adminsList.clear()
                adminsListUserID.clear()
                membersListUserID.clear()

                feedViewModel.setRemovedFromGroup(true)

                overlayViewGrpMem.visibility = View.GONE
                progressBar.visibility = View.GONE

            } else{

                progressBar.visibility = View.GONE
                overlayViewGrpMem.visibility = View.GONE
                val errorMsg = Util.getStringFromJsonObject(resultantJsonObject, "errorMsg")
                Timber.e("Error Occurred:: %s", errorMsg)
            }
        }
    }

    /**
     * Returns the viewer's mongo_id from the stored "user-info" JSON, or "" when that object is
     * empty. A stored value that is not a JSON object makes parseJson or jsonObject throw.
     */
    private fun getUserDataFromSharedPref(): String {

        val userInfo = Util.getStringFromSharedPreferences(requireActivity(),"user-info")
        val userInfoJson = Json(JsonConfiguration.Stable).parseJson(userInfo).jsonObject
        var userId = ""
        if (userInfoJson.isNotEmpty()) {
            userId = Util.getStringFromJsonObject(userInfoJson, "mongo_id")
        }
        return userId
    }
}
