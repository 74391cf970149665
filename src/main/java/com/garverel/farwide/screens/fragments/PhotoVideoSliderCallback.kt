/*
 * Single shared function object matching a callback that receives a photo or video thumbnail and
 * its position.
 */
package com.garverel.farwide.screens.fragments

import com.garverel.farwide.screens.viewmodels.PhotoVideoThumbNail

internal object PhotoVideoSliderCallback : (PhotoVideoThumbNail, Int) -> Unit {
    override fun invoke(thumbNail: PhotoVideoThumbNail, position: Int) {

    }

}
