/*
 * Drives the "my groups" panel of the feed, which shows up to six owned groups, up to six joined
 * groups and a short list of pending group requests, all read from a FeedViewModel shared with the
 * host activity. LiveData flags on that view model drive the screen: when
 * userGroupsInfoReceivedFlag or recentPendingReqRequestCompletedFlag turns true, the matching
 * observer copies the view model's lists into local ArrayLists and redraws the recyclers or the
 * request rows. Most clicks send requests through the view model, set its init flags and expand
 * another CustomBottomSheet looked up by name through Util. Approving a request posts through a
 * BackendAPIController and, on success, fetches the pending list again, which runs the request
 * observer once more. The back callback is registered only after initMyGroupsView emits true, and
 * closeCurrentScreen removes it again.
 */
package com.garverel.farwide.screens.fragments

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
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
import com.google.android.material.button.MaterialButton
import com.garverel.farwide.BackendAPIController
import com.garverel.farwide.BackendApiHandler
import com.garverel.farwide.BackendServiceInterface
import com.garverel.farwide.R
import com.garverel.farwide.Util
import com.garverel.farwide.customviews.CustomBottomSheet
import com.garverel.farwide.screens.adapters.MyGroupsJoinedGroupsAdapter
import com.garverel.farwide.screens.adapters.MyGroupsOwnedGroupsAdapter
import com.garverel.farwide.screens.viewmodels.FeedViewModel
import com.garverel.farwide.screens.viewmodels.SearchResultViewModel
import com.xwray.groupie.GroupAdapter
import com.xwray.groupie.GroupieViewHolder
import kotlinx.serialization.json.JsonObject
import timber.log.Timber

class FeedMyGroupsFragment : Fragment() {
    /**
     * Each fragment instance builds its own handler and controller; here the controller only
     * cancels the "getAllRecentFeeds" call and posts approvals.
     */
    private val service: BackendServiceInterface = BackendApiHandler()
    private val apiController = BackendAPIController(service)
    private lateinit var feedViewModel: FeedViewModel
    private lateinit var searchResultViewModel: SearchResultViewModel
    private lateinit var backPressedCallback: OnBackPressedCallback
    val adapter: GroupAdapter<GroupieViewHolder> = GroupAdapter()
    /**
     * Local copy of the view model's recentPendingReqList. Each true emission of
     * recentPendingReqRequestCompletedFlag refills it, and closeCurrentScreen empties it.
     */
    private val pendingRequestsList = ArrayList<JsonObject>()


