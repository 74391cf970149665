/*
 * Lists people who can be invited to a feed group, leaves out current members, marks people who
 * already have a pending invite, and sends invite requests. Data comes in two ways. One is a chain
 * of view model LiveData flag observers that collects member ids and pending invitations before it
 * fills the list. The other is direct backend calls through apiController for searches and
 * invites, whose callbacks update the shared adapter and the loading overlay. alreadyMembersList,
 * invitedUserIds, groupId and the single adapter are shared by every path. Both the back button
 * view and system back go through closeCurrentScreen, which resets that state and hides the sheet.
 */
package com.garverel.farwide.screens.fragments

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.cardview.widget.CardView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.aminography.redirectglide.GlideApp
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.google.android.material.button.MaterialButton
import com.garverel.farwide.BackendAPIController
import com.garverel.farwide.BackendApiHandler
import com.garverel.farwide.R
import com.garverel.farwide.Util
import com.garverel.farwide.screens.viewmodels.FeedViewModel
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.GroupieViewHolder
import com.xwray.groupie.Item

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

import timber.log.Timber

class FeedGroupInviteMembersFragment : Fragment() {
    /**
     * Raw JSON of each row that the two invite loaders add to the adapter, kept in the same order;
     * both loaders clear it before they refill.
     */
    private val membersList = arrayListOf<JsonObject>()
    /**
     * User ids of people already in the group, gathered from the recent group members list and
     * from the selected group's members; any id here is left out of the invite rows. Only the
     * initRecentMembersToInvite observer clears it, so ids pile up across the chain until then.
     */
    private var alreadyMembersList:ArrayList<String> = arrayListOf()
    /**
     * One adapter shared by every loader here; it is attached to inviteMembersRecycler only in
     * getMembersToInvite and getFollowingList.
     */
    val adapter = GroupAdapter<GroupieViewHolder>()

