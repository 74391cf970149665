/*
 * Shows the groups the user has joined as a vertical list and lets the user open a group's detail
 * bottom sheet or close this screen's own bottom sheet. All data and screen flags come from a
 * FeedViewModel shared across the activity. When its userGroupsInfoReceivedFlag turns true, the
 * fragment copies userJoinedGroupInfoList into the list backing the adapter. Tapping a row sends
 * several group requests through the ViewModel and then expands the group detail sheet. Back-press
 * handling is added only after initMyGroupsView emits true, and closing removes that handler
 * before hiding the sheet.
 */
package com.garverel.farwide.screens.fragments

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.garverel.farwide.BackendAPIController
import com.garverel.farwide.BackendApiHandler
import com.garverel.farwide.R
import com.garverel.farwide.Util
import com.garverel.farwide.customviews.CustomBottomSheet
import com.garverel.farwide.screens.adapters.MyGroupsJoinedGroupsAdapter
import com.garverel.farwide.screens.viewmodels.FeedViewModel
import kotlinx.serialization.json.JsonObject

class FeedMyJoinedGroupsFragment : Fragment() {
    private lateinit var myJoinedGroupsRecycler: RecyclerView
    private lateinit var myGroupsJoinedGroupsAdapter: MyGroupsJoinedGroupsAdapter
    private lateinit var groupsRecyclerLayoutManager: LinearLayoutManager
    private lateinit var ownedGroupsRecyclerLayoutManager: LinearLayoutManager
    /**
     * Assigned only in handleBackPressed, so it stays uninitialized until initMyGroupsView has
     * emitted true at least once.
     */
    private lateinit var backPressedCallback: OnBackPressedCallback
    /**
     * The adapter is given this list, and the observer refills it in place and then calls
     * notifyDataSetChanged.
     */
    private val userJoinedMyGroupList = ArrayList<JsonObject>()
    private val service = BackendApiHandler()
    private val apiController = BackendAPIController(service)
    private lateinit var feedViewModel: FeedViewModel
    lateinit var tvJoinedGroupsTitle: TextView
    lateinit var overlayViewMyGrp: View
    lateinit var ivLoader: ImageView
    lateinit var tvNoResultJoined: TextView
    lateinit var progressBarMyGrp: FrameLayout



    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_feed_my_joined_groups, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        myJoinedGroupsRecycler = view.findViewById(R.id.myJoinedGroupsRecycler)
        tvJoinedGroupsTitle = view.findViewById(R.id.tvJoinedGroupsTitle)
        overlayViewMyGrp = view.findViewById(R.id.overlayViewMyGrp)
        tvNoResultJoined = view.findViewById(R.id.tvNoResultJoined)
        progressBarMyGrp = view.findViewById(R.id.progressBarMyGrp)
        ivLoader = view.findViewById(R.id.ivLoader)

        // Scoped to the activity rather than this fragment, so the flags and lists observed here
        // are the ones other screens in the same activity set.
        feedViewModel = ViewModelProvider(requireActivity()).get(FeedViewModel::class.java)
        // Load the loader drawable into the ImageView using Glide
        Glide.with(requireContext())
            .load(R.drawable.loader)
            .into(this.ivLoader)

        // Observe changes to initMyGroupsView LiveData
        feedViewModel.initMyGroupsView.observe(viewLifecycleOwner, Observer { initMyGroupsView ->
            if (initMyGroupsView) {
                // Until this runs, a back press is left to the activity's other handlers rather
                // than closing this sheet.
                handleBackPressed()
            }
        })

        // Observe changes to hideOverlayFlag LiveData
        feedViewModel.hideOverlayFlag.observe(viewLifecycleOwner, Observer { hideOverlayFlag ->
            if (hideOverlayFlag) {
                // Hide overlay view
                overlayViewMyGrp.visibility = View.GONE
            }
        })

        val ivBackButton = requireView().findViewById<ImageView>(R.id.ivBackButton)
        ivBackButton.setOnClickListener {
            // The back arrow and the system back callback share closeCurrentScreen, so both close
            // the screen the same way.
            closeCurrentScreen() }


