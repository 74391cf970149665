/*
 * Shows one feed group in a scrolling screen: a header with the group's name, photo, member count
 * and privacy, a strip of member avatars, the pending-invitation banner with its join and reject
 * buttons, and the group's posts. Most data arrives through LiveData flags on the activity-scoped
 * FeedViewModel. onViewCreated registers the observers and click handlers. The group-info observer
 * sets groupID and groupName and then re-registers the membership and pending-invitation
 * observers, so those depend on group info arriving first. Scrolling the outer NestedScrollView
 * picks which post's video one shared ExoPlayer plays. closeCurrentScreen resets the screen's
 * state and hides its bottom sheet.
 */
package com.garverel.farwide.screens.fragments

import android.app.AlertDialog
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.NestedScrollView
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
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.share.Sharer
import com.facebook.share.model.ShareHashtag
import com.facebook.share.model.ShareLinkContent
import com.facebook.share.widget.ShareDialog
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.ProgressiveMediaSource
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.garverel.farwide.BackendAPIController
import com.garverel.farwide.BackendApiHandler
import com.garverel.farwide.R
import com.garverel.farwide.Util
import com.garverel.farwide.customviews.CustomBottomSheet
import com.garverel.farwide.screens.activities.VideoPlayerActivity
import com.garverel.farwide.screens.adapters.GroupDetailsFeedsListRecyclerAdapter
import com.garverel.farwide.screens.commonutils.WrapContentLinearLayoutManager
import com.garverel.farwide.screens.viewmodels.FeedViewModel
import com.garverel.farwide.screens.viewmodels.SearchResultViewModel
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.GroupieViewHolder
import com.xwray.groupie.Item
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonConfiguration
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import timber.log.Timber

//
// Shows the details of a feed group: its info, its posts and the pending invitation for it.
//
class FeedGroupDetailFragment : Fragment() {

    /**
     * Created again on each true initGroupInfo value; closeCurrentScreen removes it inside a try,
     * because reading it before the first assignment throws UninitializedPropertyAccessException.
     */
    private lateinit var backPressedCallback: OnBackPressedCallback

    /**
     * apiController posts the approve and reject calls directly and cancels named requests on
     * close; every other network call in this screen goes through feedViewModel.
     */
    private val service = BackendApiHandler()
    private val apiController: BackendAPIController = BackendAPIController(service)
    /**
     * Fetched from the activity's ViewModelProvider, so this screen shares the instance, and its
     * flags and lists, with the other sheets of the same activity.
     */
    internal lateinit var feedViewModel: FeedViewModel

    lateinit var tvGroupName: TextView
    lateinit var tvTitle: TextView
    lateinit var tvMemberCount: TextView
    lateinit var tvGroupType: TextView
    lateinit var ivGroupPhoto: ImageView
    lateinit var tvInviterName: TextView
    lateinit var tvInviterInitials: TextView
    lateinit var tvInvites: TextView
    lateinit var tvPostTime: TextView
    lateinit var tvLocation: TextView
    lateinit var btnAddPost: MaterialButton
    lateinit var btnInviteGroup: MaterialButton
    lateinit var rlMyGroupInviteContainer: RelativeLayout
    private lateinit var noInternetErrorLayout: ConstraintLayout
    lateinit var rvFeeds: RecyclerView
    lateinit var nsvScrollView: NestedScrollView
    lateinit var ivUserPic: ImageView
    lateinit var btnJoinGroup: MaterialButton
    lateinit var btnJoin: MaterialButton
    lateinit var btnReject: MaterialButton
    lateinit var rlNoPostContainer: RelativeLayout
    lateinit var llRvPostsContainer: LinearLayout
    lateinit var progressBar: FrameLayout
    lateinit var overlayView: View
    lateinit var btnTapToRetry: MaterialButton
    lateinit var groupInvitesRecycler: RecyclerView
    private var isFetchingOlderInvitations = false
    private lateinit var searchResultViewModel: SearchResultViewModel
    /**
     * Set once a deep-link flag arrives; closeCurrentScreen then shows the bottom navigation
     * again, and nothing in this screen resets it to false.
     */
    var sourceFromdeepLink = false
    /**
     * One player serves every post; it is built in onViewCreated, moved from row to row by
     * loadVideo, and released in onDestroyView.
     */
    lateinit var exoplayer: SimpleExoPlayer
    lateinit var ivLoader: ImageView
    /**
     * Position last passed to callPlayVideo; it picks which laid-out row's PlayerView, mute icon
     * and play button are used.
     */
    var scrolledPosition = 0

    /**
     * The adapter of rvFeeds receives this same list, so every change here must be followed by a
     * notifyDataSetChanged call on that adapter for the rows to match.
     */
    private val feedsList: ArrayList<JsonObject> = arrayListOf()
    private val allInvitataions: ArrayList<JsonObject> = arrayListOf()
    /**
     * recentFeedId is reset on every load, while oldestFeedId is set only while it is still empty,
     * so it keeps the last id of the first non-empty load.
     */
    private var recentFeedId = ""
    private var oldestFeedId = ""
    /**
     * Like button of the last liked row; it stays disabled until
     * getFeedDetailsRequestCompletedFlag fires, which checks isInitialized because no like may
     * have happened yet.
     */
    private lateinit var ivlikeBtnView: ImageView
    /**
     * Row position and feed id of the last like or comments tap.
     */
    private var clickedFeedPos = -1
    private var clickedFeedId: String = ""
    /**
     * Set only by the group-info observer; the add-post button reads it, so tapping before group
     * info arrives throws on the uninitialized lateinit.
     */
    lateinit var selectedGroupJsonObject: JsonObject
    /**
     * Filled from the group info's _id and cleared to an empty string by closeCurrentScreen; the
     * refresh calls, the membership check and the pending-request match all read it.
     */
    var groupID = ""
    /**
     * Invitations are matched to this group by comparing their group_rec.name with this value, not
     * by id.
     */
    var groupName = ""
    private var sharedFeedId = ""
    var currentUserID = ""
    /**
     * Raw JSON of the tapped invitation; btnJoin and btnReject parse it and send its _id as the
     * request id.
     */
    var grpInviteJsonString = ""
    /**
     * Last non-empty relation type given by the view model; the only value this screen reacts to
     * is "Pending".
     */
    var grpRelationType = ""
    private var ownedGroupsList: ArrayList<JsonObject> = arrayListOf()
    /**
     * Ids of groups the user owns; a contains(groupID) check here decides between the delete and
     * report menus and whether the comments toggle is shown.
     */
    private var ownedGroupIdList: ArrayList<String> = arrayListOf()
    private var joinedGroupsList: ArrayList<JsonObject> = arrayListOf()


    /**
     * Set only while empty, from the last invitation of the first non-empty recent-invites result.
     */
    var oldestinvitationId = ""
    private var recentInviteId = ""

    /**
     * Built in configureAndAttachRecyclerView; callPlayVideo uses it to find the laid-out row view
     * for a position.
     */
    private lateinit var feedsRecyclerLayoutManager: LinearLayoutManager

    /**
     * Receives Facebook share results through onActivityResult.
     */
    private val callbackManager = CallbackManager.Factory.create()

    /**
     * Groupie adapter for the member-avatar strip in groupInvitesRecycler, filled from the group's
     * members array.
     */
    val adapter = GroupAdapter<GroupieViewHolder>()
    /**
     * When true, closeCurrentScreen shows the feeds navigation sheet and then resets this to
     * false.
     */
    var navigatedFromGroupSugg = false
    /**
     * True while the screen was opened from an invitation; join, add post and the invite container
     * then stay hidden, and clearUI resets it.
     */
    var navigatedFromInvitationScreen = false

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_feed_group_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // requireActivity() scopes the view model to the activity, so the flags posted by other
        // sheets reach these observers.
        feedViewModel = ViewModelProvider(requireActivity()).get(FeedViewModel::class.java)

        this.tvGroupName = view.findViewById(R.id.tvGroupName)
        this.tvTitle = view.findViewById(R.id.tvTitle)
        this.tvMemberCount = view.findViewById(R.id.tvMemberCount)
        this.noInternetErrorLayout = view.findViewById(R.id.noInternetLayout)
        this.tvGroupType = view.findViewById(R.id.tvGroupType)
        this.rlMyGroupInviteContainer= view.findViewById(R.id.rlMyGroupInviteContainer)
        this.btnInviteGroup = view.findViewById(R.id.btnInviteGroup)
        this.tvInviterName = view.findViewById(R.id.tvInviterName)
        this.tvInvites = view.findViewById(R.id.tvInvites)
        this.tvPostTime = view.findViewById(R.id.tvPostTime)
        this.tvLocation = view.findViewById(R.id.tvLocation)
        this.btnAddPost = view.findViewById(R.id.btnAddPost)
        this.rvFeeds = view.findViewById(R.id.rvFeeds)
        this.nsvScrollView = view.findViewById(R.id.nsvScrollView)
        this.ivUserPic = view.findViewById(R.id.ivUserPic)
        this.tvInviterInitials = view.findViewById(R.id.tvUserInitials)
        this.ivGroupPhoto = view.findViewById(R.id.ivGroupPhoto)
        this.btnJoinGroup = view.findViewById(R.id.btnJoinGroup)
        this.btnJoin = view.findViewById(R.id.btnJoin)
        this.btnReject = view.findViewById(R.id.btnReject)
        this.rlNoPostContainer = view.findViewById(R.id.rlNoPostContainer)
        this.llRvPostsContainer = view.findViewById(R.id.llRvPostsContainer)
        this.progressBar = view.findViewById(R.id.progressBarFeed)
        this.overlayView = view.findViewById(R.id.overlayViewFeeds)
        this.btnTapToRetry = view.findViewById(R.id.btnTapToRetry)
        this.groupInvitesRecycler = view.findViewById(R.id.groupInvitesRecycler)
        searchResultViewModel = ViewModelProvider(requireActivity()).get(SearchResultViewModel::class.java)
        this.ivLoader= view.findViewById(R.id.ivLoader)

        // A new player for each view; onDestroyView releases it, so its lifetime matches the
        // view's.
        exoplayer = SimpleExoPlayer.Builder(requireContext()).build()
        // The animated loader drawable is loaded through Glide, which plays it in ivLoader.
        val gifImage = Glide.with(requireContext()).load(R.drawable.loader)
        gifImage.into(ivLoader)

