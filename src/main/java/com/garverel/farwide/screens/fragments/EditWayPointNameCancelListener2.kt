/*
 * Stateless dialog button listener that cancels its dialog, whichever button was pressed.
 */
package com.garverel.farwide.screens.fragments

import android.content.DialogInterface

internal object EditWayPointNameCancelListener2 : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        dialog?.cancel()
    }

}
