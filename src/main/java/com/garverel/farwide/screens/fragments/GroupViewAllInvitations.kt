/*
 * Shows the user's pending group invitations in a list that supports search, pull-to-refresh,
 * paging of older invitations and approve or reject actions. The activity-scoped FeedViewModel
 * loads the unfiltered list: this fragment asks it for data, and LiveData flags tell the fragment
 * when the recent or older lists are ready. Search skips the view model and posts straight to
 * apiController, and its callback rewrites invitationsList directly. invitationsList is the same
 * object the adapter renders, so every path that changes it also calls a notify method. Paging
 * relies on the cursor oldestInvitationId and the two guard flags, and closing the screen resets
 * that state.
 */
package com.garverel.farwide.screens.fragments

import android.os.Bundle
import android.os.Handler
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
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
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
import com.garverel.farwide.screens.adapters.ViewAllInvitationsAdapter
import com.garverel.farwide.screens.viewmodels.FeedViewModel
import com.garverel.farwide.screens.viewmodels.SearchResultViewModel

import kotlinx.serialization.json.JsonObject

import timber.log.Timber

/**
 * Every view field is lateinit and bound in onCreateView, so no method below may run before that.
 * Closing hides VIEW_ALL_INVITATIONS_BOTTOMSHEET and shows the feeds nav sheet again.
 */
class GroupViewAllInvitations : Fragment() {
    lateinit var rvInvitations: RecyclerView
    lateinit var ivBackButton: ImageView
    lateinit var etSearchList: EditText
    lateinit var progressBar: FrameLayout
    lateinit var ivLoader: ImageView
    lateinit var overlayViewInvite: View
    lateinit var tvNoResultFound: TextView
    lateinit var inviteContainer: SwipeRefreshLayout

    /**
     * Both the loading-row insert and the delayed older-page merge go through this one handler, so
     * they run in the order they were posted.
     */
    var handler = Handler()

    /**
     * Holds the _id of the last invitation loaded, and the next older page is requested with it.
     * It is set by every recent list, moved forward by every non-empty older page, and cleared on
     * close.
     */
    internal var oldestInvitationId = ""
    /**
     * Set as soon as an older page is requested and cleared when that page is merged, so scroll
     * events between those points do not send a second request.
     */
    internal var isFetchingOlderInvitations = false
    /**
     * Set when an older page comes back empty. Only a fresh recent list resets it, so paging stays
     * off until the next reload.
     */
    internal var isEndOfFeedsReached = false

    /**
     * The adapter receives this exact list. A null element stands for the loading row at the end
     * of the list.
     */
    internal val invitationsList: ArrayList<JsonObject?> = arrayListOf()

    internal lateinit var viewAllInvitationsAdapter: ViewAllInvitationsAdapter
    private lateinit var groupsRecyclerLayoutManager: LinearLayoutManager

    private val service = BackendApiHandler()
    /**
     * The third argument of postFeedRequest tags a request, and cancelRequest uses the same names
     * to drop a request that is still in flight.
     */
    private val apiController = BackendAPIController(service)

    internal lateinit var feedViewModel: FeedViewModel

