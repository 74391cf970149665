package com.garverel.farwide.screens.fragments

import android.view.View
import com.google.android.material.bottomsheet.BottomSheetDialog

class ReportPostDismissListener(private val dialog: BottomSheetDialog) : View.OnClickListener {
    /**
     * Closes its dialog, whichever view was clicked.
     */
    override fun onClick(clickedView: View) {
        dialog.dismiss()
    }
}
