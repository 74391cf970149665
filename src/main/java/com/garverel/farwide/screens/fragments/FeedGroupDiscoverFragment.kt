/*
 * Shows a searchable, pull-to-refresh list of suggested groups that the user can join or open, fed
 * by an activity-scoped FeedViewModel and, for typed searches, by direct backend calls. When
 * initDiscoverGroups turns true, the lists are cleared and a suggestions request is sent. The
 * user-groups observer fills the joined and owned group names, then hands over to the
 * pending-activities observer, which registers the recent and older search observers that fill
 * groupsList. Scrolling near the end appends a null loading entry and requests the next page using
 * the oldest* cursors; the older-page observer replaces that entry with the new rows. Closing
 * through back or the back button clears every list and hides the bottom sheet.
 */
package com.garverel.farwide.screens.fragments

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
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
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.bumptech.glide.Glide
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.button.MaterialButton
import com.garverel.farwide.BackendAPIController
import com.garverel.farwide.BackendApiHandler
import com.garverel.farwide.R
import com.garverel.farwide.Util
import com.garverel.farwide.customviews.CustomBottomSheet
import com.garverel.farwide.screens.adapters.FeedDiscoverGroupsRecyclerAdapter
import com.garverel.farwide.screens.viewmodels.FeedViewModel
import com.garverel.farwide.screens.viewmodels.SearchResultViewModel

import kotlinx.serialization.json.JsonObject

import timber.log.Timber

/**
 * The lateinit views below are bound in onViewCreated, so any callback that reaches them before
 * that runs would throw.
 */
class FeedGroupDiscoverFragment : Fragment() {
    lateinit var etSearchList: EditText
    lateinit var feedGroupsListRecycler: RecyclerView
    lateinit var groupsContainer: SwipeRefreshLayout
    lateinit var tvNoResultFound: TextView
    lateinit var progressBar: FrameLayout
    lateinit var overlayViewDis: View
    lateinit var ivLoader: ImageView
    /**
     * Both view models come from requireActivity(), so their flags and stored JSON are shared with
     * other fragments of the activity and outlive this fragment's view.
     */
    internal lateinit var feedViewModel: FeedViewModel
    private lateinit var searchResultViewModel: SearchResultViewModel
    internal lateinit var feedDiscoverGroupsRecyclerAdapter: FeedDiscoverGroupsRecyclerAdapter
    private lateinit var groupsRecyclerLayoutManager : LinearLayoutManager

    /**
     * Holds the radius of the first group in the latest recent page. It stays empty until that
     * page arrives, is sent with every recent or typed search request, and is reset only in
     * closeCurrentScreen.
     */
    private var recentGroupRadius = ""
    /**
     * These are the paging cursors for older pages. The recent observer fills each one only while
     * it is empty, so the first page sets them. Each older page then overwrites them from its last
     * group and its data.skip, and pull-to-refresh and closeCurrentScreen empty them again.
     */
    private var oldestGroupDistance = ""
    private var oldestSkip = ""
    private var oldestRadius = ""
    private var oldestGroupID = ""
    /**
     * True from the moment fetchOlderGroups sends a request until 300 ms after the older
     * completion flag reports true. While it is set, scrolling starts no further fetch.
     */
    private var isFetchingOlderGroups = false
    /**
     * Main-looper handler used to add the loading entry and to delay older-page handling, so these
     * list changes run on the UI thread.
     */
    var handler = Handler(Looper.getMainLooper())

    /**
     * apiController is used directly only for typed searches. Those requests carry the tag
     * "getRecentSuggestedGroups", which is the tag later passed to cancelRequest.
     */
    private val service = BackendApiHandler()
    private val apiController = BackendAPIController(service)

    /**
     * Assigned in handleBackPressed and uninitialized until then, which is why closeCurrentScreen
     * removes it inside a try.
     */
    private lateinit var backPressedCallback: OnBackPressedCallback

