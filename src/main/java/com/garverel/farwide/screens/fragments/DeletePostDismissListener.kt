package com.garverel.farwide.screens.fragments

import android.view.View
import com.google.android.material.bottomsheet.BottomSheetDialog

/**
 * Listener for dismissing a delete post dialog.
 * Closes the bound bottom sheet on click; the clicked view argument is ignored.
 */
class DeletePostDismissListener(private val dialog: BottomSheetDialog) : View.OnClickListener {
    /**
     * Closes its dialog, whichever view was clicked.
     * Only closes the dialog; this click does not delete the post.
     */
    override fun onClick(v: View?) {
        // Dismiss the dialog
        dialog.dismiss()
    }
}
