/*
 * Holds a gallery item's URI and a mutable flag for whether it is selected.
 */
package com.garverel.farwide.screens.activities

import android.net.Uri

data class GalleryPhotoVideos(
    val uri: Uri? = null,
    var selectedFlag: Boolean = false
)
