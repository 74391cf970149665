package com.garverel.farwide.screens.activities

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.garverel.farwide.Util
import com.garverel.farwide.customviews.CustomBottomSheet

/**
 * Runnable that looks up the feed group detail bottom sheet through Util, disables swiping,
 * expands it and updates bottom navigation visibility for that sheet. If the lookup returns null,
 * nothing happens.
 */
internal object ShowFeedGroupDetailSheet : Runnable {
    override fun run() {
        (Util.getVal(Util.FarwideBottomSheets.FEED_GROUP_DETAIL_BOTTOMSHEET.sheetName) as CustomBottomSheet?)?.also { bottomSheet ->
            bottomSheet.setSwipeEnabled(false)
            bottomSheet.state = BottomSheetBehavior.STATE_EXPANDED
            Util.setBottomNavVisibility(Util.FarwideBottomSheets.FEED_GROUP_DETAIL_BOTTOMSHEET.sheetName)
        }
    }
}
