/*
 * Hides the EXPLORE_NAV_BOTTOMSHEET bottom sheet, looked up by its sheet name, on each run.
 */
package com.garverel.farwide.screens.fragments

import com.garverel.farwide.Util

internal object CloseAreaCardTask : Runnable {
    override fun run() {
        Util.hideBottomSheet(Util.FarwideBottomSheets.EXPLORE_NAV_BOTTOMSHEET.sheetName)
    }
}
