/*
 * Stateless singleton that hides the explore navigation bottom sheet by name each time it runs.
 */
package com.garverel.farwide.screens.fragments

import com.garverel.farwide.Util

internal object CloseAreaCardHideSheetRunnable : Runnable {
    override fun run() {
        Util.hideBottomSheet(Util.FarwideBottomSheets.EXPLORE_NAV_BOTTOMSHEET.sheetName)
    }
}
