/*
 * Thumbnail callback that ignores the PhotoVideoThumbNail and the Int it receives.
 */
package com.garverel.farwide.screens.fragments

import com.garverel.farwide.screens.viewmodels.PhotoVideoThumbNail

internal object ThumbNailNoOpCallback: Function2<PhotoVideoThumbNail, Int, Unit> {
    override fun invoke(p1: PhotoVideoThumbNail, p2: Int) {
    }
}
