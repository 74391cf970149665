/*
 * When the dialog is shown, this gives its negative button new wrap-content layout params with
 * horizontal margins.
 */
package com.garverel.farwide.screens.activities

import android.app.AlertDialog
import android.content.DialogInterface
import android.widget.LinearLayout

internal object NegativeButtonMarginListener : DialogInterface.OnShowListener {
    override fun onShow(di: DialogInterface?) {
        // The cast requires an android.app.AlertDialog and throws for any other dialog type.
        val dialog = di as AlertDialog
        val window = dialog.window

        val negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
        val layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        // The margins are in pixels: 20 on the left and right, none above or below.
        layoutParams.setMargins(
            20, 0, 20, 0
        )
        negativeButton.layoutParams = layoutParams
    }
}
