package com.garverel.farwide.screens.fragments

import android.view.View
import com.google.android.material.bottomsheet.BottomSheetDialog

/**
 * Class to implement a custom [View.OnClickListener] interface
 * that dismisses a [BottomSheetDialog] on click.
 *
 * @property dialog The [BottomSheetDialog] to dismiss.
 */
class DismissClickListener(private val dialog: BottomSheetDialog) :
    View.OnClickListener {

    /**
     * Dismiss the [BottomSheetDialog].
     *
     * @param [view] the [View] object to be clicked.
     */
    override fun onClick(view: View?) {
       // Any click on the attached view dismisses the dialog. The view argument is ignored and may
       // be null.
       dialog.dismiss()
    }
}
