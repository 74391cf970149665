/*
 * Cancels the dialog that was clicked; a null dialog throws NullPointerException here.
 */
package com.garverel.farwide.screens.mapview

import android.content.DialogInterface

internal object MapFragmentShowErrorAlertDialog1 : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, id: Int) {
        dialog!!.cancel()
    }
}
