/*
 * Bottom navigation listener that does nothing when the already selected item is tapped again.
 */
package com.garverel.farwide.screens.activities

import android.view.MenuItem
import com.google.android.material.bottomnavigation.BottomNavigationView

internal object NavigationReselectedListener : BottomNavigationView.OnNavigationItemReselectedListener {
    override fun onNavigationItemReselected(item: MenuItem) {
    }
}
