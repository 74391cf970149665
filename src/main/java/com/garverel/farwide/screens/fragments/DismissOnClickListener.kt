/*
 * Dismisses the given bottom sheet dialog whenever the view it is set on is clicked.
 */
package com.garverel.farwide.screens.fragments

import android.view.View

import com.google.android.material.bottomsheet.BottomSheetDialog

internal class DismissOnClickListener(private val dialog: BottomSheetDialog) : View.OnClickListener {
    override fun onClick(view: View) {
        dialog.dismiss()
    }
}
