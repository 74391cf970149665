/*
 * Dismisses the given bottom sheet dialog when clicked, and does nothing else.
 */
package com.garverel.farwide.screens.fragments

import android.view.View
import com.google.android.material.bottomsheet.BottomSheetDialog

class SharePostEventPopupDismissListener4(val dialog:BottomSheetDialog):View.OnClickListener{
    override fun onClick(v: View?) {
        dialog.dismiss()
    }
}
