/*
 * Click listener that closes its bottom sheet dialog, whatever view was tapped.
 */
package com.garverel.farwide.screens.fragments

import android.view.View

import com.google.android.material.bottomsheet.BottomSheetDialog

internal class DismissSharePostListener(
    private val dialog: BottomSheetDialog
) : View.OnClickListener {

    override fun onClick(v: View?) {
        dialog.dismiss()
    }

}
