package com.garverel.farwide.screens.fragments

import android.view.View
import com.google.android.material.bottomsheet.BottomSheetDialog

/**
 * Listener for dismissing a delete post dialog.
 */
class DeletePostDismissListener(private val dialog: BottomSheetDialog) : View.OnClickListener {
    /**
     * Only closes the dialog; this click does not delete the post.
     */
    override fun onClick(v: View?) {
        dialog.dismiss()
    }
}