        //Observes the group details responses from the viewMOdel
        feedViewModel.initSelectedGroupFeedRequest.observe(viewLifecycleOwner, Observer {
            // A true flag only shows the progress overlay; the matching data observers hide it
            // when results arrive.
            it.let {
                if (it) {
                    progressBar.visibility = View.VISIBLE
                    overlayView.visibility = View.VISIBLE
                }
            }
        })
        //Observes the boolean flag whetehr it was navigated from suggessted groups or not
        feedViewModel.initSuggFromHomeGroupFeedRequest.observe(viewLifecycleOwner, Observer {
            it.let {
                if (it != null) {
                    // Null values are skipped, so a flag set earlier stays until
                    // closeCurrentScreen resets it.
                    navigatedFromGroupSugg = it
                }
            }
        })
        //Observes whether all invitations selected or not
        feedViewModel.initViewAllInviattions.observe(viewLifecycleOwner, Observer {
          it.let {
              if(it){
                  progressBar.visibility = View.VISIBLE
                  overlayView.visibility = View.VISIBLE
              }
          }
        })
        feedViewModel.initSourceFromDeepLink.observe(viewLifecycleOwner, Observer {
            it.let {
                if(it){
                    // Remembered so that closeCurrentScreen can restore the bottom navigation.
                    sourceFromdeepLink = true
                   progressBar.visibility = View.VISIBLE
                   overlayView.visibility = View.VISIBLE
                }
            }
        })
        feedViewModel.feedToDisableComments.observe(viewLifecycleOwner, Observer {
            it.let {
                if(it.isNotEmpty()){
                    try{
                        // Comments were turned off for a feed, so the recent feeds are requested
                        // again to get its new config; the progress bar is hidden right away, not
                        // when the refreshed list arrives.
                        feedViewModel.sendGetRecentTimeLineFeedsByGroupIDRequestToServer(groupID)
                        progressBar.visibility = View.GONE
                    }
                    catch (e:Exception){
                        progressBar.visibility = View.GONE
                    }
                }
                else{
                    progressBar.visibility = View.GONE
                }
            }
        })
        feedViewModel.feedToEnableComments.observe(viewLifecycleOwner, Observer {
            it.let {
                if(it.isNotEmpty()){
                    try{
                        // Same refresh as the disable case: the reloaded list carries the feed's
                        // new feed_config, which the options popup reads.
                        feedViewModel.sendGetRecentTimeLineFeedsByGroupIDRequestToServer(groupID)
                        progressBar.visibility = View.GONE
                    }
                    catch (e:Exception){
                        progressBar.visibility = View.GONE
                    }                }
                else{
                    progressBar.visibility = View.GONE
                }
            }
        })
        //Observes the group info
        feedViewModel.initGroupInfo.observe(viewLifecycleOwner, Observer {
            it.let {
                if (it) {
                    // Each true value installs a fresh back handler, so Back always runs
                    // closeCurrentScreen for the group now shown.
                    handleBackPressed()
                    progressBar.visibility = View.VISIBLE
                    overlayView.visibility = View.VISIBLE
                }
            }
        })
        //Observes the flag for member|admin
        feedViewModel.initUserGroupMapping.observe(viewLifecycleOwner, Observer {
            it.let {
                if (it) {
                    progressBar.visibility = View.VISIBLE
                    overlayView.visibility = View.VISIBLE
                }
            }
        })
        //Observes the invitation clicked data
        feedViewModel.initInvitatiosnGroupClick.observe(viewLifecycleOwner, Observer {
            it.let {
                it.let {
                    if (it) {
                        navigatedFromInvitationScreen = it
                        // This container is shown only for the invitation path; clearUI hides it
                        // again.
                        val llbtnContainer = requireView().findViewById<ConstraintLayout>(R.id.groupInfoContainer)
                        llbtnContainer.visibility = View.VISIBLE
                        btnJoinGroup.visibility = View.GONE
                        btnAddPost.visibility = View.GONE
                        rlMyGroupInviteContainer.visibility= View.GONE
                    }
                }
            }
        })
        //To update the relation type in the UI
        feedViewModel.initGroupRelationType.observe(viewLifecycleOwner, Observer {
            it.let {
                if(it.isNotEmpty()){
                    grpRelationType = it
                    // Once the label reads "Pending", the join click handler's text check fails,
                    // so further taps send nothing.
                    if(it.contentEquals("Pending")){
                        btnJoinGroup.setText("Pending")
                        btnJoinGroup.setTextColor(resources.getColor(R.color.colorAccent))
                        btnJoinGroup.setBackgroundColor(resources.getColor(R.color.farwideCommentBgColor))
                    }
                }
            }
        })
        // The user's pending requests, fetched again after a join: a request to this group reads Pending, as Discover shows it
        feedViewModel.userPendingGroupActivitiesRequestCompletedFlag.observe(viewLifecycleOwner, Observer {
            // The match needs a non-empty groupID, so a result that arrives before group info, or
            // after closeCurrentScreen cleared it, changes nothing.
            if (it && groupID.isNotEmpty() && feedViewModel.getuserPendingGroupActivitiesList().any { act ->
                    Util.getStringFromJsData(act, arrayListOf("type"), "") == "R" && Util.getStringFromJsData(act, arrayListOf("group_rec", "id"), "") == groupID })
                feedViewModel.setInitGroupRelationType("Pending")
        })
        feedViewModel.sourecBackCommentToHome.observe(viewLifecycleOwner, Observer {
            it.let {
                if(it){
                    Util.hideSoftKeyboard(requireContext(),groupInvitesRecycler)

                }
            }
        })
        //Observes the join group clicked json data
        feedViewModel.initInvitatiosnDetailsClick.observe(viewLifecycleOwner, Observer {
            it.let {
               if(it.isNotEmpty()){
                  // Empty values are skipped, so the last non-empty invitation JSON is kept for
                  // the join and reject buttons.
                  grpInviteJsonString = it
               }
            }
        })
        feedViewModel.feedToDelete.observe(viewLifecycleOwner, Observer {
            it.let {
                if(it.isNotEmpty()){
                    try{
                        feedViewModel.sendGetRecentTimeLineFeedsByGroupIDRequestToServer(groupID)
                        // feedsList.remove compares objects by equality, so the deleted feed's row
                        // goes away even before the refetch brings a new list.
                        feedsList.remove(it)
                        // The progress bar is looked up again through requireView() here instead
                        // of the progressBar field; both refer to the same view.
                        requireView().findViewById<FrameLayout>(R.id.progressBarFeed).visibility = View.GONE
                    }
                    catch (e:Exception){
                        requireView().findViewById<FrameLayout>(R.id.progressBarFeed).visibility = View.GONE
                    }
                }
                else{
                    requireView().findViewById<FrameLayout>(R.id.progressBarFeed).visibility = View.GONE
                }
            }
        })
        // Initializes feed recycler view related items
        this.configureAndAttachRecyclerView()

        // Loads currentUserID, which checkUserAdminOrNot compares with admin ids.
        this.getUserDataFromSharedPref()

        // Group info must come first: it sets groupID and then registers the membership and
        // pending-invitation observers.
        this.getUserGroupInfo()

        this.getGroupAllPosts()

        this.getUserGroupInfoJoinedOwnedList()

        // The outer scroll view does all the scrolling, because nested scrolling is turned off for
        // rvFeeds.
        this.initFeedScrollDownListener()


        // Requests group info and recent feeds again; their observers refill the screen and hide
        // the error and progress views.
        btnTapToRetry.setOnClickListener {
            progressBar.visibility = View.VISIBLE
            feedViewModel.sendGetGroupInfoRequestToServer(groupID)
            feedViewModel.sendGetRecentTimeLineFeedsByGroupIDRequestToServer(groupID)
        }

//Observes the flag for the updated details
        feedViewModel.getFeedDetailsRequestCompletedFlag.observe(viewLifecycleOwner, Observer {
            // Runs whether or not the request succeeded, so a like tap never leaves the button
            // disabled once a result comes back.
            if (::ivlikeBtnView.isInitialized)
                ivlikeBtnView.isEnabled = true
            if (it) {
                noInternetErrorLayout.visibility = View.GONE
                // A null result falls back to an empty object, which skips the update.
                val feedjsonObjectUpdated = feedViewModel.getFeedDetailsData() ?: JsonObject(mapOf())
                if (feedjsonObjectUpdated.isNotEmpty()) {
                    val feedIdUpdated =
                        Util.getStringFromJsonObject(feedjsonObjectUpdated, "_id")
                    // Replace in list created with old values and refresh recycler
                    // to display newly updated values
                    var idx = -1
                    // The loop does not stop at the first match, so if two entries share an _id,
                    // the last one is replaced.
                    for ((index, obj) in feedsList.withIndex()) {
                        if (!obj.isNullOrEmpty()) {
                            val feedId =
                                Util.getStringFromJsonObject(obj, "_id")
                            if (feedId.contentEquals(feedIdUpdated)) {
                                idx = index
                            }
                        }
                    }

                    if (idx >= 0) {
                        Timber.e("updated old json %s", feedsList[idx])
                        // Replacing the object in place and notifying the adapter redraws the row
                        // with the new like and comment values.
                        feedsList[idx] = feedjsonObjectUpdated
                        Timber.e("updated json %s", feedsList[idx])
                        this.rvFeeds.adapter?.notifyDataSetChanged()
                        Timber.e("updated notifydatasetchanged called")
                    }
                }
            }
        })
//This opens the add post screen as a bottom sheet
        btnAddPost.setOnClickListener {
            // Util.getVal is asked for the add-post sheet by its name; when it returns null, the
            // tap does nothing.
            val bottomSheet = Util.getVal(Util.FarwideBottomSheets.ADD_NEW_POST_BOTTOMSHEET.sheetName)
            if (bottomSheet != null) {
                // Playback stops and this screen's rows, avatars, header and feed list are cleared
                // before the add-post sheet covers the screen.
                exoplayer.stop()
                adapter.clear()
                groupInvitesRecycler.removeAllViews()
                groupInvitesRecycler.removeAllViewsInLayout()
                rvFeeds.removeAllViews()
                rvFeeds.removeAllViewsInLayout()
                ivGroupPhoto.setImageResource(R.drawable.grp_def_pic)
                tvGroupName.text = ""
                feedsList.clear()
                // The selected group's JSON is handed over as a string; it needs group info to
                // have arrived, because selectedGroupJsonObject is lateinit.
                feedViewModel.setAddPostForGroup(selectedGroupJsonObject.toString())
                feedViewModel.setInitAddNewPostFlag(true)
                feedViewModel.setInitHideBottomNav(false)
                feedViewModel.setInitGroupsInfo(false)
                feedViewModel.setInitSelectedGroupFeed(false)
                ((bottomSheet) as CustomBottomSheet).setSwipeEnabled(false)
                ((bottomSheet) as CustomBottomSheet).state =
                    BottomSheetBehavior.STATE_EXPANDED
                Util.setBottomNavVisibility(Util.FarwideBottomSheets.ADD_NEW_POST_BOTTOMSHEET.sheetName)
            }
        }

        btnInviteGroup.setOnClickListener {
            // Before the invite sheet opens, it is given fresh follower, following, recent-member,
            // group, member and pending-activity data.
            exoplayer.stop()
            feedViewModel.sendGetFollowersListRequestToServer("")
            feedViewModel.sendGetFollowingListRequestToServer("")
            feedViewModel.setInitRecentMembersToInvite(true)
            feedViewModel.setInitGetPendingGroupActivities(true)
            feedViewModel.sendGetRecentMembersToInviteRequestToServer("")
            feedViewModel.sendGetGroupInfoRequestToServer(groupID)
            feedViewModel.sendGetAllRecentGrooupMembersRequestToServer(groupID)
            feedViewModel.sendGetPendingGroupActivitiesRequestToServer(groupID)
            adapter.clear()
            groupInvitesRecycler.removeAllViews()
            groupInvitesRecycler.removeAllViewsInLayout()
            adapter.notifyDataSetChanged()
            // The user's groups are requested near the last known map center, given as float
            // latitude and longitude.
            val locationValues = searchResultViewModel.getLastLocationValues()
            feedViewModel.sendGetUserGroupsInfoRequestToServer(locationValues.curCenter.latitude.toFloat(),locationValues.curCenter.longitude.toFloat())

            // The sheet opens straight away; its data lands when each request completes.
            openInviteGroupMembersScreen()

        }

