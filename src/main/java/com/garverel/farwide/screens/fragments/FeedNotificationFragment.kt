/*
 * Shows the feed notifications list inside a bottom sheet, merges freshly fetched notifications
 * with ones cached in shared preferences, and sends each tap to another screen based on the
 * notification's type. The cache is read into oldNotifications once the view is created. Each time
 * feedNotificationsRequestCompletedFlag emits true, the view model's list replaces
 * notificationsList, older entries fill the remaining space, and the result is saved back to the
 * cache. The tap callback reads the type and ids and drives FeedViewModel, SearchResultViewModel
 * and the Util bottom-sheet helpers. A back-press callback exists only after initNotificationsView
 * emits true, and closeCurrentScreen removes it.
 */
package com.garverel.farwide.screens.fragments

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar

import androidx.activity.OnBackPressedCallback
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.garverel.farwide.R
import com.garverel.farwide.Util
import com.garverel.farwide.Util.FarwideBottomSheets
import com.garverel.farwide.customviews.CustomBottomSheet
import com.garverel.farwide.screens.adapters.FeedNotificationAdapter
import com.garverel.farwide.screens.viewmodels.FeedViewModel
import com.garverel.farwide.screens.viewmodels.SearchResultViewModel

import kotlinx.serialization.json.JsonObject

class FeedNotificationFragment : Fragment() {

