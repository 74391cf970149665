/*
 * Dialog button listener that dismisses the dialog it was pressed in, when that dialog is
 * non-null.
 */
package com.garverel.farwide.screens.activities

import android.content.DialogInterface

internal object ProfilePicDismissListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        dialog?.dismiss()
    }

}
