/*
 * Accepts any thumbnail and index and does nothing, serving wherever a slider action is required.
 */
package com.garverel.farwide.screens.fragments

import com.garverel.farwide.screens.viewmodels.PhotoVideoThumbNail

internal object PhotoVideoSliderNoOpAction : (PhotoVideoThumbNail, Int) -> Unit {
    override fun invoke(thumbNail: PhotoVideoThumbNail, index: Int) = Unit
}
