/*
 * Delayed step that takes focus off the name field in the dialog view, then asks the fragment to
 * change keyboard focus.
 */
package com.garverel.farwide.screens.mapview

import android.widget.EditText
import com.garverel.farwide.R

internal class MapFragmentShowDownloadConfirmDialogNew11(
    private val outer: MapFragmentShowDownloadConfirmDialogNew1
) : Runnable {

    override fun run() {
        outer.dialogView.findViewById<EditText>(R.id.etName).clearFocus()
        outer.mapFragment.changeKeyboardFocus()
    }
}
