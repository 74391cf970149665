/*
 * A stateless singleton dialog button listener whose onClick takes no action.
 */
package com.garverel.farwide.bottomnav.explore

import android.content.DialogInterface

internal object AlertDialogClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialogInterface: DialogInterface?, i: Int) {

    }
}
