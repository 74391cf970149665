/*
 * Shows one group's pending join requests in a bottom sheet, with search, swipe-to-refresh, paging
 * on scroll, and approve, reject, user and group actions for each row. Rows arrive two ways: the
 * activity-scoped FeedViewModel loads the first and older pages and signals through LiveData
 * flags, while direct BackendAPIController calls handle search, older search pages, approve and
 * reject. Both ways rewrite requestList in place and then notify the adapter, which holds that
 * same list. Paging depends on oldestinvitationId, isFetchingOlderReq, isEndOfFeedsReached and a
 * null placeholder row. swipeRefreshTracker blocks search until a non-empty view-model load has
 * arrived.
 */
package com.garverel.farwide.screens.fragments

import android.annotation.SuppressLint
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
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.bumptech.glide.Glide
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.garverel.farwide.BackendAPIController
import com.garverel.farwide.BackendApiHandler
import com.garverel.farwide.R
import com.garverel.farwide.Util
import com.garverel.farwide.customviews.CustomBottomSheet
import com.garverel.farwide.screens.adapters.MembersRequestsFragAdapter
import com.garverel.farwide.screens.viewmodels.FeedViewModel
import com.xwray.groupie.GroupieViewHolder
import com.xwray.groupie.Item

import kotlinx.serialization.json.JsonObject

import timber.log.Timber