    // A null entry marks the "Loading..." item at the end of the list
    internal val groupsList = arrayListOf<JsonObject?>()
    /**
     * joinedGroupsList, ownedGroupsList and userPendingGroupsActivities hold HTML-decoded group
     * names, not ids, so every match against a group is by name. Owned names only filter groups
     * out of groupsList; the other two lists are handed to the adapter.
     */
    private val joinedGroupsList = arrayListOf<String>()
    internal val ownedGroupsList = arrayListOf<String>()
    internal val userPendingGroupsActivities = arrayListOf<String>()
    private val followingList = arrayListOf<String>()

    /**
     * Set once a join succeeds. From then on the pending-activities step only redraws rows and
     * hides the overlay instead of re-registering the search observers. Nothing in this class sets
     * it back to false.
     */
    var hasJoinedGroup = false


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_feed_group_discover, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        feedViewModel = ViewModelProvider(requireActivity())[FeedViewModel::class.java]

        etSearchList = view.findViewById<EditText>(R.id.etSearchList)
        feedGroupsListRecycler = view.findViewById<RecyclerView>(R.id.feedGroupsListRecycler)
        groupsContainer = view.findViewById<SwipeRefreshLayout>(R.id.groupsContainer)
        tvNoResultFound = view.findViewById<TextView>(R.id.tvNoResultFound)
        progressBar = view.findViewById<FrameLayout>(R.id.progressBar)
        ivLoader = view.findViewById<ImageView>(R.id.ivLoader)
        overlayViewDis = view.findViewById<View>(R.id.overlayViewDis)
        searchResultViewModel = ViewModelProvider(requireActivity())[SearchResultViewModel::class.java]

        groupsRecyclerLayoutManager = LinearLayoutManager(requireContext())
        groupsRecyclerLayoutManager.orientation = RecyclerView.VERTICAL
        feedGroupsListRecycler.layoutManager = groupsRecyclerLayoutManager

        Glide.with(requireContext()).load(R.drawable.loader).into(ivLoader);

        // The lists passed here are vals that this class only mutates in place, each change being
        // followed by notifyDataSetChanged.
        feedDiscoverGroupsRecyclerAdapter = FeedDiscoverGroupsRecyclerAdapter(
            requireContext(),
            groupsList,
            joinedGroupsList,
            userPendingGroupsActivities,
            btnClickCallback = { jsData, button ->
                if (button.text == resources.getString(R.string.str_join))
                {
                    // The button label decides the action. The Join label sends a join request,
                    // shows the overlay and re-registers the observer that waits for the result.
                    // Any label other than Join or Visit does nothing.
                    feedViewModel.sendJoinGroupRequestToServer(Util.getStringFromJsData(jsData, arrayListOf("_id"), ""))
                    overlayViewDis.visibility = View.VISIBLE
                    progressBar.visibility = View.VISIBLE
                    getJoinGroupResponce(button)
                }
                else if(button.text == resources.getString(R.string.str_feed_visit))
                {
                    // Visit requests the group info and the user-group mapping, then opens the
                    // detail sheet. Unlike a row tap, it neither sets a relation type nor requests
                    // the group's timeline feeds.
                    feedViewModel.sendGetGroupInfoRequestToServer(Util.getStringFromJsData(jsData, arrayListOf("_id"), ""))
                    feedViewModel.setInitInvitationGroupClick(false)
                    feedViewModel.sendGetUserGroupMappingRequestToServer()
                    feedViewModel.setInitUserGroupMapping(true)
                    openGroupDetailScreen()
                }
            },
            groupClickCallback = { jsData, button ->
                feedViewModel.setInitGroupRelationType(button.text.toString())
                feedViewModel.sendGetGroupInfoRequestToServer(Util.getStringFromJsData(jsData, arrayListOf("_id"), ""))
                feedViewModel.setInitInvitationGroupClick(false)
                feedViewModel.sendGetUserGroupMappingRequestToServer()
                feedViewModel.setInitUserGroupMapping(true)
                feedViewModel.sendGetRecentTimeLineFeedsByGroupIDRequestToServer(Util.getStringFromJsData(jsData, arrayListOf("_id"), ""))
                openGroupDetailScreen()
            }
        )

