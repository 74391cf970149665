/*
 * Closes the bottom sheet dialog it holds when the attached view is clicked, whatever that view
 * is.
 */
package com.garverel.farwide.screens.fragments

import android.view.View
import com.google.android.material.bottomsheet.BottomSheetDialog

class LeaveGroupDismissListener(private val dialog: BottomSheetDialog) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.dismiss()
    }
}
