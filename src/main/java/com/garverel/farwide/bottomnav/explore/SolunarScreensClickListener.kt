/*
 * Pushes the solunar container sheet onto the screen stack and shows it expanded with peek height
 * 1, leaving both flags UNCHANGED.
 */
package com.garverel.farwide.bottomnav.explore

import android.view.View

import com.garverel.farwide.Util
import com.google.android.material.bottomsheet.BottomSheetBehavior

object SolunarScreensClickListener : View.OnClickListener {
    override fun onClick(view: View?) {
        Util.pushScreen(Util.FarwideBottomSheets.SOLUNAR_SCREENS_CONTAINER_BOTTOMSHEET.sheetName)
        Util.showBottomSheet(
            Util.FarwideBottomSheets.SOLUNAR_SCREENS_CONTAINER_BOTTOMSHEET.sheetName,
            1,
            BottomSheetBehavior.STATE_EXPANDED,
            Util.BottomSheetFlags.UNCHANGED,
            Util.BottomSheetFlags.UNCHANGED
        )
    }
}
