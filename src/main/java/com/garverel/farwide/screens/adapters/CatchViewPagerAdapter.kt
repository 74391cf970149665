/*
 * Supplies three fragments to a ViewPager2. Position 0 is the all-catches log and 1 is the hunting
 * log. Every other position, which is only 2 given the count of 3, is the fishing log. Each
 * fragment is created with an empty string argument.
 */
package com.garverel.farwide.screens.adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.garverel.farwide.screens.fragments.CatchLogAllFragment
import com.garverel.farwide.screens.fragments.CatchLogFishingFragment
import com.garverel.farwide.screens.fragments.CatchLogHuntingFragment

class CatchViewPagerAdapter(fragmentManager: FragmentManager, lifecycle: Lifecycle) :
    FragmentStateAdapter(fragmentManager, lifecycle) {

    override fun createFragment(position: Int): Fragment {
        when (position) {
            0 -> return CatchLogAllFragment.newInstance("")
            1 -> return CatchLogHuntingFragment.newInstance("")
        }
        return CatchLogFishingFragment.newInstance("")
    }

    override fun getItemCount(): Int {
        return 3
    }
}
