/*
 * Click listener that dismisses the popup window given at construction on any click.
 */
package com.garverel.farwide.screens.activities

import android.view.View
import android.widget.PopupWindow

internal class PopupDismissClickListener(private val popupWindow: PopupWindow) : View.OnClickListener {
    override fun onClick(view: View) {
        popupWindow.dismiss()
    }
}