        feedGroupsListRecycler.adapter = feedDiscoverGroupsRecyclerAdapter

        // Only a true value hides the overlay; false leaves it as it is.
        feedViewModel.hideOverlayFlag.observe(viewLifecycleOwner) {
            if (it) {
                overlayViewDis.visibility = View.GONE
                progressBar.visibility = View.GONE
            }
        }

        // Each true value starts a fresh session: lists and rows are cleared, the overlay is
        // shown, and suggestions are requested with the current recentGroupRadius, which is empty
        // on first open or after a close. Rows appear later, through the recent search observer.
        feedViewModel.initDiscoverGroups.observe(viewLifecycleOwner) {
            if (it) {
                groupsList.clear()
                joinedGroupsList.clear()
                ownedGroupsList.clear()
                userPendingGroupsActivities.clear()
                feedGroupsListRecycler.removeAllViewsInLayout()
                feedGroupsListRecycler.removeAllViews()
                overlayViewDis.visibility = View.VISIBLE
                progressBar.visibility = View.VISIBLE

                feedViewModel.sendGetRecentSuggestedGroupsRequestToServer(recentGroupRadius)

                // Each true value adds another back callback bound to viewLifecycleOwner. The
                // field keeps only the newest, so closeCurrentScreen removes just that one, and
                // earlier callbacks stay until the view is destroyed.
                handleBackPressed()
            }
        }


