/*
 * Third shared stateless click listener, with an onClick body that does no work.
 */
package com.garverel.farwide.screens.mapview

import android.view.View

internal object PhotoSourceSelectionClickListener3 : View.OnClickListener {
    override fun onClick(v: View?) {
    }
}