    private lateinit var feedViewModel: FeedViewModel
    private lateinit var notificationsListRecycler: RecyclerView
    private lateinit var ivBackButton:ImageView
    /**
     * The same instance is handed to the adapter, so it is only ever changed in place and the
     * adapter is then notified.
     */
    private val notificationsList = ArrayList<JsonObject>()
    /**
     * Holds the previous merged list, first loaded from the "feed-notifications" preference and
     * replaced after every completed request, and is used to top up short fresh lists.
     */
    private var  oldNotifications = ArrayList<JsonObject>()
    private var newNotificationCount = 0
    private lateinit var searchResultViewModel: SearchResultViewModel
    /**
     * Set only in handleBackPressed, so it can still be uninitialized when closeCurrentScreen
     * runs.
     */
    private lateinit var backPressedCallback: OnBackPressedCallback


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_feed_notification, container, false)
    }

    /**
     * The suppression covers the notifyDataSetChanged call below, used because the whole list is
     * rebuilt each time.
     */
    @SuppressLint("NotifyDataSetChanged")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Both view models are scoped to the activity, so their state is shared with the other
        // bottom sheets.
        feedViewModel = ViewModelProvider(requireActivity()).get(FeedViewModel::class.java)
        notificationsListRecycler = view.findViewById(R.id.notificationsListRecycler)
        ivBackButton = view.findViewById(R.id.ivBackButton)
        searchResultViewModel = ViewModelProvider(requireActivity()).get(SearchResultViewModel::class.java)

        notificationsListRecycler.layoutManager = LinearLayoutManager(requireContext()).apply {
            orientation = LinearLayoutManager.VERTICAL
        }

        // Reads the string written at the end of each merge; every element must be a JSON object,
        // because the kotlinx jsonObject accessor throws for any other element.
        val notificationsJsonArray = Util.getStringFromSharedPreferences(requireActivity(), "feed-notifications")
        for (oldNotificationObject in Util.convertStringToJsonArray(notificationsJsonArray)){
            oldNotifications.add(oldNotificationObject.jsonObject)
        }

        // The callback gets the tapped object and its adapter position; the ids may be null, which
        // is why they are checked with isNullOrEmpty.
        val adapter = FeedNotificationAdapter(requireContext(), notificationsList) { notificationObject, pos ->
            var group_id = Util.getStringFromJsonObject(notificationObject, "group_id")
            var event_id = Util.getStringFromJsonObject(notificationObject, "event_id")
            var feed_id =  Util.getStringFromJsonObject(notificationObject, "feed_id")
            var type = Util.getStringFromJsonObject(notificationObject, "type")


            // An "EIN" notification with an empty event_id skips this branch, matches nothing in
            // the when, and only has its row refreshed.
            if( type=="EIN" && !event_id.isNullOrEmpty()){
                searchResultViewModel.seteventDetailsScreenSource("Notifications")
                searchResultViewModel.setInitFromEvents(event_id)
                Util.showBottomSheet(FarwideBottomSheets.EVENTS_DETAILS_BOTTOMSHEET.sheetName, 800, BottomSheetBehavior.STATE_EXPANDED, Util.BottomSheetFlags.UNCHANGED, Util.BottomSheetFlags.FALSE)
                notificationsListRecycler.adapter?.notifyItemChanged(pos)
                return@FeedNotificationAdapter
            }

            // Types not listed here do nothing apart from the row refresh after the when.
            when (type) {
                "LC", "CF", "CC" ->{
                    // Requests the feed info and recent comments before expanding the comments
                    // sheet; both requests are sent even if that sheet is not registered.
                    feedViewModel.sendGetFeedInfoRequestToServer(feed_id, Util.UPDATE_FOR_COMMENT_SCREEN)
                    feedViewModel.getRecentCommentsForFeed(feed_id)
                    Util.pushFeedScreen(FarwideBottomSheets.FEED_NOTIFICATIONS_BOTTOMSHEET.sheetName)
                    // The safe cast gives null when no sheet is registered under this name or when
                    // it is not a CustomBottomSheet, and then nothing is expanded.
                    val bottomSheetCommentComment = Util.getVal(FarwideBottomSheets.FEED_COMMENTS_BOTTOMSHEET.sheetName) as? CustomBottomSheet
                    if(bottomSheetCommentComment!=null){
                        feedViewModel.setInitViewAllComments(true)
                        bottomSheetCommentComment.swipeEnabled = false
                        bottomSheetCommentComment.state = BottomSheetBehavior.STATE_EXPANDED
                        Util.setBottomNavVisibility(FarwideBottomSheets.FEED_COMMENTS_BOTTOMSHEET.sheetName)
                    }
                }

                "LF"->{
                    // The flag is set before the request is sent, and no sheet is opened here.
                    feedViewModel.setInitFeedDetailViewFlag(true)
                    feedViewModel.sendGetFeedInfoRequestToServer(feed_id)
                }

                "IU" -> {
                    val bottomSheetViewAllInvitations = Util.getVal(FarwideBottomSheets.VIEW_ALL_INVITATIONS_BOTTOMSHEET.sheetName) as? CustomBottomSheet
                    if(bottomSheetViewAllInvitations!=null){
                        feedViewModel.setInitViewAllInviattions(true)
                        bottomSheetViewAllInvitations.swipeEnabled = false
                        bottomSheetViewAllInvitations.state = BottomSheetBehavior.STATE_EXPANDED
                        Util.setBottomNavVisibility(FarwideBottomSheets.VIEW_ALL_INVITATIONS_BOTTOMSHEET.sheetName)
                    }
                }
                "SF" -> {
                    // "SF" and "NF" behave the same: they mark a new feed, request timeline feeds
                    // using the recent feed id (an empty string when there is none), then close
                    // this sheet.
                    feedViewModel.setNewFeedNotificationReceivedFlag(true)
                    feedViewModel.sendGetRecentTimeLineFeedsRequestToServer(feedViewModel.getRecentFeedId() ?: "")
                    closeCurrentScreen()
                }
                "NF" -> {
                    feedViewModel.setNewFeedNotificationReceivedFlag(true)
                    feedViewModel.sendGetRecentTimeLineFeedsRequestToServer(feedViewModel.getRecentFeedId() ?: "")
                    closeCurrentScreen()
                }

                "FU" -> {
                    // Clears the follower/following user ids and selects the first tab before the
                    // sheet is shown.
                    feedViewModel.setUserIdForFollowerFollowing("", "")
                    feedViewModel.setSelectedTabPos(0)
                    showFollowerFollowingBottomSheet()
                }

                "JG" ->{
                    // Pending requests are fetched only when a group_id is present, but the
                    // requests sheet below is expanded either way.
                    if(!group_id.isNullOrEmpty()){
                        feedViewModel.sendGetRecentPendingReqRequestToServer(group_id)
                        feedViewModel.setInitGroupRequestsClick(group_id)
                    }

                    val viewAllPendingReqSheet = Util.getVal(FarwideBottomSheets.FEED_GROUP_MEMBERS_REQUESTS_BOTTOMSHEET.sheetName) as? CustomBottomSheet
                    if(viewAllPendingReqSheet!=null){
                        feedViewModel.setInitRecentPendingRequests(true)
                        viewAllPendingReqSheet.swipeEnabled = false
                        viewAllPendingReqSheet.state = BottomSheetBehavior.STATE_EXPANDED
                        Util.setBottomNavVisibility(FarwideBottomSheets.FEED_GROUP_MEMBERS_REQUESTS_BOTTOMSHEET.sheetName)
                    }
                }
            }

            // Rebinds the tapped row after every tap that does not take the EIN path.
            notificationsListRecycler.adapter?.notifyItemChanged(pos)
        }

        notificationsListRecycler.adapter = adapter

        feedViewModel.sourecBackCommentToHome.observe(viewLifecycleOwner){
            if(it){
                Util.hideSoftKeyboard(requireContext(), notificationsListRecycler)
            }
        }

        // The back-press callback is registered only when this flag is true.
        feedViewModel.initNotificationsView.observe(viewLifecycleOwner){
            if(it){
                handleBackPressed()
            }
        }

        feedViewModel.feedNotificationsRequestCompletedFlag.observe(viewLifecycleOwner) {
            if(it) {
                // The progress bar is hidden once any result arrives, even when the list ends up
                // empty.
                val progress = requireView().findViewById<ProgressBar>(R.id.progressBar)
                progress.isVisible = false

                notificationsList.clear()
                notificationsList.addAll(feedViewModel.getNotificationsList())
                // The global count holds only the freshly fetched entries, taken before old ones
                // are added and before NF filtering.
                Util.newNotificationsCount = notificationsList.size
                var tempOldNotifications = ArrayList<JsonObject>()
                tempOldNotifications.addAll(oldNotifications)
                // Fill up to 25 entries with previously stored notifications
                if (notificationsList.isEmpty()){
                    notificationsList.addAll(tempOldNotifications)
                }else if(notificationsList.size < Util.MAX_NOTIFICATIONS_COUNT && oldNotifications.isNotEmpty()){
                    if(tempOldNotifications.size > Util.MAX_NOTIFICATIONS_COUNT - notificationsList.size){
                        notificationsList.addAll(tempOldNotifications.subList(0, Util.MAX_NOTIFICATIONS_COUNT - notificationsList.size))
                    }else{
                        notificationsList.addAll(tempOldNotifications)
                    }
                }


                // Filtering runs after the merge, so duplicate "NF" entries coming from the old
                // list are removed too.
                filterNewFeedNotifications()

                notificationsListRecycler.adapter?.notifyDataSetChanged()

                // Switches between the list container and the empty-state view.
                if(notificationsList.isEmpty()){
                    requireView().findViewById<LinearLayout>(R.id.feedNotificationsContainer).isVisible = false
                    requireView().findViewById<ConstraintLayout>(R.id.noNotificationsView).isVisible = true
                }else{
                    requireView().findViewById<LinearLayout>(R.id.feedNotificationsContainer).isVisible = true
                    requireView().findViewById<ConstraintLayout>(R.id.noNotificationsView).isVisible = false
                }
                // The list is cached through ArrayList.toString, which wraps each JsonObject's
                // JSON text in brackets, giving the array string that is parsed at start-up.
                Util.addStringToSharedPref(requireActivity(), "feed-notifications", notificationsList.toString())
                // The merged list becomes the old list, so the next completed request tops up from
                // it.
                oldNotifications.clear()
                oldNotifications.addAll(notificationsList)
                // Calls fetchNotifications again after every completed load.
                feedViewModel.fetchNotifications()

            }
        }

        ivBackButton.setOnClickListener{
            closeCurrentScreen()
        }

    }

    /**
     * Expands the follower/following sheet with swiping disabled, but only if it is registered as
     * a CustomBottomSheet.
     */
    private fun showFollowerFollowingBottomSheet()
    {
        val bottomSheetFollowerFollowing = Util.getVal(FarwideBottomSheets.FOLLOWER_FOLLOWING_CONTAINER_BOTTOMSHEET.sheetName) as? CustomBottomSheet
        if(bottomSheetFollowerFollowing!=null) {
            bottomSheetFollowerFollowing.swipeEnabled = false
            bottomSheetFollowerFollowing.state = BottomSheetBehavior.STATE_EXPANDED
            Util.setBottomNavVisibility(FarwideBottomSheets.FOLLOWER_FOLLOWING_CONTAINER_BOTTOMSHEET.sheetName)
        }
    }

    /**
     * Hides this sheet, restores the feeds navigation and removes the back callback; the catch
     * covers the case where the callback was never assigned, which throws
     * UninitializedPropertyAccessException.
     */
    private fun closeCurrentScreen(){
        Util.hideBottomSheet(FarwideBottomSheets.FEED_NOTIFICATIONS_BOTTOMSHEET.sheetName)
        Util.setBottomNavVisibility(FarwideBottomSheets.FEEDS_NAV_BOTTOMSHEET.sheetName)
        try {
            backPressedCallback.remove()
        }catch (_:Exception){}
    }

    private fun handleBackPressed(){
        // The callback starts enabled, so it takes back presses until closeCurrentScreen removes
        // it.
        backPressedCallback = object : OnBackPressedCallback(
            true
        ) {
            override fun handleOnBackPressed() {
                closeCurrentScreen()
            }
        }
        // Tying the callback to viewLifecycleOwner also removes it when this fragment's view is
        // destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, backPressedCallback)
    }

    // Keeps only the first "NF" notification in the list
    private fun filterNewFeedNotifications(){
        // A list iterator allows removal during iteration; for example, [NF, LC, NF] becomes [NF,
        // LC], and other types are never removed.
        val iterator = notificationsList.listIterator()
        var newFeedVisible = false

        while (iterator.hasNext()) {
            val notification = iterator.next()
            val type = Util.getStringFromJsonObject(notification, "type")
            if (type == "NF") {
                if (!newFeedVisible) {
                    newFeedVisible = true
                } else {
                    iterator.remove()
                }
            }
        }
    }
}