        etSearchList.addTextChangedListener(object : TextWatcher {
            //Unused Overridden method
            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }

            // A request is sent only when the field becomes empty: cancelRequest is called with
            // the search tag, then unfiltered suggestions are requested. Typing text sends nothing
            // until the keyboard search action.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if (s.toString().isEmpty()){
                    apiController.cancelRequest("getRecentSuggestedGroups")
                    overlayViewDis.visibility = View.VISIBLE
                    progressBar.visibility = View.VISIBLE

                    sendGetRecentSuggestedGroupsRequestToServerOnSearchText(recentGroupRadius,s.toString())
                }
            }

            override fun afterTextChanged(p0: Editable?) {

            }
        })


        etSearchList.setOnEditorActionListener { _, actionId, _ ->
            when (actionId) {
                EditorInfo.IME_ACTION_SEARCH -> {

                    // Returning true marks the search action as consumed; any other action returns
                    // false and keeps its default handling.
                    apiController.cancelRequest("getRecentSuggestedGroups")
                    overlayViewDis.visibility = View.VISIBLE
                    progressBar.visibility = View.VISIBLE
                    sendGetRecentSuggestedGroupsRequestToServerOnSearchText(recentGroupRadius, etSearchList.text.toString())
                    true
                }
                else -> false
            }
        }




        // Pull-to-refresh empties the list and all four oldest* cursors so the next recent page
        // sets them afresh; recentGroupRadius is kept. The spinner is stopped by the recent search
        // observer through setRefreshing(false).
        groupsContainer.setOnRefreshListener {
            groupsList.clear()
            feedDiscoverGroupsRecyclerAdapter.notifyDataSetChanged()
            // Clearing the field goes through the TextWatcher above, which can start a direct
            // empty search alongside the view-model request.
            etSearchList.setText("")
            oldestGroupDistance =""
            oldestGroupID =""
            oldestRadius =""
            oldestSkip =""
           feedViewModel.sendGetRecentSuggestedGroupsRequestToServer(recentGroupRadius)
        }

        val ibBack = requireView().findViewById<ImageView>(R.id.ivBackButton)

        ibBack.setOnClickListener {
           closeCurrentScreen()
        }

        // Only the user-groups observer and the scroll listener are registered here. The search
        // observers are registered later, from the pending-activities step.
        getJoinedGroups()
        initGroupsScrollDownListener()

    }

    private fun getJoinedGroups()
    {
        // Joined names are rebuilt only when the view model's joined list is non-empty, and owned
        // names are read inside the last joined iteration. With no joined groups, the owned list
        // keeps whatever it held and the chain goes straight to pending activities. Every path
        // that does not throw ends in one call to getUserPendingGroupActivities.
        feedViewModel.userGroupsInfoReceivedFlag.observe(viewLifecycleOwner)
        {
            if (it) {
                try {
                     val userJoinedGroupsList =feedViewModel.userJoinedGroupInfoList
                     val OwnedGroupsLIst =feedViewModel.userOwnedGroupInfoList
                    if (!userJoinedGroupsList.isEmpty()) {
                        joinedGroupsList.clear()
                        for (i in 0..<userJoinedGroupsList.size) {
                            val name  = Util.fromHtml( Util.getStringFromJsData(userJoinedGroupsList[i],arrayListOf("name"),""))
                            joinedGroupsList.add(name)
                            if(i == userJoinedGroupsList.size-1)
                            {
                                if (!OwnedGroupsLIst.isEmpty()) {
                                    ownedGroupsList.clear()
                                    for (i in 0..<OwnedGroupsLIst.size) {
                                        val name  = Util.fromHtml( Util.getStringFromJsData(OwnedGroupsLIst[i],arrayListOf("name"),""))
                                        ownedGroupsList.add(name)
                                        if(i == OwnedGroupsLIst.size-1)
                                            getUserPendingGroupActivities()

                                    }
                                }
                                else{
                                    getUserPendingGroupActivities()
                                }
                            }

                        }

                    }
                    else
                    {
                        getUserPendingGroupActivities()
                    }

                }catch (e: Exception)
                {
                }

            }
        }
    }
    private fun getUserPendingGroupActivities()
    {
        // Removing observers before adding one keeps a single observer, even though this runs on
        // every user-groups update. A LiveData observer added on an active owner receives the
        // current value at once, so a true flag already stored is processed immediately with the
        // stored list.
        feedViewModel.userPendingGroupActivitiesRequestCompletedFlag.removeObservers(viewLifecycleOwner)
        feedViewModel.userPendingGroupActivitiesRequestCompletedFlag.observe(viewLifecycleOwner)
        {
            if (it) {
                try {
                    val userPendingGorupsActivitiesJsDataList =feedViewModel.getuserPendingGroupActivitiesList()

                    if (!userPendingGorupsActivitiesJsDataList.isEmpty()) {
                        userPendingGroupsActivities.clear()
                        for (i in 0..<userPendingGorupsActivitiesJsDataList.size) {
                            // Only entries of type "R" are kept, using their group_rec.name. Other
                            // types are skipped but still count toward reaching the last index.
                            if(Util.getStringFromJsData(userPendingGorupsActivitiesJsDataList[i],
                                    arrayListOf("type"),"") == "R"){
                                val name  = Util.fromHtml( Util.getStringFromJsData(userPendingGorupsActivitiesJsDataList[i],
                                    arrayListOf("group_rec","name"),""))
                                userPendingGroupsActivities.add(name)
                            }

                            if(i == userPendingGorupsActivitiesJsDataList.size-1)
                            {
                                // Before any join, reaching the end of the list hands over to
                                // getGroupSearchResult, which registers the search observers.
                                // After a join, only the rows are redrawn and the overlay is
                                // hidden with a delay: 1200 ms here and 1000 ms in the empty-list
                                // branch below.
                                if(!hasJoinedGroup) {
                                    getGroupSearchResult()
                                }else
                                {
                                    feedDiscoverGroupsRecyclerAdapter.notifyDataSetChanged()
                                    hasJoinedGroup=true
                                    Handler(Looper.getMainLooper()).postDelayed({
                                        progressBar.visibility = View.GONE
                                        overlayViewDis.visibility = View.GONE
                                    }, 1200)
                                }
                            }
                        }

                    }
                    else
                    {
                    // When the view model's list is empty, userPendingGroupsActivities is not
                    // cleared and keeps its earlier names.
                    if(!hasJoinedGroup) {
                        getGroupSearchResult()
                    }else
                    {
                        feedDiscoverGroupsRecyclerAdapter.notifyDataSetChanged()
                        hasJoinedGroup=true
                        Handler(Looper.getMainLooper()).postDelayed({
                            progressBar.visibility = View.GONE
                            overlayViewDis.visibility = View.GONE
                        }, 1000)
                    }
                    }
                }
                catch (e:Exception)
                {
                    // A failure while reading pending activities hides the overlay, but the search
                    // observers are not registered.
                    progressBar.visibility = View.GONE
                    overlayViewDis.visibility = View.GONE
                }

            }
        }

    }

    private fun openGroupDetailScreen()
    {
        feedViewModel.setInitSelectedGroupFeed(true)
        feedViewModel.setInitGroupsInfo(true)
        feedViewModel.setInitInvitationGroupClick(false)
        feedViewModel.setInitInvitationDetailsClick("")

        // The detail sheet is looked up by name. If Util.getVal returns null, nothing is expanded,
        // although the view-model flags above are already set. Swiping is disabled before the
        // sheet is expanded.
        Util.getVal(Util.FarwideBottomSheets.FEED_GROUP_DETAIL_BOTTOMSHEET.sheetName)?.apply {
            (this as CustomBottomSheet).setSwipeEnabled(false)
            this.setState(BottomSheetBehavior.STATE_EXPANDED)
            Util.setBottomNavVisibility(Util.FarwideBottomSheets.FEED_GROUP_DETAIL_BOTTOMSHEET.sheetName)
        }

    }

    /**
     * Typed searches bypass the view model. The callback replaces groupsList with the returned
     * groups minus those whose name is in ownedGroupsList. Cursors and recentGroupRadius are left
     * unchanged, so a later scroll pages with the cursors of the last recent page.
     */
    fun sendGetRecentSuggestedGroupsRequestToServerOnSearchText(groupRadius: String, searchText: String) {
        apiController.postFeedRequest("", mutableMapOf(
            "cmd" to "getRecentSuggestedGroups",
            "radius" to groupRadius,
            "search" to searchText
        ),"getRecentSuggestedGroups")
        { res ->
            val resJS = Util.convertStringToJson(res)
            // A missing errorCode reads as -1 and is treated like any nonzero code: errorMsg is
            // logged and the overlay is hidden, with the list untouched.
            val errorCode = Util.getIntFromJsData(resJS, "errorCode", -1)
            if (errorCode == 0) {

                val dataJsArray =
                    Util.getJsonArrayFromJsData(resJS, arrayListOf("data", "group_data"))

                // An empty result leaves groupsList as it was and only swaps the recycler for the
                // no-result text. A non-empty result shows the recycler again.
                if (!dataJsArray.isEmpty()) {
                     feedGroupsListRecycler.visibility = View.VISIBLE
                     tvNoResultFound.visibility = View.GONE
                     feedGroupsListRecycler.removeAllViewsInLayout()
                     feedGroupsListRecycler.removeAllViews()

                    val tempGroups = ArrayList<JsonObject>()
                    for (i in dataJsArray) {tempGroups.add(i.jsonObject)}

                     groupsList.clear()
                    // For example, results A, B and C, where B is in ownedGroupsList, leave
                    // groupsList as A, C.
                    for (i in 0..<tempGroups.size) {
                        var tempGroupName = Util.getStringFromJsonObject(tempGroups[i], "name")
                        if (!ownedGroupsList.contains(
                                tempGroupName
                            )
                        ) {
                             groupsList.add(tempGroups[i])
                        }
                    }

                    feedDiscoverGroupsRecyclerAdapter.notifyDataSetChanged()

                } else if(dataJsArray.isEmpty()) {
                     feedGroupsListRecycler.visibility = View.GONE
                     tvNoResultFound.visibility = View.VISIBLE
                }

                overlayViewDis.visibility = View.GONE
                progressBar.visibility = View.GONE
            }
            else {
                var em = Util.getStringFromJsonObject(resJS,"errorMsg")
                Timber.e("Error Occurred:: %s",em)
                overlayViewDis.visibility = View.GONE
                progressBar.visibility = View.GONE
            }
        }

    }

    /**
     * Registers the observers for recent and older suggestion pages, each after removing earlier
     * ones, so repeated calls keep one of each. The redraw is posted so that it runs after the
     * views are removed.
     */
    internal fun getGroupSearchResult() {
        feedGroupsListRecycler.removeAllViews()
        feedGroupsListRecycler.removeAllViewsInLayout()

        feedGroupsListRecycler.post(Runnable {
            feedDiscoverGroupsRecyclerAdapter.notifyDataSetChanged()
        })
        feedViewModel.recentGroupSearchRequestCompletedFlag.removeObservers(viewLifecycleOwner)
        feedViewModel.recentGroupSearchRequestCompletedFlag.observe(viewLifecycleOwner)
        {
            if (it) {
                try {
                    // A recent page replaces groupsList. The radius comes from the page's first
                    // group, and the cursors, only while still empty, come from its last group and
                    // data.skip. For example, on a fresh session with groups G1 to G5,
                    // oldestGroupID becomes G5's _id and stays so across later recent pages until
                    // a refresh or close.
                    val recentSuggesstedGroupsJS = feedViewModel.recentSuggesstedGroupsJSON
                    val recentSuggesstedGroupsJSON = Util.convertStringToJson(recentSuggesstedGroupsJS)
                    val dataJsArray = Util.getJsonArrayFromJsData(recentSuggesstedGroupsJSON, arrayListOf("data", "group_data"))
                    val dataJsObj =  Util.getJsonObjectFromJsData(recentSuggesstedGroupsJSON, arrayListOf("data"))


                    val tempNewGroups = ArrayList<JsonObject>()
                    for (i in dataJsArray) {tempNewGroups.add(i.jsonObject)}
                    if (tempNewGroups.isNotEmpty()) {

                        recentGroupRadius = Util.getStringFromJsonObject(tempNewGroups[0],"radius")
                        if (oldestGroupDistance.isEmpty())
                            oldestGroupDistance = Util.getStringFromJsonObject(tempNewGroups.last(),"distance")
                        if (oldestGroupID.isEmpty())
                            oldestGroupID = Util.getStringFromJsonObject(tempNewGroups.last(), "_id")
                        if (oldestRadius.isEmpty())
                            oldestRadius = Util.getStringFromJsonObject(tempNewGroups.last(), "radius")
                        if (oldestSkip.isEmpty())
                            oldestSkip = Util.getStringFromJsonObject(dataJsObj,"skip")

                        groupsList.clear()

                        for (i in 0..<tempNewGroups.size) {
                            var tempGroupName = Util.getStringFromJsonObject(tempNewGroups[i], "name")
                            if (!ownedGroupsList.contains(
                                    tempGroupName
                                )
                            ) {
                                groupsList.add(tempNewGroups[i])
                            }
                        }

                        feedDiscoverGroupsRecyclerAdapter.notifyDataSetChanged()
                        Handler(Looper.getMainLooper()).postDelayed({
                            overlayViewDis.visibility = View.GONE
                            progressBar.visibility = View.GONE
                        }, 1000)
                        Timber.e("updated notifydatasetchanged called1")

                    } else if(groupsList.isEmpty()) {
                        overlayViewDis.visibility = View.GONE
                        progressBar.visibility = View.GONE
                    }

                     // Stops the pull-to-refresh spinner once the page has been handled without an
                     // exception, whether or not groups arrived.
                     groupsContainer.setRefreshing(false)




                } catch (e: Exception) {
                }
            }
        } //Recent Group Search ends
        feedViewModel.olderGroupSearchRequestCompletedFlag.removeObservers(viewLifecycleOwner)
        feedViewModel.olderGroupSearchRequestCompletedFlag.observe(viewLifecycleOwner)
        {
            if (it) {
                // The work runs 300 ms later on the main looper. isFetchingOlderGroups is cleared
                // first, so scrolling may start another fetch once this block has run.
                handler.postDelayed({
                    isFetchingOlderGroups =false

                    val olderSuggGroupsJS = feedViewModel.olderSuggGroupsJSON
                    val olderSuggGroupsJSON = Util.convertStringToJson(olderSuggGroupsJS)
                    val dataJsArray = Util.getJsonArrayFromJsData(olderSuggGroupsJSON, arrayListOf("data", "group_data"))
                    val dataJsObj =  Util.getJsonObjectFromJsData(olderSuggGroupsJSON, arrayListOf("data"))
                    val tempOlderGroups = ArrayList<JsonObject>()
                    for (i in dataJsArray) {tempOlderGroups.add(i.jsonObject)}
                    // Clear the "Loading..." item
                    if (groupsList.isNotEmpty() && groupsList.last() == null) {
                        // New rows are appended only when the loading entry is present. If it was
                        // never added, for example because the list was empty when the fetch
                        // began, the page is dropped and the cursors stay as they were. Removing
                        // null removes the first null, which is the tail entry as long as only one
                        // loading entry exists.
                        groupsList.remove(groupsList.last())
                        feedDiscoverGroupsRecyclerAdapter.notifyDataSetChanged()
                        // Add the old data to the list
                        if (tempOlderGroups.isNotEmpty()) {
                            // The cursors now point at this page's last group, so the next fetch
                            // continues after it. An empty page leaves them unchanged, so the next
                            // scroll asks again with the same values.
                            oldestGroupDistance = Util.getStringFromJsonObject(tempOlderGroups.last(), "distance")
                            oldestGroupID = Util.getStringFromJsonObject(tempOlderGroups.last(),"_id")
                            oldestRadius = Util.getStringFromJsonObject(tempOlderGroups.last(),"radius")
                            oldestSkip = Util.getStringFromJsonObject(dataJsObj,"skip")

                            for (i in 0..<tempOlderGroups.size) {
                                var tempGroupName = Util.getStringFromJsonObject(tempOlderGroups[i], "name")
                                if (!ownedGroupsList.contains(
                                        tempGroupName
                                    )
                                ) {
                                    groupsList.add(tempOlderGroups[i])
                                }
                            }
                        }
                    }
                    feedDiscoverGroupsRecyclerAdapter.notifyDataSetChanged()

                }, 300L)
            }
        } // Old Group Search ends
    }

    private fun getJoinGroupResponce(btnJoin : MaterialButton)
    {
        // The value delivered on registration belongs to an earlier request and is ignored.
        var awaitingResponse = false
        feedViewModel.joinGroupRequestCompletedFlag.removeObservers(viewLifecycleOwner)
        feedViewModel.joinGroupRequestCompletedFlag.observe(viewLifecycleOwner)
        {
            if (it && awaitingResponse) {
                awaitingResponse = false
                try {

                    // On success, the user's groups and pending activities are reloaded using the
                    // last location from SearchResultViewModel. That reload flows back through
                    // getJoinedGroups and getUserPendingGroupActivities, which, with
                    // hasJoinedGroup now true, redraw the rows and hide the overlay. A false
                    // status hides the overlay at once.
                    if(feedViewModel.joinGroupStatus == true){
                        hasJoinedGroup = true
                        val locationValues = searchResultViewModel.getLastLocationValues()
                        feedViewModel.sendGetUserGroupsInfoRequestToServer(locationValues.curCenter.latitude.toFloat(), locationValues.curCenter.longitude.toFloat())
                        feedViewModel.sendGetUserPendingGroupActivitiesRequestToServer()

                    }else{
                        overlayViewDis.visibility = View.GONE
                        progressBar.visibility = View.GONE

                    }

                    }
                    catch (e: Exception) {

                        overlayViewDis.visibility = View.GONE
                        progressBar.visibility = View.GONE
                }
            }
        }
        // Set only after observe has returned, so the value delivered during registration still
        // sees false.
        awaitingResponse = true
    }

    private fun initGroupsScrollDownListener() {
        feedGroupsListRecycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                try{
                    super.onScrolled(recyclerView, dx, dy)

                    var lastVisibleItemPosition: Int = groupsRecyclerLayoutManager.findLastVisibleItemPosition()

                    // A fetch starts when the last visible position reaches the second-to-last
                    // index. For example, with 10 entries, position 8 or 9 triggers it. With an
                    // empty list the bound is -2, so even NO_POSITION (-1) passes.
                    if (lastVisibleItemPosition >= groupsList.size - 2 && !isFetchingOlderGroups) {
                        // End reached, fetch older data
                        fetchOlderGroups()

                    }
                }
                catch (e : Exception)
                {

                }


            }
        })
    }

    /**
     * The loading entry is posted to the main looper and added only if the list has rows and does
     * not already end in one. The flag is set at once, before that post runs, so the next scroll
     * event sees it and sends no second request.
     */
    private fun fetchOlderGroups() {
        try {

            handler.post {
                if (groupsList.isNotEmpty() && (groupsList.last() != null)) {
                    // Add a null item to the list to indicate the "Loading..." state
                    groupsList.add(null)
                    feedGroupsListRecycler.getAdapter()
                        ?.notifyDataSetChanged()
                }
            }
            isFetchingOlderGroups = true
            feedViewModel.sendGetOlderSuggestedGroupsRequestToServer(oldestGroupDistance, oldestGroupID, oldestRadius, oldestSkip)

        } catch (e: Exception) {
            Timber.e("%s", e.message)
        }
    }

    private fun handleBackPressed() {
        backPressedCallback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                closeCurrentScreen()
            }
        }
        // Binding the callback to viewLifecycleOwner removes it from the dispatcher when the view
        // is destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, backPressedCallback)
    }

    /**
     * Clears the lists, asks the feed to reload its suggestions, hides this sheet and restores the
     * feeds navigation. recentGroupRadius and all oldest* paging cursors are reset here.
     */
    private fun closeCurrentScreen()
    {
        Util.hideSoftKeyboard(requireContext(), etSearchList)
        groupsList.clear()
        joinedGroupsList.clear()
        ownedGroupsList.clear()
        userPendingGroupsActivities.clear()
        feedGroupsListRecycler.removeAllViewsInLayout()
        feedGroupsListRecycler.removeAllViews()
        feedDiscoverGroupsRecyclerAdapter.notifyDataSetChanged()
        feedViewModel.sendGetRecentSuggessionsFeedsRequestToServer("false")
        try{
            // Clearing the field passes through the TextWatcher, which can send a direct empty
            // search after the lists above were cleared.
            etSearchList.setText("")
            Util.hideBottomSheet(Util.FarwideBottomSheets.FEED_GROUP_DISCOVER_GROUPS_BOTTOMSHEET.sheetName)
            Util.setBottomNavVisibility(Util.FarwideBottomSheets.FEEDS_NAV_BOTTOMSHEET.sheetName)

            recentGroupRadius = ""
            oldestGroupDistance = ""
            oldestGroupID = ""
            oldestRadius = ""
            oldestSkip = ""
        }catch (e:Exception)
        {
            // If anything in the block above throws, the sheet is still hidden and navigation
            // restored. The method then returns before the back callback is removed, with the
            // cursors keeping their values.
            Util.hideBottomSheet(Util.FarwideBottomSheets.FEED_GROUP_DISCOVER_GROUPS_BOTTOMSHEET.sheetName)
            Util.setBottomNavVisibility(Util.FarwideBottomSheets.FEEDS_NAV_BOTTOMSHEET.sheetName)
            return
        }

        try {
            // backPressedCallback is lateinit and assigned only once initDiscoverGroups has fired;
            // the try absorbs the exception when it never was.
            backPressedCallback.remove()
        }catch (e : Exception){}
    }

}
