/*
 * Runnable that, when run, hides the explore navigation bottom sheet by its sheet name.
 */
package com.garverel.farwide.screens.fragments

import com.garverel.farwide.Util

internal object CloseCurrentScreenTask: Runnable {
    override fun run() {
        Util.hideBottomSheet(bottomSheetName = Util.FarwideBottomSheets.EXPLORE_NAV_BOTTOMSHEET.sheetName)
    }
}
