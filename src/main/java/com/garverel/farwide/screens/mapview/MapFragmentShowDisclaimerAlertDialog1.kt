/*
 * Empty dialog click listener, so a click does only what the dialog itself does.
 */
package com.garverel.farwide.screens.mapview

import android.content.DialogInterface

internal object MapFragmentShowDisclaimerAlertDialog1 : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {}
}
