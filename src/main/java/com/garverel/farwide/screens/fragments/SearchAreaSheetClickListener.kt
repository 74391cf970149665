package com.garverel.farwide.screens.fragments

import android.view.View
import com.garverel.farwide.Util
import com.garverel.farwide.customviews.CustomBottomSheet

internal object SearchAreaSheetClickListener : View.OnClickListener {
    override fun onClick(v: View?) {
        // Does nothing when no sheet is stored under this name; the cast throws if the stored
        // value is not a CustomBottomSheet.
        Util.getVal(Util.FarwideBottomSheets.SEARCH_AREA_CARD_BOTTOMSHEET.sheetName)?.let {
            val searchAreaBottomSheet = it as CustomBottomSheet
            searchAreaBottomSheet.swipeEnabled = false
            // 3 = expanded
            searchAreaBottomSheet.state = 3
            Util.setBottomNavVisibility(Util.FarwideBottomSheets.SEARCH_AREA_CARD_BOTTOMSHEET.sheetName)
        }
    }
}
