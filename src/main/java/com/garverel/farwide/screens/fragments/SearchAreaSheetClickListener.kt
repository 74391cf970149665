/*
 * On click, looks up the registered search-area bottom sheet, expands it with swiping turned off,
 * and updates the bottom navigation for that sheet. If nothing is registered under that name,
 * nothing happens.
 */
package com.garverel.farwide.screens.fragments

import android.view.View
import com.garverel.farwide.Util
import com.garverel.farwide.customviews.CustomBottomSheet
import com.google.android.material.bottomsheet.BottomSheetBehavior

internal object SearchAreaSheetClickListener : View.OnClickListener {
    override fun onClick(v: View?) {
        Util.getVal(Util.FarwideBottomSheets.SEARCH_AREA_CARD_BOTTOMSHEET.sheetName)?.let {
            val searchAreaBottomSheet = it as CustomBottomSheet
            searchAreaBottomSheet.swipeEnabled = false
            searchAreaBottomSheet.state = BottomSheetBehavior.STATE_EXPANDED
            Util.setBottomNavVisibility(Util.FarwideBottomSheets.SEARCH_AREA_CARD_BOTTOMSHEET.sheetName)
        }
    }
}
