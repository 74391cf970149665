/*
 * No-op callback that takes a photo or video thumbnail and an Int and ignores both.
 */
package com.garverel.farwide.screens.fragments

import com.garverel.farwide.screens.viewmodels.PhotoVideoThumbNail

object PoiPhotoSliderListener : (PhotoVideoThumbNail, Int) -> Unit {
    override fun invoke(p1: PhotoVideoThumbNail, p2: Int) {
        // nothing to do
    }
}