        // This must come before getUserGroupInfo, because the observer registered there reads the
        // lateinit adapter field.
        configureAndAttachRecyclerView()
        getUserGroupInfo()
    }

    private fun openCreateGroupScreen() {
            val sheet =
                Util.getVal(Util.FarwideBottomSheets.CREATE_GROUP_BOTTOMSHEET.sheetName) as CustomBottomSheet?
            if (sheet != null) {
                feedViewModel.setInitMyGroupSource(true)
                feedViewModel.setInitCreateGroup(true)
                sheet.setSwipeEnabled(false)
                sheet.state = BottomSheetBehavior.STATE_EXPANDED
                Util.setBottomNavVisibility(Util.FarwideBottomSheets.CREATE_GROUP_BOTTOMSHEET.sheetName)
            }

    }

    private fun handleBackPressed() {

        // Created enabled, so it takes the back press as soon as it is added.
        backPressedCallback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                closeCurrentScreen()
            }
        }

        // Bound to viewLifecycleOwner, so the dispatcher drops this callback when the fragment's
        // view is destroyed, even if remove is never called.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, backPressedCallback)
    }


    private fun configureAndAttachRecyclerView() {
        // Nested scrolling is turned off so that scrolling in the list is not also passed to an
        // enclosing scrolling parent.
        myJoinedGroupsRecycler.isNestedScrollingEnabled = false
        groupsRecyclerLayoutManager = LinearLayoutManager(requireContext())
        groupsRecyclerLayoutManager.orientation = LinearLayoutManager.VERTICAL
        myJoinedGroupsRecycler.layoutManager = groupsRecyclerLayoutManager
        myGroupsJoinedGroupsAdapter =
            MyGroupsJoinedGroupsAdapter(requireContext(), userJoinedMyGroupList, { groupInfoObj ->
                val groupID: String =
                    Util.getStringFromJsData(groupInfoObj, arrayListOf("_id"), "")
                // The id comes from the row's "_id" field, with "" as the fallback, so a row with
                // {"_id": "g1"} sends "g1" to every request below.
                feedViewModel.sendGetGroupInfoRequestToServer(groupID)
                feedViewModel.sendGetUserGroupMappingRequestToServer()
                feedViewModel.setInitUserGroupMapping(true)
                feedViewModel.sendGetRecentTimeLineFeedsByGroupIDRequestToServer(groupID)
                // The requests are only sent here, not awaited, so the detail sheet is expanded
                // before their responses arrive.
                openGroupDetailScreen()
            })

        myJoinedGroupsRecycler.adapter = myGroupsJoinedGroupsAdapter
    }

    private fun getUserGroupInfo() {
        // Does nothing when the flag is false; each true emission rebuilds the list from the
        // ViewModel's current data.
        feedViewModel.userGroupsInfoReceivedFlag.observe(
            viewLifecycleOwner,
            Observer { userGroupsInfoReceived ->
                if (userGroupsInfoReceived) {
                    // Display overlay view and progress bar
                    overlayViewMyGrp.visibility = View.VISIBLE
                    // The overlay and progress bar cover the list while it is cleared and
                    // refilled.
                    progressBarMyGrp.visibility = View.VISIBLE
                    // Clear data and notify adapter
                    userJoinedMyGroupList.clear()
                    // The adapter is notified after clearing, so the old rows are gone even if the
                    // read below throws.
                    myGroupsJoinedGroupsAdapter.notifyDataSetChanged()
                    try {
                        val userJoinedGroupInfo = feedViewModel.userJoinedGroupInfoList

                        // Update UI based on data availability
                        if (userJoinedGroupInfo.isNotEmpty()) {
                            // The "no result" text is hidden only when there are groups to show
                            // and made visible when the list is empty.
                            tvNoResultJoined.visibility = View.GONE
                            userJoinedMyGroupList.addAll(userJoinedGroupInfo)
                            myGroupsJoinedGroupsAdapter.notifyDataSetChanged()
                        } else {
                            tvNoResultJoined.visibility = View.VISIBLE
                        }

                        // Hide the overlay after a 500 ms delay
                        val handler =
                            Handler()
                        // The adapter is refreshed as soon as the list is filled above. The overlay
                        // and progress bar stay visible until this delay ends. The no-argument
                        // Handler uses the current thread's looper,
                        // which is the main thread inside a LiveData observer.
                        handler.postDelayed({
                            // Hide overlay view and progress bar
                            overlayViewMyGrp.visibility = View.GONE
                            progressBarMyGrp.visibility = View.GONE
                        }, 500)

                    } catch (e: Exception) {
                        // Handle exceptions and hide overlay view and progress bar
                        progressBarMyGrp.visibility = View.GONE
                        // If anything throws while reading or filling the list, the overlay and
                        // progress bar are hidden at once instead of after the delay.
                        overlayViewMyGrp.visibility = View.GONE
                    }
                }
            })
    }



    private fun closeCurrentScreen() {
        // Remove the OnBackPressedCallback
        try {
            // The try/catch covers the case where no callback was ever created, because reading an
            // uninitialized lateinit field throws.
            backPressedCallback.remove()
        } catch (e: Exception) {
        }
        // The sheet is hidden whether or not a callback was removed.
        Util.hideBottomSheet(Util.FarwideBottomSheets.FEED_MY_JOINED_GROUPS_BOTTOMSHEET.sheetName)

    }

    private fun openGroupDetailScreen() {
            // These ViewModel flags are set before the sheet lookup, so they change even when no
            // detail sheet is registered.
            feedViewModel.setInitSelectedGroupFeed(true)
            feedViewModel.setInitGroupsInfo(true)
            feedViewModel.setInitInvitationGroupClick(false)
            feedViewModel.setInitInvitationDetailsClick("")
            val sheet =
                Util.getVal(Util.FarwideBottomSheets.FEED_GROUP_DETAIL_BOTTOMSHEET.sheetName) as CustomBottomSheet?
            if (sheet != null) {
                // With swiping turned off, the expanded sheet can't be dragged closed, so it has
                // to be dismissed by its own controls.
                sheet.setSwipeEnabled(false)
                sheet.state = BottomSheetBehavior.STATE_EXPANDED
                Util.setBottomNavVisibility(Util.FarwideBottomSheets.FEED_GROUP_DETAIL_BOTTOMSHEET.sheetName)
            }

    }

}
