/*
 * Shows a user's followers and following lists as two pages of a ViewPager2 with a TabLayout,
 * using the user id from the FeedViewModel shared across the activity. The view model drives the
 * screen. Selecting a tab asks it to fetch that tab's list. Each selectedTabIndex emission sets
 * the clear flag, registers a back handler and moves to the requested page. A comments-source flag
 * swaps the container's state list animator. The on-screen back button and system back both end in
 * closeCurrentScreen, which hands control back to the feeds nav bottom sheet.
 */
package com.garverel.farwide.screens.fragments

import android.animation.AnimatorInflater
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager2.widget.ViewPager2

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.garverel.farwide.R
import com.garverel.farwide.Util
import com.garverel.farwide.screens.adapters.FeedTabsAdapter
import com.garverel.farwide.screens.viewmodels.FeedViewModel

/**
 * Bundle keys written by newInstance and read back in onCreate.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

class FollowerFollowingListContainerFragment : Fragment() {
    private var param1: String? = null
    private var param2: String? = null
    private lateinit var btnBack: ImageView
    private lateinit var feedViewModel: FeedViewModel
    private lateinit var tvTitle: TextView
    lateinit var rvParenTF: LinearLayout
    /**
     * Created only in handleBackPressed, so it can still be uninitialized when closeCurrentScreen
     * runs.
     */
    private lateinit var backPressedCallback: OnBackPressedCallback

    private lateinit var followerTabLayout: TabLayout
    private lateinit var followerTabsViewPager: ViewPager2

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            param1 = it.getString(ARG_PARAM1)
            param2 = it.getString(ARG_PARAM2)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_follower_following_list_container, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Scoped to the activity rather than this fragment, so other screens that set the user id
        // and tab index share this instance.
        feedViewModel = ViewModelProvider(requireActivity()).get(FeedViewModel::class.java)
        followerTabLayout = view.findViewById(R.id.followerTabLayout)
        followerTabsViewPager = view.findViewById(R.id.followerTabsViewPager)
        btnBack = view.findViewById(R.id.btnBack)
        rvParenTF = view.findViewById(R.id.rvParenTF)
        tvTitle = view.findViewById(R.id.tvTitle)

        // Initialize your Followers/Following data or fragments
        val userId = feedViewModel.getUserIdForFollowerFollowing() ?: ""
        // Page order, followers at 0 and following at 1, must match the mediator's titles and the
        // indices used by the selectedTabIndex observer; a null user id becomes an empty string
        // for both pages.
        val followersFragment = FollowerFollowingListFragment.newInstance(getString(R.string.str_followers), userId)
        val followingFragment = FollowerFollowingListFragment.newInstance(getString(R.string.str_following), userId)
        val fragmentList = arrayListOf(followersFragment, followingFragment)

        // Set up the ViewPager with FeedTabsAdapter
        val adapter = FeedTabsAdapter(requireActivity(), fragmentList as ArrayList<Fragment>)
        followerTabsViewPager.adapter = adapter

        // Attach TabLayout to ViewPager using TabLayoutMediator
        TabLayoutMediator(followerTabLayout, followerTabsViewPager) { tab, position ->
            when (position) {
                0 -> tab.setText(R.string.str_followers) // Tab title for Followers
                1 -> tab.setText(R.string.str_following) // Tab title for Following
            }
        }.attach()

        btnBack.setOnClickListener {
            closeCurrentScreen()
        }

        // Only a true value swaps in the 21f animator; false leaves the current animator in place.
        feedViewModel.sourceFromCommentsToFollowScreen.observe(viewLifecycleOwner){ isOpenedFromComment ->
            if(isOpenedFromComment) {
                rvParenTF.stateListAnimator = (AnimatorInflater.loadStateListAnimator(requireContext(), R.animator.set_elevation_programatically_21f))
            }
        }

        // Adding the listener does not fire it for the already selected tab, so a fetch happens
        // only when the selection changes, including changes made by setting currentItem below.
        // Tabs are matched by title text, and following is tested first, so a title containing
        // both strings fetches the following list.
        followerTabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener{
            override fun onTabSelected(tab: TabLayout.Tab?) {
                if(tab != null && tab.text != null && tab.text!!.isNotEmpty()) {
                    if (tab.text.toString().contains(getString(R.string.str_following))) {
                        // The user id is read again at selection time, so it follows the view
                        // model's current value rather than the one the pages were built with.
                        feedViewModel.sendGetFollowingListRequestToServer(feedViewModel.getUserIdForFollowerFollowing() ?: "")
                    }
                    else if (tab.text.toString().contains(getString(R.string.str_followers))) {
                        feedViewModel.sendGetFollowersListRequestToServer(feedViewModel.getUserIdForFollowerFollowing() ?: "")
                    }
                }
            }

            // Reselecting the current tab does nothing, so it triggers no refetch.
            override fun onTabUnselected(p0: TabLayout.Tab?) {
            }

            override fun onTabReselected(p0: TabLayout.Tab?) {
            }

        })

        // Every emission sets the clear flag, even null or negative ones. Only a non-negative
        // index registers the back handler and moves the page. Any index other than 0 selects page
        // 1; for example 2 opens the following page.
        feedViewModel.selectedTabIndex.observe(viewLifecycleOwner) { tabIndex ->
            feedViewModel.setClearFollowerFollowings(true)
            if(tabIndex != null && tabIndex >= 0) {
                // System back is intercepted only after a non-negative index has arrived.
                handleBackPressed()
                if(tabIndex == 0){
                    // Moves the tab indicator first. The mediator then selects the matching tab
                    // when the page changes, which fires onTabSelected and its fetch.
                    followerTabLayout.setScrollPosition(0, 0f, true)
                    followerTabsViewPager.currentItem = 0
                }else{
                    followerTabLayout.setScrollPosition(1, 0f, true)
                    followerTabsViewPager.currentItem = 1
                }
            }
        }
    }

    private fun closeCurrentScreen() {
        feedViewModel.setBackCommentToHomeFlag(true)
        // remove throws when handleBackPressed never ran, because the lateinit property is
        // uninitialized; catching it lets the close steps below still run.
        try {
            backPressedCallback.remove()
        } catch (e: Exception) {
        }
        rvParenTF.stateListAnimator = (AnimatorInflater.loadStateListAnimator(requireContext(), R.animator.set_elevation_programatically_18f))
        feedViewModel.sendGetMyFeedProfileDataRequestToServer("sourceFromFollowing")
        Util.showBottomSheet(
            Util.FarwideBottomSheets.FEEDS_NAV_BOTTOMSHEET.sheetName,
            1,
            BottomSheetBehavior.STATE_EXPANDED,
            Util.BottomSheetFlags.UNCHANGED,
            Util.BottomSheetFlags.UNCHANGED
        )
    }

    /**
     * Removing the previous callback first keeps a single callback registered across repeated
     * emissions. Tying it to viewLifecycleOwner lets the dispatcher drop it when the view is
     * destroyed.
     */
    private fun handleBackPressed() {
        if (::backPressedCallback.isInitialized) {
            backPressedCallback.remove()
        }
        backPressedCallback =
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    closeCurrentScreen()
                }
            }
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, backPressedCallback)
    }

    companion object {
        /**
         * Factory method that creates a new FollowerFollowingListContainerFragment
         * using the provided parameters.
         *
         * @param param1 Parameter 1.
         * @param param2 Parameter 2.
         * @return A new instance of fragment FollowerFollowingListContainerFragment.
         */
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            FollowerFollowingListContainerFragment().apply {
                // Kept in arguments so onCreate can read both values back after the fragment is
                // recreated.
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }
}
