/*
 * Pushes the explore sheet onto the screen stack, then opens the create-collection sheet expanded.
 * Its peek height is the sum of two stored heights.
 */
package com.garverel.farwide.bottomnav.explore

import android.view.View

import com.garverel.farwide.Util
import com.google.android.material.bottomsheet.BottomSheetBehavior

object CreateCollectionClickListener: View.OnClickListener {
    override fun onClick(view: View?) {
        // Stays 220 when either stored value is null or not an Int, since the failed cast is
        // swallowed; e.g. 150 and 56 give 206.
        var nestedFragsContainerPeekHeight = 220
        try{
            val bottomSheetPeekHeight = Util.getVal("BottomSheetPeekHeight")
            val bottomNavBarHeight = Util.getVal("bottomNavigationBarHeight")
            if(bottomSheetPeekHeight != null && bottomNavBarHeight != null) {
                nestedFragsContainerPeekHeight = bottomSheetPeekHeight as Int + bottomNavBarHeight as Int
            }
        } catch (e: Exception) {}

        Util.pushScreen(Util.FarwideBottomSheets.EXPLORE_NAV_BOTTOMSHEET.sheetName)
        Util.showBottomSheet(
            Util.FarwideBottomSheets.CREATE_COLLECTION_BOTTOMSHEET.sheetName,
            nestedFragsContainerPeekHeight,
            BottomSheetBehavior.STATE_EXPANDED,
            Util.BottomSheetFlags.UNCHANGED,
            Util.BottomSheetFlags.UNCHANGED
        )
    }
}
