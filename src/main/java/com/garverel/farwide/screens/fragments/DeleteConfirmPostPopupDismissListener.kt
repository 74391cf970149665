/*
 * Closes the wrapped bottom sheet dialog whenever the view it listens to is clicked.
 */
package com.garverel.farwide.screens.fragments

import android.view.View

import com.google.android.material.bottomsheet.BottomSheetDialog

class DeleteConfirmPostPopupDismissListener(private val dialog: BottomSheetDialog): View.OnClickListener{
    override fun onClick(v: View?) {
        dialog.dismiss()
    }
}
