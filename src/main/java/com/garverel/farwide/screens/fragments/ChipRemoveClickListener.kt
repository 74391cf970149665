package com.garverel.farwide.screens.fragments

import android.view.View
import com.google.android.flexbox.FlexboxLayout
import com.google.android.material.chip.Chip

/**
 * Class to implement a custom [View.OnClickListener] interface
 * when an [Chip] from a [FlexboxLayout]
 * is clicked.
 *
 * @property chipGroup The [FlexboxLayout] holding the chip.
 * @property chip The [Chip] to remove.
 */
class ChipRemoveClickListener(
    private val chipGroup: FlexboxLayout,
    private val chip: Chip
) :
    View.OnClickListener {

    /**
     * Removes the [chip] from the [chipGroup].
     *
     * @param [view] the clicked [View].
     */
    override fun onClick(view: View?) {
        // Removes the chip given at construction, whatever view was clicked.
        // Removes only the chip given at construction. The clicked view is ignored, so this
        // listener can sit on a view other than the chip.
        chipGroup.removeView(chip)
    }
}
