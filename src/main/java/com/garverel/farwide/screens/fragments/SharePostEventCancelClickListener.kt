/*
 * Dismisses the event-sharing bottom sheet dialog it was constructed with whenever its view is
 * clicked.
 */
package com.garverel.farwide.screens.fragments

import android.view.View
import com.google.android.material.bottomsheet.BottomSheetDialog

class SharePostEventCancelClickListener(val dialog: BottomSheetDialog): View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.dismiss()
    }
}
