/*
 * Hosts four feed tabs in a ViewPager2 linked to a TabLayout, and in onCreateView fires a batch of
 * requests on FeedViewModel and SearchResultViewModel, both scoped to the activity so other
 * screens of that activity share their state. An unread-notification badge starts from a count
 * kept in shared preferences and then follows a LiveData observer; tapping it clears the count
 * everywhere and opens a bottom sheet that Util looks up by name. Tab selection decides whether
 * the add-post button shows, and leaving the home tab hides the user feeds sheet. onResume logs an
 * analytics event and moves focus to the pager so the soft keyboard closes.
 */
package com.garverel.farwide.bottomnav.feed

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager2.widget.ViewPager2

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.google.firebase.analytics.FirebaseAnalytics
import com.garverel.farwide.R
import com.garverel.farwide.Util
import com.garverel.farwide.customviews.CustomBottomSheet
import com.garverel.farwide.screens.adapters.FeedTabsAdapter
import com.garverel.farwide.screens.fragments.FeedDiscoverFragment
import com.garverel.farwide.screens.fragments.FeedHomeFragment
import com.garverel.farwide.screens.fragments.FeedNewGroupFragment
import com.garverel.farwide.screens.fragments.MyFeedFragment
import com.garverel.farwide.screens.viewmodels.FeedViewModel
import com.garverel.farwide.screens.viewmodels.SearchResultViewModel

class FeedNavFragment : Fragment() {
    private lateinit var feedTabsViewPager: ViewPager2
    private lateinit var feedsTabLayout : TabLayout
    private lateinit var fabAddNewPost: ExtendedFloatingActionButton
    private lateinit var feedViewModel: FeedViewModel
    private lateinit var searchResultViewModel: SearchResultViewModel
    private lateinit var firebaseAnalytics: FirebaseAnalytics
    private lateinit var notificationContainerFrame : FrameLayout
    private lateinit var tvNotificationCount : TextView
    /**
     * Last known unread count, kept so the observer can leave the badge showing when the LiveData
     * later emits null or zero; tapping the badge is what sets it back to 0.
     */
    private var previousNotificationCount: Int = 0

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Using requireActivity() as the owner gives this fragment the same view model instances
        // as its tabs, and they survive this view being destroyed and rebuilt.
        feedViewModel = ViewModelProvider(requireActivity())[FeedViewModel::class.java]
        searchResultViewModel = ViewModelProvider(requireActivity())[SearchResultViewModel::class.java]

        val view = inflater.inflate(R.layout.fragment_nav_feed, container, false)
        feedsTabLayout = view.findViewById(R.id.feedsTabLayout)
        feedTabsViewPager = view.findViewById(R.id.feedTabsViewPager)
        fabAddNewPost = view.findViewById(R.id.fabAddNewPost)
        notificationContainerFrame = view.findViewById(R.id.notificationContainerFrame)
        tvNotificationCount = view.findViewById(R.id.tvNotificationCount)
        // Registers the add-post button with Util under this key, so code elsewhere can reach it.
        Util.putKeyVal("feedFabButtonId", fabAddNewPost)
        // The stored count lets the badge show at once, before any server response arrives.
        previousNotificationCount = Util.getIntFromSharedPreferences(
            requireActivity(), "unread-notification-count")
        // Only curCenter is used, for the group info request below, with latitude and longitude
        // narrowed to Float.
        val location = searchResultViewModel.lastLocationValues
        // These requests run every time the view is created, not just the first time the fragment
        // is shown.
        feedViewModel.sendGetUserNotificationsRequestToServer("")
        feedViewModel.fetchNotifications()
        feedViewModel.sendGetMyFeedProfileDataRequestToServer("")
        feedViewModel.sendGetFollowersListRequestToServer("")
        feedViewModel.sendGetFollowingListRequestToServer("")
        feedViewModel.sendGetRecentTimeLineFeedsRequestToServer("")
        feedViewModel.sendGetUserAllEventActivities()
        feedViewModel.sendGetRecentGroupFeedsRequestToServer("")
        feedViewModel.sendGetRecentSuggessionsFeedsRequestToServer("false")
        feedViewModel.sendGetRecentPendingInviteRequestToServer()
        searchResultViewModel.setUpdateProfileDataChangedFlag(true)
        feedViewModel.sendGetUserGroupMappingRequestToServer()
        feedViewModel.sendGetRecentMembersToInviteRequestToServer("")
        searchResultViewModel.firstLaunchFlag = true
        feedViewModel.sendGetUserGroupsInfoRequestToServer(
            location.curCenter.latitude.toFloat(),location.curCenter.longitude.toFloat())

