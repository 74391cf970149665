/*
 * When an AlertDialog is shown, its negative button gets wrap-content layout params with 20-pixel
 * left and right margins.
 */
package com.garverel.farwide.bottomnav.explore

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.ViewGroup
import android.widget.LinearLayout

internal object ErrorAlertShowListener : DialogInterface.OnShowListener {

    override fun onShow(di: DialogInterface?) {
        // The cast requires an android.app.AlertDialog, so attaching this listener to any other
        // dialog type throws a ClassCastException when the dialog shows.
        val dialog = di as AlertDialog
        val window = dialog.window


        // Dialog buttons exist only once the dialog has been created, which is why this adjustment
        // runs in onShow rather than before show().
        val buttonOk = dialog.getButton(DialogInterface.BUTTON_NEGATIVE)

        val buttonLayoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        buttonLayoutParams.setMargins(20, 0, 20, 0)
        buttonOk.layoutParams = buttonLayoutParams
    }
}
