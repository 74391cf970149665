package com.garverel.farwide.screens.viewmodels

import android.graphics.Bitmap

/**
 * One photo of a card's slider: a drawable id, a url or a freshly taken bitmap; allowDelete marks
 * photos the signed-in user uploaded.
 */
data class PhotoVideoThumbNail(
    val icon: Int,
    val imageUrl: String?,
    val imageBitMap: Bitmap? = null,
    val allowDelete: Boolean = false
)
