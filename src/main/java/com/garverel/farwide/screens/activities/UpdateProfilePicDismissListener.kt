/*
 * Click listener that dismisses the given dialog, but only when the click delivers a non-null
 * view.
 */
package com.garverel.farwide.screens.activities

import android.app.AlertDialog
import android.view.View

internal class UpdateProfilePicDismissListener(private val dialogUpdate: AlertDialog) : View.OnClickListener {
    override fun onClick(view: View?) {
        view?.let { dialogUpdate.dismiss() }
    }
}
