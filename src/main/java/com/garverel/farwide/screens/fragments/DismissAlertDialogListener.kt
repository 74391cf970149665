/*
 * Closes the wrapped AlertDialog when the view this listener is attached to is clicked.
 */
package com.garverel.farwide.screens.fragments

import android.app.AlertDialog
import android.view.View

internal class DismissAlertDialogListener constructor(
    private val alertDialog: AlertDialog
) : View.OnClickListener {
    override fun onClick(view: View) {
        alertDialog.dismiss()
    }
}