class FeedGroupMemberRequestsFragment : Fragment() {
    lateinit var tvRequestCount: TextView
    lateinit var joinRequestsRefreshLayout: SwipeRefreshLayout
    lateinit var membersRequestsRecycler: RecyclerView
    lateinit var etSearchList: EditText
    lateinit var progressBar: FrameLayout
    lateinit var overlayViewGrpReq: View
    lateinit var tvNoResultFound: TextView
    lateinit var ivLoader: ImageView
    lateinit var ivBackButton: ImageView
    lateinit var rlParent: RelativeLayout
    private lateinit var feedViewModel: FeedViewModel
    private val service = BackendApiHandler()
    private val apiController: BackendAPIController = BackendAPIController(service)
    private lateinit var requestsRecyclerLayoutManager: LinearLayoutManager
    /**
     * Passed by reference to the adapter, so it is only mutated and never reassigned. A null
     * element is the loading placeholder added by fetchOlderReq.
     */
    internal val requestList = ArrayList<JsonObject?>()
    /**
     * True from fetchOlderReq until the older-page observer runs. Stops repeated scroll events
     * from requesting the same page twice.
     */
    internal var isFetchingOlderReq = false
    /**
     * Paging cursor: the "_id" of the last loaded row, passed to fetchOlderReq. It stays empty
     * until the first load.
     */
    var oldestinvitationId = ""
    /**
     * Filled by the initGroupRequests observer. Used for swipe refresh and for the reload after
     * approve or reject.
     */
    var groupID = ""
    /**
     * Overwritten with each processed row's group_rec.id, so after a loop it holds the last row's
     * value.
     */
    var lastgroupId = ""
    /**
     * Set when an older page comes back empty, which stops the scroll listener from fetching.
     * Reset by every recent-page load.
     */
    internal var isEndOfFeedsReached = false
    private lateinit var membersRequestsFragAdapter: MembersRequestsFragAdapter
    /**
     * Replaced by handleBackPressed each time a load starts, and removed in closeCurrentScreen.
     */
    private lateinit var backPressedCallback: OnBackPressedCallback
    /**
     * Starts true and becomes false only after a non-empty recent load. While it is true, the text
     * watcher and the search key do nothing, so an empty load keeps search disabled until the next
     * non-empty one.
     */
    var swipeRefreshTracker = true


    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {

        val root = inflater.inflate(R.layout.fragment_feed_group_member_requests, container, false)

        // Initialize views
        tvRequestCount = root.findViewById(R.id.tvRequestCount)
        joinRequestsRefreshLayout = root.findViewById(R.id.joinRequestsRefreshLayout)
        membersRequestsRecycler = root.findViewById(R.id.membersRequestsRecycler)
        etSearchList = root.findViewById(R.id.etSearchList)
        progressBar = root.findViewById(R.id.progressBarMem)
        overlayViewGrpReq = root.findViewById(R.id.overlayViewGrpReq)
        tvNoResultFound = root.findViewById(R.id.tvNoResultFound)
        ivLoader = root.findViewById(R.id.ivLoader)
        ivBackButton = root.findViewById(R.id.ivBackButtonMemReq)
        rlParent = root.findViewById(R.id.rlParen)
        // The ViewModel is scoped to the activity, so its flags and lists are shared with whatever
        // screens trigger these loads.
        feedViewModel = ViewModelProvider(requireActivity())[FeedViewModel::class.java]
        Glide.with(requireContext()).load(R.drawable.loader).into(ivLoader)
        // Swipe-to-refresh logic
        joinRequestsRefreshLayout.setOnRefreshListener {
            // Marks a refresh as in progress so search is ignored until the reload lands in the
            // recentPendingReqRequestCompletedFlag observer. That observer also stops the spinner.
            tvRequestCount.text = "0 Request"
            swipeRefreshTracker = true
            feedViewModel.sendGetRecentPendingReqRequestToServer(groupID)
        }

        // LiveData delivers only once the view lifecycle is started, which is after
        // attachRecyclerView has set the adapter used here. A true value means a new load is
        // starting: the list is emptied, the overlay shown and the back handler re-registered.
        feedViewModel.getInitRecentPendingReq().observe(viewLifecycleOwner) {
            if (it) {
                requestList.clear()

                // Clear and reset the RecyclerView
                membersRequestsRecycler.removeAllViewsInLayout()
                membersRequestsRecycler.removeAllViews()
                // Notify the adapter of data set changes
                membersRequestsFragAdapter.notifyDataSetChanged()
                progressBar.visibility = View.VISIBLE
                overlayViewGrpReq.visibility = View.VISIBLE
                handleBackPressed()

            }
        }
        // Lets the view model hide the overlay and spinner without a data result passing through
        // this fragment.
        feedViewModel.hideOverlayFlag.observe(viewLifecycleOwner) {
            if (it) {

                overlayViewGrpReq.visibility = View.GONE
                progressBar.visibility = View.GONE
            }
        }
        feedViewModel.initGroupRequests.observe(viewLifecycleOwner) {
            groupID = it.toString()

        }

        // Handle back button click for custom closing logic
        ivBackButton.setOnClickListener {
            closeCurrentScreen()
        }

        // Reload the full list when the search field is cleared
        etSearchList.addTextChangedListener(object : TextWatcher {
            @SuppressLint("NotifyDataSetChanged")
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            @SuppressLint("NotifyDataSetChanged")
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Runs only once the field is empty and after a load has finished. It cancels
                // pending requests under the two keys that search reuses, then reloads the
                // unfiltered list through the search call.
                if (s.toString().isEmpty() && !swipeRefreshTracker) {

                    apiController.cancelRequest("getRecentPendingRequests")
                    apiController.cancelRequest("getOlderPendingRequests")

                    progressBar.visibility = View.VISIBLE
                    overlayViewGrpReq.visibility = View.VISIBLE
                    sendGetRecentPendingRequestToServerOnSearchText("")

                }
            }

            override fun afterTextChanged(s: Editable?) {}
        })

