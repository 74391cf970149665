/*
 * Tab configuration strategy that leaves each tab as created, with no text or icon set.
 */
package com.garverel.farwide.screens.fragments

import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

internal object TabConfigStrategy : TabLayoutMediator.TabConfigurationStrategy {
    override fun onConfigureTab(tab: TabLayout.Tab, position: Int) {

    }
}
