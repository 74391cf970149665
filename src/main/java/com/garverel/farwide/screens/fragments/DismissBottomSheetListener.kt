/*
 * Closes the wrapped material BottomSheetDialog whenever the view carrying this listener receives
 * a click.
 */
package com.garverel.farwide.screens.fragments

import android.view.View

import com.google.android.material.bottomsheet.BottomSheetDialog

internal class DismissBottomSheetListener constructor(
    private val dialog: BottomSheetDialog
) : View.OnClickListener {
    override fun onClick(view: View) {
        dialog.dismiss()
    }
}
