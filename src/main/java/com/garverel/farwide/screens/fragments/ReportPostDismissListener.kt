package com.garverel.farwide.screens.fragments

import android.view.View
import com.google.android.material.bottomsheet.BottomSheetDialog

/**
 * Closes the bound bottom sheet on click; the clicked view argument is ignored.
 */
class ReportPostDismissListener(private val dialog: BottomSheetDialog) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Dismiss the dialog
        dialog.dismiss()
    }
}
