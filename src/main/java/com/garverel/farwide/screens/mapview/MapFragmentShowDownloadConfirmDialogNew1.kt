/*
 * Dismisses the download-confirm dialog at once, then 100 ms later on the current looper runs
 * MapFragmentShowDownloadConfirmDialogNew11 to clear focus.
 */
package com.garverel.farwide.screens.mapview

import android.app.AlertDialog
import android.os.Handler
import android.view.View

internal class MapFragmentShowDownloadConfirmDialogNew1(
    val mapFragment: MapFragment,
    val dialogView: View,
    val alertDialog: AlertDialog
) : View.OnClickListener {

    override fun onClick(view: View?) {
        Handler().postDelayed(MapFragmentShowDownloadConfirmDialogNew11(this), 100)
        alertDialog.dismiss()
    }
}
