/*
 * Dismisses the dialog passed to its constructor when clicked. The dialog is kept in a nullable
 * private field assigned in init.
 */
package com.garverel.farwide.screens.fragments

import android.view.View
import com.google.android.material.bottomsheet.BottomSheetDialog

class ShareFbConfirmCancelClickListener(dialog: BottomSheetDialog): View.OnClickListener {
    private var dialog: BottomSheetDialog? = null

    init {
        this.dialog = dialog
    }

    override fun onClick(v: View?) {
        dialog?.dismiss()
    }
}
