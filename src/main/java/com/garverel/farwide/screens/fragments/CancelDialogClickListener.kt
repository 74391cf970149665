package com.garverel.farwide.screens.fragments

import android.content.DialogInterface

/**
 * Cancelling, whichever button was pressed, also triggers the dialog's cancel listener.
 * Cancels the dialog whichever button was pressed, so its cancel listener also runs.
 */
internal object CancelDialogClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialogInterface: DialogInterface, p1: Int) {
        dialogInterface.cancel()
    }
}
