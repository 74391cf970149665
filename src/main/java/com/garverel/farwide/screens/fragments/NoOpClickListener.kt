/*
 * Shared click listener whose onClick ignores the click entirely.
 */
package com.garverel.farwide.screens.fragments

import android.view.View

internal object NoOpClickListener: View.OnClickListener {
    override fun onClick(view: View?) {
    }
}