        btnJoinGroup.setOnClickListener {
            val text = btnJoinGroup.getText().toString()
            // Acts only while the label equals the join string; a "Pending" label, set by the
            // relation-type observer, makes taps do nothing.
            if(text.contentEquals(resources.getString(R.string.str_join_group))){
                progressBar.visibility = View.VISIBLE
                overlayView.visibility = View.VISIBLE
                feedViewModel.sendJoinGroupRequestToServer(groupID)
                // The response observer is attached after the request is sent; it is the LiveData
                // value that delivers the result.
                getJoinGroupResponse()
            }
        }
        //Observes invite reject click
        btnReject.setOnClickListener {
            overlayView.visibility = View.VISIBLE
            progressBar.visibility = View.VISIBLE
            // When the stored string has no _id, the request id sent is empty.
            val jsonObject = Util.convertStringToJson(grpInviteJsonString)
            val inviteId =
                Util.getStringFromJsData(jsonObject, kotlin.collections.arrayListOf("_id"), "")
            sendRejectRequestRequestToServer(inviteId,groupID)
        }
        //Hides the overlay when coming back to the group details
        feedViewModel.backToGroupDetailsFlag.observe(viewLifecycleOwner, Observer {
            it.let {
                if (it) {
                    // Only the overlay is hidden here; the progress bar is left as it is.
                    overlayView.visibility = View.GONE

                }
            }
        })

        btnJoin.setOnClickListener {
            overlayView.visibility = View.VISIBLE
            progressBar.visibility = View.VISIBLE
            val jsonObject = Util.convertStringToJson(grpInviteJsonString)
            val inviteId =
                Util.getStringFromJsData(jsonObject, kotlin.collections.arrayListOf("_id"), "")
            // Same invite lookup as reject, sent through the approve endpoint.
            sendApproveRequestRequestToServer(inviteId,groupID)
        }

        //Shows group info common screen
        val groupHeaderInfoContainer =
            requireView().findViewById<ConstraintLayout>(R.id.groupHeaderInfoContainer)
        groupHeaderInfoContainer.setOnClickListener {
            // Group info is requested again so the About sheet shows current data.
            feedViewModel.sendGetGroupInfoRequestToServer(groupID)
            this.openAboutGroupsScreen()
        }

