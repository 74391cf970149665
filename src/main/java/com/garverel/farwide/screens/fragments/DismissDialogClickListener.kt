/*
 * Click listener that dismisses the bottom sheet dialog it was built with, on any click.
 */
package com.garverel.farwide.screens.fragments

import android.view.View
import com.google.android.material.bottomsheet.BottomSheetDialog

internal class DismissDialogClickListener(private val dialog: BottomSheetDialog): View.OnClickListener {
    override fun onClick(view: View?) {
        dialog.dismiss()
    }
}