    //Recycler
    private lateinit var myGroupsRecycler: RecyclerView
    private lateinit var myJoinedGroupsRecycler: RecyclerView
    private lateinit var myGroupsHeaderContainer: ConstraintLayout
    private lateinit var groupsRecyclerLayoutManager: LinearLayoutManager
    private lateinit var ownedGroupsRecyclerLayoutManager: LinearLayoutManager
    lateinit var tvJoinedGroupsTitle: TextView
    lateinit var tvViewAllRequests: TextView
    private lateinit var ivAddNewPostGroup: ImageView
    lateinit var llRequestsParentContainer: LinearLayout
    lateinit var llRequestsContainer: LinearLayout
    lateinit var tvViewAllJoinedGrps: TextView
    lateinit var overlayViewMyGrp: View
    lateinit var ivLoader: ImageView
    lateinit var tvNoResultJoined: TextView
    lateinit var tvViewAllOwnedGrps: TextView
    lateinit var tvNoResultOwned: TextView
    private lateinit var myGroupsOwnedGroupsAdapter: MyGroupsOwnedGroupsAdapter
    private lateinit var myGroupsJoinedGroupsAdapter: MyGroupsJoinedGroupsAdapter
    /**
     * Capped copies of the view model's owned and joined group lists. The two adapters are
     * constructed with these list objects, and getUserGroupInfo refills each one with at most its
     * first six entries before notifying them.
     */
    private val userOwnedMyGroupList = ArrayList<JsonObject>()
    private val userJoinedMyGroupList = ArrayList<JsonObject>()
    lateinit var progressBarMyGrp: FrameLayout

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_feed_my_groups, container, false)
    }

    /**
     * Order matters here: the lateinit views must be bound before any observer or listener touches
     * them. configureAndAttachRecyclerView must also create both adapters before getUserGroupInfo
     * registers the observer whose delayed callback notifies them.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        //Recycler
        myGroupsRecycler = view.findViewById(R.id.myGroupsRecycler)
        myJoinedGroupsRecycler = view.findViewById(R.id.myJoinedGroupsRecycler)
        myGroupsHeaderContainer = view.findViewById(R.id.myGroupsHeaderContainer)
        tvJoinedGroupsTitle = view.findViewById(R.id.tvJoinedGroupsTitle)
        tvViewAllRequests = view.findViewById(R.id.tvViewAllRequests)
        ivAddNewPostGroup = view.findViewById(R.id.ivAddNewPostGroup)
        llRequestsParentContainer = view.findViewById(R.id.llRequestsParentContainer)
        llRequestsContainer = view.findViewById(R.id.llRequestsContainer)
        tvViewAllJoinedGrps = view.findViewById(R.id.tvViewAllJoinedGrps)
        overlayViewMyGrp = view.findViewById(R.id.overlayViewMyGrp)
        tvNoResultJoined = view.findViewById(R.id.tvNoResultJoined)
        tvViewAllOwnedGrps = view.findViewById(R.id.tvViewAllOwnedGrps)
        tvNoResultOwned = view.findViewById(R.id.tvNoResultOwned)
        progressBarMyGrp = view.findViewById(R.id.progressBarMyGrp)
        ivLoader = view.findViewById(R.id.ivLoader)

        //View Model
        searchResultViewModel = ViewModelProvider(requireActivity()).get(SearchResultViewModel::class.java)
        feedViewModel = ViewModelProvider(requireActivity()).get(FeedViewModel::class.java)

        //Init Loader View
        Glide.with(requireContext()).load(R.drawable.loader).into(ivLoader)

        //Backbutton Override
        feedViewModel.initMyGroupsView.observe(viewLifecycleOwner, Observer { initSuccess ->
            if (initSuccess) {
                handleBackPressed()
            }
        })
        // Hides the overlay that the tvUserName clicks on request rows and the loading states
        // switch on. Only true hides it; false does nothing.
        feedViewModel.hideOverlayFlag.observe(viewLifecycleOwner, Observer {
            if (it) {
                overlayViewMyGrp.visibility = View.GONE
            }
        })


        //Click Listeners
        tvViewAllRequests.setOnClickListener {
            openViewAllRequestsScreen()
        }
        tvViewAllJoinedGrps.setOnClickListener {
            openMyJoinedGroupsScreen()
        }

        tvViewAllOwnedGrps.setOnClickListener {
            openMyOwnedGroupsScreen()
        }

        ivAddNewPostGroup.setOnClickListener {
            openCreateGroupScreen()
        }

        // This button works from the first moment, unlike the system back callback, so
        // closeCurrentScreen has to cope with backPressedCallback not yet being set.
        val ivBackButton = requireView().findViewById<ImageView>(R.id.ivBackButton)
        ivBackButton.setOnClickListener {
            closeCurrentScreen()
        }

        //API's and Receiver
        configureAndAttachRecyclerView()
        getUserGroupInfo()
        getRequests()

    }

    /**
     * Cancels the "getAllRecentFeeds" call, then asks the view model for the user's groups around
     * the centre of the last searched location, with the coordinates narrowed to Float. It then
     * raises the my-groups init flag and expands the joined-groups sheet. The request and the flag
     * go out even when no sheet is found under that name; only the sheet steps are skipped.
     */
    private fun openMyJoinedGroupsScreen() {
        apiController.cancelRequest("getAllRecentFeeds")
        //Request the user's groups for the last searched location
        val searchRequestValues = searchResultViewModel.getLastLocationValues()
        feedViewModel.sendGetUserGroupsInfoRequestToServer(
            searchRequestValues.curCenter.latitude.toFloat(),
            searchRequestValues.curCenter.longitude.toFloat()
        )
        feedViewModel.setInitMyGroupsView(true)


        // The sheet is looked up by the enum's sheetName. The nullable cast yields null when the
        // lookup gives null, and it would throw ClassCastException for a value of another type.
        val bottomSheetView =
            Util.getVal(Util.FarwideBottomSheets.FEED_MY_JOINED_GROUPS_BOTTOMSHEET.sheetName) as CustomBottomSheet?
        if (bottomSheetView != null) {
            // Swipe is switched off before the sheet expands, and the bottom navigation is then
            // set for this sheet's name.
            bottomSheetView.setSwipeEnabled(false)
            bottomSheetView.setState(BottomSheetBehavior.STATE_EXPANDED)
            //Disabling BottomNav
            Util.setBottomNavVisibility(Util.FarwideBottomSheets.FEED_MY_JOINED_GROUPS_BOTTOMSHEET.sheetName)
        }
    }

    /**
     * Follows the same steps as openMyJoinedGroupsScreen, including the same user-groups request,
     * but ends at the owned-groups sheet.
     */
    private fun openMyOwnedGroupsScreen() {
        apiController.cancelRequest("getAllRecentFeeds")
        //Request the user's groups for the last searched location
        val searchRequestValues = searchResultViewModel.getLastLocationValues()
        feedViewModel.sendGetUserGroupsInfoRequestToServer(
            searchRequestValues.curCenter.latitude.toFloat(),
            searchRequestValues.curCenter.longitude.toFloat()
        )
        feedViewModel.setInitMyGroupsView(true)


        val bottomSheetView =
            Util.getVal(Util.FarwideBottomSheets.FEED_MY_OWNED_GROUPS_BOTTOMSHEET.sheetName) as CustomBottomSheet?
        if (bottomSheetView != null) {
            bottomSheetView.setSwipeEnabled(false)
            bottomSheetView.setState(BottomSheetBehavior.STATE_EXPANDED)
            //Disabling BottomNav
            Util.setBottomNavVisibility(Util.FarwideBottomSheets.FEED_MY_OWNED_GROUPS_BOTTOMSHEET.sheetName)
        }
    }

    //Open Create Group Screen
    private fun openCreateGroupScreen() {
        // Unlike the two list screens, this path sends no request, and both view model flags are
        // set only when the create-group sheet is found.
        val bottomSheetView =
            Util.getVal(Util.FarwideBottomSheets.CREATE_GROUP_BOTTOMSHEET.sheetName) as CustomBottomSheet?
        if (bottomSheetView != null) {
            //initializing Create Group Screen
            feedViewModel.setInitMyGroupSource(true)
            feedViewModel.setInitCreateGroup(true)
            bottomSheetView.setSwipeEnabled(false)
            bottomSheetView.setState(BottomSheetBehavior.STATE_EXPANDED)
            //Disabling BottomNav
            Util.setBottomNavVisibility(Util.FarwideBottomSheets.CREATE_GROUP_BOTTOMSHEET.sheetName)
        }
    }

    //Open View All Requests Screen
    private fun openViewAllRequestsScreen() {
        // The pending-request fetch is sent before the sheet lookup, so it goes out even if that
        // sheet is missing; only the init flag and the expansion depend on the lookup.
        feedViewModel.sendGetRecentPendingReqRequestToServer("")
        val bottomSheetView =
            Util.getVal(Util.FarwideBottomSheets.FEED_GROUP_MEMBERS_REQUESTS_BOTTOMSHEET.sheetName) as CustomBottomSheet?
        if (bottomSheetView != null) {
            //initializing Request Screen
            feedViewModel.setInitRecentPendingRequests(true)
            bottomSheetView.setSwipeEnabled(false)
            bottomSheetView.setState(BottomSheetBehavior.STATE_EXPANDED)
            //Disabling BottomNav
            Util.setBottomNavVisibility(Util.FarwideBottomSheets.FEED_GROUP_MEMBERS_REQUESTS_BOTTOMSHEET.sheetName)
        }
    }

    /**
     * Each true emission of recentPendingReqRequestCompletedFlag replaces pendingRequestsList with
     * the view model's list. A non-empty list draws the rows and hides the progress bar. An empty
     * list, or any exception while reading it, hides the whole request section, the progress bar
     * and the overlay. False emissions are ignored.
     */
    private fun getRequests() {
        feedViewModel.recentPendingReqRequestCompletedFlag.observe(
            viewLifecycleOwner,
            Observer { getRequestInfoSuccessRep ->
                if (getRequestInfoSuccessRep) {
                    if (pendingRequestsList.isNotEmpty()) {
                        pendingRequestsList.clear()
                    }
                    try {
                        val requestInfoList = feedViewModel.recentPendingReqList
                        if (requestInfoList.isNotEmpty()) {
                            pendingRequestsList.addAll(requestInfoList)

                            // Rows are rebuilt only into an empty container. A repeated emission
                            // with rows still present only refreshes pendingRequestsList. After an
                            // approval the container is emptied first, so the refreshed list is
                            // drawn again.
                            if (llRequestsContainer.childCount == 0) {
                                addRequestSectionToUI()
                            }

                            // Hidden on every non-empty emission, including the one that follows
                            // an approval; this is where the spinner shown by btnApprove goes
                            // away.
                            progressBarMyGrp.visibility = View.GONE
                        } else {
                            llRequestsParentContainer.visibility = View.GONE
                            progressBarMyGrp.visibility = View.GONE
                            overlayViewMyGrp.visibility = View.GONE
                        }

                    } catch (e: Exception) {
                        progressBarMyGrp.visibility = View.GONE
                        llRequestsParentContainer.visibility = View.GONE
                        overlayViewMyGrp.visibility = View.GONE
                    }
                }
            })
    }

    //Adding request views to the container one by one; stops after the view at index 2
    private fun addRequestSectionToUI() {
        llRequestsParentContainer.visibility = View.VISIBLE
        // Rows follow list order. The cap sits inside the non-empty check. With three non-empty
        // entries first, rows 0, 1 and 2 are added and the method returns. An empty entry at index
        // 2 is skipped without returning, so later entries are still added.
        pendingRequestsList.indices.forEach { index ->
            val requestInfo = pendingRequestsList[index]
            if (requestInfo.isNotEmpty()) {
                // Each field is read by a key path into the nested request JSON, with an empty
                // string passed as the fallback for a missing path.
                val userId = Util.getStringFromJsData(requestInfo, arrayListOf("user_rec", "user_id"), "")
                val userName =
                    Util.fromHtml(Util.getStringFromJsData(requestInfo, arrayListOf("user_rec", "name"), ""))
                val grpId = Util.getStringFromJsData(requestInfo, arrayListOf("group_rec", "id"), "")
                val grpName =
                    Util.fromHtml(Util.getStringFromJsData(requestInfo, arrayListOf("group_rec", "name"), ""))
                val reqId =
                    Util.getStringFromJsData(requestInfo, arrayListOf("_id"), "")
                val grpCity = Util.getStringFromJsData(
                    requestInfo,
                    arrayListOf("group_rec", "location", "city"),
                    ""
                )
                val grpCountry = Util.getStringFromJsData(
                    requestInfo,
                    arrayListOf("group_rec", "location", "country"),
                    ""
                )

                // Inflating with a null root leaves out the layout params of the row's root
                // element; addView later gives the row the container's default params.
                val reqView = LayoutInflater.from(context).inflate(R.layout.custom_mygroup_req_layout, null)
                val tvUserName: TextView = reqView.findViewById(R.id.tvUserName)
                val tvGrpName: TextView = reqView.findViewById(R.id.tvGroupName)
                val tvGrpInitials: TextView = reqView.findViewById(R.id.tvGrpInitials)
                val ivProfilePicMyReq: ImageView = reqView.findViewById(R.id.ivProfPic)
                val cardView = reqView.findViewById<CardView>(R.id.friendsCard)
                val ivDecline: ImageView = reqView.findViewById(R.id.ivCancelInvite)
                val btnApprove: MaterialButton = reqView.findViewById(R.id.btnApproveInvite)

                // Tapping the card hands only the user ID to the view model. Tapping the name
                // passes the whole request object and also shows the overlay.
                cardView.setOnClickListener {
                    feedViewModel.setClickedUserFromEventsDetailsWithUserID(userId)
                }

                // Builds the location text. City and country give "Lyon, France", city alone gives
                // "Lyon", country alone gives "France", and with neither the TextView is hidden.
                if (grpCity.isNotEmpty()) reqView.findViewById<TextView>(R.id.tvLocation).text =
                    if (grpCountry.isNotEmpty()) "$grpCity, $grpCountry" else grpCity else if (grpCity.isEmpty() && grpCountry.isEmpty()) reqView.findViewById<TextView>(
                    R.id.tvLocation
                ).visibility = View.GONE else reqView.findViewById<TextView>(R.id.tvLocation).text = grpCountry

                // The initials are set first but stay hidden; loadUserProfilePic shows them only
                // if the picture fails to load.
                tvGrpInitials.text = Util.getUserShortNameForProfilePicView(userName)
                // The picture address is a fixed profile endpoint with userId appended as the
                // query value.
                val profilePicUrl = "https://search.app.example/profilePic?mseq=" + userId
                loadUserProfilePic(profilePicUrl, ivProfilePicMyReq, tvGrpInitials)

                tvGrpName.text = grpName
                tvUserName.text = Util.fromHtml(userName)

                // Requests the group's info and recent timeline, then opens the detail sheet. The
                // adapter callbacks follow the same order and also request the user-group mapping.
                tvGrpName.setOnClickListener {
                    feedViewModel.sendGetGroupInfoRequestToServer(grpId)
                    feedViewModel.sendGetRecentTimeLineFeedsByGroupIDRequestToServer(grpId)
                    openGroupDetailScreen()
                }

                tvUserName.setOnClickListener {
                    overlayViewMyGrp.visibility = View.VISIBLE
                    feedViewModel.setClickedUserFeedJsonForMyGroupReq(requestInfo)
                }

                // Declining removes this row from the container only; no request is sent, and
                // pendingRequestsList keeps the entry. Removing the last remaining row also hides
                // the whole section.
                ivDecline.setOnClickListener {
                    if (llRequestsContainer.childCount == 1) {
                        llRequestsContainer.removeView(reqView)
                        llRequestsParentContainer.visibility = View.GONE
                    } else {
                        llRequestsContainer.removeView(reqView)
                    }
                }

                // The progress bar shown here is hidden by the getRequests observer once the
                // refreshed list arrives.
                btnApprove.setOnClickListener {
                    progressBarMyGrp.visibility = View.VISIBLE
                    sendApproveRequestRequestToServer(reqId, grpId)
                }

                llRequestsContainer.addView(reqView)

                if (index == 2) {
                    return
                }
            }
        }

    }

    /**
     * Posts an approveRequest command with the group and request IDs. When errorCode is 0, it
     * empties the request container and fetches the pending list again. A missing errorCode reads
     * as -1 and, like any other non-zero code, is only logged together with errorMsg.
     */
    private fun sendApproveRequestRequestToServer(requestId: String, groupId: String) {
        apiController.postFeedRequest("",
            mutableMapOf(
                "cmd" to "approveRequest",
                "group_id" to groupId,
                "request_id" to requestId
            ), "approveRequest") { response ->
                val respJSOB = Util.convertStringToJson(response)
                val errorCode = Util.getIntFromJsData(respJSOB, "errorCode", -1)
                if (errorCode == 0) {
                    Util.getBooleanFromJsonObject(respJSOB, "data")
                    // Both removal calls run, so childCount is 0 before the re-fetch; getRequests
                    // checks exactly that condition before it rebuilds the rows.
                    llRequestsContainer.removeAllViewsInLayout()
                    llRequestsContainer.removeAllViews()
                    feedViewModel.sendGetRecentPendingReqRequestToServer("")

                } else {
                    Timber.e("Error Occurred:: %s", Util.getStringFromJsonObject(respJSOB, "errorMsg"))
                }
            }
    }

    /**
     * Removing any earlier callback first leaves a single live callback however often
     * initMyGroupsView emits true. Registering with viewLifecycleOwner lets the dispatcher drop
     * the callback when this view is destroyed; closeCurrentScreen removes it sooner.
     */
    private fun handleBackPressed() {
        if (::backPressedCallback.isInitialized) backPressedCallback.remove()
        backPressedCallback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                closeCurrentScreen()
            }
        }
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, backPressedCallback)
    }

    /**
     * Each recycler gets its own vertical LinearLayoutManager with nested scrolling off. Each
     * adapter is built on the matching local list that getUserGroupInfo refills. Both click
     * callbacks do the same thing: read the group's _id, request its info and the user-group
     * mapping, raise the mapping init flag, request its timeline and open the detail sheet.
     */
    private fun configureAndAttachRecyclerView() {
        //For Joined Groups
        myJoinedGroupsRecycler.isNestedScrollingEnabled = false
        groupsRecyclerLayoutManager = LinearLayoutManager(requireContext())
        groupsRecyclerLayoutManager.orientation = RecyclerView.VERTICAL


        myJoinedGroupsRecycler.layoutManager = groupsRecyclerLayoutManager
        myGroupsJoinedGroupsAdapter = MyGroupsJoinedGroupsAdapter(
            requireContext(),
            userJoinedMyGroupList,
            { groupData ->
                val grpId = Util.getStringFromJsData(groupData, arrayListOf("_id"), "")

                feedViewModel.sendGetGroupInfoRequestToServer(grpId)
                feedViewModel.sendGetUserGroupMappingRequestToServer()
                feedViewModel.setInitUserGroupMapping(true)
                feedViewModel.sendGetRecentTimeLineFeedsByGroupIDRequestToServer(grpId)
                openGroupDetailScreen()
            })

        //For OwnedGroups
        myGroupsRecycler.isNestedScrollingEnabled = false
        ownedGroupsRecyclerLayoutManager = LinearLayoutManager(requireContext())
        ownedGroupsRecyclerLayoutManager.orientation = RecyclerView.VERTICAL


        myGroupsRecycler.layoutManager = ownedGroupsRecyclerLayoutManager
        myGroupsOwnedGroupsAdapter = MyGroupsOwnedGroupsAdapter(
            requireContext(),
            userOwnedMyGroupList,
            { groupData ->
                val grpId = Util.getStringFromJsData(groupData, arrayListOf("_id"), "")

                feedViewModel.sendGetGroupInfoRequestToServer(grpId)
                feedViewModel.sendGetUserGroupMappingRequestToServer()
                feedViewModel.setInitUserGroupMapping(true)
                feedViewModel.sendGetRecentTimeLineFeedsByGroupIDRequestToServer(grpId)
                openGroupDetailScreen()
            })


        // Adapters are attached only after both exist; the delayed notify in getUserGroupInfo
        // relies on both lateinit adapters being set.
        myJoinedGroupsRecycler.adapter = myGroupsJoinedGroupsAdapter
        myGroupsRecycler.adapter = myGroupsOwnedGroupsAdapter
    }

    /**
     * On each true emission of userGroupsInfoReceivedFlag, the overlay and progress bar are shown,
     * and both local lists and both recyclers are emptied. At most six entries of each view model
     * list are then copied back. For example, 10 owned and 3 joined groups give 6 and 3 rows, and
     * an empty list shows its no-result text instead. An exception while reading hides both views
     * at once and skips the delayed notify.
     */
    private fun getUserGroupInfo() {
        feedViewModel.userGroupsInfoReceivedFlag.observe(viewLifecycleOwner, Observer {
            if (it) {
                overlayViewMyGrp.visibility = View.VISIBLE
                progressBarMyGrp.visibility = View.VISIBLE


                adapter.clear()
                userJoinedMyGroupList.clear()
                userOwnedMyGroupList.clear()


                myGroupsRecycler.removeAllViews()
                myGroupsRecycler.removeAllViewsInLayout()

                myJoinedGroupsRecycler.removeAllViews()
                myJoinedGroupsRecycler.removeAllViewsInLayout()

                //Notify Adapter
                myJoinedGroupsRecycler.post {
                    adapter.notifyDataSetChanged()
                }
                myGroupsRecycler.post {
                    adapter.notifyDataSetChanged()
                }

                try {

                    // Fetching lists of joined and owned groups
                    val userJoinedGroupInfoList = feedViewModel.userJoinedGroupInfoList
                    val userOwnedGroupInfoList = feedViewModel.userOwnedGroupInfoList

                    // Both titles are shown whenever the lists are read, whether or not either
                    // list has entries.
                    tvJoinedGroupsTitle.visibility = View.VISIBLE
                    requireView().findViewById<TextView>(R.id.tvOwnedGroupsTitle).visibility = View.VISIBLE


                    if (userOwnedGroupInfoList.isNotEmpty()){
                        tvNoResultOwned.visibility = View.GONE
                        // Copies indices 0 to 5 and skips the rest, so 8 entries give 6 rows and 4
                        // entries give 4 rows.
                        for (i in 0 until userOwnedGroupInfoList.size){
                            if (i < 6){
                                userOwnedMyGroupList.add(userOwnedGroupInfoList[i])
                            }
                        }
                    }else{
                        tvNoResultOwned.visibility = View.VISIBLE
                    }

                    if (userJoinedGroupInfoList.isNotEmpty()) {
                        tvNoResultJoined.visibility = View.GONE
                        for (i in 0 until userJoinedGroupInfoList.size){
                            if (i < 6){
                                userJoinedMyGroupList.add(userJoinedGroupInfoList[i])
                            }
                        }
                    }else{
                        tvNoResultJoined.visibility = View.VISIBLE
                    }
                        // Handler() binds to the current thread's looper. That is the main thread
                        // here, because LiveData calls observers there. After 500 ms both adapters
                        // are notified, and only then are the overlay and progress bar hidden.
                        Handler().postDelayed({
                            myGroupsJoinedGroupsAdapter.notifyDataSetChanged()
                            myGroupsOwnedGroupsAdapter.notifyDataSetChanged()

                            overlayViewMyGrp.visibility = View.GONE
                            progressBarMyGrp.visibility = View.GONE
                        }, 500)
                } catch (e: Exception) {
                    progressBarMyGrp.visibility = View.GONE
                    overlayViewMyGrp.visibility = View.GONE
                }
            }
        })
    }

    /**
     * Both the back callback and ivBackButton call this. backPressedCallback is uninitialized if
     * initMyGroupsView never emitted true; the empty catch absorbs the exception that access
     * throws. The panel's sheet is then hidden, and the bottom navigation is set for the feeds nav
     * sheet.
     */
    private fun closeCurrentScreen() {
        if (pendingRequestsList.isNotEmpty())
            pendingRequestsList.clear()
        try {
            backPressedCallback.remove()
        } catch (e: Exception) {
        }
        Util.hideBottomSheet(Util.FarwideBottomSheets.FEED_MY_GROUPS_BOTTOMSHEET.sheetName)
        Util.setBottomNavVisibility(Util.FarwideBottomSheets.FEEDS_NAV_BOTTOMSHEET.sheetName)
    }

    /**
     * The flags are set before the sheet lookup, so they change even if the group detail sheet is
     * missing. Both callers request the group data before calling this.
     */
    private fun openGroupDetailScreen() {
        feedViewModel.setInitSelectedGroupFeed(true)
        feedViewModel.setInitGroupsInfo(true)
        feedViewModel.setInitInvitationGroupClick(false)
        feedViewModel.setInitInvitationDetailsClick("")

        val bottomSheetView =
            Util.getVal(Util.FarwideBottomSheets.FEED_GROUP_DETAIL_BOTTOMSHEET.sheetName) as CustomBottomSheet?
        if (bottomSheetView != null) {
            //initializing Group Detail Screen
            bottomSheetView.setSwipeEnabled(false)
            bottomSheetView.setState(BottomSheetBehavior.STATE_EXPANDED)
            //Disabling BottomNav
            Util.setBottomNavVisibility(Util.FarwideBottomSheets.FEED_GROUP_DETAIL_BOTTOMSHEET.sheetName)
        }
    }

    //loadingUserProfile Pic
    private fun loadUserProfilePic(imageUrl: String, ivUserPic: ImageView, tvUserInitials: TextView) {
        ivUserPic.visibility = View.VISIBLE
        tvUserInitials.visibility = View.GONE

        GlideApp.with(this)
            .load(imageUrl)
            .listener(object : RequestListener<Drawable> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Drawable>?,
                    isFirstResource: Boolean
                ): Boolean {
                    ivUserPic.visibility = View.GONE
                    tvUserInitials.visibility = View.VISIBLE
                    // Returning true tells Glide the failure is handled, so Glide puts no error
                    // drawable on the target; the initials take the image's place.
                    return true
                }

                override fun onResourceReady(
                    resource: Drawable?,
                    model: Any?,
                    target: Target<Drawable>?,
                    dataSource: DataSource?,
                    isFirstResource: Boolean
                ): Boolean {
                    // Returning false lets Glide set the loaded drawable on ivUserPic as usual.
                    return false
                }
            })
            .into(ivUserPic)
    }

}