        // Show unread notification count if there are any
        if (previousNotificationCount > 0) {
            tvNotificationCount.setText(previousNotificationCount.toString())
            tvNotificationCount.visibility = View.VISIBLE
        } else {
            tvNotificationCount.visibility = View.GONE
        }

        // List order must match the titles at the mediator below: 0 home, 1 groups, 2 discover, 3
        // my feed; the notification observers also switch to tabs by these indexes.
        val viewPagerFragmentList = arrayListOf<Fragment>(
            FeedHomeFragment.newInstance(),
            FeedNewGroupFragment.newInstance(), FeedDiscoverFragment.newInstance(),
            MyFeedFragment.newInstance()
        )
        feedTabsViewPager.adapter = FeedTabsAdapter(requireActivity(), viewPagerFragmentList)

        //Notification container frame click listener
        notificationContainerFrame.setOnClickListener {
            // Reset notification count
            previousNotificationCount = 0
            // The count is cleared in the field, in Util and in preferences; without the
            // preference write, the badge would come back with the old number on the next view
            // creation.
            Util.newNotificationsCount = 0
            Util.addIntToSharedPref(requireActivity(), "unread-notification-count", 0)
            // If no sheet is registered under this name, nothing opens, but the count is still
            // cleared and the badge is still hidden.
            val bottomSheet = Util.getVal(Util.FarwideBottomSheets.FEED_NOTIFICATIONS_BOTTOMSHEET.sheetName)
            if (bottomSheet != null) {
                feedViewModel.setInitNotificationViewFlag(true)
                val feedNotificationBottomSheet = bottomSheet as CustomBottomSheet
                feedNotificationBottomSheet.setSwipeEnabled(false)
                feedNotificationBottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED)
                Util.setBottomNavVisibility(Util.FarwideBottomSheets.FEED_NOTIFICATIONS_BOTTOMSHEET.sheetName)
            }
            //Hide notification count
            tvNotificationCount.visibility = View.GONE
        }
        // Observer for notification count
        feedViewModel.newNotificationCount.observe(viewLifecycleOwner) {
            // For example, with 3 stored and the LiveData emitting 0, previousNotificationCount is
            // still 3, so the badge keeps showing 3 until it is tapped.
            if (it != null && it > 0) {
                tvNotificationCount.setText(it.toString())
                tvNotificationCount.visibility = View.VISIBLE
                previousNotificationCount = it
            } else {
                if (previousNotificationCount == 0) {
                    tvNotificationCount.visibility = View.GONE
                }
            }
        }
        // attach() needs the pager's adapter to be set already, which is why this comes after the
        // adapter assignment.
        TabLayoutMediator(feedsTabLayout, feedTabsViewPager) { tab, pos ->
            when (pos) {
                0 -> tab.setText(R.string.str_feed_tab_home)
                1 -> tab.setText(R.string.str_feed_tab_groups)
                2 -> tab.setText(R.string.str_feed_tab_discover)
                3 -> tab.setText(R.string.str_feed_tab_my_feed)
            }
        }.attach()

        // Moving the tab indicator and setting currentItem to 0 brings the user to the home tab.
        feedViewModel.newFeedNotificationReceived.observe(viewLifecycleOwner) {
            if (it) {
                feedsTabLayout.setScrollPosition(0, 0f, true)
                feedTabsViewPager.currentItem = 0
            }
        }
        // Index 2 is the discover tab, per the fragment list order.
        feedViewModel.newFollowerNotificationReceived.observe(viewLifecycleOwner) {
            if (it) {
                feedsTabLayout.setScrollPosition(2, 0f, true)
                feedTabsViewPager.currentItem = 2
            }
        }

        // Only true emissions act; on false the button keeps whatever visibility it already had.
        feedViewModel.noMyFeedsFound.observe(viewLifecycleOwner) {
            if (it) {
                if (feedViewModel.getNoFeedsFoundFlag()) {
                    fabAddNewPost.visibility = View.VISIBLE
                } else {
                    fabAddNewPost.visibility = View.GONE
                }
            }
        }

        feedsTabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener{
            override fun onTabSelected(tab: TabLayout.Tab?) {
                tab?.let {
                    // Tabs are matched by their displayed text rather than by position, with
                    // contains, and the home check runs first.
                    val feedTabString = tab.text?.toString()
                    if(!feedTabString.isNullOrEmpty()){
                        // Runs on every selection that has a title, before the branch for that
                        // tab.
                        feedViewModel.setFeedClickedFlag(false)
                        val selectedTabName = feedTabString.toString()
                        val isHomeTab = selectedTabName.contains(getString(R.string.str_feed_tab_home))
                        when {
                            isHomeTab -> {
                                fabAddNewPost.visibility = View.VISIBLE
                            }

                            // Entering my feed raises the profile-changed flag again, and the
                            // button shows only when getNoFeedsFoundFlag says there are no feeds.
                            selectedTabName.contains(getString(R.string.str_feed_tab_my_feed)) -> {
                                searchResultViewModel.setUpdateProfileDataChangedFlag(true)
                                if (feedViewModel.getNoFeedsFoundFlag()) {
                                    fabAddNewPost.visibility = View.VISIBLE
                                } else {
                                    fabAddNewPost.visibility = View.GONE
                                }
                            }

                            else -> {
                                fabAddNewPost.visibility = View.GONE
                            }
                        }
                        // This applies to every tab except home, including my feed even when its
                        // button is visible.
                        if (!isHomeTab) {
                            // Hide the user feeds bottom sheet when leaving the home tab
                            Util.hideBottomSheet(Util.FarwideBottomSheets.USER_FEEDS_BOTTOMSHEET.sheetName)
                            Util.setBottomNavVisibility(Util.FarwideBottomSheets.FEEDS_NAV_BOTTOMSHEET.sheetName)
                            feedViewModel.setHideOverlayFlag(true)
                        }
                    }
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {

            }

            override fun onTabReselected(tab: TabLayout.Tab?) {

            }
        })

        // Add post button click listener
        fabAddNewPost.setOnClickListener {
            // These view model calls run before the sheet lookup, so they still take effect when
            // no add-post sheet is registered.
            feedViewModel.setStopExoPlayer()
            feedViewModel.setAddPostForGroup("")
            feedViewModel.setInitHideBottomNav(true)
            // Open add_new bottom Sheet Up now
            val bottomSheet = Util.getVal(Util.FarwideBottomSheets.ADD_NEW_POST_BOTTOMSHEET.sheetName)
            if (bottomSheet != null) {
                feedViewModel.setInitAddNewPostFlag(true)
                val addNewBottomSheet = bottomSheet as CustomBottomSheet
                addNewBottomSheet.setSwipeEnabled(false)
                addNewBottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED)
                Util.setBottomNavVisibility(Util.FarwideBottomSheets.ADD_NEW_POST_BOTTOMSHEET.sheetName)
            }
        }
        // Set at the end of onCreateView; onResume comes later in the lifecycle, so
        // logFirebaseEvent never reaches this lateinit before it is set.
        firebaseAnalytics = FirebaseAnalytics.getInstance(requireContext())
        return view
    }

    /**
     * Sends a single key and value as the parameter bundle of a SELECT_CONTENT event.
     */
    private fun logFirebaseEvent(key: String, value: String) {
        val bundle = Bundle()
        bundle.putString(key, value)
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle)
    }

    override fun onResume() {
        // Logs on every resume, including each return to this fragment, not only the first
        // display.
        logFirebaseEvent("FEEDS","1")
        changeKeyboardFocus()
        super.onResume()
    }

    /**
     * The pager must be focusable in touch mode for requestFocus to take focus away from a text
     * field before Util hides the keyboard for it.
     */
    private fun changeKeyboardFocus() {
        feedTabsViewPager.isFocusableInTouchMode = true
        feedTabsViewPager.isFocusable = true
        feedTabsViewPager.requestFocus()
        Util.hideSoftKeyboard(requireContext(), feedTabsViewPager)
    }
}
