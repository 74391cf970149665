/*
 * Dialog button listener that ignores the click and takes no action.
 */
package com.garverel.farwide.screens.activities

import android.content.DialogInterface

internal object AlertNoOpClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {}
}
