/*
 * Holds one gallery image's URI and a changeable flag that marks whether it is selected.
 */
package com.garverel.farwide.screens.activities

import android.net.Uri

data class GalleryPhoto(
    val uri: Uri? = null,
    var selectedFlag: Boolean = false
)