    private lateinit var searchResultViewModel: SearchResultViewModel
    private var recentInviteId: String = ""
    /**
     * Re-created each time the screen is initialised. The old instance is removed first, so only
     * one is registered at a time.
     */
    private lateinit var backPressedCallback: OnBackPressedCallback

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_group_view_all_invitations, container, false)

        rvInvitations = view.findViewById(R.id.feedInviteListRecycler)
        ivBackButton = view.findViewById(R.id.ivBackButton)
        // This view model and FeedViewModel are scoped to the activity, so their state is shared
        // with the other sheets of the activity and outlives this fragment's view.
        searchResultViewModel = ViewModelProvider(requireActivity())[SearchResultViewModel::class.java]
        etSearchList = view.findViewById(R.id.etSearchList)
        progressBar = view.findViewById(R.id.progressBar)
        ivLoader = view.findViewById(R.id.ivLoader)
        overlayViewInvite = view.findViewById(R.id.overlayViewInvite)
        tvNoResultFound = view.findViewById(R.id.tvNoResultFound)
        inviteContainer = view.findViewById(R.id.inviteContainer)

        feedViewModel = ViewModelProvider(requireActivity())[FeedViewModel::class.java]

        Glide.with(requireContext())
            .load(R.drawable.loader)
            .into(ivLoader)

        // The overlay appears when a member name is tapped. Only a true value hides it, and false
        // leaves it as it is.
        feedViewModel.hideOverlayFlag.observe(viewLifecycleOwner, object : Observer<Boolean>{
            override fun onChanged(value: Boolean) {
                if(value){
                    overlayViewInvite.visibility = View.GONE
                }
            }
        })

        etSearchList.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            // Every edit cancels any recent or older request in flight, so a stale response cannot
            // overwrite the list. Only an emptied field triggers a reload, done as a search with
            // "". For example, typing "ab" sends nothing, while deleting back to "" reloads
            // everything.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                apiController.cancelRequest("getRecentPendingInvitations")
                apiController.cancelRequest("getOlderPendingInvitations")

                if(s.toString().isEmpty()){
                    progressBar.visibility = View.VISIBLE
                    sendGetRecentPendingInvitationsToServerOnSearchText(s.toString())
                }
            }

            override fun afterTextChanged(s: Editable?) {}

        })

        // Non-empty text is searched only when the keyboard's search action fires. Returning true
        // marks the action as handled.
        etSearchList.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                apiController.cancelRequest("getRecentPendingInvitations")
                apiController.cancelRequest("getOlderPendingInvitations")
                progressBar.visibility = View.VISIBLE
                sendGetRecentPendingInvitationsToServerOnSearchText(etSearchList.text.toString())
                true // Consume the event
            } else {
                false // Let the event bubble if it's not the search action
            }
        }

        // This is the entry point when the sheet opens. It clears the list, shows progress and
        // asks the view model for the recent list, which arrives through the observer in
        // getPendingInvitationsAndAttachToUI. Back handling is installed only at this point.
        feedViewModel.initViewAllInviattions.observe(viewLifecycleOwner, object : Observer<Boolean> {
            override fun onChanged(value: Boolean) {
                if (value) {
                    invitationsList.clear()
                    rvInvitations.removeAllViewsInLayout()
                    rvInvitations.removeAllViews()
                    progressBar.visibility = View.VISIBLE
                    feedViewModel.sendGetRecentPendingInviteRequestToServer()
                    handleBackPressed()
                }
            }

        })

        ivBackButton.setOnClickListener {
            closeCurrentScreen()
        }

        // Refresh goes through the view model. The spinner is stopped by the recent-list observer.
        inviteContainer.setOnRefreshListener {
            feedViewModel.sendGetRecentPendingInviteRequestToServer()
        }

        // Observers that touch the adapter or the layout manager are already registered above.
        // LiveData delivers values only after the view lifecycle has started, which is after this
        // method returns, so the adapter exists by the time any of them runs.
        attachRecyclerView()
        getPendingInvitationsAndAttachToUI()
        initFeedScrollDownListener()

        return view
    }

    private fun initFeedScrollDownListener() {
        rvInvitations.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                try {
                    super.onScrolled(recyclerView, dx, dy)

                    // Paging applies only to the unfiltered list once it holds more than 18 items.
                    // It starts when the last visible position reaches size - 2; with 20 items,
                    // position 18 or 19 triggers a fetch. Both flags must be false. Any exception
                    // raised here is ignored.
                    if (invitationsList.size > 18 && etSearchList.text.isEmpty()) {
                        if (groupsRecyclerLayoutManager.findLastVisibleItemPosition() >= invitationsList.size - 2) {
                            if (!isFetchingOlderInvitations) {
                                if (!isEndOfFeedsReached) {
                                    fetchOlderInvitations(oldestInvitationId)
                                }
                            }
                        }
                    }
                } catch (e: Exception) {}
            }
        })
    }

    /**
     * The callbacks read the group id from group_rec.id and the invitation id from _id, and each
     * falls back to "" when the field is missing.
     */
    private fun attachRecyclerView() {
        groupsRecyclerLayoutManager = LinearLayoutManager(requireContext())
        groupsRecyclerLayoutManager.orientation = RecyclerView.VERTICAL
        rvInvitations.layoutManager = groupsRecyclerLayoutManager

        // Approve and reject show progress before the request is sent. On failure the progress is
        // hidden in their handlers. On success it stays visible until the reloaded recent list
        // arrives. A tap on a member name shows the overlay and hands that item to the view model.
        viewAllInvitationsAdapter = ViewAllInvitationsAdapter(
            requireContext(),
            invitationsList,
            groupNameClickCallback = { invite ->
                val groupId = Util.getStringFromJsData(invite, arrayListOf("group_rec", "id"), "")
                feedViewModel.sendGetGroupInfoRequestToServer(groupId)
                openGroupDetailScreen(invite)
            },
            btnApproveClickCallback = { invite ->
                val groupId = Util.getStringFromJsData(invite, arrayListOf("group_rec", "id"), "")
                val invitationId = Util.getStringFromJsData(invite, arrayListOf("_id"), "")
                progressBar.visibility = View.VISIBLE
                sendApproveRequestRequestToServer(invitationId, groupId)
            },
            btnRejectClickCallback = { invite ->
                val groupId = Util.getStringFromJsData(invite, arrayListOf("group_rec", "id"), "")
                val invitationId = Util.getStringFromJsData(invite, arrayListOf("_id"), "")
                progressBar.visibility = View.VISIBLE
                sendRejectRequestRequestToServer(invitationId, groupId)
            },
            memberNameClickCallback = {
                overlayViewInvite.visibility = View.VISIBLE
                feedViewModel.setClickedUserFeedJsonForInvitesPage(it)
            })

        rvInvitations.adapter = viewAllInvitationsAdapter
    }

    /**
     * This method sends a filtered request with the search text. Its result replaces the list
     * instead of going through the view model's recent-list flow.
     */
    fun sendGetRecentPendingInvitationsToServerOnSearchText(searchText:String){
        val convertedData = arrayListOf<Any>()
        val extraDataMap = mutableMapOf(
            "cmd" to "getRecentPendingInvitations",
            "search" to searchText
        )
        apiController.postFeedRequest(
            "",
            extraDataMap,
            "getRecentPendingInvitations",
            completionHandler = { data ->
                val responseJsonData = Util.convertStringToJson(data)
                val errorCode = Util.getIntFromJsData(responseJsonData, "errorCode", -1)
                if (errorCode == 0) {
                    // The list is cleared only after a successful response, so a failed search
                    // keeps the rows already shown.
                    invitationsList.clear()
                    rvInvitations.removeAllViewsInLayout()
                    rvInvitations.removeAllViews()
                    val groupsArray = Util.getJsonArrayFromJsData(
                        responseJsonData,
                        arrayListOf("data")
                    )
                    if (groupsArray.isNotEmpty()) {
                        for (i in groupsArray.indices) {
                            recentInviteId = Util.getStringFromJsData(
                                groupsArray[i].jsonObject,
                                arrayListOf("group_rec", "id"),
                                ""
                            )
                            invitationsList.add(groupsArray[i].jsonObject)

                            // When one response holds more than 20 items, a single older search
                            // request is sent after the last item is added. For example, with 21
                            // items it fires once, at i = 20. That follow-up never chains further.
                            if (groupsArray.size > 20) {
                                if (i == groupsArray.size - 1) {
                                    sendGetOlderPendingInvitationsToServerOnSearchText(searchText)
                                }
                            }
                        }
                        tvNoResultFound.visibility = View.GONE
                        rvInvitations.visibility = View.VISIBLE
                        viewAllInvitationsAdapter.notifyDataSetChanged()
                        progressBar.visibility = View.GONE
                    }else if(groupsArray.isEmpty()){
                        viewAllInvitationsAdapter.notifyDataSetChanged()
                        tvNoResultFound.visibility = View.VISIBLE
                        progressBar.visibility = View.GONE
                    }
                    progressBar.visibility = View.GONE
                } else {
                    // On an error code the message is only logged, and the list and the no-result
                    // text stay as they were.
                    Timber.e(
                        "Error Occurred:: %s",
                        Util.getStringFromJsonObject(
                            responseJsonData,
                            "errorMsg"
                        )
                    )
                    progressBar.visibility = View.GONE
                }
            })
    }

    /**
     * This method appends to the current list without clearing it. An empty page or an error
     * response changes nothing and leaves progress untouched.
     */
    private fun sendGetOlderPendingInvitationsToServerOnSearchText(searchText:String){
        val extraDataMap = mutableMapOf(
            "cmd" to "getOlderPendingInvitations",
            "search" to searchText
        )
        apiController.postFeedRequest(
            "",
            extraDataMap,
            "getOlderPendingInvitations",
            completionHandler = { data ->
                val responseJsonData = Util.convertStringToJson(data)
                val errorCode = Util.getIntFromJsData(responseJsonData, "errorCode", -1)
                if (errorCode == 0) {
                    val groupsArray = Util.getJsonArrayFromJsData(
                        responseJsonData,
                        arrayListOf("data")
                    )
                    if (groupsArray.isNotEmpty()) {
                        for (i in groupsArray.indices) {
                            recentInviteId = Util.getStringFromJsData(
                                groupsArray[i].jsonObject,
                                arrayListOf("group_rec", "id"),
                                ""
                            )
                            invitationsList.add(groupsArray[i].jsonObject)
                        }
                        rvInvitations.visibility = View.VISIBLE
                        viewAllInvitationsAdapter.notifyDataSetChanged()
                        progressBar.visibility = View.GONE
                    }
                }
            })
    }

    private fun handleBackPressed() {
        // Checking isInitialized first avoids an exception on the first open. Repeated opens
        // therefore never stack callbacks.
        if (::backPressedCallback.isInitialized) backPressedCallback.remove()
        backPressedCallback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                closeCurrentScreen()
            }
        }
        // Because the callback is tied to viewLifecycleOwner, it is also dropped when the
        // fragment's view is destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(
            viewLifecycleOwner,
            backPressedCallback
        )
    }

    private fun getPendingInvitationsAndAttachToUI() {
        // Each recent list fully replaces the content: it clears the rows, turns paging back on
        // and resets the cursor to the last item's _id.
        feedViewModel.recentpendingInviteRequestCompletedFlag.observe(viewLifecycleOwner, object : Observer<Boolean> {
            override fun onChanged(value: Boolean) {
                if (value) {
                    invitationsList.clear()
                    isEndOfFeedsReached = false
                    isFetchingOlderInvitations = false
                    rvInvitations.removeAllViewsInLayout()
                    rvInvitations.removeAllViews()
                    recentInviteId = ""
                    try {
                        val invites = feedViewModel.recentInviteList
                        if (invites.isNotEmpty()) {
                            recentInviteId = Util.getStringFromJsData(invites.last(), arrayListOf("_id"), "")

                            // The paging cursor is reset from each recent list. It moves forward
                            // on each older page and is cleared when the screen closes.
                            oldestInvitationId = Util.getStringFromJsonObject(invites.last(), "_id")
                            invitationsList.addAll(invites)
                            viewAllInvitationsAdapter.notifyDataSetChanged()
                            progressBar.visibility = View.GONE
                            tvNoResultFound.visibility = View.GONE
                        }else if(invites.isEmpty()){
                            tvNoResultFound.visibility = View.VISIBLE
                            progressBar.visibility = View.GONE
                        }
                        // The refresh spinner is stopped only on this path, and the catch branch
                        // below leaves it running.
                        inviteContainer.isRefreshing = false
                    } catch (e: Exception) {
                        tvNoResultFound.visibility = View.VISIBLE
                        progressBar.visibility = View.GONE
                    }
                }
            }
        })
        feedViewModel.olderPendingInviteRequestCompletedFlag.observe(viewLifecycleOwner, object : Observer<Boolean> {
            override fun onChanged(value: Boolean) {
                if (value) {
                    // The merge runs 300 ms later on the handler, after the placeholder that was
                    // queued before the request. It removes the placeholder, then either appends
                    // the page and moves the cursor forward, or marks the end of the feed when the
                    // page is empty.
                    handler.postDelayed({
                        isFetchingOlderInvitations = false
                        val olderInvites = feedViewModel.olderInviteList
                        // Drop the loading placeholder added by fetchOlderInvitations
                        if (invitationsList.isNotEmpty() && invitationsList.last() == null) {
                            invitationsList.remove(invitationsList.last())
                        }
                        if (olderInvites.isNotEmpty()) {
                            oldestInvitationId =
                                Util.getStringFromJsonObject(olderInvites.last(), "_id")
                            // Inserting at index size is the same as appending.
                            invitationsList.addAll(invitationsList.size, olderInvites)
                        } else {
                            isEndOfFeedsReached = true
                        }
                        isFetchingOlderInvitations = false
                        viewAllInvitationsAdapter.notifyDataSetChanged()
                    }, 300L)
                }
            }
        })
    }

    private fun closeCurrentScreen() {
        // The keyboard is hidden first. If any step of the reset throws, the sheet is still
        // hidden, but the method returns early and skips the block that removes the callback and
        // clears the text.
        Util.hideSoftKeyboard(requireContext(), etSearchList)
        try {
            rvInvitations.removeAllViewsInLayout()
            rvInvitations.removeAllViews()
            invitationsList.clear()
            Util.hideBottomSheet(Util.FarwideBottomSheets.VIEW_ALL_INVITATIONS_BOTTOMSHEET.sheetName)
            Util.setBottomNavVisibility(Util.FarwideBottomSheets.FEEDS_NAV_BOTTOMSHEET.sheetName)
            recentInviteId = ""
            oldestInvitationId = ""
        }catch (e: Exception){
            Util.hideBottomSheet(Util.FarwideBottomSheets.VIEW_ALL_INVITATIONS_BOTTOMSHEET.sheetName)
            Util.setBottomNavVisibility(Util.FarwideBottomSheets.FEEDS_NAV_BOTTOMSHEET.sheetName)
            return
        }

        try {
            // The callback is missing when the screen was never initialised, and the catch absorbs
            // that case.
            backPressedCallback.remove()
            // Clearing the field fires onTextChanged with empty text, which cancels pending
            // requests and sends an empty search.
            etSearchList.setText("")
        }catch (e: Exception){}
    }

    /**
     * On success the list is emptied and the recent list is requested again through the view
     * model, so the approved invitation drops out when that list arrives.
     */
    fun sendApproveRequestRequestToServer(requestId: String, groupId: String) {
        val extraDataMap = mutableMapOf(
            "cmd" to "approveRequest",
            "group_id" to groupId,
            "request_id" to requestId,
        )
        apiController.postFeedRequest(
            "",
            extraDataMap,
            "approveRequest",
            completionHandler = { data ->
                val responseJsonData = Util.convertStringToJson(data)
                val errorCode = Util.getIntFromJsData(responseJsonData, "errorCode", -1)
                if (errorCode == 0) {
                    val invitationData = Util.getBooleanFromJsonObject(
                        responseJsonData,
                        "data"
                    )
                    invitationsList.clear()
                    viewAllInvitationsAdapter.notifyDataSetChanged()
                    rvInvitations.removeAllViewsInLayout()
                    rvInvitations.removeAllViews()
                    feedViewModel.sendGetRecentPendingInviteRequestToServer()
                } else {
                    // On failure a toast is shown and progress is hidden, and the list stays
                    // unchanged.
                    Toast.makeText(requireContext(), resources.getString(R.string.share_something_went_wrong), Toast.LENGTH_LONG).show()
                    progressBar.visibility = View.GONE
                    Timber.e("Error Occurred:: %s", Util.getStringFromJsonObject(responseJsonData, "errorMsg"))
                }
            })
    }

    /**
     * This method works the same way as the approve request, differing only in the cmd it sends.
     */
    fun sendRejectRequestRequestToServer(requestId: String, groupId: String) {
        val extraDataMap = mutableMapOf(
            "cmd" to "rejectRequest",
            "group_id" to groupId,
            "request_id" to requestId,
        )
        apiController.postFeedRequest(
            "",
            extraDataMap,
            "rejectRequest",
            completionHandler = { data ->
                val responseJsonData = Util.convertStringToJson(data)
                val errorCode = Util.getIntFromJsData(responseJsonData, "errorCode", -1)
                if (errorCode == 0) {
                    val invitationData = Util.getBooleanFromJsonObject(
                        responseJsonData,
                        "data"
                    )
                    invitationsList.clear()
                    viewAllInvitationsAdapter.notifyDataSetChanged()
                    rvInvitations.removeAllViewsInLayout()
                    rvInvitations.removeAllViews()
                    feedViewModel.sendGetRecentPendingInviteRequestToServer()
                } else {
                    Toast.makeText(requireContext(), resources.getString(R.string.share_something_went_wrong), Toast.LENGTH_LONG).show()
                    progressBar.visibility = View.GONE
                    Timber.e("Error Occurred:: %s", Util.getStringFromJsonObject(responseJsonData, "errorMsg"))
                }
            })
    }

    /**
     * The view model is given the flags and the invitation as a JSON string before the group
     * detail sheet expands, so that sheet has its data when it opens. If no sheet is registered
     * under that name, nothing is expanded.
     */
    private fun openGroupDetailScreen(invite: JsonObject) {
        feedViewModel.sendGetUserGroupMappingRequestToServer()
        feedViewModel.setInitSelectedGroupFeed(true)
        feedViewModel.setInitGroupsInfo(true)
        feedViewModel.setInitInvitationGroupClick(true)
        feedViewModel.setInitInvitationDetailsClick(invite.toString())

        Util.getVal(Util.FarwideBottomSheets.FEED_GROUP_DETAIL_BOTTOMSHEET.sheetName)?.let { it as CustomBottomSheet }?.apply {
            setSwipeEnabled(false)
            state = BottomSheetBehavior.STATE_EXPANDED
            Util.setBottomNavVisibility(Util.FarwideBottomSheets.FEED_GROUP_DETAIL_BOTTOMSHEET.sheetName)
        }
    }

    /**
     * The flag is set at once, so the next scroll event is blocked before the placeholder exists.
     * The null row is added through the handler, which keeps the adapter change out of the scroll
     * callback, where RecyclerView does not allow it.
     */
    private fun fetchOlderInvitations(inviteID: String) {
        try {
            // A null entry shows the loading row at the end of the list
            isFetchingOlderInvitations = true
            handler.post {
                invitationsList.add(null)
                viewAllInvitationsAdapter.notifyItemInserted(invitationsList.size - 1)
            }
            // The page arrives through olderPendingInviteRequestCompletedFlag and is merged by the
            // delayed observer above.
            feedViewModel.sendGetOlderPendingInviteRequestToServer(inviteID)
        } catch (e: Exception) {
            Timber.e("%s", e.message)
        }
    }
}
