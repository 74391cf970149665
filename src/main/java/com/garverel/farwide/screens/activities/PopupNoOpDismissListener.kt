/*
 * Popup window dismiss listener that takes no action on dismissal.
 */
package com.garverel.farwide.screens.activities

import android.widget.PopupWindow

internal object PopupNoOpDismissListener : PopupWindow.OnDismissListener {
    override fun onDismiss() {}
}