        // Search action handling (when user hits the search key on the keyboard)
        etSearchList.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH && !swipeRefreshTracker) {
                apiController.cancelRequest("getRecentPendingRequests")
                apiController.cancelRequest("getOlderPendingRequests")
                progressBar.visibility = View.VISIBLE
                overlayViewGrpReq.visibility = View.VISIBLE
                sendGetRecentPendingRequestToServerOnSearchText(etSearchList.text.toString())
                return@setOnEditorActionListener true
            }
            // Returning false leaves any other editor action to the default handling.
            false
        }

        // Attach RecyclerView with its adapter
        attachRecyclerView()

        // Observe member request results
        getMemberRequests()

        // Fetch older requests when scrolled down
        initFeedScrollDownListener()

        return root
    }

    private fun attachRecyclerView() {
        // Kept as a field because the scroll listener reads findLastVisibleItemPosition from it.
        requestsRecyclerLayoutManager = LinearLayoutManager(requireContext()).apply {
            orientation = LinearLayoutManager.VERTICAL
        }

        membersRequestsRecycler.layoutManager = requestsRecyclerLayoutManager
        // The lambdas are passed in this order: group click, approve, user click, reject.
        // requestList is handed over by reference.
        membersRequestsFragAdapter = MembersRequestsFragAdapter(
            requireContext(),
            requestList,
            { reqID, groupid ->
                feedViewModel.sendGetGroupInfoRequestToServer(groupid)
                // Loads group info and clears the invitation-click flag before the detail sheet is
                // expanded.
                feedViewModel.setInitInvitationGroupClick(false)
                openGroupDetailScreen()
            },
            { reqID, groupid -> // Approve button click handler
                progressBar.visibility = View.VISIBLE
                overlayViewGrpReq.visibility = View.VISIBLE
                sendApproveRequestRequestToServer(reqID, groupid)
            }, { userId -> // User click handler
                feedViewModel.setClickedUserFromEventsDetailsWithUserID(userId)
            }, { reqID, groupid -> // Reject button click handler
                progressBar.visibility = View.VISIBLE
                overlayViewGrpReq.visibility = View.VISIBLE
                sendRejectRequestRequestToServer(reqID, groupid)
            }
        )
        membersRequestsRecycler.adapter = membersRequestsFragAdapter
    }

    /**
     * Search goes straight to the backend instead of through the view model. A successful response
     * replaces requestList with the matching rows.
     */
    fun sendGetRecentPendingRequestToServerOnSearchText(searchText: String) {
        val filter = ArrayList<Any?>()
        val params = mutableMapOf("cmd" to "getRecentPendingRequests", "search" to searchText)
        val key = "getRecentPendingRequests"

        val callback = { response: String ->
            val jsData = Util.convertStringToJson(response)

            if (Util.getIntFromJsData(jsData, "errorCode", -1) == 0) {

                requestList.clear()
                // Clear RecyclerView properly
                requestList.clear()
                membersRequestsRecycler.removeAllViewsInLayout()
                membersRequestsRecycler.removeAllViews()

                val dataArray = Util.getJsonArrayFromJsData(jsData, arrayListOf("data"))
                if (dataArray.isNotEmpty()) {
                    // Each row moves both cursors forward, so after the loop oldestinvitationId is
                    // the last row's "_id".
                    for (i in 0..dataArray.size - 1) {

                        lastgroupId =
                            Util.getStringFromJsData(
                                dataArray[i].jsonObject,
                                arrayListOf("group_rec", "id"),
                                ""
                            )

                        oldestinvitationId = Util.getStringFromJsData(
                            dataArray[i].jsonObject, arrayListOf("_id"), ""
                        )
                        requestList.add(dataArray[i].jsonObject)
                        // An older search page is chained only when more than 20 rows arrived, and
                        // only after the last one is added. For example, 25 rows call it at i =
                        // 24, while exactly 20 rows never do.
                        if (dataArray.size > 20) {
                            if (i == dataArray.size - 1) {
                                sendGetOlderPendingRequestToServerOnSearchText(searchText)
                            }
                        }
                    }

                    tvNoResultFound.visibility = View.GONE
                    tvRequestCount.text = "${requestList.size} Request"
                    membersRequestsRecycler.visibility = View.VISIBLE
                    membersRequestsFragAdapter.notifyDataSetChanged()
                    progressBar.visibility = View.GONE
                    overlayViewGrpReq.visibility = View.GONE
                } else {
                    tvRequestCount.text = "0 Request"
                    tvNoResultFound.visibility = View.VISIBLE
                    progressBar.visibility = View.GONE
                    overlayViewGrpReq.visibility = View.GONE
                }

                // Both branches above already hid these, so this only repeats the reset.
                progressBar.visibility = View.GONE
                overlayViewGrpReq.visibility = View.GONE

            } else {
                Timber.e("Error Occurred:: %s", Util.getStringFromJsonObject(jsData, "errorMsg"))
                progressBar.visibility = View.GONE
                overlayViewGrpReq.visibility = View.GONE
            }

        }

        apiController.postFeedRequest("", params, key, callback)
    }

    /**
     * Appends to requestList instead of replacing it, and sends no cursor, only the search text.
     * On an error or an empty page there is no branch, so the counter, list and overlay stay as
     * they were.
     */
    private fun sendGetOlderPendingRequestToServerOnSearchText(search: String) {

        val params = mutableMapOf("cmd" to "getOlderPendingRequests", "search" to search)
        val key = "getOlderPendingRequests"

        val callback = { response: String ->
            val jsData = Util.convertStringToJson(response)

            if (Util.getIntFromJsData(jsData, "errorCode", -1) == 0) {


                val dataArray = Util.getJsonArrayFromJsData(jsData, arrayListOf("data"))
                if (dataArray.isNotEmpty()) {
                    for (i in 0..dataArray.size - 1) {
                        // Unlike the recent-page paths, this loop does not update
                        // oldestinvitationId.
                        lastgroupId =
                            Util.getStringFromJsData(
                                dataArray[i].jsonObject,
                                arrayListOf("group_rec", "id"),
                                ""
                            )
                        requestList.add(dataArray[i].jsonObject)

                    }
                    tvRequestCount.text = "${requestList.size} Request"
                    membersRequestsRecycler.visibility = View.VISIBLE
                    membersRequestsFragAdapter.notifyDataSetChanged()
                    progressBar.visibility = View.GONE
                    overlayViewGrpReq.visibility = View.GONE
                }

            }

        }

        apiController.postFeedRequest("", params, key, callback)
    }

    // Observe recent and older pending request results
    @SuppressLint("NotifyDataSetChanged")
    private fun getMemberRequests() {
        // A recent page has completed: paging flags reset, so scrolling may fetch again, and
        // requestList is rebuilt from the view model's list.
        feedViewModel.recentPendingReqRequestCompletedFlag.observe(viewLifecycleOwner) {

            if (it) {
                try {
                    isEndOfFeedsReached = false
                    isFetchingOlderReq = false

                    requestList.clear()

                    val dataArray = feedViewModel.recentPendingReqList
                    if (dataArray.isNotEmpty()) {
                        tvRequestCount.text = "0 Request"
                        // Clear the existing list to avoid duplicates
                        requestList.clear()

                        // Clear and reset the RecyclerView
                        membersRequestsRecycler.removeAllViewsInLayout()
                        membersRequestsRecycler.removeAllViews()

                        // Add the new data to the list
                        for (i in 0..dataArray.size - 1) {
                            lastgroupId =
                                Util.getStringFromJsData(
                                    dataArray[i],
                                    arrayListOf("group_rec", "id"),
                                    ""
                                )
                            oldestinvitationId = Util.getStringFromJsData(
                                dataArray[i], arrayListOf("_id"), ""
                            )
                            requestList.add(dataArray[i])
                        }
                        tvNoResultFound.visibility = View.GONE
                        tvRequestCount.text = "${requestList.size} Request"
                        membersRequestsRecycler.visibility = View.VISIBLE
                        membersRequestsFragAdapter.notifyDataSetChanged()
                        // Search is enabled only here, after rows are on screen.
                        swipeRefreshTracker = false
                        progressBar.visibility = View.GONE
                        overlayViewGrpReq.visibility = View.GONE
                    } else {
                        tvRequestCount.text = "0 Request"
                        tvNoResultFound.visibility = View.VISIBLE
                        progressBar.visibility = View.GONE
                        overlayViewGrpReq.visibility = View.GONE
                    }
                    // Runs on both branches, but an exception in the try skips it and the refresh
                    // indicator keeps spinning.
                    joinRequestsRefreshLayout.isRefreshing =
                        false  // Reset the swipe-to-refresh animation


                } catch (e: Exception) {
                    progressBar.visibility = View.GONE
                    overlayViewGrpReq.visibility = View.GONE
                }
            }
        }
        // An older page has completed. The fetching flag is cleared first so the scroll listener
        // can request again.
        feedViewModel.getOlderPendingMemberRequestCompletedFlag().observe(viewLifecycleOwner) {
            if (it) {
                isFetchingOlderReq = false

                val olderRequests = feedViewModel.olderPendingMemberReqList
                // Drop the loading placeholder added by fetchOlderReq
                if (requestList.isNotEmpty() && requestList.last() == null) {

                    requestList.remove(requestList.last())

                }
                // The cursor moves to the last older row's "_id". An empty page sets the end flag
                // until the next recent load clears it.
                if (olderRequests.isNotEmpty()) {
                    oldestinvitationId =
                        Util.getStringFromJsonObject(olderRequests.last(), "_id")
                    requestList.addAll(
                        requestList.size, olderRequests
                    )
                } else {
                    isEndOfFeedsReached = true
                }
                // The notify is posted so it runs outside any layout or scroll pass currently in
                // progress.
                requireView().findViewById<RecyclerView>(R.id.feedGroupsListRecycler).post {
                    membersRequestsFragAdapter.notifyDataSetChanged()
                }
                isFetchingOlderReq = false

            }
        }
    }

    /**
     * Any earlier callback is removed first so only one stays registered. Binding to
     * viewLifecycleOwner also unregisters it when the view is destroyed.
     */
    private fun handleBackPressed() {
        if (::backPressedCallback.isInitialized) {
            backPressedCallback.remove()
        }
        backPressedCallback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                closeCurrentScreen()
            }
        }

        requireActivity().onBackPressedDispatcher.addCallback(
            viewLifecycleOwner, backPressedCallback
        )
    }

    // Function to close the current screen
    private fun closeCurrentScreen() {

        // The keyboard is hidden and the list emptied before the sheet is dismissed.
        Util.hideSoftKeyboard(requireContext(), etSearchList)

        requestList.clear()
        tvRequestCount.text = "0 Request"
        try {
            Util.hideBottomSheet(
                Util.FarwideBottomSheets.FEED_GROUP_MEMBERS_REQUESTS_BOTTOMSHEET.sheetName
            )

            // Setting empty text fires onTextChanged. If swipeRefreshTracker is false, that starts
            // a reload of the full list even while the sheet closes.
            etSearchList.setText("")
        } catch (e: Exception) {
            Util.hideBottomSheet(
                Util.FarwideBottomSheets.FEED_GROUP_MEMBERS_REQUESTS_BOTTOMSHEET.sheetName
            )
            return
        }
        try {

            // Wrapped in try because reading an uninitialized lateinit throws, which happens when
            // the screen closes before any load has registered a callback.
            backPressedCallback.remove()
        } catch (e: Exception) {

        }


    }

    // Scroll down listener for fetching older requests
    private fun initFeedScrollDownListener() {

        membersRequestsRecycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                try {
                    super.onScrolled(recyclerView, dx, dy)

                    if (requestList.isNotEmpty()) {

                        // Fetches only when the list holds at least 20 entries and the last
                        // visible position is within the final two. For example, with 25 entries,
                        // position 23 or later triggers it. A null placeholder counts toward the
                        // size.
                        if (requestList.size > 19 && (requestsRecyclerLayoutManager.findLastVisibleItemPosition() >= (requestList.size - 2))) {
                            // The two flags keep one page in flight at a time and stop after an
                            // empty page.
                            if (!isFetchingOlderReq && !isEndOfFeedsReached) {

                                fetchOlderReq(oldestinvitationId)
                            }
                        }
                    }
                } catch (e: Exception) {

                }
            }
        })
    }

    /**
     * Flags are set on the view model first. The detail sheet is expanded only if one is
     * registered under its name; otherwise only the flags change.
     */
    private fun openGroupDetailScreen() {
        feedViewModel.setInitSelectedGroupFeed(true)
        feedViewModel.setInitGroupsInfo(true)
        feedViewModel.setInitInvitationDetailsClick("")

        val grpDetailBottomSheetPair =
            Util.getVal(Util.FarwideBottomSheets.FEED_GROUP_DETAIL_BOTTOMSHEET.sheetName)
        if (grpDetailBottomSheetPair != null) {
            val grpDetailBottomSheet = grpDetailBottomSheetPair as CustomBottomSheet

            grpDetailBottomSheet.setSwipeEnabled(false)
            grpDetailBottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED)
            Util.setBottomNavVisibility(Util.FarwideBottomSheets.FEED_GROUP_DETAIL_BOTTOMSHEET.sheetName)

        }
    }


    /**
     * On success the list is emptied and the view model asked to reload, which hides the overlay
     * when its result arrives. On failure the overlay is hidden here and a toast shown.
     */
    fun sendApproveRequestRequestToServer(requestId: String, groupId: String) {

        val params = mutableMapOf(
            "cmd" to "approveRequest",
            "group_id" to groupId,
            "request_id" to requestId,
        )
        val key = "approveRequest"

        val callback = { response: String ->
            val jsData = Util.convertStringToJson(response)
            if (Util.getIntFromJsData(jsData, "errorCode", -1) == 0) {
                // The result is not used. Success is decided by errorCode alone.
                Util.getBooleanFromJsonObject(jsData, "data")
                requestList.clear()
                membersRequestsRecycler.post {
                    membersRequestsFragAdapter.notifyDataSetChanged()
                }
                tvRequestCount.text = "0 Request"
                feedViewModel.sendGetRecentPendingReqRequestToServer(groupID)
            } else {
                progressBar.visibility = View.GONE
                overlayViewGrpReq.visibility = View.GONE
                Timber.e("Error Occurred:: %s", Util.getStringFromJsonObject(jsData, "errorMsg"))
                Toast.makeText(
                    requireContext(),
                    resources.getString(R.string.share_something_went_wrong),
                    Toast.LENGTH_LONG
                ).show()
            }
        }

        apiController.postFeedRequest("", params, key,
            callback)
    }

    /**
     * Same flow as approve: success clears the list and reloads through the view model, while
     * failure hides the overlay and shows a toast.
     */
    fun sendRejectRequestRequestToServer(requestId: String, groupId: String) {

        val params = mutableMapOf(
            "cmd" to "rejectRequest",
            "group_id" to groupId,
            "request_id" to requestId,
        )
        val key = "rejectRequest"

        val callback = { response: String ->
            val jsData = Util.convertStringToJson(response)
            if (Util.getIntFromJsData(jsData, "errorCode", -1) == 0) {
                Util.getBooleanFromJsonObject(jsData, "data")
                requestList.clear()
                membersRequestsRecycler.post {
                    membersRequestsFragAdapter.notifyDataSetChanged()
                }
                tvRequestCount.text = "0 Request"
                feedViewModel.sendGetRecentPendingReqRequestToServer(groupID)
            } else {
                Toast.makeText(
                    requireContext(),
                    resources.getString(R.string.share_something_went_wrong),
                    Toast.LENGTH_LONG
                ).show()
                progressBar.visibility = View.GONE
                overlayViewGrpReq.visibility = View.GONE
                Timber.e("Error Occurred:: %s", Util.getStringFromJsonObject(jsData, "errorMsg"))
            }
        }

        apiController.postFeedRequest("", params, key,
            callback)
    }

    /**
     * Appends a null placeholder row, notifies the insertion, marks a fetch as in flight and asks
     * the view model for rows older than inviteID. The older-page observer removes the placeholder
     * and clears the flag.
     */
    private fun fetchOlderReq(inviteID: String) {
        try {

            // Placeholder item shown while older requests load
            requestList.add(null)
            membersRequestsRecycler.post {
                // The index is read when the posted block runs, not when it is posted.
                membersRequestsFragAdapter.notifyItemInserted(requestList.size - 1)
            }
            isFetchingOlderReq = true
            feedViewModel.sendGetOlderPendingMemberRequestToServer(
                inviteID
            )
        } catch (e: Exception) {
            // Only the message is logged. If the exception is thrown after the flag was set,
            // isFetchingOlderReq stays true.
            Timber.e("%s", e.message)
        }
    }

    /**
     * A Groupie item that inflates the join-request row layout. bind leaves the row unchanged, and
     * membersData is only stored.
     */
    inner class myGroupisGroupieClass(var membersData: JsonObject) : Item<GroupieViewHolder>() {

        override fun bind(viewHolder: GroupieViewHolder, position: Int) {
        }

        override fun getLayout() = R.layout.group_join_requests_list_item_layout
    }

}
