package com.garverel.farwide.screens.fragments

import android.view.View
import com.google.android.material.bottomsheet.BottomSheetDialog

/**
 * Listener for dismissing a report post dialog.
 */
class ReportPostDismissListener(private val dialog: BottomSheetDialog) : View.OnClickListener {
    /**
     * Only closes the dialog; this click sends no report.
     */
    override fun onClick(v: View?) {
        dialog.dismiss()
    }
}
