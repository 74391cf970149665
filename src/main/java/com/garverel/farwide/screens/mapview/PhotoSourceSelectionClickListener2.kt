/*
 * Another shared stateless click listener; its onClick takes no action on the view.
 */
package com.garverel.farwide.screens.mapview

import android.view.View

internal object PhotoSourceSelectionClickListener2 : View.OnClickListener {
    override fun onClick(v: View?) {
    }
}
