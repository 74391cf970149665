/*
 * View click listener that dismisses the AlertDialog passed to it, whichever view was clicked.
 */
package com.garverel.farwide.screens.mapview

import android.app.AlertDialog
import android.view.View

internal class MapFragmentShowConfirmDialogToDownload1(
    private val alertDialog: AlertDialog
) : View.OnClickListener {

    override fun onClick(view: View?) {
        alertDialog.dismiss()
    }
}
