/*
 * Shows saved cards as five category tabs, each backed by a SavedItemsHolderFragment page, with a
 * back arrow that returns to the navigation sheet. The activity-scoped SearchResultViewModel
 * drives it through savedCardsCategory. The first non-null value builds the pages and calls
 * configureTabLayout. Later values only select the matching tab. Every tab selection passes the
 * tab title to setFetchMyFarwideSavedCardsFlag, so titles act as category keys.
 */
package com.garverel.farwide.screens.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.ViewPager

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.tabs.TabLayout
import com.garverel.farwide.R
import com.garverel.farwide.Util
import com.garverel.farwide.screens.adapters.AllSavedCardsViewPagerAdapter
import com.garverel.farwide.screens.viewmodels.SearchResultViewModel

class AllSavedCardsFragment : Fragment() {
    private lateinit var searchResultViewModel: SearchResultViewModel
    /**
     * Tab titles in tab and page order. They are also the keys matched against savedCardsCategory
     * values, and an index here equals the tab and page position.
     */
    private var savedCardTabTitlesList = arrayListOf<String>()
    private lateinit var savedCardsViewPager: ViewPager
    private lateinit var savedCardsTabLayout: TabLayout
    /**
     * Stays empty until the first non-null category arrives, which is how the observer tells the
     * first emission from later ones.
     */
    private var fragmentsList = arrayListOf<Fragment>()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Scoped to the activity, so a category set by another fragment of the same activity
        // reaches this one.
        searchResultViewModel =
            ViewModelProvider(requireActivity()).get(SearchResultViewModel::class.java)
        val view = inflater.inflate(R.layout.fragment_all_saved_cards, container, false)
        savedCardsViewPager = view.findViewById(R.id.savedCardsViewPager)
        savedCardsTabLayout = view.findViewById(R.id.savedCardsTabLayout)

        val bottomSheetBackArrowIcon = view.findViewById<ImageView>(R.id.goBackWaypointDetailsPage)
        // Reopens the My Farwide sheet if that nav item was the last one clicked. Otherwise it
        // opens the More sheet and also marks More as selected in the bottom navigation, if one
        // was stored.
        bottomSheetBackArrowIcon.setOnClickListener {
            val navViewVal = Util.getVal("NavView")
            val navView = if (navViewVal != null) {
                navViewVal as BottomNavigationView
            } else {
                null
            }

            val currClickedNavItem = Util.clickedMenuItemId

            if (currClickedNavItem == Util.BottomNavigationMenuItemIds.MY_FARWIDE_NAV_MENU) {
                Util.showBottomSheet(
                    Util.FarwideBottomSheets.MYFARWIDE_NAV_BOTTOMSHEET.sheetName,
                    1,
                    BottomSheetBehavior.STATE_EXPANDED,
                    Util.BottomSheetFlags.UNCHANGED,
                    Util.BottomSheetFlags.FALSE
                )
            } else {
                Util.showBottomSheet(
                    Util.FarwideBottomSheets.MORE_NAV_BOTTOMSHEET.sheetName,
                    1,
                    BottomSheetBehavior.STATE_EXPANDED,
                    Util.BottomSheetFlags.UNCHANGED,
                    Util.BottomSheetFlags.FALSE
                )
                if (navView != null) {
                    navView.selectedItemId = R.id.navigation_more
                }
            }
        }
        // The fragment's fields outlive its view. Without clearing, a recreated view would
        // duplicate the titles, and the leftover pages would skip tab setup on the new views.
        savedCardTabTitlesList.clear()
        fragmentsList.clear()
        savedCardTabTitlesList.add(getString(R.string.tab_hunting))
        savedCardTabTitlesList.add(getString(R.string.tab_fishing))
        savedCardTabTitlesList.add(getString(R.string.tab_poi))
        savedCardTabTitlesList.add(getString(R.string.tab_waypoints))
        savedCardTabTitlesList.add(getString(R.string.tab_custom_shapes))

        searchResultViewModel.savedCardsCategory.observe(viewLifecycleOwner, Observer {
            if (it == null) {
                return@Observer
            }

            // First emission: the five pages are added in the same order as the titles so that
            // positions line up.
            if (fragmentsList.isEmpty()) {
                fragmentsList.add(
                    SavedItemsHolderFragment.newInstance(
                        getString(R.string.tab_hunting),
                        0
                    )
                )
                fragmentsList.add(
                    SavedItemsHolderFragment.newInstance(
                        getString(R.string.tab_fishing),
                        0
                    )
                )
                fragmentsList.add(
                    SavedItemsHolderFragment.newInstance(
                        getString(R.string.tab_poi),
                        0
                    )
                )
                fragmentsList.add(
                    SavedItemsHolderFragment.newInstance(
                        getString(R.string.tab_waypoints),
                        0
                    )
                )
                fragmentsList.add(
                    SavedItemsHolderFragment.newInstance(
                        getString(R.string.tab_custom_shapes),
                        0
                    )
                )
                configureTabLayout(it)
            } else {
                // Later emissions ignore empty or unknown titles. The flag is set here directly
                // because select() on the tab that is already current only counts as a reselect,
                // which does nothing.
                if (it.isNotEmpty() && savedCardTabTitlesList.contains(it)) {
                    val tabPos = savedCardTabTitlesList.indexOf(it)
                    val selectedTab = savedCardsTabLayout.getTabAt(tabPos)
                    selectedTab?.select()
                    searchResultViewModel.setFetchMyFarwideSavedCardsFlag(it)
                }
            }
        })
        return view
    }

    /**
     * Each title becomes a tab, and the pager and tabs are synced both ways: swipes move the tab,
     * and tab taps move the page and request that category's cards.
     */
    private fun configureTabLayout(selectedTabTitle:String) {
        savedCardTabTitlesList.forEach {
            savedCardsTabLayout.addTab(savedCardsTabLayout.newTab().setText(it))
        }
        val viewPagerAdapter = AllSavedCardsViewPagerAdapter(
            childFragmentManager,
            savedCardTabTitlesList,
            fragmentsList
        )
        savedCardsViewPager.adapter = viewPagerAdapter
        savedCardsViewPager.addOnPageChangeListener(
            TabLayout.TabLayoutOnPageChangeListener(
                savedCardsTabLayout
            )
        )

        // Registered before the initial selection below, so choosing a non-first tab there fires
        // onTabSelected.
        savedCardsTabLayout.addOnTabSelectedListener(object :
            TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                savedCardsViewPager.currentItem = tab.position
                searchResultViewModel.setFetchMyFarwideSavedCardsFlag(tab.text.toString())
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {

            }

            override fun onTabReselected(tab: TabLayout.Tab) {

            }

        })

        // The first added tab is already selected automatically, so for "Hunting" (index 0)
        // select() fires no callback and the flag is set explicitly. For "Fishing" (index 1),
        // onTabSelected sets it.
        if (selectedTabTitle.isNotEmpty() && savedCardTabTitlesList.contains(selectedTabTitle)) {
            val tabPos = savedCardTabTitlesList.indexOf(selectedTabTitle)
            val selectedTab = savedCardsTabLayout.getTabAt(tabPos)
            selectedTab?.select()
            if (tabPos == 0) {
                searchResultViewModel.setFetchMyFarwideSavedCardsFlag(selectedTabTitle)
            }
        }
    }
}
