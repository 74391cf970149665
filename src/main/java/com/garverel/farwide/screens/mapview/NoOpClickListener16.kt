package com.garverel.farwide.screens.mapview

import android.view.View

/**
 * A stateless singleton listener whose click handler deliberately does nothing.
 */
object NoOpClickListener16 : View.OnClickListener {
    override fun onClick(v: View?) {
        // Do nothing
    }
}
