/*
 * Describes one gallery photo or video: its URI, an optional thumbnail, selection state, and
 * metadata for size, duration, resolution and rotation.
 */
package com.garverel.farwide.screens.activities

import android.graphics.Bitmap
import android.net.Uri

data class GalleryPhotoVideoInfo(
    val type: Int = 0,
    var uri: Uri? = null,
    var thumbNailBitmap: Bitmap? = null,
    var selectedFlag: Boolean = false,
    val size: Long? = 0,
    val duration: Int? = 0,
    val resolution: String = "",
    val rotation: Int = 0
)
