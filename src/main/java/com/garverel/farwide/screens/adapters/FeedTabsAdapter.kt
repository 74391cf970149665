/*
 * Feeds ViewPager2 pages from a fragment list given by the caller: the page count is the list
 * size, and page n returns the list's nth instance.
 */
package com.garverel.farwide.screens.adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter

class FeedTabsAdapter(fa: FragmentActivity, private val feedFragmentsList: ArrayList<Fragment>) : FragmentStateAdapter(fa) {

    override fun getItemCount(): Int {
        return feedFragmentsList.size
    }

    override fun createFragment(position: Int): Fragment {
        return feedFragmentsList[position]
    }

}
