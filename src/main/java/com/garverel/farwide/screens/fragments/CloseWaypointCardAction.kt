/*
 * Shared Runnable that hides the explore navigation bottom sheet through Util.
 */
package com.garverel.farwide.screens.fragments

import com.garverel.farwide.Util

internal object CloseWaypointCardAction : Runnable {
    override fun run() {
        Util.hideBottomSheet(Util.FarwideBottomSheets.EXPLORE_NAV_BOTTOMSHEET.sheetName)
    }
}
