package com.garverel.farwide.screens.fragments

import android.content.DialogInterface

/**
 * Cancelling, whichever button was pressed, also triggers the dialog's cancel listener.
 */
internal object CancelDialogClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.cancel()
    }
}
