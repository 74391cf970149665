/*
 * On each true value it passes the explore bottom sheet's name to Util.setBottomNavVisibility;
 * false values are ignored.
 */
package com.garverel.farwide.screens.fragments

import androidx.lifecycle.Observer
import com.garverel.farwide.Util

object BottomNavVisibilityObserver : Observer<Boolean> {
    override fun onChanged(visible: Boolean) {
        if (visible) {
            Util.setBottomNavVisibility(Util.FarwideBottomSheets.EXPLORE_NAV_BOTTOMSHEET.sheetName)
        }
    }
}
