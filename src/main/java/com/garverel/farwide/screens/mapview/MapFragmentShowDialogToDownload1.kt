/*
 * View click listener that closes the AlertDialog it holds, whichever view was clicked.
 */
package com.garverel.farwide.screens.mapview

import android.app.AlertDialog
import android.view.View

internal class MapFragmentShowDialogToDownload1(
    private val alertDialog: AlertDialog
) : View.OnClickListener {

    override fun onClick(view: View?) {
        alertDialog.dismiss()
    }
}
