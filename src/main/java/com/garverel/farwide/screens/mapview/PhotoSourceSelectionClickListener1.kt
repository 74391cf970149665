/*
 * Shared stateless click listener whose onClick ignores the view and does nothing.
 */
package com.garverel.farwide.screens.mapview

import android.view.View

internal object PhotoSourceSelectionClickListener1 : View.OnClickListener {
        override fun onClick(v: View?) {
        }
}
