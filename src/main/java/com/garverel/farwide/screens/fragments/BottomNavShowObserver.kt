package com.garverel.farwide.screens.fragments

import androidx.lifecycle.Observer

import com.garverel.farwide.Util

/**
 * Shows the explore bottom navigation when the value is true.
 */
val BottomNavShowObserver = Observer<Boolean> { unboxingDone ->
    if (unboxingDone) {
        // False does nothing, so the nav is never hidden from here.
        Util.setBottomNavVisibility(Util.FarwideBottomSheets.EXPLORE_NAV_BOTTOMSHEET.sheetName)
    }

}
