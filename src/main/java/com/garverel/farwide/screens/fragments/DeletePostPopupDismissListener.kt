/*
 * A click on the view does one thing only: it dismisses the held bottom sheet dialog.
 */
package com.garverel.farwide.screens.fragments

import android.view.View

import com.google.android.material.bottomsheet.BottomSheetDialog

class DeletePostPopupDismissListener(private val dialog: BottomSheetDialog):View.OnClickListener{
    override fun onClick(v: View?) {
        dialog.dismiss()
    }

}
