/*
 * Runnable that hides the explore navigation bottom sheet by passing its sheet name to Util.
 */
package com.garverel.farwide.screens.activities

import com.garverel.farwide.Util

internal object HideExploreNavSheetFourth : Runnable {
    override fun run() {
        Util.hideBottomSheet(Util.FarwideBottomSheets.EXPLORE_NAV_BOTTOMSHEET.sheetName)
    }
}