        //User clicks close btn on this screen
        val btnClose = requireView().findViewById<ImageView>(R.id.ivBackButton)
        btnClose.setOnClickListener {
            // Runs the same reset as the system Back callback.
            closeCurrentScreen()
        }
    }

    /**
     * Plays the video of the post whose band the scroll has reached, stepping fixed 800-pixel
     * bands; position is the feed index, and all counters live only in this listener's closure.
     */
    private fun initFeedScrollDownListener() {

        // The first band spans scrollY 500 to 700.
        var startCoordinate = 500
        var endCoordinate = 700
        var position = 0

        var viewScrolled = 0
        var i = 0
        nsvScrollView.viewTreeObserver.addOnScrollChangedListener(ViewTreeObserver.OnScrollChangedListener {
            // viewScrolled holds the previous scrollY, so comparing with it tells whether this
            // event scrolled down or up.
            if (viewScrolled < nsvScrollView.scrollY) {
                viewScrolled = nsvScrollView.scrollY
                // Scrolling down into the band plays the current index and moves to the next band:
                // scrollY 600 plays post 0, then the band becomes 1300 to 1500 and position 1;
                // scrollY 1400 plays post 1.
                if (startCoordinate <= nsvScrollView.scrollY && endCoordinate >= nsvScrollView.scrollY) {
                    exoplayer.stop()
                    startCoordinate += 800
                    endCoordinate += 800
                    this.callPlayVideo(position)
                    position = position + 1
                }

            } else if (viewScrolled > nsvScrollView.scrollY) {
                // Scrolling up stores the new offset first, so the next event compares against it.
                viewScrolled = nsvScrollView.scrollY
                // Runs once per view, because i is never reset: on the first upward scroll with
                // the band start above 800, the band and position step back one, e.g. from 1300 to
                // 1500 and position 1 to 500 to 700 and position 0.
                if (i == 0 && startCoordinate > 800) {
                    startCoordinate -= 800
                    endCoordinate -= 800
                    position = position - 1
                    i++
                }
                // Scrolling up into the band plays the current index and then steps back one band
                // and one position; the checks stop changes once the start or position is already
                // negative.
                if (startCoordinate <= nsvScrollView.scrollY && endCoordinate >= nsvScrollView.scrollY) {
                    exoplayer.stop()
                    if (startCoordinate >= 0) {
                        startCoordinate -= 800
                        endCoordinate -= 800
                    }
                    this.callPlayVideo(position)
                    if (position >= 0) {
                        position -= 1
                    }
                }
            }
        })
    }

    /**
     * Plays the first media item of the post at pos when it is a video, and otherwise hides that
     * row's player; any failure, such as a position outside feedsList or a row not laid out, lands
     * in the empty catch and nothing plays.
     */
    private fun callPlayVideo(pos: Int) {
        try {
            exoplayer.stop()
            scrolledPosition = pos
            // For a position beyond the list, this throws IndexOutOfBoundsException, which the
            // catch handles.
            val feedJson = feedsList[pos]
            if (!feedJson.isNullOrEmpty()) {
                var feedData =
                    Util.getJsonObjectFromJsData(feedJson, "shared_feed")
                var feedMedia =
                    Util.getJsonArrayFromJsData(feedJson, "feed_media")
                // A shared post carries its media under shared_feed, so that object's feed_media
                // is used when present; otherwise the post's own feed_media is used.
                val mediaData = if (feedData.isNullOrEmpty()) {
                    Util.getJsonArrayFromJsData(feedJson, "feed_media")
                } else {
                    Util.getJsonArrayFromJsData(feedData, "feed_media")
                }
                // Only element 0 is checked, so a post whose first media is an image gets no video
                // even if a later item is one; an empty array throws and is caught.
                val type = Util.getStringFromJsonObject(mediaData[0].jsonObject, "type")
                val url = Util.getStringFromJsonObject(mediaData[0].jsonObject, "url")
                // findViewByPosition returns null for a row that is not laid out; casting that
                // null with as throws, which ends the call.
                val ivFeedVideo =
                    feedsRecyclerLayoutManager.findViewByPosition(scrolledPosition)
                        ?.findViewById<PlayerView>(R.id.ivFeedVideo) as PlayerView
                val muteImageView =
                    feedsRecyclerLayoutManager.findViewByPosition(scrolledPosition)
                        ?.findViewById<ImageView>(R.id.ivMuteBtn) as ImageView
                val ivPlayButton = feedsRecyclerLayoutManager.findViewByPosition(scrolledPosition)
                    ?.findViewById<ImageView>(R.id.ivVideoFeedPlayButton) as ImageView
                if (url.isNotEmpty()) {
                    // Type "V" marks a video; any other type, or an empty url, falls through to
                    // hiding the player.
                    if (type.contentEquals("V")) {
                        ivFeedVideo.visibility = View.VISIBLE
                        ivPlayButton.visibility = View.GONE
                        val vidUrl =
                            if (!url.startsWith("https:", true) && !url.startsWith("http:", true)) "https:$url" else url
                        this.loadVideo(ivFeedVideo, vidUrl, muteImageView)
                        // The return skips the line below, which would hide the player just set
                        // up.
                        return
                    }
                }
                // Reached for images and empty urls, so rows without a playable video show no
                // player.
                ivFeedVideo.visibility = View.GONE
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Attaches the shared player to this row's PlayerView, starts muted from position 0, and plays
     * as soon as it is ready; errors are swallowed.
     */
    private fun loadVideo(
        ivFeedVideo: PlayerView,
        vidUrl: String,
        muteImageView: ImageView
    ) {
        try {
            ivFeedVideo.player = exoplayer
            // The mute icon is reset to match volume 0, which onMuteClick checks.
            muteImageView.setImageDrawable(resources.getDrawable(R.drawable.mute))
            val mediaSource = buildMediaSource(vidUrl)
            if (mediaSource != null) {
                exoplayer.prepare(mediaSource)
                exoplayer.seekTo(0)
                // Every new video starts silent; onMuteClick switches between volumes 0 and 1.
                exoplayer.volume = 0f
            }
            // With playWhenReady true, playback starts as soon as the prepared source has
            // buffered.
            exoplayer.playWhenReady = true
        } catch (e: Exception) {
        }
    }

    /**
     * Builds a progressive (single-file) ExoPlayer source over the default data source, with
     * "sample" as its user-agent string.
     */
    private fun buildMediaSource(vidUrl: String): MediaSource? {
        val dataSourceFactory = DefaultDataSourceFactory(requireContext(), "sample")
        return ProgressiveMediaSource.Factory(dataSourceFactory)
            .createMediaSource(Uri.parse(vidUrl))

    }

    /**
     * Fills the invitation banner from the recent pending invitations: the one whose group name
     * equals groupName supplies the inviter's name, picture and the group location; it also hides
     * the overlay. getUserGroupInfo removes old observers before calling this, so only one stays
     * attached.
     */
    private fun getPendingInvitationsAndAttachToUI() {
        feedViewModel.recentpendingInviteRequestCompletedFlag.observe(viewLifecycleOwner, Observer {
            if (it) {
                try{
                    val invitations = feedViewModel.recentInviteList
                    if (invitations.isNotEmpty()) {
                        // recentInviteId is overwritten on every result, while oldestinvitationId
                        // is set only on the first.
                        recentInviteId = Util.getStringFromJsData(invitations.last(), kotlin.collections.arrayListOf("_id"), "")
                        if (oldestinvitationId.isEmpty()) {
                            oldestinvitationId =
                                Util.getStringFromJsonObject(invitations.last(), "_id")
                        }
                        for (i in 0 until invitations.size) {
                            val invitationJson = invitations[i]
                            if (invitationJson.isNotEmpty()) {
                                val grpName = Util.getStringFromJsData(
                                    invitationJson, arrayListOf("group_rec", "name"), ""
                                )
                                // User info like image, name and location
                                val jsInviterInfoArray = Util.getJsonArrayFromJsData(invitationJson, "inviter_rec")
                                // The inviter's name is HTML-decoded before display and before its
                                // initials are derived.
                                val inviterName = Util.fromHtml(
                                    Util.getStringFromJsData(
                                        jsInviterInfoArray.get(0).jsonObject, arrayListOf("name"), ""
                                    )
                                )
                                val groupCountry = Util.getStringFromJsData(
                                    invitationJson, arrayListOf("group_rec", "location", "country"), ""
                                )
                                val groupCity = Util.getStringFromJsData(
                                    invitationJson, arrayListOf("group_rec", "location", "city"), ""
                                )
                                val inviterID = Util.getStringFromJsData(
                                    jsInviterInfoArray.get(0).jsonObject, arrayListOf("user_id"), ""
                                )
                                if(grpName == groupName){
                                    tvInviterName.text = inviterName
                                    tvInvites.text = "Invited you"
                                    tvPostTime.visibility = View.GONE
                                    // The location is "City, Country" when a city exists, just the
                                    // country when only that exists, and the view is hidden when
                                    // both are empty.
                                    if (groupCity.isNotEmpty()) {
                                        tvLocation.text = "$groupCity, $groupCountry"
                                    } else if (groupCity.isEmpty() && groupCountry.isEmpty()) {
                                        tvLocation.visibility = View.GONE
                                    } else {
                                        tvLocation.text = groupCountry
                                    }

                                    //User profile pic load & short name setting
                                    val nameInitials =
                                        Util.getUserShortNameForProfilePicView(inviterName)
                                    tvInviterInitials.text = nameInitials

                                    // The picture URL is the fixed profile endpoint with the
                                    // inviter's user id as its parameter.
                                    val url =
                                        "https://search.app.example/profilePic?mseq=$inviterID"
                                    // Shows the photo when it loads and falls back to the initials
                                    // set just above when it fails.
                                    this.loadUserProfilePicWiithInitials(
                                        url, ivUserPic, tvInviterInitials
                                    )
                                }

                                // When an invitation exists at index 19, i.e. the 20th, the
                                // observer for older invitations is registered.
                                if (i == 19) {
                                    getOlderInvitations()
                                }
                            }
                        }
                        // The overlay is hidden only after every invitation is processed, so a
                        // match anywhere in the list is shown before the screen unblocks.
                        this.overlayView.visibility = View.GONE
                        this.progressBar.visibility = View.GONE
                    } else {
                        if(invitations.isEmpty()){
                            this.overlayView.visibility = View.GONE
                            this.progressBar.visibility = View.GONE
                        }

                    }
                }
                catch (e:Exception){
                    this.overlayView.visibility = View.GONE
                    this.progressBar.visibility = View.GONE
                }

            }
        })
    }

    /**
     * Registers an observer that applies the same group-name match to the older invitation list,
     * updating the banner's inviter name, text and location; no picture is loaded on this path.
     */
    private fun getOlderInvitations(){
        feedViewModel.olderPendingInviteRequestCompletedFlag.observe(viewLifecycleOwner, Observer {
            if (it) {
                // A true result clears the fetching flag before the list is read.
                isFetchingOlderInvitations = false
                val invitations = feedViewModel.olderInviteList
                if (invitations.isNotEmpty()) {
                    // size is the last index, so 0..size visits every element; for an empty list
                    // it would be -1, which the guard above already excludes.
                    val size = invitations.size - 1
                    if (size >= 0) {
                        for (i in 0..size) {
                            val invitationJson = invitations[i]
                            val grpName = Util.getStringFromJsData(
                                invitationJson, arrayListOf("group_rec", "name"), ""
                            )   // User info like image, name and location
                            val jsInviterInfoArray = Util.getJsonArrayFromJsData(invitationJson, "inviter_rec")
                            // Unlike the recent path, this name is shown without HTML decoding.
                            val inviterName = Util.getStringFromJsData(
                                jsInviterInfoArray.get(0).jsonObject, arrayListOf("name"), ""
                            )
                            val groupCountry = Util.getStringFromJsData(
                                invitationJson, arrayListOf("group_rec", "location", "country"), ""
                            )
                            val groupCity = Util.getStringFromJsData(
                                invitationJson, arrayListOf("group_rec", "location", "city"), ""
                            )
                            if(grpName == groupName){
                                tvInviterName.text = inviterName
                                tvInvites.text = "Invited you"
                                tvPostTime.visibility = View.GONE
                                if (groupCity.isNotEmpty()) {
                                    tvLocation.text = "$groupCity, $groupCountry"
                                } else if (groupCity.isEmpty() && groupCountry.isEmpty()) {
                                    tvLocation.visibility = View.GONE
                                } else {
                                    tvLocation.text = groupCountry
                                }
                            }

                        }

                    }
                }
            }
        })
    }

    private fun openInviteGroupMembersScreen() {
        // The invite link is the base URL from resources followed by this group's id.
        feedViewModel.setSelectedGroupInviteLink(resources.getString(R.string.group_invite_members_base_url) + groupID)
                val bottomSheet =
                    Util.getVal(Util.FarwideBottomSheets.FEED_GROUP_INVITE_MEMBERS_BOTTOMSHEET.sheetName)
                if (bottomSheet != null) {
                    ((bottomSheet) as CustomBottomSheet).setSwipeEnabled(false)
                    bottomSheet.state = BottomSheetBehavior.STATE_EXPANDED
                    Util.setBottomNavVisibility(Util.FarwideBottomSheets.FEED_GROUP_INVITE_MEMBERS_BOTTOMSHEET.sheetName)
                }

    }

    /**
     * Attaches the join-result observer, removing all earlier ones first so repeated joins do not
     * stack handlers on the same LiveData.
     */
    private fun getJoinGroupResponse() {
        feedViewModel.joinGroupRequestCompletedFlag.removeObservers(viewLifecycleOwner)
        feedViewModel.joinGroupRequestCompletedFlag.observe(
            viewLifecycleOwner,
            GroupJoinResponseObserver(this)
        )
    }

    /**
     * Copies the user's joined and owned groups from the view model into local lists and collects
     * the owned group ids used by the post menus; exceptions are swallowed, so a failed copy
     * leaves the lists partly filled.
     */
    private fun getUserGroupInfoJoinedOwnedList() {
        Log.d("aaaaaaaaaaaaaaaaaaaaaaaaaaaa","Called")
        feedViewModel.userGroupsInfoReceivedFlag.observe(viewLifecycleOwner, Observer {
            it.let {
                if (it) {
                    Log.d("aaaaaaaaaaaaaaaaaaaaaaaaaaaa","Received")
                    // The two object lists are rebuilt on each result.
                    ownedGroupsList.clear()
                    joinedGroupsList.clear()
                    try {
                        val joinedGroups = feedViewModel.userJoinedGroupInfoList
                        val ownedGroups = feedViewModel.userOwnedGroupInfoList
                        Log.d("aaaaaaaaaaaaaaaaaaaaaaaaaaaa",ownedGroups.size.toString())
                       for (jsonObject in joinedGroups) {
                           joinedGroupsList.add(jsonObject)
                       }
                        for (jsonObject in ownedGroups) {
                            ownedGroupsList.add(jsonObject)
                        }
                        if(ownedGroups.isNotEmpty()){
                            for(i in ownedGroups.indices){
                                val ownedGroupId =  Util.getStringFromJsData(ownedGroups.get(i), arrayListOf("_id"), "")
                                Log.d("aaaaaaaaaaaaaaaaaaaaaaaaaaaa",ownedGroupId)
                                // ownedGroupIdList is only appended to; duplicate ids leave the
                                // contains checks that read it unchanged.
                                ownedGroupIdList.add(ownedGroupId)

                            }
                        }

                    }
                    catch (e:Exception){

                    }

                }
            }
        })
    }

    /**
     * Reads the stored "user-info" JSON and keeps its mongo_id as currentUserID; a missing or
     * empty string leaves the id empty.
     */
    private fun getUserDataFromSharedPref() {
        val userDataString = Util.getStringFromSharedPreferences(
            requireActivity(), "user-info"
        )
        if (!userDataString.isNullOrEmpty()) {
            // A stored string that is not valid JSON makes parseJson throw, and nothing in this
            // method catches it.
            val jsObject = Json(JsonConfiguration.Stable).parseJson(userDataString).jsonObject
            if (jsObject.isNotEmpty()) {
                this.currentUserID =
                    Util.getStringFromJsonObject(jsObject, "mongo_id")
            }
        }
    }

    private fun configureAndAttachRecyclerView() {

        // WrapContentLinearLayoutManager is used for a vertical, non-reversed list; the
        // orientation line below sets the same value again.
        feedsRecyclerLayoutManager = WrapContentLinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        feedsRecyclerLayoutManager.orientation = LinearLayoutManager.VERTICAL
        this.rvFeeds.layoutManager = feedsRecyclerLayoutManager
        // With nested scrolling off, the outer NestedScrollView moves the list, which is why the
        // video logic reads nsvScrollView.scrollY.
        this.rvFeeds.isNestedScrollingEnabled = false


        val context = requireContext()

        // Covers the screen with the overlay and hands the tapped feed to the view model for the
        // user-feeds page; backToGroupDetailsFlag hides the overlay again.
        val onFeedClick = { clickedFeedJson: JsonObject ->
            this.overlayView.visibility = View.VISIBLE
            feedViewModel.setClickedFromGroupDetailsToUserProfPage(true)
            feedViewModel.setClickedUserFeedJsonForUserFeedsPage(clickedFeedJson)
        }

        // Switches between full volume and silence; since loadVideo starts at 0, the first tap
        // unmutes.
        val onMuteClick = { clickedFeed: JsonObject, pos: Int, muteImageView: ImageView ->
            if (exoplayer.volume == 1.0f) {
                muteImageView.setImageDrawable(resources.getDrawable(R.drawable.mute))
                exoplayer.volume = 0f
            } else {
                muteImageView.setImageDrawable(resources.getDrawable(R.drawable.volume))
                exoplayer.volume = 1f
            }
        }

        // Updates the like icon and count in the row at once, from the count text in the row, then
        // sends the like or unlike; the button stays disabled until the feed-details result
        // re-enables it.
        val onLikeClick = { feedId: String, likeBtnView: ImageView, pos: Int, llLikeContainer : LinearLayout, tvLikes: TextView ->
            ivlikeBtnView = likeBtnView
            ivlikeBtnView.isEnabled = false
            clickedFeedPos = pos
            this.clickedFeedId = feedId
            Timber.e("Like button clicked for feed id %s", feedId)
            val isLiked = Util.isFeedLiked(feedId)
            if (isLiked) {
                //add image by default in its view
                likeBtnView.setImageResource(R.drawable.like)
                //Fetching likes count from textview in adapter

                val likesCountInt = tvLikes.text.toString().toInt()-1

                tvLikes.text = likesCountInt.toString()
                if(likesCountInt>0){
                    llLikeContainer.visibility = View.VISIBLE
                }
                else{
                    llLikeContainer.visibility = View.GONE

                }
                feedViewModel.sendLikeUnlikeFeedRequestToServer(feedId, false)
            } else {
                //add image by default in its view
                likeBtnView.setImageResource(R.drawable.like_color)

                // Like: a non-empty, non-zero count goes up by one, e.g. "4" becomes "5"; an empty
                // or "0" count is set to "1".
                if(tvLikes.text.toString().isNotEmpty() && tvLikes.text.toString().toInt()!= 0){
                    //Fetching likes count from textview in adapter
                    val likesCountInt = tvLikes.text.toString().toInt()+1
                    llLikeContainer.visibility = View.VISIBLE
                    tvLikes.text = likesCountInt.toString()
                }
                else{
                    tvLikes.text = "1"
                    llLikeContainer.visibility = View.VISIBLE

                }

                // Need to display like as liked by user
                feedViewModel.sendLikeUnlikeFeedRequestToServer(feedId, true)
            }
        }

        //Report/Delete post options click
        val onOptionsClick = { clickedFeed: JsonObject ->
            val postUserId =
                Util.getStringFromJsData(clickedFeed, arrayListOf("user_info", "user_id"), "")
            val postId =
                Util.getStringFromJsonObject(clickedFeed, "_id")
            if (postUserId.contentEquals(feedViewModel.getUserId())) {
                // The poster's own posts open the delete menu.
                this.showDeletePostPopup(postId, clickedFeed)
            } else if(ownedGroupIdList.contains(groupID)){
                // In a group the user owns, any post opens the delete menu; other posts open the
                // report menu.
                this.showDeletePostPopup(postId, clickedFeed)
            }
            else{
                this.showReportPostPopup(postId)
            }
        }

        // User clicks on area card chip of any feed.
        val onAreaClick = { clickedAreaData: JsonObject ->
            val areaId =
                Util.getStringFromJsonObject(clickedAreaData, "area_card_uid")
            feedViewModel.setClickedAreaJson(clickedAreaData)
            // Trigger request to get feeds of selected area by the user
            feedViewModel.sendGetAreaFeedsRequestToServer(areaId)
        }
        // Hands the feed id to the view model for the likes list.
        val onFeedIdLikes = { clickedFeedId: String ->
            feedViewModel.setFeedIdForLikesList(clickedFeedId)
        }
        val onShareClick = { clickedFeedInfo: JsonObject ->
            showSharePostPopup(clickedFeedInfo)
        }
        //Used to open image video player screen
        val onMediaClick = fun(feedMedia: ArrayList<JsonObject>, pos: Int) {
            // A single video item, known by a non-empty video_id or type "V", opens
            // VideoPlayerActivity; anything else, including several items, goes to the view model
            // as a selected position and media list.
            if(!feedMedia.isNullOrEmpty()){
                try{
                    val id = Util.getStringFromJsonObject(feedMedia.get(pos), "video_id")
                    val type = Util.getStringFromJsonObject(feedMedia.get(pos), "type")
                    // With more than one item, even a video goes through the view model path
                    // instead of the player activity.
                    if(feedMedia.size==1){
                        if(id.isNotEmpty() || type.contentEquals("V")){
                            val videoPlayerIntent = Intent(context, VideoPlayerActivity::class.java)
                            // video_id is preferred; the raw url is sent only when the id is
                            // empty.
                            if(id.isEmpty()){
                                videoPlayerIntent.putExtra("video_url", Util.getStringFromJsonObject(feedMedia.get(pos),"url"))
                            }
                            else{
                                videoPlayerIntent.putExtra("video_id", id)
                            }
                            startActivity(videoPlayerIntent)
                            return
                        }
                    }
                    // A pos outside feedMedia throws at the first get and is swallowed by the
                    // catch.
                    feedViewModel.setSelectedImagePos(pos)
                    feedViewModel.setFeedMediaList(feedMedia)
                }
                catch (e:Exception){

                }
            }
        }
        val onCommentsClick = {clickedFeedInfo : JsonObject, pos: Int ->
            openCommentsScreen(clickedFeedInfo, pos)
        }

        // The adapter holds feedsList itself plus all the callbacks above, so row taps run code in
        // this fragment.
        rvFeeds.adapter = GroupDetailsFeedsListRecyclerAdapter(
            context,
            feedsList,
            onMuteClick,
            onFeedClick,
            onLikeClick,
            onOptionsClick,
            onAreaClick,
            onFeedIdLikes,
            onShareClick,
            onMediaClick,
            onCommentsClick
        )

    }

    /**
     * Stores the feed and its position, asks for its recent comments, then opens the comments
     * sheet if it is found.
     */
    private fun openCommentsScreen(clickedFeedInfo : JsonObject, pos: Int) {
        val feedJsonId =
            Util.getStringFromJsonObject(clickedFeedInfo, "_id")
        this.clickedFeedPos = pos
        this.clickedFeedId = feedJsonId
        this.clickedFeedId = feedJsonId
        // Set before the request so the comments sheet can read which feed it belongs to.
        feedViewModel.feedJsonForViewComments = clickedFeedInfo
        feedViewModel.getRecentCommentsForFeed(feedJsonId)

        // Open the comments bottom sheet
        val bottomSheet = Util.getVal(Util.FarwideBottomSheets.FEED_COMMENTS_BOTTOMSHEET.sheetName)
        if (bottomSheet != null) {

            feedViewModel.setInitViewAllComments(true)
            ((bottomSheet) as CustomBottomSheet).setSwipeEnabled(false)
            bottomSheet.state = BottomSheetBehavior.STATE_EXPANDED
            Util.setBottomNavVisibility(Util.FarwideBottomSheets.FEED_COMMENTS_BOTTOMSHEET.sheetName)
        }

    }

    /**
     * First step of reporting: a non-cancelable sheet whose report row opens the reason picker and
     * whose cancel row closes it.
     */
    private fun showReportPostPopup(postId: String) {
        val reportPostPopupDialogLayout =
            layoutInflater.inflate(R.layout.report_feed_popup_layout, null)
        val reportPostBottomSheetDialog =
            BottomSheetDialog(requireContext(), R.style.BottomSheetDialog)
        reportPostBottomSheetDialog.setContentView(
            reportPostPopupDialogLayout
        )
        val tvReportFeed =
            reportPostPopupDialogLayout.findViewById<TextView>(R.id.tvReportFeed)
        // The reason picker opens before this sheet is dismissed.
        tvReportFeed.setOnClickListener {
            showReportPostReasonPopup(postId)
            reportPostBottomSheetDialog.dismiss()
        }
        reportPostBottomSheetDialog.setCancelable(false)


        val tvCancel = reportPostPopupDialogLayout.findViewById<TextView>(R.id.tvCancel)
        tvCancel.setOnClickListener {
           reportPostBottomSheetDialog.dismiss()
        }
        reportPostBottomSheetDialog.show()

    }
    /**
     * Each of the seven reason rows sends its own label text as the report reason and then closes
     * the sheet; the close icon dismisses without sending anything.
     */
    private fun showReportPostReasonPopup(postId: String) {
        val bottomSheetDialogLayout =
            layoutInflater.inflate(R.layout.report_feed_reason_popup_layout, null)
        val reportPostReasonBottomSheetDialog =
            BottomSheetDialog(requireContext(), R.style.BottomSheetDialog)
        reportPostReasonBottomSheetDialog.setContentView(
            bottomSheetDialogLayout
        )

        val reportContainerLayout1 = bottomSheetDialogLayout.findViewById<ConstraintLayout>(R.id.reportReasonContainerLayout1)
        reportContainerLayout1.setOnClickListener {
            // The reason sent is the label as it appears in the layout.
            val reasonText = bottomSheetDialogLayout.findViewById<TextView>(R.id.tvReportReason1).text
            feedViewModel.sendReportFeedRequestToServer(postId, reasonText as String)
            reportPostReasonBottomSheetDialog.dismiss()
        }
        val reportContainerLayout2 = bottomSheetDialogLayout.findViewById<ConstraintLayout>(R.id.reportReasonContainerLayout2)
        reportContainerLayout2.setOnClickListener {
            val reasonText = bottomSheetDialogLayout.findViewById<TextView>(R.id.tvReportReason2).text
            feedViewModel.sendReportFeedRequestToServer(postId, reasonText as String)
            reportPostReasonBottomSheetDialog.dismiss()
        }
        val reportContainerLayout3 = bottomSheetDialogLayout.findViewById<ConstraintLayout>(R.id.reportReasonContainerLayout3)
        reportContainerLayout3.setOnClickListener {
            val reasonText = bottomSheetDialogLayout.findViewById<TextView>(R.id.tvReportReason3).text
            feedViewModel.sendReportFeedRequestToServer(postId, reasonText as String)
            reportPostReasonBottomSheetDialog.dismiss()
        }
        val reportContainerLayout4 = bottomSheetDialogLayout.findViewById<ConstraintLayout>(R.id.reportReasonContainerLayout4)
        reportContainerLayout4.setOnClickListener {
            val reasonText = bottomSheetDialogLayout.findViewById<TextView>(R.id.tvReportReason4).text
            feedViewModel.sendReportFeedRequestToServer(postId, reasonText as String)
            reportPostReasonBottomSheetDialog.dismiss()
        }
        val reportContainerLayout5 = bottomSheetDialogLayout.findViewById<ConstraintLayout>(R.id.reportReasonContainerLayout5)
        reportContainerLayout5.setOnClickListener {
            val reasonText = bottomSheetDialogLayout.findViewById<TextView>(R.id.tvReportReason5).text
            feedViewModel.sendReportFeedRequestToServer(postId, reasonText as String)
            reportPostReasonBottomSheetDialog.dismiss()
        }
        val reportContainerLayout6 = bottomSheetDialogLayout.findViewById<ConstraintLayout>(R.id.reportReasonContainerLayout6)
        reportContainerLayout6.setOnClickListener {
            val reasonText = bottomSheetDialogLayout.findViewById<TextView>(R.id.tvReportReason6).text
            feedViewModel.sendReportFeedRequestToServer(postId, reasonText as String)
            reportPostReasonBottomSheetDialog.dismiss()
        }
        val reportContainerLayout7 = bottomSheetDialogLayout.findViewById<ConstraintLayout>(R.id.reportReasonContainerLayout7)
        reportContainerLayout7.setOnClickListener {
            val reasonText = bottomSheetDialogLayout.findViewById<TextView>(R.id.tvReportReason7).text
            feedViewModel.sendReportFeedRequestToServer(postId, reasonText as String)
            reportPostReasonBottomSheetDialog.dismiss()
        }
        Util.passReportRadioTapsToRows(bottomSheetDialogLayout)

        // Taps outside and Back do not close the sheet; it closes only through a row or the close
        // icon.
        reportPostReasonBottomSheetDialog.setCancelable(false)

        val ivClose = bottomSheetDialogLayout.findViewById<ImageView>(R.id.ivCloseBtn)
        ivClose.setOnClickListener {
            reportPostReasonBottomSheetDialog.dismiss()
        }
        reportPostReasonBottomSheetDialog.show()

    }

    fun sendApproveRequestRequestToServer(reqId:String, groupId: String) {
        // Posts the approve command with group and request ids; the "approveRequest" name is the
        // same kind of name closeCurrentScreen passes to cancelRequest, and the result goes to
        // ApproveRequestCallback, which holds this fragment.
        apiController.postFeedRequest("", mutableMapOf("cmd" to "approveRequest","group_id" to groupId, "request_id" to reqId), "approveRequest", ApproveRequestCallback(this))

    }

    fun sendRejectRequestRequestToServer(reqId:String, groupId: String) {
        // Same call shape as approve, with the "rejectRequest" command and callback.
        apiController.postFeedRequest("", mutableMapOf("cmd" to "rejectRequest","group_id" to groupId, "request_id" to reqId), "rejectRequest", RejectRequestCallback(this))

    }

    /**
     * Empties the avatar strip, the feed rows and list, resets the header and invitation banner,
     * turns off the add-post flag and the invitation-screen mode, and hides the invitation button
     * container.
     */
    internal fun clearUI() {

        adapter.clear()
        groupInvitesRecycler.removeAllViews()
        groupInvitesRecycler.removeAllViewsInLayout()
        adapter.notifyDataSetChanged()
        rvFeeds.removeAllViews()
        // Clearing the shared list keeps the feed adapter from drawing stale posts once it is next
        // notified.
        feedsList.clear()
        rvFeeds.removeAllViewsInLayout()
        ivGroupPhoto.setImageResource(R.drawable.grp_def_pic)
        tvGroupName.text = ""
        feedViewModel.setInitAddNewPostFlag(false)
        navigatedFromInvitationScreen = false
        tvInviterName.text = ""
        tvInvites.text = ""
        val llbtnContainer = requireView().findViewById<ConstraintLayout>(R.id.groupInfoContainer)
        llbtnContainer.visibility = View.GONE

    }

    /**
     * Options menu for posts the user may delete; in an owned group it also offers a comments
     * toggle whose label follows the post's current feed_config.disable_comments value.
     */
    private fun showDeletePostPopup(postId: String, clickedData:JsonObject) {
        val deletePostPopupDialogLayout =
            layoutInflater.inflate(R.layout.delete_feed_popup_layout, null)
        val deletePostBottomSheetDialog =
            BottomSheetDialog(requireContext(), R.style.BottomSheetDialog)
        deletePostBottomSheetDialog.setContentView(
            deletePostPopupDialogLayout
        )
        val shareGroupId = Util.getStringFromJsData(clickedData, arrayListOf("group_rec", "group_id"), "")
        val disableCommentsStatus = Util.getStringFromJsData(clickedData, arrayListOf("feed_config", "disable_comments"), "")

        // Only the exact string "true" counts as disabled; a missing value shows the disable
        // label.
        if(disableCommentsStatus.contentEquals("true")){
            deletePostPopupDialogLayout.findViewById<TextView>(R.id.tvDisableComments).text = resources.getString(R.string.str_enable_comments)
        }
        else{
            deletePostPopupDialogLayout.findViewById<TextView>(R.id.tvDisableComments).text = resources.getString(R.string.str_disable_comments)

        }
        // The comments toggle is shown only when groupID is in the owned-group id list.
        if(ownedGroupIdList.contains(groupID)){
            val llDisableComments = deletePostPopupDialogLayout.findViewById<LinearLayout>(R.id.llDisableComments)
            llDisableComments.visibility = View.VISIBLE
        }
        else{
            val llDisableComments = deletePostPopupDialogLayout.findViewById<LinearLayout>(R.id.llDisableComments)
            llDisableComments.visibility = View.GONE

        }

//For disabling/enabling comments
        val tvDisableComments =
            deletePostPopupDialogLayout.findViewById<TextView>(R.id.tvDisableComments)
        tvDisableComments.setOnClickListener {
            // The label decides the action: the enable label sends enable, any other text sends
            // disable; the feedToEnableComments and feedToDisableComments observers later hide the
            // progress bar.
            val text = tvDisableComments.text.toString()
            if(text.contentEquals(resources.getString(R.string.str_enable_comments))){
                progressBar.visibility = View.VISIBLE
                feedViewModel.sendEnableCommentsRequestToServer(postId,clickedData)
                deletePostBottomSheetDialog.dismiss()
            }
            else{
                progressBar.visibility = View.VISIBLE
                feedViewModel.sendDisableCommentsRequestToServer(postId,clickedData)
                deletePostBottomSheetDialog.dismiss()
            }
        }

// For deleting post
        val tvDeletePost =
            deletePostPopupDialogLayout.findViewById<TextView>(R.id.tvDeleteFeed)
        tvDeletePost.setOnClickListener {
            // Deleting asks for confirmation in a second sheet before anything is sent.
            showDeleteConfirmPostPopup(postId, clickedData)
            deletePostBottomSheetDialog.dismiss()
        }

        deletePostBottomSheetDialog.setCancelable(false)


        val tvCancel = deletePostPopupDialogLayout.findViewById<TextView>(R.id.tvCancel)
        tvCancel.setOnClickListener {
            deletePostBottomSheetDialog.dismiss()
        }
        deletePostBottomSheetDialog.show()
    }

    private fun showDeleteConfirmPostPopup(postId: String, clickedFeedData: JsonObject) {
        val deleteConfirmPostPopupDialogLayout =
            layoutInflater.inflate(R.layout.delete_feed_confirmation, null)
        val deleteConfirmPostBottomSheetDialog =
            BottomSheetDialog(requireContext(), R.style.BottomSheetDialog)
        deleteConfirmPostBottomSheetDialog.setContentView(
            deleteConfirmPostPopupDialogLayout
        )

        val tvDelete =
            deleteConfirmPostPopupDialogLayout.findViewById<TextView>(R.id.tvDelete)

        // The progress bar shown here is hidden by the feedToDelete observer once the view model
        // reports the deletion.
        tvDelete.setOnClickListener {
            requireView().findViewById<FrameLayout>(R.id.progressBarFeed).visibility = View.VISIBLE
            feedViewModel.sendDeleteFeedRequestToServer(postId, clickedFeedData)
            deleteConfirmPostBottomSheetDialog.dismiss()
        }
        val tvCancel = deleteConfirmPostPopupDialogLayout.findViewById<TextView>(R.id.tvCancel)
        tvCancel.setOnClickListener {
            deleteConfirmPostBottomSheetDialog.dismiss()
        }
        deleteConfirmPostBottomSheetDialog.setCancelable(false)
        deleteConfirmPostBottomSheetDialog.show()
    }

    /**
     * Share sheet showing the poster's name and initials, with three ways out: reshare in the app
     * with a comment, share the link on Facebook, or send text through the system chooser.
     */
    private fun showSharePostPopup(clickedFeedInfo: JsonObject) {
        val sharePostPopupDialogLayout =
            layoutInflater.inflate(R.layout.share_post_popup_layout, null)
        val sharePostPopupDialogBottomSheet =
            BottomSheetDialog(requireContext(), R.style.BottomSheetDialog)
        sharePostPopupDialogBottomSheet.setContentView(
            sharePostPopupDialogLayout
        )
        val userName =
            Util.getStringFromJsData(clickedFeedInfo, arrayListOf("user_info", "name"), "")
        val tvUserName =
            sharePostPopupDialogLayout.findViewById<TextView>(R.id.tvUserName)
        tvUserName.text = Util.fromHtml(userName)
        val tvUserInitials =
            sharePostPopupDialogLayout.findViewById<TextView>(R.id.tvUserInitials)
        tvUserInitials.text = Util.getUserShortNameForProfilePicView(userName)
        // The description field is looked up on the dialog; the share and friends buttons use !!
        // on it, so the layout must contain etPostDescription.
        val etUserPostDescription = sharePostPopupDialogBottomSheet.findViewById<EditText>(R.id.etPostDescription)

        val btnSharePost =
            sharePostPopupDialogLayout.findViewById<MaterialButton>(R.id.btnSharePost)
        btnSharePost.setOnClickListener {
            // When the post is itself a share, shared_feed._id is used so the reshare points at
            // the original post; otherwise the post's own _id is used.
            sharedFeedId = Util.getStringFromJsData(
                clickedFeedInfo,
                arrayListOf("shared_feed", "_id"),
                ""
            )
            val feedId = if (sharedFeedId.isNullOrEmpty()) {
                Util.getStringFromJsonObject(
                    clickedFeedInfo,
                    "_id"
                )
            } else {
                sharedFeedId
            }
            val userComment : String = etUserPostDescription!!.text.toString()
            //send share request
            feedViewModel.sendShareFeedRequestToServer(feedId, userComment)
            sharePostPopupDialogBottomSheet.dismiss()
            // The progress bar is shown after the request is sent; the share result is not
            // observed in this screen.
            progressBar.visibility = View.VISIBLE
        }
        val btnShareOnFb =
            sharePostPopupDialogLayout.findViewById<MaterialButton>(R.id.btnShareOnFb)
        btnShareOnFb.setOnClickListener {
            sharePostPopupDialogBottomSheet.dismiss()
            // The sheet closes first, then the Facebook dialog opens.
            showFBShareDialog(clickedFeedInfo)
        }
        val btnShareWithFriends =
            sharePostPopupDialogLayout.findViewById<MaterialButton>(R.id.btnShareWithFriends)
        btnShareWithFriends.setOnClickListener {
            val userComment : String = etUserPostDescription!!.text.toString()
            sharePostPopupDialogBottomSheet.dismiss()
            // The comment typed in the sheet goes into the text sent through the system chooser.
            shareFeedUrl(clickedFeedInfo, userComment)
        }

        val ivClose = sharePostPopupDialogLayout.findViewById<ImageView>(R.id.ivCloseBtn)
        ivClose.setOnClickListener {
           sharePostPopupDialogBottomSheet.dismiss()
        }
        sharePostPopupDialogBottomSheet.setCancelable(false)

        sharePostPopupDialogBottomSheet.show()

    }

    /**
     * Sends plain text through the system chooser: the title and the link when the comment is
     * empty, otherwise the comment and the link; a failure to start is shown as a toast.
     */
    private fun shareFeedUrl(clickedFeedInfo: JsonObject, userComment: String) {
        val sharingClonedFeedUrl: ArrayList<String> =
            feedViewModel.getFeedShareableUrl(clickedFeedInfo)
        try {
            val shareIntent = Intent(Intent.ACTION_SEND)
            shareIntent.type = "text/plain"
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Openroam")
            shareIntent.putExtra(
                Intent.EXTRA_TEXT,
                if (userComment.isNullOrEmpty())
                    "\n" + sharingClonedFeedUrl[0] + "\n\n" + sharingClonedFeedUrl[1] // 0 - title
                else "\n" + userComment + "\n\n" + sharingClonedFeedUrl[1] // 1 - linkUrl
            )
            // The chooser lets the user pick the target app each time.
            startActivity(Intent.createChooser(shareIntent, "choose one"))
        } catch (ex: Exception) {
            Toast.makeText(context, ex.message, Toast.LENGTH_LONG).show()
        }

    }

    /**
     * Shares the post link on Facebook with a fixed hashtag when the SDK can show a link dialog;
     * otherwise nothing happens.
     */
    private fun showFBShareDialog(clickedFeedInfo: JsonObject) {
        if (ShareDialog.canShow(ShareLinkContent::class.java)) {
            val sharingClonedFeedUrl: ArrayList<String> =
                feedViewModel.getFeedShareableUrl(clickedFeedInfo)
            val shareDialog = ShareDialog(this)

            val hashtag = ShareHashtag.Builder()
                .setHashtag("#openroamoutdoors")
                .build()

            val shareLinkContent = ShareLinkContent.Builder()
                .setContentUrl(Uri.parse(sharingClonedFeedUrl[1])) // 1 - linkUrl
                .setShareHashtag(hashtag)
                .build()

            shareDialog.show(shareLinkContent)

            // The callback is registered on callbackManager, which gets its results from
            // onActivityResult below.
            shareDialog.registerCallback(
                callbackManager,
                object : FacebookCallback<Sharer.Result> {
                    override fun onSuccess(result: Sharer.Result?) {
                        Toast.makeText(
                            requireContext(),
                            "Shared on Facebook successfully!!",
                            Toast.LENGTH_SHORT
                        ).show()
                    }

                    override fun onCancel() {

                    }

                    override fun onError(error: FacebookException) {
                        Toast.makeText(requireContext(), "Error", Toast.LENGTH_SHORT).show()
                    }
                })

        }
    }

    /**
     * Releases the player made in onViewCreated; a new one is built when the view is created
     * again.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        exoplayer.release()
    }

    /**
     * Forwarding to callbackManager is what lets the Facebook share callback fire.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        callbackManager.onActivityResult(requestCode, resultCode, data)
    }


    /**
     * Decides the buttons from membership: a member sees add post, a non-member sees join unless
     * the screen came from an invitation; only the first mapping entry is read, and it hides the
     * overlay and progress bar in both cases.
     */
    private fun getUserMappingList() {
        feedViewModel.userGroupMappingFlag.observe(viewLifecycleOwner, Observer {
            it.let {
                if (it) {
                    try{
                        val groupMappings = feedViewModel.userGroupMappingList
                        // An empty mapping list leaves the buttons as they are and only hides the
                        // progress views.
                        if (groupMappings.isNotEmpty()) {
                            val memberGroupArray = Util.getJsonArrayFromJsData(
                                groupMappings[0],
                                "member_groups"
                            )
                            val adminGroupArray = Util.getJsonArrayFromJsData(
                                groupMappings[0],
                                "admin_groups"
                            )

                            //Checks whether the user is a member of this group
                            val isMemberOfGroup: Boolean =
                                checkUserMemberOrNot(memberGroupArray, adminGroupArray)
                            if (isMemberOfGroup) {
                                this.btnAddPost.visibility = View.VISIBLE
                                this.btnJoinGroup.visibility = View.GONE
                            } else {
                                // A non-member gets no invite container, whatever group_config
                                // said.
                                this.rlMyGroupInviteContainer.visibility = View.GONE
                                this.btnAddPost.visibility = View.GONE
                                if(!navigatedFromInvitationScreen){
                                    this.btnJoinGroup.visibility = View.VISIBLE
                                }
                            }
                            this.overlayView.visibility = View.GONE
                            this.progressBar.visibility = View.GONE
                        } else {
                            this.overlayView.visibility = View.GONE
                            this.progressBar.visibility = View.GONE
                        }
                    }
                    catch (e:Exception){

                    }
                }
            }
        })
    }

    /**
     * Main group-info handler: parses the info string, fills the header and avatar strip, stores
     * groupID and groupName, and then re-registers the membership and pending-invitation
     * observers; an empty info string opens the not-found dialog. Exceptions are swallowed.
     */
    internal fun getUserGroupInfo() {
        feedViewModel.groupInfoReceivedFlag.observe(viewLifecycleOwner, Observer {
            it.let {
                if (it) {
                    try {
                        val groupInfoString = feedViewModel.getSelectedGroupInfo()
                        Log.d("aaaaaaaaaaaaaaaaaaaaaaaaaaaaaaaa",groupInfoString ?: "")
                        if (!groupInfoString.isNullOrEmpty()) {
                            val groupDetailObj =
                                Util.convertStringToJson(groupInfoString)
                            // The group fields are read from the response's "data" object.
                            val groupData = Util.getJsonObjectFromJsData(groupDetailObj, "data")
                            this.selectedGroupJsonObject = groupData
                            val grpName = Util.getStringFromJsData(
                                groupData,
                                arrayListOf("name"),
                                ""
                            )
                            val id =
                                Util.getStringFromJsData(groupData, arrayListOf("_id"), "")

                            val profilePic =
                                Util.getStringFromJsData(groupData, arrayListOf("profile_img"), "")

                            // total_members defaults to 0 when missing.
                            val members =
                                Util.getIntFromJsData(groupData, "total_members", 0)

                            val groupType =
                                Util.getStringFromJsData(groupData, arrayListOf("privacy"), "")

                            val isInvitationsEnabled =
                                Util.getStringFromJsData(
                                    groupData,
                                    arrayListOf("group_config", "member_invites"),
                                    ""
                                )
                            // The old avatars are removed before the new group's members are
                            // added.
                            adapter.clear()
                            groupInvitesRecycler.removeAllViewsInLayout()
                            groupInvitesRecycler.removeAllViews()

                            //Set the initial values for group
                            tvGroupName.text = grpName
                            tvTitle.text = grpName
                            // Singular is used for anything up to 1: 1 gives "1 Member", 0 gives
                            // "0 Member", 5 gives "5 Members".
                            tvMemberCount.text =
                                if (members > 1) "$members Members" else "$members Member"
                            tvGroupType.text = "$groupType Group"
                            // The literal text "null" is treated as no picture; a url without
                            // "https:" gets it in front.
                            if (!profilePic.isNullOrEmpty() && profilePic != "null") {
                                val pic =
                                    if (profilePic.startsWith("https:")) profilePic else "https:$profilePic"
                                this.loadUserProfilePic(pic, ivGroupPhoto)
                            }
                            // The avatar strip is shown only when group_config.member_invites is
                            // exactly "true".
                            if(isInvitationsEnabled== "true"){

                                rlMyGroupInviteContainer.visibility= View.VISIBLE
                                val allMembersArray = Util.getJsonArrayFromJsData(groupData, "members")
                                // Each entry of the members array becomes one avatar at positions
                                // 0 to size-1.
                                for (i in 0 until  allMembersArray.size) {
                                    adapter.add(
                                        InvitesGroupieClass(
                                            allMembersArray.get(i),
                                            allMembersArray.size
                                        )
                                    )
                                }
                                // For more than 4 members, the last member is added once more at
                                // position size, where bind skips the name and picture.
                                if(members >4){
                                    adapter.add(
                                        InvitesGroupieClass(
                                            allMembersArray.last(),
                                            allMembersArray.size
                                        )
                                    )
                                }
                                groupInvitesRecycler.adapter = adapter
                                groupInvitesRecycler.adapter?.notifyDataSetChanged()

                            }
                            else{
                                rlMyGroupInviteContainer.visibility= View.GONE

                            }

                            // groupID and groupName are set before the observers below are
                            // registered, because those observers read them.
                            this.groupID = id
                            this.groupName = grpName
                            // Removing the old observer first keeps exactly one membership
                            // observer after repeated group-info results.
                            feedViewModel.userGroupMappingFlag.removeObservers(viewLifecycleOwner)
                            this.getUserMappingList()
                            // Same reason for the pending-invitation observer.
                            feedViewModel.recentpendingInviteRequestCompletedFlag.removeObservers(viewLifecycleOwner)
                            this.getPendingInvitationsAndAttachToUI()


                            this.overlayView.visibility = View.GONE
                            this.progressBar.visibility = View.GONE
                        } else {
                            this.overlayView.visibility = View.GONE
                            this.progressBar.visibility = View.GONE
                            // Nothing was returned, so the dialog offers only a way to close the
                            // screen.
                            showNotFoundDialog()
                        }

                        // Runs after the rest of the group update, so the invitation view hides
                        // the invite container, join and add post whether or not info was found.
                        if (navigatedFromInvitationScreen ) {
                            rlMyGroupInviteContainer.visibility= View.GONE
                            btnJoinGroup.visibility = View.GONE
                            btnAddPost.visibility = View.GONE

                        }

                    } catch (e: Exception) {

                    }
                }
            }
        })
    }

    /**
     * Non-cancelable dialog whose single button closes the whole screen and then the dialog.
     */
    private fun showNotFoundDialog() {
        val builder = AlertDialog.Builder(requireActivity())
        builder.setTitle(resources.getString(R.string.str_groups))
        builder.setMessage(resources.getString(R.string.str_grp_not_found))
        builder.setCancelable(false)
        builder.setNegativeButton(R.string.str_ok) { dialog, id ->
            closeCurrentScreen()
           dialog.cancel()
        }
        val alertDialog = builder.create()
        alertDialog.show()
    }

    /**
     * Returns true when any admin_info entry's user_id equals currentUserID; the loop checks every
     * entry without stopping early.
     */
    private fun checkUserAdminOrNot(adminGroupsObj : JsonObject): Boolean{

        var isUserAdmin = false
        val adminInfoArray = Util.getJsonArrayFromJsData(adminGroupsObj, "admin_info")
        for(i in 0 until adminInfoArray.size){
            val adminId = Util.getStringFromJsData(adminInfoArray.get(i).jsonObject, arrayListOf("user_id"), "")
            if(this.currentUserID == adminId){
                isUserAdmin = true
            }
        }
        return isUserAdmin
    }

    /**
     * Returns true when groupID appears among the member group ids; the admin array passed in is
     * not read.
     */
    private fun checkUserMemberOrNot(memberGroupIds : JsonArray, adminGroupIds : JsonArray): Boolean{
        var isUserMember = false
        for(i in 0 until memberGroupIds.size){
            // toString() of a string JsonPrimitive includes its quotes, so substring(1, length -
            // 1) removes them, e.g. "g1" with quotes becomes g1.
            val firstQuotatedString = memberGroupIds.get(i).toString()
            val closingQuoteIndex = memberGroupIds.get(i).toString().length -1
            // Strip the surrounding quotes of the group id
            val actualGroupId = firstQuotatedString.substring(1,closingQuoteIndex)

            if(actualGroupId.contentEquals(groupID)){
                val isOwnedGroup = memberGroupIds.size-1
                isUserMember = true
            }
        }
        return isUserMember
    }

    /**
     * Replaces the post list with the recent feeds of the selected group, records the newest and
     * oldest ids, and toggles the no-posts view; the ExtendedFloatingActionButton is fetched
     * through Util.getVal, and a failed cast ends the update in the empty catch.
     */
    internal fun getGroupAllPosts() {
        feedViewModel.recentSelectedGroupFeedRequestCompletedFlag.observe(viewLifecycleOwner, Observer {
            if (it) {
                try{

                    // The list is cleared and the adapter notified first, so the adapter never
                    // draws rows from the previous group.
                    this.feedsList.clear()
                    this.rvFeeds.adapter?.notifyDataSetChanged()
                    val groupRecentTimelineFeeds = feedViewModel.recentSelectedGroupFeedsList
                    val tempList: ArrayList<JsonObject> = arrayListOf()
                    val feedsFabBtn = Util.getVal("feedFabButtonId") as ExtendedFloatingActionButton
                    if (groupRecentTimelineFeeds.isNotEmpty()) {
                        rlNoPostContainer.visibility = View.GONE
                        noInternetErrorLayout.visibility = View.GONE
                        // Element 0 gives the newest id and the last element the oldest.
                        recentFeedId =
                            Util.getStringFromJsonObject(groupRecentTimelineFeeds[0], "_id")
                        if (oldestFeedId.isEmpty()) {
                            oldestFeedId = Util.getStringFromJsonObject(
                                groupRecentTimelineFeeds.last(),
                                "_id"
                            )
                        }
                        // New feeds go first, then whatever feedsList still holds; it was cleared
                        // above, so the result is just the new list.
                        tempList.addAll(groupRecentTimelineFeeds)
                        tempList.addAll(feedsList)
                        feedsList.clear()
                        feedsList.addAll(tempList)
                        this.rvFeeds.adapter?.notifyDataSetChanged()
                        Timber.e("updated notifydatasetchanged called1")
                        this.overlayView.visibility = View.GONE
                        this.progressBar.visibility = View.GONE

                    } else {

                        // With no posts, the no-posts container is shown and the list is cleared.
                        this.progressBar.visibility = View.GONE
                        this.overlayView.visibility = View.GONE
                        this.rlNoPostContainer.visibility = View.VISIBLE
                        this.feedsList.clear()
                        this.rvFeeds.adapter?.notifyDataSetChanged()
                    }


                }
                catch (e:Exception){

                }

            }
        })
    }

    /**
     * Loads the group photo with the default group picture as placeholder; both listener methods
     * return false, so Glide still sets the image or its failure drawable on the view.
     */
    private fun loadUserProfilePic(
        url: String,
        ivUserPic: ImageView
    ) {
        ivUserPic.visibility= View.VISIBLE
        GlideApp.with(this).load(url)
            .placeholder(R.drawable.grp_def_pic).listener(
                object : RequestListener<Drawable?> {
                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: Target<Drawable?>?,
                        isFirstResource: Boolean
                    ): Boolean {
                        return false
                    }

                    override fun onResourceReady(
                        resource: Drawable?,
                        model: Any?,
                        target: Target<Drawable?>?,
                        dataSource: DataSource?,
                        isFirstResource: Boolean
                    ): Boolean {
                        ivUserPic.visibility= View.VISIBLE
                        return false
                    }
                }
            )
            .into(ivUserPic)
    }

    /**
     * Loads a user picture, showing the photo on success and the initials text on failure; it
     * starts in the photo state.
     */
    private fun loadUserProfilePicWiithInitials(
        url: String,
        ivUserPic: ImageView,
        tvUserInitials: TextView
    ) {
        ivUserPic.visibility= View.VISIBLE
        tvUserInitials.visibility= View.GONE
        GlideApp.with(this).load(url).listener(
            object : RequestListener<Drawable?> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Drawable?>?,
                    isFirstResource: Boolean
                ): Boolean {
                    // On failure, the initials replace the photo.
                    ivUserPic.visibility= View.GONE
                    tvUserInitials.visibility= View.VISIBLE
                    return false
                }

                override fun onResourceReady(
                    resource: Drawable?,
                    model: Any?,
                    target: Target<Drawable?>?,
                    dataSource: DataSource?,
                    isFirstResource: Boolean
                ): Boolean {
                    ivUserPic.visibility= View.VISIBLE
                    tvUserInitials.visibility= View.GONE
                    return false
                }
            }
        ).into(ivUserPic)
    }
    /**
     * Stops the video and opens the About sheet expanded with swiping off; the group info it shows
     * is requested by the header click before this call.
     */
    private fun openAboutGroupsScreen() {
        exoplayer.stop()
        // get 'About group' sheet from window map and open it
        val bottomSheet = Util.getVal(Util.FarwideBottomSheets.FEED_GROUP_ABOUT_BOTTOMSHEET.sheetName)
        if (bottomSheet != null) {
            ((bottomSheet) as CustomBottomSheet).setSwipeEnabled(false)
            bottomSheet.state = BottomSheetBehavior.STATE_EXPANDED
            Util.setBottomNavVisibility(Util.FarwideBottomSheets.FEED_GROUP_ABOUT_BOTTOMSHEET.sheetName)
        }
    }
    /**
     * Called on every true initGroupInfo. Each call replaces the previous callback with a new one
     * tied to the view lifecycle, and backPressedCallback holds it.
     */
    private fun handleBackPressed() {
        // Removing the earlier callback keeps only one back handler for this screen on the
        // dispatcher.
        if (::backPressedCallback.isInitialized) {
            backPressedCallback.remove()
        }
        backPressedCallback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                closeCurrentScreen()
            }
        }
        // Tied to viewLifecycleOwner, so the dispatcher also drops the callback when the view is
        // destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(
            viewLifecycleOwner,
            backPressedCallback
        )
    }

    /**
     * Ends the group view: cancels three named requests, stops video, restores the join button
     * style, clears the UI and ids, refreshes pending invitations, removes the back handler and
     * hides this screen's bottom sheet.
     */
    internal fun closeCurrentScreen() {
        // Cancelling by name means results for this group that are still in flight cannot arrive
        // after the reset.
        apiController.cancelRequest("getGroupInfo")
        apiController.cancelRequest("getRecentTimelineFeedDetails")
        apiController.cancelRequest("getUserGroupMapping")
        exoplayer.stop()
        if(sourceFromdeepLink){
            Util.makeBottomNavVisibile()
        }
        // Restores the join label and colors, since the relation-type observer may have restyled
        // the button as "Pending".
        btnJoinGroup.setText(resources.getString(R.string.str_join_group))
        btnJoinGroup.setTextColor(resources.getColor(R.color.white))
        btnJoinGroup.setBackgroundColor(resources.getColor(R.color.fw_green_color))
        clearUI()
        // Clearing groupID makes the pending-request observer ignore later results until a new
        // group loads.
        groupID = ""
        grpInviteJsonString = ""
        // Refreshed on close so other screens see the current pending invitations.
        this.feedViewModel.sendGetRecentPendingInviteRequestToServer()

        try {
            // The try also covers the back-handler removal, which throws if handleBackPressed
            // never ran; the catch swallows it.
            clearFragmentBackStack()

            // Remove the back-press handler
            backPressedCallback.remove()

        }catch(e: Exception){
        }

        Util.hideBottomSheet(Util.FarwideBottomSheets.FEED_GROUP_DETAIL_BOTTOMSHEET.sheetName)
        // Only when the screen was opened from group suggestions does the feeds navigation sheet
        // come back.
        if (this.navigatedFromGroupSugg) {
            Util.setBottomNavVisibility(Util.FarwideBottomSheets.FEEDS_NAV_BOTTOMSHEET.sheetName)
            this.navigatedFromGroupSugg = false
        }
    }
    /**
     * Opens the members sheet expanded with swiping off and sets the recent-members flag first.
     */
    internal fun navigateToGroupMembersScreen() {
        val bottomSheet =
            Util.getVal(Util.FarwideBottomSheets.FEED_GROUP_MEMBERS_BOTTOMSHEET.sheetName)
        if (bottomSheet != null) {
            feedViewModel.setInitRecentGroupMembers(true)
            ((bottomSheet) as CustomBottomSheet).setSwipeEnabled(false)
            bottomSheet.state = BottomSheetBehavior.STATE_EXPANDED
            Util.setBottomNavVisibility(Util.FarwideBottomSheets.FEED_GROUP_MEMBERS_BOTTOMSHEET.sheetName)
        }
    }

    // Given an image url and image view, loads the profile pic.

    private fun loadUserProfilePic(
        url: String,
        ivUserPic: ImageView,
        tvUserInitials: TextView
    ) {
        // Same photo-or-initials logic as loadUserProfilePicWiithInitials, with the request tied
        // to the context rather than the fragment; the avatar strip uses this overload.
        ivUserPic.visibility= View.VISIBLE
        tvUserInitials.visibility= View.GONE
        GlideApp.with(requireContext()).load(url)
            .listener(
                object : RequestListener<Drawable?> {
                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: Target<Drawable?>?,
                        isFirstResource: Boolean
                    ): Boolean {
                        ivUserPic.visibility= View.GONE
                        tvUserInitials.visibility= View.VISIBLE
                        return false
                    }

                    override fun onResourceReady(
                        resource: Drawable?,
                        model: Any?,
                        target: Target<Drawable?>?,
                        dataSource: DataSource?,
                        isFirstResource: Boolean
                    ): Boolean {
                        ivUserPic.visibility= View.VISIBLE
                        tvUserInitials.visibility= View.GONE
                        return false
                    }
                }
            )
            .into(ivUserPic)
    }


    fun clearFragmentBackStack() {

    }

    /**
     * One avatar in the member strip; size is the members array length, and the item at position
     * size, added only for groups over four members, binds no member data.
     */
    inner class InvitesGroupieClass(
        var memberJson: JsonElement,
        var size: Int
    ) :
        Item<GroupieViewHolder>() {
        override fun bind(viewHolder: GroupieViewHolder, position: Int) {
            // Every avatar after the first gets a -25 pixel left margin, so the avatars overlap.
            if(position!=0){
                val layoutParams = viewHolder.itemView.getLayoutParams() as ViewGroup.MarginLayoutParams
                layoutParams.setMargins(-25, 0, 0, 0)
                viewHolder.itemView.setLayoutParams(layoutParams)
            }


            // Positions 0 to size-1 show the member's initials and picture; the extra item at
            // position size keeps its layout's default content.
            if (position != size) {

                val id = Util.getStringFromJsData(
                    memberJson.jsonObject, kotlin.collections.arrayListOf("user_id"), ""
                )
                val name = Util.getStringFromJsData(
                    memberJson.jsonObject,
                    kotlin.collections.arrayListOf("name"),
                    ""
                )
                viewHolder.itemView.findViewById<TextView>(R.id.tvInitials).text = Util.getUserShortNameForProfilePicView(name)
                // The picture URL is the profile endpoint with the member's user id; initials show
                // when it fails to load.
                this@FeedGroupDetailFragment.loadUserProfilePic("https://search.app.example/profilePic?mseq=$id",
                    viewHolder.itemView.findViewById(R.id.ivGroupPic),
                    viewHolder.itemView.findViewById(R.id.tvInitials)
                )

            }
            viewHolder.itemView.setOnClickListener {
                // This group's info and members are requested before the sheet opens, as About's View all does.
                feedViewModel.sendGetGroupInfoRequestToServer(groupID)
                feedViewModel.sendGetAllRecentGrooupMembersRequestToServer(groupID)
                val bottomSheet = Util.getVal(Util.FarwideBottomSheets.FEED_GROUP_MEMBERS_BOTTOMSHEET.sheetName)
                if (bottomSheet != null) {
                    // Both branches open the members sheet the same way, so a tap on any avatar,
                    // the extra one included, leads to the full list.
                    if(position != size){
                        feedViewModel.setInitRecentGroupMembers(true)
                        ((bottomSheet) as CustomBottomSheet).setSwipeEnabled(false)
                        bottomSheet.state = BottomSheetBehavior.STATE_EXPANDED
                        Util.setBottomNavVisibility(Util.FarwideBottomSheets.FEED_GROUP_MEMBERS_BOTTOMSHEET.sheetName)

                    }
                    else{
                        feedViewModel.setInitRecentGroupMembers(true)
                        ((bottomSheet) as CustomBottomSheet).setSwipeEnabled(false)
                        bottomSheet.state = BottomSheetBehavior.STATE_EXPANDED
                        Util.setBottomNavVisibility(Util.FarwideBottomSheets.FEED_GROUP_MEMBERS_BOTTOMSHEET.sheetName)

                    }
                }

            }
        }

        /**
         * Both member avatars and the extra trailing item use this layout.
         */
        override fun getLayout(): Int {
            return R.layout.custom_members_details_group
        }
    }
}
