/*
 * Feeds a ViewPager2 with prebuilt fragments: the page count comes from tabTitlesList and each
 * page returns the fragment at the same index, so both lists must match by position.
 */
package com.garverel.farwide.screens.adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.garverel.farwide.screens.viewmodels.LeftRail

class SearchResultViewPagerAdapter(
    fa: FragmentActivity?,
    private val tabTitlesList: ArrayList<LeftRail>,
    private val fragmentsList: ArrayList<Fragment>
): FragmentStateAdapter(fa!!) {
    override fun getItemCount(): Int =
        tabTitlesList.size

    override fun createFragment(position: Int): Fragment =
        fragmentsList[position]
}
