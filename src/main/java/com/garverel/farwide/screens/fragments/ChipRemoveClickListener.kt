package com.garverel.farwide.screens.fragments

import android.view.View
import com.google.android.flexbox.FlexboxLayout
import com.google.android.material.chip.Chip

class ChipRemoveClickListener(private val chipGroup: FlexboxLayout, private val chip: Chip): View.OnClickListener {
    override fun onClick(view: View?) {
        // Removes the chip given at construction, whatever view was clicked.
        chipGroup.removeView(chip)
    }
}