    private lateinit var feedViewModel: FeedViewModel
    lateinit var progressBar: FrameLayout
    lateinit var overlayViewinvite: View
    lateinit var groupShareInfoContainer: RelativeLayout
    lateinit var tvNoResultFound: TextView
    lateinit var etSearchList: EditText
    lateinit var ivLoader: ImageView
    lateinit var joinRequestsRefreshLayout: SwipeRefreshLayout
    lateinit var ivShareUrl: ImageView
    lateinit var ivCopyUrl: ImageView
    lateinit var ivBackButton: ImageView
    lateinit var tvShareUrl: TextView
    lateinit var inviteMembersRecycler: RecyclerView
    /**
     * Id of the selected group, taken from group info in getUserGroupInfo and sent with each
     * invite; closeCurrentScreen resets it.
     */
    var groupId: String = ""
    private lateinit var backPressedCallback: OnBackPressedCallback
    /**
     * Overwritten with each row's user id while the loaders filter; bind uses its own local value
     * instead.
     */
    var userId = ""
    /**
     * Ids with a pending invitation, read from the first pending group activities entry; rows
     * whose id is here bind with the invited button style.
     */
    private var invitedUserIds:ArrayList<String> = arrayListOf()
    private val service = BackendApiHandler()
        /**
         * Requests are posted with a tag string, and the search code calls cancelRequest with that
         * same tag before it sends a new search.
         */
        private val apiController = BackendAPIController(service)

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        // Only inflates the layout; views are looked up and listeners set in onViewCreated.
        return inflater.inflate(R.layout.fragment_feed_group_invite_members, container, false)
    }

    @SuppressLint("NotifyDataSetChanged", "UseCompatLoadingForDrawables")
    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)

        // Scoped to the activity, so this fragment shares the FeedViewModel instance and its
        // LiveData flags with other screens of that activity.
        feedViewModel = ViewModelProvider(requireActivity())[FeedViewModel::class.java]
        ivBackButton = view.findViewById(R.id.ivBackButton)
        ivCopyUrl = view.findViewById(R.id.ivCopyUrl)
        overlayViewinvite = view.findViewById(R.id.overlayViewinvite)
        tvShareUrl = view.findViewById(R.id.tvShareUrl)
        tvNoResultFound = view.findViewById(R.id.tvNoResultFound)
        etSearchList = view.findViewById(R.id.etSearchList)
        groupShareInfoContainer = view.findViewById(R.id.groupShareInfoContainer)
        progressBar = view.findViewById(R.id.progressBar)
        ivLoader = view.findViewById(R.id.ivLoader)
        joinRequestsRefreshLayout = view.findViewById(R.id.joinRequestsRefreshLayout)
        ivShareUrl = view.findViewById(R.id.ivShareUrl)
        inviteMembersRecycler = view.findViewById(R.id.inviteMembersRecycler)
        Glide.with(requireContext()).load(R.drawable.loader).into(ivLoader)
        //=====get members recent info to invite===

        feedViewModel.initRecentMembersToInvite.observe(viewLifecycleOwner) {
            // A true flag starts a fresh invite session: old rows and the member id list are
            // dropped, and the loading overlay stays up until a loader hides it. No fetch starts
            // here; rows arrive through the flag observers.
            if (it) {
                adapter.clear()
                alreadyMembersList.clear()
                inviteMembersRecycler.removeAllViewsInLayout()
                progressBar.visibility = View.VISIBLE
                overlayViewinvite.visibility = View.VISIBLE
                inviteMembersRecycler.removeAllViews()
                // Back is intercepted only after an init flag fires true; before that, back goes
                // to the activity's other handlers.
                handleBackPressed()
            }
        }
        //====== group activities pending request====
        feedViewModel.initGetPendingGroupActivities.observe(viewLifecycleOwner) {
            // Same reset as above, except that alreadyMembersList is kept.
            if (it) {
                adapter.clear()
                inviteMembersRecycler.removeAllViewsInLayout()
                progressBar.visibility = View.VISIBLE
                overlayViewinvite.visibility = View.VISIBLE
                inviteMembersRecycler.removeAllViews()
                handleBackPressed()

            }
        }
        etSearchList.addTextChangedListener(object :TextWatcher{
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Only clearing the field refetches at once, sending an empty search string; typed
                // text waits for the keyboard search action below. Any pending search with the
                // same tag is cancelled first.
                if (s.isEmpty()){
                    apiController.cancelRequest("getRecentMembersToInvite")
                    progressBar.visibility = View.VISIBLE
                    overlayViewinvite.visibility = View.VISIBLE
                    sendGetRecentMembersToInviteRequestToServer(s.toString())
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun afterTextChanged(s: Editable) {
            }

        })
       etSearchList.setOnEditorActionListener { _, actionId, _ ->
            var handled=false
            // Only the search action is consumed; for other actions this returns false and leaves
            // them to default handling.
            if(actionId==EditorInfo.IME_ACTION_SEARCH){
                apiController.cancelRequest("getRecentMembersToInvite")
                // Moves focus to the list so the field gives it up, then hides the keyboard.
                changeKeyboardFocus()
                progressBar.visibility = View.VISIBLE
                overlayViewinvite.visibility = View.VISIBLE
                sendGetRecentMembersToInviteRequestToServer(etSearchList.text.toString())
                handled=true

            }
          handled

        }
        // set the pull down refresh listener
        joinRequestsRefreshLayout.setOnRefreshListener {

            // Goes through the view model, not the local search. The result comes back through
            // recentMembersToInviteRequestCompletedFlag, whose observer in getMembersToInvite
            // stops the spinner. A refresh while the search field holds text still asks with an
            // empty string.
            feedViewModel.sendGetRecentMembersToInviteRequestToServer("")
        }
        ivBackButton.setOnClickListener {
            closeCurrentScreen()
        }

        //get group share link
        feedViewModel.selectedGroupInviteLink.observe(viewLifecycleOwner) {
            // The link is cleared in the view model right after it is read, so it is applied once.
            // The empty value that comes back next fails this check and leaves tvShareUrl
            // unchanged.
            if (it.isNotEmpty()){
                feedViewModel.setSelectedGroupInviteLink("")
                tvShareUrl.text = it
            }
        }
        ivCopyUrl.setOnClickListener {
            // Copies the text tvShareUrl currently shows; it holds the invite link once
            // selectedGroupInviteLink has delivered one.
            val clipboard =
                requireActivity().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText(
                "Copied Text",
                tvShareUrl.text.toString()
            )
            clipboard.setPrimaryClip(clip)
            Toast.makeText(requireContext(), "Url Copied !!", Toast.LENGTH_SHORT).show()

        }
        ivShareUrl.setOnClickListener {
            val shareText = tvShareUrl.text.toString()
            // A plain text ACTION_SEND wrapped in a chooser, so the user picks the target app; the
            // link goes in EXTRA_TEXT and a fixed line in EXTRA_SUBJECT.
            val shareIntent = Intent(Intent.ACTION_SEND)
            shareIntent.type = "text/plain"
            shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Join my Group using Group Url : ")
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(Intent.createChooser(shareIntent, "Share link!"));

        }

        // Starts the observer chain once per view creation; later lists arrive as the view model
        // flags turn true.
        getGroupMembersInfo()

    }
    private fun changeKeyboardFocus() {
        // Makes the list focusable in touch mode so that requestFocus can succeed and take focus
        // off the search field before the keyboard is hidden.
        inviteMembersRecycler.isFocusableInTouchMode = true
        inviteMembersRecycler.isFocusable = true
        inviteMembersRecycler.requestFocus()
        Util.hideSoftKeyboard(requireContext(),inviteMembersRecycler)
    }

    private fun getUserPendingGroupActivities(){
        // Removing this owner's observers first stops repeated calls, one per group info update,
        // from stacking observers that would each run getMembersToInvite.
        feedViewModel.getPendingGroupActivitiesRequestCompletedFlag.removeObservers(viewLifecycleOwner)
        feedViewModel.getPendingGroupActivitiesRequestCompletedFlag.observe(viewLifecycleOwner){
            if (it){
                // Rebuilt from scratch on each true flag, so it matches only the latest pending
                // list.
                invitedUserIds.clear()
            try {
                val pendingGroupActivitiesList = feedViewModel.pendingGroupActivitiesList
                // Only the first entry of pendingGroupActivitiesList is read. Both branches go on
                // to getMembersToInvite; an exception skips that step.
                if (pendingGroupActivitiesList.size>0){
                val pendingGroupActivitiesData = pendingGroupActivitiesList[0]
                    val invitationsArray = Util.getJsonArrayFromJsData(pendingGroupActivitiesData,"invitations")
                    for (i in invitationsArray.indices){
                        // Each entry is a JSON string element whose toString keeps its quotes, so
                        // the first and last characters are cut: the element printed with quotes
                        // around u1 becomes u1.
                        val invitedUserId = invitationsArray[i].toString().substring(1, invitationsArray[i].toString().length - 1)
                        invitedUserIds.add(invitedUserId)
                    }

                    getMembersToInvite()
                }else{
                    getMembersToInvite()

                }
            }catch (_:Exception){
                
            }
            }
        }
    }
    private fun getUserGroupInfo(){
        // Same observer reset as in getUserPendingGroupActivities.
        feedViewModel.groupInfoReceivedFlag.removeObservers(viewLifecycleOwner)
        feedViewModel.groupInfoReceivedFlag.observe(viewLifecycleOwner){
            if (it){
            try {
                val selectedGroupInfo =  feedViewModel.getSelectedGroupInfo()

                // Group info arrives as a JSON string whose data object holds name, _id, privacy
                // and members.
                if (!selectedGroupInfo.isNullOrEmpty()){
                    val selectedGroupInfoObj = Util.convertStringToJson(selectedGroupInfo)
                    val selectedGroupInfoJs = Util.getJsonObjectFromJsData(selectedGroupInfoObj,"data")
                    val selectedGroupName =  Util.getStringFromJsData(selectedGroupInfoJs, arrayListOf("name"),"")
                     val selectedGroupId = Util.getStringFromJsData(selectedGroupInfoJs, arrayListOf("_id"),"")
                     val selectedGroupPrivacy = Util.getStringFromJsData(selectedGroupInfoJs, arrayListOf("privacy"),"")
                     groupId = selectedGroupId
                    // The share link box shows only for a public group; any other privacy value
                    // hides it.
                    if (selectedGroupPrivacy.contentEquals("public")) groupShareInfoContainer.visibility = View.VISIBLE
                    else {
                        groupShareInfoContainer.visibility = View.GONE
                    }
                    val selectedGroupMembers = Util.getJsonArrayFromJsData(selectedGroupInfoJs,"members")
                    // getUserPendingGroupActivities runs once per true flag: here when there are
                    // no members, otherwise after the loop below adds the last member id. An
                    // exception falls through to it as well.
                    if (selectedGroupMembers.isEmpty()) getUserPendingGroupActivities()
                    for(i in selectedGroupMembers.indices){
                        // This local userId shadows the field with the same name.
                        val userId = Util.getStringFromJsData(selectedGroupMembers[i].jsonObject, arrayListOf("user_id"), "")
                        alreadyMembersList.add(userId)
                        if (i==selectedGroupMembers.size-1){
                            getUserPendingGroupActivities()
                        }

                    }

                }else{
                    getUserPendingGroupActivities()

                }
            }catch (_:Exception){
                getUserPendingGroupActivities()

            }
            }
        }
    }
    /**
     * Entry of a four-step observer chain: group members, then group info, then pending
     * invitations, then members to invite. The order makes sure alreadyMembersList and
     * invitedUserIds are filled before any invite row is built or bound.
     */
    private fun getGroupMembersInfo(){
        // Reads only the first entry of allRecentGroupMembersList. An empty list throws on index
        // 0, and the catch below still moves on to getUserGroupInfo.
        feedViewModel.recentAllGroupMembersRequestCompletedFlag.observe(viewLifecycleOwner){
            if (it){
            try {
                    val allMembersList  = feedViewModel.allRecentGroupMembersList
                    val allMembersInfoObj = allMembersList[0]
                    val alMembersInfo = Util.getJsonArrayFromJsData(allMembersInfoObj,"members")
                if (alMembersInfo.isNotEmpty()){
                    for(i in alMembersInfo.indices){
                            val userId = Util.getStringFromJsData(alMembersInfo[i].jsonObject, arrayListOf("user_id"), "")
                            alreadyMembersList.add(userId)
                            // getUserGroupInfo runs once, after the last id is added, so the next
                            // step sees the full list.
                            if (i==alMembersInfo.size-1){
                                getUserGroupInfo()

                            }

                        }
                }else{
                    getUserGroupInfo()

                }
            }catch (_:Exception){
                getUserGroupInfo()


}
            }
        }
    }
    /**
     * Sends a search straight to the backend instead of through the view model and rebuilds the
     * rows from the reply. The reply is JSON text with an errorCode, where a missing code reads as
     * -1 and counts as failure, and a data array whose first object holds the members. This does
     * not attach the adapter to the recycler; rows show only if getMembersToInvite or
     * getFollowingList attached it earlier.
     */
    fun sendGetRecentMembersToInviteRequestToServer(searchText:String) {
        val serverRecentMembersToInviteArray = arrayListOf<JsonObject>()

        val membersInfoList = ArrayList<JsonObject>()
        val requestParams = mutableMapOf(
                "cmd" to "getRecentMembersToInvite",
                "search_str" to searchText
            )


        val getRecentMembersToInviteTag = "getRecentMembersToInvite"
        apiController.postFeedRequest(
            "",
            requestParams,
            getRecentMembersToInviteTag
        ) { response ->
            val responseObj = Util.convertStringToJson(response)
            val errorCode =
                Util.getIntFromJsData(responseObj, "errorCode", -1)
            // Old rows are dropped only on a successful reply; on error the previous list stays on
            // screen.
            if (errorCode == 0) {
                adapter.clear()
                membersList.clear()
                inviteMembersRecycler.removeAllViewsInLayout()

                inviteMembersRecycler.removeAllViews()

                val membersInfoData =
                    Util.getJsonArrayFromJsData(responseObj, arrayListOf("data"))
                // An empty data array shows the no result text over the cleared list.
                if (membersInfoData.isNotEmpty()) {
                    for (i in membersInfoData) {
                        membersInfoList.add(i.jsonObject)
                    }
                    // Only the first data object is read; any later ones are ignored.
                    val membersJsonObject = membersInfoList[0]
                    val membersArray =
                        Util.getJsonArrayFromJsData(membersJsonObject, arrayListOf("members"))
                    for (i in membersArray) {
                        userId =
                            Util.getStringFromJsData(i.jsonObject, arrayListOf("user_id"), "")
                        // Current members are filtered out by user id. A reply that holds only
                        // members therefore leaves the list empty without showing tvNoResultFound.
                        if (!alreadyMembersList.contains(userId)){
                            membersList.add(i.jsonObject)
                            adapter.add(membersGroupieClass(i))
                        }
                    }
                    adapter.notifyDataSetChanged()
                    progressBar.visibility = View.GONE
                    overlayViewinvite.visibility = View.GONE
                    tvNoResultFound.visibility = View.GONE



                } else {
                    progressBar.visibility = View.GONE
                    overlayViewinvite.visibility = View.GONE
                    tvNoResultFound.visibility = View.VISIBLE

                }

            } else {
                // On error the overlay is hidden and the message is only logged; the user sees no
                // message.
                val errorMsg = Util.getStringFromJsonObject(responseObj, "errorMsg")
                Timber.e("Error Occurred:: %s", errorMsg)
                progressBar.visibility = View.GONE
                overlayViewinvite.visibility = View.GONE

            }
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    private fun getMembersToInvite() {
        // Same observer reset as the other chain steps; results from the pull to refresh also land
        // here.
        feedViewModel.recentMembersToInviteRequestCompletedFlag.removeObservers(viewLifecycleOwner)
        feedViewModel.recentMembersToInviteRequestCompletedFlag.observe(viewLifecycleOwner) {
            if (it) {
                adapter.clear()
                membersList.clear()
                inviteMembersRecycler.removeAllViewsInLayout()

                inviteMembersRecycler.removeAllViews()
                    try {
                        // Same shape as a search reply: the first list entry holds the members
                        // array.
                        val membersToInviteList= feedViewModel.recentMembersToInviteList
                        if (membersToInviteList.isNotEmpty()){
                            val membersToInviteObject = membersToInviteList[0]
                            val membersToInviteArray = Util.getJsonArrayFromJsData(membersToInviteObject,
                                arrayListOf("members"))
                            for (i in membersToInviteArray) {
                                userId = Util.getStringFromJsData(i.jsonObject, arrayListOf("user_id"),"")
                                if (!alreadyMembersList.contains(userId)) {
                                    membersList.add(i.jsonObject)
                                    adapter.add(membersGroupieClass(i))
                                }
                            }
                            tvNoResultFound.visibility = View.GONE

                            // The adapter is attached here on the first load and notified once all
                            // rows are added.
                            inviteMembersRecycler.adapter = adapter
                            inviteMembersRecycler.adapter?.notifyDataSetChanged()
                            progressBar.visibility = View.GONE
                            overlayViewinvite.visibility = View.GONE
                        }else{
                            progressBar.visibility = View.GONE
                            overlayViewinvite.visibility = View.GONE
                            tvNoResultFound.visibility = View.VISIBLE

                        }
                        // Stops the pull to refresh spinner whether or not the list was empty; an
                        // exception skips this line.
                        joinRequestsRefreshLayout.isRefreshing = false
                    }catch (_:Exception){
                        progressBar.visibility = View.GONE
                        overlayViewinvite.visibility = View.GONE

                    }


                }
        }
    }

    //    close the current fragment if back button is pressed
    private fun handleBackPressed() {
        // The callback is enabled from the start and tied to viewLifecycleOwner, so it is dropped
        // when the view is destroyed. A new one replaces the previous one every time an init flag
        // fires true.
        if (::backPressedCallback.isInitialized) backPressedCallback.remove()
        backPressedCallback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                closeCurrentScreen()
            }
        }

        requireActivity().onBackPressedDispatcher.addCallback(
            viewLifecycleOwner,
            backPressedCallback
        )
    }

    /**
     * Fills rows from followers, then from following, without member filtering or clearing.
     * getFollowingList is reached once, after the last follower, or at once when there are none.
     */
    private fun getFollowerList(){
        feedViewModel.userFollowersList.observe(viewLifecycleOwner){ followersList->
            if (followersList.isNotEmpty()){
                for (i in followersList.indices){
                    adapter.add(membersGroupieClass(followersList[i]))
                    if (i==followersList.size-1){
                        getFollowingList()
                    }
                }
            }else{
                getFollowingList()

            }
        }
    }
    private fun getFollowingList(){
        feedViewModel.userFollowingList.observe(viewLifecycleOwner){ followingsList->
            if (followingsList.isNotEmpty()){
                for (i in followingsList.indices){
                    adapter.add(membersGroupieClass(followingsList[i]))
                }
                // The adapter is attached only when the following list has entries.
                inviteMembersRecycler.adapter = adapter
                inviteMembersRecycler.adapter?.notifyDataSetChanged()

            }
        }
    }
    /**
     * Resets the screen for its next use: search text, invited ids, group id, share box and rows.
     * alreadyMembersList stays as it is until the next init flag.
     */
    private fun closeCurrentScreen() {
        Util.hideSoftKeyboard(requireContext(),etSearchList)
        groupShareInfoContainer.visibility = View.GONE
        groupId = ""
        adapter.clear()
        inviteMembersRecycler.removeAllViewsInLayout()

        inviteMembersRecycler.removeAllViews()
        invitedUserIds.clear()
        etSearchList.setText("")
        try {
            // backPressedCallback is lateinit and only handleBackPressed sets it. Closing before
            // any init flag has fired therefore throws here, and the catch lets the sheet close
            // anyway.
            backPressedCallback.remove()
        } catch (_: Exception) {

        }
        // The sheet is closed by name through Util rather than by popping this fragment.
        Util.hideBottomSheet(Util.FarwideBottomSheets.FEED_GROUP_INVITE_MEMBERS_BOTTOMSHEET.sheetName)
    }

    /**
     * One invite row per person; userData is that person's JSON object, from which bind reads name
     * and user_id.
     */
    inner class membersGroupieClass(var userData: JsonElement) :
        Item<GroupieViewHolder>() {

        override fun bind(viewHolder: GroupieViewHolder, position: Int) {
            val userName = Util.fromHtml(Util.getStringFromJsonObject(userData.jsonObject, "name"))
            val userId = Util.getStringFromJsonObject(userData.jsonObject, "user_id")

            viewHolder.itemView.findViewById<TextView>(R.id.tvUsername).text = Util.fromHtml(userName)

            viewHolder.itemView.findViewById<TextView>(R.id.tvUserInitials).text =
                Util.getUserShortNameForProfilePicView(userName)
            // The picture address is the profile picture endpoint with the user id appended; if
            // the load fails, the initials view takes its place.
            loadUserProfilePic(
                "https://search.appsite.example/profilePic?mseq=" + userId,
                viewHolder.itemView.findViewById(R.id.ivUserPic),
                viewHolder.itemView.findViewById(R.id.tvUserInitials)
            )

            // The button's look comes from invitedUserIds at bind time. Invited rows get the
            // invited text in black on the comment background color; other rows get the invite
            // text in white on green.
            if (invitedUserIds.contains(userId)){
                viewHolder.itemView.findViewById<MaterialButton>(R.id.btnInvite).text = resources.getString(R.string.str_invited)
                viewHolder.itemView.findViewById<MaterialButton>(R.id.btnInvite).setTextColor(viewHolder.itemView.findViewById<MaterialButton>(R.id.btnInvite).context.resources.getColor(R.color.black))
                viewHolder.itemView.findViewById<MaterialButton>(R.id.btnInvite).setBackgroundColor(viewHolder.itemView.findViewById<MaterialButton>(R.id.btnInvite).context.resources.getColor(R.color.farwideCommentBgColor))
            }else{
                viewHolder.itemView.findViewById<MaterialButton>(R.id.btnInvite).text = resources.getString(R.string.str_invite)
                viewHolder.itemView.findViewById<MaterialButton>(R.id.btnInvite).setTextColor(viewHolder.itemView.findViewById<MaterialButton>(R.id.btnInvite).context.resources.getColor(R.color.white))
                viewHolder.itemView.findViewById<MaterialButton>(R.id.btnInvite).setBackgroundColor(viewHolder.itemView.findViewById<MaterialButton>(R.id.btnInvite).context.resources.getColor(R.color.fw_green_color))

            }
            viewHolder.itemView.findViewById<MaterialButton>(R.id.btnInvite).setOnClickListener {
                // The button's text doubles as its state: only a row still showing the invite text
                // sends a request, so taps on an invited row do nothing.
                if (viewHolder.itemView.findViewById<MaterialButton>(R.id.btnInvite).text == resources.getString(R.string.str_invite)){
                    progressBar.visibility = View.VISIBLE
                    overlayViewinvite.visibility = View.VISIBLE
                    // Sends the full user JSON with the current groupId and passes the button so
                    // the reply can restyle it.
                    sendInviteMemberRequestToServer(
                        userData.jsonObject.toString(),
                        groupId,
                        viewHolder.itemView.findViewById<MaterialButton>(
                            R.id.btnInvite
                        )
                    )
                }

            }

            viewHolder.itemView.findViewById<TextView>(R.id.tvUsername).setOnClickListener {

                // Tapping the name or the picture card hands this person's JSON to the view model;
                // what happens next is up to its observers.
                feedViewModel.setClickedUserFeedJsonForGrpInviteMembers(userData)

            }

            viewHolder.itemView.findViewById<CardView>(R.id.groupPicContainer)
                .setOnClickListener {
                    feedViewModel.setClickedUserFeedJsonForGrpInviteMembers(userData)
                }
                }

        override fun getLayout(): Int {
            return R.layout.custom_invite_members_group
        }


    }

    /**
     * Posts an inviteMember request with the user's JSON as members. Every reply hides the
     * overlay. The button switches to the invited look only when errorCode is 0 and data is true,
     * so a false data value leaves it able to retry.
     */
    fun sendInviteMemberRequestToServer(userDetails:String,groupId:String,btnInvite:MaterialButton){

        val requestParams = mutableMapOf(
            "cmd" to "inviteMember",
            "group_id" to groupId,
            "members" to userDetails,
        )

        val inviteMemberTag = "inviteMember"
        apiController.postFeedRequest(
            "",
            requestParams,
            inviteMemberTag
        ){
            response ->
            val responseObj = Util.convertStringToJson(response)
            val errorCode =
                Util.getIntFromJsData(responseObj,"errorCode",-1)
            progressBar.visibility = View.GONE
            overlayViewinvite.visibility = View.GONE
            if(errorCode == 0){
                val status :Boolean = Util.getBooleanFromJsonObject(responseObj,"data")
                if (status){
                    progressBar.visibility = View.GONE
                    overlayViewinvite.visibility = View.GONE
                    btnInvite.text = resources.getString(R.string.str_invited)
                    btnInvite.setTextColor(resources.getColor(R.color.black))
                    btnInvite.setBackgroundColor(resources.getColor(R.color.farwideCommentBgColor))
                }
            }else{
                // Errors are only logged; the button keeps its invite text, so the user can tap
                // again.
                val errorMsg = Util.getStringFromJsonObject(responseObj,"errorMsg")
                Timber.e("Error Occurred:: %s", errorMsg)
            }
        }


    }

    @SuppressLint("UseCompatLoadingForDrawables")
    private fun loadUserProfilePic(imageUrl: String, ivUserPic: ImageView, tvUserInitial: TextView) {

        // Shows the picture view and hides the initials first; the Glide listener below swaps them
        // on failure.
        ivUserPic.visibility = View.VISIBLE
        tvUserInitial.visibility = View.GONE

        GlideApp.with(this)
            .load(imageUrl)
            .listener(object : RequestListener<Drawable> {
                override fun onLoadFailed(
                    e: GlideException?, model: Any?, target: Target<Drawable>, isFirstResource: Boolean
                ): Boolean {
                    ivUserPic.visibility = View.GONE
                    tvUserInitial.visibility = View.VISIBLE
                    // Returning true marks the failure as handled, so Glide does not pass it on to
                    // the target; the initials view covers the spot instead.
                    return true
                }

                override fun onResourceReady(
                    resource: Drawable, model: Any?, target: Target<Drawable>?, dataSource: DataSource, isFirstResource: Boolean
                ): Boolean {
                    tvUserInitial.visibility = View.GONE
                    // Returning false lets Glide put the drawable into ivUserPic as usual.
                    return false
                }
            })
            .into(ivUserPic)
    }

}
