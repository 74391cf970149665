/*
 * Dialog click listener that cancels the dialog it belongs to.
 */
package com.garverel.farwide.screens.mapview

import android.content.DialogInterface

internal object MapFragmentShowAlert1 : DialogInterface.OnClickListener {
    override fun onClick(d: DialogInterface, id: Int) {
        d.cancel()
    }
}
