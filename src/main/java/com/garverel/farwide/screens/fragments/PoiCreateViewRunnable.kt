/*
 * Runnable that, when run, hides the explore navigation bottom sheet.
 */
package com.garverel.farwide.screens.fragments

import com.garverel.farwide.Util

object PoiCreateViewRunnable : Runnable {
    override fun run() {
        Util.hideBottomSheet(Util.FarwideBottomSheets.EXPLORE_NAV_BOTTOMSHEET.sheetName)
    }
}
