/*
 * Click listener that dismisses the alert dialog passed at construction whenever the view is
 * clicked.
 */
package com.garverel.farwide.screens.activities

import android.app.AlertDialog
import android.view.View

internal class OfflineMapEnabledDismissListener(private val alertDialog: AlertDialog) : View.OnClickListener {
    override fun onClick(view: View) {
        alertDialog.dismiss()
    }
}
