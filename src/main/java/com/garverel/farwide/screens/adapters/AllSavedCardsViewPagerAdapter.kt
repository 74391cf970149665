/*
 * Gives a ViewPager the fragment at each position of fragmentsList, with the page count taken from
 * tabTitlesList, so both lists need matching length and order; a null FragmentManager throws at
 * construction.
 */
package com.garverel.farwide.screens.adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import java.util.ArrayList

class AllSavedCardsViewPagerAdapter(fm: FragmentManager?, private val tabTitlesList: ArrayList<String>, private val fragmentsList: ArrayList<Fragment>) :
    FragmentPagerAdapter(fm!!) {

    override fun getCount(): Int {
        return tabTitlesList.size
    }

    override fun getItem(position: Int): Fragment {
        return  fragmentsList[position]
    }

}
